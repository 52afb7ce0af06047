package org.zenvevex.neshan.activities;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.lucene.queryParser.ParseException;
import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.map.android.view.MapView;
import org.zenvevex.map.geometry.GeoPoint;
import org.zenvevex.map.util.BitmapConverter;
import org.zenvevex.map.overlay.BaseLayer;
import org.zenvevex.neshan.AppConfig;
import org.zenvevex.neshan.helper.BitmapUtils2;
import org.zenvevex.neshan.helper.DensityUtils;
import org.zenvevex.neshan.helper.LocationUtils;
import org.zenvevex.neshan.helper.MapLayers;
import org.zenvevex.neshan.helper.StringUtils;
import org.zenvevex.neshan.helper.TypefaceManager;
import org.zenvevex.neshan.helper.ViewAnimator;
import org.zenvevex.neshan.helpers.ActivityNavigator;
import org.zenvevex.neshan.helpers.AppHelper;
import org.zenvevex.neshan.helpers.MessageDialog;
import org.zenvevex.neshan.helpers.RoadNameHelper;
import org.zenvevex.neshan.helpers.SearchHistory;
import org.zenvevex.neshan.map.layers.ZoomMarkerController;
import org.zenvevex.neshan.map.nodes.POINode;
import org.zenvevex.neshan.routing.directions.PointCache;
import org.zenvevex.neshan.routing.directions.PointData;
import org.zenvevex.neshan.routing.directions.Route;
import org.zenvevex.neshan.routing.directions.RouteCaptions;
import org.zenvevex.neshan.routing.directions.RouteSegment;
import org.zenvevex.neshan.routing.directions.RoutingOption;
import org.zenvevex.neshan.routing.directions.RoutingUtils;
import org.zenvevex.neshan.tools.GeoModel;
import org.zenvevex.neshan.tools.LocationTracker;
import org.zenvevex.neshan.tools.SourceType;
import org.zenvevex.neshan.tools.api.PointQueries;
import org.zenvevex.neshan.tools.c.ApiClient;
import org.zenvevex.neshan.tools.plugins.PluginManager;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex.neshan.ui.routing.SearchHistoryAdapter;
import org.zenvevex.neshan.zurich.search.PointSearcher;
import org.zenvevex7.core.MapBounds;
import org.zenvevex7.core.MapPos;
import org.zenvevex7.core.ScreenBounds;
import org.zenvevex7.core.ScreenPos;
import org.zenvevex7.datasources.LocalVectorDataSource;
import org.zenvevex7.layers.VectorLayer;
import org.zenvevex7.projections.Projection;
import org.zenvevex7.styles.MarkerStyle;
import org.zenvevex7.styles.MarkerStyleBuilder;
import org.zenvevex7.styles.PointStyle;
import org.zenvevex7.styles.PointStyleBuilder;
import org.zenvevex7.utils.BitmapUtils;
import org.zenvevex7.vectorelements.Marker;
import org.zenvevex7.vectorelements.Point;

/**
 * Implements SensorEventListener so that the orientation sensor registered in bindViews feeds
 * onSensorChanged, which turns the device heading into the bearing of the location marker while a
 * result or the choose-on-map screen is shown.
 */
public class RoutingActivity extends android.support.v7.app.AppCompatActivity implements SensorEventListener {

    private EditText etSearch;
    private ImageButton ibClearSearch;
    private Button btnSearch;
    private Button btnMyLocation;
    private Button btnChooseOnMap;
    private LinearLayout llBase;
    private RelativeLayout rlHistory;
    private TextView tvHistoryTitle;
    private ImageButton ibClearHistory;
    private LinearLayout llLoadedHistory;
    private LinearLayout llRoutingType;
    private View vGetTouch;
    private LinearLayout llBottomRouting;
    private RelativeLayout rlHeader;
    private RelativeLayout rlRoutingStatus;
    private RelativeLayout rlReRouting;
    private TextView tvRoutingStatus;
    private TextView tvRoutingStatusType;
    private ImageButton ibRoutingRight;
    private ImageButton ibRoutingLeft;
    private TextView tvFrom;
    private ImageButton ibFrom;
    private TextView tvTo;
    private ImageButton ibTo;
    private ImageButton ibSwap;
    private ImageButton ibSetting;
    private ImageButton ibSelectRoutingType;
    private ImageButton ibGPS;
    private ImageButton ibNavigate;
    private TextView tvReRouting;
    private TextView tvSearchSettingDetail;
    private LinearLayout llBottomChooseOnMap;
    private TextView tvLocationDetail;
    private TextView tvChooseOnMapMode;
    private ImageButton ibSelectChooseLocation;
    private ImageButton ibCancelChooseLocation;
    private ProgressBar pbLoadName;
    private RelativeLayout rlRoutingResult;
    private LinearLayout llRoutingResult;
    /**
     * Draws the current-location marker. It stays null until resetRouteLayers first runs, which
     * happens when a route result is shown, so the location listener and onSensorChanged do
     * nothing before the first result.
     */
    private ZoomMarkerController markerLayerHelper;
    /**
     * Layer and data source handed to markerLayerHelper; resetRouteLayers deletes both and builds
     * new ones each time it runs, so no reference to an old pair should be kept elsewhere.
     */
    private VectorLayer pointVectorLayer;
    private LocalVectorDataSource pointDataSource;
    /**
     * Last position reported by the location listener; the GPS button centres on it only when it
     * is non-null, so before any fix has arrived that button only turns following on.
     */
    private MapPos lastLocationPos;
    /**
     * While true, each location update recentres the map on the fix. The GPS button sets it and
     * any touch on the map clears it, so dragging the map ends following.
     */
    private boolean followLocation;
    private MapView map;
    private ImageView ivCompass;
    private ScrollView svCenter;
    private ImageView ivMarker;
    /**
     * Holds the A and B markers of the latest request; fitRouteToScreen widens the route bounds
     * with its extent so both endpoints stay in view with the route.
     */
    private BaseLayer endpointPointsLayer;
    private ScrollView svRoutingResult;

    /**
     * routing types shown in the UI
     */
    private List<RoutingOption> routingOptions;

    /**
     * the routing type that selected by user
     */
    private RoutingUtils.RoutingType routingType;

    /**
     * Every view that showOnly manages, filled once in initState. A view in this list that a state
     * does not name is hidden when that state is entered.
     */
    private ArrayList<View> animatedViews;
    /**
     * Blocks a second expand or collapse of the personal points section until shortAnimTime has
     * passed, so two height animations never run on the same view at once.
     */
    private boolean expandAnimating = false;
    private int shortAnimTime;
    /**
     * While true, the debounced text watcher does nothing and the clear button ignores clicks.
     * showDefaultState and SearchTask.onPreExecute set it; showSearchState and the end of a search
     * clear it.
     */
    private boolean searchMode = false;
    private TextView tvSearchHelp;
    private ListView lvSearch;
    private RelativeLayout rlSearchResult;
    private FrameLayout errorFrameLayout;
    private ImageView errorImageView;
    private TextView errorTextView;
    /**
     * Trimmed query length needed to start a search. With 3, "ab" switches to BeforeSearch (the
     * help text) and "abc" starts a SearchTask; an empty field goes back to Search.
     */
    private int minSearchLength = 3;
    /**
     * Debounce timer for typed text. Besides timing, a non-null value marks an active typing
     * session: SearchTask checks it before touching the UI, and setScreenState refuses Searching
     * and BeforeSearch while it is null.
     */
    private Timer searchTimer;
    /**
     * Holds the live search results shown in lvSearch; SearchTask clears it before a search and
     * appends each hit as it arrives.
     */
    private SearchHistoryAdapter historyAdapter;
    /**
     * Shared tracker started in bindViews. Its current position resolves "your location" endpoints
     * before each request and gives the distances shown in history rows and search results.
     */
    private LocationTracker locationProvider;
    private LinearLayout bottomDetailLayout;
    private LinearLayout bottomBaseLayout;
    /**
     * Screen size in pixels; the sheet's mid height is half its height, the max height all of it,
     * and drawEndpointMarkers uses the width and height for its fit bounds.
     */
    private DisplayMetrics displayMetrics;
    private FrameLayout flRoutingRight;
    private ImageView ivShadow;
    private ImageView ivRoutingStatusIcon;
    private SensorManager mSensorManager;
    private Typeface appFont;
    /**
     * Icon of the selected routing type; applySheetProgress puts it in the status header once the
     * sheet is more than halfway from collapsed to mid height, and a list icon otherwise.
     */
    private int routingTypeIconResId;
    /**
     * Map layer of the drawn route. It is removed before each new request and before each redraw,
     * so at most one route layer is on the map.
     */
    private VectorLayer routeLayer;
    private BaseLayer routePointsLayer;
    /**
     * Parsed response of the last successful request. getInstructions holds one segment list per
     * alternative route, indexed by selectedRouteNumber, and the extra holds the raw JSON passed
     * to the internal navigator.
     */
    private Route routingResult = null;
    /**
     * Collects orientation readings in pairs for onSensorChanged, which averages and clears them.
     */
    private ArrayList<Float> accels;
    /**
     * Last map rotation mirrored onto the compass image, in degrees; each compass animation starts
     * from this angle, and the compass click resets it to 0.
     */
    private float mapRotation;
    /**
     * Names the map centre while choosing on the map. showChooseOnMapState starts it; picking a
     * location, a state other than ChooseOnMap seen by updateFocusedLocation, or the 15 second
     * timer set by showOnly interrupts it.
     */
    private FocusWatcherThread focusWatcherThread;
    /**
     * Index of the alternative shown. fetchRoute resets it to 0 on each new result, and the next
     * and previous handlers keep it between 0 and the number of alternatives minus one.
     */
    private int selectedRouteNumber = 0;
    /**
     * Back stack of states with the most recent at index 0. setScreenState pushes onto it and sets
     * it to null when a route result or error appears; onBackPressed pops it.
     */
    private List<ScreenState> screenStateStack;
    /**
     * History entries last loaded by loadSearchHistory; showSearchState shows the history panel
     * only when this list is non-empty.
     */
    private ArrayList<PointCache> candidates;
    /**
     * Starts false and becomes true only at the end of a touch on the sheet header or its arrows;
     * route step rows ignore clicks while it is false, which includes the time a drag is in
     * progress.
     */
    private boolean sheetTouchEnabled;
    /**
     * Set by the first move of a sheet drag; an up event that follows no move is handled as a tap.
     */
    boolean dragging = false;
    /**
     * Direction of the last move in a sheet drag: down is set when the finger rose on screen (the
     * sheet grew) and up when it went lower; handleSheetTouch uses them to pick the snap state.
     */
    private boolean down;
    private boolean up;
    /**
     * Finger Y at the start of a sheet drag, in the touched view's own coordinates, as
     * MotionEvent.getY reports it.
     */
    private float dragStart;
    /**
     * Collapsed sheet height in pixels: 188 dp, or 220 dp while updateOptionsSummary shows a line
     * of chosen options. getCollapsedHeight returns it.
     */
    private int height;
    /**
     * Sheet height when the current touch began; the up handler compares it with the final height
     * to tell a drag from a tap.
     */
    private int dragStartHeight;
    /**
     * 8 dp in pixels; a touch that changes the sheet height by no more than this is treated as a
     * tap and the sheet returns to its current state's height.
     */
    private int dragThreshold;
    /**
     * This and the following sizes are pixels converted in bindViews from fixed dp values;
     * applySheetProgress blends between each pair as the sheet moves between collapsed and mid
     * height.
     */
    private int shadowHeight;
    private int iconPadStart;
    private int iconPadEnd;
    private int bottomBasePadding;
    private int routingButtonMinWidth;
    private int rTo_W;
    private int lTo_W;
    private int leftButtonPadding;
    /**
     * Position centerMapOn last centred on; a repeat call for the same position returns at once.
     * Map touches and sheet state changes clear it so that centring on the same point works again.
     */
    private MapPos focusedPos = null;
    private int bottomDetailOffset;
    /**
     * Map layer built from endpointPointsLayer; drawEndpointMarkers removes the previous one
     * before adding a new one, so only one pair of A and B markers is shown.
     */
    private VectorLayer endpointLayer = null;
    /**
     * Drives the compass click cycle: while false, a click on an unrotated map tilts it and sets
     * this flag after the tilt; while true, the next click enables rotation, clears the flag and
     * turns the map back to north.
     */
    private boolean canRotate = false;
    // set when the routing loading dialog is cancelled
    private boolean rloading;
    /**
     * Field that the next picked point fills. None means no field is being picked, which holds
     * once both fields are set or a route has been requested.
     */
    private EndpointSelection endpointSelection;
    private ScreenState screenState;
    /**
     * Snap state of the bottom sheet; animateSheet sets it when an animation starts, not when it
     * ends, so readers during the animation already see the target state.
     */
    private SheetState sheetState;
    private String TAG_LINES_ID = "__routing_lines";
    private String TAG_POINT_ID = "__routing_point";
    /**
     * Icon drawables keyed by icon name, at most 50 entries; loadIcon checks it before the disk
     * cache and the assets.
     */
    private android.support.v4.util.LruCache<String, BitmapDrawable> mMemoryCache = new android.support.v4.util.LruCache<>(50);
    private float headerHeight = 0.0F;
    private ImageButton searchWordButton;
    private ImageButton ibCloseSearchMode;
    private ImageButton ibSpeechToText;
    private RelativeLayout rlSearchField;
    private ProgressBar pbSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Order matters: bindViews fills the view fields, sizes and trackers, applyIconColors
        // tints the views, initMainScreen shows the first state and may finish the activity when
        // offline, and only then are the listeners attached to the bound views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_routing_new_version);

        bindViews();
        applyIconColors();

        initMainScreen();

        setupListeners();

    }

    /**
     * Attaches every click, touch, text and map listener. It needs the view fields and the
     * locationProvider set up in bindViews, so it must run after that method.
     */
    private void setupListeners() {
        // Sets focus to search view to enter from point

        tvFrom.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Marks the origin as the field to fill and opens the search screen for it; the
                // destination field below does the same for the destination.
                setEndpointSelection(EndpointSelection.From);
                setScreenState(ScreenState.Search, true, false);
            }
        });

        // Sets focus to search view to enter to point

        tvTo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                setEndpointSelection(EndpointSelection.To);
                setScreenState(ScreenState.Search, true, false);
            }
        });

        // Closes the search panel

        ibCloseSearchMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves the search screen through the same path as the back key, then clears the
                // typed text.
                onBackPressed();
                etSearch.setText("");
            }
        });

        //Clears search words.

        ibClearSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Does nothing while searchMode is set, which is the case during a running search
                // and on the default screen.
                if (!searchMode) {

                    etSearch.setText("");
                    ibClearSearch.setVisibility(View.GONE);
                }
            }
        });

        // Opens the map for the user to choose the selected point

        btnChooseOnMap.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Choosing on the map needs a field to fill; with both fields set the selection is
                // None and a toast asks the user to pick the origin or the destination first.
                if (endpointSelection != EndpointSelection.None) {

                    if (endpointSelection == EndpointSelection.From) {

                        // If the field already holds a point, the map starts there at zoom 16, so
                        // the user adjusts the existing choice instead of starting from wherever
                        // the map was.
                        if (tvFrom.getTag() != null && tvFrom.getTag() instanceof GeoPoint) {
                            GeoPoint fromPoint = (GeoPoint) tvFrom.getTag();
                            map.moveTo(fromPoint, 16, 0);
                        }

                    } else if (endpointSelection == EndpointSelection.To) {

                        if (tvTo.getTag() != null && tvTo.getTag() instanceof GeoPoint) {
                            GeoPoint toPoint = (GeoPoint) tvTo.getTag();
                            map.moveTo(toPoint, 16, 0);
                        }
                    }

                    // The visible panels are animated out first. The state switch is delayed 250
                    // ms so the fades, which take 150 to 250 ms including their delays, finish
                    // before showOnly hides their views.
                    if (llBottomRouting.isShown()) {

                        new ViewAnimator(getBaseContext(), llBottomRouting, R.anim.to_down_100, 300, 0).start2();
                    }

                    new ViewAnimator(getBaseContext(), llMoreAction, R.anim.fade_out, 150, 0).start2();

                    if (rlHistory.isShown()) {

                        new ViewAnimator(getBaseContext(), rlHistory, R.anim.fade_out, 150, 100).start2();
                    }

                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            setScreenState(ScreenState.ChooseOnMap, true, false);
                        }
                    }, 250);

                } else {

                    Toast.makeText(RoutingActivity.this, "لطفا مبدا یا مقصد را انتخاب کنید", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Cancel the selected point by user in the Map

        ibCancelChooseLocation.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                onBackPressed();
            }
        });

        // Get the user selected point

        ibSelectChooseLocation.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The crosshair sits over the map focus position, so that position is the chosen
                // point.
                GeoPoint geoPoint = new GeoPoint(map.getFocusPos().getX(), map.getFocusPos().getY());

                // The watcher is stopped before setEndpoint, so it cannot post another name into
                // tvLocationDetail while setEndpoint reads that text as the title.
                if (focusWatcherThread != null) {
                    focusWatcherThread.interrupt();
                    focusWatcherThread = null;
                }

                // When this point completes both fields, setEndpoint has already called
                // requestRoute, which sets the selection to None, so the exit animation and return
                // to Default are skipped and the route flow keeps the screen.
                if (setEndpoint(geoPoint, null) && endpointSelection != EndpointSelection.None) {

                    new ViewAnimator(getBaseContext(), tvLocationDetail, R.anim.to_down_100, 200, 0).start2();
                    new ViewAnimator(getBaseContext(), pbLoadName, R.anim.to_down_100, 200, 0).start2();
                    new ViewAnimator(getBaseContext(), llBottomChooseOnMap, R.anim.to_down_100, 200, 100).start2();
                    new ViewAnimator(getBaseContext(), map, R.anim.fade_out, 250, 0).start2();
                    new ViewAnimator(getBaseContext(), ivMarker, R.anim.fade_out, 150, 0).start2();

                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            setScreenState(ScreenState.Default, true, false);
                        }
                    }, 200);
                }
            }
        });

        //provides a delay of 500 milliseconds to the user to allow the user to type

        etSearch.addTextChangedListener(new TextWatcher() {

            // Debounces typing: each change cancels the pending timer and schedules a new one, so
            // four letters typed 100 ms apart start one check 500 ms after the last letter instead
            // of four searches.
            private final long DELAY = 500;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Only text changed while the search field is visible is acted on; the
                // programmatic clears done on other screens start no timer.
                if (rlSearchField.isShown()) {

                    if (searchTimer != null) {

                        searchTimer.cancel();
                    }

                    searchTimer = new Timer();

                    searchTimer.schedule(new TimerTask() {

                        @Override
                        public void run() {

                            // Timer tasks run on the timer's own thread, so the length check and
                            // any state change are posted to the UI thread.
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {

                                    // Skipped while searchMode is set, so a search already running
                                    // is not restarted from here; SearchTask.onPostExecute
                                    // compares the text with its query and starts a follow-up
                                    // search itself.
                                    if (!searchMode) {

                                        if (etSearch.getText().toString().trim().length() >= minSearchLength) {

                                            new SearchTask(etSearch.getText().toString().trim()).execute();

                                        } else if (etSearch.getText().toString().trim().length() > 0) {

                                            setScreenState(ScreenState.BeforeSearch, true, false);

                                        } else {

                                            setScreenState(ScreenState.Search, true, false);
                                        }
                                    }
                                }
                            });
                        }
                    }, DELAY);

                    // The spinner appears at once for a query long enough to search, before the
                    // 500 ms debounce delay ends.
                    if (etSearch.getText().toString().trim().length() >= minSearchLength) {

                        pbSearch.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // Performs search

        searchWordButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                performSearch();
            }
        });

        // Gets user location and sets it as the selected point

        btnMyLocation.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // refresh returns false when location is off, which only shows a toast; otherwise
                // a null position means no fix has arrived yet.
                if (!locationProvider.refresh()) {

                    Toast.makeText(RoutingActivity.this, R.string.location_disabled, Toast.LENGTH_SHORT).show();

                } else {

                    GeoPoint currentPosition = locationProvider.getCurrentPosition();
                    if (currentPosition == null) {

                        Toast.makeText(RoutingActivity.this, R.string.location_searching, Toast.LENGTH_SHORT).show();

                    } else if (setEndpoint(new GeoPoint(currentPosition.getX(), currentPosition.getY()), getString(R.string.your_location))) {

                        // The fade out and in is played only when the center panel is visible
                        // outside the search screen; the switch to Default then waits 200 ms for
                        // the fade, and runs with no delay otherwise.
                        if (svCenter.isShown() && screenState != ScreenState.Search) {

                            new ViewAnimator(getBaseContext(), svCenter, R.anim.fade_out, 150, 0).start2();
                            new ViewAnimator(getBaseContext(), svCenter, R.anim.routing_main_items, 350, 200).start2();
                        }

                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {

                                setScreenState(ScreenState.Default, true, false);
                            }
                        }, svCenter.isShown() && screenState != ScreenState.Search ? 200 : 0);
                    }
                }
            }
        });

        // Sets search mode to open search keyboard and search bar.

        btnSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                setScreenState(ScreenState.Search, true, false);
            }
        });

        //Sets selected item as routing point in cardlist

        lvSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Result rows carry their PointCache as the view tag; rows without one are
                // ignored.
                if (view != null && view.getTag() != null) {

                    if (view.getTag() instanceof PointCache) {

                        PointCache pointCache = (PointCache) view.getTag();

                        // Only a point accepted by setEndpoint is added to history; a point equal
                        // to the other endpoint is rejected with a toast and nothing else changes.
                        if (setEndpoint(new GeoPoint(pointCache.getX(), pointCache.getY()), pointCache.getTitle())) {

                            try {

                                SearchHistory.getInstance(getBaseContext()).saveSearch(pointCache);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // History is reloaded so the chosen point appears in the panel, then
                            // the default screen is shown without animation and the search text is
                            // cleared.
                            loadSearchHistory();
                            setScreenState(ScreenState.Default, false, false);

                            etSearch.setText("");
                        }
                    }
                }
            }
        });

        // Clears the search history.

        ibClearHistory.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Empties the stored history and rebuilds the panel, which also disables the clear
                // button.
                SearchHistory.getInstance(getBaseContext()).clearHistory();
                loadSearchHistory();
            }
        });

        // Swaps marker positions after click on switch point.

        ibSwap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps both the stored points (tags) and the labels, so a following requestRoute
                // uses the new order and not only the new texts.
                Object tag = tvFrom.getTag();
                String text = tvFrom.getText().toString();
                tvFrom.setTag(tvTo.getTag());
                tvFrom.setText(tvTo.getText().toString());
                tvTo.setTag(tag);
                tvTo.setText(text);

                // The field being picked follows its content to the other side, and the arrow
                // rotates in the matching direction; with nothing being picked it rotates left.
                if (endpointSelection == EndpointSelection.From) {

                    new ViewAnimator(getBaseContext(), v, R.anim.rotate_right_half, 300, 0).start2();
                    setEndpointSelection(EndpointSelection.To);

                } else if (endpointSelection == EndpointSelection.To) {

                    new ViewAnimator(getBaseContext(), v, R.anim.rotate_left_half, 300, 0).start2();
                    setEndpointSelection(EndpointSelection.From);

                } else {

                    new ViewAnimator(getBaseContext(), v, R.anim.rotate_left_half, 300, 0).start2();
                }

                // With both fields set the selection is None, so the swapped pair is routed at
                // once.
                if (endpointSelection == EndpointSelection.None) {

                    requestRoute();
                }
            }
        });

        // Closes All Dialog states to main routing state

        vGetTouch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // vGetTouch covers the screen behind the routing type list, so a tap outside the
                // list acts as the back key and closes it.
                onBackPressed();
            }
        });

        // Shows routing types list animated

        ibSelectRoutingType.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Opens the routing type list over the current screen without pushing an animation
                // of the other views.
                setScreenState(ScreenState.SelectRoutingType, false, false);
            }
        });

        // Centers the map on user location and tracks the location until disable.

        ibGPS.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Turns following on; the map first centres on the last known fix, offset by half
                // the result panel height so the fix shows above the sheet.
                followLocation = true;

                if (lastLocationPos != null) {

                    centerMapOn(lastLocationPos, rlRoutingResult.getHeight(), true);
                }

                // From API 23 location permission is requested at runtime with request code 1 when
                // neither fine nor coarse location is granted.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

                    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                            checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);

                    }
                }

                if (!locationProvider.refresh()) {

                    Toast.makeText(RoutingActivity.this, R.string.location_disabled, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Opens a dialog with routing options

        ibSetting.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Plays a short punch animation on the button before the dialog opens.
                new ViewAnimator(getBaseContext(), v, R.anim.punch).start2();

                showSettingsDialog();
            }

            // Shows the options of the selected routing type as checkboxes or radio buttons built
            // by populateOptions. Choices are saved as the user taps, so both dialog buttons only
            // refresh the summary, and accept also requests a new route.
            private void showSettingsDialog() {

                final Dialog dialog = new Dialog(RoutingActivity.this);
                Window window = dialog.getWindow();
                window.requestFeature(Window.FEATURE_NO_TITLE);
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setCanceledOnTouchOutside(true);
                dialog.setCancelable(true);
                dialog.setContentView(R.layout.dialog_routing_settings);

                TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
                TextView tvCancel = (TextView) dialog.findViewById(R.id.tvCancel);
                TextView tvAccept = (TextView) dialog.findViewById(R.id.tvAccept);

                final LinearLayout llSetting = (LinearLayout) dialog.findViewById(R.id.llSetting);

                // While a field is still being picked only cancel is shown; once both are set only
                // accept is shown, which reruns the route with the new options.
                if (endpointSelection != EndpointSelection.None) {

                    tvAccept.setVisibility(View.GONE);

                } else {

                    tvCancel.setVisibility(View.GONE);
                }

                tvTitle.setTypeface(appFont);
                tvAccept.setTypeface(appFont);
                tvCancel.setTypeface(appFont);

                // Only the option matching the selected routing type fills the title, icon, color
                // and option rows.
                for (RoutingOption routingOption : routingOptions) {

                    if (routingOption.getType() == routingType) {

                        tvTitle.setText(getResources().getString(routingOption.getTitleResId()));
                        tvTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(routingOption.getIconResId()), null);
                        tvTitle.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(routingOption.getColorResId()), PorterDuff.Mode.SRC_ATOP);
                        tvTitle.setTextColor(getResources().getColor(routingOption.getColorResId()));

                        populateOptions(llSetting

                                , getResources().obtainTypedArray(routingOption.getOptionsResId())
                                , getResources().obtainTypedArray(routingOption.getDefaultsResId())
                                , getResources().getBoolean(routingOption.getCheckableResId()));
                    }
                }

                tvCancel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        dialog.cancel();

                        for (final RoutingOption routingOption : routingOptions) {

                            if (routingOption.getType() == routingType) {

                                updateOptionsSummary(getResources().obtainTypedArray(routingOption.getOptionsResId())
                                        , getResources().obtainTypedArray(routingOption.getDefaultsResId())
                                        , getResources().getBoolean(routingOption.getCheckableResId()));
                            }
                        }
                    }
                });

                tvAccept.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        dialog.cancel();

                        for (final RoutingOption routingOption : routingOptions) {

                            if (routingOption.getType() == routingType) {

                                updateOptionsSummary(getResources().obtainTypedArray(routingOption.getOptionsResId())
                                        , getResources().obtainTypedArray(routingOption.getDefaultsResId())
                                        , getResources().getBoolean(routingOption.getCheckableResId()));
                            }
                        }

                        requestRoute();
                    }
                });

                dialog.show();
            }
        });

        // The right arrow steps to the previous alternative and the left arrow, below, to the next
        // one; both redraw the route.
        ibRoutingRight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                showPreviousRouteOption();
            }
        });

        ibRoutingLeft.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                showNextRouteOption();
            }
        });

        // The retry bar shown in the error state reruns the request with the current endpoints and
        // type.
        tvReRouting.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                requestRoute();
            }
        });

        // Stops following the location and keeps the compass in line with the map rotation

        map.setOnTouchListener(new View.OnTouchListener() {

            // Any touch ends location following and clears focusedPos, so a later centerMapOn on
            // the same point is not skipped.
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                followLocation = false;
                focusedPos = null;

                // In choose-on-map mode the place label slides away and, 400 ms later, the spinner
                // replaces it until FocusWatcherThread names the new centre.
                if (tvLocationDetail.isShown()) {

                    new ViewAnimator(getBaseContext(), tvLocationDetail, R.anim.to_down_100, 200, 0).start2();

                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            tvLocationDetail.setText("");
                            tvLocationDetail.setVisibility(View.GONE);
                            pbLoadName.setVisibility(View.VISIBLE);

                            new ViewAnimator(getBaseContext(), pbLoadName, R.anim.down_to_100, 200, 0).start2();
                        }
                    }, 400);
                }

                // The compass follows the map rotation with a zero-length animation from the
                // previous angle, and fillAfter keeps the image at the new angle.
                float mapRotation = map.getMapRotation();

                RotateAnimation anim = new RotateAnimation(RoutingActivity.this.mapRotation, mapRotation, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

                anim.setDuration(0);
                anim.setFillAfter(true);
                ivCompass.startAnimation(anim);

                RoutingActivity.this.mapRotation = mapRotation;

                // Returning false lets the map handle the gesture itself.
                return false;
            }
        });

        // The arrows and the header all forward their touches to handleSheetTouch and consume
        // them, so their click listeners fire only through the performClick calls in that method.
        ibRoutingRight.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                handleSheetTouch(v, event);

                return true;
            }
        });

        ibRoutingLeft.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                handleSheetTouch(v, event);

                return true;
            }
        });

        rlHeader.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                handleSheetTouch(v, event);

                return true;
            }
        });

        // Voice input uses request code 2500 for the search field, 2501 for the origin and 2502
        // for the destination; onActivityResult tells them apart.
        ibSpeechToText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                AppHelper.startVoiceRecognition(RoutingActivity.this, "صحبت کنید", 2500);
            }
        });

        ibFrom.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                AppHelper.startVoiceRecognition(RoutingActivity.this, "صحبت کنید", 2501);
            }
        });

        ibTo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                AppHelper.startVoiceRecognition(RoutingActivity.this, "صحبت کنید", 2502);
            }
        });

        // A tap on the header steps the sheet: Min goes to Med, Med to Min and Max to Med, and
        // each step ends by fitting the route to the screen. Outside the result state taps do
        // nothing.
        rlHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (screenState == ScreenState.RoutingResult) {

                    switch (sheetState) {

                        case Min:
                            animateSheet(getSheetHeight(), getMidHeight(), SheetState.Med);
                            break;

                        case Med:

                            animateSheet(getSheetHeight(), getCollapsedHeight(), SheetState.Min, true);
                            break;

                        case Max:
                            animateSheet(getSheetHeight(), getMidHeight(), SheetState.Med, true);
                            break;
                    }
                }
            }
        });

        // Tilts the map, or rotates it back, on compass click

        ivCompass.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Target angle of the animation; it ends as 0 on each path that reaches the
                // animation.
                float mapRotation = 360f;

                // Second click after a tilt: rotation is enabled, the flag cleared, and the code
                // falls through to turn the map back to north.
                if (canRotate) {

                    map.getOptions().setRotatable(true);
                    canRotate = false;

                } else {

                    // An unrotated map is tilted to 50 degrees instead; canRotate is set after the
                    // 0.6 s tilt so the next click enables rotation.
                    if (RoutingActivity.this.map.getMapRotation() == 0f) {

                        map.setTilt(50f, 0.6f);

                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {

                                Log.e("run", "hereeee!!!");
                                canRotate = true;
                            }
                        }, 600);

                        return;
                    }
                }

                // The start angle is moved into the range -180 to 180 so the animation to 0 takes
                // the short way: 270 becomes -90 and turns 90 degrees instead of 270.
                if (RoutingActivity.this.mapRotation > 180) {

                    RoutingActivity.this.mapRotation = RoutingActivity.this.mapRotation - 360f;
                    mapRotation = 0f;

                } else {

                    if (RoutingActivity.this.mapRotation < -180) {

                        RoutingActivity.this.mapRotation += 360f;
                    }

                    mapRotation = 0f;
                }

                RotateAnimation anim = new RotateAnimation(RoutingActivity.this.mapRotation, mapRotation, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

                anim.setDuration(1000);
                anim.setFillAfter(true);

                // The map and the compass animate together over one second; the ValueAnimator
                // drives the map rotation and the RotateAnimation turns the image.
                ValueAnimator valueAnimator = ValueAnimator.ofFloat(RoutingActivity.this.mapRotation, mapRotation);
                valueAnimator.setDuration(1000);
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {

                        Float value = (Float) animation.getAnimatedValue();

                        map.setMapRotation(value, 0);
                    }
                });

                valueAnimator.start();

                ivCompass.startAnimation(anim);

                RoutingActivity.this.mapRotation = 0f;
            }
        });

        //Sets on touch listener to marker image to set destination point by user

        ivMarker.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A press shorter than 250 ms on the crosshair counts as a tap: the map receives a
                // cancel so it ends its gesture, and the location is selected. All other events go
                // to the map, so the crosshair does not block panning.
                if (event.getAction() == MotionEvent.ACTION_UP && Math.abs(event.getDownTime() - event.getEventTime()) < 250) {
                    event.setAction(MotionEvent.ACTION_CANCEL);
                    map.dispatchTouchEvent(event);
                    ibSelectChooseLocation.performClick();
                } else {
                    map.dispatchTouchEvent(event);
                }
                return false;
            }
        });

        // Moves the map to the tapped position while choosing on map

        map.setOnTapListener(new MapView.OnMapClickListener() {
            @Override
            public boolean onMapClick(MapPos mapPos, MapView mapView) {

                // Taps move the focus to the tapped point over half a second, keeping the zoom,
                // only while choosing on the map.
                if (screenState == ScreenState.ChooseOnMap) {

                    map.moveTo(mapPos, map.getZoom(), 0.5f);
                }

                return false;
            }
        });

        // Launches the navigator with the start and destination points as parameters.

        ibNavigate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Navigation starts only with location services on; otherwise checkLocationEnabled
                // shows its dialog and nothing else happens.
                if (checkLocationEnabled()) {
                    // AppConfig.NAV picks the navigator: internal opens an in-app screen with the
                    // raw route JSON and the chosen alternative, external hands a URL to a
                    // companion app, and none hides the button.
                    if (AppConfig.NAV == SourceType.internal) {
                        try {
                            // Casts both field tags and reads routingResult, so both endpoints and
                            // a parsed result must exist when this runs.
                            ActivityNavigator.openNavigator(RoutingActivity.this, (MapPos) tvFrom.getTag(), tvFrom.getText().toString(), (MapPos) tvTo.getTag(), tvTo.getText().toString(), new JSONObject(routingResult.getExtra().toString()), selectedRouteNumber);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (AppConfig.NAV == SourceType.external) {
                        GeoModel geoModel = new GeoModel((MapPos) tvFrom.getTag(), tvFrom.getText().toString(), (MapPos) tvTo.getTag(), tvTo.getText().toString(), selectedRouteNumber);
                        // no third-party navigator package is configured
                        if ("".length() == 0) {
                            // The companion app is looked up under this app's package name plus
                            // ".navigator"; when it is not installed, a dialog offers to open its
                            // app store page.
                            final String packName = getPackageName() + ".navigator";

                            if (AppHelper.isPackageInstalled(RoutingActivity.this, packName)) {

                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);

                                intent.setData(Uri.parse(geoModel.toShareUrl(RoutingActivity.this)));
                                intent.setPackage(packName);

                                startActivity(intent);
                            } else {
                                new MessageDialog(RoutingActivity.this, null, getResources().getString(R.string.download_navigator), null, null
                                        , new MessageDialog.DialogButton("انصراف", new MessageDialog.DialogResult() {

                                    @Override
                                    public void run() {

                                        this.getDialog().dismiss();
                                    }
                                })
                                        , new MessageDialog.DialogButton("دانلود", new MessageDialog.DialogResult() {


                                    @Override
                                    public void run() {

                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse("bazaar://details?id=" + packName));
                                        intent.setPackage("com.farsitel.bazaar");

                                        startActivity(intent);

                                        this.getDialog().dismiss();
                                    }
                                })
                                        , null);
                            }
                        } else {

                            if ("".equalsIgnoreCase("any")) {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);

                                intent.setData(Uri.parse(geoModel.toGoogleRouteUrl()));

                                startActivity(intent);
                            } else {
                                if (AppHelper.isPackageInstalled(RoutingActivity.this, "")) {

                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);

                                    intent.setData(Uri.parse(geoModel.toShareUrl(RoutingActivity.this)));
                                    intent.setPackage("");

                                    startActivity(intent);

                                } else {

                                    Toast.makeText(RoutingActivity.this, R.string.download_navigator, Toast.LENGTH_SHORT).show();

                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse("bazaar://details?id="));
                                    intent.setPackage("com.farsitel.bazaar");

                                    startActivity(intent);
                                }
                            }
                        }
                    } else if (AppConfig.NAV == SourceType.none) {
                        ibNavigate.setVisibility(View.GONE);
                    }
                }
            }
        });

        // Updates the location marker for the current zoom level of the map

        map.setOnMapMovedListener(new MapView.OnMapMovedListener() {
            @Override
            public void onMapMoved(MapView mapView) {

                // The location marker is rescaled on each map move to suit the new zoom level.
                if (markerLayerHelper != null) {

                    markerLayerHelper.setZoom(map.getZoom());
                }
            }
        });

        // show current GPS location

        locationProvider.addListener(new LocationTracker.LocationCallback() {

            @Override
            public boolean onLocation(Location location, MapPos currentPosition) {

                // Location fixes are ignored until markerLayerHelper exists, so lastLocationPos
                // stays null and following has no effect before the first route result.
                if (markerLayerHelper != null) {

                    lastLocationPos = currentPosition;
                    markerLayerHelper.setLocation(currentPosition, location.getAccuracy(), map.getZoom(), true);

                    if (followLocation) {

                        centerMapOn(currentPosition, rlRoutingResult.getHeight(), true);
                    }
                }

                return false;
            }
        });
    }

    /**
     * Returns at once. When location is off it shows a dialog with a shortcut to the system
     * location settings and returns false, so the caller has to be triggered again after the user
     * enables location.
     */
    private boolean checkLocationEnabled() {
        final boolean isLocationEnabled;
        if (!LocationUtils.isLocationEnabled()) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(RoutingActivity.this);
            alertDialog.setMessage(getResources().getString(R.string.location_disabled));
            alertDialog.setPositiveButton(getResources().getString(R.string.open_location_settings), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    RoutingActivity.this.startActivity(intent);
                }
            });
            alertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertDialog.show();
            isLocationEnabled = false;
        } else {
            isLocationEnabled = true;

        }
        return isLocationEnabled;
    }

    /**
     * Same length rules as the text watcher, but runs immediately and shows the spinner itself.
     */
    private void performSearch() {

        if (etSearch.getText().toString().trim().length() >= minSearchLength) {
            pbSearch.setVisibility(View.VISIBLE);
            new SearchTask(etSearch.getText().toString().trim()).execute();

        } else if (etSearch.getText().toString().trim().length() > 0) {

            setScreenState(ScreenState.BeforeSearch, true, false);

        } else {

            setScreenState(ScreenState.Search, true, false);
        }
    }


    /**
     * Turns a touch on the header or the arrows into either a drag that resizes llBottomRouting or
     * a tap. The buttons on the sheet are made unclickable from down to up, so a drag does not
     * also press them.
     */
    private void handleSheetTouch(View v, MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            dragging = false;
            dragStart = event.getY();
            dragStartHeight = getSheetHeight();
            down = false;
            up = false;

            ibSelectRoutingType.setClickable(false);
            ibGPS.setClickable(false);
            ibNavigate.setClickable(false);
            ibSwap.setClickable(false);
            ibSetting.setClickable(false);
            tvFrom.setClickable(false);
            tvTo.setClickable(false);
            ibRoutingRight.setClickable(false);
            ibRoutingLeft.setClickable(false);

            sheetTouchEnabled = false;
            // The result list is made visible when the finger goes down, so it is already laid out
            // when the sheet grows.
            rlRoutingResult.setVisibility(View.VISIBLE);

        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

            dragging = true;
            // dy is measured from the start of the drag and added to the current height; it is
            // positive when the finger moves up on screen.
            float dy = dragStart - event.getY();
            int newHeight = (int) (llBottomRouting.getLayoutParams().height + dy);

            // The sheet never goes below its collapsed height; at that height the header is styled
            // fully collapsed.
            if (newHeight < height) {

                llBottomRouting.getLayoutParams().height = height;
                llBottomRouting.requestLayout();
                applySheetProgress(0);

            } else {

                llBottomRouting.getLayoutParams().height = newHeight;
                llBottomRouting.requestLayout();
                applySheetProgress(-1);
            }

            // Only a non-zero move changes the direction flags, so a pause keeps the last
            // direction.
            if (dy < 0) {

                up = true;
                down = false;

            } else if (dy > 0) {

                up = false;
                down = true;
            }

        } else if (event.getAction() == MotionEvent.ACTION_UP) {

            // Only a height change beyond dragThreshold snaps to a state; smaller changes restore
            // the current state's height and count as a click on the touched view.
            if (Math.abs(dragStartHeight - getSheetHeight()) > dragThreshold) {

                if (!dragging) {

                    v.performClick();

                } else if (getSheetHeight() < getCollapsedHeight()) {

                    // Below the collapsed height the sheet returns to Min.
                    animateSheet(getSheetHeight(), getCollapsedHeight(), SheetState.Min);
                } else if (getSheetHeight() > getMidHeight()) {

                    // Above mid height the last direction decides: rising goes to Max and falling
                    // to Med. Without a direction the nearer snap wins: with mid 1000 px and max
                    // 2000 px, a sheet at 1600 px goes to Max and one at 1400 px to Med.
                    if (down) {

                        animateSheet(getSheetHeight(), getMaxHeight(), SheetState.Max);

                    } else if (up) {

                        animateSheet(getSheetHeight(), getMidHeight(), SheetState.Med, true);

                    } else {

                        int midPoint = (getMaxHeight() + getMidHeight()) / 2;
                        if (getSheetHeight() > midPoint) {

                            animateSheet(getSheetHeight(), getMaxHeight(), SheetState.Max);
                        } else {
                            animateSheet(getSheetHeight(), getMidHeight(), SheetState.Med, true);
                        }
                    }
                } else {
                    // Between collapsed and mid height the same rule applies: rising goes to Med,
                    // falling to Min, and otherwise the midpoint of the two heights decides.
                    if (down) {

                        animateSheet(getSheetHeight(), getMidHeight(), SheetState.Med);

                    } else if (up) {

                        animateSheet(getSheetHeight(), getCollapsedHeight(), SheetState.Min, true);

                    } else {

                        int midPoint = (getMidHeight() + getCollapsedHeight()) / 2;
                        if (getSheetHeight() > midPoint) {

                            animateSheet(getSheetHeight(), getMidHeight(), SheetState.Med);
                        } else {
                            animateSheet(getSheetHeight(), getCollapsedHeight(), SheetState.Min, true);
                        }
                    }
                }
            } else {

                // A tap restores the exact height of the current state before the click is
                // delivered.
                switch (sheetState) {

                    case Min:
                        llBottomRouting.getLayoutParams().height = getCollapsedHeight();
                        llBottomRouting.requestLayout();
                        break;
                    case Med:
                        llBottomRouting.getLayoutParams().height = getMidHeight();
                        llBottomRouting.requestLayout();
                        break;
                    case Max:
                        llBottomRouting.getLayoutParams().height = getMaxHeight();
                        llBottomRouting.requestLayout();
                        break;
                }

                v.performClick();
            }

            // Clicks and step-row taps are enabled again once the touch ends, whatever the
            // outcome.
            ibSelectRoutingType.setClickable(true);
            ibGPS.setClickable(true);
            ibNavigate.setClickable(true);
            ibSwap.setClickable(true);
            ibSetting.setClickable(true);
            tvFrom.setClickable(true);
            tvTo.setClickable(true);
            ibRoutingRight.setClickable(true);
            ibRoutingLeft.setClickable(true);

            sheetTouchEnabled = true;
        }
    }

    /**
     * Animates the sheet height over 300 ms from startHeight to endHeight and runs the target
     * state's finishing step at the end; arriving at Med also fits the route. sheetState changes
     * before the animation starts.
     */
    private void animateSheet(final int startHeight, final int endHeight, final SheetState newState) {

        // A running height animation is cancelled first, so two animations never write the height
        // at once.
        if (llBottomRouting.getAnimation() != null) {

            llBottomRouting.getAnimation().cancel();
        }

        llBottomRouting.clearAnimation();

        sheetState = newState;

        Animation anim = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {

                // The last frame writes endHeight exactly, avoiding the rounding of the integer
                // interpolation.
                llBottomRouting.getLayoutParams().height = interpolatedTime == 1
                        ? endHeight
                        : startHeight + (int) ((endHeight - startHeight) * interpolatedTime);
                llBottomRouting.requestLayout();
                applySheetProgress(-1);
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                switch (newState) {

                    case Min:
                        collapseSheetToMin();
                        break;
                    case Med:
                        settleAtMid(true);
                        break;
                    case Max:
                        expandSheetToMax();
                        break;
                }
            }
        });

        anim.setDuration(300);
        llBottomRouting.startAnimation(anim);
    }

    /**
     * Same as the three-argument form, except that fitRoute decides whether arriving at Med refits
     * the route; route step clicks pass false so their own centring is not undone.
     */
    private void animateSheet(final int startHeight, final int endHeight, final SheetState newState, final boolean fitRoute) {

        if (llBottomRouting.getAnimation() != null) {

            llBottomRouting.getAnimation().cancel();
        }

        llBottomRouting.clearAnimation();

        sheetState = newState;

        Animation anim = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {

                // Written as start minus the shrinking difference, which gives the same heights as
                // the other overload and works for growing and shrinking alike.
                llBottomRouting.getLayoutParams().height = interpolatedTime == 1
                        ? endHeight
                        : startHeight - (int) ((startHeight - endHeight) * interpolatedTime);
                llBottomRouting.requestLayout();

                applySheetProgress(-1);
            }

            @Override
            public boolean willChangeBounds() {

                return true;
            }
        };

        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                switch (newState) {

                    case Min:
                        collapseSheetToMin();
                        break;
                    case Med:
                        settleAtMid(fitRoute);
                        break;
                    case Max:
                        expandSheetToMax();
                        break;
                }
            }
        });

        anim.setDuration(300);
        llBottomRouting.startAnimation(anim);
    }

    /**
     * Styles the header as fully expanded and clears focusedPos, so the next step click can centre
     * even on the same point.
     */
    private void expandSheetToMax() {

        applySheetProgress(100);
        focusedPos = null;
    }

    /**
     * Styles the header as fully expanded and, when asked, fits the route into the space above the
     * sheet.
     */
    private void settleAtMid(boolean fitRoute) {

        applySheetProgress(100);
        if (fitRoute) fitRouteToScreen();
    }

    /**
     * Styles the header as collapsed, hides the result list, replaces the sheet's layout params
     * with bottom-aligned wrap-content ones, refits the route and scrolls the list back to the top
     * for the next opening.
     */
    private void collapseSheetToMin() {

        applySheetProgress(0);
        rlRoutingResult.setVisibility(View.GONE);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        llBottomRouting.setLayoutParams(params);

        fitRouteToScreen();

        svRoutingResult.fullScroll(ScrollView.FOCUS_UP);
        focusedPos = null;
    }

    /**
     * Restyles the sheet header for a position between collapsed and mid height. The argument is
     * the percent toward mid height, or -1 to compute it from the current height; values above 100
     * are clamped and negative ones return early.
     */
    private void applySheetProgress(int sheetProgress) {

        if (sheetProgress == -1) {

            // For example, collapsed 564 px, mid 1000 px and height 782 px give (782 - 564) /
            // (1000 - 564) * 100 = 50.
            sheetProgress = (int) (((float) (getSheetHeight() - getCollapsedHeight()) / (getMidHeight() - getCollapsedHeight())) * 100);
        }

        if (sheetProgress > 100)

            sheetProgress = 100;

        // Heights below the collapsed height give a negative value and leave the styles untouched.
        if (sheetProgress < 0 || sheetProgress > 100) return;

        // progress inverts the value: 100 at collapsed height and 0 at mid height, and every style
        // below is blended on this scale.
        int progress = 100 - sheetProgress;

        // The type and GPS buttons disappear once the sheet is more than 10 percent of the way
        // toward mid height.
        if (progress < 90) {

            ibSelectRoutingType.setVisibility(View.GONE);
            ibGPS.setVisibility(View.GONE);

        } else {

            ibSelectRoutingType.setVisibility(View.VISIBLE);
            ibGPS.setVisibility(View.VISIBLE);
        }

        // The navigate button follows the same rule, but only for car routes that start at the
        // user's location with a navigator configured.
        if (routingType == RoutingUtils.RoutingType.ROUTING_TYPE_CAR &&
                tvFrom.getText().equals(getResources().getString(R.string.your_location))) {

            if (AppConfig.NAV != SourceType.none) {

                if (progress < 90) {

                    ibNavigate.setVisibility(View.GONE);

                } else {

                    ibNavigate.setVisibility(View.VISIBLE);
                }
            }
        }


        // The status icon shows the routing type once the sheet is past halfway to mid height and
        // the list icon before that.
        if (progress < 50) {

            ivRoutingStatusIcon.setImageDrawable(getResources().getDrawable(routingTypeIconResId));

        } else {

            ivRoutingStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_routing_result_list_white_24dp));
        }

        ivShadow.getLayoutParams().height = DensityUtils.interpolate(0, shadowHeight, progress);

        ivShadow.requestLayout();

        // The floating buttons shrink over the last ten percent: progress 95 gives scale 0.5, and
        // values below 90 give a negative scale, which is skipped since the buttons are hidden
        // then.
        float scale = (progress / 10f) - 9;

        if (scale >= 0 && scale <= 1) {

            ibSelectRoutingType.setScaleX(scale);
            ibSelectRoutingType.setScaleY(scale);
            ibGPS.setScaleX(scale);
            ibGPS.setScaleY(scale);
            ibNavigate.setScaleX(scale);
            ibNavigate.setScaleY(scale);
        }

        float alpha;

        // The status icon fades out toward the middle of the range and back in: progress 100 or 0
        // gives alpha 1 and progress 50 gives 0, the point where its image switches.
        alpha = Math.abs((progress / 50f) - 1);

        ivRoutingStatusIcon.setAlpha(alpha);

        // Header background and text colors are blended between their collapsed and mid colors by
        // progress.
        rlRoutingStatus.setBackgroundColor(DensityUtils.interpolateColor(getBaseContext(), R.color.theme_color, R.color.white, progress));
        tvRoutingStatusType.setTextColor(DensityUtils.interpolateColor(getBaseContext(), R.color.theme_color_trans_2, R.color.white, progress));
        tvRoutingStatus.setTextColor(DensityUtils.interpolateColor(getBaseContext(), R.color.white, R.color.black, progress));
        ivRoutingStatusIcon.getDrawable().mutate().setColorFilter(DensityUtils.interpolateColor(getBaseContext(), R.color.white, R.color.black, progress), PorterDuff.Mode.SRC_ATOP);

        // The arrow widths, the left padding and the base and detail paddings are blended the same
        // way between their two sizes.
        ibRoutingRight.getLayoutParams().width = DensityUtils.interpolate(routingButtonMinWidth, rTo_W, progress);

        flRoutingRight.requestLayout();

        ibRoutingLeft.getLayoutParams().width = DensityUtils.interpolate(routingButtonMinWidth, lTo_W, progress);
        ibRoutingLeft.setPadding(DensityUtils.interpolate(0, leftButtonPadding, progress), 0, 0, 0);

        bottomBaseLayout.setPadding(0, DensityUtils.interpolate(0, bottomBasePadding, progress), 0, 0);

        bottomDetailLayout.setPadding(0, 0, 0, DensityUtils.interpolate(-bottomDetailOffset, 0, progress));

        // Reads routingResult, so it must only run once a result exists. With several
        // alternatives, an arrow that cannot step further gets the same blend as the header
        // background so it blends into it; with one alternative the icon padding is blended
        // instead.
        if (routingResult.getInstructions().size() > 1) {

            if (selectedRouteNumber == 0) {

                ibRoutingRight.setColorFilter(DensityUtils.interpolateColor(getBaseContext(), R.color.theme_color, R.color.white, progress), PorterDuff.Mode.SRC_ATOP);
                ibRoutingLeft.setColorFilter(DensityUtils.interpolateColor(getBaseContext(), R.color.white, R.color.theme_color, progress), PorterDuff.Mode.SRC_ATOP);

            } else if (selectedRouteNumber == routingResult.getInstructions().size() - 1) {

                ibRoutingRight.setColorFilter(DensityUtils.interpolateColor(getBaseContext(), R.color.white, R.color.theme_color, progress), PorterDuff.Mode.SRC_ATOP);
                ibRoutingLeft.setColorFilter(DensityUtils.interpolateColor(getBaseContext(), R.color.theme_color, R.color.white, progress), PorterDuff.Mode.SRC_ATOP);
            } else {

                ibRoutingRight.setColorFilter(DensityUtils.interpolateColor(getBaseContext(), R.color.white, R.color.theme_color, progress), PorterDuff.Mode.SRC_ATOP);
                ibRoutingLeft.setColorFilter(DensityUtils.interpolateColor(getBaseContext(), R.color.white, R.color.theme_color, progress), PorterDuff.Mode.SRC_ATOP);
            }

        } else {

            ivRoutingStatusIcon.setPadding(0, 0, DensityUtils.interpolate(iconPadStart, iconPadEnd, progress), 0);
        }
    }

    private int getSheetHeight() {

        return llBottomRouting.getLayoutParams().height;
    }

    /**
     * The collapsed height is the height field, so it follows the option summary between 188 and
     * 220 dp.
     */
    private int getCollapsedHeight() {

        return height;
    }

    /**
     * Mid height is half the screen height and max height the full screen height.
     */
    private int getMidHeight() {

        return displayMetrics.heightPixels / 2;
    }

    private int getMaxHeight() {

        return displayMetrics.heightPixels;
    }

    /**
     * Plays the exit animation of the routing type list from the top row down: row i's label
     * starts after i*40 ms and its icon after (i+1)*50 ms, so with five rows the last icon starts
     * at 250 ms.
     */
    private void hideRoutingTypeItems() {

        int count = llRoutingType.getChildCount();
        for (int i = 0; i < count; i++) {
            View v = llRoutingType.getChildAt(i);

            TextView tv = (TextView) v.findViewById(R.id.tv);
            ImageView iv = (ImageView) v.findViewById(R.id.iv);
            new ViewAnimator(getBaseContext(), tv, R.anim.collapse_left, 100, i * 40).start2();
            new ViewAnimator(getBaseContext(), iv, R.anim.collapse_bottom, 50, (i + 1) * 50).start2();
        }
    }

    /**
     * Shows the first screen, loads routing types, configures the map and applies any endpoints
     * passed in the launch intent.
     */
    private void initMainScreen() {

        setScreenState(ScreenState.Default, true, false);

        // Personal points load in a posted message, after the rest of this method has run.
        new Handler().post(new Runnable() {

            @Override
            public void run() {

                loadPersonalPoints();
            }
        });

        if (AppHelper.isOnline(getBaseContext())) {

            setupRoutingTypes();
        } else {

            Toast.makeText(this, getString(R.string.no_ping), Toast.LENGTH_LONG).show();
            // finish() does not return; the setup below would ask for a route with no routing
            // types loaded (setupRoutingTypes runs only online) and throw, so it stops here.
            finish();
            return;
        }

        try {

            // A failure to configure the map style is logged and the setup continues.
            MapLayers.configureView(this, map, MapLayers.findMapItem(this, "single"));

        } catch (Exception e) {

            e.printStackTrace();
        }

        // Launch trace: with FROM only, setEndpoint fills the origin and picking moves to the
        // destination; with TO as well, the second setEndpoint finds the origin set and requests a
        // route at once; with TO only, the destination is filled and picking moves back to the
        // origin.
        setEndpointSelection(EndpointSelection.From);

        if (getIntent().hasExtra("FROM")) {

            setEndpoint(
                    new GeoPoint(getIntent().getExtras().getDouble("FROM_X"), getIntent().getExtras().getDouble("FROM_Y")), getIntent().getExtras().getString("FROM"));
        }

        if (getIntent().hasExtra("TO")) {

            setEndpointSelection(EndpointSelection.To);
            setEndpoint(
                    new GeoPoint(getIntent().getExtras().getDouble("TO_X"), getIntent().getExtras().getDouble("TO_Y")), getIntent().getExtras().getString("TO"));
        }

        showFirstRunHint2();
        showFirstRunHint();
    }

    private void showFirstRunHint() {

        SharedPreferences prefs = getSharedPreferences("NESHAN", MODE_PRIVATE);
        boolean firstShowRouting = prefs.getBoolean("FIRST_SHOW_ROUTING", false);

        if (!firstShowRouting && !PluginManager.isPluginActive(this, 0)) {

        }
    }

    private void showFirstRunHint2() {

    }

    private void updateRouteNumberText2() {

    }

    /**
     * Tints the static icons; mutate gives a drawable its own state, so its tint does not reach
     * other views that load the same resource.
     */
    private void applyIconColors() {

        TypefaceManager.applyFont(this);

        errorTextView.setTextColor(getResources().getColor(R.color.routing_icon_color));
        errorImageView.setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
        tvHistoryTitle.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
        ibClearHistory.setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
        ibCloseSearchMode.setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
        ibSpeechToText.setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
        ibClearSearch.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
        searchWordButton.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
        ibRoutingRight.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
        ibRoutingLeft.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
        ibGPS.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        ibNavigate.getBackground().mutate().setColorFilter(getResources().getColor(R.color.cyan), PorterDuff.Mode.SRC_ATOP);
        btnSearch.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        btnMyLocation.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        btnChooseOnMap.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        ivRoutingStatusIcon.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.text), PorterDuff.Mode.SRC_ATOP);
        ibCancelChooseLocation.getBackground().mutate().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        ibSelectChooseLocation.getBackground().mutate().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Looks up every view and sets the values other methods rely on: the font, the sizes in
     * pixels, sheet state Min, an empty state stack, the orientation sensor, the started location
     * tracker and finally the list of animated views.
     */
    private void bindViews() {

        this.map = (MapView) this.findViewById(R.id.map);
        this.ivCompass = (ImageView) this.findViewById(R.id.ivCompass);
        this.rlSearchField = (RelativeLayout) this.findViewById(R.id.rlSearchField);
        this.ibCloseSearchMode = (ImageButton) this.findViewById(R.id.ibCloseSearchMode);
        this.etSearch = (EditText) this.findViewById(R.id.etSearchWord);
        this.ibClearSearch = (ImageButton) this.findViewById(R.id.ibClearSearchWord);
        this.searchWordButton = (ImageButton) this.findViewById(R.id.ibSearchWord);
        this.pbSearch = (ProgressBar) this.findViewById(R.id.pbSearch);
        this.ibSpeechToText = (ImageButton) this.findViewById(R.id.ibSpeechToText);

        this.llMoreAction = (LinearLayout) this.findViewById(R.id.llMoreAction);
        this.btnSearch = (Button) this.findViewById(R.id.btnSearch);
        this.btnMyLocation = (Button) this.findViewById(R.id.btnMyLocation);
        this.btnChooseOnMap = (Button) this.findViewById(R.id.btnChooseOnMap);

        this.llBase = (LinearLayout) this.findViewById(R.id.llBase);
        this.rlHistory = (RelativeLayout) this.findViewById(R.id.rlHistory);
        this.tvHistoryTitle = (TextView) this.findViewById(R.id.tvHistoryTitle);
        this.ibClearHistory = (ImageButton) this.findViewById(R.id.ibClearHistory);
        this.llLoadedHistory = (LinearLayout) this.findViewById(R.id.llLoadedHistory);
        this.tvSearchHelp = (TextView) this.findViewById(R.id.tvSearchHelp);
        this.svCenter = (ScrollView) this.findViewById(R.id.svCenter);
        this.rlSearchResult = (RelativeLayout) this.findViewById(R.id.rlSearchResult);
        this.errorFrameLayout = (FrameLayout) this.findViewById(R.id.errorFrameLayout);
        this.errorImageView = (ImageView) this.findViewById(R.id.errorImageView);
        this.errorTextView = (TextView) this.findViewById(R.id.errorTextView);
        this.lvSearch = (ListView) this.findViewById(R.id.lvSearch);
        this.llBottomRouting = (LinearLayout) this.findViewById(R.id.llBottomRouting);
        this.rlHeader = (RelativeLayout) this.findViewById(R.id.rlHeader);
        this.rlRoutingStatus = (RelativeLayout) this.findViewById(R.id.rlRoutingStatus);
        this.rlReRouting = (RelativeLayout) this.findViewById(R.id.rlReRouting);
        this.tvRoutingStatus = (TextView) this.findViewById(R.id.tvRoutingStatus);
        this.tvRoutingStatusType = (TextView) this.findViewById(R.id.tvRoutingStatusType);
        this.ibRoutingRight = (ImageButton) this.findViewById(R.id.ibRoutingRight);
        this.ibRoutingLeft = (ImageButton) this.findViewById(R.id.ibRoutingLeft);
        this.tvFrom = (TextView) this.findViewById(R.id.tvFrom);
        this.tvTo = (TextView) this.findViewById(R.id.tvTo);
        this.ibFrom = (ImageButton) this.findViewById(R.id.ibFrom);
        this.ibTo = (ImageButton) this.findViewById(R.id.ibTo);
        this.ibSwap = (ImageButton) this.findViewById(R.id.ibSwap);
        this.ibSetting = (ImageButton) this.findViewById(R.id.ibSetting);
        this.ibSelectRoutingType = (ImageButton) this.findViewById(R.id.ibSelectRoutingType);
        this.ibGPS = (ImageButton) this.findViewById(R.id.ibGPS);
        this.ibNavigate = (ImageButton) this.findViewById(R.id.ibNavigate);
        this.tvReRouting = (TextView) this.findViewById(R.id.tvReRouting);
        this.tvSearchSettingDetail = (TextView) this.findViewById(R.id.tvSearchSettingDetail);
        this.llBottomChooseOnMap = (LinearLayout) this.findViewById(R.id.llBottomChooseOnMap);
        this.tvLocationDetail = (TextView) this.findViewById(R.id.tvLocationDetail);
        this.tvChooseOnMapMode = (TextView) this.findViewById(R.id.tvChooseOnMapMode);
        this.ibSelectChooseLocation = (ImageButton) this.findViewById(R.id.ibSelectChooseLocation);
        this.ibCancelChooseLocation = (ImageButton) this.findViewById(R.id.ibCancelChooseLocation);
        this.pbLoadName = (ProgressBar) this.findViewById(R.id.pbLoadName);
        this.ivMarker = (ImageView) this.findViewById(R.id.ivMarker);
        this.llRoutingType = (LinearLayout) this.findViewById(R.id.llRoutingType);
        this.vGetTouch = (View) this.findViewById(R.id.vGetTouch);
        this.rlRoutingResult = (RelativeLayout) this.findViewById(R.id.rlRoutingResult);
        this.llRoutingResult = (LinearLayout) this.findViewById(R.id.llRoutingResult);
        this.bottomDetailLayout = (LinearLayout) this.findViewById(R.id.llBottomDetail);
        this.bottomBaseLayout = (LinearLayout) this.findViewById(R.id.llBottomBase);
        this.flRoutingRight = (FrameLayout) this.findViewById(R.id.flRoutingRight);
        this.ivShadow = (ImageView) this.findViewById(R.id.ivShadow);
        this.ivRoutingStatusIcon = (ImageView) this.findViewById(R.id.ivRoutingStatusIcon);
        this.svRoutingResult = (ScrollView) this.findViewById(R.id.svRoutingResult);

        this.appFont = Typeface.createFromAsset(getAssets(), this.getResources().getString(R.string.font_path));

        this.shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        this.historyAdapter = new SearchHistoryAdapter(this);

        this.displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(this.displayMetrics);

        this.followLocation = false;

        this.mSensorManager = (SensorManager) getBaseContext().getSystemService(SENSOR_SERVICE);
        this.accels = new ArrayList<>();
        // The orientation sensor at the fastest rate feeds onSensorChanged; onDestroy unregisters
        // it.
        this.mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_FASTEST);

        // The tracker is shared and started here, before any listener is added to it in
        // setupListeners.
        this.locationProvider = LocationTracker.getInstance(getBaseContext(), MapView.projection);
        this.locationProvider.start();

        this.screenStateStack = new ArrayList<>();

        this.sheetState = SheetState.Min;

        // The collapsed height starts at 188 dp; updateOptionsSummary may raise it to 220 dp.
        this.height = DensityUtils.dpToPx(getBaseContext(), 188);
        this.dragThreshold = DensityUtils.dpToPx(getBaseContext(), 8);
        this.shadowHeight = DensityUtils.dpToPx(getBaseContext(), 3);
        this.iconPadStart = DensityUtils.dpToPx(getBaseContext(), 16);
        this.bottomBasePadding = DensityUtils.dpToPx(getBaseContext(), 21);
        this.iconPadEnd = DensityUtils.dpToPx(getBaseContext(), 28);
        this.routingButtonMinWidth = DensityUtils.dpToPx(getBaseContext(), 56);
        this.leftButtonPadding = DensityUtils.dpToPx(getBaseContext(), 50);
        this.rTo_W = DensityUtils.dpToPx(getBaseContext(), 80);
        this.lTo_W = DensityUtils.dpToPx(getBaseContext(), 112);
        this.bottomDetailOffset = DensityUtils.dpToPx(getBaseContext(), 480);

        this.sheetTouchEnabled = false;

        initState();
    }


    /**
     * Builds one 40 dp row per routing option in llRoutingType and restores the saved type,
     * defaulting to bus. The stored name must match a RoutingType constant, since valueOf throws
     * on an unknown name.
     */
    private void setupRoutingTypes() {

        this.routingOptions = RoutingUtils.loadRoutingOptions(getBaseContext());

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(getBaseContext(), 40));
        SharedPreferences prefs = getSharedPreferences("NESHAN", MODE_PRIVATE);
        routingType = RoutingUtils.RoutingType.valueOf(prefs.getString("routing_type_2", "ROUTING_TYPE_BUS"));

        for (final RoutingOption currentRoutingType : this.routingOptions) {

            View v = LayoutInflater.from(getBaseContext()).inflate(R.layout.layout_routing_type_item, null);
            // The option is kept as the row's tag and read back in the click handler.
            v.setTag(currentRoutingType);
            TextView tvRoutingType = (TextView) v.findViewById(R.id.tv);
            tvRoutingType.setText(currentRoutingType.getTitleResId());
            tvRoutingType.setTypeface(appFont);
            tvRoutingType.setTextColor(getResources().getColor(currentRoutingType.getColorResId()));
            ImageView ivRoutingType = (ImageView) v.findViewById(R.id.iv);
            ivRoutingType.setImageResource(currentRoutingType.getItemIconResId());
            ivRoutingType.setColorFilter(getResources().getColor(currentRoutingType.getColorResId()), PorterDuff.Mode.SRC_ATOP);

            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (v.getTag() != null && v.getTag() instanceof RoutingOption) {

                        RoutingOption routingOption = (RoutingOption) v.getTag();

                        // The chosen type's icon and color go on the type button, and the choice
                        // is saved under routing_type_2 for the next launch.
                        ibSelectRoutingType.setImageResource(routingOption.getIconResId());
                        ibSelectRoutingType.setColorFilter(getResources().getColor(routingOption.getColorResId()), PorterDuff.Mode.SRC_ATOP);
                        routingType = routingOption.getType();
                        getSharedPreferences("NESHAN", MODE_PRIVATE).edit()
                                .putString("routing_type_2", routingType.name()).apply();


                        tvRoutingStatusType.setText(getResources().getString(routingOption.getTitleResId()));
                        routingTypeIconResId = routingOption.getIconResId();
                        ivRoutingStatusIcon.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);

                        // Types without options hide the settings button after a 150 ms fade;
                        // types with options show it again.
                        if (getResources().obtainTypedArray(routingOption.getOptionsResId()).length() == 0) {

                            if (ibSetting.isShown()) {

                                new ViewAnimator(getBaseContext(), ibSetting, R.anim.fade_out, 150, 0).start2();

                                new Handler().postDelayed(new Runnable() {

                                    @Override
                                    public void run() {

                                        ibSetting.setVisibility(View.GONE);
                                    }
                                }, 200);
                            }

                        } else {

                            if (!ibSetting.isShown()) {

                                ibSetting.setVisibility(View.VISIBLE);
                                new ViewAnimator(getBaseContext(), ibSetting, R.anim.fade_in, 150, 0).start2();
                            }

                        }

                        hideRoutingTypeItems();
                        int count = llRoutingType.getChildCount();

                        // After the list has animated out, the screen reroutes with the new type
                        // when both endpoints are set, or returns to Default. The delay is the row
                        // count plus 300 ms, for example 305 ms with five rows.
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {

                                if (endpointSelection == EndpointSelection.None) {

                                    requestRoute();

                                } else {

                                    setScreenState(ScreenState.Default, false, false);
                                }
                            }
                        }, count + 100 + 200);

                        updateOptionsSummary(getResources().obtainTypedArray(routingOption.getOptionsResId()),
                                getResources().obtainTypedArray(routingOption.getDefaultsResId()),
                                getResources().getBoolean(routingOption.getCheckableResId()));
                    }
                }
            });

            llRoutingType.addView(v, params);

            // The saved type sets the type button, the status text and icon and the option summary
            // at startup.
            if (currentRoutingType.getType() == this.routingType) {

                updateOptionsSummary(getResources().obtainTypedArray(currentRoutingType.getOptionsResId()),
                        getResources().obtainTypedArray(currentRoutingType.getDefaultsResId()),
                        getResources().getBoolean(currentRoutingType.getCheckableResId()));

                ibSelectRoutingType.setImageResource(currentRoutingType.getIconResId());
                ibSelectRoutingType.setColorFilter(getResources().getColor(currentRoutingType.getColorResId()), PorterDuff.Mode.SRC_ATOP);

                // No defaults for the saved type means no options, so the settings button starts
                // hidden.
                if (getResources().obtainTypedArray(currentRoutingType.getDefaultsResId()).length() == 0) {

                    ibSetting.setVisibility(View.GONE);
                }

                tvRoutingStatusType.setText(getResources().getString(currentRoutingType.getTitleResId()));
                routingTypeIconResId = currentRoutingType.getIconResId();
                ivRoutingStatusIcon.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    /**
     * @param parent      linear layout that conatins option views
     * @param optionNames list of options text
     * @param optionDefs  list of default values of options (boolean)
     * @param checkable   true if checkbox and false radio
     */
    private void populateOptions(final LinearLayout parent, final TypedArray optionNames, TypedArray optionDefs, boolean checkable) {

        // Rows are rebuilt on each dialog open. Each option's state lives in the ROUTING
        // preferences under the MD5 of its text, so options sharing a text share one value; the
        // defaults array supplies the value until one is saved.
        parent.removeAllViews();

        if (optionNames.length() == 0) {

            // With no options the settings button is hidden and the dialog stays empty.
            ibSetting.setVisibility(View.GONE);

        } else {

            for (int j = 0; j < optionNames.length(); j++) {

                final String text = optionNames.getString(j);

                if (checkable) {

                    View settingComponent = LayoutInflater.from(getBaseContext()).inflate(R.layout.layout_routing_setting_check_box_item, parent, false);
                    TextView title = (TextView) settingComponent.findViewById(R.id.tv);
                    title.setText(text);
                    title.setTypeface(appFont);

                    final CheckBox cb = (CheckBox) settingComponent.findViewById(R.id.chk);
                    cb.setChecked(getSharedPreferences("ROUTING", MODE_PRIVATE).getBoolean(StringUtils.md5(text), optionDefs.getBoolean(j, false)));

                    // Tapping the row toggles the box and saves it; tapping the box itself toggles
                    // it natively and the box listener saves the new state.
                    settingComponent.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            cb.setChecked(!cb.isChecked());
                            getSharedPreferences("ROUTING", MODE_PRIVATE).edit()
                                    .putBoolean(StringUtils.md5(text), cb.isChecked()).apply();
                        }
                    });

                    cb.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            getSharedPreferences("ROUTING", MODE_PRIVATE).edit()
                                    .putBoolean(StringUtils.md5(text), cb.isChecked()).apply();
                        }
                    });

                    parent.addView(settingComponent);

                } else {

                    View settingComponent = LayoutInflater.from(getBaseContext()).inflate(R.layout.layout_routing_setting_radio_button_item, parent, false);

                    final TextView title = (TextView) settingComponent.findViewById(R.id.tv);
                    title.setText(text);
                    title.setTypeface(appFont);

                    final RadioButton rb = (RadioButton) settingComponent.findViewById(R.id.chk);
                    rb.setChecked(getSharedPreferences("ROUTING", MODE_PRIVATE).getBoolean(StringUtils.md5(text), optionDefs.getBoolean(j, false)));
                    rb.setTag(text);

                    // Tapping a row makes its radio the only checked one and saves true; the
                    // radios it unchecks are saved false by uncheckOtherRadios.
                    settingComponent.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            uncheckOtherRadios(parent, rb);
                            rb.setChecked(true);
                            getSharedPreferences("ROUTING", MODE_PRIVATE).edit()
                                    .putBoolean(StringUtils.md5(text), rb.isChecked()).apply();
                        }
                    });

                    // A click on the radio itself has already checked it, so only the others need
                    // clearing before its state is saved.
                    rb.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            uncheckOtherRadios(parent, v);
                            getSharedPreferences("ROUTING", MODE_PRIVATE).edit()
                                    .putBoolean(StringUtils.md5(text), rb.isChecked()).apply();
                        }
                    });

                    parent.addView(settingComponent);
                }
            }
        }
    }

    /**
     * Expects each row to be a LinearLayout with its radio button as child 1. Tags are compared by
     * reference; the current radio's tag is the same String object, so it is the one left checked.
     * Any exception is only logged.
     */
    private void uncheckOtherRadios(LinearLayout parent, View current) {

        try {
            for (int k = 0; k < parent.getChildCount(); k++) {
                View row = parent.getChildAt(k);

                if (row instanceof LinearLayout) {
                    View button = ((LinearLayout) row).getChildAt(1);

                    if (button instanceof RadioButton && button.getTag() != current.getTag()) {

                        ((RadioButton) button).setChecked(false);
                        getSharedPreferences("ROUTING", MODE_PRIVATE).edit()
                                .putBoolean(StringUtils.md5((String) button.getTag()), false).apply();
                    }
                }
            }
        } catch (Exception ex) {

            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds the one-line summary of chosen options under the endpoint fields and the collapsed
     * height that depends on it.
     */
    private void updateOptionsSummary(TypedArray optionNames, TypedArray optionDefs, boolean checkable) {
        tvSearchSettingDetail.setVisibility(View.GONE);
        height = DensityUtils.dpToPx(getBaseContext(), 188);

        if (optionNames.length() > 0) {
            String summary = "";

            for (int j = 0; j < optionNames.length(); j++) {
                String text = optionNames.getString(j);

                // Checkable options are listed when their stored value differs from the default or
                // is true; radio options only when true. Checkboxes A (default false, stored true)
                // and B (both false) give the summary "A" and a 220 dp collapsed height.
                if (checkable
                        && getSharedPreferences("ROUTING", MODE_PRIVATE).getBoolean(StringUtils.md5(text), optionDefs.getBoolean(j, false)) != optionDefs.getBoolean(j, false)) {
                    summary += text + "، ";

                } else if (getSharedPreferences("ROUTING", MODE_PRIVATE).getBoolean(StringUtils.md5(text), optionDefs.getBoolean(j, false))) {
                    summary += text + "، ";
                }
            }

            if (summary.length() > 0) {
                tvSearchSettingDetail.setVisibility(View.VISIBLE);
                height = DensityUtils.dpToPx(getBaseContext(), 220);
                // The separator and space after the last option are cut off.
                tvSearchSettingDetail.setText(summary.substring(0, summary.length() - 2));
            }
        }

        // In result and error states the sheet takes the new height at once; other states apply
        // the height when they are entered.
        if (screenState == ScreenState.RoutingResult || screenState == ScreenState.RoutingError) {

            llBottomRouting.getLayoutParams().height = height;
            llBottomRouting.requestLayout();
        }
    }

    /**
     * Validates both endpoints and starts a request, collapsing the visible header or retry bar
     * first when one is on screen. The selection is left at None even when validation fails.
     */
    private void requestRoute() {

        resolveYourLocationEndpoints();

        setEndpointSelection(EndpointSelection.None);

        // The fields' tags hold the points; the labels are only for display.
        final GeoPoint from = (GeoPoint) tvFrom.getTag();
        final GeoPoint to = (GeoPoint) tvTo.getTag();

        if (from == null) {

            Toast.makeText(RoutingActivity.this, "مبدا را انتخاب نکرده اید", Toast.LENGTH_SHORT).show();

        } else if (to == null) {

            Toast.makeText(RoutingActivity.this, "مقصد را انتخاب نکرده اید", Toast.LENGTH_SHORT).show();

        } else if (from.getX() == to.getX() && from.getY() == to.getY()) {

            Toast.makeText(RoutingActivity.this, "مبدا و مقصد نمیتواند یکی باشد", Toast.LENGTH_SHORT).show();

        } else {

            // The A and B markers go on the map before the request, so the user sees the pair
            // while the request is running.
            drawEndpointMarkers(from, to);

            rlRoutingResult.setVisibility(View.GONE);

            // The request starts from animateCollapse's end callback, so the old panel is gone
            // before the loading state appears.
            if (screenState == ScreenState.RoutingError) {

                animateCollapse(rlReRouting, new Runnable() {

                    @Override
                    public void run() {

                        startRouteRequest(from, to);
                    }
                });

            } else if (screenState == ScreenState.RoutingResult) {

                animateCollapse(rlHeader, new Runnable() {

                    @Override
                    public void run() {

                        startRouteRequest(from, to);
                    }
                });

            } else if (screenState == ScreenState.SelectRoutingType && rlReRouting.isShown()) {

                animateCollapse(rlReRouting, new Runnable() {

                    @Override
                    public void run() {

                        startRouteRequest(from, to);
                    }
                });

            } else if (screenState == ScreenState.SelectRoutingType && rlHeader.isShown()) {

                animateCollapse(rlHeader, new Runnable() {

                    @Override
                    public void run() {

                        startRouteRequest(from, to);
                    }
                });

            } else {

                startRouteRequest(from, to);
            }
        }

        // The option summary is refreshed whether or not a request was made, but only while
        // online.
        for (final RoutingOption routingOption : routingOptions) {

            if (routingOption.getType() == routingType && AppHelper.isOnline(getBaseContext())) {

                updateOptionsSummary(getResources().obtainTypedArray(routingOption.getOptionsResId())
                        , getResources().obtainTypedArray(routingOption.getDefaultsResId())
                        , getResources().getBoolean(routingOption.getCheckableResId()));
            }
        }
    }

    /**
     * Fields labelled with the your-location string are re-pointed at the latest fix before each
     * request, so such a route starts where the user is now; without a fix the earlier point
     * stays.
     */
    private void resolveYourLocationEndpoints() {

        if (tvFrom.getText().equals(getString(R.string.your_location)))
            resolveYourLocation(tvFrom);

        if (tvTo.getText().equals(getString(R.string.your_location)))
            resolveYourLocation(tvTo);
    }

    /**
     * Does nothing without a tracker or a fix, leaving the field's previous point in place.
     */
    private void resolveYourLocation(TextView tv) {

        if (locationProvider != null) {

            final GeoPoint currentPosition = locationProvider.getCurrentPosition();
            if (currentPosition != null) tv.setTag(currentPosition);
        }
    }

    /**
     * Replaces the A and B marker layer and moves the map so both points fit in the area above the
     * bottom panel.
     */
    private void drawEndpointMarkers(GeoPoint from, GeoPoint to) {

        if (endpointLayer != null) {

            map.getLayers().remove(endpointLayer);
        }

        // holds the start and destination markers
        endpointPointsLayer = new BaseLayer(MapView.projection);

        endpointPointsLayer.add(new Marker(from, createMarkerStyle(R.drawable.ic_routing_new_a)));
        endpointPointsLayer.add(new Marker(to, createMarkerStyle(R.drawable.ic_routing_new_b)));

        endpointLayer = new VectorLayer(endpointPointsLayer);
        map.getLayers().add(endpointLayer);

        // fit both markers on the screen above the bottom panel
        MapBounds mapBounds = new MapBounds(endpointPointsLayer.getDataExtent().getMin(), endpointPointsLayer.getDataExtent().getMax());
        // Screen bounds are 24 dp inside the top and side edges, and 24 dp above the current top
        // of the bottom panel.
        ScreenBounds screenBounds = new ScreenBounds(
                new ScreenPos(DensityUtils.dpToPx(getBaseContext(), 24), DensityUtils.dpToPx(getBaseContext(), 24)),
                new ScreenPos(displayMetrics.widthPixels - DensityUtils.dpToPx(getBaseContext(), 24), displayMetrics.heightPixels - llBottomRouting.getHeight() - DensityUtils.dpToPx(getBaseContext(), 24))
        );

        map.moveToFitBounds(mapBounds, screenBounds, true, 0.5f);
    }

    /**
     * Enters Loading, removes the old route layer and shows a cancellable loading dialog, then
     * fetches the route or, when offline, reports the error.
     */
    private void startRouteRequest(final GeoPoint from, final GeoPoint to) {

        setScreenState(ScreenState.Loading, false, false);

        if (routeLayer != null) {

            map.getLayers().remove(routeLayer);
        }

        final Dialog dialog = new Dialog(this);
        Window window = dialog.getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_routing_loading);

        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        tvTitle.setTypeface(appFont);
        TextView tvCancel = (TextView) dialog.findViewById(R.id.tvCancel);
        tvCancel.setTypeface(appFont);

        tvCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.cancel();
            }
        });

        // Cancelling marks rloading so fetchRoute's callbacks drop a later response, and shows the
        // retry bar with the refresh text.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

                rloading = true;
                tvReRouting.setBackgroundColor(getResources().getColor(R.color.routing_cancel));
                tvReRouting.setText(getResources().getString(R.string.routing_get_data_refresh));
                setScreenState(ScreenState.RoutingError, true, false);
            }
        });

        // rloading is reset before each request, so only a cancel of this dialog blocks its
        // response.
        rloading = false;
        dialog.show();

        if (AppHelper.isOnline(getBaseContext())) {

            fetchRoute(from, to, dialog);

        } else {
            handleRouteError(dialog);
        }
    }

    /**
     * Starts the ping service, closes the dialog and shows the server access message in the retry
     * bar of the error state.
     */
    private void handleRouteError(final Dialog dialog) {

        ActivityNavigator.startPingService(this);
        dialog.dismiss();
        tvReRouting.setBackgroundColor(getResources().getColor(R.color.routing_cancel));
        tvReRouting.setText(R.string.server_access_error);
        setScreenState(ScreenState.RoutingError, true, false);
    }


    /**
     * Sends the request built by buildRouteParams through ApiClient.requestOnActivity; both
     * callbacks ignore their outcome when the dialog was cancelled.
     */
    private void fetchRoute(MapPos from, MapPos to, final Dialog dialog) {

        ApiClient.requestOnActivity(this, buildRouteParams(from, to, routingType), new ApiClient.SuccessCallback<JSONObject>() {

            @Override
            public void onSuccess(JSONObject response) {

                if (!rloading) {

                    try {

                        dialog.dismiss();

                        // The raw response is saved under LAST_ROUTES_JSON before it is parsed.
                        SharedPreferences prefs = getSharedPreferences("NESHAN", MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("LAST_ROUTES_JSON", response.toString());
                        editor.apply();

                        routingResult = RoutingUtils.parseRoute(RoutingActivity.this, response, routingType);

                        selectedRouteNumber = 0;

                        // A parse that yields no route or no instruction list is shown like a
                        // failed request.
                        if (routingResult != null && routingResult.getInstructions() != null) {

                            // The raw response rides along as the route's extra for the internal
                            // navigator.
                            routingResult.setExtra(response);

                            // Order: arrows and header text first, then the result state, then
                            // drawing; fitRouteToScreen, called from drawRouteOnMap, acts only
                            // when the state is already RoutingResult.
                            updateRouteNavButtons();
                            setScreenState(ScreenState.RoutingResult, true, false);
                            drawRouteOnMap();

                        } else {

                            if (!rloading) {

                                tvReRouting.setBackgroundColor(getResources().getColor(R.color.routing_error));
                                tvReRouting.setText(getResources().getString(R.string.routing_get_data_error));
                                setScreenState(ScreenState.RoutingError, true, false);
                            }

                        }

                    } catch (Exception e) {

                        // Any exception during parsing or display shows the error bar instead of a
                        // result.
                        e.printStackTrace();

                        tvReRouting.setBackgroundColor(getResources().getColor(R.color.routing_error));
                        tvReRouting.setText(getResources().getString(R.string.routing_get_data_error));
                        setScreenState(ScreenState.RoutingError, true, false);
                    }
                }
            }
        }, new ApiClient.ErrorCallback() {

            @Override
            public void onError(Exception exception) {

                exception.printStackTrace();

                // The dialog is closed even after a cancel; the error bar is set only when not
                // cancelled, because the cancel handler already set its own text.
                dialog.dismiss();

                if (!rloading) {

                    tvReRouting.setBackgroundColor(getResources().getColor(R.color.routing_error));
                    tvReRouting.setText(getResources().getString(R.string.routing_get_data_error));
                    setScreenState(ScreenState.RoutingError, true, false);
                }
            }
        });
    }

    /**
     * Builds the routing API parameters.
     */
    private Map<String, String> buildRouteParams(MapPos from, MapPos to, RoutingUtils.RoutingType type) {
        // Coordinates are sent in WGS84 as p1 for the origin and p2 for the destination. A car
        // route with two options yields ten entries: four coordinates, uuid, resName, method
        // getCarRoute, the two option flags and module.
        Map<String, String> params = new HashMap<>();
        Projection projection = MapView.projection;

        params.put("p1[lng]", String.valueOf(projection.toWgs84(from).getX()));
        params.put("p1[lat]", String.valueOf(projection.toWgs84(from).getY()));
        params.put("p2[lng]", String.valueOf(projection.toWgs84(to).getX()));
        params.put("p2[lat]", String.valueOf(projection.toWgs84(to).getY()));
        params.put("uuid", AppHelper.getLoginToken(this));
        params.put("resName", "res");


        // Each routing type selects its server method and its own three option arrays.
        switch (type) {

            case ROUTING_TYPE_WALK:
                params.put("method", "getWalkRoute");
                putOptionParams(R.array.walk_options, R.array.walk_options_texts, R.array.walk_options_defaults, params);
                break;
            case ROUTING_TYPE_BIKE:
                params.put("method", "getBicycleRoute");
                putOptionParams(R.array.bike_options, R.array.bike_options_texts, R.array.bike_options_defaults, params);
                break;
            case ROUTING_TYPE_CAR:
                params.put("method", "getCarRoute");
                putOptionParams(R.array.car_options, R.array.car_options_texts, R.array.car_options_defaults, params);
                break;
            case ROUTING_TYPE_TAXI:
                params.put("method", "getTaxiRoute");
                putOptionParams(R.array.taxi_options, R.array.taxi_options_texts, R.array.taxi_options_defaults, params);
                break;
            case ROUTING_TYPE_BUS:
                params.put("method", "getBusRoute");
                putOptionParams(R.array.bus_options, R.array.bus_options_texts, R.array.bus_options_defaults, params);
                break;
        }

        params.put("module", "NativeV4");

        return params;
    }


    /**
     * Adds one flag per option: the key comes from the names array, and the value "1" or "0" from
     * the ROUTING preference stored under the MD5 of the matching text, as populateOptions saves
     * it. The texts and defaults arrays must line up with the names by index.
     */
    private void putOptionParams(int optionNamesRes, int optionTextsRes, int optionDefaultsRes, Map<String, String> params) {

        final String[] optionNames = getResources().getStringArray(optionNamesRes);
        final String[] optionTexts = getResources().getStringArray(optionTextsRes);
        final TypedArray optionDefaults = getResources().obtainTypedArray(optionDefaultsRes);

        for (int i = 0; i < optionNames.length; i++) {
            // each option state is stored under the hashed option text
            boolean selected = getSharedPreferences("ROUTING", MODE_PRIVATE).getBoolean(StringUtils.md5(optionTexts[i]), optionDefaults.getBoolean(i, false));
            params.put(optionNames[i], selected ? "1" : "0");
        }

        // Only the TypedArray holds resources here, so only it is recycled.
        optionDefaults.recycle();
    }

    /**
     * Draws the selected alternative: each segment adds its markers and its line to a new
     * BaseLayer, which is wrapped in a new VectorLayer after the old one is removed.
     */
    public void drawRouteOnMap() {

        routePointsLayer = new BaseLayer(MapView.projection);

        if (routeLayer != null) {
            map.getLayers().remove(routeLayer);
        }
        List<List<RouteSegment>> alternatives = routingResult.getInstructions();

        // This loop draw points and line for routing

        for (int i = 0; i < alternatives.get(selectedRouteNumber).size(); i++) {

            // Segments may lack markers or a line; null parts are skipped.
            if (alternatives.get(selectedRouteNumber).get(i).getMarkers() != null) {

                for (Marker marker : alternatives.get(selectedRouteNumber).get(i).getMarkers()) {

                    routePointsLayer.add(marker);
                }
            }

            if (alternatives.get(selectedRouteNumber).get(i).getLine() != null) {

                routePointsLayer.add(alternatives.get(selectedRouteNumber).get(i).getLine());
            }
        }

        routeLayer = new VectorLayer(routePointsLayer);
        map.getLayers().add(routeLayer);

        // resetRouteLayers rebuilds the location marker layer after the route layer was added, so
        // it comes later in the map's layer list.
        resetRouteLayers();

        // The step list is rebuilt and the map fitted for the new alternative.
        showRouteSteps();
        fitRouteToScreen();
        updateRouteNumberText2();
    }


    /**
     * Builds a marker style of size 36 from a drawable resource; overlap hiding is off, so close A
     * and B markers both stay visible.
     */
    private MarkerStyle createMarkerStyle(int resId) {

        MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();
        markerStyleBuilder.setSize((float) 36);
        markerStyleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(BitmapConverter.drawableToBitmap(getResources().getDrawable(resId))));
        markerStyleBuilder.setHideIfOverlapped(false);

        return markerStyleBuilder.buildStyle();
    }

    /**
     * Rebuilds the result list for the selected alternative: an optional price header, then one
     * row per segment.
     */
    private void showRouteSteps() {

        llRoutingResult.removeAllViews();

        if (routingResult.getAlternatives() != null && routingResult.getAlternatives().size() > 0) {

            // Each price entry is a pair: the first string holds two parts joined by "-" and must
            // contain it, the second is the amount. ["Bus-12", "5000"] shows as "Bus: 12: 5000
            // toman" with the middle part bold and green.
            List<String[]> priceAlternatives = routingResult.getAlternatives().get(selectedRouteNumber);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            LinearLayout llPrice = (LinearLayout) LayoutInflater.from(getBaseContext()).inflate(R.layout.row_routing_result_price, null);

            for (String[] price : priceAlternatives) {

                TextView tvPrice = new TextView(getBaseContext());
                tvPrice.setTypeface(appFont);
                tvPrice.setTextColor(getResources().getColor(R.color.text));
                tvPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                tvPrice.setText(Html.fromHtml(String.format("%s: <font color='#10c074'><b>%s</b></font>: %s تومان", price[0].split("-")[0], price[0].split("-")[1], price[1])));
                llPrice.addView(tvPrice, params);
            }

            llRoutingResult.addView(llPrice);
        }

        for (RouteSegment segment : routingResult.getInstructions().get(selectedRouteNumber)) {

            View row = LayoutInflater.from(getBaseContext()).inflate(R.layout.row_routing_result, null);

            TextView tvTitle = (TextView) row.findViewById(R.id.tvTitle);
            ImageView ivIcon = (ImageView) row.findViewById(R.id.ivIcon);
            TextView tvPrice = (TextView) row.findViewById(R.id.tvPrice);
            LinearLayout llPrice = (LinearLayout) row.findViewById(R.id.llPrice);

            // Segments with prices show them below the title through addRouteCaptions.
            if (segment.getPrices() != null && segment.getPrices().size() > 0) {

                tvPrice.setVisibility(View.VISIBLE);
                tvPrice.setTypeface(appFont);
                llPrice.setVisibility(View.VISIBLE);

                addRouteCaptions(llPrice, segment.getPrices());
            }

            tvTitle.setTypeface(appFont);
            tvTitle.setText(Html.fromHtml(segment.getDescription()));

            ivIcon.setImageResource(segment.getIconResId());
            ivIcon.setColorFilter(segment.getColor3(), PorterDuff.Mode.SRC_ATOP);

            row.setTag(segment);

            // Step clicks need sheetTouchEnabled and a sheet above Min. A step with markers
            // centres the map on its first marker, first lowering a full-height sheet to mid and
            // waiting 250 ms for it.
            row.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (sheetTouchEnabled && sheetState != SheetState.Min) {

                        if (v.getTag() != null && v.getTag() instanceof RouteSegment) {

                            final RouteSegment clicked = (RouteSegment) v.getTag();

                            int delay = 0;

                            if (clicked.getMarkers().size() > 0) {

                                if (sheetState == SheetState.Max) {

                                    animateSheet(getSheetHeight(), getMidHeight(), SheetState.Med, false);
                                    delay = 250;
                                }

                                new Handler().postDelayed(new Runnable() {

                                    @Override
                                    public void run() {

                                        // The result panel height is passed as padding, so the
                                        // marker lands above the sheet.
                                        centerMapOn(clicked.getMarkers().get(0).getGeometry().getCenterPos(), rlRoutingResult.getHeight(), false);
                                    }
                                }, delay);
                            }
                        }
                    }
                }
            });

            llRoutingResult.addView(row);
        }
    }

    /**
     * Adds one 12 sp line per caption, rendering each caption's toString as HTML.
     */
    private void addRouteCaptions(LinearLayout captionContainer, List<RouteCaptions.StyledCaption> prices) {

        for (RouteCaptions.StyledCaption p : prices) {

            TextView tvCaption = new TextView(getBaseContext());
            tvCaption.setTypeface(appFont);
            tvCaption.setTextColor(getResources().getColor(R.color.text));
            tvCaption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tvCaption.setText(Html.fromHtml(p.toString()));
            captionContainer.addView(tvCaption);
        }
    }

    /**
     * Fits the route and its endpoints into the map area above the sheet, 500 ms after the call.
     */
    private void fitRouteToScreen() {

        // An infinite minimum X means the route layer has no finite extent to fit, so nothing is
        // done.
        if (Double.isInfinite(routePointsLayer.getDataExtent().getMin().getX())) {

            return;
        }

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                PointStyle style = new PointStyleBuilder().buildStyle();
                LocalVectorDataSource dataSource2 = new LocalVectorDataSource(MapView.projection);

                // Four corner points in a throwaway data source give the union of the route and
                // endpoint extents.
                dataSource2.add(new Point(routePointsLayer.getDataExtent().getMin(), style));
                dataSource2.add(new Point(routePointsLayer.getDataExtent().getMax(), style));

                if (endpointPointsLayer != null) {

                    dataSource2.add(new Point(endpointPointsLayer.getDataExtent().getMin(), style));
                    dataSource2.add(new Point(endpointPointsLayer.getDataExtent().getMax(), style));
                }

                MapBounds mapBounds = new MapBounds(dataSource2.getDataExtent().getMin(), dataSource2.getDataExtent().getMax());

                // The user may have left the result screen during the delay; the fit is skipped
                // then.
                if (screenState == ScreenState.RoutingResult) {

                    ScreenBounds screenBounds;

                    // Margins are 12 dp at the sides, 32 dp at the top and 16 dp above the sheet.
                    screenBounds = new ScreenBounds(
                            new ScreenPos(DensityUtils.dpToPx(getBaseContext(), 12), DensityUtils.dpToPx(getBaseContext(), 32)),
                            new ScreenPos(map.getWidth() - DensityUtils.dpToPx(getBaseContext(), 12), map.getHeight() - llBottomRouting.getHeight() - DensityUtils.dpToPx(getBaseContext(), 16)));

                    map.moveToFitBounds(mapBounds, screenBounds, false, false, true, 0.5f);
                }
            }
        }, 500);
    }


    /**
     * Moves to the next alternative when one exists and redraws; at the last index it does
     * nothing.
     */
    private void showNextRouteOption() {

        if (routingResult != null && routingResult.getInstructions() != null
                && routingResult.getInstructions().size() > 1
                && selectedRouteNumber < routingResult.getInstructions().size() - 1) {

            selectedRouteNumber += 1;
            updateRouteNavButtons();
            drawRouteOnMap();
        }
    }

    /**
     * Moves to the previous alternative when one exists and redraws; at index 0 it does nothing.
     */
    private void showPreviousRouteOption() {

        if (routingResult != null && routingResult.getInstructions() != null
                && routingResult.getInstructions().size() > 1
                && selectedRouteNumber > 0) {

            selectedRouteNumber -= 1;
            updateRouteNavButtons();
            drawRouteOnMap();
        }
    }

    /**
     * Shows the arrows only when there is more than one alternative, tints them for the current
     * sheet state, and updates the route number text.
     */
    private void updateRouteNavButtons() {

        if (routingResult != null && routingResult.getInstructions() != null && routingResult.getInstructions().size() != 0) {

            ibRoutingRight.setVisibility(View.VISIBLE);
            ibRoutingLeft.setVisibility(View.VISIBLE);
            ivRoutingStatusIcon.setPadding(0, 0, 0, 0);

            if (routingResult.getInstructions().size() == 1) {

                ibRoutingRight.setVisibility(View.GONE);
                ibRoutingLeft.setVisibility(View.GONE);
                ivRoutingStatusIcon.setPadding(0, 0, DensityUtils.dpToPx(getBaseContext(), 28), 0);

            } else {

                // At the first or last alternative the arrow that cannot step further gets the
                // header background color for the sheet state, white at Min and the theme color
                // otherwise, matching the end points of applySheetProgress's blend.
                if (selectedRouteNumber == 0) {

                    if (sheetState == SheetState.Min) {

                        ibRoutingRight.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                        ibRoutingLeft.setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);

                    } else {

                        ibRoutingRight.setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
                        ibRoutingLeft.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                    }
                } else if (selectedRouteNumber == routingResult.getInstructions().size() - 1) {

                    if (sheetState == SheetState.Min) {

                        ibRoutingRight.setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
                        ibRoutingLeft.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);

                    } else {

                        ibRoutingRight.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                        ibRoutingLeft.setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
                    }
                } else {

                    // Between the first and last alternative both arrows take the color that
                    // contrasts with the header.
                    if (sheetState == SheetState.Min) {

                        ibRoutingRight.setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
                        ibRoutingLeft.setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);

                    } else {

                        ibRoutingRight.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                        ibRoutingLeft.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                    }
                }
            }
        } else {

            ibRoutingRight.setVisibility(View.GONE);
            ibRoutingLeft.setVisibility(View.GONE);
        }

        updateRouteNumberText();
    }

    /**
     * Labels the header with the alternative number written as a Persian word from one to ten; an
     * index above 9 leaves the word empty.
     */
    private void updateRouteNumberText() {

        String txt = "";

        switch (selectedRouteNumber) {

            case 0:
                txt = "یک";
                break;
            case 1:
                txt = "دو";
                break;
            case 2:
                txt = "سه";
                break;
            case 3:
                txt = "چهار";
                break;
            case 4:
                txt = "پنج";
                break;
            case 5:
                txt = "شش";
                break;
            case 6:
                txt = "هفت";
                break;
            case 7:
                txt = "هشت";
                break;
            case 8:
                txt = "نه";
                break;
            case 9:
                txt = "ده";
                break;
        }

        tvRoutingStatus.setText("مسیر شماره " + txt);
    }

    /**
     * Centers the map on a position, shifted by half of the given bottom padding.
     *
     * @param location center target
     * @param pad     bottom padding
     */
    public void centerMapOn(final MapPos location, final int pad, final boolean keepZoom) {

        // Skipped when already centred on exactly this position; focusedPos is cleared by map
        // touches and sheet changes so the next call works again.
        if (focusedPos != null && focusedPos.getX() == location.getX() &&
                focusedPos.getY() == location.getY())

            return;

        // The map is tilted to 90 degrees first; when it was not already at 90, the centring waits
        // 500 ms for the 0.4 s tilt.
        map.setTilt(90, 0.4f);

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                focusedPos = location;

                // To offset by screen pixels at the target zoom, the zoom is switched instantly to
                // the target, the point is shifted down by pad/2 on screen and converted back, and
                // the old zoom is restored before the animated move. With pad 600 px the location
                // ends 300 px above the screen centre.
                final float zoom = map.getZoom();
                final float max = 16;
                // The target zoom is 16, or with keepZoom the larger of 16 and the current zoom.
                map.setZoom(!keepZoom ? max : Math.max(max, map.getZoom()), 0);

                int ty = (int) map.mapToScreen(location).getY() + pad / 2;
                int tx = (int) (map.mapToScreen(location).getX());

                MapPos centerLocation = map.screenToMap((new ScreenPos(tx, ty)));
                map.setZoom(zoom, 0);
                map.moveTo(centerLocation, keepZoom ? Math.max(max, map.getZoom()) : max, 0.5f);
            }
        }, map.getTilt() != 90 ? 500 : 0);
    }

    /**
     * Rebuilds the history rows from SearchHistory, seeding defaults on first use, with distances
     * from the current fix when one exists.
     */
    private void loadSearchHistory() {

        seedDefaultHistory();

        candidates = SearchHistory.getInstance(getBaseContext()).getHistory();
        llLoadedHistory.removeAllViews();

        MapPos currentPosition = null;
        if (locationProvider != null) currentPosition = locationProvider.getCurrentPosition();

        for (PointCache candidate : candidates) {

            View v = LayoutInflater.from(getBaseContext()).inflate(R.layout.row_routing_search_history, null);
            TextView tv = (TextView) v.findViewById(R.id.tv);
            TextView tv2 = (TextView) v.findViewById(R.id.tv2);
            TextView tvDistance = (TextView) v.findViewById(R.id.tvDistance);
            tv.setTypeface(appFont);
            tv2.setTypeface(appFont);
            tvDistance.setTypeface(appFont);

            ImageView iv = (ImageView) v.findViewById(R.id.iv);

            if (candidate.getDetail() != null && candidate.getDetail().length() > 0) {
                tv2.setVisibility(View.VISIBLE);
                tv2.setText(candidate.getDetail());
            } else {
                tv2.setVisibility(View.GONE);
            }

            tv.setText(candidate.getTitle());

            if (currentPosition != null) {
                // Calculate distance
                candidate.setDistance(currentPosition.distanceFromPoint(new MapPos(candidate.getX(), candidate.getY())));
            }

            // A negative distance hides the distance label.
            if (candidate.getDistance() < 0) {

                tvDistance.setVisibility(View.GONE);

            } else {

                tvDistance.setText(StringUtils.formatDistance(candidate.getDistance()));
            }
            // Icon load failures are logged and the row keeps its default image.
            if (candidate.getIcon() != null) {
                try {

                    iv.setImageDrawable(loadIcon(candidate.getIcon()));

                } catch (IOException ex) {

                    ex.printStackTrace();
                }
            }

            v.setTag(candidate);

            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Choosing a history entry saves it again, then fills the field being picked;
                    // while Loading, the screen is left as it is.
                    if (v.getTag() != null && v.getTag() instanceof PointCache) {

                        PointCache pointCache = (PointCache) v.getTag();

                        try {

                            SearchHistory.getInstance(getBaseContext()).saveSearch(pointCache);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (setEndpoint(new GeoPoint(pointCache.getX(), pointCache.getY()), pointCache.getTitle())) {

                            if (screenState != ScreenState.Loading) {

                                if (svCenter.isShown() && screenState != ScreenState.Search) {

                                    new ViewAnimator(getBaseContext(), svCenter, R.anim.fade_out, 150, 0).start2();
                                    new ViewAnimator(getBaseContext(), svCenter, R.anim.routing_main_items, 350, 200).start2();
                                }

                                new Handler().postDelayed(new Runnable() {

                                    @Override
                                    public void run() {

                                        setScreenState(ScreenState.Default, true, false);

                                    }
                                }, svCenter.isShown() && screenState != ScreenState.Search ? 600 : 0);
                            }
                        }
                    }
                }
            });

            llLoadedHistory.addView(v);
        }

        // The clear button is disabled and dimmed when the history is empty.
        if (candidates.size() > 0) {
            ibClearHistory.setEnabled(true);
            ibClearHistory.setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);

        } else {
            ibClearHistory.setEnabled(false);
            ibClearHistory.setColorFilter(getResources().getColor(R.color.routing_icon_color_holo_light), PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * On first use only, saves the entries of default_point_cache into history. Each entry is a
     * typed array of title, detail, x and y as strings and gets id 0, -1, -2 and so on. The flag
     * is cleared even if seeding throws partway, so seeding is tried once.
     */
    private void seedDefaultHistory() {

        SharedPreferences prefs = getSharedPreferences("NESHAN", MODE_PRIVATE);
        boolean firstShowRouting = prefs.getBoolean("first_show_routing", true);
        if (!firstShowRouting) return;

        try {

            TypedArray locations = getResources().obtainTypedArray(R.array.default_point_cache);

            for (int i = 0; i < locations.length(); i++) {

                TypedArray ta = getResources().obtainTypedArray(locations.getResourceId(i, 0));

                PointCache pc = new PointCache();
                pc.setId(i * -1);
                pc.setTitle(ta.getString(0));
                pc.setDetail(ta.getString(1));
                pc.setX(Double.parseDouble(ta.getString(2)));
                pc.setY(Double.parseDouble(ta.getString(3)));
                pc.setFavorite(false);

                SearchHistory.getInstance(getBaseContext()).saveSearch(pc);

                Thread.sleep(10);

                ta.recycle();
            }

            locations.recycle();

        } catch (Exception e) {
            e.printStackTrace();
        }

        SharedPreferences.Editor editor = getSharedPreferences("NESHAN", MODE_PRIVATE).edit();
        editor.putBoolean("first_show_routing", false);
        editor.apply();
    }

    // Loads a point icon from the memory cache, the disk cache or the assets

    private Drawable loadIcon(String icon) throws IOException {

        // Lookup order: the memory cache, then icons/<name>.png under the cache dir, then the
        // asset of that name, falling back to icons/marker.png. A decoded asset is written to the
        // disk cache under the requested name, so a name that fell back keeps getting the marker
        // image from disk.
        BitmapDrawable drawable = mMemoryCache.get(icon);

        if (drawable == null) {

            String cacheDir = getCacheDir() + "/icons/";

            if (!new File(cacheDir + icon + ".png").exists()) {

                InputStream inputStream;
                try {

                    inputStream = getAssets().open("icons/" + icon + ".png");

                } catch (FileNotFoundException e) {

                    e.printStackTrace();
                    inputStream = getAssets().open("icons/marker.png");
                }

                Bitmap bm = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
                BitmapUtils2.saveAsPng(bm, cacheDir, icon);
                drawable = new BitmapDrawable(getResources(), bm);
                mMemoryCache.put(icon, drawable);

            } else {

                Bitmap bm = BitmapFactory.decodeFile(cacheDir + icon + ".png");
                drawable = new BitmapDrawable(getResources(), bm);
                mMemoryCache.put(icon, drawable);
            }
        }

        return drawable;
    }

    /**
     * With no personal points the whole llBase section is hidden.
     */
    private void loadPersonalPoints() {

        final List<PointData> items = PointQueries.loadPointMarkers(this);

        if (items.size() > 0) {

            addPersonalPoints(items);
        } else {

            llBase.setVisibility(View.GONE);
        }
    }

    /**
     * Adds an expandable section that lists the personal points; it starts expanded.
     */
    private void addPersonalPoints(List<PointData> items) {


        final View view = View.inflate(getBaseContext(), R.layout.layout_routing_personal, null);
        final View headerLayout = view.findViewById(R.id.view_expandable_headerLayout);
        final View contentLayout = view.findViewById(R.id.view_expandable_contentLayout);
        contentLayout.setVisibility(View.GONE);

        final Button btnCategory = (Button) headerLayout.findViewById(R.id.btnCategory);
        btnCategory.setText("نقاط شخصی من");
        btnCategory.setTextColor(getResources().getColor(R.color.routing_text_color));
        btnCategory.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
        btnCategory.setTypeface(appFont);
        btnCategory.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // expandAnimating blocks taps for shortAnimTime, so a new animation never starts
                // on a half-finished one.
                if (!expandAnimating) {

                    if (!contentLayout.isShown()) {

                        btnCategory.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_keyboard_arrow_up_white_24dp), null);
                        btnCategory.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
                        expandView(contentLayout);
                    } else {

                        btnCategory.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_white_24dp), null);
                        btnCategory.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
                        collapseView(contentLayout);
                    }

                    expandAnimating = true;

                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            expandAnimating = false;
                        }
                    }, shortAnimTime);
                }
            }
        });

        final LinearLayout llSub = (LinearLayout) contentLayout.findViewById(R.id.llSub);
        ScrollView sv = (ScrollView) contentLayout.findViewById(R.id.svSub);

        // The list shows up to three rows of 40 dp with 1 dp separators: two points give 2*40 + 1
        // = 81 dp, and from three points on the height is fixed at 122 dp and the rest scrolls.
        if (items.size() < 3) {

            sv.setLayoutParams(new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    DensityUtils.dpToPx(getBaseContext(), items.size() * 40 + (items.size() - 1))));

        } else {

            sv.setLayoutParams(new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    DensityUtils.dpToPx(getBaseContext(), 122)));
        }

        for (int i = 0; i < items.size(); i++) {

            final PointData personalItem = items.get(i);

            View v = View.inflate(getBaseContext(), R.layout.row_routing_personal, null);

            TextView tv = (TextView) v.findViewById(R.id.tv);
            tv.setText(personalItem.getName());
            tv.setTypeface(appFont);

            Drawable drawable = null;

            // getIconType must not be null, since a switch on a null String throws. Unknown types
            // get no icon, and getIconColor must be a value Color.parseColor accepts.
            switch (personalItem.getIconType()) {

                case "work":
                    drawable = getResources().getDrawable(R.drawable.ic_marker_work);
                    break;

                case "home":
                    drawable = getResources().getDrawable(R.drawable.ic_marker_home);
                    break;

                case "other":
                    drawable = getResources().getDrawable(R.drawable.ic_marker_other);
                    break;
            }

            if (drawable != null) {

                tv.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable.mutate(), null);
                tv.getCompoundDrawables()[2].setColorFilter(Color.parseColor(personalItem.getIconColor()), PorterDuff.Mode.SRC_ATOP);
            }

            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A personal point fills a field only while one is being picked; otherwise a
                    // toast asks the user to choose origin or destination.
                    if (endpointSelection != EndpointSelection.None) {
                        GeoPoint geoPoint = new GeoPoint(personalItem.getX(), personalItem.getY());

                        if (setEndpoint(geoPoint, personalItem.getName()) && svCenter.isShown() && screenState != ScreenState.Search) {

                            new ViewAnimator(getBaseContext(), svCenter, R.anim.fade_out, 150, 0).start2();
                            new ViewAnimator(getBaseContext(), svCenter, R.anim.routing_main_items, 350, 200).start2();
                        }
                    } else {
                        Toast.makeText(RoutingActivity.this, "لطفا مبدا یا مقصد را انتخاب کنید", Toast.LENGTH_SHORT).show();
                    }
                }
            });


            llSub.addView(v);

            // Separators go between rows, not after the last one.
            if (i < items.size() - 1) {

                ImageView separator = new ImageView(getBaseContext());
                separator.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(getBaseContext(), 1)));
                separator.setBackgroundColor(getResources().getColor(R.color.routing_background));
                llSub.addView(separator);
            }
        }

        llBase.addView(view);
        btnCategory.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_keyboard_arrow_up_white_24dp), null);
        btnCategory.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
        expandView(contentLayout);
    }

    /**
     * Measures the wanted height, then grows the view from 0 to it over shortAnimTime and ends at
     * WRAP_CONTENT, so later content changes still resize it.
     */
    private void expandView(final View expandView) {

        expandView.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int targetHeight = expandView.getMeasuredHeight();
        expandView.getLayoutParams().height = 0;
        expandView.setVisibility(View.VISIBLE);
        Animation animation = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {

                expandView.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int) (targetHeight * interpolatedTime);
                expandView.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {

                return true;
            }
        };

        animation.setDuration(shortAnimTime);
        expandView.startAnimation(animation);
    }

    /**
     * Shrinks the view from its measured height over shortAnimTime and hides it on the last frame.
     */
    private void collapseView(final View collapseView) {

        final int initialHeight = collapseView.getMeasuredHeight();
        Animation animation = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {

                if (interpolatedTime == 1) {

                    collapseView.setVisibility(View.GONE);

                } else {

                    collapseView.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    collapseView.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {

                return true;
            }
        };

        animation.setDuration(shortAnimTime);
        collapseView.startAnimation(animation);
    }

    /**
     * Returns the list of views the last showOnly made visible; showSelectRoutingTypeState extends
     * it.
     */
    public ArrayList<View> getRoutingViewsStack() {
        return routingViewsStack;
    }

    public void setRoutingViewsStack(ArrayList<View> routingViewsStack) {
        this.routingViewsStack = routingViewsStack;
    }

    private ArrayList<View> routingViewsStack;
    private LinearLayout llMoreAction;

    public ArrayList<View> getAnimatedViews() {
        return animatedViews;
    }

    /**
     * Applies a state's visible set: it records the list, hides each managed view outside it and
     * shows each listed view. Hidden views get alpha 1 and lose their animations, so they reappear
     * fully opaque and unanimated.
     */
    private synchronized void showOnly(final View... visibleViews) {
        ArrayList<View> tmp = new ArrayList<View>(Arrays.asList(visibleViews));
        setRoutingViewsStack(tmp);
        // hide every animated view that is not in the visible list
        for (Iterator iterator = com.google.common.collect.Collections2.filter(getAnimatedViews(), com.google.common.base.Predicates.not(com.google.common.base.Predicates.in(tmp))).iterator(); iterator.hasNext(); ) {
            View v = (View) iterator.next();
            v.setVisibility(View.GONE);
            v.setAlpha(1);
            v.clearAnimation();
            v.animate().cancel();
        }


        for (View v : visibleViews) {
            v.setVisibility(View.VISIBLE);
        }

        // Each showOnly call hides the keyboard; states that need it call focusSearchField
        // afterwards.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);

        // A running focus watcher is interrupted 15 seconds after a later state change, unless it
        // was stopped before that.
        if (focusWatcherThread != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (focusWatcherThread != null) {
                        focusWatcherThread.interrupt();
                        focusWatcherThread = null;
                    }
                }
            }, 15000);
        }
    }

    /**
     * Only views listed here are hidden by showOnly; views outside the list keep their visibility
     * across states.
     */
    private void initState() {
        animatedViews = new ArrayList<View>();
        animatedViews.add(svCenter);
        animatedViews.add(llMoreAction);
        animatedViews.add(rlHistory);
        animatedViews.add(llBottomRouting);
        animatedViews.add(rlSearchField);
        animatedViews.add(ivMarker);
        animatedViews.add(llBottomChooseOnMap);
        animatedViews.add(map);
        animatedViews.add(ivCompass);
        animatedViews.add(rlSearchResult);
        animatedViews.add(tvSearchHelp);
        animatedViews.add(ibClearSearch);
        animatedViews.add(searchWordButton);
        animatedViews.add(errorFrameLayout);
        animatedViews.add(llRoutingType);
        animatedViews.add(vGetTouch);
        animatedViews.add(pbSearch);
        animatedViews.add(rlHeader);
        animatedViews.add(rlRoutingResult);
        animatedViews.add(rlReRouting);
        animatedViews.add(tvLocationDetail);
        animatedViews.add(pbLoadName);
        animatedViews.add(btnSearch);
        animatedViews.add(ibGPS);
        animatedViews.add(ibNavigate);
    }

    /**
     * Change the mode of user interface to new mode
     *
     * @param screenState       mode of screen
     * @param animate           whether the change is animated
     * @param fromStackNavigate true when going back through the state stack
     */
    private synchronized void setScreenState(final ScreenState screenState, boolean animate, boolean fromStackNavigate) {
        // Returns when the state is unchanged, or when Searching or BeforeSearch is requested
        // outside a typing session (searchTimer null).
        if (this.screenState == screenState || (screenState == ScreenState.Searching || screenState == ScreenState.BeforeSearch) && searchTimer == null) {
            return;
        }

        // store current screen state in stack
        if (!fromStackNavigate && this.screenState != null) {
            // Result and error states drop the whole stack, so back from them does not return into
            // search.
            if (screenState == ScreenState.RoutingResult || screenState == ScreenState.RoutingError) {
                // remove stack and keep only current state
                screenStateStack = null;

            } else if (this.screenState != ScreenState.Searching && this.screenState != ScreenState.BeforeSearch) {
                // Search-typing states are never pushed, and a state equal to the top is not
                // pushed twice, so back from Search skips over the typing states.
                if (screenStateStack == null)
                    screenStateStack = new ArrayList<>();

                if (screenStateStack == null || screenStateStack.size() == 0) {
                    screenStateStack.add(0, this.screenState);

                } else if (screenStateStack.get(0) != this.screenState) {
                    screenStateStack.add(0, this.screenState);
                }
            }
        }

        // The field changes before the show method runs, so that method already sees the new
        // state.
        this.screenState = screenState;

        switch (screenState) {
            case Default:
                showDefaultState(animate);
                break;
            case Search:
                showSearchState(animate);
                break;
            case Searching:
                showSearchingState(animate);
                break;
            case ChooseOnMap:
                showChooseOnMapState(animate);
                break;
            case BeforeSearch:
                showBeforeSearchState(animate);
                break;
            case SelectRoutingType:
                showSelectRoutingTypeState();
                break;
            case Loading:
                showLoadingState();
                break;
            case RoutingResult:
                showRoutingResultState(animate);
                break;
            case RoutingError:
                showRoutingErrorState(animate);
                break;
        }
    }

    /**
     * Shows the sheet at collapsed height with the retry bar; the bar expands when animated.
     */
    private void showRoutingErrorState(boolean animate) {

        llBottomRouting.getLayoutParams().height = height;
        llBottomRouting.requestLayout();
        showOnly(map, ivCompass, rlReRouting, llBottomRouting);

        if (animate) {
            expandView(rlReRouting);
        }
    }

    /**
     * Shows the sheet at collapsed height with the header and the GPS button, ends endpoint
     * picking and rebuilds the location marker layer.
     */
    private void showRoutingResultState(boolean animate) {

        llBottomRouting.getLayoutParams().height = height;
        llBottomRouting.requestLayout();

        if (animate) {

            if (!llBottomRouting.isShown()) {
                new ViewAnimator(getBaseContext(), llBottomRouting, R.anim.down_to_100, 300, 0).start2();
            }
        }

        showOnly(map, ivCompass, rlHeader, llBottomRouting, ibGPS);
        setEndpointSelection(EndpointSelection.None);

        // The navigate button appears only for car routes that start at the user's location with a
        // navigator configured.
        if (routingType == RoutingUtils.RoutingType.ROUTING_TYPE_CAR &&
                tvFrom.getText().equals(getResources().getString(R.string.your_location)) &&
                AppConfig.NAV != SourceType.none) {

            ibNavigate.setVisibility(View.VISIBLE);
        }

        if (animate) {
            expandView(rlHeader);
            new ViewAnimator(getBaseContext(), ibGPS, R.anim.fade_in, 300, 0).start2();
        }

        resetRouteLayers();
    }

    /**
     * Deletes the previous location-marker layer and data source, creates new ones and replaces
     * markerLayerHelper with a controller for the new layer.
     */
    private void resetRouteLayers() {
        if (pointVectorLayer != null) {
            map.getLayers().remove(pointVectorLayer);
            pointVectorLayer.delete();
        }

        if (pointDataSource != null) {
            pointDataSource.removeAll();
            pointDataSource.delete();
        }

        pointDataSource = new LocalVectorDataSource(MapView.projection);
        pointVectorLayer = new VectorLayer(pointDataSource);
        pointVectorLayer.setVisible(true);
        map.getLayers().add(pointVectorLayer);

        // marker layer
        this.markerLayerHelper = new ZoomMarkerController(getBaseContext(), pointVectorLayer);
    }

    /**
     * Only the map, the compass and the sheet stay visible while a request runs.
     */
    private void showLoadingState() {
        showOnly(map, ivCompass, llBottomRouting);
    }

    /**
     * Keeps the current views and adds the type list and its touch catcher, then animates the rows
     * in from the bottom: row i's icon after (last - i)*50 ms and its label after (last - i +
     * 1)*40 ms.
     */
    private void showSelectRoutingTypeState() {
        // get current visible view
        ArrayList<View> list = getRoutingViewsStack();

        // add new views
        list.add(llRoutingType);
        list.add(vGetTouch);
        showOnly(list.toArray(new View[list.size()]));
        int index = llRoutingType.getChildCount() - 1;
        for (int i = index; i > -1; i--) {
            View v = llRoutingType.getChildAt(i);
            TextView tv = (TextView) v.findViewById(R.id.tv);
            ImageView iv = (ImageView) v.findViewById(R.id.iv);
            new ViewAnimator(getBaseContext(), iv, R.anim.expand_bottom, 50, (index - i) * 50).start2();
            new ViewAnimator(getBaseContext(), tv, R.anim.expand_left, 100, (index - i + 1) * 40).start2();
        }
    }

    /**
     * Shows the help text for a query that is still too short, with the clear button, and keeps
     * the keyboard up.
     */
    private void showBeforeSearchState(boolean animate) {
        if (animate) {
            if (!tvSearchHelp.isShown()) {
                new ViewAnimator(getBaseContext(), tvSearchHelp, R.anim.routing_main_items, 350, 0).start2();
            }
        }

        showOnly(ibClearSearch, tvSearchHelp, rlSearchField);
        focusSearchField();
    }

    /**
     * Shows only the search field and the result list while a search is running.
     */
    private void showSearchingState(boolean animate) {
        if (animate) {
            if (!rlSearchResult.isShown()) {
                new ViewAnimator(getBaseContext(), rlSearchResult, R.anim.routing_main_items, 350, 0).start2();
            }
        }

        showOnly(rlSearchField, rlSearchResult);
        focusSearchField();
    }

    /**
     * Shows the map with the crosshair and bottom bar and starts a new FocusWatcherThread to name
     * the centre.
     */
    private void showChooseOnMapState(boolean animate) {
        if (animate) {
            new ViewAnimator(getBaseContext(), llBottomChooseOnMap, R.anim.down_to_100, 150, 0).start2();
            new ViewAnimator(getBaseContext(), pbLoadName, R.anim.down_to_100, 200, 200).start2();
            new ViewAnimator(getBaseContext(), ivMarker, R.anim.fade_in, 200, 100).start2();
            new ViewAnimator(getBaseContext(), map, R.anim.fade_in, 300, 0).start2();
            new ViewAnimator(getBaseContext(), ivCompass, R.anim.fade_in, 300, 0).start2();
        }

        showOnly(map, ivCompass, ivMarker, llBottomChooseOnMap, pbLoadName);
        focusWatcherThread = new FocusWatcherThread();
        focusWatcherThread.start();
    }

    /**
     * The history panel is shown only when there is history; otherwise the search button takes its
     * place. Clearing searchMode and the timer ends any typing session, so a running SearchTask
     * stops updating the screen.
     */
    private void showSearchState(boolean animate) {
        if (animate && !rlSearchField.isShown()) {
            expandView(rlSearchField);
        }
        if (candidates != null && candidates.size() > 0)
            showOnly(rlSearchField, svCenter, llMoreAction, rlHistory);
        else
            showOnly(rlSearchField, searchWordButton, svCenter, llMoreAction);


        searchMode = false;
        if (searchTimer != null) {
            searchTimer.cancel();
            searchTimer = null;
        }

        focusSearchField();
    }


    /**
     * show default routing state
     *
     * @param animate whether the change is animated
     */
    private void showDefaultState(boolean animate) {
        // Setting searchMode mutes the text watcher, so clearing the field on this screen starts
        // no search.
        searchMode = true;

        if (animate) {
            if (!llBottomRouting.isShown()) {
                new ViewAnimator(getBaseContext(), llBottomRouting, R.anim.down_to_100, 300, 0).start2();
            }

            if (!llMoreAction.isShown()) {
                new ViewAnimator(getBaseContext(), llMoreAction, R.anim.routing_main_items, 350, 350).start2();
            }

            if (!rlHistory.isShown()) {
                new ViewAnimator(getBaseContext(), rlHistory, R.anim.routing_main_items, 350, 450).start2();
            }

            if (!ibSelectRoutingType.isShown()) {
                new ViewAnimator(getBaseContext(), ibSelectRoutingType, R.anim.routing_main_items, 350, 300).start2();
            }
        }

        // The search field stays in the visible set only when it must animate closed; its collapse
        // callback hides it and removes it from the stack. Otherwise svCenter is repeated in that
        // slot.
        showOnly(svCenter, btnSearch, llMoreAction, llBottomRouting, rlHistory, animate && rlSearchField.isShown() ? rlSearchField : svCenter);


        if (animate && rlSearchField.isShown()) {
            animateCollapse(rlSearchField, new Runnable() {
                @Override
                public void run() {

                    rlSearchField.setVisibility(View.GONE);
                    getRoutingViewsStack().remove(rlSearchField);
                }
            });
        }

        if (searchTimer != null) {
            searchTimer.cancel();
            searchTimer = null;
        }

        // The history is rebuilt on each entry to the default screen.
        loadSearchHistory();
    }

    /**
     * Like collapseView, but posts the callback as a new message after the animation ends.
     */
    private void animateCollapse(final View collapseView, final Runnable runnable) {

        final int initialHeight = collapseView.getMeasuredHeight();
        Animation animation = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {

                if (interpolatedTime == 1) {

                    collapseView.setVisibility(View.GONE);

                } else {

                    collapseView.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    collapseView.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {

                return true;
            }
        };

        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                new Handler().post(runnable);
            }
        });

        animation.setDuration(shortAnimTime);
        collapseView.startAnimation(animation);
    }

    /**
     * Gives the search field focus and asks for the keyboard.
     */
    private void focusSearchField() {

        etSearch.setFocusableInTouchMode(true);
        etSearch.requestFocus();

        InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        input.showSoftInput(etSearch, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Styles the two fields to show which one is being picked and sets the hints, texts and
     * crosshair letter to match; None dims both fields.
     */
    private void setEndpointSelection(final EndpointSelection endpointSelection) {

        this.endpointSelection = endpointSelection;

        if (endpointSelection == EndpointSelection.From) {
            tvTo.setBackgroundDrawable(getResources().getDrawable(R.drawable.box_rounded_deactive));
            tvFrom.setBackgroundDrawable(getResources().getDrawable(R.drawable.box_rounded_active));

            tvTo.setTypeface(tvTo.getTypeface(), Typeface.NORMAL);
            tvFrom.setTypeface(tvFrom.getTypeface(), Typeface.BOLD);

            tvTo.setHintTextColor(Color.parseColor("#77ffffff"));
            tvFrom.setHintTextColor(Color.parseColor("#ffffff"));

            tvTo.setTextColor(Color.parseColor("#99ffffff"));
            tvFrom.setTextColor(Color.parseColor("#ffffff"));

            ibTo.setAlpha(0.7f);
            ibFrom.setAlpha(1.0f);

            tvChooseOnMapMode.setText("انتخاب مبدا");
            etSearch.setHint("جستجوی مبدا");
            btnSearch.setText("جستجوی مبدا");

            ivMarker.setImageResource(R.drawable.ic_routing_new_a);

        } else if (endpointSelection == EndpointSelection.To) {

            tvTo.setBackgroundDrawable(getResources().getDrawable(R.drawable.box_rounded_active));
            tvFrom.setBackgroundDrawable(getResources().getDrawable(R.drawable.box_rounded_deactive));

            tvTo.setTypeface(tvTo.getTypeface(), Typeface.BOLD);
            tvFrom.setTypeface(tvFrom.getTypeface(), Typeface.NORMAL);

            tvTo.setHintTextColor(Color.parseColor("#ffffff"));
            tvFrom.setHintTextColor(Color.parseColor("#77ffffff"));

            tvTo.setTextColor(Color.parseColor("#ffffff"));
            tvFrom.setTextColor(Color.parseColor("#99ffffff"));

            ibTo.setAlpha(1.0f);
            ibFrom.setAlpha(0.7f);

            tvChooseOnMapMode.setText("انتخاب مقصد");
            etSearch.setHint("جستجوی مقصد");
            btnSearch.setText("جستجوی مقصد");

            ivMarker.setImageResource(R.drawable.ic_routing_new_b);

        } else {

            tvTo.setBackgroundDrawable(getResources().getDrawable(R.drawable.box_rounded_deactive));
            tvFrom.setBackgroundDrawable(getResources().getDrawable(R.drawable.box_rounded_deactive));

            tvTo.setTextColor(Color.parseColor("#ffffff"));
            tvFrom.setTextColor(Color.parseColor("#ffffff"));

            tvTo.setTypeface(tvTo.getTypeface(), Typeface.NORMAL);
            tvFrom.setTypeface(tvFrom.getTypeface(), Typeface.NORMAL);

            tvTo.setHintTextColor(Color.parseColor("#77ffffff"));
            tvFrom.setHintTextColor(Color.parseColor("#77ffffff"));

            ibTo.setAlpha(0.85f);
            ibFrom.setAlpha(0.85f);

            tvChooseOnMapMode.setText("");
        }

        // The my-location button is hidden once either field already shows the your-location
        // label.
        if (tvFrom.getText().toString().equals(getString(R.string.your_location))
                || tvTo.getText().toString().equals(getString(R.string.your_location))) {
            btnMyLocation.setVisibility(View.GONE);
        } else {
            btnMyLocation.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores geoPoint on the field being picked and moves on through advanceEndpointSelection.
     * Returns false and changes nothing when the point equals the other endpoint exactly. Without
     * a title, the field shows the place name already shown, or else coordinates until the
     * reverse lookup replaces them. With no
     * endpoint selected it only requests a route.
     */
    private boolean setEndpoint(GeoPoint geoPoint, String title) {

        // Each branch rejects a point equal to the other field's point before storing it.
        if (endpointSelection == EndpointSelection.From) {

            if (tvTo.getTag() != null && tvTo.getTag() instanceof GeoPoint) {

                GeoPoint tvToPoint = (GeoPoint) tvTo.getTag();

                if (geoPoint.getX() == tvToPoint.getX() && geoPoint.getY() == tvToPoint.getY()) {

                    Toast.makeText(this, "مبدا و مقصد نمیتواند یکی باشد", Toast.LENGTH_SHORT).show();
                    return false;
                }
            }

            tvFrom.setTag(geoPoint);

            if (title == null) {

                String tvLcationDetailText = tvLocationDetail.getText().toString();

                if (tvLcationDetailText.trim().length() == 0) {

                    tvFrom.setText(formatPositionText(geoPoint));

                } else {

                    // Called here only to start the reverse lookup; its returned text is not used
                    // because the name found on the map is shown instead.
                    formatPositionText(geoPoint);
                    tvFrom.setText(tvLcationDetailText);
                    tvLocationDetail.setText("");
                }

            } else {

                tvFrom.setText(title);
            }

        } else if (endpointSelection == EndpointSelection.To) {

            if (tvFrom.getTag() != null && tvFrom.getTag() instanceof GeoPoint) {

                GeoPoint tvFromPoint = (GeoPoint) tvFrom.getTag();

                if (geoPoint.getX() == tvFromPoint.getX() && geoPoint.getY() == tvFromPoint.getY()) {

                    Toast.makeText(this, "مبدا و مقصد نمیتواند یکی باشد", Toast.LENGTH_SHORT).show();
                    return false;
                }
            }

            tvTo.setTag(geoPoint);

            if (title == null) {

                String tvLocationDetailText = tvLocationDetail.getText().toString();

                if (tvLocationDetailText.trim().length() == 0) {

                    tvTo.setText(formatPositionText(geoPoint));

                } else {

                    formatPositionText(geoPoint);
                    tvTo.setText(tvLocationDetailText);
                    tvLocationDetail.setText("");
                }

            } else {

                tvTo.setText(title);
            }
        }

        // Moves picking on or requests the route, so callers may see the selection change to None.
        advanceEndpointSelection();

        return true;
    }

    /**
     * After a point is set: picking the origin with no destination moves to the destination, and
     * the reverse; every other case, including a selection of None, requests a route.
     */
    private void advanceEndpointSelection() {

        if (endpointSelection == EndpointSelection.From && tvTo.getTag() == null) {

            setEndpointSelection(EndpointSelection.To);

        } else if (endpointSelection == EndpointSelection.From && tvTo.getTag() != null) {

            requestRoute();

        } else if (endpointSelection == EndpointSelection.To && tvFrom.getTag() == null) {

            setEndpointSelection(EndpointSelection.From);

        } else {

            requestRoute();
        }
    }

    /**
     * Starts a ReverseGeocodeTask for the point and returns its WGS84 coordinates with three
     * decimals, latitude first: 35.7, 51.4 gives "35.700N, 51.400E". Locale.US keeps a dot as the
     * decimal separator.
     */
    private String formatPositionText(MapPos geoPoint) {

        new ReverseGeocodeTask(geoPoint).execute();

        Projection projection = MapView.projection;
        MapPos wgsPos = projection.toWgs84(geoPoint);

        return String.format(Locale.US, "%2.3fN, %2.3fE", wgsPos.getY(), wgsPos.getX());
    }

    /**
     * Runs on the UI thread for FocusWatcherThread. Outside ChooseOnMap it stops the thread;
     * otherwise it swaps the spinner for the place label with 200 ms animations and sets the name.
     * A null title changes nothing.
     */
    private void updateFocusedLocation(final FocusWatcherThread callerThread, final PointCache point) {

        if (screenState != ScreenState.ChooseOnMap) {

            callerThread.interrupt();

        } else {

            if (point.getTitle() != null) {

                if (pbLoadName.isShown()) {

                    new ViewAnimator(getBaseContext(), pbLoadName, R.anim.to_down_100, 200, 0).start2();

                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            pbLoadName.setVisibility(View.GONE);
                            tvLocationDetail.setVisibility(View.VISIBLE);
                            new ViewAnimator(getBaseContext(), tvLocationDetail, R.anim.down_to_100, 200, 0).start2();
                        }
                    }, 200);

                } else if (!tvLocationDetail.isShown()) {

                    tvLocationDetail.setVisibility(View.VISIBLE);
                    new ViewAnimator(getBaseContext(), tvLocationDetail, R.anim.down_to_100, 200, 0).start2();
                }

                tvLocationDetail.setText(point.getTitle());
            }
        }
    }

    /**
     * First drops stack entries equal to the current state, keeping at least one and never
     * dropping Default, then acts on the current state.
     */
    @Override
    public void onBackPressed() {

        // remove previous screen states from stack:
        if (screenStateStack != null) {
            while (screenStateStack.size() > 1 && screenStateStack.get(0) != ScreenState.Default && screenStateStack.get(0) == screenState) {
                screenStateStack.remove(0);
            }
        }

        switch (screenState) {
            case Default:
            // Back from Default or an error leaves the activity.
            case RoutingError:

                super.onBackPressed();
                break;
            case BeforeSearch:
            case Searching:
                // Search-typing states cancel the debounce and then fall through to Search, which
                // returns to the previous stacked state, or to Default with an empty stack; with a
                // null stack it does nothing.
                if (searchTimer != null) {

                    searchTimer.cancel();
                    searchTimer = null;
                }
            case Search:

                if (screenStateStack != null) {
                    if (screenStateStack.size() > 0) {
                        ScreenState prevScreen = screenStateStack.get(0);
                        screenStateStack.remove(0);
                        setScreenState(prevScreen, true, true);
                    } else {
                        setScreenState(ScreenState.Default, true, true);
                    }
                }
                break;

            case RoutingResult:

                // On a result, back lowers the sheet one step and only leaves the activity from
                // Min.
                if (sheetState == SheetState.Min) {

                    super.onBackPressed();

                } else if (sheetState == SheetState.Max) {

                    animateSheet(getSheetHeight(), getMidHeight(), SheetState.Med, true);
                    fitRouteToScreen();

                } else if (sheetState == SheetState.Med) {

                    animateSheet(getSheetHeight(), getCollapsedHeight(), SheetState.Min, true);

                } else {

                    super.onBackPressed();
                }

                break;
            // Choose-on-map animates its views out and returns to the previous state after 200 ms.
            case ChooseOnMap:
                new ViewAnimator(getBaseContext(), tvLocationDetail, R.anim.to_down_100, 200, 0).start2();
                new ViewAnimator(getBaseContext(), pbLoadName, R.anim.to_down_100, 200, 0).start2();
                new ViewAnimator(getBaseContext(), llBottomChooseOnMap, R.anim.to_down_100, 200, 100).start2();
                new ViewAnimator(getBaseContext(), map, R.anim.fade_out, 250, 100).start2();
                new ViewAnimator(getBaseContext(), ivMarker, R.anim.fade_out, 150, 0).start2();
                new ViewAnimator(getBaseContext(), ivCompass, R.anim.fade_out, 150, 0).start2();

                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        if (screenStateStack.size() > 0) {
                            ScreenState prevScreen = screenStateStack.get(0);
                            screenStateStack.remove(0);
                            setScreenState(prevScreen, true, true);
                        }

                    }
                }, 200);

                break;
            case SelectRoutingType:
                // The type list animates out and the previous state returns after the row count
                // plus 300 ms, without animation.
                hideRoutingTypeItems();
                int count = llRoutingType.getChildCount();
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (screenStateStack.size() > 0) {
                            ScreenState prevScreen = screenStateStack.get(0);
                            screenStateStack.remove(0);
                            setScreenState(prevScreen, false, true);
                        }
                    }
                }, count + 100 + 200);


                break;
        }

        // The search text is cleared after each back press.
        etSearch.setText("");

    }

    /**
     * Feeds the marker bearing from the orientation sensor.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {

        // values[0] of the orientation sensor is the heading in degrees; readings are rounded and
        // averaged in pairs, so 90.4 and 91.6 become 90 and 92 and give 91.
        float vectorSum = Math.round(event.values[0]) - 0.0f;
        accels.add(vectorSum);

        // average every two readings before updating the bearing
        if (accels.size() < 2.0f)
            return;

        float filterV = 0;
        for (int i = 0; i < accels.size(); i++) {

            filterV += accels.get(i);
        }

        float result = filterV / 2.0f;

        accels.clear();

        // The bearing reaches the marker only in choose-on-map and result states.
        if (markerLayerHelper != null && (screenState == ScreenState.ChooseOnMap || screenState == ScreenState.RoutingResult)) {
            markerLayerHelper.setBearing(result);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    protected void onDestroy() {
        // The sensor listener registered in bindViews is removed here.
        mSensorManager.unregisterListener(this);
        super.onDestroy();
    }

    /**
     * Handles voice results with request codes 2500 to 2502. The origin and destination codes
     * first open the search screen for that field; every code then puts the first recognized
     * phrase in the search field, whose watcher debounces and starts the search.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK && data != null) {

            if (requestCode >= 2500 && requestCode < 2503) {

                ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

                switch (requestCode) {

                    case 2501:
                        setEndpointSelection(EndpointSelection.From);
                        setScreenState(ScreenState.Search, true, false);
                        etSearch.setText(results.get(0));
                        break;

                    case 2502:
                        setEndpointSelection(EndpointSelection.To);
                        setScreenState(ScreenState.Search, true, false);
                        etSearch.setText(results.get(0));
                        break;
                }

                etSearch.setText(results.get(0));
            }
        }
    }

    /**
     * One value per screen layout; setScreenState dispatches each value to its show method.
     */
    enum ScreenState {

        Default,
        Search,
        BeforeSearch,
        Searching,
        ChooseOnMap,
        SelectRoutingType,
        Loading,
        RoutingResult,
        RoutingError
    }

    /**
     * Which field the next picked point fills.
     */
    enum EndpointSelection {

        None,
        From,
        To
    }

    /**
     * Snap heights of the sheet: the collapsed height, half the screen and the full screen.
     */
    enum SheetState {

        Min,
        Med,
        Max
    }

    /**
     * Names a point off the UI thread through RoadNameHelper and writes the name into whichever
     * field still holds exactly that point.
     */
    private class ReverseGeocodeTask extends AsyncTask<Void, Void, PointCache> {

        MapPos point;

        public ReverseGeocodeTask(MapPos point) {
            this.point = point;
        }

        @Override
        protected PointCache doInBackground(Void... params) {

            // Must return non-null, since onPostExecute reads its title without a null check.
            return RoadNameHelper.findNearestRoad(RoutingActivity.this, point);
        }

        @Override
        protected void onPostExecute(PointCache poi) {

            // Unnamed points get a coordinate label and are not saved; named ones go into history,
            // which is then reloaded.
            if (poi.getTitle() == null || poi.getTitle().equals("")) {

                poi.setTitle(StringUtils.formatCoordinates(point));

            } else {

                try {

                    SearchHistory.getInstance(getBaseContext()).saveSearch(poi);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                loadSearchHistory();
            }

            // A field is updated only if its point is still this one, so a late answer cannot
            // relabel a field changed in the meantime.
            if (tvFrom.getTag() != null && tvFrom.getTag() instanceof GeoPoint) {

                GeoPoint tvFromPoint = (GeoPoint) tvFrom.getTag();

                if (tvFromPoint.getX() == point.getX() && tvFromPoint.getY() == point.getY()) {

                    tvFrom.setText(poi.getTitle());

                    return;
                }
            }

            if (tvTo.getTag() != null && tvTo.getTag() instanceof GeoPoint) {

                GeoPoint tvToPoint = (GeoPoint) tvTo.getTag();

                if (tvToPoint.getX() == point.getX() && tvToPoint.getY() == point.getY()) {

                    tvTo.setText(poi.getTitle());
                }
            }
        }
    }

    /**
     * Samples the map centre twice 500 ms apart; when it did not move, looks up the nearest road
     * and, if the centre is still unchanged after the lookup, posts the name to
     * updateFocusedLocation. While the map stays still, a lookup runs on each pass.
     */
    private class FocusWatcherThread extends Thread {
        @Override
        public void run() {

            while (true) {

                try {

                    MapPos focusPos1 = map.getFocusPos();
                    Thread.sleep(500);

                    MapPos focusPos2 = map.getFocusPos();
                    if (focusPos1.getX() == focusPos2.getX() && focusPos1.getY() == focusPos2.getY()) {

                        final PointCache poi = RoadNameHelper.findNearestRoad(RoutingActivity.this, focusPos2);

                        if (poi.getTitle() == null || poi.getTitle().equals("")) {

                            poi.setTitle(StringUtils.formatCoordinates(focusPos2));
                        }

                        focusPos2 = map.getFocusPos();
                        if (focusPos1.getX() == focusPos2.getX() && focusPos1.getY() == focusPos2.getY()) {

                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {

                                    updateFocusedLocation(FocusWatcherThread.this, poi);

                                }
                            });
                        }
                    }

                    // Ends when interrupted; an interrupt during sleep throws instead, and the
                    // catch ends the loop.
                    if (Thread.currentThread().isInterrupted()) {

                        break;
                    }

                } catch (Exception ex) {

                    ex.printStackTrace();

                    break;
                }
            }
        }
    }

    /**
     * Searches points for the query in the background and streams each hit to the result list.
     * Each UI step checks searchTimer, so leaving the typing session, where showSearchState or
     * showDefaultState null the timer, makes a running task stop touching the screen.
     */
    private class SearchTask extends AsyncTask<Void, PointCache, Void> {

        String query;

        SearchTask(String word) {

            this.query = word;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            // Switches to Searching with an empty list, hides the clear and search buttons and
            // shows the spinner.
            if (searchTimer != null) {

                searchMode = true;

                historyAdapter.clear();
                historyAdapter.notifyDataSetChanged();
                setScreenState(ScreenState.Searching, true, false);

                pbSearch.setVisibility(View.VISIBLE);
                ibClearSearch.setVisibility(View.GONE);
                searchWordButton.setVisibility(View.GONE);
                errorFrameLayout.setVisibility(View.GONE);

                errorTextView.setText("در حال جستجو...");
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {

                // Takes up to 50 hits after normalizing digits in the query; an IO or parse error
                // ends the search with whatever was already published.
                for (POINode node : new PointSearcher(RoutingActivity.this).search2(StringUtils.normalizeDigits(this.query), 50, null)) {

                    publishProgress(new PointCache(node));
                }

            } catch (IOException | ParseException e) {

                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(PointCache... pointCache) {

            // A hit's distance is computed from the current fix when there is one.
            if (searchTimer != null) {

                MapPos currentLocation = null;
                if (locationProvider != null) currentLocation = locationProvider.getCurrentPosition();

                if (currentLocation != null) {
                    pointCache[0].setDistance(currentLocation.distanceFromPoint(new MapPos(pointCache[0].getX(), pointCache[0].getY())));
                }

                historyAdapter.addItem(pointCache[0]);

                // The adapter is attached on the first hit; later hits only refresh it.
                if (lvSearch.getAdapter() == null) {

                    lvSearch.setAdapter(historyAdapter);

                } else {

                    historyAdapter.notifyDataSetChanged();
                }

                // setScreenState returns at once while the state is already Searching.
                setScreenState(ScreenState.Searching, true, false);
            }

            super.onProgressUpdate(pointCache);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            pbSearch.setVisibility(View.GONE);

            if (searchTimer != null) {

                ibClearSearch.setVisibility(View.VISIBLE);

                // If the text changed while searching and is still long enough, a new search
                // starts for the current text; the chain ends once the text stops changing.
                if (!query.equals(etSearch.getText().toString().trim()) && etSearch.getText().toString().trim().length() >= minSearchLength) {

                    this.query = etSearch.getText().toString();
                    new SearchTask(etSearch.getText().toString().trim()).execute();

                } else if (etSearch.getText().toString().trim().length() < minSearchLength && etSearch.getText().toString().trim().length() > 0) {

                    setScreenState(ScreenState.BeforeSearch, true, false);
                    searchMode = false;

                } else if (etSearch.getText().toString().trim().length() == 0) {

                    setScreenState(ScreenState.Search, false, false);
                    searchMode = false;

                } else {

                    // Same text: the search is complete, and an empty adapter shows the no-results
                    // message.
                    searchMode = false;

                    if (historyAdapter.getCount() == 0) {

                        errorTextView.setText("داده ای یافت نشد");
                        errorFrameLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }
}
