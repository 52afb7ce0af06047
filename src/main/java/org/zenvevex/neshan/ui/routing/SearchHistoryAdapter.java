/*
 * Lists saved search points (PointCache) from the adapter's own list, filled through addItem and
 * emptied through clear. Neither method calls notifyDataSetChanged. Each row shows the title, with
 * the layer name in grey when one exists, plus an optional detail, an optional distance and an
 * icon. Icons are resolved in three steps: a 50-entry memory cache, PNG files under the app cache
 * directory's icons folder, and finally the bundled assets, with marker.png as the fallback.
 * Anything loaded from assets is written to disk and memory for later rows.
 */
package org.zenvevex.neshan.ui.routing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.zenvevex.neshan.helper.BitmapUtils2;
import org.zenvevex.neshan.helper.StringUtils;
import org.zenvevex.neshan.routing.directions.PointCache;
import org.zenvevex.neshan.traffic.shiraz.R;

public class SearchHistoryAdapter extends BaseAdapter {

    private final Context context;
    private List<PointCache> items;
    /**
     * Keyed by icon name. Because the default sizeOf counts each entry as 1, it holds at most 50
     * drawables before evicting the least recently used.
     */
    private LruCache<String, BitmapDrawable> iconCache = new LruCache<>(50);

    public SearchHistoryAdapter(Context context) {

        super();

        this.context = context;
        this.items = new ArrayList<PointCache>();
    }

    public void addItem(PointCache item) {

        if (this.items == null)
            this.items = new ArrayList<PointCache>();
        this.items.add(item);
    }

    public void clear() {

        if (this.items == null)
            this.items = new ArrayList<PointCache>();
        this.items.clear();
    }

    @Override
    public int getCount() {

        return items.size();
    }

    @Override
    public Object getItem(int position) {

        return items.get(position);
    }

    @Override
    public long getItemId(int position) {

        // The row id is the point's own id rather than its position.
        return items.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The font is created only when a row is inflated, not on every bind. It is not kept in a
        // field, so each newly inflated row reads it from assets again.
        if (convertView == null) {

            convertView = LayoutInflater.from(context).inflate(R.layout.row_routing_search_history, parent, false);

            final TextView tvTitle = (TextView) convertView.findViewById(R.id.tv);
            final TextView tvDetail = (TextView) convertView.findViewById(R.id.tv2);
            final TextView tvDistance = (TextView) convertView.findViewById(R.id.tvDistance);

            Typeface font = Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.font_path));
            tvTitle.setTypeface(font);
            tvDetail.setTypeface(font);
            tvDistance.setTypeface(font);
        }

        final TextView tvTitle = (TextView) convertView.findViewById(R.id.tv);
        final TextView tvDetail = (TextView) convertView.findViewById(R.id.tv2);
        final TextView tvDistance = (TextView) convertView.findViewById(R.id.tvDistance);
        final ImageView iv = (ImageView) convertView.findViewById(R.id.iv);

        // Detail shows when it is non-null and non-empty; a whitespace-only detail still shows.
        // Setting visibility in both branches resets recycled rows.
        if (items.get(position).getDetail() != null && items.get(position).getDetail().length() > 0) {
            tvDetail.setVisibility(View.VISIBLE);
            tvDetail.setText(items.get(position).getDetail());
        } else
            tvDetail.setVisibility(View.GONE);

        String layerTitle = items.get(position).getLayerName();
        if (layerTitle != null && layerTitle.length() > 0) {
            // With a layer name, the title becomes HTML such as Title <font
            // color='#959595'>(Layer)</font>, so the layer name appears in grey after the title.
            tvTitle.setText(Html.fromHtml(
                    String.format("%s <font color='#959595'>(%s)</font>", items.get(position).getTitle(), layerTitle)));
        } else
            tvTitle.setText(items.get(position).getTitle());

        // A negative distance hides the field, while zero and above are formatted by
        // StringUtils.formatDistance.
        if (items.get(position).getDistance() < 0) {
            tvDistance.setVisibility(View.GONE);
        } else {
            tvDistance.setVisibility(View.VISIBLE);
            tvDistance.setText(StringUtils.formatDistance(items.get(position).getDistance()));
        }

        // Any failure while loading the icon is printed and swallowed, so the row still binds and
        // the ImageView keeps whatever drawable it already had.
        try {
            iv.setImageDrawable(loadIcon(items.get(position).getIcon()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Storing the PointCache as the tag lets code that holds the row view get its item back
        // through getTag().
        convertView.setTag(items.get(position));
        return convertView;
    }

    // Looks the icon up in memory, then in the disk cache, and finally loads it from assets
    private Drawable loadIcon(String icon) throws IOException {

        // A memory hit returns at once. For icon "bank", the disk copy is
        // <cacheDir>/icons/bank.png and the asset is icons/bank.png. A disk hit is decoded and put
        // in memory. Otherwise the asset is decoded, saved through BitmapUtils2.saveAsPng under
        // the icon name, and put in memory.
        BitmapDrawable iconDrawable = iconCache.get(icon);
        if (iconDrawable == null) {

            String cacheFolder = context.getCacheDir() + "/icons/";
            File cacheFile = new File(cacheFolder + icon + ".png");
            if (!cacheFile.exists()) {

                InputStream inputStream = null;
                try {
                    inputStream = context.getAssets().open("icons/" + icon + ".png");

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    // The fallback marker bitmap is saved and cached under the requested name.
                    // Later lookups of that missing icon therefore hit the marker copy on disk or
                    // in memory without retrying the asset.
                    inputStream = context.getAssets().open("icons/marker.png");
                }
                final Bitmap bitmap;
                try {
                    // The finally block closes the stream even when decoding throws. An
                    // IOException from here propagates to the catch in getView.
                    bitmap = BitmapFactory.decodeStream(inputStream);
                } finally {
                    inputStream.close();
                }
                BitmapUtils2.saveAsPng(bitmap, cacheFolder, icon);
                iconDrawable = new BitmapDrawable(context.getResources(), bitmap);
                iconCache.put(icon, iconDrawable);
            } else {
                iconDrawable = new BitmapDrawable(context.getResources(), BitmapFactory.decodeFile(cacheFolder + icon + ".png"));
                iconCache.put(icon, iconDrawable);
            }
        }

        return iconDrawable;
    }

}
