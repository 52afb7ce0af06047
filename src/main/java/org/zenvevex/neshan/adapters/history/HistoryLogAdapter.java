/*
 * Lists history entries, each showing a description and a time plus either a badge image or a
 * signed score. A row with a non-empty badge URL shows the badge, loaded through ImageCache, in
 * place of the score. Otherwise the score gets a plus sign and the positive colors, or the
 * negative colors when it already starts with a minus. Rows are recycled through convertView, so
 * the font is applied only when a row is first inflated.
 */
package org.zenvevex.neshan.adapters.history;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.zenvevex.neshan.tools.c.ImageCache;
import org.zenvevex.neshan.traffic.shiraz.R;

public class HistoryLogAdapter extends ArrayAdapter<HistoryLogAdapter.LogEntry> {
    private final Typeface typeface;

    public HistoryLogAdapter(Context context) {
        super(context, 0);
        // Loads the app font once per adapter from the asset path in font_path.
        typeface = Typeface.createFromAsset(getContext().getAssets(), getContext().getResources().getString(R.string.font_path));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_history_log, null);

            TextView scoreTextView = (TextView) convertView.findViewById(R.id.scoreTextView);
            TextView descriptionTextView = (TextView) convertView.findViewById(R.id.descriptionTextView);
            TextView timeTextView2 = (TextView) convertView.findViewById(R.id.timeTextView2);

            scoreTextView.setTypeface(typeface);
            descriptionTextView.setTypeface(typeface);
            timeTextView2.setTypeface(typeface);
        }

        ImageView circleImageView = (ImageView) convertView.findViewById(R.id.circleImageView);
        ImageView badgeImageView = (ImageView) convertView.findViewById(R.id.badgeImageView);

        TextView scoreTextView = (TextView) convertView.findViewById(R.id.scoreTextView);
        TextView descriptionTextView = (TextView) convertView.findViewById(R.id.descriptionTextView);
        TextView timeTextView = (TextView) convertView.findViewById(R.id.timeTextView2);

        RelativeLayout badgeLayout = (RelativeLayout) convertView.findViewById(R.id.badgeLayout);
        RelativeLayout scoreLayout = (RelativeLayout) convertView.findViewById(R.id.scoreLayout);

        // getBadgeUrl must not be null, since length() is called on it; an empty string selects
        // the score branch.
        if (getItem(position).getBadgeUrl().length() > 0) {
            // INVISIBLE rather than GONE keeps the hidden layout's space in the row.
            scoreLayout.setVisibility(View.INVISIBLE);
            badgeLayout.setVisibility(View.VISIBLE);

            ImageCache.getDiskCache(getContext()).load(getItem(position).getBadgeUrl()).into(badgeImageView);
        } else {
            badgeLayout.setVisibility(View.INVISIBLE);
            scoreLayout.setVisibility(View.VISIBLE);

            String score = getItem(position).getScore();
            // With a null or empty score the icon and text color are left as they were, so a
            // recycled row keeps those from the entry it showed before.
            if (score != null && !score.equals("")) {
                // For example "5" becomes "+5" with the positive icon and color, while "-3" is
                // shown as is with the negative ones.
                if (score.charAt(0) != '-') {
                    score = "+" + score;
                    circleImageView.setImageResource(R.drawable.history_log_positive);
                    scoreTextView.setTextColor(getContext().getResources().getColor(R.color.positive_color));
                } else {
                    circleImageView.setImageResource(R.drawable.history_log_negative);
                    scoreTextView.setTextColor(getContext().getResources().getColor(R.color.negative_color));
                }
            }

            scoreTextView.setText(score);
        }

        descriptionTextView.setText(getItem(position).getDescription());
        timeTextView.setText(getItem(position).getTime());

        return convertView;
    }

    public static class LogEntry {
        /**
         * Immutable holder for one row; the constructor sets every field once.
         */
        private final String badgeUrl, description, time, score;

        public LogEntry(String badgeUrl, String description, String time, String score) {
            this.badgeUrl = badgeUrl;
            this.description = description;
            this.time = time;
            this.score = score;
        }

        public String getBadgeUrl() {
            return badgeUrl;
        }

        public String getDescription() {
            return description;
        }

        public String getTime() {
            return time;
        }

        public String getScore() {
            return score;
        }
    }
}
