package org.zenvevex.neshan.fragments.drawers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.zenvevex.neshan.helper.TypefaceManager;
import org.zenvevex.neshan.traffic.shiraz.R;

/**
 * One page of the intro tour, showing the argument "description". The argument "index" (the
 * page's place in R.array.tour_descriptions) is not needed to show it.
 */
public class TourFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tour, container, false);
        TypefaceManager.applyFontToViews(getContext(), (ViewGroup) view);
        ((TextView) view.findViewById(R.id.tvDescription)).setText(getArguments().getString("description"));
        return view;
    }
}
