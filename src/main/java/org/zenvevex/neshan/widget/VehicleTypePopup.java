/*
 * Shows an anchored popup list of routing types, each with a tinted icon and label, and applies
 * the user's choice. The constructor reads three parallel resource arrays (images, type strings,
 * colors) into VehicleType items for VehicleAdapter. Tapping a row's button or label stores the
 * type, color and row index in the "NESHAN" preferences, updates the map fragment, and restyles
 * the anchor and options buttons. It then closes the popup and asks the activity for a new route
 * search. getPopup shows the popup.
 */
package org.zenvevex.neshan.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.ListPopupWindow;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.zenvevex.neshan.activities.MainActivity;
import org.zenvevex.neshan.helper.ViewAnimator;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex.neshan.widget.BottomSheetLayout.BottomSheetLayout;

public class VehicleTypePopup {
    private final MainActivity activity;
    private final FloatingActionButton anchorButton;
    private final ListPopupWindow popup;

    public VehicleTypePopup(MainActivity activity, FloatingActionButton anchorButton) {
        this.activity = activity;
        final VehicleAdapter adapter = new VehicleAdapter(activity);
        this.anchorButton = anchorButton;

        TypedArray images = this.activity.getResources().obtainTypedArray(R.array.routing_images);
        TypedArray types = this.activity.getResources().obtainTypedArray(R.array.routing_types);
        TypedArray colors = this.activity.getResources().obtainTypedArray(R.array.routing_colors);
        ArrayList<VehicleType> items = new ArrayList<>();
        // The item count comes from the images array; types and colors are read at the same index,
        // so both must be at least as long, and a missing color falls back to black.
        for (int i = 0; i < images.length(); i++) {
            items.add(new VehicleType(images.getDrawable(i), types.getString(i), colors.getColor(i, Color.BLACK)));
        }
        adapter.addAll(items);

        popup = new ListPopupWindow(this.activity);
        popup.setModal(true);
        popup.setAdapter(adapter);
        popup.setAnchorView(anchorButton);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Four fifths of the anchor parent's width, divided first: 1083 / 5 = 216, times 4 = 864;
        // before layout this width is 0.
        int popupWidth = ((View) anchorButton.getParent()).getWidth() / 5 * 4;
        popup.setWidth(popupWidth);

        // Recycled only after every drawable, string and color has been copied into the items.
        images.recycle();
        types.recycle();
        colors.recycle();
    }

    /**
     * Shows the popup on every call before returning it.
     */
    public ListPopupWindow getPopup() {
        popup.show();
        return popup;
    }

    public static class VehicleType {
        /**
         * The same Drawable object is tinted for the row and later handed to the anchor button, so
         * a color filter set in one place applies to both.
         */
        public final Drawable icon;
        public final String routingType;
        public final int color;

        public VehicleType(Drawable icon, String routingType, int color) {
            this.icon = icon;
            this.routingType = routingType;
            this.color = color;
        }
    }

    private class VehicleAdapter extends ArrayAdapter<VehicleType> {
        public VehicleAdapter(MainActivity activity) {
            super(activity, 0);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Rows are reused: the typeface and white button background are set once when a row is
            // inflated, while icon, color, label and listener are set on every bind because a
            // reused row may have shown another position.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_vehicles_list_popup_window, null);
                FloatingActionButton button = (FloatingActionButton) convertView.findViewById(R.id.vehicleTypeFloatingActionButton);
                TextView name = (TextView) convertView.findViewById(R.id.vehicleNameTextView);
                name.setTypeface(activity.getAppTypeface(), Typeface.BOLD);
                button.setBackgroundTintList(activity.getResources().getColorStateList(android.R.color.white));
            }

            FloatingActionButton button = (FloatingActionButton) convertView.findViewById(R.id.vehicleTypeFloatingActionButton);
            TextView name = (TextView) convertView.findViewById(R.id.vehicleNameTextView);
            Drawable icon = getItem(position).icon;
            // Tints the icon with the type color, drawing only over the icon's own pixels
            // (SRC_ATOP).
            icon.setColorFilter(getItem(position).color, PorterDuff.Mode.SRC_ATOP);
            button.setImageDrawable(icon);
            name.setTextColor(getItem(position).color);
            // The label is picked from string resources by the type string, not taken from the
            // resource arrays.
            switch (getItem(position).routingType) {
                case "ROUTING_TYPE_CAR":
                    name.setText(R.string.car);
                    break;
                case "ROUTING_TYPE_TAXI":
                    name.setText(R.string.taxi);
                    break;
                case "ROUTING_TYPE_BIKE":
                    name.setText(R.string.bike);
                    break;
                case "ROUTING_TYPE_BUS":
                    name.setText(R.string.bus);
                    break;
                case "ROUTING_TYPE_WALK":
                    name.setText(R.string.walk);
                    break;
                case "ROUTING_TYPE_TRANSIT":
                    name.setText(R.string.transit);
                    break;
            }

            // on click
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // collapse details sheet
                    if (activity.getBottomSheet().getState() == BottomSheetLayout.SheetState.EXPANDED)
                        activity.getBottomSheet().peekSheet();

                    // store new value
                    SharedPreferences.Editor editor = activity.getSharedPreferences("NESHAN", Context.MODE_PRIVATE).edit();
                    // Type, color and row position are written with apply, which updates the
                    // in-memory preferences at once, so the values are in place before
                    // checkRoutingType and searchRoute run below.
                    editor.putString("routing_type", getItem(position).routingType);
                    editor.putInt("routing_type_color", getItem(position).color);
                    editor.putInt("routing_type_index", position);
                    editor.apply();

                    activity.getMapFragment().checkRoutingType();

                    // set anchor button properties
                    Drawable icon = getItem(position).icon;
                    icon.setColorFilter(getItem(position).color, PorterDuff.Mode.SRC_ATOP);
                    // The anchor takes the chosen type's icon in its color, so the closed popup
                    // still shows the current choice.
                    anchorButton.setImageDrawable(icon);

                    // close popup
                    popup.dismiss();

                    // set options button properties
                    FloatingActionButton options_button = activity.getRoutingOptionsButton();
                    // A fresh options icon is tinted with the chosen color; the null check skips
                    // tinting when no drawable is returned.
                    Drawable options_icon = activity.getResources().getDrawable(R.drawable.ic_routing_options);
                    if (options_icon != null)
                        options_icon.setColorFilter(getItem(position).color, PorterDuff.Mode.SRC_ATOP);
                    options_button.setImageDrawable(options_icon);

                    String[] options = new String[0];
                    switch (getItem(position).routingType) {
                        case "ROUTING_TYPE_CAR":
                            options = activity.getResources().getStringArray(R.array.car_options);
                            break;
                        case "ROUTING_TYPE_TAXI":
                            options = activity.getResources().getStringArray(R.array.taxi_options);
                            break;
                        case "ROUTING_TYPE_BIKE":
                            options = activity.getResources().getStringArray(R.array.bike_options);
                            break;
                        case "ROUTING_TYPE_BUS":
                            options = activity.getResources().getStringArray(R.array.bus_options);
                            break;
                        case "ROUTING_TYPE_WALK":
                            options = activity.getResources().getStringArray(R.array.walk_options);
                            break;
                        case "ROUTING_TYPE_TRANSIT":
                            options = activity.getResources().getStringArray(R.array.transit_options);
                            break;
                    }

                    // The options button is hidden when the chosen type has no option keys, which
                    // includes any type not listed above, since options then stays empty.
                    if (options.length == 0)
                        options_button.hide();
                    else
                        options_button.show();


                    // re search
                    activity.searchRoute();
                }
            };
            // Button and label share one listener, so tapping either one selects the type.
            button.setOnClickListener(clickListener);
            name.setOnClickListener(clickListener);

            // The delay argument shrinks down the list: with 6 rows, position 0 gets 420 and the
            // last gets 70.
            ViewAnimator.animate(convertView, 2, (getCount() - position) * 70, null);

            return convertView;
        }
    }
}
