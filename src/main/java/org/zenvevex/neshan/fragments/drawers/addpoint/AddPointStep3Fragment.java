package org.zenvevex.neshan.fragments.drawers.addpoint;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.zenvevex.neshan.activities.drawers.AddPointActivity;
import org.zenvevex.neshan.search.adapter.NearbyPoiAdapter;
import org.zenvevex.neshan.traffic.shiraz.R;

/**
 * Similar places step: lists AddPointActivity.getNodes(), which the layer step fills. Tapping one
 * opens it for checking (NearbyPoiAdapter); its result closes the wizard. Next goes on to add the
 * new point.
 */
public class AddPointStep3Fragment extends Fragment {

    private NearbyPoiAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_point_step3, container, false);
        final AddPointActivity activity = (AddPointActivity) getActivity();
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // The adapter holds the activity's list itself, which loadSimilarNodes refills.
        adapter = new NearbyPoiAdapter(activity, activity.getNodes());
        recyclerView.setAdapter(adapter);
        view.findViewById(R.id.btnNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddPointStep4Fragment.showNextStep(activity, 1);
            }
        });
        return view;
    }

    /**
     * The pager shows this step after the layer step has refilled the list.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
