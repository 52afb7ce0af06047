/*
 * Saves and reads favourite points of interest in a private preferences file and shows the state
 * on a button or an image. A toggle reads the saved value for the POI's id and calls add or
 * remove, and each of these edits the preferences with apply, swaps or recolours the icon and
 * shows a toast. getFavorites rebuilds lightweight POINode objects from every stored entry,
 * restoring only id, icon and position.
 */
package org.zenvevex.neshan.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Map;

import org.zenvevex.neshan.map.nodes.POINode;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex7.core.MapPos;

/**
 * Favourites live in the private "FAVORITE" preferences. The key is poi.getId() as a decimal string
 * and the value is "icon/x/y". A key whose value is missing or empty counts as not a favourite.
 */
public class FavoriteHelper {
    public static void toggleFavorite(Context context, POINode poi, Button button) {
        SharedPreferences sp = context.getSharedPreferences("FAVORITE", Context.MODE_PRIVATE);
        // The lookup uses the id's decimal string with "" as the default, so an absent key and an
        // empty value both lead to addFavorite.
        String saved = sp.getString(poi.getId() + "", "");
        if (!saved.equals(""))
            removeFavorite(context, poi, button);
        else
            addFavorite(context, poi, button);
    }

    @Deprecated
    public static void toggleFavorite(Context context, POINode poi, ImageView imageView) {
        SharedPreferences sp = context.getSharedPreferences("FAVORITE", Context.MODE_PRIVATE);
        String saved = sp.getString(poi.getId() + "", "");
        if (!saved.equals(""))
            removeFavorite(context, poi, imageView);
        else
            addFavorite(context, poi, imageView);
    }

    private static void removeFavorite(Context context, POINode poi, Button button) {
        SharedPreferences sp = context.getSharedPreferences("FAVORITE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // apply writes to disk asynchronously, but the in-memory preferences change at once, so an
        // isFavorite call right after this already sees the removal.
        editor.remove(poi.getId() + "");
        editor.apply();
        // Index 1 of getCompoundDrawables is the top drawable, the one set just above, so the tint
        // lands on the new icon; mutate keeps the colour filter from reaching other users of the
        // same drawable resource.
        button.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(R.drawable.ic_list_add_black_24dp), null, null);
        button.getCompoundDrawables()[1].mutate().setColorFilter(context.getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        Toast.makeText(context, context.getString(R.string.unfavored), Toast.LENGTH_SHORT).show();
    }

    @Deprecated
    private static void removeFavorite(Context context, POINode poi, ImageView imageView) {
        SharedPreferences sp = context.getSharedPreferences("FAVORITE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(poi.getId() + "");
        editor.apply();
        // The ImageView variant keeps its drawable and only recolours it: dark_gray when removed,
        // fave when added.
        imageView.getDrawable().mutate().setColorFilter(context.getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
        Toast.makeText(context, context.getString(R.string.unfavored), Toast.LENGTH_SHORT).show();
    }

    private static void addFavorite(Context context, POINode poi, Button button) {
        SharedPreferences sp = context.getSharedPreferences("FAVORITE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // The value is split on "/" by getFavorites. For example, icon "cafe" at (5712345.6,
        // 3456789.1) is stored as "cafe/5712345.6/3456789.1". An icon that contains "/" would shift
        // the x and y fields.
        editor.putString(poi.getId() + "", poi.getIconName() + "/" + poi.getPosition().getX() + "/" + poi.getPosition().getY());
        editor.apply();
        button.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(R.drawable.ic_list_remove_black_24dp), null, null);
        button.getCompoundDrawables()[1].mutate().setColorFilter(context.getResources().getColor(R.color.fave), PorterDuff.Mode.SRC_ATOP);
        Toast.makeText(context, context.getString(R.string.favored), Toast.LENGTH_SHORT).show();
    }

    @Deprecated
    private static void addFavorite(Context context, POINode poi, ImageView imageView) {
        SharedPreferences sp = context.getSharedPreferences("FAVORITE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(poi.getId() + "", poi.getIconName() + "/" + poi.getPosition().getX() + "/" + poi.getPosition().getY());
        editor.apply();
        imageView.getDrawable().mutate().setColorFilter(context.getResources().getColor(R.color.fave), PorterDuff.Mode.SRC_ATOP);
        Toast.makeText(context, context.getString(R.string.favored), Toast.LENGTH_SHORT).show();
    }

    /**
     * The key must match poi.getId() + "", the same format used when saving.
     */
    public static boolean isFavorite(Context context, int poiID) {
        SharedPreferences sp = context.getSharedPreferences("FAVORITE", Context.MODE_PRIVATE);
        String saved = sp.getString(poiID + "", "");
        return !saved.equals("");
    }

    public static ArrayList<POINode> getFavorites(Context context) {
        ArrayList<POINode> favorites = new ArrayList<>();
        SharedPreferences preferences = context.getSharedPreferences("FAVORITE", Context.MODE_PRIVATE);
        // getAll returns every key in the file, so each FAVORITE entry must follow the id to
        // "icon/x/y" format; a non-numeric key or a value with fewer than three parts throws
        // NumberFormatException or ArrayIndexOutOfBoundsException.
        Map<String, ?> all = preferences.getAll();
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            String[] params = entry.getValue().toString().split("/");
            String icon = params[0];
            double x = Double.parseDouble(params[1]);
            double y = Double.parseDouble(params[2]);
            MapPos pos = new MapPos(x, y);
            // The remaining text fields are empty strings, and the list follows the map's
            // iteration order, not the order in which favourites were added.
            POINode poi = new POINode(Integer.parseInt(entry.getKey()), pos, "", "", icon, "");
            favorites.add(poi);
        }
        return favorites;
    }
}
