/*
 * Shows one bus stop in a bottom sheet. A background task reads the stop's position and title from
 * the local spatial database, then lists bus lines that serve stops near that point, ordered by
 * distance. bindStation fills the headers, adds one row per line with up to six tag chips, sets a
 * joined list of line numbers and adds a routing button aimed at the stop. loadStation restarts
 * the flow for another stop, and a task whose station object has since been replaced discards its
 * result.
 */
package org.zenvevex.neshan.fragments.BottomSheetFragment;

import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vividsolutions.jts.geom.Geometry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Locale;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.zenvevex.neshan.activities.MainActivity;
import org.zenvevex.neshan.fragments.BottomSheetFragment.core.MapBottomSheetFragment;
import org.zenvevex.neshan.helper.DensityUtils;
import org.zenvevex.neshan.helper.TypefaceManager;
import org.zenvevex.neshan.map.nodes.BusNode;
import org.zenvevex.neshan.model.a.BusLine;
import org.zenvevex.neshan.model.a.BusStop;
import org.zenvevex.neshan.model.a.BusTag;
import org.zenvevex.neshan.tools.api.ApiFactory;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex7.core.MapPos;

public class BusStationDetailFragment extends MapBottomSheetFragment {
    /**
     * The stop being shown. Each load creates a new object, which the running task fills in place.
     */
    private BusStop station;

    @Override
    protected void setupViews() {
        super.setupViews();

        station = new BusStop();
        // Only the id is known here; the title, position and lines arrive from LoadStationTask.
        station.id = getArguments().getInt("sid", 0);
        new LoadStationTask(station.id).execute();
    }

    private void bindStation() {
        if (isMainSheetInactive()) {
            collapseSheet2();
            return;
        }

        // Title and position stay null when no BUS_STATIONS row matched, so an unknown id ends
        // here.
        if (station == null || station.title == null ||
                station.position == null) {
            collapseSheet2();
            return;
        }

        setHeader1("ایستگاه " + station.title, R.color.theme_color, R.color.white);

        setHeader2("خطوط:", R.color.cyan, R.color.white);

        setIcon(getResources().getDrawable(R.drawable.ic_bus), null, 1);


        int height = DensityUtils.dpToPx(getContext(), 64);
        String lines = "";
        for (int i = 0; i < station.buses.size(); i++) {
            addContentViewWithParams(createLineItem(station.buses.get(i)),
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            height)
            );
            lines += station.buses.get(i).lineNumber;
            if (i < station.buses.size() - 1) {
                lines += " - ";
            }
        }
        setSubheader2(lines, R.color.dark_gray, R.color.white);

        // The stop's position and title are handed to openRouting when the button is tapped.
        setActionButton(R.drawable.ic_directions_white_24dp, new Runnable() {
            @Override
            public void run() {
                ((MainActivity) getActivity()).openRouting(null, null, station.position, station.title);
            }
        });

        addPeekOffset(200);
        expandToPeek();
    }

    /**
     * Builds one line row with number, title and tag chips. Tapping the row opens that line using
     * the geometry already loaded with it.
     */
    private View createLineItem(final BusLine busLine) {
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.bsl_bus_line_item, null);
        TypefaceManager.applyFontToViews(getContext(), (ViewGroup) view);

        final ImageView ivIcon = (ImageView) view.findViewById(R.id.ivIcon);
        final TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        final TextView tvDetail = (TextView) view.findViewById(R.id.tvDetail);
        final TextView tvTag1 = (TextView) view.findViewById(R.id.tvTag1);
        final TextView tvTag2 = (TextView) view.findViewById(R.id.tvTag2);
        final TextView tvTag3 = (TextView) view.findViewById(R.id.tvTag3);
        final TextView tvTag4 = (TextView) view.findViewById(R.id.tvTag4);
        final TextView tvTag5 = (TextView) view.findViewById(R.id.tvTag5);
        final TextView tvTag6 = (TextView) view.findViewById(R.id.tvTag6);

        ivIcon.setColorFilter(getResources().getColor(R.color.cyan), PorterDuff.Mode.SRC_ATOP);

        // Only six chip views exist, so tags past the sixth are ignored, and a null tag leaves its
        // slot as it was inflated.
        if (busLine.tags.size() > 0) {
            for (int i = 0; i < Math.min(busLine.tags.size(), 6); i++) {
                if (busLine.tags.get(i) != null)
                    switch (i) {
                        case 0:
                            bindTag(tvTag1, busLine.tags.get(i));
                            break;
                        case 1:
                            bindTag(tvTag2, busLine.tags.get(i));
                            break;
                        case 2:
                            bindTag(tvTag3, busLine.tags.get(i));
                            break;
                        case 3:
                            bindTag(tvTag4, busLine.tags.get(i));
                            break;
                        case 4:
                            bindTag(tvTag5, busLine.tags.get(i));
                            break;
                        case 5:
                            bindTag(tvTag6, busLine.tags.get(i));
                            break;
                    }
            }
        }

        tvTitle.setText("خط " + busLine.lineNumber);
        tvDetail.setText(busLine.title);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).showBusLine(busLine.id,
                        new BusNode(busLine.id, null,
                                busLine.geometry, "", "", "", ""), null);
            }
        });

        return view;
    }

    /**
     * Calling mutate() gives this view its own drawable state, so tinting one chip does not
     * recolour others inflated from the same background.
     */
    private void bindTag(TextView textView, final BusTag busTag) {
        textView.setVisibility(View.VISIBLE);
        textView.setText(busTag.label);
        textView.getBackground()
                .mutate()
                .setColorFilter(
                        getResources().getColor(busTag.colorRes),
                        PorterDuff.Mode.SRC_ATOP);

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (busTag.action != null) {
                    // Posting runs the action on a later pass of this thread's message loop, after
                    // the click has returned, instead of inside it.
                    new Handler().post(busTag.action);
                }
            }
        });
    }

    public int getStationId() {
        return station.id;
    }

    /**
     * A fresh station object makes any running LoadStationTask fail its identity check in
     * onPostExecute.
     */
    public void loadStation(int stationId) {
        resetViews();

        station = new BusStop();
        station.id = stationId;
        new LoadStationTask(station.id).execute();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (isMainSheetActive()) {
            getMapFragment().clearResults();
        }
    }

    private class LoadStationTask extends AsyncTask<Void, Void, Void> {
        private int stationId;
        // The station object this task fills; a later load gets its own object.
        private final BusStop station = BusStationDetailFragment.this.station;

        public LoadStationTask(int stationId) {
            this.stationId = stationId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showLoading();
        }

        @Override
        protected Void doInBackground(Void... params) {
            Connection connection = null;
            try {
                connection = SFSUtilities.wrapConnection(ApiFactory.openDatabase(getActivity()));

                PreparedStatement pstm = connection.prepareStatement("SELECT * FROM BUS_STATIONS WHERE id = ?");
                pstm.setInt(1, stationId);
                SpatialResultSet resultSet = pstm.executeQuery().unwrap(SpatialResultSet.class);
                if (resultSet.next()) {
                    Geometry geometry = resultSet.getGeometry("geometry");
                    // The position is the first coordinate of the stored geometry.
                    station.position = new MapPos(
                            geometry.getCoordinate().x,
                            geometry.getCoordinate().y
                    );
                    station.title = resultSet.getString("TITLE");
                    resultSet.close();

                    // The ?1 parameter appears twice but is bound once. The query finds distinct
                    // lines serving any stop whose bounding box meets a 500-unit buffer around
                    // this stop in SRID 3857. The outer alias BUS_STATIONS names the line rows, so
                    // the ORDER BY ranks lines by the distance from their own geometry to the
                    // stop.
                    pstm = connection.prepareStatement("SELECT * " +
                            "FROM (SELECT DISTINCT BUS_LINES.* " +
                            "  FROM BUS_STATIONS " +
                            "    JOIN STATION_LINE ON BUS_STATIONS.ID = STATION_LINE.STATION_ID " +
                            "    JOIN BUS_LINES ON BUS_LINES.ID = STATION_LINE.LINE_ID " +
                            "  WHERE ST_BUFFER(st_geomfromtext(?1, 3857), 500) && BUS_STATIONS.GEOMETRY) BUS_STATIONS " +
                            "ORDER BY ST_Distance(BUS_STATIONS.GEOMETRY, ST_GeomFromText(?1, 3857))"
                    );

                    // Locale.US keeps "." as the decimal point and Latin digits in the WKT
                    // whatever the device locale is, and %f writes six decimals.
                    pstm.setString(
                            1,
                            String.format(Locale.US, "POINT(%f %f)", station.position.getX(), station.position.getY())
                    );
                    resultSet = pstm.executeQuery().unwrap(SpatialResultSet.class);
                    while (resultSet.next()) {
                        station.buses.add(new BusLine(resultSet));
                    }
                }

                // These statements run whether or not the stop row matched; when it did not, they
                // close the first query's objects.
                resultSet.close();
                pstm.close();

                connection.close();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                // Only the connection is closed here if a query fails, and closing an already
                // closed connection is a no-op.
                try { if (connection != null) connection.close(); } catch (SQLException ignored) { }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Compares identity with the fragment's current object. After a loadStation call the
            // result is stale and skipped, and the loading state is left to the newer task.
            if (station != BusStationDetailFragment.this.station) {
                return;
            }

            hideLoading();

            bindStation();
        }
    }
}
