/*
 * Renders each RouteSegment of a route as a list row, tinting the side bar, cost title and icon
 * with the segment's getColor2(). The description is shown as HTML. A footer holds one
 * row_routing_cost view per price detail and is hidden when the segment has no prices.
 */
package org.zenvevex.neshan.ui.routing;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.zenvevex.neshan.routing.route.BaseSegment;
import org.zenvevex.neshan.routing.route.RouteSegment;
import org.zenvevex.neshan.routing.route.RouteStep;
import org.zenvevex.neshan.traffic.shiraz.R;

public class RoutingAdapter extends ArrayAdapter<RouteSegment> {

    private final Typeface typeface;

    public RoutingAdapter(Context context) {

        super(context, 0);
        typeface = Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.font_path));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // convertView is ignored and a new row is inflated on every call. No state from a
        // previously shown segment can leak in, at the cost of one inflation per bind.
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.row_routing, null);

        final TextView descriptionTextView = (TextView) view.findViewById(R.id.descriptionTextView);
        final FrameLayout colorFrameLayout = (FrameLayout) view.findViewById(R.id.colorFrameLayout);
        final ImageView iconImageView = (ImageView) view.findViewById(R.id.iconImageView);
        final LinearLayout footerLayout = (LinearLayout) view.findViewById(R.id.footerLayout);
        final TextView costTitleTextView = (TextView) view.findViewById(R.id.costTitleTextView);
        final LinearLayout costsContainerLinearLayout = (LinearLayout) view.findViewById(R.id.costsContainerLinearLayout);

        descriptionTextView.setTypeface(typeface);
        costTitleTextView.setTypeface(typeface);
        costTitleTextView.setText(R.string.cost);
        costTitleTextView.setTextColor(getItem(position).getColor2());
        colorFrameLayout.setBackgroundColor(getItem(position).getColor2());
        iconImageView.setColorFilter(getItem(position).getColor2(), PorterDuff.Mode.SRC_ATOP);

        descriptionTextView.setText(Html.fromHtml(getItem(position).getDescription()));
        // getDuration() is passed to setImageResource, so a non-zero value is used as a drawable
        // resource id and 0 means no icon. With an icon, BaseSegment rows hide the color bar and
        // all other segments show it. Without an icon, the bar keeps its layout default.
        if (getItem(position).getDuration() != 0) {
            iconImageView.setVisibility(View.VISIBLE);
            iconImageView.setImageResource(getItem(position).getDuration());
            if (getItem(position) instanceof BaseSegment) {
                colorFrameLayout.setVisibility(View.GONE);
            } else {
                colorFrameLayout.setVisibility(View.VISIBLE);
            }
        } else {
            iconImageView.setVisibility(View.GONE);
        }

        final List<RouteStep.Detail> prices = getItem(position).getPrices();
        // The container is emptied before one inflated cost row per Detail is added, so two
        // details give exactly two rows. Null or empty prices hide the whole footer, cost title
        // included.
        if (prices != null && prices.size() > 0) {
            costsContainerLinearLayout.removeAllViews();
            for (int i = 0; i < prices.size(); i++) {
                View priceView = inflater.inflate(R.layout.row_routing_cost, null);
                TextView costTextView = (TextView) priceView.findViewById(R.id.costTextView);
                costTextView.setTypeface(typeface);
                // Each Detail's toString() output is interpreted as HTML markup.
                costTextView.setText(Html.fromHtml(prices.get(i).toString()));
                costsContainerLinearLayout.addView(priceView);
            }
        } else {
            footerLayout.setVisibility(View.GONE);
        }

        return view;
    }
}
