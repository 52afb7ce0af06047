/*
 * Binds leaderboard rows into a list by filling row_leaderboard from the LeaderBoardItem at each
 * position. The font is loaded once in the constructor and applied only when a row is first
 * inflated. The background color follows list position, not the item's rank field. The profile
 * image is requested through ImageCache.getMemoryCache, with ic_avatar as both placeholder and
 * error drawable.
 */
package org.zenvevex.neshan.ui.leaderboard;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.zenvevex.neshan.tools.c.ImageCache;
import org.zenvevex.neshan.traffic.shiraz.R;

public class LeaderBoardAdapter extends ArrayAdapter<LeaderBoardAdapter.LeaderBoardItem> {

    /**
     * Created once per adapter from the asset path in R.string.font_path, so binding a row never
     * re-reads the font file.
     */
    private final Typeface typeface;

    public LeaderBoardAdapter(Context context) {

        super(context, 0);
        typeface = Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.font_path));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The typeface is set only on a freshly inflated row, because recycled rows already carry
        // it. The views are looked up again below on every call, because a recycled row arrives
        // without those local references. Inflating with a null parent means the layout_
        // attributes on the row root are not applied.
        if (convertView == null) {

            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_leaderboard, null);

            final TextView nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
            final TextView numberTextView = (TextView) convertView.findViewById(R.id.numberTextView);
            final TextView detailTextView = (TextView) convertView.findViewById(R.id.detailTextView);
            final TextView indexTextView = (TextView) convertView.findViewById(R.id.indexTextView);
            final ImageView profileImageView = (ImageView) convertView.findViewById(R.id.profileImageView);

            nameTextView.setTypeface(typeface);
            numberTextView.setTypeface(typeface);
            detailTextView.setTypeface(typeface);
            indexTextView.setTypeface(typeface);
        }

        final FrameLayout colorFrameLayout = (FrameLayout) convertView.findViewById(R.id.colorFrameLayout);
        final TextView nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
        final TextView numberTextView = (TextView) convertView.findViewById(R.id.numberTextView);
        final TextView detailTextView = (TextView) convertView.findViewById(R.id.detailTextView);
        final TextView indexTextView = (TextView) convertView.findViewById(R.id.indexTextView);
        final ImageView profileImageView = (ImageView) convertView.findViewById(R.id.profileImageView);

        // Position picks the color: 0 is gold, 1 silver and 2 bronze, and position 5, for example,
        // gets theme_color. Every branch sets a background, so a recycled row never keeps the
        // previous row's medal color.
        switch (position) {
            case 0:
                colorFrameLayout.setBackgroundResource(R.color.gold_color);
                break;
            case 1:
                colorFrameLayout.setBackgroundResource(R.color.silver_color);
                break;
            case 2:
                colorFrameLayout.setBackgroundResource(R.color.bronze_color);
                break;
            default:
                colorFrameLayout.setBackgroundResource(R.color.theme_color);
                break;
        }

        ImageCache.getMemoryCache(getContext())
                .load(getItem(position).imageUrl)
                .placeholder(R.drawable.ic_avatar)
                .error(R.drawable.ic_avatar)
                .into(profileImageView);

        nameTextView.setText(getItem(position).name);
        numberTextView.setText(getItem(position).number);
        final String detail = getItem(position).detail;
        // Detail that is null, empty or only whitespace, such as "  ", hides the line. The VISIBLE
        // branch is still needed, because a recycled row may have been hidden for an earlier item.
        if (detail == null || detail.trim().equals("")) {
            detailTextView.setVisibility(View.GONE);
        } else {
            detailTextView.setVisibility(View.VISIBLE);
            detailTextView.setText(detail);
        }
        indexTextView.setText(getItem(position).index);

        return convertView;
    }

    /**
     * Immutable data for one row. getView never reads rank; the medal color comes from the row's
     * position instead.
     */
    public static class LeaderBoardItem {

        public final int rank;
        public final String number;
        public final String name;
        public final String index;
        public final String detail;
        public final String imageUrl;

        public LeaderBoardItem(final int rank, final String number, final String name,
                               final String index, final String detail, final String imageUrl) {

            this.rank = rank;
            this.number = number;
            this.name = name;
            this.index = index;
            this.detail = detail;
            this.imageUrl = imageUrl;
        }
    }
}
