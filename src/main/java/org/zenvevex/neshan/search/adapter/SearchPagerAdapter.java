/*
 * Supplies the three pages of the search screen to a ViewPager, building each fragment by class
 * name with the shared argument bundle. showLatLngSearch decides the first page, and the distance
 * and category pages follow it. instantiateItem and destroyItem keep a position-to-fragment map,
 * so callers can reach a live page through getExistingFragment.
 */
package org.zenvevex.neshan.search.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SearchPagerAdapter extends FragmentPagerAdapter {

    /**
     * These indices are static and reassigned by every constructor call, but registerFragments
     * always sets them to 0, 1 and 2.
     */
    public static int PAGE_FIRST = 0;
    public static int PAGE_DISTANCE = 1;
    public static int PAGE_CATEGORY = 2;

    private final SparseArray<Fragment> fragments = new SparseArray<>();
    private final List<String> fragmentNames = new ArrayList<>();
    private final List<String> titles;
    private final AppCompatActivity activity;
    private final Bundle args;

    public SearchPagerAdapter(AppCompatActivity activity, FragmentManager fm, List<String> titles, boolean showLatLngSearch, Bundle args) {
        super(fm);
        this.titles = titles;
        this.activity = activity;
        registerFragments(showLatLngSearch);
        // args is stored after registerFragments, which works because fragments are only built
        // later, in getItem.
        this.args = args;
    }

    private void registerFragments(boolean showLatLngSearch) {

        if (showLatLngSearch) {
            fragmentNames.add("org.zenvevex.neshan.fragments.search.SearchByPublicVehicleRecyclerFragment");
            PAGE_FIRST = 0;

        } else {
            fragmentNames.add("org.zenvevex.neshan.fragments.search.SearchByRegionRecyclerFragment");
            PAGE_FIRST = 0;
        }

        fragmentNames.add("org.zenvevex.neshan.fragments.search.SearchByDistanceRecyclerFragment");
        PAGE_DISTANCE = 1;

        fragmentNames.add("org.zenvevex.neshan.fragments.search.SearchByCategoryRecyclerFragment");
        PAGE_CATEGORY = 2;
    }

    @Override
    public Fragment getItem(int i) {
        if (i < fragmentNames.size())
            return Fragment.instantiate(activity, fragmentNames.get(i), args);
        // A position past the registered names yields an empty Fragment instead of throwing.
        return new Fragment();
    }

    @Override
    public int getCount() {
        return fragmentNames.size();
    }

    /**
     * Example: titles A, B, C give C for page 0 and A for page 2. titles needs at least getCount
     * entries, or the index goes negative.
     */
    @Override
    public CharSequence getPageTitle(int position) {
        // titles are stored in reverse page order
        return titles.get(titles.size() - position - 1);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * Returns null when the page has not been instantiated yet or has since been destroyed.
     */
    public Fragment getExistingFragment(int position) {
        return fragments.get(position);
    }
}
