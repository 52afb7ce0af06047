package org.zenvevex.neshan.fragments.search;

/**
 * Search page listing the regions (streets, quarters) matching the query.
 */
public class SearchByRegionRecyclerFragment extends SearchRecyclerFragment {
}
