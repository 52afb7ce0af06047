/*
 * Fills an expandable drawer list in which each group name maps to a list of map layers, and each
 * child row is a switch that shows or hides its layer on the map. Each switch takes its starting
 * state from the map state manager and sends changes through the map fragment's showMapItem, so
 * the context passed in must be a MainActivity. Group headers are plain titles, with a switch form
 * reserved for the group at specialGroupIndex that sets every layer in that group at once. Each
 * child row also opens the add-point screen for its layer at the map's current view.
 */
package org.zenvevex.neshan.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity;
import org.zenvevex.neshan.helpers.ActivityNavigator;
import org.zenvevex.neshan.map.layers2.MapLayer;
import org.zenvevex.neshan.traffic.shiraz.R;

public class RightDrawerAdapter extends BaseExpandableListAdapter {
    private final Context context;
    private final List<String> groups;
    /**
     * Keyed by the strings in groups, and every group name must be a key here, since getChild and
     * getChildrenCount use the looked-up list without a null check.
     */
    private final HashMap<String, List<MapLayer>> childrenByGroup;
    private final Typeface typeface;

    /**
     * Group position tested by getChildrenCount and getGroupView; no method here assigns it, so it
     * stays 7.
     */
    private int specialGroupIndex = 7;

    public RightDrawerAdapter(Context context, List<String> groups, HashMap<String, List<MapLayer>> childrenByGroup) {
        this.context = context;
        this.groups = groups;
        this.childrenByGroup = childrenByGroup;
        // The font is loaded once from the asset path in the font_path string and shared by every
        // row this adapter builds.
        typeface = Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.font_path));
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return childrenByGroup.get(groups.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are plain positions, unique only within one group; hasStableIds returns false,
        // so the list does not rely on them across data changes.
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // A new row is inflated on each call rather than reusing convertView, so a row never keeps
        // a listener bound to another layer.
        convertView = LayoutInflater.from(context).inflate(R.layout.row_right_drawer, null);

        SwitchCompat layerSwitch = (SwitchCompat) convertView.findViewById(R.id.onOffSwitch);
        ImageView addPointImageView = (ImageView) convertView.findViewById(R.id.addPointImageView);
        FrameLayout addPointFrameLayout = (FrameLayout) convertView.findViewById(R.id.addPointFrameLayout);

        addPointImageView.setColorFilter(context.getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);

        final MapLayer layer = (MapLayer) getChild(groupPosition, childPosition);

        if (layer.getName().contains("__personal")) {
        }

        if (layer.isEnabled())
            layerSwitch.setEnabled(true);
        else
            layerSwitch.setEnabled(false);

        layerSwitch.setTypeface(typeface);
        layerSwitch.setText(layer.getDescription());
        // The checked state is set before the listener is attached, so restoring it does not call
        // showMapItem.
        layerSwitch.setChecked(((MainActivity) context).getMapFragment().getMapStateManager().isLayerVisible(layer.getName()));

        layerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ((MainActivity) context).getMapFragment().showMapItem(layer, isChecked);
            }
        });

        addPointFrameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapView mapView = ((MainActivity) context).getMapView();
                // Sends the map's current focus x and y twice, along with the layer's index, the
                // zoom and the rotation, so the add-point screen opens on the view the user is
                // looking at.
                ActivityNavigator.openAddPoint(context, 9, mapView.getFocusPos().getX(), mapView.getFocusPos().getY(),
                        -1, layer.getIndex(), mapView.getZoom(), mapView.getMapRotation(), mapView.getFocusPos().getX(), mapView.getFocusPos().getY());
            }
        });

        return convertView;
    }

    /**
     * Because "shiraz" never equals "kish", the test below is always true in this build, so every
     * group, the special one included, reports its full child count.
     */
    @Override
    public int getChildrenCount(final int groupPosition) {
        // the special group has no children only in the kish flavor
        if (!"shiraz".equals("kish") || groupPosition != specialGroupIndex)
            return childrenByGroup.get(groups.get(groupPosition)).size();
        else
            return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups != null ? groups.size() : 0;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final String headerTitle = (String) getGroup(groupPosition);
        convertView = LayoutInflater.from(context).inflate(R.layout.row_right_drawer_group, null);

        TextView plainTextView = (TextView) convertView.findViewById(R.id.lblListHeader);
        SwitchCompat groupSwitch = (SwitchCompat) convertView.findViewById(R.id.onOffSwitch);

        plainTextView.setTypeface(typeface, Typeface.BOLD);
        groupSwitch.setTypeface(typeface, Typeface.BOLD);

        plainTextView.setText(headerTitle);
        groupSwitch.setText(headerTitle);

        // the header is shown as a switch only for the special group in the kish flavor
        if (!"shiraz".equals("kish") || groupPosition != specialGroupIndex) {
            // As in getChildrenCount, the condition is always true here, so every header shows the
            // plain title and hides the switch.
            groupSwitch.setVisibility(View.GONE);
            plainTextView.setVisibility(View.VISIBLE);
        } else {
            groupSwitch.setVisibility(View.VISIBLE);
            plainTextView.setVisibility(View.GONE);
        }

        // The header mirrors only the first child's visibility, so each group must hold at least
        // one layer or getChild throws; it is set before the listener, so it triggers no
        // showMapItem calls.
        groupSwitch.setChecked(((MainActivity) context).getMapFragment().getMapStateManager().isLayerVisible(((MapLayer) getChild(groupPosition, 0)).getName()));

        groupSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Sets every layer in the group to the header's state, with one showMapItem
                // call per child.
                for (int i = 0; i < childrenByGroup.get(groups.get(groupPosition)).size(); i++) {
                    MapLayer child = (MapLayer) getChild(groupPosition, i);
                    ((MainActivity) context).getMapFragment().showMapItem(child, isChecked);
                }
            }
        });

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public void refresh() {
        // Rebuilding the rows makes every switch read its layer's visibility again from the map
        // state manager.
        notifyDataSetChanged();
    }
}
