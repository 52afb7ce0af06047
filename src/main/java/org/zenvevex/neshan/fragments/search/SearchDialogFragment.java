/*
 * Runs searches from a query string, or around a point when no query is given, and fills the pages
 * of a tabbed dialog with the results. The caller supplies the arguments "search", "x" and "y",
 * and a null "search" selects the nearby mode. In the nearby mode the pages and tasks differ from
 * the query mode. Background tasks append to lists this class owns, and on the main thread each
 * task hands its list to a page that the pager adapter already holds. When a result is opened, the
 * dialog hides and the map takes over. A pending action keyed "search" is then registered on the
 * main activity to bring the dialog back, and isShowing makes onResume() respect that hidden
 * state.
 */
package org.zenvevex.neshan.fragments.search;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.vividsolutions.jts.geom.Geometry;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import org.apache.lucene.queryParser.ParseException;
import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity;
import org.zenvevex.neshan.core.NeshanApplication;
import org.zenvevex.neshan.helper.StringUtils;
import org.zenvevex.neshan.map.nodes.BusNode;
import org.zenvevex.neshan.map.nodes.POINode;
import org.zenvevex.neshan.map.nodes.TaxiNode;
import org.zenvevex.neshan.search.adapter.SearchPagerAdapter;
import org.zenvevex.neshan.tools.KeyedRunnable;
import org.zenvevex.neshan.tools.LocationTracker;
import org.zenvevex.neshan.tools.api.ApiFactory;
import org.zenvevex.neshan.traffic.shiraz.R;
import android.support.design.widget.TabLayout;
import org.zenvevex.neshan.zurich.search.PointSearcher;
import org.zenvevex7.core.MapPos;

public class SearchDialogFragment extends DialogFragment {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Null in nearby mode, otherwise the StringUtils.trimmed form of the argument; this form is
     * passed to the pages and to the searcher.
     */
    private String query;
    /**
     * Plain String.trim() of the argument, used for the dialog title and for the map's result
     * list; stays null in nearby mode.
     */
    private String trimmedQuery;
    /**
     * Centre of the nearby searches and the reference point given to the map; Bundle.getDouble
     * yields 0.0 when the key is absent.
     */
    private double pointX;
    private double pointY;
    private boolean nearMode = false;
    private SearchPagerAdapter pagerAdapter;
    private List<String> titles;
    /**
     * Each list is appended to on a worker thread in doInBackground and read on the main thread in
     * onPostExecute, which runs after the background work completes.
     */
    private ArrayList<POINode> searchResults;
    private ArrayList<POINode> regionResults;
    private Typeface typeface;
    private ArrayList<POINode> busResults;
    /**
     * Set true by both show() overloads and by the pending "search" action, and set false once the
     * map takes over; onResume() hides the dialog while it is false.
     */
    private boolean isShowing;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Style 0 is DialogFragment.STYLE_NORMAL, so only the theme is changed.
        setStyle(0, android.R.style.Theme_Holo_Light_Panel);
        // The lists are created here because onCreate runs before onCreateView, so they exist
        // before any task can append to them.
        searchResults = new ArrayList<>();
        regionResults = new ArrayList<>();
        busResults = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.activity_search, container, false);
        // readArguments() must come first, since initViews() reads nearMode, titles, query and
        // trimmedQuery.
        readArguments();
        initViews(view);
        return view;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Dialog dialog = getDialog();
        if (dialog != null) {
            // After rotation the window is stretched to the parent; onResume() sizes it with pixel
            // counts instead.
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    private void readArguments() {
        // Requires arguments to have been set; a missing "search" key also reads as null and so
        // turns on nearby mode.
        query = getArguments().getString("search");
        pointX = getArguments().getDouble("x");
        pointY = getArguments().getDouble("y");
        // Only null selects nearby mode; an empty or blank string still runs a text search.
        if (query == null) {
            nearMode = true;
        } else {
            trimmedQuery = query.trim();
            query = StringUtils.trimmed(query);
        }
        // The length of the chosen array sets the number of pages and tabs.
        if (nearMode) {
            titles = Arrays.asList(getResources().getStringArray(R.array.nearby_titles));
        } else {
            titles = Arrays.asList(getResources().getStringArray(R.array.search_titles));
        }
    }

    private void initViews(View v) {
        // One typeface, loaded from the asset path held in a string resource, is shared by the
        // title and every tab label.
        typeface = Typeface.createFromAsset(getActivity().getAssets(),
                getResources().getString(R.string.font_path));
        tabLayout = (TabLayout) v.findViewById(R.id.tabLayout);
        viewPager = (ViewPager) v.findViewById(R.id.viewpager);
        TextView titleTextView = (TextView) v.findViewById(R.id.titleTextView);
        titleTextView.setTypeface(typeface);
        if (nearMode) {
            titleTextView.setText(getString(R.string.near));
        } else {
            titleTextView.setText(String.format(getString(R.string.search_title), trimmedQuery));
        }

        // Each page gets the same bundle; "query" is null in nearby mode.
        Bundle arguments = new Bundle();
        arguments.putString("query", query);
        arguments.putDouble("x", pointX);
        arguments.putDouble("y", pointY);
        pagerAdapter = new SearchPagerAdapter(((AppCompatActivity) getActivity()), getChildFragmentManager(), titles, nearMode
                , arguments);
        viewPager.setAdapter(pagerAdapter);
        // Opens on the last page, e.g. index 2 of three titles. The offscreen limit equals the
        // page count, so no page fragment is destroyed when the user swipes away, and the tasks
        // can still look each page up later.
        viewPager.setCurrentItem(titles.size() - 1);
        viewPager.setOffscreenPageLimit(titles.size());
        tabLayout.setupWithViewPager(viewPager);
        // Must follow setupWithViewPager, which is what creates the tab views being restyled.
        applyTabTypeface();
        // The searches start once the pager has made its pages, as the dialog is first laid out,
        // so that their results always have pages to go to, however fast they come.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                startSearches();
            }
        });
    }

    /**
     * Starts the searches whose results fill the pages.
     */
    private void startSearches() {
        // Nearby mode pairs the point search with the bus search, while query mode pairs it with
        // the region search; each pair fills different pages.
        if (nearMode) {
            //search for all nodes under given point
            new SearchTask().execute();
            //search for all buses under given point
            new BusTask().execute();
        } else {
            //just search query
            new SearchTask().execute();
            new RegionTask().execute();
        }


    }

    /**
     * Relies on TabLayout's internal layout: its first child holds one ViewGroup per tab, whose
     * TextView children carry the labels. The casts fail if that structure differs.
     */
    private void applyTabTypeface() {
        ViewGroup systemTabs = (ViewGroup) tabLayout.getChildAt(0);
        int count = systemTabs.getChildCount();
        for (int i = 0; i < count; i++) {
            ViewGroup tab = (ViewGroup) systemTabs.getChildAt(i);
            int tabChildCount = tab.getChildCount();
            for (int j = 0; j < tabChildCount; j++) {
                View tabViewChild = tab.getChildAt(j);
                if (tabViewChild instanceof TextView) {
                    ((TextView) tabViewChild).setTypeface(typeface);
                }
            }
        }
    }

    /**
     * Opening a node moves the map to it; previewNode only hides the dialog and arms the return
     * action.
     */
    public void focusNode(POINode object) {
        handleNode(object, true);
    }

    public void previewNode(POINode node) {
        handleNode(node, false);
    }

    private void handleNode(POINode object, boolean shouldFocus) {
        // For bus and taxi nodes the pending "search" action is dropped, and the "__routing_lines"
        // layer is removed before the node is handled.
        if (object instanceof BusNode || object instanceof TaxiNode) {
            KeyedRunnable closeSearchDialog = ((MainActivity) getActivity()).getPendingAction();
            if (closeSearchDialog != null) {
                if ("search".equals(closeSearchDialog.getText()))
                    ((MainActivity) getActivity()).clearPendingAction();
            }
            ((MainActivity) getActivity()).getLayersManager().removeLayer("__routing_lines", false);
        }

        // The map receives the node together with the dialog's own point.
        if (shouldFocus)
            ((MainActivity) getActivity()).getMapFragment().showNode(object, new MapPos(pointX, pointY));
        getDialog().hide();
        // With isShowing false, onResume() keeps the dialog hidden while the map is in front.
        isShowing = false;
        // Only a pending action whose text is "search" is cleared here, and actions with other
        // keys are left to setPendingAction.
        KeyedRunnable closeSearchDialog = ((MainActivity) getActivity()).getPendingAction();
        if (closeSearchDialog != null) {
            if ("search".equals(closeSearchDialog.getText()))
                ((MainActivity) getActivity()).clearPendingAction();
        }
        ((MainActivity) getActivity()).setPendingAction(new KeyedRunnable("search") {
            @Override
            public void run() {
                try {
                    ((MainActivity) getActivity()).getMapFragment().clearResult();
                    getDialog().show();
                    isShowing = true;
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Hands a whole result list to the map and uses the same return action as handleNode. The map
     * also gets trimmedQuery, which is null in nearby mode, and nearMode.
     */
    public void showResultList(List<Object> mergedResults) {
        KeyedRunnable closeSearchDialog = ((MainActivity) getActivity()).getPendingAction();
        if (closeSearchDialog != null) {
            if ("search".equals(closeSearchDialog.getText()))
                ((MainActivity) getActivity()).clearPendingAction();
        }
        ((MainActivity) getActivity()).getLayersManager().removeLayer("__routing_lines", false);
        ((MainActivity) getActivity()).setPendingAction(new KeyedRunnable("search") {
            @Override
            public void run() {
                try {
                    ((MainActivity) getActivity()).getMapFragment().clearResult();
                    getDialog().show();
                    isShowing = true;
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });

        ((MainActivity) getActivity()).getMapFragment().showSearchResults(mergedResults, trimmedQuery, nearMode);
        // isShowing is cleared after hide() so that onResume() keeps the dialog hidden while the
        // map shows the list.
        getDialog().hide();
        isShowing = false;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
        // The transaction from super.show commits later, so the flag is already true when
        // onResume() first runs.
        isShowing = true;
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        // The flag is set before the transaction runs, so onResume() sees the dialog as showing.
        isShowing = true;
        return super.show(transaction, tag);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The window is sized to the screen's pixel width and height and centred on every resume.
        Window dialogWindow = getDialog().getWindow();
        dialogWindow.setLayout(getResources().getDisplayMetrics().widthPixels,
                getResources().getDisplayMetrics().heightPixels);
        dialogWindow.setGravity(Gravity.CENTER);
        // For example, after a result was opened and the activity resumes, the dialog stays hidden
        // until the pending "search" action shows it.
        if (!isShowing)
            getDialog().hide();
    }

    private class SearchTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // In query mode this is the device position and may be null, which is checked below;
            // in nearby mode it is replaced by the dialog's point.
            MapPos mapPos = LocationTracker.getInstance(getActivity(), MapView.projection)
                    .getCurrentPosition();
            if (query == null) {
                mapPos = new MapPos(pointX, pointY);
            }
            try {
                Connection conn = ApiFactory.openDatabase(getActivity());
                if (query == null) {
                    // Finds points whose geometry's bounding box overlaps an 800-unit buffer
                    // around the point in SRID 3857, leaving out rows with is_trap set. Title and
                    // address metadata are left-joined, so a missing value comes back as null, and
                    // rows are ordered nearest first.
                    String sql = "SELECT titles.value AS name , \n" +
                            "       st_x(GEOMETRY) AS x,        st_y(GEOMETRY) AS y, \n" +
                            "       address.value AS description,        points.*,        layers.`table` AS type, \n" +
                            "       st_distance(geometry,st_geomfromtext(?1,3857)) AS distance , \n" +
                            "       layers.id AS layer_id \n" +
                            "FROM points  \n" +
                            "     JOIN layers ON layers.id = points.layer_id  \n" +
                            "     LEFT JOIN (SELECT point_id, value \n" +
                            "                FROM metadata AS mtv \n" +
                            "                     JOIN metadata_dic AS mtvd ON  mtv.dic_id = mtvd.id AND mtvd.fieldName = 'address' \n" +
                            "               ) AS address ON  address.point_id = points.id \n" +
                            "     LEFT JOIN (SELECT point_id, value \n" +
                            "                FROM metadata AS mtv \n" +
                            "                     JOIN  metadata_dic AS mtvd ON mtv.dic_id = mtvd.id AND mtvd.fieldName = 'title' \n" +
                            "               ) AS titles ON titles.point_id = points.id WHERE \n " +
                            "ST_BUFFER(st_geomfromtext(?1,3857),800) && geometry \n" +
                            "      AND points.is_trap = 0 \n" +
                            " ORDER BY st_distance(geometry,st_geomfromtext(?1,3857))";

                    PreparedStatement preparedStatement = conn.prepareStatement(sql);
                    // Locale.US keeps a dot as the decimal separator, e.g. "POINT (5725000.500000
                    // 3420000.250000 0)". The single ?1 parameter is bound once and used in every
                    // place it appears.
                    preparedStatement.setString(1, String.format(Locale.US, "POINT (%f %f 0)", mapPos.getX(), mapPos.getY()));
                    readRows(preparedStatement);
                } else {
                    PointSearcher search_setting = new PointSearcher(getContext());
                    List<POINode> searchResultList = search_setting.search3(query, "1");
                    // The TreeMap orders results by ascending distance, and each key holds a list
                    // so that equal distances keep the searcher's order. For example, distances
                    // 120, 40 and 120 give 40 first, then both 120s in their original order.
                    TreeMap<Double, List<POINode>> distanceMap = new TreeMap<>();
                    if (null != mapPos) {
                        for (POINode r : searchResultList) {
                            double distance = mapPos.distanceFromPoint(r.getPosition());
                            r.setWeight(distance);
                            distanceMap.computeIfAbsent(r.getWeight(), key -> new ArrayList<>()).add(r);
                        }
                        for (List<POINode> sameDistance : distanceMap.values())
                            searchResults.addAll(sameDistance); // already sorted
                    } else {
                        // Without a position the searcher's own order is kept.
                        searchResults.addAll(searchResultList);
                    }
                }
            } catch (SQLException | IOException | ParseException e) {
                e.printStackTrace();
            }
            return null;
        }

        private void readRows(PreparedStatement preparedStatement) throws SQLException {
            ResultSet resultSet;
            // Only query execution is serialized on the shared application lock; the rows are read
            // after the lock is released.
            synchronized (NeshanApplication.lock) {
                resultSet = preparedStatement.executeQuery();
            }
            while (resultSet.next()) {
                MapPos pos = (new MapPos(resultSet.getDouble("X"), resultSet.getDouble("Y")));
                String titleMain = resultSet.getString("name");
                // A null name becomes "" for the main title, while the raw column value, possibly
                // null, is still passed as the last argument.
                if (titleMain == null)
                    titleMain = "";
                POINode poiNode = new POINode(resultSet.getInt("id"), pos, titleMain,
                        resultSet.getString("description"),
                        resultSet.getString("type"),
                        resultSet.getString("name")
                );
                // The weight is the SQL distance, matching the weight the query path stores from
                // distanceFromPoint.
                poiNode.setWeight(resultSet.getDouble("distance"));
                poiNode.setScale(0);
                poiNode.setLayerId(resultSet.getInt("layer_id"));
                poiNode.setHighlighted(resultSet.getBoolean("is_transparent"));
                searchResults.add(poiNode);
            }
            resultSet.close();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the main thread; the category and distance pages both receive the same list
            // instance.
            SearchByCategoryRecyclerFragment categorized_fragment =
                    (SearchByCategoryRecyclerFragment) pagerAdapter.getExistingFragment(SearchPagerAdapter.PAGE_CATEGORY);
            SearchByDistanceRecyclerFragment distanceFragment =
                    (SearchByDistanceRecyclerFragment) pagerAdapter.getExistingFragment(SearchPagerAdapter.PAGE_DISTANCE);
            categorized_fragment.setResults(searchResults);
            distanceFragment.setResults(searchResults);
        }
    }

    private class BusTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // The query is only null in nearby mode, which is the only mode that starts this task,
            // so the SQL branch always runs here.
            boolean allResults = (query == null);
            MapPos mapPos = new MapPos(pointX, pointY);
            try {
                if (allResults) {
                    // Joins stations to lines through STATION_LINE and keeps stations within a
                    // 500-unit buffer of the point. This yields one row per station and line pair,
                    // ordered by station distance.
                    String sql = "SELECT\n" +
                            "BUS_STATIONS.ID as BSID,\n" +
                            "BUS_STATIONS.GEOMETRY as STATIONS_GEOMETRY ,\n" +
                            "BUS_STATIONS.TITLE as STATIONS_TITLE,\n" +
                            "BUS_LINES.ID as BLID,\n" +
                            "BUS_LINES.LINE_NUMBER,\n" +
                            "BUS_LINES.TITLE as LINE_TITLE,\n" +
                            "BUS_LINES.GEOMETRY as LINE_GEOMETRY,\n" +
                            "STATION_LINE.`ORDER` as STATIONS_ORDER,\n" +
                            "ST_Distance(BUS_STATIONS.GEOMETRY,ST_GeomFromText(?1,3857)) AS DISTANCE\n" +
                            "FROM BUS_STATIONS JOIN STATION_LINE ON (BUS_STATIONS.ID=STATION_LINE.STATION_ID)" +
                            "JOIN BUS_LINES ON (BUS_LINES.ID=STATION_LINE.LINE_ID)\n" +
                            "WHERE ST_BUFFER(st_geomfromtext(?1,3857),500) && BUS_STATIONS.GEOMETRY \n" +
                            "ORDER BY ST_Distance(BUS_STATIONS.GEOMETRY,ST_GeomFromText(?1,3857))";


                    // Wrapping the connection lets the result set be unwrapped to
                    // SpatialResultSet, whose getGeometry reads the station and line geometries.
                    Connection connection = SFSUtilities.wrapConnection(ApiFactory.openDatabase(getActivity()));
                    PreparedStatement preparedStatement = connection.prepareStatement(sql);
                    preparedStatement.setString(1, String.format(Locale.US,
                            "POINT (%f %f)", mapPos.getX(), mapPos.getY()));
                    SpatialResultSet rs = preparedStatement.executeQuery().unwrap(SpatialResultSet.class);
                    while (rs.next()) {
                        // The node id is the bus line id, so rows for different stations on the
                        // same line share an id.
                        int id = rs.getInt("BLID");
                        // The title is a fixed prefix, the line number and the line title, e.g.
                        // number "12.0" becomes "12" after ".0" is removed.
                        String lineTitle = String.format(Locale.US, "%s %s : %s",
                                "\u062e\u0637",
                                rs.getString("LINE_NUMBER").replace(".0", ""),
                                rs.getString("LINE_TITLE"));
                        String station = String.format(Locale.US, "%s %s",
                                "\u0627\u06cc\u0633\u062a\u06af\u0627\u0647",
                                rs.getString("STATIONS_TITLE"));
                        Geometry stationPos = rs.getGeometry("STATIONS_GEOMETRY");
                        Geometry linePos = rs.getGeometry("LINE_GEOMETRY");
                        BusNode busNode = new BusNode(id, stationPos, linePos, lineTitle, station,
                                "bus", "BUS");
                        busNode.setWeight(rs.getDouble("DISTANCE"));
                        // Every bus node is given layer id 2 and weighted by its station's
                        // distance.
                        busNode.setLayerId(2);
                        busResults.add(busNode);
                    }
                    rs.close();
                    preparedStatement.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Fills the first page, which in nearby mode is cast to the public-vehicle list.
            showBusLines(null);
        }

        protected void showBusLines(Void caller) {
            SearchByPublicVehicleRecyclerFragment fragment = (SearchByPublicVehicleRecyclerFragment)
                    pagerAdapter.getExistingFragment(SearchPagerAdapter.PAGE_FIRST);
            fragment.setResults(busResults);
        }
    }

    private class RegionTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                PointSearcher search_setting = new PointSearcher(getContext());
                // Appends region matches to regionResults; a failed search is printed and leaves
                // the list as it was.
                List<POINode> searchResultList = search_setting.search3(query, "0");
                regionResults.addAll(searchResultList);
            } catch (IOException | ParseException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // In query mode the first page is cast to the region list, so PAGE_FIRST holds a
            // different page type in each mode.
            SearchByRegionRecyclerFragment fragment = (SearchByRegionRecyclerFragment)
                    pagerAdapter.getExistingFragment(SearchPagerAdapter.PAGE_FIRST);
            fragment.setResults(regionResults);
        }
    }
}
