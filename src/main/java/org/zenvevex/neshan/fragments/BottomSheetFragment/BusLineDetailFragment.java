/*
 * Shows one bus line in a bottom sheet. A background task reads the line and its ordered stops
 * from the local spatial database, then bindBusLine fills the headers, one row per stop and the
 * tags. When a source point is known, the stop closest to it is shaded green, and the stop that
 * was the running nearest just before it took over is shaded blue; both show a distance. After
 * binding, a second task loads the geometry of a paired line, adds it to the map and sets an
 * action button that opens that line. loadLine restarts the whole flow for another line, and the
 * result of a superseded load is dropped.
 */
package org.zenvevex.neshan.fragments.BottomSheetFragment;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vividsolutions.jts.geom.Geometry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.zenvevex.neshan.activities.MainActivity;
import org.zenvevex.neshan.fragments.BottomSheetFragment.core.MapBottomSheetFragment;
import org.zenvevex.neshan.helper.DensityUtils;
import org.zenvevex.neshan.helper.StringUtils;
import org.zenvevex.neshan.helper.TypefaceManager;
import org.zenvevex.neshan.map.nodes.BusNode;
import org.zenvevex.neshan.map.nodes.POINode;
import org.zenvevex.neshan.model.a.BusLine;
import org.zenvevex.neshan.model.a.BusStop;
import org.zenvevex.neshan.model.a.BusTag;
import org.zenvevex.neshan.tools.api.ApiFactory;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex7.core.MapPos;

public class BusLineDetailFragment extends MapBottomSheetFragment {

    /**
     * The line on screen. setupViews and loadLine give it a fresh object that holds only the id,
     * and LoadLineTask swaps in the loaded object only if that same object is still here.
     */
    private BusLine line;
    /**
     * Row views in stop order, appended by bindBusLine. Each row's click handler walks them to
     * clear the previous highlight.
     */
    private List<View> stationViews;

    /**
     * Point that stop distances are measured from; null when none was given.
     */
    private MapPos sourcePos;

    @Override
    protected void setupViews() {
        super.setupViews();

        line = new BusLine();
        line.id = getArguments().getInt("bid", 0);
        // Both coordinates must be non-zero, so a position with either axis exactly 0 counts as
        // absent.
        if (getArguments().getDouble("srx", 0) != 0 && getArguments().getDouble("sry", 0) != 0) {
            sourcePos = new MapPos(
                    getArguments().getDouble("srx", 0),
                    getArguments().getDouble("sry", 0));
        } else {
            sourcePos = null;
        }
        new LoadLineTask(line.id).execute();
    }

    @Override
    protected void resetViews() {
        super.resetViews();

        // Null until the first bind has run.
        if (stationViews != null)
            stationViews.clear();
    }

    private void bindBusLine() {
        // A result that arrives after this stopped being the main sheet is not shown, and the
        // sheet collapses instead.
        if (isMainSheetInactive()) {
            collapseSheet2();
            return;
        }

        // If no BUS_LINES row matched, the placeholder keeps only its id, so its null lineNumber
        // and title end the bind here.
        if (line == null || line.lineNumber == null || line.title == null) {
            collapseSheet2();
            return;
        }

        if (StringUtils.hasText(line.lineNumber))
            setHeader1("خط " + line.lineNumber, R.color.cyan, R.color.white);

        if (StringUtils.hasText(line.title))
            setHeader2(line.title, R.color.text, R.color.white);

        // With two or more stops the subtitle becomes the first and last stop titles, replacing
        // the title set just above; stops A through Z give "A/Z".
        if (line.stops.size() > 1) {
            setHeader2(
                    line.stops.get(0).title + "/" + line.stops.get(line.stops.size() - 1).title,
                    R.color.text,
                    R.color.white);
        }

        setIconWithTint(getResources().getDrawable(R.drawable.ic_bus_line), R.color.cyan, R.color.white);

        stationViews = new ArrayList<>();
        // Track the nearest station and the one that was nearest before it
        double nearestDistance = -1;
        // Both ids stay 0 when there is no source point, and previous stays 0 when the first stop
        // is the nearest. For example, with distances 5, 3 and 8 for stops 10, 20 and 30: stop 10
        // seeds the nearest, stop 20 then wins and pushes 10 into previous, and stop 30 changes
        // nothing. Stop 20 is green and stop 10 blue.
        int nearestStation = 0, previousNearestStation = 0;
        if (sourcePos != null) {
            for (BusStop station : line.stops) {
                final double distance = station.position.distanceFromPoint(sourcePos);
                // A negative nearestDistance means no stop has been measured yet, so the first stop
                // always seeds the search.
                if (nearestDistance < 0 || distance < nearestDistance) {
                    nearestDistance = distance;
                    previousNearestStation = nearestStation;
                    nearestStation = station.id;
                }
            }
        }

        // Every stop row gets a fixed 80dp height, converted to pixels for this screen.
        int height = DensityUtils.dpToPx(getContext(), 80);

        for (int i = 0; i < line.stops.size(); i++) {
            final BusStop station = line.stops.get(i);

            // The nearest flags are decided by comparing stop ids, not list positions.
            final View stationItemView = createStationItem(station,
                    i == 0,
                    i == line.stops.size() - 1,
                    station.id == nearestStation,
                    station.id == previousNearestStation);
            // The click handler later reads the tag of each stored view, so the view kept here
            // must carry the ImageButton tag set in createStationItem.
            stationViews.add(addContentViewWithParams(
                    stationItemView,
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            height)
            ));
        }

        for (int i = 0; i < line.tags.size(); i++) {
            final BusTag tag = line.tags.get(i);
            addTag(tag);
        }


        // Started only after a successful bind, so a line that failed to load draws no paired
        // geometry.
        new LoadLineGeometryTask(line.id).execute();

        addPeekOffset(200);
        expandToPeek();
    }

    /**
     * Builds one stop row. The dashed track is padded at the ends of the route, distance and
     * colour appear only for the two flagged stops, and listeners tie the row to the map and the
     * sheet lock.
     */
    private View createStationItem(final BusStop station, boolean isFirst, boolean isLast, boolean isNearest, boolean isPreviousNearest) {
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.bsl_bus_station_item, null);

        // This local name shadows the line field and means the dashed track view. With a single
        // stop both paddings apply and the second call wins, which leaves only the bottom padding.
        final RelativeLayout line = (RelativeLayout) view.findViewById(R.id.rlDash);
        if (isFirst) {
            line.setPadding(0, DensityUtils.dpToPx(getContext(), 34), 0, 0);
        }
        if (isLast) {
            line.setPadding(0, 0, 0, DensityUtils.dpToPx(getContext(), 34));
        }

        final LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.llBase);

        final TextView tvStationTitle = (TextView) view.findViewById(R.id.tvTitle);
        final TextView tvStationDetail = (TextView) view.findViewById(R.id.tvSubTitle);
        final TextView tvStationDistance = (TextView) view.findViewById(R.id.tvDistance);
        final ImageButton ibLoadStation = (ImageButton) view.findViewById(R.id.ibLoadStation);
        // The load button rides on the row's tag, so the click handler can hide every other row's
        // button without keeping a second list.
        view.setTag(ibLoadStation);

        tvStationTitle.setTypeface(TypefaceManager.getInstance(getContext()).getTypeface());
        tvStationDetail.setTypeface(TypefaceManager.getInstance(getContext()).getTypeface());
        tvStationDistance.setTypeface(TypefaceManager.getInstance(getContext()).getTypeface());

        ibLoadStation.setColorFilter(getResources().getColor(R.color.cyan), PorterDuff.Mode.SRC_ATOP);

        tvStationTitle.setText(station.title);
        tvStationDetail.setText("خطوط: " + station.lines);
        // Without a source point, both flags compare against id 0, so this branch can still run;
        // the distance is then hidden.
        if (isNearest || isPreviousNearest) {
            tvStationDistance.setVisibility(View.VISIBLE);
            if (sourcePos != null) {
                tvStationDistance.setText(StringUtils.formatDistance(station.position.distanceFromPoint(sourcePos)));
            } else {
                tvStationDistance.setVisibility(View.GONE);
            }
            if (isNearest) {
                linearLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.bus_station_bg_green));
            } else if (isPreviousNearest) {
                linearLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.bus_station_bg_blue));
            }
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every row is reset to white and has its button hidden before this one is
                // highlighted, so only one row is selected at a time.
                for (View child : stationViews) {
                    child.setBackgroundColor(Color.parseColor("#ffffff"));
                    ((View) child.getTag()).setVisibility(View.GONE);
                }
                v.setBackgroundColor(Color.parseColor("#ededed"));
                ibLoadStation.setVisibility(View.VISIBLE);
                // Zoom never drops below 18, but a closer current zoom is kept: zoom 16 goes to
                // 18, while zoom 19 stays at 19.
                getMapView().moveTo(station.position, Math.max(getMapView().getZoom(), 18), 0.5f);
                ((MainActivity) getActivity()).getBottomSheet().setPeekActiveIndex(1);
            }
        });

        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ((MainActivity) getActivity()).closeSheets();
                ((MainActivity) getActivity()).showBusStation(station.id,
                        new POINode(0, station.position,
                                "", "", "busstations", ""));
                // Returning true consumes the long press, so the ordinary click does not also
                // fire.
                return true;
            }
        });

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The sheet is locked while a finger is down on a row and unlocked when it lifts.
                // Returning false lets click and long click still be detected.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    ((MainActivity) getActivity()).getBottomSheet().lock();
                else if (event.getAction() == MotionEvent.ACTION_UP)
                    ((MainActivity) getActivity()).getBottomSheet().unlock();
                return false;
            }
        });

        // This is set again for each row, and each call replaces the last, so one listener
        // remains. It also unlocks on CANCEL, so a lock taken by a row is released when the
        // gesture ends at the scroll view level.
        getMainScrollView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP ||
                        event.getAction() == MotionEvent.ACTION_CANCEL)
                    ((MainActivity) getActivity()).getBottomSheet().unlock();
                return false;
            }
        });

        // Does the same as the long press, and is reachable once the row is selected and its
        // button shown.
        ibLoadStation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).closeSheets();
                ((MainActivity) getActivity()).showBusStation(station.id,
                        new POINode(0, station.position,
                                "", "", "busstations", ""));
            }
        });

        return view;
    }

    /**
     * Before a load completes this is the requested id; afterwards it is the id of the loaded
     * object.
     */
    public int getLineId() {
        return line.id;
    }

    /**
     * Closes the objects in reverse order of opening and swallows each failure, so one failing
     * close does not skip the others. Closing an already closed JDBC object is a no-op, which lets
     * the finally blocks call this after the normal path has closed everything.
     */
    private static void closeQuietly(ResultSet resultSet, PreparedStatement pstm, Connection connection) {
        try { if (resultSet != null) resultSet.close(); } catch (SQLException ignored) { }
        try { if (pstm != null) pstm.close(); } catch (SQLException ignored) { }
        try { if (connection != null) connection.close(); } catch (SQLException ignored) { }
    }

    public void loadLine(int lineId, MapPos sourcePos) {
        // Replacing line with a new object makes any older LoadLineTask fail its placeholder check
        // and drop its result.
        resetViews();

        line = new BusLine();
        line.id = lineId;
        this.sourcePos = sourcePos;
        new LoadLineTask(line.id).execute();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Map results are cleared only while this is the main sheet.
        if (isMainSheetActive()) {
            getMapFragment().clearResults();
        }
    }

    private class LoadLineTask extends AsyncTask<Void, Void, Void> {
        private int lineId;
        // The line this task fills; a later load replaces the fragment's line with its own.
        private final BusLine placeholder = BusLineDetailFragment.this.line;
        /**
         * Starts as the placeholder, so a missing BUS_LINES row leaves it holding just the id,
         * which bindBusLine rejects.
         */
        private BusLine line = placeholder;

        public LoadLineTask(int lineId) {
            this.lineId = lineId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showLoading();
        }

        @Override
        protected Void doInBackground(Void... params) {
            Connection connection = null;
            PreparedStatement pstm = null;
            SpatialResultSet resultSet = null;
            try {
                // The connection is wrapped so that its result sets can be unwrapped to
                // SpatialResultSet below.
                connection = SFSUtilities.wrapConnection(ApiFactory.openDatabase(getActivity()));

                pstm = connection.prepareStatement("SELECT * FROM BUS_LINES WHERE id = ?");
                pstm.setInt(1, lineId);
                resultSet = pstm.executeQuery().unwrap(SpatialResultSet.class);
                if (resultSet.next()) {
                    line = new BusLine(resultSet);
                }

                // Stops come in STATION_LINE order, which fixes the row order and which rows count
                // as first and last. ORDER is quoted because it is a keyword.
                pstm = connection.prepareStatement("SELECT BUS_STATIONS.* " +
                        "FROM BUS_STATIONS " +
                        "JOIN STATION_LINE ON BUS_STATIONS.ID = STATION_LINE.STATION_ID " +
                        "WHERE STATION_LINE.LINE_ID = ? " +
                        "ORDER BY STATION_LINE.`ORDER` ASC");

                pstm.setInt(1, lineId);
                resultSet = pstm.executeQuery().unwrap(SpatialResultSet.class);
                while (resultSet.next()) {
                    // Stops are appended even when the line row was missing, in which case they go
                    // into the placeholder.
                    line.stops.add(new BusStop(resultSet));
                }

                resultSet.close();
                pstm.close();

                connection.close();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                closeQuietly(resultSet, pstm, connection);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // A newer loadLine has replaced the fragment's line since this task started. The
            // result is stale, and the loading state is left to the newer task.
            if (placeholder != BusLineDetailFragment.this.line) {
                return;
            }
            // Only at this point does the loaded object replace the placeholder.
            BusLineDetailFragment.this.line = line;

            hideLoading();

            bindBusLine();
        }
    }

    /**
     * Loads the geometry of the line paired with the one shown and puts it on the map.
     */
    private class LoadLineGeometryTask extends AsyncTask<Void, Void, Boolean> {
        private int lineId;
        private Geometry geometry;

        public LoadLineGeometryTask(int lineId) {
            // Ids are paired by their last digit: 131 gives 132, 132 gives 131, and any other
            // ending gives -1, which doInBackground treats as nothing to load.
            if (String.valueOf(lineId).endsWith("1")) {
                this.lineId = lineId + 1;
            } else if (String.valueOf(lineId).endsWith("2")) {
                this.lineId = lineId - 1;
            } else {
                this.lineId = -1;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Ids of 0 or below mean there is no pair; -11 ends in 1 and becomes -10, so it is
            // still skipped.
            if (lineId <= 0) {
                return false;
            }

            boolean found = false;
            Connection connection = null;
            PreparedStatement pstm = null;
            SpatialResultSet resultSet = null;
            try {
                connection = SFSUtilities.wrapConnection(ApiFactory.openDatabase(getActivity()));

                pstm = connection.prepareStatement("SELECT * FROM BUS_LINES WHERE id = ?");
                pstm.setInt(1, lineId);
                resultSet = pstm.executeQuery().unwrap(SpatialResultSet.class);
                if (resultSet.next()) {
                    geometry = resultSet.getGeometry("geometry");
                    found = true;
                }

                resultSet.close();
                pstm.close();

                connection.close();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                closeQuietly(resultSet, pstm, connection);
            }

            return found;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            super.onPostExecute(result);

            // A missing row leaves found false and geometry null, so nothing is drawn and no
            // button is set.
            if (result && lineId > 0 && geometry != null) {
                final BusNode busNode = new BusNode(lineId, null, geometry, "", "", "", "");
                // The action opens the paired line only if this is still the main sheet when the
                // button is tapped.
                setActionButton(R.drawable.ic_supplement_bus_white_24dp, new Runnable() {
                    @Override
                    public void run() {
                        if (isMainSheetActive())
                            ((MainActivity) getActivity()).showBusLine(lineId, busNode, null);
                    }
                });
                // Drawn on the result source, which onDestroyView clears while this is the main
                // sheet.
                busNode.addToMap(getContext(), getMapFragment().getResultSource());
            }
        }
    }
}
