package org.zenvevex.neshan.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.activities.drawers.PointErrorReviewActivity;
import org.zenvevex.neshan.activities.drawers.PointSubmissionActivity;
import org.zenvevex.neshan.activities.drawers.SettingsActivity;
import org.zenvevex.neshan.fragments.BottomSheetFragment.BusLineDetailFragment;
import org.zenvevex.neshan.fragments.BottomSheetFragment.BusStationDetailFragment;
import org.zenvevex.neshan.fragments.BottomSheetFragment.PointDetailFragment2;
import org.zenvevex.neshan.fragments.BottomSheetFragment.RoadDetailFragment2;
import org.zenvevex.neshan.fragments.BottomSheetFragment.TaxiDetailFragment;
import org.zenvevex.neshan.fragments.BottomSheetFragment.core.MapBottomSheetFragment;
import org.zenvevex.neshan.fragments.MapFragment;
import org.zenvevex.neshan.fragments.drawers.LeftDrawerFragment;
import org.zenvevex.neshan.fragments.drawers.RightDrawerFragment2;
import org.zenvevex.neshan.fragments.search.SearchDialogFragment;
import org.zenvevex.neshan.helper.MapLayers;
import org.zenvevex.neshan.helper.TypefaceManager;
import org.zenvevex.neshan.helpers.ActivityNavigator;
import org.zenvevex.neshan.helpers.AppHelper;
import org.zenvevex.neshan.helpers.WhatsNewDialog;
import org.zenvevex.neshan.helpers.WhereIsStore;
import org.zenvevex.neshan.map.layers.LayerController;
import org.zenvevex.neshan.map.layers.LayerManager;
import org.zenvevex.neshan.map.layers2.LayerType;
import org.zenvevex.neshan.map.layers2.MapLayer;
import org.zenvevex.neshan.map.nodes.BusNode;
import org.zenvevex.neshan.map.nodes.POINode;
import org.zenvevex.neshan.map.nodes.TaxiNode;
import org.zenvevex.neshan.model.gson.map.MapHandler;
import org.zenvevex.neshan.model.gson.map.MapItem;
import org.zenvevex.neshan.routing.route.RouteSegment;
import org.zenvevex.neshan.tools.KeyedRunnable;
import org.zenvevex.neshan.tools.ShakeDetector;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex.neshan.widget.BottomSheetLayout.BottomSheetLayout;
import org.zenvevex.neshan.widget.RoutingOptionsPopup;
import org.zenvevex.neshan.widget.VehicleTypePopup;
import org.zenvevex.neshan.zurich.command.CommandManager;
import org.zenvevex7.core.MapPos;

/**
 * The map screen the app runs on. It holds the map fragment, the left drawer (menu), the right
 * drawer (base maps and layers) and the bottom sheet in which the detail fragments open, and it
 * is the host its fragments, layers and popups call to show things, route, and reach the map.
 * It dispatches the intents it is started with and the results of the screens it starts.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Id of the personal places layer (LAYERS.ID, and the LAYER_ID of personal points).
     */
    private static final int PERSONAL_LAYER_ID = 20000;

    /**
     * Request code of the search screen.
     */
    private static final int SEARCH_REQUEST = 2600;

    private DrawerLayout drawerLayout;
    private BottomSheetLayout bottomSheet;
    private View snackbarContainer;
    private FloatingActionButton routingOptionsButton;
    /**
     * Opens the search screen; it shows the text of the last search.
     */
    private TextView searchBox;
    private Typeface typeface;

    /**
     * Set by MapFragment when it creates its map view.
     */
    private MapView mapView;

    /**
     * The base map chosen in the right drawer, one item of baseMap.json. Null until the drawer
     * has activated one.
     */
    private MapItem currentMapItem;

    /**
     * What the back key does first, such as going back from search results on the map to the
     * search list. The key names the kind, so one kind is never pending twice.
     */
    private KeyedRunnable pendingAction;

    private boolean locationSearching = false;

    /**
     * Listens to the accelerometer while the screen is shown; with shake for nearby on in the
     * settings, a shake does what the nearby button does.
     */
    private final ShakeDetector shakeDetector = new ShakeDetector();
    private SensorManager sensorManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This screen's map view is a new one: the layers an earlier main screen of the process
        // put on its own map are forgotten, so the drawer puts the chosen ones on this map.
        LayerController.clearInstance();
        typeface = TypefaceManager.getInstance(this).getTypeface();
        setContentView(R.layout.activity_main);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        bottomSheet = (BottomSheetLayout) findViewById(R.id.bottomSheet);
        snackbarContainer = findViewById(R.id.clMain);
        routingOptionsButton = (FloatingActionButton) findViewById(R.id.fabRoutingOptions);
        // The vehicle button starts a route picked on the map and offers its vehicle types; the
        // options button, shown for types that have options, offers those.
        final FloatingActionButton vehicleTypeButton = (FloatingActionButton) findViewById(R.id.fabVehicleType);
        vehicleTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMapFragment().startRoutePicking();
                new VehicleTypePopup(MainActivity.this, vehicleTypeButton).getPopup();
            }
        });
        routingOptionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences preferences = getSharedPreferences("NESHAN", MODE_PRIVATE);
                new RoutingOptionsPopup(MainActivity.this, routingOptionsButton, preferences.getString("routing_type", ""),
                        preferences.getInt("routing_type_color", 0)).getPopup();
            }
        });
        searchBox = (TextView) findViewById(R.id.tvSearch);
        searchBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSearch();
            }
        });

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        shakeDetector.setListener(new ShakeDetector.ShakeListener() {
            @Override
            public void onShake(int count) {
                // Only the first shake of a burst counts, so a burst lists once.
                if (count == 1 && SettingsActivity.getNearShake(MainActivity.this))
                    getMapFragment().getNearImageView().performClick();
            }
        });

        // Peek 0 shows the sheet header, peek 1 the header and the first rows; the detail
        // fragments grow peek 1 to fit what they add.
        bottomSheet.addPeekHeights(MapBottomSheetFragment.defaultPeekHeight, MapBottomSheetFragment.defaultPeekHeight);

        // The map goes in first, so the drawers find the map view and the layer controller when
        // they build their rows. A recreated screen gets its fragments back by itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.mapFragment, new MapFragment())
                    .add(R.id.leftDrawer, new LeftDrawerFragment())
                    .add(R.id.rightDrawer, new RightDrawerFragment2())
                    .commit();
            // Layer icons whose download failed in an earlier sync are fetched again.
            AppHelper.downloadCachedIcons(this);
        }
    }

    /**
     * The intent is handled once the fragments have their views. A recreated screen has already
     * handled it.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (savedInstanceState == null)
            handleIntent(getIntent());
        // After an update from a version that stored a lower app_version, the what's-new screen
        // comes first; its Next stores this version, its More opens the notes (request 15).
        if (savedInstanceState == null && getSharedPreferences("NESHAN", MODE_PRIVATE).getInt("app_version", 15) < 15)
            startActivityForResult(new Intent(this, WhatsNewActivity.class), 15);
    }

    @Override
    protected void onResume() {
        super.onResume();
        sensorManager.registerListener(shakeDetector, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    protected void onPause() {
        sensorManager.unregisterListener(shakeDetector);
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Passes the intent the screen was started with on to the code that shows what it asks for:
     * a user's layer or point, a server command, a geo or share link, or (forwarded by the
     * launch screen from a notification) a person's location or a review screen.
     */
    private void handleIntent(Intent intent) {
        if (intent == null)
            return;
        String action = intent.getAction();
        if ("SHOW_USER_LAYER".equals(action)) {
            getMapFragment().showUserLayer(intent.getIntExtra("player_id", 0));
        } else if ("SHOW_USER_POINT".equals(action)) {
            showPoi(intent.getIntExtra("point_id", 0));
        } else if ("ACTION_COMMAND".equals(action)) {
            CommandManager.getInstance(this).handleIntent(this);
        } else if (Intent.ACTION_VIEW.equals(action) && intent.getData() != null) {
            getMapFragment().handleIntent(intent);
        } else if ("showPerson".equals(intent.getStringExtra("action"))) {
            showPerson(intent.getIntExtra("playerId", 0), intent.getStringExtra("title"));
        } else if ("open".equals(intent.getStringExtra("action"))) {
            // The target screen reads the same extras: entity_list, X, Y and
            // isStopDetectApprovePoint.
            String target = intent.getStringExtra("target");
            Class<?> targetClass = null;
            if ("PointErrorReviewActivity".equals(target))
                targetClass = PointErrorReviewActivity.class;
            else if ("PointSubmissionActivity".equals(target))
                targetClass = PointSubmissionActivity.class;
            if (targetClass != null) {
                Intent targetIntent = new Intent(this, targetClass);
                targetIntent.putExtras(intent.getExtras());
                startActivity(targetIntent);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 2:
            case 200:
                // A point was added, edited or reviewed: the personal places are drawn again.
                refreshPoints();
                break;
            case 5000:
                // The settings changed the map's zoom range (over-zoom), which the view takes
                // from the current base map.
                if (resultCode == RESULT_OK && currentMapItem != null)
                    MapLayers.configureView(this, mapView, currentMapItem);
                break;
            case SEARCH_REQUEST:
                if (resultCode == RESULT_OK && data != null)
                    showSearchResult(data);
                break;
            case 15:
                if (resultCode == RESULT_OK)
                    WhatsNewDialog.show(this, getSharedPreferences("NESHAN", MODE_PRIVATE).getInt("app_version", 15), null);
                break;
            case 5050:
                // The panorama was walked to another spot; the spot sheet follows it.
                if (resultCode == RESULT_OK && data != null && "PANORAMA".equals(data.getStringExtra("tag"))
                        && bottomSheet.getInnerFragment() instanceof RoadDetailFragment2) {
                    MapPos pos = MapView.projection.fromWgs84(new MapPos(data.getDoubleExtra("lng", 0), data.getDoubleExtra("lat", 0)));
                    ((RoadDetailFragment2) bottomSheet.getInnerFragment()).onMapPositionChanged(pos);
                }
                break;
        }
    }

    /**
     * Back runs the pending action first, then closes an open drawer, then dismisses the sheet,
     * then ends a route picked on the map.
     */
    @Override
    public void onBackPressed() {
        if (pendingAction != null) {
            KeyedRunnable action = pendingAction;
            pendingAction = null;
            action.run();
        } else if (drawerLayout.isDrawerOpen(Gravity.LEFT) || drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            closeDrawer();
        } else if (bottomSheet.isSheetShown()) {
            bottomSheet.dismiss();
        } else if (getMapFragment().isRoutePicking()) {
            getMapFragment().stopRoutePicking();
        } else {
            // Leaving the app offers sharing and rating until the user has taken one of them.
            if (!getSharedPreferences("NESHAN", MODE_PRIVATE).getBoolean("shareActivity_dont_show", false))
                startActivity(new Intent(this, ShareAppActivity.class));
            super.onBackPressed();
        }
    }

    public MapView getMapView() {
        return mapView;
    }

    public void setMapView(MapView mapView) {
        this.mapView = mapView;
    }

    public MapFragment getMapFragment() {
        return (MapFragment) getSupportFragmentManager().findFragmentById(R.id.mapFragment);
    }

    public LayerController getLayerController() {
        return LayerController.getInstance(this);
    }

    public LayerManager getLayersManager() {
        return getLayerController().getLayers();
    }

    /**
     * The base maps of baseMap.json.
     */
    public MapHandler getMapConfig() {
        return MapLayers.getMapHandler(this);
    }

    public MapItem getCurrentMapItem() {
        return currentMapItem;
    }

    public void setCurrentMapItem(MapItem mapItem) {
        this.currentMapItem = mapItem;
    }

    public BottomSheetLayout getBottomSheet() {
        return bottomSheet;
    }

    public View getSnackbarContainer() {
        return snackbarContainer;
    }

    public FloatingActionButton getRoutingOptionsButton() {
        return routingOptionsButton;
    }

    public Typeface getAppTypeface() {
        return typeface;
    }

    public KeyedRunnable getPendingAction() {
        return pendingAction;
    }

    public void setPendingAction(KeyedRunnable pendingAction) {
        this.pendingAction = pendingAction;
    }

    public void clearPendingAction() {
        pendingAction = null;
    }

    public void closeDrawer() {
        drawerLayout.closeDrawers();
    }

    /**
     * Opens the right drawer, where the base maps and layers are chosen.
     */
    public void showLayers() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    public void closeSheets() {
        bottomSheet.dismiss();
    }

    /**
     * Empties the search results on the map and dismisses their snackbar.
     */
    public void clearResults() {
        getMapFragment().clearResults();
        getMapFragment().clearResult();
    }

    /**
     * Draws the personal places layer again when it is shown, so added, edited or deleted
     * places appear as they are now.
     */
    public void refreshPoints() {
        if (getLayersManager().hasLayer("__personal")) {
            MapLayer personal = new MapLayer("__personal", LayerType.Custom, "", PERSONAL_LAYER_ID, true);
            getLayerController().toggleLayer(personal, false);
            getLayerController().toggleLayer(personal, true);
        }
    }

    /**
     * While a location is being searched for, the my-location button is greyed.
     */
    public void setLocationSearching(boolean searching) {
        locationSearching = searching;
        getMapFragment().getGpsImageView().setColorFilter(getResources().getColor(searching ? R.color.light_gray : R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * A location fix ends the search for one. Called from the location callback's thread.
     */
    public void onLocationUpdated() {
        if (locationSearching) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setLocationSearching(false);
                }
            });
        }
    }

    /**
     * A new detail starts from the sheet's defaults (draggable, expandable), which an earlier detail
     * may have changed, and without the marker of an earlier picked spot.
     */
    public void onDetailReset() {
        bottomSheet.unlock();
        bottomSheet.setCanExpand(true);
        getMapFragment().removeMarker();
    }

    /**
     * The loaded details take the place of the snackbar below them.
     */
    public void onDetailLoaded() {
        getMapFragment().dismissSnackbar();
    }

    /**
     * Shows a point's details (POINTS.ID).
     */
    public void showPoi(int pointId) {
        Bundle args = new Bundle();
        args.putInt("point_id", pointId);
        showSheet(new PointDetailFragment2(), args);
    }

    /**
     * Shows the details of a picked spot: the nearest road, its panorama and what can be done
     * there.
     */
    public void showLocation(MapPos pos) {
        Bundle args = new Bundle();
        args.putDouble("x", pos.getX());
        args.putDouble("y", pos.getY());
        showSheet(new RoadDetailFragment2(), args);
    }

    /**
     * Shows a bus line and its stops. A given node is drawn on the map; a source position marks
     * the stops nearest to it.
     */
    public void showBusLine(int lineId, BusNode node, MapPos sourcePos) {
        if (node != null)
            getMapFragment().showNode(node);
        Bundle args = new Bundle();
        args.putInt("bid", lineId);
        if (sourcePos != null) {
            args.putDouble("srx", sourcePos.getX());
            args.putDouble("sry", sourcePos.getY());
        }
        showSheet(new BusLineDetailFragment(), args);
    }

    /**
     * Shows a bus station and its lines. A given node is drawn on the map.
     */
    public void showBusStation(int stationId, POINode node) {
        if (node != null)
            getMapFragment().showNode(node);
        Bundle args = new Bundle();
        args.putInt("sid", stationId);
        showSheet(new BusStationDetailFragment(), args);
    }

    /**
     * Shows a taxi line. A given node is drawn on the map.
     */
    public void showTaxi(int taxiId, TaxiNode node) {
        if (node != null)
            getMapFragment().showNode(node);
        Bundle args = new Bundle();
        args.putInt("tid", taxiId);
        showSheet(new TaxiDetailFragment(), args);
    }

    /**
     * Shows the details that fit the node's kind: bus line, taxi line or point.
     */
    public void showNodeDetails(POINode node) {
        if (node instanceof BusNode)
            showBusLine(node.getId(), null, null);
        else if (node instanceof TaxiNode)
            showTaxi(node.getId(), null);
        else
            showPoi(node.getId());
    }

    /**
     * Shows a camera by its title and opens its picture, which the gallery loads by the camera's
     * id.
     */
    public void showCamera(int cameraId, String title, MapPos pos) {
        showPlace(pos, title, "__camera");
        ArrayList<Integer> picture = new ArrayList<>();
        picture.add(cameraId);
        startActivity(new Intent(this, GalleryActivity.class).putIntegerArrayListExtra("lists", picture));
    }

    /**
     * Shows an event: its title, its description and the icon of its kind.
     */
    public void showEventDetails(String title, String description, int iconRes, MapPos pos) {
        Bundle details = new Bundle();
        details.putString("description", description);
        details.putInt("icon", iconRes);
        showPlace(pos, title, "__event", details);
    }

    /**
     * Shows where a person was last seen, from the where-is answers kept in WhereIsStore.
     */
    private void showPerson(int playerId, String title) {
        try {
            JSONObject entry = WhereIsStore.getInstance(this).loadEntry(playerId);
            if (entry != null) {
                MapPos pos = MapView.projection.fromWgs84(new MapPos(entry.getDouble("lng"), entry.getDouble("lat")));
                showPlace(pos, title, "other");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a named spot: title, the layer or icon name its icon comes from, at the map's zoom.
     */
    private void showPlace(MapPos pos, String title, String type) {
        showPlace(pos, title, type, new Bundle());
    }

    /**
     * Shows a named spot with the details given in args.
     */
    private void showPlace(MapPos pos, String title, String type, Bundle args) {
        args.putDouble("x", pos.getX());
        args.putDouble("y", pos.getY());
        args.putString("title", title);
        args.putString("type", type);
        args.putFloat("zoom", mapView.getZoom());
        showSheet(new RoadDetailFragment2(), args);
    }

    private void showSheet(Fragment fragment, Bundle args) {
        fragment.setArguments(args);
        bottomSheet.showWithSheetViewAt(fragment, 1);
    }

    /**
     * Lists what is around a position: categories, distances and bus lines.
     */
    public void showNearby(MapPos pos) {
        Bundle args = new Bundle();
        args.putDouble("x", pos.getX());
        args.putDouble("y", pos.getY());
        SearchDialogFragment dialog = new SearchDialogFragment();
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "search");
    }

    /**
     * Opens the search screen with the text of the last search, whose rows it keeps.
     */
    private void openSearch() {
        Intent intent = new Intent(this, InstantSearchActivity.class);
        intent.putExtra("query", searchBox.getText().toString());
        startActivityForResult(intent, SEARCH_REQUEST);
    }

    /**
     * Shows what the search screen handed back: a place by its id, a street or area as a node
     * on the map, or the typed text ("query") as the full results.
     */
    private void showSearchResult(Intent data) {
        if (data.hasExtra("query")) {
            searchBox.setText(data.getStringExtra("query"));
            Bundle args = new Bundle();
            args.putString("search", data.getStringExtra("query"));
            SearchDialogFragment dialog = new SearchDialogFragment();
            dialog.setArguments(args);
            dialog.show(getSupportFragmentManager(), "search");
        } else {
            searchBox.setText(data.getStringExtra("search"));
            if (data.hasExtra("pid"))
                showPoi(data.getIntExtra("pid", 0));
            else
                getMapFragment().showNode((POINode) data.getParcelableExtra("poiNode"), null);
        }
    }

    /**
     * Opens the routing screen with the given ends; a null position leaves that end to be
     * chosen there, except that with routing from my location on in the settings a missing start
     * is the user's position, once it is known.
     */
    public void openRouting(MapPos from, String fromName, MapPos to, String toName) {
        MapPos here = getMapFragment().getLocationProvider().getCurrentPosition();
        if (from == null && here != null && SettingsActivity.getRoutingFromMyLocation(this)) {
            from = here;
            fromName = getString(R.string.your_location);
        }
        Intent intent = new Intent(this, RoutingActivity.class);
        if (from != null) {
            intent.putExtra("FROM", fromName);
            intent.putExtra("FROM_X", from.getX());
            intent.putExtra("FROM_Y", from.getY());
        }
        if (to != null) {
            intent.putExtra("TO", toName);
            intent.putExtra("TO_X", to.getX());
            intent.putExtra("TO_Y", to.getY());
        }
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Steps of the route picked on the map: 0 and 1 while its ends are chosen, 2 when both are,
     * 3 when its routes have arrived. Both ends start the search; the routes open the route list.
     */
    public void showRoutingPanel(int step, List<List<RouteSegment>> routes) {
        if (step == 2)
            searchRoute();
        else if (step == 3 && routes != null)
            ActivityNavigator.openRoutingResult(this, 0);
    }

    /**
     * Searches the route between the picked ends again, for the routing type and options now
     * stored.
     */
    public void searchRoute() {
        getMapFragment().calculateRoute();
    }
}
