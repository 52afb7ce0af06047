package org.zenvevex.neshan.fragments.drawers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.zenvevex.neshan.helper.StringUtils;
import org.zenvevex.neshan.helper.TypefaceManager;
import org.zenvevex.neshan.tools.c.ImageCache;
import org.zenvevex.neshan.traffic.shiraz.R;

/**
 * One page of the point error review: the reported error type (argument "status", the ordinal of
 * PointErrorsEntity.ErrorType), the reporter's "description" and photo ("imageURL"). The point
 * itself is shown by the activity's header and map.
 */
public class PointReviewFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_review, container, false);
        TypefaceManager.applyFontToViews(getContext(), (ViewGroup) view);

        String[] errorTypes = getResources().getStringArray(R.array.point_error_types);
        int status = getArguments().getInt("status", -1);
        // An unknown ordinal leaves the error line empty.
        if (status >= 0 && status < errorTypes.length) {
            ((TextView) view.findViewById(R.id.tvErrors)).setText(errorTypes[status]);
        }
        ((TextView) view.findViewById(R.id.tvDescription)).setText(getArguments().getString("description"));

        String imageUrl = getArguments().getString("imageURL");
        if (StringUtils.hasText(imageUrl)) {
            ImageView imageView = (ImageView) view.findViewById(R.id.ivImage);
            imageView.setVisibility(View.VISIBLE);
            ImageCache.getDiskCache(getContext()).load(imageUrl).into(imageView);
        }
        return view;
    }
}
