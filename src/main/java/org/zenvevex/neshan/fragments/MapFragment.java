/*
 * Runs the map screen. It builds the map view and its controls, wires their listeners, and binds
 * the view to the shared layer manager from LayerController. That manager keys overlays by name,
 * such as "result", "__marker" or "__routing_lines", and a name is replaced by removing it before
 * adding the new source. Lifecycle calls come in pairs: onStart adds the point layer and onStop
 * removes it, while onResume starts location tracking, the orientation sensor and ping polling,
 * and onPause stops them. Map taps, long presses and touches drive route picking, result dismissal
 * and the compass button, and sensor readings turn the map in tilt mode. Public methods draw
 * search, POI, route and intent results into resultSource or named layers, and hand details,
 * panels and routing to MainActivity.
 */
package org.zenvevex.neshan.fragments;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.zenvevex.map.android.view.MapView;
import org.zenvevex.map.overlay.LabeledMarker;
import org.zenvevex.map.overlay.OverlayItem;
import org.zenvevex.map.overlay.OverlaySource;
import org.zenvevex.map.util.BitmapConverter;
import org.zenvevex.neshan.activities.MainActivity;
import org.zenvevex.neshan.activities.drawers.SettingsActivity;
import org.zenvevex.neshan.helper.DensityUtils;
import org.zenvevex.neshan.helper.MapLayers;
import org.zenvevex.neshan.helper.StringUtils;
import org.zenvevex.neshan.helpers.ActivityNavigator;
import org.zenvevex.neshan.map.LayerResources;
import org.zenvevex.neshan.map.layers.BaseLayer;
import org.zenvevex.neshan.map.layers.LayerController;
import org.zenvevex.neshan.map.layers.LayerManager;
import org.zenvevex.neshan.map.layers.RoutingLayer;
import org.zenvevex.neshan.map.layers.UserLayer;
import org.zenvevex.neshan.map.layers.ZoomMarkerController;
import org.zenvevex.neshan.map.layers2.MapLayer;
import org.zenvevex.neshan.map.nodes.BusNode;
import org.zenvevex.neshan.map.nodes.POINode;
import org.zenvevex.neshan.map.nodes.TaxiNode;
import org.zenvevex.neshan.routing.route.RouteRequester;
import org.zenvevex.neshan.routing.route.RouteSegment;
import org.zenvevex.neshan.tools.GeoModel;
import org.zenvevex.neshan.tools.LocationTracker;
import org.zenvevex.neshan.tools.api.ApiFactory;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex.neshan.widget.BottomSheetLayout.BottomSheetLayout;
import org.zenvevex7.core.MapBounds;
import org.zenvevex7.core.MapPos;
import org.zenvevex7.core.ScreenBounds;
import org.zenvevex7.core.ScreenPos;
import org.zenvevex7.datasources.LocalVectorDataSource;
import org.zenvevex7.layers.Layer;
import org.zenvevex7.layers.VectorLayer;
import org.zenvevex7.projections.Projection;
import org.zenvevex7.styles.MarkerStyle;
import org.zenvevex7.styles.MarkerStyleBuilder;
import org.zenvevex7.styles.PointStyle;
import org.zenvevex7.styles.PointStyleBuilder;
import org.zenvevex7.utils.BitmapUtils;
import org.zenvevex7.vectorelements.Marker;
import org.zenvevex7.vectorelements.Point;
import org.zenvevex7.vectorelements.Polygon;
import org.zenvevex7.vectorelements.VectorElement;

public class MapFragment extends Fragment implements SensorEventListener, View.OnClickListener {
    private ImageView zoomInImageView;
    private ImageView zoomOutImageView;
    private ImageView pingImageView;
    private ImageView nearImageView;
    private ImageView gpsImageView;
    private ImageView showLayerImageView;
    private ImageView mapRotationImageView;
    private FrameLayout zoomBarFrameLayout;
    private MapView mapView;
    private SensorManager sensorManager;
    private LocationTracker locationProvider;
    private LayerManager mapStateManager;
    private TextView copyrightText;
    private Typeface typeface;
    /**
     * Vector layer for point elements. It is created anew in each onStart and removed in onStop,
     * and the location marker controller draws into it.
     */
    private VectorLayer pointLayer;
    private Snackbar snackbar;
    /**
     * Shared source for search and POI results, registered under the layer name "result". It stays
     * null until clearResults first runs ensureResultSource, so getResultSource can return null
     * before that.
     */
    private BaseLayer resultSource;
    /**
     * The node showNode showed last, which stays selected until another is shown.
     */
    private POINode selectedNode;
    /**
     * Routing type last read from preferences. It starts empty, so the first checkRoutingType call
     * always sees a change and clears the drawn route.
     */
    private String routingType = "";
    /**
     * Layers recorded by addUserLayer. removeUserLayers takes them off the map but keeps them in
     * this list.
     */
    private List<Layer> userLayers;
    /**
     * Non-null only while a route is picked on the map or its routes are shown. It holds the A and
     * B end markers, and whether it is null decides if taps pick ends and if long presses are
     * handled.
     */
    private RoutingLayer routePoints;

    /**
     * Rotation in degrees last given to the compass button by the sensor path. The next sensor
     * animation of the button starts from it.
     */
    private float mapRotation = 0;
    /**
     * Timer behind the ping icon polling. It is non-null only between startPingPolling and
     * onPause.
     */
    private Timer pingTimer;

    /**
     * Which end the next picking tap places: 0 for A, 1 for B. It flips after each tap and
     * stopRoutePicking resets it.
     */
    private int routePointIndex = 0;
    /**
     * Buffer of raw azimuth readings. onSensorChanged averages it once it holds two, then empties
     * it.
     */
    private ArrayList<Float> sensorReadings;

    /**
     * Tap handler for route picking, called first by the map's tap listener. It returns true only
     * when it placed a marker, and then the rest of the tap handling is skipped.
     */
    private final MapView.OnMapClickListener routeMarkerListener = new MapView.OnMapClickListener() {
        @Override
        public boolean onMapClick(MapPos e, MapView view) {
            // Picking works only after startRoutePicking has created the layer. A tap after both
            // ends are placed is ignored here.
            if (routePoints != null && routePoints.getCount() < 2) {
                // Index 0 gives the A icon and index 1 the B icon, both at size 40.
                MarkerStyle selected = routePointIndex == 1 ? LayerResources.createMarkerStyle(getResources(), R.drawable.ic_routing_b, 40) : LayerResources.createMarkerStyle(getResources(), R.drawable.ic_routing_a, 40);
                LabeledMarker marker = new LabeledMarker(e, selected);
                // "AB" meta data is 1 for A and 2 for B, because it uses the index before the
                // flip.
                marker.putMetaData("AB", routePointIndex + 1);
                routePoints.addMarker(marker);
                // Trace: the first tap places A at index 0 and flips the index to 1; the second
                // places B and flips it back to 0.
                routePointIndex = 1 - routePointIndex;
                // The panel state is picked on the UI thread from the flipped index and the layer
                // count. After A the index is 1 and the panel opens in state 1; once two markers
                // are counted it opens in state 2.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // when a marker is added, display the routing side menu
                        if (routePointIndex == 0 && routePoints.getCount() < 2)
                            ((MainActivity) getActivity()).showRoutingPanel(0, null);
                        else if (routePointIndex == 1 && routePoints.getCount() < 2)
                            ((MainActivity) getActivity()).showRoutingPanel(1, null);
                        else if (routePoints.getCount() == 2)
                            ((MainActivity) getActivity()).showRoutingPanel(2, null);
                    }
                });
                return true;
            }
            return false;
        }
    };
    /**
     * Latest tracked position in map coordinates. The nearby button needs it and shows a toast
     * while it is null.
     */
    private MapPos lastPosition = null;
    /**
     * True until the first location arrives, so that fix centers the map. handleIntent clears it
     * so the point being shown is not pulled away from.
     */
    private boolean firstFix = true;
    /**
     * Set by the GPS button and cleared by any touch on the map. While it is set, every location
     * update recenters the map.
     */
    private boolean followUser = false;
    /**
     * Rotation in degrees last applied to the map or shown on the compass button. The touch,
     * sensor and reset paths all start their animation from it.
     */
    private float currentRotation;
    /**
     * When true, orientation readings turn the map. It becomes true 600 ms after the compass
     * button tilts an unrotated map, and the next press clears it.
     */
    private boolean tiltMode = false;


    /**
     * Inflates the layout, finds the controls, sets the watermark at half scale, registers the map
     * listeners and binds the view to the layer manager of this activity's LayerController.
     * setupMapListeners must run after mapView is found, because it registers on that view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_map, container, false);
        initViews(rootView);


        mapView = (MapView) rootView.findViewById(R.id.map);

        Bitmap waterMarkAndroidBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.water_mark_zenvevex);
        mapView.getOptions().setWatermarkBitmap(BitmapUtils.createBitmapFromAndroidBitmap(waterMarkAndroidBitmap));
        mapView.getOptions().setWatermarkScale(0.5f);

        setupMapListeners();
        // The layer manager comes from the LayerController singleton. It is bound to this map view
        // here and bound again in onResume.
        mapStateManager = LayerController.getInstance(((MainActivity) getActivity())).getLayers();
        mapStateManager.setMapView(mapView);

        sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        sensorReadings = new ArrayList<>();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The map view is looked up again through the activity and rebound, so the manager draws
        // into the view that is shown now.
        mapView = (MapView) getActivity().findViewById(R.id.map);
        mapStateManager.setMapView(mapView);
        startLocationTracking();

        // Orientation readings arrive as fast as the device allows, and onPause unregisters this
        // listener.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_FASTEST);

        // zoom
        if (SettingsActivity.getZoom(getActivity()))
            zoomBarFrameLayout.setVisibility(View.VISIBLE);
        else
            zoomBarFrameLayout.setVisibility(View.INVISIBLE);

        // With connectivity checks off, the ping icon stays hidden and no timer is started.
        if (SettingsActivity.getServerConnectivity(getActivity()))
            startPingPolling();
        else pingImageView.setVisibility(View.INVISIBLE);

        // Layer visibility is refreshed last, once the manager holds the current map view.
        mapStateManager.updateVisibleLayers();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The point layer handles only Point elements, opening the location view at the point's
        // center on the UI thread. Other elements return false and are left unhandled.
        pointLayer = new VectorLayer(new BaseLayer() {
            @Override
            public boolean onElementClicked(final VectorElement element) {
                if (element instanceof Point) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((MainActivity) getActivity()).showLocation(element.getGeometry().getCenterPos());
                        }
                    });
                    return true;
                }
                return false;
            }
        });
        mapView.getLayers().add(pointLayer);
        // A new marker controller is made for each new point layer, so the location marker draws
        // into the layer just added.
        locationMarker = new ZoomMarkerController(getActivity(), pointLayer);

    }

    @Override
    public void onStop() {
        mapView.getLayers().remove(pointLayer);
        super.onStop();
    }

    /**
     * Dispatches the control buttons by view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pingImageView:
                ActivityNavigator.startPingService(getActivity());
                // After the ping service is started, a non-zero "ping_time" in the "NESHAN"
                // preferences shows the no-ping toast.
                SharedPreferences sp = getActivity().getSharedPreferences("NESHAN", Context.MODE_PRIVATE);
                long pingTime = Long.valueOf(sp.getLong("ping_time", 0));
                if (pingTime != 0)
                    Toast.makeText(getActivity(), getString(R.string.no_ping), Toast.LENGTH_LONG).show();
                break;
            case R.id.showLayerImageView:
                ((MainActivity) getActivity()).showLayers();
                break;
            case R.id.gpsImageView:
                // refresh is called in the same click, whatever the permission answer turns out to
                // be. Its boolean picks the searching toast or the disabled toast.
                requestLocationPermission();

                if (locationProvider.refresh()) {
                    ((MainActivity) getActivity()).setLocationSearching(true);
                    Toast.makeText(getActivity(), R.string.location_searching, Toast.LENGTH_SHORT).show();
                } else
                    Toast.makeText(getActivity(), R.string.location_disabled, Toast.LENGTH_SHORT).show();

                // From here on, each location update recenters the map until the user touches it.
                followUser = true;
                break;
            case R.id.zoomInImageView:
                // Zoom steps are 1.5 levels, animated over 0.4 seconds.
                mapView.zoom(1.5f, 0.4f);
                break;
            case R.id.zoomOutImageView:
                mapView.zoom(-1.5f, 0.4f);
                break;
            case R.id.nearImageView:
                if (lastPosition != null)
                    ((MainActivity) getActivity()).showNearby(lastPosition);
                else
                    Toast.makeText(getContext(), "موقعیت پیدا نشد ", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * On API 23 and later, it asks for fine location only when neither fine nor coarse location is
     * granted, using request code 1. Earlier versions ask nothing here.
     */
    public void requestLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            }
        }
    }

    /**
     * Averages each pair of azimuth readings into one bearing for the location marker. In tilt
     * mode it also turns the compass button and the map. Example: readings 350 and 352 give a sum
     * of 702 and a bearing of 351, so mapRotation becomes -351, or -441 on a display rotated one
     * quarter turn.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Each reading is rounded to whole degrees before averaging.
        float azimuth = (float) Math.round(event.values[0]) - 0;
        float lastReading;
        sensorReadings.add(azimuth);
        // The first reading of each pair is only stored.
        if (sensorReadings.size() < 2)
            return;

        float sum = 0;
        for (int i = 0; i < sensorReadings.size(); i++)
            sum += sensorReadings.get(i);
        // Dividing by 2 gives the mean, because the list holds exactly two readings at this point.
        lastReading = (sum / 2);
        sensorReadings.clear();

        locationMarker.setBearing(lastReading);
        if (tiltMode) {
            // The button turns from the previous mapRotation to the negated bearing over 210 ms,
            // pivoting on its center.
            RotateAnimation rotatingButtonAnimation = new RotateAnimation(mapRotation, -lastReading,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotatingButtonAnimation.setDuration(210);
            mapRotationImageView.startAnimation(rotatingButtonAnimation);
            mapRotation = -lastReading;

            // Display rotation index 1, 2 or 3 shifts the map rotation by -90, 180 or 90 degrees.
            // Index 0 adds nothing.
            switch (getScreenOrientation()) {
                case 1:
                    mapRotation += -90;
                    break;

                case 2:
                    mapRotation += 180;
                    break;

                case 3:
                    mapRotation += 90;
                    break;

                default:
                    break;
            }

            // A change over 10 degrees, say from 40 to 55, is animated over 210 ms. A smaller one,
            // such as 40 to 45, is applied at once, and either way the result is stored for the
            // next comparison.
            if (Math.abs(currentRotation - mapRotation) > 10) {
                mapView.setMapRotation(mapRotation, 210);
            } else {
                mapView.setMapRotation(mapRotation, 0);
            }

            currentRotation = mapRotation;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onPause() {
        // Undoes onResume: it unregisters the sensor listener, resets the tracker, and cancels and
        // clears the ping timer so the next onResume starts a fresh one. The layer manager then
        // refreshes all layers.
        sensorManager.unregisterListener(this);
        stopLocationProvider();
        if (pingTimer != null) {
            pingTimer.cancel();
            pingTimer = null;
        }
        mapStateManager.refreshAll();
        super.onPause();
    }

    private void initViews(View rootView) {
        // The font loaded here is used later to style snackbar text and action.
        typeface = Typeface.createFromAsset(getActivity().getAssets(), getResources().getString(R.string.font_path));
        zoomInImageView = (ImageView) rootView.findViewById(R.id.zoomInImageView);
        zoomOutImageView = (ImageView) rootView.findViewById(R.id.zoomOutImageView);
        pingImageView = (ImageView) rootView.findViewById(R.id.pingImageView);
        gpsImageView = (ImageView) rootView.findViewById(R.id.gpsImageView);
        nearImageView = (ImageView) rootView.findViewById(R.id.nearImageView);
        showLayerImageView = (ImageView) rootView.findViewById(R.id.showLayerImageView);
        copyrightText = (TextView) rootView.findViewById(R.id.tvCopyright);
        zoomBarFrameLayout = (FrameLayout) rootView.findViewById(R.id.zoomBarFrameLayout);
        int themeColor = getContext().getResources().getColor(R.color.theme_color);
        zoomInImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_ATOP);
        zoomOutImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_ATOP);
        pingImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_ATOP);
        gpsImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_ATOP);
        nearImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_ATOP);
        showLayerImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_ATOP);

        // OnClickListener
        zoomInImageView.setOnClickListener(this);
        zoomOutImageView.setOnClickListener(this);
        pingImageView.setOnClickListener(this);
        gpsImageView.setOnClickListener(this);
        nearImageView.setOnClickListener(this);
        showLayerImageView.setOnClickListener(this);

        showLayerImageView.setVisibility(View.GONE);

        mapRotationImageView = (ImageView) rootView.findViewById(R.id.map_rotation);

        // The compass button has three outcomes. In tilt mode it makes the map rotatable, leaves
        // tilt mode and turns the map back to north. On an unrotated map it tilts to 50 degrees
        // over 0.6 s and enters tilt mode 600 ms later. On a rotated map it turns the map back to
        // north.
        mapRotationImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // user rotation completely
                if (tiltMode) {
                    mapView.getOptions().setRotatable(true);
                    tiltMode = false;
                } else {
                    if (mapView.getMapRotation() == 0) {
                        mapView.setTilt(50, 0.6f);
                        // The 600 ms delay matches the 0.6 s tilt, so sensor-driven rotation
                        // begins only after the tilt ends. The Handler posts to the thread that
                        // runs this click.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Log.e("run", "hereeee!!!");
                                tiltMode = true;
                            }
                        }, 600);
                        return;
                    }
                }

                // The start angle is brought into -180..180 so the turn takes the short way: 270
                // becomes -90 and turns 90 degrees to north, not 270. The end angle is 0 in both
                // branches.
                float endRotation;
                if (currentRotation > 180) {
                    currentRotation = currentRotation - 360;
                    endRotation = 0;
                } else {
                    if (currentRotation < -180)
                        currentRotation = currentRotation + 360;
                    endRotation = 0;
                }


                // The button animation keeps its final state. A ValueAnimator drives the map
                // rotation through the same angles over the same second.
                RotateAnimation rotatingButtonAnimation = new RotateAnimation(currentRotation, endRotation,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotatingButtonAnimation.setDuration(1000);
                rotatingButtonAnimation.setFillAfter(true);

                ValueAnimator valueAnimator = ValueAnimator.ofFloat(currentRotation, endRotation);
                valueAnimator.setDuration(1000);
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        Float value = (Float) animation.getAnimatedValue();
                        mapView.setMapRotation(value, 0);
                    }
                });
                valueAnimator.start();

                mapRotationImageView.startAnimation(rotatingButtonAnimation);
                // The map is animated to 0, which is north. The stored rotation is
                // therefore reset to 0 for the next touch or sensor update.
                currentRotation = 0;
            }
        });

        userLayers = new ArrayList<>();
    }

    /**
     * Only records the layer; nothing is added to the map here.
     */
    public void addUserLayer(Layer layer) {
        userLayers.add(layer);
    }

    /**
     * Removes each recorded layer from the map. The list is not cleared, so a second call removes
     * the same layers again.
     */
    public void removeUserLayers() {
        for (Layer layer : userLayers)
            mapView.getLayers().remove(layer);
    }

    /**
     * Sets up the common click listeners for the map view for both the views.
     */
    private void setupMapListeners() {
        // When the host is a MainActivity, it gets this map view before MapLayers configures it.
        if (getActivity() instanceof MainActivity)
            ((MainActivity) getActivity()).setMapView(mapView);
        MapLayers.configureView(getActivity(), mapView);

        // map long click handler
        mapView.setOnLongPressListener(new MapView.OnMapClickListener() {
            @Override
            public boolean onMapClick(final MapPos e, MapView view) {
                // A long press clears results and shows the pressed location, but only while no
                // route is picked on the map.
                if (routePoints == null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // when a new longClick happens, we need to clear all previous results
                            ((MainActivity) getActivity()).clearResults();
                            ((MainActivity) getActivity()).showLocation(e);
                        }
                    });
                    return true;
                }
                return false;
            }
        });

        // map tap listener
        mapView.setOnTapListener(new MapView.OnMapClickListener() {
            @Override
            public boolean onMapClick(MapPos e, MapView view) {
                // The ends of a route being picked on the map take the tap first.
                if (routeMarkerListener.onMapClick(e, view))
                    return true;
                // Taps that route picking does not take go to handleTap, and the listener still
                // returns false.
                handleTap();
                return false;
            }

            // Acts only while the bottom sheet is preparing. A raised peek index drops back to 0;
            // otherwise results are cleared and the sheet is dismissed, with the sheet changes
            // posted to the UI thread.
            void handleTap() {
                final BottomSheetLayout sheet = ((MainActivity) getActivity()).getBottomSheet();
                if (sheet.isPreparing()) {
                    if (sheet.getPeekActiveIndex() > 0) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                sheet.setPeekActiveIndex(0);
                            }
                        });
                    } else {
                        // a tap on the map clears all previous results
                        ((MainActivity) getActivity()).clearResults();
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                sheet.dismiss();
                            }
                        });
                    }
                }
            }
        });

        // OnTouchListender for map rotation animation:
        mapView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch ends user following. The compass button jumps, without animation, to
                // the map's current rotation, and returning false leaves the touch to the map.
                followUser = false;
                float endMapRotation = mapView.getMapRotation();
                RotateAnimation rotatingButtonAnimation = new RotateAnimation(currentRotation, endMapRotation,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotatingButtonAnimation.setDuration(0);
                rotatingButtonAnimation.setFillAfter(true);
                mapRotationImageView.startAnimation(rotatingButtonAnimation);
                currentRotation = endMapRotation;
                return false;
            }
        });

        // On each map move the location marker gets the current zoom. The parameter shadows the
        // mapView field.
        mapView.setOnMapMovedListener(new MapView.OnMapMovedListener() {
            @Override
            public void onMapMoved(MapView mapView) {
                if (locationMarker != null && mapView != null)
                    locationMarker.setZoom(mapView.getZoom());
            }
        });
    }

    /**
     * Replaces the single "__marker" layer with one marker at the position, size 36, kept visible
     * when overlapped.
     */
    public void showMarker(MapPos mapPos) {
        mapStateManager.removeLayer("__marker", false);
        OverlaySource results = new OverlaySource(MapView.projection);
        final MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();
        markerStyleBuilder.setSize(36);
        markerStyleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(BitmapConverter.drawableToBitmap(getResources().getDrawable(R.drawable.ic_marker))));
        markerStyleBuilder.setHideIfOverlapped(false);
        results.add(new Marker(mapPos, markerStyleBuilder.buildStyle()));
        mapStateManager.addSourceLayer(results, "__marker", false);
    }

    public void removeMarker() {
        getMapStateManager().removeLayer("__marker", false);
    }

    /**
     * Replaces "__accuracy" with a polygon that MapLayers buffers around the position by the
     * accuracy value.
     */
    public void showAccuracyCircle(MapPos mapPos, int accuracy) {
        mapStateManager.removeLayer("__accuracy", false);
        final Polygon elements = MapLayers.createPolygon(0x99FFBA7A, MapLayers.pointBufferVertices(mapPos, accuracy));
        OverlaySource results = new OverlaySource(MapView.projection);
        results.add(elements);
        mapStateManager.addSourceLayer(results, "__accuracy", false);
    }

    public void removeAccuracyCircle() {
        getMapStateManager().removeLayer("__accuracy", false);
    }

    /**
     * While picking, it rebuilds the end markers with the current context; otherwise it does
     * nothing.
     */
    public void notifyRoutingContext() {
        if (routePoints != null)
            routePoints.rebuildMarkers(getContext());
    }

    /**
     * Starts a route picked on the map, once: the next two taps set its ends, A and B.
     */
    public void startRoutePicking() {
        if (routePoints != null)
            return;
        routePoints = new RoutingLayer(MapView.projection);
        // The end markers live under "__routing_ends", which stopRoutePicking removes.
        mapStateManager.addSourceLayer(routePoints, "__routing_ends", false);
    }

    /**
     * Whether a route is being picked on the map, or the routes of a picked one are drawn.
     */
    public boolean isRoutePicking() {
        return routePoints != null;
    }

    /**
     * Ends a route picked on the map: its ends and the routes drawn between them are cleared, and
     * the vehicle button starts a new one.
     */
    public void stopRoutePicking() {
        mapStateManager.removeLayer("__routing_ends", false);
        routePoints = null;
        routePointIndex = 0;
        clearRoutingLayers();
    }

    private void stopLocationProvider() {
        // Tracking is stopped through the tracker's static reset, not through the instance held in
        // locationProvider.
        LocationTracker.reset();
    }


    /**
     * Every 5 seconds, starting at once, the timer thread reads "ping_state" from the "NESHAN"
     * preferences. It hides the ping icon when the value is "online" and shows it otherwise,
     * posting the change to the UI thread. After detachment each run returns early, and the timer
     * keeps firing until onPause cancels it.
     */
    private void startPingPolling() {
        pingTimer = new Timer();
        pingTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (!isAdded())
                    return;
                if (getActivity() == null)
                    return;

                SharedPreferences sp = getActivity().getSharedPreferences("NESHAN", Context.MODE_PRIVATE);
                String pingState = sp.getString("ping_state", "");

                if (pingState.equals("online"))
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pingImageView.setVisibility(View.INVISIBLE);
                        }
                    });
                else
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pingImageView.setVisibility(View.VISIBLE);
                        }
                    });
            }
        }, 0, 5 * 1000);
    }

    public void showMapItem(MapLayer item, boolean enabled) {
        // Turns a map layer on or off through the LayerController of this activity.
        LayerController.getInstance((MainActivity) getActivity()).toggleLayer(item, enabled);
    }

    /**
     * Opens the details for the item's id on the UI thread. The method is synchronized on this
     * fragment.
     */
    public synchronized void showPoi(final OverlayItem pointRow) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity) getActivity()).showPoi(pointRow.getId());
            }
        });
    }

    /**
     * Needs both ends picked; otherwise it shows a toast and returns. On success the first route
     * is drawn and the routing panel opens in state 3 with all routes, so the callback expects at
     * least one route. Errors show a toast on the UI thread, and any exception there is only
     * printed.
     */
    public void calculateRoute() {
        if (routePoints == null || routePoints.getCount() != 2) {
            Toast.makeText(getContext(), R.string.select_source_destination, Toast.LENGTH_LONG).show();
            return;
        }
        MapPos from = routePoints.getPointA();
        MapPos to = routePoints.getPointB();

        new RouteRequester(getActivity()).findRoute(from, to, new RouteRequester.RouteCallback() {
            @Override
            public void onRoutesReady(List<List<RouteSegment>> routes) {
                // The fragment may be detached by the time the callback runs, so this check comes
                // before any use of the activity.
                if (!isAdded() || getActivity() == null)
                    return;
                showRoute(routes.get(0));
                ((MainActivity) getActivity()).showRoutingPanel(3, routes);
            }

            @Override
            public void onError() {
                try {
                    if (!isAdded() || getActivity() == null)
                        return;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(), R.string.error_in_routing, Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Gathers the markers and lines of every segment, skipping null parts, into two sources. These
     * replace the "__routing_point" and "__routing_lines" layers, and the lines go through
     * addSourceLayerLegacy.
     */
    public void showRoute(List<RouteSegment> segments) {
        OverlaySource routeVectors = new OverlaySource(MapView.projection);
        OverlaySource markers = new OverlaySource(MapView.projection);
        for (RouteSegment segment : segments) {
            if (segment.getMarkers() != null)
                for (Marker marker : segment.getMarkers()) {
                    markers.add(marker);
                }
            if (segment.getLine() != null)
                routeVectors.add(segment.getLine());
        }
        mapStateManager.removeLayer("__routing_point", false);
        mapStateManager.removeLayer("__routing_lines", false);
        mapStateManager.addSourceLayer(markers, "__routing_point", false);
        mapStateManager.addSourceLayerLegacy(routeVectors, "__routing_lines", false);
    }

    public void centerOn(MapPos location) {
        // Moves to the location three zoom levels closer than the current zoom, over 0.8 s.
        mapView.moveTo(location, mapView.getZoom() + 3f, 0.8f);
    }

    public void checkRoutingType() {
        // Reads "routing_type", defaulting to "ROUTING_TYPE_BUS". The drawn route is cleared only
        // when the type differs from the last one read.
        SharedPreferences sp = getActivity().getSharedPreferences("NESHAN", Context.MODE_PRIVATE);
        String newRoutingType = sp.getString("routing_type", "ROUTING_TYPE_BUS");
        if (!newRoutingType.equals(routingType)) {
            routingType = newRoutingType;
            clearRoutingLayers();
        }
    }

    /**
     * Removes the drawn route lines and markers but keeps the picked ends under "__routing_ends".
     */
    private void clearRoutingLayers() {
        mapStateManager.removeLayer("__routing_lines", false);
        mapStateManager.removeLayer("__routing_point", false);
    }

    /**
     * Removes the "result" layer and dismisses any snackbar. Unlike clearResults, it leaves
     * resultSource's contents in place.
     */
    public void clearResult() {
        mapStateManager.removeLayer("result", false);
        if (snackbar != null)
            snackbar.dismiss();
    }

    /**
     * Dismisses the snackbar, if one is shown, and leaves the results on the map.
     */
    public void dismissSnackbar() {
        if (snackbar != null)
            snackbar.dismiss();
    }

    private long startTime;
    /**
     * Controller for the user's location marker. It stays null until the first onStart, which is
     * why the map-moved listener checks it.
     */
    private ZoomMarkerController locationMarker;

    /**
     * Start receiving locations from {@link LocationTracker} and display them on the map
     */
    private void startLocationTracking() {
        startTime = System.currentTimeMillis();
        Projection projection = MapView.projection;
        this.locationProvider = LocationTracker.getInstance(getActivity(), projection);
        this.locationProvider.addListener(new LocationTracker.LocationCallback() {
            @Override
            public boolean onLocation(Location androidLocation, MapPos location) {
                // The first fix, or any fix while following, recenters the map over 0.5 s at zoom
                // 16 or the current zoom, whichever is higher. Current zoom 12 gives 16; current
                // zoom 18 stays 18.
                if (firstFix || followUser) {
                    mapView.moveTo(location, Math.max(16f, mapView.getZoom()), 0.5f);
                }

                lastPosition = location;
                firstFix = false;
                // The marker gets the position, the fix accuracy and the zoom before the
                // attachment check, so it updates even when the UI steps below are skipped.
                locationMarker.setLocation(location, androidLocation.getAccuracy(), mapView.getZoom(), true);

                // The callback returns false on both paths. The nearby button becomes visible on
                // the UI thread once a location is known.
                if (!isAdded() || getActivity() == null)
                    return false;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        nearImageView.setVisibility(View.VISIBLE);
                    }
                });
                ((MainActivity) getActivity()).onLocationUpdated();
                return false;
            }
        });
        this.locationProvider.start();
    }


    public LocationTracker getLocationProvider() {
        // Null until the first onResume starts tracking.
        return locationProvider;
    }

    private int getScreenOrientation()
    {
        // Returns the default display's rotation index through the deprecated getOrientation.
        // onSensorChanged maps indexes 1, 2 and 3 to quarter-turn offsets.
        Display rotation = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        return rotation.getOrientation();
    }

    public void clearSelection() {
        mapStateManager.hideLayers(true);
    }

    public ImageView getNearImageView() {
        return nearImageView;
    }

    public ImageView getGpsImageView() {
        return gpsImageView;
    }

    /**
     * Waits 1.5 seconds, then resolves the intent through GeoModel. Without a first position it
     * shows a toast, and direction mode opens routing only when both positions exist. Otherwise
     * the index decides what is shown: in point mode 0 means the stored point nearest position A,
     * and a non-zero index is a server id mapped to a local POI id, or to 0 when unknown.
     */
    public void handleIntent(final Intent intent) {
        // so the map zoom doesn't override the point we want to see
        firstFix = false;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                new GeoModel(getActivity(), intent, new GeoModel.Callback() {
                    @Override
                    public void onResolved(final GeoModel model) {
                        if (model.hasPositionA()) {
                            if (model.mode == GeoModel.Mode.direction) {
                                if (model.hasBothPositions())
                                    ((MainActivity) getActivity()).openRouting(model.positionB, model.titleB, model.positionA, model.titleA);
                                else
                                    Toast.makeText(getActivity(), "مکان مورد نظر خارج از محدوده است", Toast.LENGTH_SHORT).show();
                            } else {
                                if (model.index == 0 && model.mode == GeoModel.Mode.point) {
                                    model.index = findNearestPointId(model.positionA);
                                } else if (model.index != 0) {
                                    POINode point = LayerResources.getPoiByServerId(getActivity(), model.index);
                                    if (point != null)
                                        model.index = point.getId();
                                    else
                                        model.index = 0;
                                }
                                // A non-zero id gets a result marker and its details; 0 shows the
                                // bare location. Either way the map then moves to position A at
                                // zoom 17.5.
                                if (model.index != 0) {
                                    showResultMarker(model.index);
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ((MainActivity) getActivity()).showPoi(model.index);
                                        }
                                    });
                                } else {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ((MainActivity) getActivity()).showLocation(model.positionA);
                                        }
                                    });
                                }
                                mapView.moveTo(model.positionA, 17.5f, 0.5f);
                            }
                        } else {
                            Toast.makeText(getActivity(), "مکان مورد نظر خارج از محدوده است", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }, 1500);
    }

    /**
     * Queries the points table for the row whose geometry meets a 5-unit buffer around pos,
     * nearest first, and returns its id. It returns 0 when nothing matches or a SQL error occurs,
     * and closes the result set and statement in finally.
     */
    private int findNearestPointId(MapPos pos) {
        int id = 0;
        PreparedStatement ps = null;
        ResultSet set = null;
        try {
            ps = ApiFactory.openDatabase(getContext()).prepareStatement(
                    "SELECT id FROM points WHERE ST_BUFFER(ST_GEOMFROMTEXT(?1),5) && GEOMETRY order by st_distance(ST_GEOMFROMTEXT(?1),GEOMETRY) LIMIT 1"
            );
            // Locale.UK makes %f print a dot as the decimal separator, which the WKT text needs
            // whatever the device locale is. Parameter ?1 is bound once and used twice in the
            // query.
            ps.setString(1, String.format(Locale.UK, "POINT(%f %f)", pos.getX(), pos.getY()));
            set = ps.executeQuery();
            if (set.next()) {
                id = set.getInt("id");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                if (set != null)
                    set.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            try {
                if (ps != null)
                    ps.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return id;
    }

    /**
     * Replaces "__RESULT" with a marker at the POI's position, using the POI's own icon at size
     * 30. Nothing happens when no POI has that id.
     */
    private void showResultMarker(int id) {
        POINode point = LayerResources.getPoiById(getActivity(), id);
        if (point != null) {
            mapStateManager.removeLayer("__RESULT", false);
            OverlaySource results = new OverlaySource(MapView.projection);
            final MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();
            markerStyleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(BitmapConverter.drawableToBitmap(LayerResources.loadIcon(getActivity(), point.getIconName()))));
            markerStyleBuilder.setSize(30);
            markerStyleBuilder.setHideIfOverlapped(false);
            results.add(new Marker(point.getPosition(), markerStyleBuilder.buildStyle()));
            mapStateManager.addSourceLayer(results, "__RESULT", false);
        }
    }

    /**
     * When clickable with a node, no snackbar appears. The node's exact class opens bus line, taxi
     * or POI details on the UI thread, and any other class opens nothing. Otherwise a shown
     * snackbar is replaced by an indefinite one whose action, when clickable, opens POI details,
     * with id -1 when node is null.
     */
    public void showSnackbar(String text, final POINode node, boolean clickable, final MapPos position) {
        if (clickable) {
            if (node != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (node.getClass() == BusNode.class) {
                            ((MainActivity) getActivity()).showBusLine(node.getId(), null, position);
                        } else if (node.getClass() == TaxiNode.class) {
                            ((MainActivity) getActivity()).showTaxi(node.getId(), null);
                        } else if (node.getClass() == POINode.class) {
                            ((MainActivity) getActivity()).showPoi(node.getId());
                        }
                    }
                });
                return;
            }
        }
        if (snackbar != null)
            snackbar.dismiss();
        snackbar = Snackbar.make(((MainActivity) getActivity()).getSnackbarContainer(),
                text, Snackbar.LENGTH_INDEFINITE);
        if (clickable) {
            snackbar.setAction(getString(R.string.details), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) getActivity()).showPoi((node == null) ? -1 : node.getId());
                }
            });
        }
        snackbar.setActionTextColor(getResources().getColor(R.color.theme_color));

        // The snackbar gets a white background, black text and the fragment's font on both text
        // and action.
        snackbar.getView().setBackgroundColor(Color.WHITE);
        View sbView = snackbar.getView();
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        Button button = (Button) sbView.findViewById(R.id.snackbar_action);
        textView.setTypeface(typeface);
        button.setTypeface(typeface);
        textView.setTextColor(Color.BLACK);

        snackbar.show();
    }

    /**
     * Shows the node as a clickable result with a snackbar, and leaves the current selection as it
     * is.
     */
    public void showNode(POINode node, MapPos position) {
        showPoiDetails(node, position, true);
    }

    /**
     * Shows the node on the map and selects it, so that a result list opens its details at the
     * next tap on its row; the node selected before is no longer selected.
     */
    public void showNode(POINode node) {
        if (selectedNode != null)
            selectedNode.setSelected(false);
        selectedNode = node;
        node.setSelected(true);
        showPoiDetails(node, null, false);
    }

    /**
     * Clears results, draws the node into resultSource, re-registers it as "result" and moves the
     * map. A snackbar appears only when isClickable, and it offers details only for a visible node
     * whose class is exactly POINode.
     */
    private void showPoiDetails(POINode node, MapPos position, boolean isClickable) {
        clearResults();
        if (node != null) {
            node.addToMap(getActivity(), resultSource);
            if (isClickable) {
                boolean hasMenu = node.isVisible();
                if (node.getClass() != POINode.class)
                    hasMenu = false;
                showSnackbar(node.getName(), node, hasMenu, position);
            }
            LayerManager layers = LayerController.getInstance((MainActivity) getActivity()).getLayers();
            layers.removeLayer("result", false);
            layers.addSourceLayer(resultSource, "result", false);
            // getOpacity supplies the target zoom: 0 becomes 15, values below 14 gain 1.5 (12
            // becomes 13.5), and others stay as they are.
            float zoom = node.getOpacity();
            if (zoom == 0f)
                zoom = 15f;
            else if (zoom < 14)
                zoom += 1.5f;

            // Bus and taxi nodes fit the whole extent of resultSource instead of centering on the
            // node. Other targets under 16 are used as is; from 16 up the map never zooms out, so
            // 17 with a current zoom of 18 stays at 18.
            if (node.getClass() == BusNode.class || node.getClass() == TaxiNode.class) {
                zoomToResults();
            } else {
                mapView.moveTo(node.getPosition(), (zoom < 16) ? zoom : Math.max(zoom, mapView.getZoom()), 0.5f);
            }
        }
    }

    public BaseLayer getResultSource() {
        return resultSource;
    }

    public void clearResults() {
        // Creates resultSource on first use, then empties it. The "result" layer stays registered.
        ensureResultSource();
        resultSource.removeAll();
    }

    /**
     * Fits the map to resultSource's data extent through a temporary source holding two points at
     * its corners. The fit keeps margins of 12 dp left and right, 32 dp at the top and 16 dp at
     * the bottom of the map view.
     */
    private void zoomToResults() {
        final PointStyle pointstyle = new PointStyleBuilder().buildStyle();
        LocalVectorDataSource source = new LocalVectorDataSource(MapView.projection);
        source.add(new Point(resultSource.getDataExtent().getMin(), pointstyle));
        source.add(new Point(resultSource.getDataExtent().getMax(), pointstyle));
        final MapBounds mapBounds = new MapBounds(source.getDataExtent().getMin(), source.getDataExtent().getMax());
        final ScreenBounds screenBounds = new ScreenBounds(
                new ScreenPos(DensityUtils.dpToPx(getContext(), 12), DensityUtils.dpToPx(getContext(), 32)),
                new ScreenPos(mapView.getWidth() - DensityUtils.dpToPx(getContext(), 12), mapView.getHeight() - DensityUtils.dpToPx(getContext(), 16)));
        mapView.moveToFitBounds(mapBounds, screenBounds, false, false, true, 0.5f);
    }

    /**
     * Every list entry must be a POINode, and the list must not be empty because the first entry
     * names the snackbar. The entries replace resultSource's contents, "result" is re-registered,
     * and the map fits their extent within the display minus 20 px at the sides and 70 px at top
     * and bottom.
     */
    public void showSearchResults(List<Object> list, String searchHint, boolean clickable) {
        clearResults();
        for (POINode node : (List<POINode>) (List<?>) (list)) {
            node.addToMap(getActivity(), resultSource);

        }
        LayerManager layers = LayerController.getInstance((MainActivity) getActivity()).getLayers();
        layers.removeLayer("result", false);
        layers.addSourceLayer(resultSource, "result", false);
        MapBounds bounds = new MapBounds(resultSource.getDataExtent().getMin(), resultSource.getDataExtent().getMax());
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        final ScreenBounds screenBounds = new ScreenBounds(
                new ScreenPos(20, 70),
                new ScreenPos(width - 20, height - 70));
        mapView.moveToFitBounds(bounds, screenBounds, true, 0.5f);

        String title = LayerResources.getLayerName(getActivity(), ((POINode) list.get(0)).getIconName());
        // An empty layer name falls back to the line names for taxi, bus and metro icons. Any
        // other icon keeps the empty title.
        if (title.isEmpty()) {
            switch (((POINode) list.get(0)).getIconName()) {
                case "taxi":
                    title = getString(R.string.taxiLine);
                    break;

                case "bus":
                    title = getString(R.string.busLine);
                    break;

                case "metro":
                    title = getString(R.string.metroLine);
                    break;

                default:
                    break;
            }
        }
        // The snackbar has no action. Its suffix is the "near" text for clickable calls and
        // searchHint otherwise.
        showSnackbar((clickable) ? title + " - " + getActivity().getString(R.string.near) : title + " - " + searchHint, null, false, null);
    }

    /**
     * The click handler reads "id" and "type" meta data, and only when both have text does it act.
     * A "point" opens that POI; a "bus_station" clears results and opens the station with a
     * POINode built at the element's center. Parse errors are printed, and every click is reported
     * as handled.
     */
    private void ensureResultSource() {
        if (resultSource == null)
            this.resultSource = new BaseLayer() {
                @Override
                public boolean onElementClicked(final VectorElement e) {
                    final String id = e.getMetaDataElement("id");
                    final String type = e.getMetaDataElement("type");
                    if (StringUtils.hasText(id) && StringUtils.hasText(type)) {
                        try {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        int intId = Integer.parseInt(id);
                                        switch (type) {
                                            case "point":
                                                ((MainActivity) getActivity()).showPoi(intId);
                                                break;
                                            case "bus_station":
                                                ((MainActivity) getActivity()).clearResults();
                                                ((MainActivity) getActivity()).showBusStation(intId, new POINode(0, e.getGeometry().getCenterPos(), "", "", "busstations", ""));
                                                break;
                                            default:
                                                break;
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    return true;
                }
            };
    }


    public void showUserLayer(int layerID) {
        // Id 0 means no layer. Any other id builds a UserLayer that replaces "__user_layer".
        if (layerID == 0)
            return;
        UserLayer userLayer = new UserLayer(getActivity(), layerID);
        mapStateManager.removeLayer("__user_layer", false);
        mapStateManager.addSourceLayer(userLayer, "__user_layer", false);
    }


    public LayerManager getMapStateManager() {
        return mapStateManager;
    }
}
