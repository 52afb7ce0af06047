package org.zenvevex.neshan.fragments.search;

/**
 * Search page listing the bus stations and their lines near the point.
 */
public class SearchByPublicVehicleRecyclerFragment extends SearchRecyclerFragment {
}
