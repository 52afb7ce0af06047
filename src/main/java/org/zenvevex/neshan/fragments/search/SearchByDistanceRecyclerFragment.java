package org.zenvevex.neshan.fragments.search;

/**
 * Search page listing the search or nearby results, nearest first.
 */
public class SearchByDistanceRecyclerFragment extends SearchRecyclerFragment {
}
