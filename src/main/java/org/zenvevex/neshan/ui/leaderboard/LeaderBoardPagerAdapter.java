/*
 * Supplies one LeaderBoardFragment per LeaderBoardEntry to a fragment pager, with pager positions
 * mapped to the list in reverse. Each fragment is created in getItem with a Bundle that carries
 * only the entry's type under the key "type".
 */
package org.zenvevex.neshan.ui.leaderboard;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

import org.zenvevex.neshan.activities.drawers.LeaderBoardActivity;
import org.zenvevex.neshan.fragments.drawers.LeaderBoardFragment;

public class LeaderBoardPagerAdapter extends FragmentPagerAdapter {

    private final Context context;
    private final List<LeaderBoardActivity.LeaderBoardEntry> items;

    public LeaderBoardPagerAdapter(FragmentManager fm, Context context, List<LeaderBoardActivity.LeaderBoardEntry> items) {

        super(fm);

        this.context = context;
        this.items = items;
    }

    @Override
    public Fragment getItem(int position) {

        // Reversed index: with 3 entries, position 0 uses items[2] and position 2 uses items[0].
        // getPageTitle uses the same formula, so each tab title matches its fragment.
        final Bundle args = new Bundle();
        // it's opposite order from ui screen
        args.putInt("type", items.get(items.size() - position - 1).getType());

        return LeaderBoardFragment.instantiate(context,
                "org.zenvevex.neshan.fragments.drawers.LeaderBoardFragment", args);
    }

    @Override
    public int getCount() {

        return items.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {

        return items.get(items.size() - position - 1).getTitle();
    }
}
