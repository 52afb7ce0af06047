/*
 * Shows one taxi line read from the local spatial database. TaxiLoaderTask queries TAXI by id off
 * the UI thread, and its result is applied only if it is still the fragment's current loaderTask,
 * so an older task that finishes late is dropped. showTaxiDetails then fills the headers and
 * starts NearbyTaxiTask, which fetches another TAXI row with the same tid and, if one is found,
 * highlights its geometry and sets a button that opens it. loadTaxi resets the views and repeats
 * the load for a new id.
 */
package org.zenvevex.neshan.fragments.BottomSheetFragment;

import android.os.AsyncTask;

import com.vividsolutions.jts.geom.Geometry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.zenvevex.neshan.activities.MainActivity;
import org.zenvevex.neshan.fragments.BottomSheetFragment.core.MapBottomSheetFragment;
import org.zenvevex.neshan.helper.StringUtils;
import org.zenvevex.neshan.map.nodes.TaxiNode;
import org.zenvevex.neshan.model.a.BusTrip;
import org.zenvevex.neshan.tools.api.ApiFactory;
import org.zenvevex.neshan.traffic.shiraz.R;

/**
 * Loads and shows taxi line details on the bottom sheet
 */
public class TaxiDetailFragment extends MapBottomSheetFragment {

    /**
     * Replaced on each load; until the row arrives only its id is set.
     */
    BusTrip taxi;
    private TaxiLoaderTask loaderTask;

    @Override
    protected void setupViews() {
        super.setupViews();

        taxi = new BusTrip();
        taxi.id = getArguments().getInt("tid");

        loaderTask = new TaxiLoaderTask(taxi.id);
        loaderTask.execute();
    }

    private void showTaxiDetails() {
        if (isMainSheetInactive()) {
            collapseSheet2();
            return;
        }

        // Requires both start and end, so a taxi whose row was not found, and which keeps only its
        // id, collapses the sheet instead.
        if (taxi != null && StringUtils.hasText(taxi.start) && StringUtils.hasText(taxi.end)) {


            // tripId is printed with String.valueOf and ".0" is removed, so a float value of 12.0
            // shows as "12".
            setHeader1("خط " + String.valueOf(taxi.tripId).
                    replace(".0", ""), R.color.theme_color, R.color.white);

            setHeader2(taxi.start + " - " + taxi.end, R.color.text, R.color.white);
            // Hyphens in the course get spaces around them, so "A-B" becomes "A - B".
            setHeader3(taxi.course.replace("-", " - "), R.color.deep_gray, R.color.white);

            setIcon(getResources().getDrawable(R.drawable.ic_taxi), null, 1f);

            // taxi.tripId is passed as the second argument and ends up as the tid filter of the
            // lookup.
            new NearbyTaxiTask(taxi.id, taxi.tripId).execute();
        } else {
            collapseSheet2();
        }
    }

    public int getTaxiId() {
        return taxi.id;
    }

    public void loadTaxi(int id) {
        resetViews();
        taxi = new BusTrip();
        taxi.id = id;

        loaderTask = new TaxiLoaderTask(taxi.id);
        loaderTask.execute();
    }

    private class NearbyTaxiTask extends AsyncTask<Void, Void, Boolean> {
        private int taxiId;
        private int id;
        private float distance;
        private Geometry geometry;

        /**
         * The distance parameter carries the trip id and is bound to the tid column, while id is
         * the row to exclude.
         */
        public NearbyTaxiTask(int id, float distance) {
            this.id = id;
            this.distance = distance;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean success = false;
            Connection conn = null;
            try {
                conn = SFSUtilities.wrapConnection(ApiFactory.openDatabase(getActivity()));

                // Only the first matching row is used, even when several rows share the tid.
                PreparedStatement st = conn.prepareStatement("SELECT * FROM TAXI WHERE tid = ? and id != ?");
                st.setFloat(1, distance);
                st.setInt(2, id);

                ResultSet rs = st.executeQuery();
                SpatialResultSet srs = rs.unwrap(SpatialResultSet.class);
                if (srs.next()) {
                    success = true;
                    taxiId = srs.getInt("id");
                    geometry = srs.getGeometry("geometry");
                }

                srs.close();
                st.close();
                conn.close();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                // Covers the exception path, where the close call inside the try was skipped.
                try { if (conn != null) conn.close(); } catch (SQLException ignored) { }
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            showNearby(success);
        }

        protected void showNearby(Boolean success) {
            if(success){
                if(geometry!=null){
                    // Built from the found row's id and geometry, with all four text fields empty.
                    final TaxiNode node = new TaxiNode(taxiId, geometry, "", "", "", "");

                    setActionButton(R.drawable.ic_supplement_bus_white_24dp, new Runnable() {
                        @Override
                        public void run() {
                            // Checks again at tap time that the sheet is still active before
                            // opening the other taxi.
                            if (isMainSheetActive())
                                ((MainActivity) getActivity()).showTaxi(taxiId, node);
                        }
                    });

                    node.addHighlighted(getContext(), getLayerManager().getHighlightLayer());
                }
            }
        }
    }

    private class TaxiLoaderTask extends AsyncTask<Void, Void, Void> {
        private int taxiId;
        private BusTrip loaded;

        public TaxiLoaderTask(int taxiId) {
            this.taxiId = taxiId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showLoading();
        }

        @Override
        protected Void doInBackground(Void... params) {
            Connection conn = null;
            try {
                conn = SFSUtilities.wrapConnection(ApiFactory.openDatabase(getActivity()));

                PreparedStatement st = conn.prepareStatement("SELECT * FROM TAXI WHERE id = ?");
                st.setInt(1, taxiId);

                ResultSet rs = st.executeQuery();
                SpatialResultSet srs = rs.unwrap(SpatialResultSet.class);
                if (srs.next())
                    loaded = new BusTrip(srs);
                srs.close();
                st.close();
                conn.close();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                try { if (conn != null) conn.close(); } catch (SQLException ignored) { }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // A newer load replaces loaderTask, so a superseded task returns here without touching
            // the views.
            if (loaderTask != this)
                return;
            // When no row matches, taxi keeps only its id and showTaxiDetails collapses the sheet.
            if (loaded != null)
                taxi = loaded;
            hideLoading();
            showTaxiDetails();
        }
    }
}
