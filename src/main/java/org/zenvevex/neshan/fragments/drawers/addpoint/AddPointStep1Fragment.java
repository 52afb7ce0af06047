package org.zenvevex.neshan.fragments.drawers.addpoint;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.activities.drawers.AddPointActivity;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex7.core.MapPos;

/**
 * Location step: the map opens on the point (or, without one, on the caller's map centre) with
 * the caller's zoom and rotation, and the map centre under the pin becomes the point's position.
 */
public class AddPointStep1Fragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_point_step1, container, false);
        final AddPointActivity activity = (AddPointActivity) getActivity();
        final MapView mapView = (MapView) view.findViewById(R.id.map);

        // -1 means the intent gave no position.
        MapPos start = activity.getPointX() == -1 ? activity.getMapCenter() : new MapPos(activity.getPointX(), activity.getPointY());
        mapView.setZoom(activity.getMapZoom(), 0);
        mapView.setMapRotation(activity.getMapRotation(), 0);
        mapView.setFocusPos(start, 0);

        view.findViewById(R.id.btnNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapPos position = mapView.getFocusPos();
                activity.setPointX(position.getX());
                activity.setPointY(position.getY());
                // validateDistance shows its own message when the move is refused.
                if (activity.validateDistance()) {
                    AddPointStep4Fragment.showNextStep(activity, 1);
                }
            }
        });
        return view;
    }
}
