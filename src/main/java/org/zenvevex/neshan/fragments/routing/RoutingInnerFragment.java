package org.zenvevex.neshan.fragments.routing;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.List;

import org.zenvevex.neshan.routing.route.RouteSegment;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex.neshan.ui.routing.RoutingAdapter;

/**
 * One page of the routing result: the segments of one route, listed by RoutingAdapter.
 */
public class RoutingInnerFragment extends Fragment {

    private List<RouteSegment> segments;

    /**
     * Called by RoutingPagerAdapter right after the fragment is made, before its view exists.
     */
    public void setSegments(List<RouteSegment> segments) {
        this.segments = segments;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        RoutingAdapter adapter = new RoutingAdapter(getContext());
        // A page restored by the system without its adapter has no segments and stays empty.
        if (segments != null) {
            adapter.addAll(segments);
        }
        ((ListView) view.findViewById(R.id.lvMain)).setAdapter(adapter);
        return view;
    }
}
