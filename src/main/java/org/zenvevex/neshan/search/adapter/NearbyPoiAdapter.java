/*
 * Shows a flat list of nearby points of interest, one row per POINode in the list given to the
 * constructor. Each row is inflated from one fixed layout, filled with a name, a trimmed
 * description, a layer icon and a distance rounded up to 50 meters, and animated on bind. What a
 * tap does depends on the host Context: MainActivity goes to the map fragment and node details,
 * AddPointActivity opens the point editor, and any other host does nothing.
 */
package org.zenvevex.neshan.search.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.zenvevex.neshan.activities.MainActivity;
import org.zenvevex.neshan.activities.drawers.AddPointActivity;
import org.zenvevex.neshan.helper.ViewAnimator;
import org.zenvevex.neshan.helpers.ActivityNavigator;
import org.zenvevex.neshan.map.LayerResources;
import org.zenvevex.neshan.map.nodes.POINode;
import org.zenvevex.neshan.traffic.shiraz.R;

public class NearbyPoiAdapter extends RecyclerView.Adapter {

    private final Context context;
    /**
     * The list is held by reference, not copied, and getItemCount and every bind read it directly.
     */
    private final ArrayList<POINode> pois;

    public NearbyPoiAdapter(Context context, ArrayList<POINode> pois) {
        this.context = context;
        this.pois = pois;
    }


    @Override
    public int getItemCount() {
        return pois.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        return createPoiViewHolder(parent, type);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPoi((PoiViewHolder) holder, position);
    }

    /**
     * The view type is ignored, so every row uses the same layout; inflating with no parent drops
     * the root's layout attributes.
     */
    public PoiViewHolder createPoiViewHolder(ViewGroup parent, int type) {
        final View view = View.inflate(context, R.layout.row_search_by_distance, null);
        return new PoiViewHolder(view);
    }

    public void bindPoi(PoiViewHolder holder, int position) {

        holder.titleView.setText(pois.get(position).getName());

        String tmpDescription = pois.get(position).getDescription();

        // A null description becomes empty text. A description that matches either of the two
        // fixed strings after trimming is blanked too, and any other description is shown trimmed.
        if (tmpDescription == null) {
            holder.descriptionView.setText("");

        } else if (tmpDescription.trim().compareTo("مشهد") == 0 || tmpDescription.trim().compareTo("مشهد مقدس") == 0) {
            holder.descriptionView.setText("");

        } else {
            holder.descriptionView.setText(tmpDescription.trim());

        }

        // The icon is keyed by the node's icon name, whereas the category adapter keys group icons
        // by title.
        holder.iconView.setImageDrawable(LayerResources.loadIcon(context, pois.get(position).getIconName()));

        // Highway and street labels and the mahalat icon clear the distance; each test puts the
        // literal first, so a null label or icon name simply fails.
        if ("highway".equals(pois.get(position).getLabel()) || "street".equals(pois.get(position).getLabel()) || "mahalat".equals(pois.get(position).getIconName())) {
            holder.distanceView.setText("");
            holder.unitView.setVisibility(View.GONE);

        } else {
            double weight = pois.get(position).getWeight();

            // The rule matches the category rows: 0, values of 3,000,000 and up, and NaN all show
            // the Here text.
            if (weight != 0 && weight < 3000000) {
                int w = (int) Math.ceil(weight);
                if (w > 50) {
                    // round up to the next multiple of 50 meters
                    w = w - 1;
                    // With the decrement above, 51 becomes 50, remainder 0, shown as 100; 250
                    // becomes 249, remainder 49, shown as 250.
                    int reminder = (w % 50);
                    String distance = String.valueOf(w - reminder + 50);
                    holder.unitView.setText(context.getString(R.string.meter));
                    holder.distanceView.setText(String.format("%s م", distance));
                } else if (w > -1) {
                    holder.distanceView.setText(context.getString(R.string.AroundHere));
                    holder.unitView.setVisibility(View.GONE);
                } else {
                    holder.distanceView.setVisibility(View.GONE);
                    holder.unitView.setVisibility(View.GONE);

                }
                // The unit is hidden on every path, leaving the suffix inside the distance text.
                holder.unitView.setVisibility(View.GONE);
            } else {
                holder.distanceView.setText(context.getString(R.string.Here));
                holder.unitView.setVisibility(View.GONE);

            }

        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is the value captured at bind time, so the tap reads whatever item sits
                // at that index in pois when the tap happens.
                POINode node = pois.get(position);

                // In MainActivity, the first tap shows the node on the map and selects it, and a
                // tap on the selected node opens its details. In AddPointActivity the tap opens
                // the point editor by id. Any other context ignores the tap.
                if (context instanceof MainActivity) {
                    if (node.isSelected()) {
                        ((MainActivity) context).getMapFragment().showNode(node);
                        ((MainActivity) context).showNodeDetails(node);
                    } else ((MainActivity) context).getMapFragment().showNode(node);

                } else if (context instanceof AddPointActivity) {
                    // Here the context must be an AppCompatActivity, and the editor receives only
                    // the node's id.
                    ActivityNavigator.openPointEdit((AppCompatActivity) context, node.getId());
                }
            }
        });


        ViewAnimator.animate(holder.itemView, 2, 200, new OvershootInterpolator());
    }

    public class PoiViewHolder extends RecyclerView.ViewHolder {

        public final ImageView iconView;
        public final TextView titleView;
        public final TextView descriptionView;
        public final TextView distanceView;
        public final TextView unitView;


        /**
         * The row's views are looked up and the font_path font is applied once per holder, not on
         * every bind.
         */
        public PoiViewHolder(View itemView) {
            super(itemView);

            Typeface tf = Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.font_path));

            titleView = (TextView) itemView.findViewById(R.id.titleTextView);
            descriptionView = (TextView) itemView.findViewById(R.id.descriptionTextView);
            distanceView = (TextView) itemView.findViewById(R.id.distanceTextView);
            unitView = (TextView) itemView.findViewById(R.id.unitTextView);
            iconView = (ImageView) itemView.findViewById(R.id.iconImageView);

            titleView.setTypeface(tf);
            descriptionView.setTypeface(tf);
            distanceView.setTypeface(tf);
            unitView.setTypeface(tf);
        }
    }
}
