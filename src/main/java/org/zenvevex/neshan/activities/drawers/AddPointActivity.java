/*
 * Hosts a multi-step flow for adding or editing a map point in a pager the user cannot swipe.
 * onCreate reads a point type code and then, depending on it, a point id, a layer id and
 * coordinates from the intent extras, before it builds the pager. The step fragments read and
 * change this state through the public getters and setters. Database helpers look up a point's
 * layer, collect nearby points of similar layers into nodes and measure how far an edited point
 * has moved. Activity results either end the flow or pass a photo to the fourth step.
 */
package org.zenvevex.neshan.activities.drawers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Locale;

import org.zenvevex.neshan.adapters.drawers.addpoint.AddPointPagerAdapter;
import org.zenvevex.neshan.fragments.drawers.addpoint.AddPointStep4Fragment;
import org.zenvevex.neshan.helper.BitmapUtils2;
import org.zenvevex.neshan.map.LayerResources;
import org.zenvevex.neshan.map.nodes.POINode;
import org.zenvevex.neshan.tools.api.ApiFactory;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex.neshan.widget.NonSwipeableViewPager;
import org.zenvevex.neshan.zurich.session.UserProfile;
import org.zenvevex7.core.MapPos;

public class AddPointActivity extends AppCompatActivity {

    /**
     * -1 marks a value that the launching type code did not supply.
     */
    private double pointX = -1, pointY = -1;
    private int pointId = -1, pointType;
    private NonSwipeableViewPager pager;
    private float mapZoom, mapRotation;
    private double mapCenterX, mapCenterY;
    private Toolbar toolbar;
    private ArrayList<POINode> nodes;
    /**
     * The flag starts as true and is only replaced by a result for permission request code 1.
     */
    private boolean locationPermissionGranted = true;
    private int layerId = -1;
    private Typeface font;
    AddPointPagerAdapter pagerAdapter;

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getExtras must be non-null, since every value is read from it. A missing "type" reads as
        // 0 and falls to the default case.
        pointType = getIntent().getExtras().getInt("type");
        nodes = new ArrayList<>();
        // Type 1 carries only coordinates. Types 2, 3, 6 to 8 and 10 to 12 add a point id, type 4
        // carries only a layer id, and type 9 carries a layer id and coordinates. Any other code
        // keeps the -1 defaults.
        switch (pointType) {
            case 1:
                pointX = getIntent().getExtras().getDouble("x");
                pointY = getIntent().getExtras().getDouble("y");
                break;
            case 2:
            case 3:
            case 6:
            case 7:
            case 8:
            case 10:
            case 11:
            case 12:
                pointId = getIntent().getExtras().getInt("point_id");
                pointX = getIntent().getExtras().getDouble("x");
                pointY = getIntent().getExtras().getDouble("y");
                break;
            case 4:
                layerId = getIntent().getExtras().getInt("layer_id");
                break;
            case 9:
                layerId = getIntent().getExtras().getInt("layer_id");
                pointX = getIntent().getExtras().getDouble("x");
                pointY = getIntent().getExtras().getDouble("y");
                break;
            default:
                break;
        }
        // These hold the camera state of the calling map, each 0 when absent, and getMapZoom,
        // getMapRotation and getMapCenter return them later.
        mapZoom = getIntent().getExtras().getFloat("map_zoom", 0);
        mapRotation = getIntent().getExtras().getFloat("map_rotate", 0);
        mapCenterX = getIntent().getExtras().getDouble("map_center_x", 0);
        mapCenterY = getIntent().getExtras().getDouble("map_center_y", 0);
        // For these types the layer comes from the point's database row, which replaces any
        // layer_id extra. An unknown id or a query failure gives layer 0.
        if (pointType == 3 || pointType == 6 || pointType == 7 || pointType == 11 || pointType == 8) {
            layerId = getLayerIdForPoint(pointId);
        }
        setupViews();

    }

    private int getLayerIdForPoint(int pointId) {
        Connection dbConnection = null;
        try {
            dbConnection = ApiFactory.openDatabase(this);
            PreparedStatement ps = dbConnection.prepareStatement("SELECT layer_id FROM points where id=?");
            ps.setInt(1, pointId);
            ResultSet rs = ps.executeQuery();
            // Only the first row counts. The finally block closes the connection on every path,
            // including this early return.
            if (rs.next()) {
                return rs.getInt(1);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(dbConnection);
        }
        return 0;
    }

    private static void closeQuietly(Connection connection) {
        // A null connection means opening failed, so there is nothing to close. A failing close is
        // only logged, so it cannot replace the caller's result.
        if (connection == null) return;
        try {
            connection.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    @Override

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    private void setupViews() {
        font = Typeface.createFromAsset(this.getAssets(), AddPointActivity.this.getResources().getString(R.string.font_path));

        setContentView(R.layout.activity_add_point);
        pager = (NonSwipeableViewPager) findViewById(R.id.viewpager);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.add_point_title);
        toolbar.setNavigationIcon(R.drawable.ic_home_white);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Field titleField;
        try {

            titleField = toolbar.getClass().getDeclaredField("mTitleTextView");
            titleField.setAccessible(true);
            TextView titleTextView = (TextView) titleField.get(toolbar); //get the ref of the data member
            titleTextView.setTypeface(font); //set the font to Toolbar.
            titleTextView.setTextSize(getResources().getInteger(R.integer.action_title));

        } catch (NoSuchFieldException e1) {
            e1.printStackTrace();
        } catch (IllegalAccessException e1) {
            e1.printStackTrace();
        }
        pagerAdapter = new AddPointPagerAdapter(getSupportFragmentManager(), pointType);
        pager.setAdapter(pagerAdapter);
        // Up to four pages on each side are kept alive, so the step fragments keep their state
        // while the flow moves between them.
        pager.setOffscreenPageLimit(4);
        // The flow opens on the page with the highest index, for example index 4 when the adapter
        // has five pages.
        pager.setCurrentItem(pagerAdapter.getCount() - 1);
    }

    public int getPointType() {
        return pointType;
    }


    public boolean isLocationPermissionGranted() {
        return locationPermissionGranted;
    }

    public double getPointX() {
        return pointX;
    }

    public void setPointX(double pointX) {
        this.pointX = pointX;
    }

    public double getPointY() {
        return pointY;
    }

    public void setPointY(double pointY) {
        this.pointY = pointY;
    }

    public int getPointId() {
        return pointId;
    }

    public int getLayerId() {
        return layerId;
    }

    public void setLayerId(int layerId) {
        this.layerId = layerId;
    }

    public ViewPager getPager() {
        return pager;
    }

    /**
     * The list itself is returned. loadSimilarNodes refills this same list in place, so anyone
     * holding the reference sees the new contents.
     */
    public ArrayList<POINode> getNodes() {
        return nodes;
    }

    public void loadSimilarNodes() {
        ArrayList<Integer> ids = new ArrayList<>();
        Connection dbConnection = null;
        try {
            dbConnection = ApiFactory.openDatabase(this);

            // The similar column of the layer supplies the ids for the IN list below. Its text
            // goes into the query as it is, so it must be a comma-separated list of layer ids.
            PreparedStatement preparedStatement = dbConnection.prepareStatement("select similar from layers where id=?");
            preparedStatement.setInt(1, layerId);
            ResultSet rs = preparedStatement.executeQuery();

            rs.first();
            // The query keeps points of those layers that lie within 250 of the point, in the
            // units of the geometry column, and leaves out group 0.
            String query = "Select id from points WHERE layer_id in (" + rs.getString(1) + ") " +
                    "and st_distance(geometry,st_geomfromtext(?))<250 and `group`!=0";

            preparedStatement = dbConnection
                    .prepareStatement(query);
            // Locale.US keeps a dot as the decimal separator, and %f gives six decimals. For
            // example, x 51.5 and y 29.6 become POINT(51.500000 29.600000).
            preparedStatement.setString(1, String.format(Locale.US, "POINT(%f %f)", (pointX), (pointY)));
            rs = preparedStatement.executeQuery();
            while (rs.next()) {
                ids.add(rs.getInt("id"));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(dbConnection);
        }


        // The list is cleared only after the query, and ids whose POI lookup returns null are
        // skipped. A query failure therefore leaves nodes empty.
        nodes.clear();
        for (Integer id : ids) {
            POINode node = LayerResources.getPoiById(this, id);

            if (node != null) {
                nodes.add(node);
            }
        }

    }

    @Override

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A result of 200 with RESULT_OK ends the whole flow. The check below is independent, so
        // both checks run on every result.
        if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
            finish();
        }
        if (resultCode == RESULT_OK && requestCode == 1000) {
            try {


                // Request 1000 expects the photo as my.png in the cache directory. The bitmap goes
                // to the current page only when that page is the fourth-step fragment, and any
                // failure is only logged.
                Uri filename = Uri.parse(getCacheDir() + "/" + "my.png");


                Bitmap form = BitmapUtils2.loadOriented(getBaseContext(), filename);
                if (form != null) {
                    if (pagerAdapter.getCurrentFragment() instanceof AddPointStep4Fragment)
                        ((AddPointStep4Fragment) pagerAdapter.getCurrentFragment()).setImage(form);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    public float getMapZoom() {
        return mapZoom;
    }

    public float getMapRotation() {
        return mapRotation;
    }


    /**
     * A new MapPos is built from the stored extras on each call. It is (0, 0) when the caller sent
     * no center.
     */
    public MapPos getMapCenter() {
        return new MapPos(mapCenterX, mapCenterY);
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public int getPointTypeCode() {
        return pointType;
    }

    @SuppressLint("StringFormatInvalid")

    public boolean validateDistance() {
        boolean result = true;

        // Only an existing point, with an id above 0, is checked. A new point passes with true.
        if (pointId > 0) {
            Connection dbConnection = null;
            try {
                dbConnection = ApiFactory.openDatabase(this);
                PreparedStatement preparedStatement;
                preparedStatement = dbConnection
                        .prepareStatement("SELECT ST_DISTANCE(GEOMETRY,ST_GEOMFROMTEXT(?)) as distance FROM points WHERE id=?");
                preparedStatement.setString(1, String.format(Locale.US, "POINT(%f %f)", getPointX(), getPointY()));

                preparedStatement.setInt(2, pointId);

                ResultSet rs = preparedStatement.executeQuery();
                // A point id with no row leaves the distance at 0.
                double distance = 0;
                if (rs.next()) {
                    distance = rs.getDouble(1);

                }
                // the allowed distance depends on the user's level
                int acceptableDistance = 10000000;
                // Level 2 allows 200, any higher level allows 50, and lower levels keep
                // 10,000,000. For example, a level 3 user who moved a point by 60 is past the
                // limit of 50.
                int userLevel = UserProfile.getInstance(this).getUserLevel();
                if ((userLevel == 2))
                    acceptableDistance = 200;
                else if (userLevel > 2)
                    acceptableDistance = 50;
                if (!(distance > acceptableDistance) &&
                        (
                                (userLevel <= 2) || (distance != 0)
                        )
                        ) {
                    if (getPointType() == 6 || getPointType() == 7 || getPointType() == 8)
                        return true;
                    else
                        result = false;
                    if (userLevel == 2)
                        showSnackbar(String.format(getString(R.string.distance_error_200), acceptableDistance));
                    else if (userLevel > 2)
                        showSnackbar(String.format(getString(R.string.distance_error_50), acceptableDistance));


                }

            } catch (SQLException e) {
                Log.e("exception", e.toString());
                e.printStackTrace();
                // A database error makes the validation fail instead of accepting the position.
                result = false;
            } finally {
                closeQuietly(dbConnection);
            }
        }
        return result;
    }

    private void showSnackbar(String text) {
        // The snackbar needs a coordinateLayout view in the current layout to attach to. The white
        // background and black text replace the default snackbar colors.
        Snackbar snackbar = Snackbar.make(findViewById(R.id.coordinateLayout), text, Snackbar.LENGTH_LONG);
        snackbar.getView().setBackgroundColor(Color.WHITE);
        TextView tv = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        tv.setTypeface(font);
        tv.setTextColor(Color.BLACK);
        snackbar.show();
        // The default notification sound plays along with the snackbar. Any exception here,
        // including a missing ringtone, is only logged.
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
            ringtone.play();
        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    @Override

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);


        switch (requestCode) {
            // An interrupted request delivers empty arrays, which counts as denied.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                locationPermissionGranted = grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            }

        }

    }
}
