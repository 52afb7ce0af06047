/*
 * The adapter keeps its own list of nodes, filled from the constructor and from addItems, and
 * binds each row from it. Each bind gives the row new listeners that hold that row's node, so taps
 * act on the place the row shows now. clearItems and addItems change the list without telling the
 * RecyclerView; refreshItems must follow them before the rows show the change. All map focusing,
 * answer sending and batch loading happen through the activity.
 */
package org.zenvevex.neshan.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.zenvevex.neshan.activities.drawers.PointSubmissionActivity;
import org.zenvevex.neshan.helper.TypefaceManager;
import org.zenvevex.neshan.map.nodes.POINode;
import org.zenvevex.neshan.traffic.shiraz.R;

/**
 * The places of the group being checked in PointSubmissionActivity, each with its numbered
 * marker. Tapping a row shows that place on the map; its yes button answers that this place is
 * the right one (answer 1) and loads the next group, as the activity's no and don't-know buttons
 * do. Tapping yes too fast shows the activity's wait dialog.
 */
public class PointGroupAdapter extends RecyclerView.Adapter<PointGroupAdapter.ViewHolder> {

    private final PointSubmissionActivity activity;
    private final List<POINode> items = new ArrayList<>();

    public PointGroupAdapter(PointSubmissionActivity activity, List<POINode> nodes) {
        this.activity = activity;
        // The entries are copied into the adapter's own list; the caller's list itself is not
        // kept.
        items.addAll(nodes);
    }

    /**
     * No notify here, so a refreshItems call is needed before the rows show the change.
     */
    public void clearItems() {
        items.clear();
    }

    public void addItems(List<POINode> nodes) {
        items.addAll(nodes);
    }

    /**
     * Rebinds every visible row, which also gives each row listeners for its current node.
     */
    public void refreshItems() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with the parent for its layout params but not attached, since the RecyclerView
        // attaches the row itself.
        View view = LayoutInflater.from(activity).inflate(R.layout.row_point_group, parent, false);
        // The font is set once per created row, and recycled rows keep it.
        TypefaceManager.applyFontToViews(activity, (ViewGroup) view);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Final so the listeners below can hold it.
        final POINode node = items.get(position);
        holder.iconView.setImageBitmap(node.getBitmap());
        holder.titleView.setText(node.getName());
        holder.descriptionView.setText(node.getDescription());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.focusOnNode(node);
            }
        });
        holder.yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There is no early return, so submitAnswer is still called after the wait dialog
                // is shown.
                if (activity.isRapidTapping()) {
                    activity.showWaitDialog();
                }
                // The index moves on and the next batch loads only when submitAnswer returns true,
                // e.g. index 3 becomes 4.
                if (activity.submitAnswer(1, node.getId())) {
                    activity.setCurrentIndex(activity.getCurrentIndex() + 1);
                    activity.loadNextBatch();
                }
            }
        });
    }

    /**
     * Holds the row's views so each bind skips the findViewById lookups.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView iconView;
        final TextView titleView;
        final TextView descriptionView;
        final View yesButton;

        ViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.ivIcon);
            titleView = (TextView) itemView.findViewById(R.id.tvTitle);
            descriptionView = (TextView) itemView.findViewById(R.id.tvDescription);
            yesButton = itemView.findViewById(R.id.btnYes);
        }
    }
}
