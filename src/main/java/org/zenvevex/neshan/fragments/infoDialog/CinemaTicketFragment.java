/*
 * Builds a tappable card whose title, logo and link all come from the fragment's arguments bundle
 * under the keys "title", "image" and "url". onCreateView inflates the layout and hands it to
 * setupViews, so the arguments must be set before the view is created. Tapping the card starts an
 * ACTION_VIEW intent on the stored URL.
 */
package org.zenvevex.neshan.fragments.infoDialog;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.zenvevex.neshan.traffic.shiraz.R;

public class CinemaTicketFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_cinema_ticket, container, false);
        setupViews(rootView);
        return rootView;
    }


    private void setupViews(View rootView) {
        // The font is loaded from the asset path named in a string resource, anew on every view
        // creation.
        Typeface customFont = Typeface.createFromAsset(getContext().getAssets(), getResources().getString(R.string.font_path));
        TextView txtTitle = (TextView) rootView.findViewById(R.id.txtTitle);
        txtTitle.setTypeface(customFont);
        txtTitle.setText(getArguments().getString("title"));
        ImageView imgLogo = (ImageView) rootView.findViewById(R.id.imageViewLogo);
        FrameLayout containerLayout = (FrameLayout) rootView.findViewById(R.id.containerFrameLayout);
        // When no "image" int is supplied, the cinema ticket drawable is shown.
        imgLogo.setImageResource(getArguments().getInt("image", R.drawable.ic_cinema_ticket));
        // Read once here and captured by the listener, so later argument changes do not reach the
        // click.
        final String url = getArguments().getString("url");
        // Tapping the container opens the ticket link in an external viewer
        containerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
        });
    }
}
