package org.zenvevex.neshan.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.zenvevex.neshan.helper.TypefaceManager;
import org.zenvevex.neshan.model.ListItem;

/**
 * Rows of the sheet's overflow menu, one title per row in the app font. getItemId gives the
 * item's id, which the popup's click listener passes on.
 */
public class MenuAdapter extends ArrayAdapter<ListItem> {

    public MenuAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).title);
        view.setTypeface(TypefaceManager.getInstance(getContext()).getTypeface());
        return view;
    }
}
