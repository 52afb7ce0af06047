package org.zenvevex.neshan.adapters.drawers.addpoint;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.zenvevex.neshan.fragments.drawers.addpoint.AddPointStep1Fragment;
import org.zenvevex.neshan.fragments.drawers.addpoint.AddPointStep2Fragment;
import org.zenvevex.neshan.fragments.drawers.addpoint.AddPointStep3Fragment;
import org.zenvevex.neshan.fragments.drawers.addpoint.AddPointStep4Fragment;

/**
 * The steps of the add-point wizard for one point type: 1 location, 2 layer, 3 similar places
 * nearby, 4 details and submit. Types 2 and 10 only move the point, type 11 only edits its
 * details, types 3, 4, 6, 7, 8 and 9 (a known layer) move it and edit its details, and new points
 * of an unknown layer (1, 5, 12 and any other type) take all four steps. Pages run right to left:
 * the first step is the last page, where AddPointActivity opens the pager.
 */
public class AddPointPagerAdapter extends FragmentPagerAdapter {

    private final List<Integer> steps = new ArrayList<>();
    private Fragment currentFragment;

    public AddPointPagerAdapter(FragmentManager fm, int pointType) {
        super(fm);
        switch (pointType) {
            case 2:
            case 10:
                steps.add(1);
                break;
            case 11:
                steps.add(4);
                break;
            case 3:
            case 4:
            case 6:
            case 7:
            case 8:
            case 9:
                Collections.addAll(steps, 1, 4);
                break;
            default:
                Collections.addAll(steps, 1, 2, 3, 4);
                break;
        }
        Collections.reverse(steps);
    }

    @Override
    public Fragment getItem(int position) {
        switch (steps.get(position)) {
            case 1:
                return new AddPointStep1Fragment();
            case 2:
                return new AddPointStep2Fragment();
            case 3:
                return new AddPointStep3Fragment();
            default:
                return new AddPointStep4Fragment();
        }
    }

    @Override
    public int getCount() {
        return steps.size();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        currentFragment = (Fragment) object;
    }

    /**
     * The step on screen, or null before the pager has shown one.
     */
    public Fragment getCurrentFragment() {
        return currentFragment;
    }
}
