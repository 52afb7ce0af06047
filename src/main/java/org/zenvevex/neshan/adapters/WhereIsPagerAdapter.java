package org.zenvevex.neshan.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import org.zenvevex.neshan.fragments.drawers.WhereIsFragment;
import org.zenvevex.neshan.zurich.request.WhereIsEntity;

/**
 * Two fixed pages from one WhereIsEntity: followers at position 0 and followings at position 1.
 * Each adapter makes its own pages and an adapter replaced removes its pages, so the pages of
 * each load show the lists of that load.
 */
public class WhereIsPagerAdapter extends FragmentStatePagerAdapter {
    private final WhereIsEntity entity;

    public WhereIsPagerAdapter(FragmentManager fm, WhereIsEntity entity) {
        super(fm);
        this.entity = entity;
    }

    @Override
    public Fragment getItem(int position) {
        Bundle bundle = new Bundle();
        Fragment fragment = new WhereIsFragment();

        // Any other position gets an empty bundle. The page count is 2, so only 0 and 1 occur.
        switch (position) {
            case 0:
                bundle.putParcelableArrayList("list", entity.followers);
                // This flag tells the fragment which of the two lists it received.
                bundle.putBoolean("followings", false);
                break;

            case 1:
                bundle.putParcelableArrayList("list", entity.followings);
                bundle.putBoolean("followings", true);
                break;
        }

        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The titles must stay in the same order as the cases in getItem(). An unknown position gives an
        // empty title.
        String title = "";
        switch (position) {
            case 0:
                title = "\u062f\u0646\u0628\u0627\u0644\u200c\u06a9\u0646\u0646\u062f\u0647\u200c\u0647\u0627";
                break;

            case 1:
                title = "\u062f\u0646\u0628\u0627\u0644\u200c\u0634\u0648\u0646\u062f\u0647\u200c\u0647\u0627";
                break;
        }
        return title;
    }
}
