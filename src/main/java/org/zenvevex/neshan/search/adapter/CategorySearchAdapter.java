/*
 * Fills an expandable list of point-of-interest groups on top of the bignerdranch expandable
 * RecyclerView adapter, with one header row per group and one row per point beneath it. The
 * library's create and bind callbacks forward to the public create and bind methods, which inflate
 * fixed layouts and cast holders and items back to this adapter's types. The class of a header's
 * first child picks its title, its icon and whether its layer button shows, and that button sends
 * the whole group to the MainActivity map fragment. A child row shows a name, a description and a
 * rounded distance, and a tap passes that node to the map fragment's showNode. The Context must be
 * a MainActivity, because both click handlers cast it.
 */
package org.zenvevex.neshan.search.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.zenvevex.neshan.activities.MainActivity;
import org.zenvevex.neshan.helper.ViewAnimator;
import org.zenvevex.neshan.map.LayerResources;
import org.zenvevex.neshan.map.nodes.BusNode;
import org.zenvevex.neshan.map.nodes.MetroNode;
import org.zenvevex.neshan.map.nodes.POINode;
import org.zenvevex.neshan.map.nodes.TaxiNode;
import org.zenvevex.neshan.traffic.shiraz.R;

public class CategorySearchAdapter extends com.bignerdranch.expandablerecyclerview.Adapter.ExpandableRecyclerAdapter {

    private final Context context;

    /**
     * The list holds the top-level items, and each must be a CategoryGroup because
     * bindGroupViewHolder casts it.
     */
    public CategorySearchAdapter(Context context, List list) {
        super(list);
        this.context = context;
    }

    @Override
    public com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder onCreateParentViewHolder(ViewGroup parent) {
        return createGroupViewHolder(parent);
    }

    @Override
    public void onBindChildViewHolder(com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder holder, int position, Object object) {
        bindChildViewHolder((ChildViewHolder) holder, position, object);
    }

    @Override
    public void onBindParentViewHolder(com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder holder, int position, com.bignerdranch.expandablerecyclerview.Model.ParentListItem object) {
        bindGroupViewHolder((GroupViewHolder) holder, position, object);
    }

    @Override
    public com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder onCreateChildViewHolder(ViewGroup parent) {
        return createChildViewHolder(parent);
    }

    /**
     * The parent argument is ignored and the row is inflated with no parent, so the layout root's
     * own layout attributes are not applied.
     */
    public GroupViewHolder createGroupViewHolder(ViewGroup parent) {
        final View view = View.inflate(context, R.layout.row_search_by_category_group, null);
        return new GroupViewHolder(view);
    }

    public ChildViewHolder createChildViewHolder(ViewGroup parent) {
        final View view = View.inflate(context, R.layout.row_search_by_category_child, null);
        return new ChildViewHolder(view);
    }

    /**
     * The group must have at least one child, since get(0) on an empty list throws. Metro, bus and
     * taxi groups get fixed strings and icons and hide the layer button. Any other group looks up
     * its name and icon using its title as the layer key, and shows the button.
     */
    public void bindGroupViewHolder(GroupViewHolder holder, int position, final Object object) {

        final CategoryGroup categoryGroup = ((CategoryGroup) object);

        if (categoryGroup.getChildItemList().get(0) instanceof MetroNode) {
            holder.titleView.setText(context.getString(R.string.metro));
            holder.iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_metro));
            holder.showLayerFrame.setVisibility(View.GONE);

        } else if (categoryGroup.getChildItemList().get(0) instanceof BusNode) {
            holder.titleView.setText(context.getString(R.string.bus));
            holder.iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_bus));
            holder.showLayerFrame.setVisibility(View.GONE);

        } else if (categoryGroup.getChildItemList().get(0) instanceof TaxiNode) {
            holder.titleView.setText(context.getString(R.string.taxi));
            holder.iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_taxi));
            holder.showLayerFrame.setVisibility(View.GONE);

        } else {
            holder.titleView.setText(LayerResources.getLayerName(context, categoryGroup.getTitle()));
            holder.iconView.setImageDrawable(LayerResources.loadIcon(context, categoryGroup.getTitle()));
            holder.showLayerFrame.setVisibility(View.VISIBLE);
        }


        // The listener is set for every group, including transit groups whose frame is hidden; a
        // tap passes all of the group's children, an empty string and true to showSearchResults.
        holder.showLayerFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) context).getMapFragment().showSearchResults(categoryGroup.getChildItemList(), "", true);
            }
        });


        // This runs on every bind, so a row that scrolls back into view replays the animation.
        ViewAnimator.animate(holder.itemView, 2, 200, new OvershootInterpolator());
    }

    /**
     * Each child is cast to POINode, so a group may only hold POINode instances.
     */
    public void bindChildViewHolder(ChildViewHolder holder, int position, final Object object) {
        holder.titleView.setText(((POINode) object).getName());
        holder.descriptionView.setText(((POINode) object).getDescription());

        // The weight is shown in meters. A weight of 0 or of 3,000,000 and up falls to the last
        // branch and shows the Here text, and so does NaN, because it fails the range test.
        double weight = ((POINode) object).getWeight();

        // Streets and entries with the mahalat icon get a blank distance. Both tests are
        // null-safe.
        if ("street".equals(((POINode) object).getLabel()) || "mahalat".equals(((POINode) object).getIconName()))
        {
            holder.distanceView.setText(" ");
            holder.unitView.setVisibility(View.GONE);
        } else if (weight != 0 && weight < 3000000) {
            int w = (int) Math.ceil(weight);
            if (w > 50) {
                // round up to the next multiple of 50 meters
                w = w - 1;
                // Subtracting 1 first keeps exact multiples in place: 100 becomes 99, remainder
                // 49, shown as 100; 121 becomes 120, remainder 20, shown as 150.
                int reminder = (w % 50);
                String calculateDistance = String.valueOf(w - reminder + 50);
                holder.unitView.setText(context.getString(R.string.meter));
                holder.distanceView.setText(String.format("%s م", calculateDistance));
            } else if (w > -1) {
                holder.distanceView.setText(context.getString(R.string.AroundHere));
                holder.unitView.setVisibility(View.GONE);
            } else {
                // Weights of -1 or less hide the distance text as well.
                holder.distanceView.setVisibility(View.GONE);
                holder.unitView.setVisibility(View.GONE);
            }
            // This runs after whichever inner branch ran, so the unit view ends GONE on every path
            // and the suffix inside the distance text carries the unit.
            holder.unitView.setVisibility(View.GONE);
        } else {
            holder.distanceView.setText(context.getString(R.string.Here));
            holder.unitView.setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) context).getMapFragment().showNode((POINode) object);
            }
        });
    }

    public class GroupViewHolder extends com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder {

        public final ImageView iconView;
        public final TextView titleView;
        public final ImageView arrowView;
        public final ImageView showLayerView;
        public final FrameLayout showLayerFrame;

        public GroupViewHolder(View itemView) {
            super(itemView);

            // A new Typeface is read from the asset path in the font_path string for every holder
            // created.
            Typeface tf = Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.font_path));

            iconView = (ImageView) itemView.findViewById(R.id.iconImageView);
            titleView = (TextView) itemView.findViewById(R.id.titleTextView);
            arrowView = (ImageView) itemView.findViewById(R.id.arrowDownImageView);
            showLayerView = (ImageView) itemView.findViewById(R.id.showLayerImageView);
            showLayerFrame = (FrameLayout) itemView.findViewById(R.id.showLayerFrameLayout);

            // SRC_ATOP keeps each drawable's shape and replaces its colour: the theme colour for
            // the layer icon and grey for the arrow.
            showLayerView.setColorFilter(context.getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
            arrowView.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);

            titleView.setTypeface(tf);
        }
    }

    public class ChildViewHolder extends com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder {

        public final TextView titleView;
        public final TextView descriptionView;
        public final TextView distanceView;
        public final TextView unitView;


        public ChildViewHolder(View itemView) {
            super(itemView);

            Typeface tf = Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.font_path));

            titleView = (TextView) itemView.findViewById(R.id.titleTextView);
            descriptionView = (TextView) itemView.findViewById(R.id.descriptionTextView);
            distanceView = (TextView) itemView.findViewById(R.id.distanceTextView);
            unitView = (TextView) itemView.findViewById(R.id.unitTextView);

            titleView.setTypeface(tf);
            descriptionView.setTypeface(tf);
            distanceView.setTypeface(tf);
            unitView.setTypeface(tf);
        }
    }

    /**
     * A parent item for one category, holding the child list, a type code and a title; for
     * non-transit groups the title doubles as the LayerResources key.
     */
    public static class CategoryGroup implements com.bignerdranch.expandablerecyclerview.Model.ParentListItem {

        private final int type;
        private final String title;
        /**
         * The list is assigned directly, not copied, so binding shows whatever the caller's list
         * holds at that time.
         */
        private List<Object> items;


        public CategoryGroup(List<Object> items, int type, String title, boolean enabled) {
            this.items = items;
            this.type = type;
            this.title = title;
        }

        public int getType() {
            return type;
        }

        public String getTitle() {
            return title;
        }


        @Override
        public List<Object> getChildItemList() {
            return items;
        }

        /**
         * Returning false makes every group start collapsed, so its children appear only after it
         * is expanded.
         */
        @Override
        public boolean isInitiallyExpanded() {
            return false;
        }
    }
}
