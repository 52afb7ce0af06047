package org.zenvevex.neshan.fragments.drawers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.zenvevex.neshan.helper.StringUtils;
import org.zenvevex.neshan.helper.TypefaceManager;
import org.zenvevex.neshan.traffic.shiraz.R;

/**
 * One page of the road error review: one line per problem the report flags, then its description.
 * "name" flags a wrong name (with the suggested "newName"), "directionError" and
 * "limitAccessError" are ordinals of the RoadErrorsEntity enums, where 0 (None) flags nothing.
 * The road itself is shown by the activity's header and map.
 */
public class RoadReviewFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_review, container, false);
        TypefaceManager.applyFontToViews(getContext(), (ViewGroup) view);
        Bundle args = getArguments();

        List<String> errors = new ArrayList<>();
        if (args.getBoolean("name")) {
            String newName = args.getString("newName");
            errors.add(StringUtils.hasText(newName) ? getString(R.string.road_error_new_name, newName) : getString(R.string.road_error_name));
        }
        if (args.getBoolean("shapeError")) {
            errors.add(getString(R.string.road_error_shape));
        }
        String[] directions = getResources().getStringArray(R.array.road_direction_errors);
        int direction = args.getInt("directionError");
        if (direction > 0 && direction < directions.length) {
            errors.add(getString(R.string.road_error_direction, directions[direction]));
        }
        if (args.getBoolean("roadPublic")) {
            errors.add(getString(R.string.road_error_public));
        }
        if (args.getBoolean("closed")) {
            errors.add(getString(R.string.road_error_closed));
        }
        String[] accesses = getResources().getStringArray(R.array.road_access_errors);
        int access = args.getInt("limitAccessError");
        if (access > 0 && access < accesses.length) {
            errors.add(getString(R.string.road_error_access, accesses[access]));
        }
        if (args.getBoolean("uturn")) {
            errors.add(getString(R.string.road_error_uturn));
        }

        ((TextView) view.findViewById(R.id.tvErrors)).setText(TextUtils.join("\n", errors));
        ((TextView) view.findViewById(R.id.tvDescription)).setText(args.getString("description"));
        return view;
    }
}
