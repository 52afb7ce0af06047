/*
 * Dialog that reads a badge's title, description and picture URL from its arguments, as
 * ProfileActivity.showBadge supplies them.
 */
package org.zenvevex.neshan.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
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
 * Shows an earned badge from the arguments "title", "description" and "url" (its picture).
 */
public class BadgeProfileDialogFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the dialog fragment adds the returned view itself.
        View view = inflater.inflate(R.layout.dialog_badge_profile, container, false);
        TypefaceManager.applyFontToViews(getContext(), (ViewGroup) view);
        ((TextView) view.findViewById(R.id.tvTitle)).setText(getArguments().getString("title"));
        ((TextView) view.findViewById(R.id.tvDescription)).setText(getArguments().getString("description"));
        // A badge without a picture shows only its texts.
        String url = getArguments().getString("url");
        if (StringUtils.hasText(url)) {
            // The picture loads through the disk cache into the dialog's badge image.
            ImageCache.getDiskCache(getContext()).load(url).into((ImageView) view.findViewById(R.id.ivBadge));
        }
        return view;
    }
}
