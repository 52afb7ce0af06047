/*
 * Builds the right-hand drawer that lists map layers grouped by category. Each time the fragment
 * resumes, a background task runs queryLayers, which fills the categoryNames and layersByCategory
 * fields from the database. The task then wraps those fields in a RightDrawerAdapter and installs
 * it on the UI thread, hiding the progress bar. Header icons hide every layer or open settings. A
 * hidden tap sequence on the title sets the static developerModeEnabled flag, which the settings
 * long-press checks.
 */
package org.zenvevex.neshan.fragments.drawers;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.zenvevex.neshan.activities.MainActivity;
import org.zenvevex.neshan.activities.drawers.SettingsActivity;
import org.zenvevex.neshan.adapters.RightDrawerAdapter;
import org.zenvevex.neshan.helpers.ActivityNavigator;
import org.zenvevex.neshan.map.layers2.LayerType;
import org.zenvevex.neshan.map.layers2.MapLayer;
import org.zenvevex.neshan.tools.api.ApiFactory;
import org.zenvevex.neshan.traffic.shiraz.R;

public class RightDrawerFragment extends Fragment {
    /**
     * Static, so it is shared by every instance and outlives a recreated fragment. Only the title
     * tap sequence sets it to true, and nothing here clears it.
     */
    public static boolean developerModeEnabled = false;
    private ExpandableListView drawerListView;
    /**
     * Stays null until a load yields a non-empty adapter, which is why the clear-all handler
     * checks it before refreshing.
     */
    private RightDrawerAdapter adapter = null;
    private ProgressBar loadingProgressBar;
    /**
     * Written on the background thread by queryLayers. A category is appended on its first row, so
     * this list keeps the SQL sort order that the HashMap below does not.
     */
    private List<String> categoryNames;
    private HashMap<String, List<MapLayer>> layersByCategory;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The font asset path comes from a string resource, and the face is applied only to the
        // title.
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), getResources().getString(R.string.font_path));
        View view = inflater.inflate(R.layout.fragment_right_drawer, container, false);
        drawerListView = (ExpandableListView) view.findViewById(R.id.rightDrawerListView);
        TextView titleTv = (TextView) view.findViewById(R.id.titleTextView);
        ImageView clearAllIv = (ImageView) view.findViewById(R.id.clearAllImageView);
        RelativeLayout headerRl = (RelativeLayout) view.findViewById(R.id.headerRelativeLayout);
        ImageView settingsIv = (ImageView) view.findViewById(R.id.settingsImageView);
        ImageView notificationIv = (ImageView) view.findViewById(R.id.notificationImageView);

        loadingProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        titleTv.setTypeface(tf);
        // Hidden at creation, so the click listener set below cannot fire while the icon stays
        // GONE.
        notificationIv.setVisibility(View.GONE);

        clearAllIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).getLayersManager().hideLayers(true);
                // Hides the layers first, then refreshes the adapter so the list redraws against
                // the new layer state.
                if (adapter != null) {
                    adapter.refresh();
                }
            }
        });

        settingsIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityNavigator.openSettings(getActivity(), false);
            }
        });

        notificationIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityNavigator.openNotifications(getActivity());
            }
        });

        settingsIv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returning false leaves the long press unconsumed unless developer mode is on and
                // the map is zoomed out below 12.5.
                boolean handled = false;
                float zoom = ((MainActivity) getActivity()).getMapView().getZoom();
                if (developerModeEnabled && zoom < 12.5) {
                    ActivityNavigator.openSettings(getActivity(), true);
                    handled = true;
                }
                return handled;
            }
        });

        headerRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        // Two bursts of five quick taps at high zoom enable developer mode.
        titleTv.setOnClickListener(new View.OnClickListener() {
            // These counters live in the listener instance, so they start over whenever
            // onCreateView builds a new view.
            long lastTapTime = 0;
            int tapCount = 0;
            int unlockStage = 0;

            @Override
            public void onClick(View view) {
                float zoom = ((MainActivity) getActivity()).getMapView().getZoom();
                // Taps count only at zoom 18.5 or closer. At lower zoom they are ignored and the
                // state is left untouched.
                if (!(zoom < 18.5)) {
                    if (System.currentTimeMillis() - lastTapTime < 1000) {
                        tapCount++;
                        lastTapTime = System.currentTimeMillis();
                    } else {
                        lastTapTime = System.currentTimeMillis();
                        tapCount = 1;
                    }
                    // Example: five taps each under 1000 ms apart give stage 1. A pause of over a
                    // second restarts the count at 1, and five more quick taps give stage 2, which
                    // enables the mode.
                    if (tapCount == 5) {
                        unlockStage++;
                    }
                    // A sixth quick tap in the same burst drops the stage back to 0, so each burst
                    // must stop at exactly five.
                    if (tapCount > 5) {
                        unlockStage = 0;
                    }

                    if (unlockStage == 2) {
                        developerModeEnabled = true;
                        Toast.makeText(getActivity(), "OK!", Toast.LENGTH_SHORT).show();

                    }
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the list is rebuilt after returning from settings or any other
        // screen.
        loadLayers();

    }

    private void loadLayers() {
        // The bar is hidden again only when a non-empty adapter arrives, so it stays visible if a
        // load produces nothing.
        loadingProgressBar.setVisibility(View.VISIBLE);
        new LayersLoaderTask().execute();

    }

    private void queryLayers() throws SQLException {
        Connection conn = ApiFactory.openDatabase(getActivity());
        Statement st = null;
        ResultSet rs = null;
        try {

        st = conn.createStatement();
        // Joins each layer to its non-main categories through the link table. It keeps links whose
        // start and end dates are open or contain the current time, and sorts by category order,
        // then link order. has_data is true when the layer owns at least one point that is not a
        // trap. A layer linked to two categories appears under both.
        rs = st.executeQuery("select CATEGORY.NAME as cat, layers.id,layers.name,`table`,type,ISGAMIFICATION,\n" +
                "(EXISTS (SELECT * from points WHERE layer_id=layers.id and is_trap=0)) as has_data \n" +
                "from layers\n" +
                "join layers_categories as cl on (layers.id=cl.layer_id)\n" +
                "JOIN CATEGORY on(CATEGORY.ID=cl.CATEGORY_ID)\n" +
                "WHERE \n" +
                "    (NOW()>cl.START_DATE or CL.START_DATE is null) and \n" +
                "    (NOW()<cl.END_DATE or cl.END_DATE is null) and\n" +
                "    category.is_main = false\n" +
                "ORDER BY CATEGORY.\"ORDER\",cl.\"ORDER\"");

        // Fresh collections are assigned only after the query returns, so a query that throws
        // leaves the previous contents in place.
        categoryNames = new ArrayList<>();
        layersByCategory = new HashMap<>();

        // True when the layer-display setting is off. Every row then passes the filter below.
        boolean hasDataHide = !SettingsActivity.getLayerDisplay(getActivity());
        while (rs.next()) {

            // Otherwise, a row is skipped only when it is a point layer with id 9999 or less and
            // no data. For example, point layer 42 without data is skipped, while a polygon layer
            // without data is kept.
            if (!(hasDataHide || rs.getBoolean("has_data") || rs.getInt("id")>9999 || !"point".equals(rs.getString("type")))){
                continue;
            }
            LayerType lt;
            try {
                switch (rs.getString("type").toLowerCase()) {
                    case "point":
                        lt = LayerType.Point;
                        break;
                    case "polygon":
                        lt = LayerType.Polygon;
                        break;
                    case "line":
                        lt = LayerType.Line;
                        break;
                    case "online":
                        lt = LayerType.Online;
                        break;
                    default:
                        lt = LayerType.Custom;
                }
            } catch (NullPointerException ne) {
                lt = LayerType.Point;
            }
            if (!layersByCategory.containsKey(rs.getString("cat"))) {
                layersByCategory.put(rs.getString("cat"), new ArrayList<MapLayer>());
                categoryNames.add(rs.getString("cat"));
            }
            // The last argument repeats the filter's data test without the setting. With the
            // setting off, data-less point layer 42 is added with false.
            layersByCategory.get(rs.getString("cat")).add(new MapLayer(rs.getString("table"), lt, rs.getString("name"), rs.getInt("id"),rs.getBoolean("has_data") || rs.getInt("id") > 9999 ||!"point".equals(rs.getString("type"))));
        }
        } finally {
            // The nested finally blocks let the statement and connection still close if an earlier
            // close throws.
            try {
                if (rs != null) {
                    rs.close();
                }
            } finally {
                try {
                    if (st != null) {
                        st.close();
                    }
                } finally {
                    conn.close();
                }
            }
        }


    }


    private class LayersLoaderTask extends AsyncTask<Void, Void, RightDrawerAdapter> {
        @Override
        protected RightDrawerAdapter doInBackground(Void... voids) {
            RightDrawerAdapter drawerAdapter = null;
            try {
                queryLayers();
            } catch (SQLException e) {
                // The error is only printed, and the check below decides from whatever the fields
                // hold.
                e.printStackTrace();
            }
            // Returns null when the fragment is detached or no category or layer was loaded.
            if (
                    isAdded() && getActivity() != null &&
                            categoryNames != null &&
                            categoryNames.size() > 0 &&
                            layersByCategory != null &&
                            layersByCategory.size() > 0) {
                drawerAdapter = new RightDrawerAdapter(getActivity(), categoryNames, layersByCategory);
            }
            return drawerAdapter;
        }
        @Override
        protected void onPostExecute(RightDrawerAdapter drawerAdapter) {
            showAdapter(drawerAdapter);
        }
        protected void showAdapter(RightDrawerAdapter drawerAdapter) {
            // A null result leaves any earlier adapter installed and the progress bar showing.
            if (drawerAdapter != null) {
                adapter = drawerAdapter;
                drawerListView.setAdapter(drawerAdapter);
                loadingProgressBar.setVisibility(View.GONE);
                if ("shiraz".equals("tehran")) {
                    drawerListView.expandGroup(0);
                }
            }

        }
    }
}
