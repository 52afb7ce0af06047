/*
 * Builds an anchored popup list of routing options for one routing type and keeps each option's
 * on/off state in the "ROUTING_OPTIONS" shared preferences. The constructor picks three parallel
 * resource arrays (keys, labels, defaults), turns them into OptionItems whose state comes from
 * loadOption with the resource default as fallback, and hands them to OptionsAdapter. Each row
 * shows either a checkbox or, in single-select mode, a radio button; changing it collapses an
 * expanded bottom sheet, saves through saveOption, updates the in-memory items and asks the
 * activity to search the route again. getPopup must be called to display the list.
 */
package org.zenvevex.neshan.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.ListPopupWindow;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;

import java.util.ArrayList;

import org.zenvevex.neshan.activities.MainActivity;
import org.zenvevex.neshan.helper.ViewAnimator;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex.neshan.widget.BottomSheetLayout.BottomSheetLayout;

public class RoutingOptionsPopup {
    private final MainActivity activity;
    /**
     * One entry per option key, in resource order; the adapter's listeners index it with the row
     * position, so it must stay in step with options.
     */
    private final ArrayList<OptionItem> items;
    private final int color;
    private final ColorStateList tint;
    /**
     * Preference keys of the current routing type; position i here matches items and adapter row
     * i.
     */
    private final String[] options;
    private final ListPopupWindow popup;
    /**
     * True for taxi, bike and walk: rows become radio buttons and picking one clears every other
     * option.
     */
    private boolean singleSelect = false;

    public RoutingOptionsPopup(MainActivity activity, FloatingActionButton anchorButton, String routingType, final int color) {
        this.activity = activity;
        final OptionsAdapter adapter = new OptionsAdapter(activity);
        this.color = color;
        this.tint = ColorStateList.valueOf(color);
        items = new ArrayList<>();
        String[] options_texts;
        TypedArray options_defaults;

        // An unrecognised type leaves options empty, so the popup has no rows; the walk defaults
        // are still obtained there and are released by the recycle call below.
        switch (routingType) {
            case "ROUTING_TYPE_CAR":
                options = activity.getResources().getStringArray(R.array.car_options);
                options_texts = activity.getResources().getStringArray(R.array.car_options_texts);
                options_defaults = activity.getResources().obtainTypedArray(R.array.car_options_defaults);
                singleSelect = false;
                break;
            case "ROUTING_TYPE_TAXI":
                options = activity.getResources().getStringArray(R.array.taxi_options);
                options_texts = activity.getResources().getStringArray(R.array.taxi_options_texts);
                options_defaults = activity.getResources().obtainTypedArray(R.array.taxi_options_defaults);
                singleSelect = true;
                break;
            case "ROUTING_TYPE_BIKE":
                options = activity.getResources().getStringArray(R.array.bike_options);
                options_texts = activity.getResources().getStringArray(R.array.bike_options_texts);
                options_defaults = activity.getResources().obtainTypedArray(R.array.bike_options_defaults);
                singleSelect = true;
                break;
            case "ROUTING_TYPE_BUS":
                options = activity.getResources().getStringArray(R.array.bus_options);
                options_texts = activity.getResources().getStringArray(R.array.bus_options_texts);
                options_defaults = activity.getResources().obtainTypedArray(R.array.bus_options_defaults);
                singleSelect = false;
                break;
            case "ROUTING_TYPE_WALK":
                options = activity.getResources().getStringArray(R.array.walk_options);
                options_texts = activity.getResources().getStringArray(R.array.walk_options_texts);
                options_defaults = activity.getResources().obtainTypedArray(R.array.walk_options_defaults);
                singleSelect = true;
                break;
            case "ROUTING_TYPE_TRANSIT":
                options = activity.getResources().getStringArray(R.array.transit_options);
                options_texts = activity.getResources().getStringArray(R.array.transit_options_texts);
                options_defaults = activity.getResources().obtainTypedArray(R.array.transit_options_defaults);
                singleSelect = false;
                break;
            default:
                options = new String[0];
                options_texts = new String[0];
                options_defaults = activity.getResources().obtainTypedArray(R.array.walk_options_defaults);
                break;
        }

        // Labels and defaults are read at the key's index, so the texts array must be at least as
        // long as options; a missing default reads as false. A stored preference value takes
        // precedence over the resource default.
        for (int i = 0; i < options.length; i++) {
            items.add(new OptionItem(options_texts[i], options[i], loadOption(activity, options[i], options_defaults.getBoolean(i, false))));
        }
        // The TypedArray is released once all defaults are read and must not be used after this
        // point.
        options_defaults.recycle();

        adapter.addAll(items);

        popup = new ListPopupWindow(activity);
        popup.setModal(true);
        popup.setAdapter(adapter);
        popup.setAnchorView(anchorButton);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Four fifths of the anchor parent's width, divided first: 1083 / 5 = 216, times 4 = 864.
        // The parent must already be laid out, otherwise its width is 0 and so is the popup's.
        int popupWidth = ((View) anchorButton.getParent()).getWidth() / 5 * 4;
        popup.setWidth(popupWidth);
    }

    public ListPopupWindow getPopup() {
        // Showing happens here, so each call displays the popup before returning it.
        popup.show();
        return popup;
    }

    private static void saveOption(Context context, String key, boolean value) {

        SharedPreferences.Editor editor = context.getSharedPreferences("ROUTING_OPTIONS", Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // a loadOption right after sees the new value.
        editor.apply();
    }

    /**
     * Public so other code can read an option using the same preference file and key that this
     * popup writes.
     */
    public static boolean loadOption(Context context, String key, boolean defaultValue) {
        SharedPreferences settings = context.getSharedPreferences("ROUTING_OPTIONS", Context.MODE_PRIVATE);
        return settings.getBoolean(key, defaultValue);
    }

    public static class OptionItem {
        private String title;
        private String key;
        private boolean checked;

        public OptionItem(String title, String key, boolean checked) {
            this.title = title;
            this.key = key;
            this.checked = checked;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }
    }

    private class OptionsAdapter extends ArrayAdapter<OptionItem> {
        public OptionsAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call instead of reusing convertView, and the
            // listeners are attached after setChecked, so binding the stored state does not
            // trigger a save or a route search.
            View view = LayoutInflater.from(getContext()).inflate(R.layout.row_vehicle_options_popup_window, null);
            AppCompatCheckBox checkBox = (AppCompatCheckBox) view.findViewById(R.id.checkBox);
            AppCompatRadioButton radioButton = (AppCompatRadioButton) view.findViewById(R.id.radioButton);

            // Only one of the two controls stays visible per row, chosen by the mode set in the
            // constructor.
            if (singleSelect) {
                checkBox.setVisibility(View.GONE);
                radioButton.setTextColor(color);
                radioButton.setSupportButtonTintList(tint);
                radioButton.setTypeface(activity.getAppTypeface());
                radioButton.setText(getItem(position).title);
                radioButton.setChecked(getItem(position).checked);
                radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Any change first drops an expanded bottom sheet back to its peek state.
                        if (activity.getBottomSheet().getState() == BottomSheetLayout.SheetState.EXPANDED)
                            activity.getBottomSheet().peekSheet();


                        // store new value
                        saveOption(activity, options[position], isChecked);

                        // load all items
                        items.get(position).setChecked(true);
                        // Radio buttons in separate rows are not grouped, so exclusivity is kept
                        // by hand: every other item is unchecked in memory and saved as false, and
                        // notifyDataSetChanged rebinds the rows to show it.
                        for (int i = 0; i < items.size(); i++) {
                            if(i != position) {
                                items.get(i).setChecked(false);
                                saveOption(activity, options[i], false);
                            }
                        }

                        // refresh
                        notifyDataSetChanged();

                        // re search
                        activity.searchRoute();
                    }
                });
            } else {
                checkBox.setTextColor(color);
                checkBox.setSupportButtonTintList(tint);
                radioButton.setVisibility(View.GONE);
                checkBox.setTypeface(activity.getAppTypeface());
                checkBox.setText(getItem(position).title);
                checkBox.setChecked(getItem(position).checked);
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (activity.getBottomSheet().getState() == BottomSheetLayout.SheetState.EXPANDED)
                            activity.getBottomSheet().peekSheet();

                        // store new value
                        saveOption(activity, options[position], isChecked);
                        // Keeps the in-memory item in step with the stored value so a rebuilt row
                        // shows the current state.
                        items.get(position).setChecked(isChecked);

                        // re search
                        activity.searchRoute();
                    }
                });
            }

            // The delay argument shrinks toward the bottom of the list: with 4 rows, position 0
            // gets 280 and position 3 gets 70.
            ViewAnimator.animate(view, 2, (getCount() - position) * 70, null);

            return view;
        }
    }
}
