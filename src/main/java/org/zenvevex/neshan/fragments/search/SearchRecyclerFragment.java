package org.zenvevex.neshan.fragments.search;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import org.zenvevex.neshan.map.nodes.POINode;
import org.zenvevex.neshan.search.adapter.NearbyPoiAdapter;
import org.zenvevex.neshan.traffic.shiraz.R;

/**
 * Base of the search and nearby pages: a list of the results SearchDialogFragment hands over with
 * setResults, shown by NearbyPoiAdapter. Results that arrive before the view are shown when it is
 * made.
 */
public class SearchRecyclerFragment extends Fragment {

    protected RecyclerView recyclerView;
    private ArrayList<POINode> results;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_recycler, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        if (results != null) {
            showResults(results);
        }
        return view;
    }

    public void setResults(ArrayList<POINode> results) {
        this.results = results;
        if (recyclerView != null) {
            showResults(results);
        }
    }

    protected void showResults(ArrayList<POINode> results) {
        recyclerView.setAdapter(new NearbyPoiAdapter(getActivity(), results));
    }
}
