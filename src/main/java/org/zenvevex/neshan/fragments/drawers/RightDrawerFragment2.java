/*
 * Builds the right-hand map drawer: a row per visible base-map entry from the activity's map
 * config, a row per main-category overlay layer read from the local database, and a final row
 * leading to the layer list screen. createView must run first, since it makes the row lists,
 * lookup maps and the "RIGHT_DRAWER" preferences that every later step reads. setupData then fills
 * the two containers, and its order matters: the base map is activated first, which sets
 * activeStyleKey, and only then can overlay rows switch style parameters on that map's layer.
 * Choices are saved in the preferences: the map choice as a hash of its name, and each overlay's
 * on/off state under its table name.
 */
package org.zenvevex.neshan.fragments.drawers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.h2gis.utilities.SFSUtilities;
import org.zenvevex.neshan.activities.LayersActivity;
import org.zenvevex.neshan.activities.MainActivity;
import org.zenvevex.neshan.core.NeshanFragment;
import org.zenvevex.neshan.helper.MapLayers;
import org.zenvevex.neshan.helper.StringUtils;
import org.zenvevex.neshan.helper.TypefaceManager;
import org.zenvevex.neshan.helpers.ActivityNavigator;
import org.zenvevex.neshan.helpers.AppHelper;
import org.zenvevex.neshan.map.DecodedTileLayer;
import org.zenvevex.neshan.map.layers.LayerController;
import org.zenvevex.neshan.map.layers2.LayerType;
import org.zenvevex.neshan.map.layers2.MapLayer;
import org.zenvevex.neshan.model.gson.map.MapItem;
import org.zenvevex.neshan.model.gson.map.MapItemDetail;
import org.zenvevex.neshan.tools.api.ApiFactory;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex7.layers.Layer;

public class RightDrawerFragment2 extends NeshanFragment implements View.OnClickListener {
    /**
     * Holds the chosen map's name hash under defaultMapKey and one boolean per overlay table;
     * every read uses the FLAG_DEFAULT_ON bit as the default, so unsaved layers follow the
     * database.
     */
    private SharedPreferences prefs;

    private ImageButton settingsButton;
    private ImageButton clearMapButton;
    private ImageButton notifButton;

    /**
     * Overlay row titles, tagged with their table name, or null for single-style layers; the
     * clear-map handler resets only the rows with a tag.
     */
    private List<TextView> layerViews;
    /**
     * Base-map row titles, each tagged with its MapItem; used to grey every row before the picked
     * one is highlighted.
     */
    private List<TextView> mapItemViews;
    /**
     * Base-map layers cached by detail key across map switches, so going back to a map reuses its
     * layers instead of building them again.
     */
    private Map<String, Layer> layersByKey;
    /**
     * Overlay descriptors by database id, filled by registerLayerInfo and read by showLayer and
     * hideLayer.
     */
    private Map<Integer, MapLayer> layerInfoById;

    private TextView titleView;
    private View separatorView;
    private LinearLayout mapItemsContainer;
    private LinearLayout layerContainer;

    /**
     * Key of the base-map detail whose layer carries styles; single-style overlays change
     * parameters on that layer, and while it is null they do nothing.
     */
    private String activeStyleKey = null;
    /**
     * The saved value is StringUtils.md5 of the map name, not the name, so every comparison hashes
     * the candidate name as well.
     */
    private String defaultMapKey = "DEFAULT_MAP";

    // Bits of the "flag" column of the layers table
    private int FLAG_DEFAULT_ON = 1;
    /**
     * Example: flag 5 (binary 0101) means default on and single style, not locked and not online.
     */
    private int FLAG_LOCKED = 1 << 1;
    private int FLAG_SINGLE_STYLE = 1 << 2;
    private int FLAG_ONLINE = 1 << 3;

    /**
     * Static, so it is shared by every instance and lasts for the life of the process; it is never
     * written to preferences.
     */
    public static boolean debugUnlocked = false;

    @Override
    protected void setupListeners() {
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.openSettings(getActivity(), false);
            }
        });

        // Returning false when the checks fail leaves the long press unconsumed.
        settingsButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                MainActivity activity = (MainActivity) getActivity();
                float zoom = activity.getMapView().getZoom();
                // Works only after the title-tap unlock and only below zoom 12.5.
                if (debugUnlocked && zoom < 12.5) {
                    ActivityNavigator.openSettings(getActivity(), true);
                    return true;
                }
                return false;
            }
        });

        clearMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the layers in the controller, then resets only rows tagged with a table:
                // single-style rows have a null tag, so their saved state and style parameter stay
                // as they are.
                LayerController.getInstance((MainActivity) getContext()).getLayers().hideLayers(true);
                for (TextView textView : layerViews) {
                    if (textView.getTag() != null) {
                        textView.setTextColor(getResources().getColor(R.color.light_gray));
                        textView.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.light_gray), PorterDuff.Mode.SRC_ATOP);
                        prefs.edit().putBoolean((String) textView.getTag(), false).apply();
                    }
                }
            }
        });

        // Two rounds of five quick taps on the title at high zoom unlock the hidden settings
        titleView.setOnClickListener(new View.OnClickListener() {
            long lastClick = 0;
            int clicks = 0;
            int rounds = 0;

            @Override
            public void onClick(View v) {
                // Taps below zoom 18.5 return before any counter changes, so they neither count
                // nor break a sequence.
                MainActivity activity = (MainActivity) getActivity();
                if (activity.getMapView().getZoom() < 18.5)
                    return;

                // A tap within one second of the last one extends the run; a slower tap starts a
                // new run at 1. Trace: five quick taps give clicks 5 and rounds 1; a pause, then
                // five more give rounds 2 and unlock. A sixth quick tap in either run makes clicks
                // 6 and resets rounds to 0.
                if (System.currentTimeMillis() - lastClick < 1000) {
                    clicks++;
                    lastClick = System.currentTimeMillis();
                } else {
                    lastClick = System.currentTimeMillis();
                    clicks = 1;
                }

                if (clicks == 5) {
                    rounds++;
                }

                if (clicks > 5) {
                    rounds = 0;
                }

                // rounds stays at 2 after the unlock, so later taps show the toast again until an
                // overlong run resets it.
                if (rounds == 2) {
                    debugUnlocked = true;
                    Toast.makeText(getActivity(), "OK!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        notifButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.openNotifications(getActivity());
            }
        });
    }

    @Override
    protected void setupData() {
        // Both network checks run once here, and the whole chain stops at the first exception: if
        // addMapItems fails, no overlay rows or layer-list row are added.
        try {
            addMapItems(AppHelper.isNetworkConnected(getContext()));
            loadLayerCategories(AppHelper.isNetworkConnected(getContext()));
            addOtherLayersRow();
        } catch (SQLException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * With the argument true, the map saved in preferences is activated, falling back to the hash
     * of the default map name; a saved hash that matches no item activates nothing. With false,
     * the default map is activated and saved again, whatever was saved before.
     */
    private void addMapItems(boolean activateDefaultLayers) throws IOException {
        for (final MapItem mapItem : ((MainActivity) getActivity()).getMapConfig().layer) {
            if (mapItem.isHidden)
                continue;

            View view = LayoutInflater.from(getContext()).inflate(R.layout.row_right_drawer_2, null);

            TextView rowTitle = (TextView) view.findViewById(R.id.tvTitle);
            TextView rowCount = (TextView) view.findViewById(R.id.tvCount);

            rowTitle.setTypeface(TypefaceManager.getInstance(getContext()).getTypeface());
            rowCount.setTypeface(TypefaceManager.getInstance(getContext()).getTypeface());

            rowTitle.setText(mapItem.name);
            // The icon is looked up by the resource name given in the config; the drawable at
            // index 2 is the right-hand compound drawable that every later tint call changes.
            int iconRes = getResources().getIdentifier(mapItem.icon, "drawable", getContext().getPackageName());
            rowTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(iconRes), null);
            rowTitle.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.light_gray), PorterDuff.Mode.SRC_ATOP);

            rowTitle.setTag(mapItem);
            mapItemViews.add(rowTitle);

            rowTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MapItem tagMapItem = (MapItem) v.getTag();

                    // Only warns; the switch below still goes ahead while offline.
                    if (!AppHelper.isOnline(getContext()) && tagMapItem.isOnline) {
                        Toast.makeText(getActivity(), "\u0628\u0647 \u062f\u0644\u06cc\u0644 \u0639\u062f\u0645 \u0633\u062a\u0631\u0633\u06cc \u0628\u0647 \u0633\u0631\u0648\u0631\u060c \u0628\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc \u062a\u0635\u0627\u0648\u06cc\u0631 \u0645\u0627\u0647\u0648\u0627\u062f\u0647\u200c\u0627\u06cc \u0627\u0645\u06a9\u0627\u0646\u200c\u067e\u0630\u06cc\u0631 \u0646\u0645\u06cc\u200c\u0628\u0627\u0634\u062f.", Toast.LENGTH_LONG).show();
                    }

                    for (TextView row : mapItemViews) {
                        row.setTextColor(getResources().getColor(R.color.light_gray));
                        row.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.light_gray), PorterDuff.Mode.SRC_ATOP);
                    }

                    ((TextView) v).setTextColor(getResources().getColor(R.color.deep_gray));
                    ((TextView) v).getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);

                    // Maps are matched by name, so picking the current map only recolors the rows.
                    // getCurrentMapItem must already be set, which the initial activation in
                    // addMapItems does.
                    if (!((MainActivity) getActivity()).getCurrentMapItem().name.equals(tagMapItem.name)) {
                        MapItem previousMapItem = ((MainActivity) getActivity()).getCurrentMapItem();
                        ((MainActivity) getActivity()).getLayerController().removeBaseLayers();
                        try {
                            activateMapItem(tagMapItem);
                            prefs.edit().putString(defaultMapKey, StringUtils.md5(tagMapItem.name)).apply();
                        } catch (IOException e) {
                            e.printStackTrace();
                            ((MainActivity) getActivity()).getLayerController().removeBaseLayers();
                            try {
                                activateMapItem(previousMapItem);
                            } catch (IOException e2) {
                                e2.printStackTrace();
                            }
                        }
                    }

                }
            });

            if (activateDefaultLayers) {
                String lastSavedLayer = prefs.getString(defaultMapKey, StringUtils.md5(getDefaultMapName()));
                if (lastSavedLayer.equals(StringUtils.md5(mapItem.name))) {
                    activateMapItem(mapItem);
                    rowTitle.setTextColor(getResources().getColor(R.color.deep_gray));
                    rowTitle.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
                }
            } else if (StringUtils.md5(mapItem.name).equals(StringUtils.md5(getDefaultMapName()))) {
                prefs.edit().putString(defaultMapKey, StringUtils.md5(mapItem.name)).apply();
                activateMapItem(mapItem);
                rowTitle.setTextColor(getResources().getColor(R.color.deep_gray));
                rowTitle.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
            }

            mapItemsContainer.addView(view);
        }

        // The container is hidden when it holds at most one child, counting any already in its
        // layout, since a single map leaves nothing to choose.
        if (mapItemsContainer.getChildCount() <= 1) {
            mapItemsContainer.setVisibility(View.GONE);
            separatorView.setVisibility(View.GONE);
        }
    }

    /**
     * Does not remove existing base layers; the click handler does that first, while the initial
     * call in addMapItems runs on an empty map.
     */
    public void activateMapItem(MapItem mapItem) throws IOException {
        ((MainActivity) getActivity()).setCurrentMapItem(mapItem);

        // Reset so that a map without styled details leaves no stale key; if several details have
        // styles, the last one in the list wins.
        activeStyleKey = null;
        for (MapItemDetail detail : mapItem.maps) {
            if (detail.styles != null && detail.styles.size() > 0)
                activeStyleKey = detail.key;

            Layer layer = layersByKey.get(detail.key);
            // A null from createLayer is not cached, so that detail is tried again on the next
            // activation and skipped for now.
            if (layer == null) {
                layer = MapLayers.createLayer(getContext(), mapItem, detail);
                if (layer != null) {
                    layersByKey.put(detail.key, layer);
                    ((MainActivity) getActivity()).getLayerController().addLayer(layer);
                    ((MainActivity) getActivity()).getMapView().getLayers().insert(detail.position, layer);
                }
            } else {
                ((MainActivity) getActivity()).getLayerController().addLayer(layer);
                ((MainActivity) getActivity()).getMapView().getLayers().insert(detail.position, layer);
            }
        }
    }

    /**
     * Overlay state comes from three inputs: the saved boolean, or FLAG_DEFAULT_ON when nothing is
     * saved; FLAG_ONLINE together with the argument; and FLAG_SINGLE_STYLE, which picks between
     * toggling a separate layer and flipping a style parameter.
     */
    private void loadLayerCategories(boolean onlyCachedData) throws SQLException {
        Connection connection = SFSUtilities.wrapConnection(ApiFactory.openDatabase(getActivity()));

        Statement statement = connection.createStatement();
        // Only layers in main categories are read, in the category's own order, which is also the
        // row order.
        ResultSet res = statement.executeQuery("SELECT layers.id, layers.type, layers.name, layers.flag, layers.`table` FROM layers " +
                "     JOIN layers_categories on layers.id = layers_categories.layer_id " +
                "     JOIN category on category.id = layers_categories.category_id WHERE category.is_main = 1 ORDER BY layers_categories.`order` ASC");
        while (res.next()) {
            final int id = res.getInt("id");
            final String name = res.getString("name");
            final String type = res.getString("type");
            final int flag = res.getInt("flag");
            final String table = res.getString("table");

            View view = LayoutInflater.from(getContext()).inflate(R.layout.row_right_drawer_2, null);

            TextView rowTitle = (TextView) view.findViewById(R.id.tvTitle);
            TextView rowCount = (TextView) view.findViewById(R.id.tvCount);

            rowTitle.setTypeface(TypefaceManager.getInstance(getContext()).getTypeface());
            rowCount.setTypeface(TypefaceManager.getInstance(getContext()).getTypeface());

            rowTitle.setText(name);
            rowTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(getLayerIcon(table)), null);
            // Must come before showLayer, which looks the descriptor up by id.
            registerLayerInfo(id, type, table, name);

            if (prefs.getBoolean(table, (FLAG_DEFAULT_ON & flag) != 0)) {
                // An online layer that is on is switched off and saved as off when the argument is
                // false.
                if ((FLAG_ONLINE & flag) != 0 && !onlyCachedData) {
                    rowTitle.setTextColor(getResources().getColor(R.color.light_gray));
                    rowTitle.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.light_gray), PorterDuff.Mode.SRC_ATOP);
                    prefs.edit().putBoolean(table, false).apply();
                } else {
                    rowTitle.setTextColor(getResources().getColor(R.color.deep_gray));
                    rowTitle.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
                    if ((FLAG_SINGLE_STYLE & flag) == 0) {
                        showLayer(id);
                    } else {
                        enableStyleParameter(type);
                    }
                }
            } else {
                rowTitle.setTextColor(getResources().getColor(R.color.light_gray));
                rowTitle.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.light_gray), PorterDuff.Mode.SRC_ATOP);
            }

            if ((FLAG_SINGLE_STYLE & flag) == 0) {
                rowTitle.setTag(table);
            } else {
                rowTitle.setTag(null);
            }

            layerViews.add(rowTitle);

            // The flag and the table captured here are final, so each listener keeps its own row's
            // values; the saved boolean is read again on each tap, so changes from the clear-map
            // button are seen.
            rowTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Turning an online layer on while offline only shows a toast; turning it off
                    // still works offline.
                    if (!prefs.getBoolean(table, ((flag & FLAG_DEFAULT_ON) != 0)) && ((flag & FLAG_ONLINE) != 0) && !AppHelper.isOnline(getContext())) {
                        Toast.makeText(getActivity(), getString(R.string.no_ping), Toast.LENGTH_LONG).show();
                    } else if ((flag & FLAG_LOCKED) == 0) {
                        if (prefs.getBoolean(table, ((flag & FLAG_DEFAULT_ON) != 0))) {
                            ((TextView) v).setTextColor(getResources().getColor(R.color.light_gray));
                            ((TextView) v).getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.light_gray), PorterDuff.Mode.SRC_ATOP);
                            prefs.edit().putBoolean(table, false).apply();

                            if ((flag & FLAG_SINGLE_STYLE) == 0) {
                                hideLayer(id);
                            } else {
                                disableStyleParameter(type);
                            }
                        } else {
                            ((TextView) v).setTextColor(getResources().getColor(R.color.deep_gray));
                            ((TextView) v).getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
                            prefs.edit().putBoolean(table, true).apply();

                            if ((flag & FLAG_SINGLE_STYLE) == 0) {
                                showLayer(id);
                            } else {
                                enableStyleParameter(type);
                            }
                        }
                    }
                }
            });

            layerContainer.addView(view);
        }

        res.close();
        statement.close();
        connection.close();
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * The style parameter is named by the layer's type column; "0" turns it off. Nothing happens
     * unless the active styled layer is a DecodedTileLayer, which also covers a null
     * activeStyleKey, since get(null) then finds no layer.
     */
    private void disableStyleParameter(String name) {
        Layer layer = layersByKey.get(activeStyleKey);
        if (layer instanceof DecodedTileLayer) {
            ((DecodedTileLayer) layer).getDecoder().setStyleParameter(name, "0");
            // Redraws tiles so the changed parameter shows.
            layer.refresh();
        }
    }

    /**
     * Same as disableStyleParameter but sets "1", so a single-style overlay is drawn by the base
     * map layer itself and needs no separate layer.
     */
    private void enableStyleParameter(String name) {
        Layer layer = layersByKey.get(activeStyleKey);
        if (layer instanceof DecodedTileLayer) {
            ((DecodedTileLayer) layer).getDecoder().setStyleParameter(name, "1");
            layer.refresh();
        }
    }

    /**
     * Maps a table name to an icon; any table not listed gets the generic location icon.
     */
    private int getLayerIcon(String table) {
        switch (table) {
            case "__traffic":
                return R.drawable.ic_traffic2_white_24dp;
            case "__camera":
                return R.drawable.ic_videocam_white_24dp;
            case "__personal":
                return R.drawable.ic_person_pin_circle_white_24dp;
            case "__sensor":
                return R.drawable.ic_bluetooth_sensor_white_24dp;
            case "__event":
                return R.drawable.ic_event_white_24dp;
            case "__metro":
                return R.drawable.ic_subway_white_24dp;
            case "__brt":
            case "__bos":
                return R.drawable.ic_bus_white_24dp;
            case "traffic_zone":
            case "odd_even":
                return R.drawable.ic_block_white_24dp;
            case "parking":
                return R.drawable.ic_parking_white_24dp;
            default:
                return R.drawable.ic_location_on_white_24dp;
        }
    }

    /**
     * Passes the descriptor saved by registerLayerInfo; an id that was never registered passes
     * null.
     */
    public void hideLayer(int id) {
        ((MainActivity) getActivity()).getLayerController().toggleLayer(layerInfoById.get(id), false);
    }

    public void showLayer(int id) {
        ((MainActivity) getActivity()).getLayerController().toggleLayer(layerInfoById.get(id), true);
    }

    /**
     * Type matching ignores case; a null or empty type gives Point and any unknown value gives
     * Custom. Example: "LINE" gives Line, "raster" gives Custom.
     */
    private void registerLayerInfo(int id, String type, String table, String name) {
        LayerType layerType = LayerType.Point;
        if (StringUtils.hasText(type)) {
            switch (type.toLowerCase()) {
                case "point":
                    layerType = LayerType.Point;
                    break;
                case "polygon":
                    layerType = LayerType.Polygon;
                    break;
                case "line":
                    layerType = LayerType.Line;
                    break;

                case "online":
                    layerType = LayerType.Online;
                    break;

                default:
                    layerType = LayerType.Custom;
                    break;
            }
        }

        layerInfoById.put(id, new MapLayer(table, layerType, name, id, true));
    }

    /**
     * Returns the first entry marked default, otherwise the first entry; an empty layer list makes
     * get(0) throw IndexOutOfBoundsException.
     */
    private String getDefaultMapName() {
        for (MapItem m : ((MainActivity) getActivity()).getMapConfig().layer) {
            if (m.isDefault)
                return m.name;
        }

        return ((MainActivity) getActivity()).getMapConfig().layer.get(0).name;
    }

    /**
     * Counts overlays that are not in a main category, have flag -1, an id below 1000, a category
     * link whose start and end dates bracket the present, and at least one point with is_trap = 0.
     * The count only labels the row; the row is added and opens LayersActivity even when it is
     * zero.
     */
    private void addOtherLayersRow() throws SQLException {
        Connection connection = SFSUtilities.wrapConnection(ApiFactory.openDatabase(getActivity()));

        Statement statement = connection.createStatement();
        ResultSet res = statement.executeQuery("SELECT COUNT(*) as c FROM layers " +
                "     JOIN layers_categories AS cl ON (layers.id = cl.layer_id) " +
                "     JOIN category ON (category.id = cl.category_id) WHERE (NOW() > cl.start_date OR cl.start_date IS NULL) AND (NOW() < cl.end_date OR cl.end_date IS NULL) AND category.is_main = 0 AND layers.flag = -1 AND layers.id < 1000" +
                " AND (EXISTS (SELECT id FROM points WHERE layer_id = layers.id and is_trap = 0))");

        int count = 0;
        // The finally block closes the result set, statement and connection even when reading the
        // count fails.
        try {
            if (res.next()) {
                count = res.getInt("c");
            }
        } finally {
            res.close();
            statement.close();
            connection.close();
        }


        View view = LayoutInflater.from(getContext()).inflate(R.layout.row_right_drawer_2, null);

        TextView rowTitle = (TextView) view.findViewById(R.id.tvTitle);
        TextView rowCount = (TextView) view.findViewById(R.id.tvCount);

        rowTitle.setTypeface(TypefaceManager.getInstance(getContext()).getTypeface());
        rowCount.setTypeface(TypefaceManager.getInstance(getContext()).getTypeface());

        rowTitle.setText("\u0633\u0627\u06cc\u0631 \u0644\u0627\u06cc\u0647\u200c\u0647\u0627\u06cc \u0622\u0641\u0644\u0627\u06cc\u0646");
        rowTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_layer_list_white_24dp), null);
        rowTitle.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        rowTitle.setTextColor(getResources().getColor(R.color.theme_color));

        // The badge is left in its layout state unless at least one layer was counted.
        if (count > 0) {
            rowCount.setText(String.format("%s \u0644\u0627\u06cc\u0647", String.valueOf(count)));
            rowCount.setBackgroundDrawable(getResources().getDrawable(R.drawable.box_rounded));
            rowCount.getBackground().mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
            rowCount.setTextColor(getResources().getColor(R.color.white));
            rowCount.setVisibility(View.VISIBLE);
        }

        // The listener is on the whole row view, not the title, so taps anywhere on the row open
        // the screen.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), LayersActivity.class));
            }
        });

        layerContainer.addView(view);
    }

    @Override
    protected void initViews() {
        // Tints the title's right-hand drawable and the button backgrounds; mutate keeps the tint
        // from reaching other users of the same drawables.
        titleView.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        settingsButton.getBackground().mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        clearMapButton.getBackground().mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        notifButton.getBackground().mutate().setColorFilter(getResources().getColor(R.color.fave), PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    protected View createView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.fragment_right_drawer_2, null);

        settingsButton = (ImageButton) view.findViewById(R.id.ibSetting);
        clearMapButton = (ImageButton) view.findViewById(R.id.ibClearMap);
        notifButton = (ImageButton) view.findViewById(R.id.ibNotif);
        titleView = (TextView) view.findViewById(R.id.tvTitle);
        separatorView = (View) view.findViewById(R.id.vSep);
        mapItemsContainer = (LinearLayout) view.findViewById(R.id.llMap);
        layerContainer = (LinearLayout) view.findViewById(R.id.llLayer);

        // The lists and maps are created here, so setupData can only fill them after this has run.
        mapItemViews = new ArrayList<>();
        layerViews = new ArrayList<>();
        layersByKey = new HashMap<>();
        layerInfoById = new HashMap<>();

        prefs = getActivity().getSharedPreferences("RIGHT_DRAWER", Context.MODE_PRIVATE);

        return view;
    }
}
