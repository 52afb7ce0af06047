/*
 * Pager with one fragment class for every About page; the page index travels in the fragment's
 * "page" argument and selects its content. The page count and titles both come from the given
 * title list.
 */
package org.zenvevex.neshan.adapters.drawers;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.zenvevex.neshan.activities.drawers.AboutActivity;
import org.zenvevex.neshan.helper.TypefaceManager;
import org.zenvevex.neshan.helpers.ActivityNavigator;
import org.zenvevex.neshan.traffic.shiraz.R;

/**
 * The pages of AboutActivity, titled by the given list (R.array.about_titles): contact at
 * position 0 and the app with its version at position 1.
 */
public class AboutPagerAdapter extends FragmentPagerAdapter {

    /**
     * Used as the Context for Fragment.instantiate.
     */
    private final AboutActivity activity;
    private final List<String> tabTitles;

    public AboutPagerAdapter(FragmentManager fm, AboutActivity activity, List<String> tabTitles) {
        super(fm);
        this.activity = activity;
        this.tabTitles = tabTitles;
    }

    @Override
    public Fragment getItem(int position) {
        Bundle args = new Bundle();
        args.putInt("page", position);
        // Passing the index as an argument, not a field, keeps it across fragment recreation.
        return Fragment.instantiate(activity, AboutFragment.class.getName(), args);
    }

    @Override
    public int getCount() {
        // With more than two titles, every page after the first shows the app page.
        return tabTitles.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabTitles.get(position);
    }

    /**
     * Page 0 invites the user to write and opens ContactUsActivity; any other page names the app
     * and its version.
     */
    public static class AboutFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_about_page, container, false);
            TypefaceManager.applyFontToViews(getContext(), (ViewGroup) view);
            TextView textView = (TextView) view.findViewById(R.id.tvText);
            // Page 0 is the only one that shows and wires the contact button.
            if (getArguments().getInt("page") == 0) {
                textView.setText(R.string.about_contact_text);
                View contactButton = view.findViewById(R.id.btnContact);
                contactButton.setVisibility(View.VISIBLE);
                contactButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityNavigator.openContactUs(getActivity());
                    }
                });
            } else {
                // Stays empty if the package lookup fails, so the text still formats.
                String version = "";
                try {
                    version = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // The format string receives the app name first and the version second.
                textView.setText(getString(R.string.about_app_text, getString(R.string.app_name), version));
            }
            return view;
        }
    }
}
