/*
 * Runs a full-screen place search: typed text is debounced by a 500 ms timer, then any query of at
 * least three trimmed characters runs a SearchTask off the UI thread, whose hits come back one at
 * a time as rows in the results list. setState maps each SearchState to a call of showOnly, which
 * makes the views passed visible and hides every other view in allViews. Empty input shows the
 * saved search history, which is seeded once from resource arrays, and shorter input shows a help
 * text. Picking a row saves it to SearchHistory and hands it to the caller through setResult and
 * finish, either as a POINode or as a numeric id. The watcher, the task callbacks and the click
 * handlers share the isSearching flag and the timer field: the timer skips starting a search while
 * isSearching is set, and a finishing task starts the follow-up search itself when the input or
 * filters changed in the meantime.
 */
package org.zenvevex.neshan.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.util.LruCache;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.common.collect.Collections2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.lucene.queryParser.ParseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.helper.BitmapUtils2;
import org.zenvevex.neshan.helper.StringUtils;
import org.zenvevex.neshan.helper.TypefaceManager;
import org.zenvevex.neshan.helpers.AppHelper;
import org.zenvevex.neshan.helpers.SearchHistory;
import org.zenvevex.neshan.map.nodes.POINode;
import org.zenvevex.neshan.routing.directions.PointCache;
import org.zenvevex.neshan.tools.LocationTracker;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex.neshan.zurich.search.PointSearcher;
import org.zenvevex7.core.MapPos;

public class InstantSearchActivity extends AppCompatActivity {

    /**
     * These name the private preferences file and the two keys in which saveHistory stores the
     * last result list as a JSON array, along with the query text it belonged to; handleIntent
     * reads both back to redraw those results without searching again.
     */
    private String prefsName = "INSTANT_SEARCH";
    private String cacheKey = "INSTANT_SEARCH_CACHE";
    private String cacheTitleKey = "INSTANT_SEARCH_CACHE_TITLE";
    private ImageButton closeButton;
    private EditText searchInput;
    private ImageButton clearButton;
    private ProgressBar progressBar;
    private ImageButton speechButton;
    private RelativeLayout historyLayout;
    private TextView historyTitle;
    private ImageButton clearHistoryButton;
    private LinearLayout historyContainer;
    private Typeface typeface;
    /**
     * In-memory cache of decoded icons keyed by icon name, holding up to 50 entries because the
     * default LruCache sizeOf counts each entry as one.
     */
    private LruCache<String, BitmapDrawable> iconCache = new LruCache<>(50);
    private ArrayList<PointCache> historyItems;
    /**
     * Supplies the current position used for row distances; it is started in bindViews, and each
     * use of getCurrentPosition is null-checked before a distance is computed.
     */
    private LocationTracker mapHelper;
    /**
     * Debounce timer, recreated on every text change; SearchTask's onPreExecute and onPostExecute
     * also test it for null before touching the UI state.
     */
    private Timer searchTimer;
    /**
     * Set in onPreExecute and cleared only in the non-chaining branches of onPostExecute; while it
     * is true, the debounced callback and the clear button do nothing.
     */
    private boolean isSearching = false;
    /**
     * Minimum trimmed query length that starts a search; one or two characters show the help text
     * instead.
     */
    private int minQueryLength = 3;
    private SearchState currentState;
    private TextView searchHelpView;
    private TextView searchingView;
    private TextView roadTab;
    private TextView pointTab;
    private LinearLayout searchResultsContainer;
    /**
     * Search filters toggled by the two tabs. At least one always stays enabled, because turning
     * either one off forces the other on.
     */
    private boolean pointSearchEnabled = true;
    private boolean roadSearchEnabled = true;
    private TextView moreButton;
    private FrameLayout errorFrame;
    private ImageView errorImage;
    private TextView errorText;
    /**
     * Every view that showOnly may hide; a view not in this list keeps its visibility whatever the
     * state.
     */
    private ArrayList<View> allViews;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: views must be bound before the tints and handleIntent touch them, and
        // the text watcher is attached last, so the query that handleIntent sets does not start a
        // debounced search.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instant_search);

        bindViews();
        applyIconTints();
        handleIntent();
        setupListeners();
    }

    private void setupListeners() {
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Cancelling the previous timer drops its pending task, so only a keystroke
                // followed by 500 ms of quiet leads to a search check.
                if (searchTimer != null) {
                    searchTimer.cancel();
                }

                searchTimer = new Timer();
                searchTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // A TimerTask runs on the timer's own thread, so the state check and any
                        // SearchTask start are moved onto the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Nothing happens here while a search runs; the running task's
                                // onPostExecute reads the final text and starts a follow-up search
                                // if one is needed. Example: "cafe" has length 4 and is searched,
                                // "ca" has length 2 and shows the help text, and an empty field
                                // shows the history.
                                if (!isSearching) {
                                    if (searchInput.getText().toString().trim().length() >= minQueryLength)
                                        new SearchTask(searchInput.getText().toString().trim(), pointSearchEnabled, roadSearchEnabled).execute();
                                    else if (searchInput.getText().toString().trim().length() > 0)
                                        setState(SearchState.BeforeSearch);
                                    else if (searchInput.getText().toString().trim().length() == 0) {
                                        setState(SearchState.Default);
                                        clearButton.setVisibility(View.GONE);
                                    } else setState(SearchState.Search);
                                }
                            }
                        });
                    }
                }, 500);

                // The spinner appears at once for input that is long enough, before the 500 ms
                // delay ends; onPostExecute hides it again.
                if (searchInput.getText().toString().trim().length() >= minQueryLength)
                    progressBar.setVisibility(View.VISIBLE);

            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored during a search. Clearing the text fires the watcher, which shows the
                // history after the delay.
                if (!isSearching) {
                    clearButton.setVisibility(View.GONE);
                    searchInput.setText("");
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        speechButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 2500 is the code onActivityResult checks before it takes the
                // recognized text.
                AppHelper.startVoiceRecognition(InstantSearchActivity.this, "صحبت کنید", 2500);
            }
        });

        roadTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the road tab while road search is on turns it off and forces point
                // search on; tapping it while off only turns road search back on and leaves point
                // search as it is. Disabled tabs are drawn gray and enabled ones in the theme
                // color.
                if (roadSearchEnabled) {
                    roadSearchEnabled = false;
                    roadTab.setTextColor(getResources().getColor(R.color.gray));
                    roadTab.getCompoundDrawables()[2].mutate().setColorFilter(
                            getResources().getColor(R.color.gray),
                            PorterDuff.Mode.SRC_ATOP);

                    pointSearchEnabled = true;
                    pointTab.setTextColor(getResources().getColor(R.color.theme_color));
                    pointTab.getCompoundDrawables()[2].mutate().setColorFilter(
                            getResources().getColor(R.color.theme_color),
                            PorterDuff.Mode.SRC_ATOP);
                } else {
                    roadSearchEnabled = true;
                    roadTab.setTextColor(getResources().getColor(R.color.theme_color));
                    roadTab.getCompoundDrawables()[2].mutate().setColorFilter(
                            getResources().getColor(R.color.theme_color),
                            PorterDuff.Mode.SRC_ATOP);
                }

                // Setting the text again, even when unchanged, fires the text watcher, so the
                // search reruns with the new filters after the debounce delay.
                searchInput.setText(searchInput.getText().toString().trim());
            }
        });

        pointTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors the road tab: turning point search off forces road search on.
                if (pointSearchEnabled) {
                    pointSearchEnabled = false;
                    pointTab.setTextColor(getResources().getColor(R.color.gray));
                    pointTab.getCompoundDrawables()[2].mutate().setColorFilter(
                            getResources().getColor(R.color.gray),
                            PorterDuff.Mode.SRC_ATOP);

                    roadSearchEnabled = true;
                    roadTab.setTextColor(getResources().getColor(R.color.theme_color));
                    roadTab.getCompoundDrawables()[2].mutate().setColorFilter(
                            getResources().getColor(R.color.theme_color),
                            PorterDuff.Mode.SRC_ATOP);
                } else {
                    pointSearchEnabled = true;
                    pointTab.setTextColor(getResources().getColor(R.color.theme_color));
                    pointTab.getCompoundDrawables()[2].mutate().setColorFilter(
                            getResources().getColor(R.color.theme_color),
                            PorterDuff.Mode.SRC_ATOP);
                }

                searchInput.setText(searchInput.getText().toString().trim());
            }
        });

        clearHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloading redraws the list from SearchHistory; when it comes back empty, the
                // clear button is disabled and, in the Default state, the error frame is shown.
                SearchHistory.getInstance(getBaseContext()).clearHistory();
                loadHistory();
            }
        });
    }

    /**
     * The state is recorded before the panels switch, because loadHistory reads currentState to
     * decide whether to show the empty-history error.
     */
    private synchronized void setState(SearchState state) {
        currentState = state;
        switch (state) {
            case Default:
                showHistory();
                break;
            case Search:
                showResults();
                break;
            case BeforeSearch:
                showSearchHelp();
                break;
            case Searching:
                showSearching();
                break;
        }
    }

    private void showResults() {
        showOnly(searchResultsContainer);
    }

    private void showSearching() {
        showOnly(searchingView);
    }

    private void showSearchHelp() {
        showOnly(searchHelpView);
    }

    /**
     * History needs both its header layout and its row container visible; the rows are then
     * rebuilt.
     */
    private void showHistory() {
        showOnly(historyLayout, historyContainer);
        loadHistory();
    }

    private synchronized void showOnly(View... varViewsToShow) {
        // The arguments are copied into a list so that Predicates.in can test membership; the
        // filtered collection is lazy and is evaluated as the loop walks allViews.
        List<View> viewsToShow = new ArrayList<>(Arrays.asList(varViewsToShow));
        Iterable<View> viewsToHide = Collections2.filter(getAllViews(), com.google.common.base.Predicates.not(com.google.common.base.Predicates.in(viewsToShow)));

        //hide them all
        for (View view : viewsToHide) {
            view.setVisibility(View.GONE);
            // Alpha is reset and any running or pending animation is stopped, so a view hidden
            // partway through an animation is fully opaque and still when shown again.
            view.setAlpha(1f);
            view.clearAnimation();
            view.animate().cancel();
        }

        //show selected ones
        for (View view : varViewsToShow) {
            view.setVisibility(View.VISIBLE);
        }
    }

    public ArrayList<View> getAllViews() {
        return allViews;
    }

    /**
     * Starts in the Default state, then focuses the search field and asks for the keyboard. If the
     * caller passed a query extra, results saved for that exact query are redrawn from preferences
     * without searching; any other non-blank query is put in the field and searched at once.
     */
    private void handleIntent() {
        setState(SearchState.Default);
        searchInput.setFocusableInTouchMode(true);
        searchInput.requestFocus();
        InputMethodManager imr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imr.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);

        if (getIntent().getExtras() != null) {
            String query = getIntent().getExtras().getString("query");
            // Both values come from the last saveHistory call, which is made when a result row is
            // picked; either may be null if nothing has been saved yet.
            String oldCache = getSharedPreferences(prefsName, MODE_PRIVATE).getString(cacheKey, null);
            String cacheTitle = getSharedPreferences(prefsName, MODE_PRIVATE).getString(cacheTitleKey, null);

            if (query != null && query.trim().length() > 0)
                if (query.equals(cacheTitle)) {
                    try {
                        final MapPos currentPos = mapHelper.getCurrentPosition();
                        JSONArray oldResults = new JSONArray(oldCache);
                        for (int i = 0; i < oldResults.length(); i++) {
                            // Each element is a JSON string written by toJson in saveHistory;
                            // these rows go into the results list, not the history list.
                            PointCache cache = new PointCache().parseJson(oldResults.getString(i));
                            addHistoryRow(cache, currentPos);
                        }

                        // The watcher is not attached yet, so this setText starts no search.
                        searchInput.setText(query);
                        setState(SearchState.Search);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    searchInput.setText(query);
                    // searchTimer is still null here, so the task's onPreExecute skips its setup
                    // and leaves isSearching false.
                    new SearchTask(searchInput.getText().toString().trim(), pointSearchEnabled, roadSearchEnabled).execute();
                }
            // Moves the cursor to the end of the text.
            searchInput.setSelection(searchInput.getText().length());
        }
    }

    /**
     * Rebuilds the history list from SearchHistory, works out each entry's distance from the
     * current position when one is known, and sets the clear button and error frame according to
     * whether any entries exist. It also binds the more button, which returns the raw typed text
     * to the caller instead of a chosen point.
     */
    private void loadHistory() {
        // Must run before the history is read, so the default points appear on the first visit.
        seedDefaultHistory();

        historyItems = SearchHistory.getInstance(getBaseContext()).getHistory();
        historyContainer.removeAllViews();
        MapPos currentPos = mapHelper.getCurrentPosition();
        for (PointCache pointCache : historyItems) {
            // Without a position the stored distance is kept; a negative distance hides the
            // distance text below.
            if (currentPos != null)
                pointCache.setDistance(currentPos.distanceFromPoint(new MapPos(pointCache.getX(), pointCache.getY())));

            // Inflated with no parent, so the root's layout parameters are ignored until addView
            // attaches the row.
            View historyItem = LayoutInflater.from(getBaseContext()).inflate(R.layout.row_routing_search_history, null);

            TextView tv = (TextView) historyItem.findViewById(R.id.tv);
            TextView tv2 = (TextView) historyItem.findViewById(R.id.tv2);
            TextView tvDistance = (TextView) historyItem.findViewById(R.id.tvDistance);
            tv.setTypeface(typeface);
            tv2.setTypeface(typeface);
            tvDistance.setTypeface(typeface);

            ImageView iv = (ImageView) historyItem.findViewById(R.id.iv);

            if (pointCache.getDetail() != null && pointCache.getDetail().length() > 0) {
                tv2.setVisibility(View.VISIBLE);
                tv2.setText(pointCache.getDetail());
            } else tv2.setVisibility(View.GONE);

            tv.setText(pointCache.getTitle());

            if (pointCache.getDistance() < 0)
                tvDistance.setVisibility(View.GONE);
            else
                tvDistance.setText(StringUtils.formatDistance(pointCache.getDistance()));

            if (pointCache.getIcon() != null) {
                try {
                    iv.setImageDrawable(loadIcon(pointCache.getIcon()));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // The tag carries the PointCache to the click handler, which saves it to history again
            // before returning it.
            historyItem.setTag(pointCache);
            historyItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view.getTag() != null && view.getTag() instanceof PointCache) {
                        PointCache cache = (PointCache) view.getTag();
                        try {
                            // A failed save is only logged; the point is still returned.
                            SearchHistory.getInstance(getBaseContext()).saveSearch(cache);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        finishWithResult(cache);
                    }
                }
            });

            historyContainer.addView(historyItem);
        }

        if (historyItems.size() > 0) {
            clearHistoryButton.setEnabled(true);
            clearHistoryButton.setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
        } else {
            clearHistoryButton.setEnabled(false);
            clearHistoryButton.setColorFilter(getResources().getColor(R.color.routing_icon_color_holo_light), PorterDuff.Mode.SRC_ATOP);
            // The empty-history error shows only in the Default state, which setState records
            // before showHistory calls this method.
            if (currentState == SearchState.Default) {
                errorText.setText("داده ای یافت نشد");
                errorFrame.setVisibility(View.VISIBLE);
            }
        }

        // Returns the typed text untrimmed under the query extra, with no point attached.
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("query", searchInput.getText().toString());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    // On first use, fills the history with the default points from resources
    private void seedDefaultHistory() {
        // The flag defaults to true, so seeding runs only until the flag is written as false
        // below.
        SharedPreferences prefs = getSharedPreferences("NESHAN", Context.MODE_PRIVATE);
        boolean firstTime = prefs.getBoolean("first_show_routing", true);
        if (firstTime) {
            try {
                // Each entry of the outer array is the resource id of an inner array laid out as
                // title, icon name, x and y; x and y are parsed from strings into doubles.
                TypedArray names = getResources().obtainTypedArray(R.array.default_point_cache);
                for (int i = 0; i < names.length(); i++) {
                    TypedArray arr = getResources().obtainTypedArray(names.getResourceId(i, 0));
                    PointCache cache = new PointCache();
                    // This gives ids 0, -1, -2 and so on; finishWithResult sends any id of 0 or
                    // below back as a full POINode rather than as an id.
                    cache.setId(i * -1);
                    cache.setTitle(arr.getString(0));
                    cache.setIcon(arr.getString(1));
                    cache.setX(Double.parseDouble(arr.getString(2)));
                    cache.setY(Double.parseDouble(arr.getString(3)));
                    cache.setRoad(true);

                    SearchHistory.getInstance(getBaseContext()).saveSearch(cache);
                    // Pauses 10 ms between saves. An interruption or any other failure ends the
                    // loop, and the points saved so far are kept.
                    Thread.sleep(10);
                    arr.recycle();
                }
                names.recycle();

            } catch (Exception e) {
                e.printStackTrace();
            }


            // The flag is written even when seeding threw, so seeding does not run again.
            SharedPreferences.Editor edit = getSharedPreferences("NESHAN", Context.MODE_PRIVATE).edit();
            edit.putBoolean("first_show_routing", false);
            edit.apply();
        }
    }

    /**
     * Returns a drawable for an icon name by checking three places in turn: the in-memory LRU
     * cache, a PNG in the icons folder of the app cache directory, and the bundled asset of the
     * same name. A bundled asset is decoded and also written to the cache directory, and the
     * drawable goes into the LRU cache in both of the last two cases.
     */
    private Drawable loadIcon(String iconName) throws IOException {
        BitmapDrawable dr = iconCache.get(iconName);
        if (dr == null) {
            String cacheDir = getCacheDir() + "/icons/";
            if (!new File(cacheDir + iconName + ".png").exists()) {
                InputStream in;
                try {
                    in = getAssets().open("icons/" + iconName + ".png");
                } catch (FileNotFoundException e) {
                    // A missing asset is replaced by the marker asset; if that open also fails,
                    // the IOException goes to the caller, which logs it.
                    e.printStackTrace();
                    in = getAssets().open("icons/marker.png");
                }
                Bitmap bmp;
                try {
                    bmp = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
                // The file is written under the requested name, so a fallback marker is cached
                // under that name and the asset lookup is skipped next time.
                BitmapUtils2.saveAsPng(bmp, cacheDir, iconName);
                dr = new BitmapDrawable(getResources(), bmp);
                iconCache.put(iconName, dr);
            } else {
                dr = new BitmapDrawable(getResources(), BitmapFactory.decodeFile(cacheDir + iconName + ".png"));
                iconCache.put(iconName, dr);
            }
        }
        return dr;
    }

    /**
     * Applies the app font, then tints the icons with SRC_ATOP, so each drawable keeps its own
     * alpha shape but takes the given color.
     */
    private void applyIconTints() {
        TypefaceManager.applyFont(this);

        errorImage.setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
        // Index 2 of getCompoundDrawables is the right-hand drawable; mutate gives this view its
        // own drawable state, so the tint does not spread to other users of the same resource.
        historyTitle.getCompoundDrawables()[2].mutate().setColorFilter(
                getResources().getColor(R.color.routing_icon_color),
                PorterDuff.Mode.SRC_ATOP);
        clearHistoryButton.setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
        closeButton.setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
        speechButton.setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
        clearButton.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);

        // Both tabs start in the theme color, to match both search filters starting enabled.
        roadTab.getCompoundDrawables()[2].mutate().setColorFilter(
                getResources().getColor(R.color.theme_color),
                PorterDuff.Mode.SRC_ATOP);
        pointTab.getCompoundDrawables()[2].mutate().setColorFilter(
                getResources().getColor(R.color.theme_color),
                PorterDuff.Mode.SRC_ATOP);

        moreButton.getBackground().setColorFilter(getResources().getColor(R.color.more), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Looks up every view by id, loads the font and starts the location tracker; collectViews runs
     * last because it needs the bound views.
     */
    private void bindViews() {
        closeButton = (ImageButton) findViewById(R.id.ibCloseSearchMode);
        searchInput = (EditText) findViewById(R.id.etSearchWord);
        clearButton = (ImageButton) findViewById(R.id.ibClearSearchWord);
        progressBar = (ProgressBar) findViewById(R.id.pbSearch);
        speechButton = (ImageButton) findViewById(R.id.ibSpeechToText);
        historyLayout = (RelativeLayout) findViewById(R.id.rlHistory);
        historyTitle = (TextView) findViewById(R.id.tvHistoryTitle);
        clearHistoryButton = (ImageButton) findViewById(R.id.ibClearHistory);
        historyContainer = (LinearLayout) findViewById(R.id.llLoadedHistory);
        searchHelpView = (TextView) findViewById(R.id.tvSearchHelp);
        searchingView = (TextView) findViewById(R.id.tvSearching);
        roadTab = (TextView) findViewById(R.id.tvRoad);
        pointTab = (TextView) findViewById(R.id.tvPoint);
        moreButton = (TextView) findViewById(R.id.tvMore);
        searchResultsContainer = (LinearLayout) findViewById(R.id.llSearch);
        errorFrame = (FrameLayout) findViewById(R.id.errorFrameLayout);
        errorImage = (ImageView) findViewById(R.id.errorImageView);
        errorText = (TextView) findViewById(R.id.errorTextView);

        typeface = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font_path));
        mapHelper = LocationTracker.getInstance(getBaseContext(), MapView.projection);
        mapHelper.start();

        collectViews();
    }

    /**
     * The close, speech, clear and tab views are left out, so a panel switch never hides them.
     * progressBar and moreButton are included, so each switch hides them until code shows them
     * again.
     */
    private void collectViews() {
        allViews = new ArrayList<>();
        allViews.add(historyLayout);
        allViews.add(historyContainer);
        allViews.add(searchHelpView);
        allViews.add(searchingView);
        allViews.add(searchResultsContainer);
        allViews.add(errorFrame);
        allViews.add(progressBar);
        allViews.add(moreButton);
    }

    /**
     * Adds one result row to the results list. Unlike a history row, picking this row also stores
     * the whole current result list and query through saveHistory, so a later launch with the same
     * query can redraw them.
     */
    private void addHistoryRow(PointCache pointCache, MapPos currentPos) {
        View historyItem = LayoutInflater.from(getBaseContext()).inflate(R.layout.row_routing_search_history, null);

        TextView tv = (TextView) historyItem.findViewById(R.id.tv);
        TextView tv2 = (TextView) historyItem.findViewById(R.id.tv2);
        TextView tvDistance = (TextView) historyItem.findViewById(R.id.tvDistance);
        tv.setTypeface(typeface);
        tv2.setTypeface(typeface);
        tvDistance.setTypeface(typeface);

        ImageView iv = (ImageView) historyItem.findViewById(R.id.iv);

        if (pointCache.getDetail() != null && pointCache.getDetail().length() > 0) {
            tv2.setVisibility(View.VISIBLE);
            tv2.setText(pointCache.getDetail());
        } else tv2.setVisibility(View.GONE);

        tv.setText(pointCache.getTitle());

        // Distance is measured from the position passed in; for search results this is the
        // position captured when the task was created.
        if (currentPos != null)
            pointCache.setDistance(currentPos.distanceFromPoint(new MapPos(pointCache.getX(), pointCache.getY())));

        if (pointCache.getDistance() < 0)
            tvDistance.setVisibility(View.GONE);
        else
            tvDistance.setText(StringUtils.formatDistance(pointCache.getDistance()));

        if (pointCache.getIcon() != null) {
            try {
                iv.setImageDrawable(loadIcon(pointCache.getIcon()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        historyItem.setTag(pointCache);
        historyItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getTag() != null && view.getTag() instanceof PointCache) {
                    PointCache cache = (PointCache) view.getTag();
                    try {
                        SearchHistory.getInstance(getBaseContext()).saveSearch(cache);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Runs before finishing, while the rows it reads are still in the list.
                    saveHistory();
                    finishWithResult(cache);
                }
            }
        });

        searchResultsContainer.addView(historyItem);
    }

    /**
     * Collects the PointCache tags of every result row in display order and stores them as a JSON
     * array, along with the current untrimmed text as the title that handleIntent later matches. A
     * point whose toJson throws is left out and the rest are still saved.
     */
    private void saveHistory() {
        List<PointCache> caches = new ArrayList<>();

        for (int i = 0; i < searchResultsContainer.getChildCount(); i++) {
            View v = searchResultsContainer.getChildAt(i);
            if (v.getTag() != null && v.getTag() instanceof PointCache) {
                PointCache cache = (PointCache) v.getTag();
                caches.add(cache);
            }
        }

        JSONArray arr = new JSONArray();

        for (PointCache cache : caches) {
            try {
                arr.put(cache.toJson());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The two keys are written by separate edits, each applied asynchronously.
        getSharedPreferences(prefsName, MODE_PRIVATE).edit().putString(cacheKey, arr.toString()).apply();
        getSharedPreferences(prefsName, MODE_PRIVATE).edit().putString(cacheTitleKey, searchInput.getText().toString()).apply();
    }

    /**
     * The search text is always returned. Road points and points with an id of 0 or below go back
     * whole as a POINode, and the rest go back only as pid. Example: a seeded point with id -2 is
     * sent as poiNode, while a non-road hit with id 512 is sent as pid 512.
     */
    private void finishWithResult(PointCache pointCache) {
        Intent intent = new Intent();

        if (pointCache.isRoad() || pointCache.getId() <= 0)
            intent.putExtra("poiNode", toPoiNode(pointCache));
        else
            intent.putExtra("pid", pointCache.getId());

        intent.putExtra("search", searchInput.getText().toString());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * The icon name fills both icon arguments and the description is empty; the node is marked not
     * visible before it is returned.
     */
    private POINode toPoiNode(PointCache pointCache) {
        POINode node = new POINode(pointCache.getId(), new MapPos(pointCache.getX(), pointCache.getY()), pointCache.getTitle(), "", pointCache.getIcon(), pointCache.getIcon());

        switch (pointCache.getIcon()) {
            case "street":
            case "square":
            case "boulevard":
                node.setOpacity(16.5f);
                break;
            case "alley":
                node.setOpacity(18);
                break;
            case "area":
                node.setOpacity(14);
                break;
            default:
                node.setOpacity(15);
                break;
        }

        node.setVisible(false);
        return node;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the recognizer's first match is used; setting it fires the text watcher, which
        // searches after the usual delay.
        if (resultCode == RESULT_OK && data != null && requestCode == 2500) {
            ArrayList<String> textMatchList = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            searchInput.setText(textMatchList.get(0));
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling drops a pending debounced check, so it does not run after the activity is
        // destroyed.
        if (searchTimer != null) {
            searchTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Default shows the history, BeforeSearch the help text for short input, Searching the busy
     * text, and Search the result rows.
     */
    enum SearchState {
        Default,
        Search,
        BeforeSearch,
        Searching
    }

    /**
     * Runs one search off the UI thread and sends each hit back through publishProgress, so rows
     * appear one by one. query, pointMode and roadMode record what was asked, which lets
     * onPostExecute see whether the input or filters changed meanwhile; origin is the position
     * when the task was created.
     */
    private class SearchTask extends AsyncTask<Void, PointCache, Void> {
        private String query;
        private boolean pointMode;
        private boolean roadMode;
        private MapPos origin;

        public SearchTask(String query, boolean pointMode, boolean roadMode) {
            this.query = query;
            this.pointMode = pointMode;
            this.roadMode = roadMode;
            this.origin = mapHelper.getCurrentPosition();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (searchTimer != null) {
                // Setup happens only when a timer exists; clearing the results here also empties
                // the rows that saveHistory would read.
                isSearching = true;
                searchResultsContainer.removeAllViews();
                setState(SearchState.Searching);
                progressBar.setVisibility(View.VISIBLE);
                moreButton.setVisibility(View.GONE);

                clearButton.setVisibility(View.GONE);
                errorFrame.setVisibility(View.GONE);
                moreButton.setVisibility(View.GONE);
                errorText.setText("داده ای یافت نشد");
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                List<POINode> results = null;

                // The filter argument is null when both tabs are enabled, "0" when only road
                // search is, and "1" when only point search is; since the tabs always keep one
                // filter on, one of these branches always runs.
                if (pointSearchEnabled && roadSearchEnabled)
                    results = new PointSearcher(InstantSearchActivity.this).search2(StringUtils.trimmed(query), 13, null);
                else if (!pointSearchEnabled && roadSearchEnabled)
                    results = new PointSearcher(InstantSearchActivity.this).search2(StringUtils.trimmed(query), 13, "0");
                else if (pointSearchEnabled && !roadSearchEnabled)
                    results = new PointSearcher(InstantSearchActivity.this).search2(StringUtils.trimmed(query), 13, "1");

                if (results != null) {
                    for (POINode poiNode : results) {
                        try {
                            // The 20 ms pause spaces out the progress updates, so rows arrive on
                            // the UI thread one after another.
                            Thread.sleep(20);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        publishProgress(new PointCache(poiNode));
                    }
                }

            } catch (IOException | ParseException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(PointCache... values) {
            // Hits from a search whose query no longer matches the trimmed input are dropped, so
            // an older task does not add rows to the current list.
            if (query.equals(searchInput.getText().toString().trim())) {
                setState(SearchState.Search);
                PointCache pointCache = values[0];
                addHistoryRow(pointCache, origin);
            }
            // The more button appears once the list holds 13 or more rows.
            if (searchResultsContainer.getChildCount() > 12)
                moreButton.setVisibility(View.VISIBLE);
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressBar.setVisibility(View.GONE);
            // The next step is chosen from the input as it is now: rerun if the text or filters
            // changed and the text is still long enough, show the help text for one or two
            // characters, show the history for empty input, and otherwise keep the results, or
            // show the error frame when there are none. Example: a search for "cafe" that ends
            // after the user typed "cafes" starts a new search, and isSearching stays true because
            // the new task takes over.
            if (searchTimer != null) {
                clearButton.setVisibility(View.VISIBLE);

                // if query text or search modes changed since we searched
                if ((!query.equals(searchInput.getText().toString().trim()) ||
                        pointMode != pointSearchEnabled ||
                        roadMode != roadSearchEnabled) &&
                        searchInput.getText().toString().trim().length() >= minQueryLength) {
                    // Only the trimmed text passed as an argument reaches the new task; this
                    // assignment changes only the finishing task's own field.
                    query = searchInput.getText().toString();
                    new SearchTask(searchInput.getText().toString().trim(), pointSearchEnabled, roadSearchEnabled).execute();
                } else

                    // if new query is not long enough
                    if (searchInput.getText().toString().trim().length() < minQueryLength && searchInput.getText().toString().trim().length() > 0) {
                        setState(SearchState.BeforeSearch);
                        isSearching = false;
                    } else if (searchInput.getText().toString().trim().length() == 0) {
                        // Empty input returns to the history and hides the clear button.
                        setState(SearchState.Default);
                        clearButton.setVisibility(View.GONE);
                        isSearching = false;
                    } else {

                        //if query has not changed
                        isSearching = false;
                        // No rows for an unchanged query means no hits, so the error frame
                        // replaces the busy text.
                        if (searchResultsContainer.getChildCount() == 0) {
                            searchingView.setVisibility(View.GONE);
                            errorFrame.setVisibility(View.VISIBLE);
                        }
                    }
            }
        }
    }
}
