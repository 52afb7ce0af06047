/*
 * Shows a read-only list of what's-new entries and picks one of three row layouts by each item's
 * type: a header, a separator or a child row. Header and child rows show the item's text parsed as
 * HTML in the app font, with a tinted icon for headers and an icon chosen by type for
 * optimization, bug-fix and new-feature rows.
 */
package org.zenvevex.neshan.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.zenvevex.neshan.model.gson.WhatsNewSubItem;
import org.zenvevex.neshan.traffic.shiraz.R;

public class WhatsNewAdapter extends ArrayAdapter<WhatsNewSubItem> {

    private Typeface typeface;

    public WhatsNewAdapter(Context context, List<WhatsNewSubItem> list) {
        super(context, 0);
        addAll(list);

        typeface = Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.font_path));
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row returns false, so no entry can be clicked or selected.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh view is inflated on each call; with three layouts and no view-type count, a
        // recycled convertView could belong to the wrong layout.
        if (getItem(position).getType() == WhatsNewSubItem.WhatsNewType.Main) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_whats_new_header, parent, false);
        } else if (getItem(position).getType() == WhatsNewSubItem.WhatsNewType.Separator) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_whats_new_separator, parent, false);
        } else
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_whats_new_child, parent, false);


        // Separator rows stop here and get no text or icon.
        if (getItem(position).getType() == WhatsNewSubItem.WhatsNewType.Separator)
            return convertView;

        TextView tv = (TextView) convertView.findViewById(R.id.tv);
        ImageView iv = (ImageView) convertView.findViewById(R.id.iv);

        tv.setTypeface(typeface);
        tv.setText(Html.fromHtml(getItem(position).getDesc()));

        switch (getItem(position).getType()) {
            case Main:
                // mutate() gives this row's drawable its own state, so the tint does not spread to
                // other uses of the same image; types not listed here keep the icon from the
                // layout.
                iv.getDrawable().mutate().setColorFilter(getContext().getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
                break;
            case Optimization:
                iv.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_settings_black_18dp));
                break;
            case BugFix:
                iv.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_bug_report_black_18dp));
                break;
            case NewFeature:
                iv.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_star_yellow_700_18dp));
                break;
        }

        return convertView;
    }
}
