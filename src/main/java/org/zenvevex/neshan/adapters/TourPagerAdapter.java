/*
 * Serves one TourFragment page per TourItem and hands each page its description and index through
 * fragment arguments; the page count is the size of the list given to the constructor.
 */
package org.zenvevex.neshan.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

import org.zenvevex.neshan.fragments.drawers.TourFragment;

public class TourPagerAdapter extends FragmentPagerAdapter {
    private final ArrayList<TourItem> tours;
    private final Context context;

    public TourPagerAdapter(FragmentManager fm, ArrayList<TourItem> tours, Context context) {
        super(fm);
        this.tours = tours;
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        Bundle args = new Bundle(1);
        args.putString("description", tours.get(position).description);
        args.putInt("index", tours.get(position).index);
        // Fragment.instantiate builds the page from its class name through reflection and attaches
        // args, so this string must match TourFragment's full class name.
        return TourFragment.instantiate(context, "org.zenvevex.neshan.fragments.drawers.TourFragment", args);
    }

    @Override
    public int getCount() {
        return tours.size();
    }

    public static class TourItem {
        public final String description;
        public final int index;

        public TourItem(String description, int index) {
            this.description = description;
            this.index = index;
        }
    }
}
