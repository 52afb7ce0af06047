/*
 * Shows the map's layers grouped by category in expandable rows, each layer with a switch that
 * turns it on or off on the map through LayerController, and lets the user narrow the list by
 * typed or spoken text. A LayerSearchTask reads matching layers from a database on a background
 * thread into categoryNames and layersByCategory, which it clears first, and then hands them to
 * populateCategories on the UI thread to rebuild the rows. Text changes are debounced with
 * searchTimer, and isSearching stops the debounced path from starting a task while one is running.
 * The listeners and tasks use views that initViews looks up, so initViews has to run before
 * setupListeners and setupData.
 */
package org.zenvevex.neshan.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.speech.RecognizerIntent;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.zenvevex.neshan.core.BaseActivity;
import org.zenvevex.neshan.helper.DensityUtils;
import org.zenvevex.neshan.helper.TypefaceManager;
import org.zenvevex.neshan.helpers.AppHelper;
import org.zenvevex.neshan.map.layers.LayerController;
import org.zenvevex.neshan.map.layers2.LayerType;
import org.zenvevex.neshan.map.layers2.MapLayer;
import org.zenvevex.neshan.tools.api.ApiFactory;
import org.zenvevex.neshan.traffic.shiraz.R;

public class LayersActivity extends BaseActivity {
    private LinearLayout categoryContainer;
    private ImageButton closeButton;
    private ImageButton doneButton;
    private ImageButton clearSearchButton;
    private ImageButton speechButton;
    private RelativeLayout searchLayout;
    private EditText searchEditText;
    private ProgressBar searchProgressBar;
    /**
     * Category names in the order the query first returns them, each listed once; they are the
     * keys of layersByCategory.
     */
    private List<String> categoryNames;
    private HashMap<String, List<MapLayer>> layersByCategory;
    /**
     * True from a task's onPreExecute until its showResults; read on the UI thread when the
     * debounce timer fires.
     */
    private boolean isSearching = false;
    /**
     * Holds the pending debounced search; it is cancelled on every edit and in onDestroy.
     */
    private Timer searchTimer = new Timer();


    /**
     * Wires the buttons and the debounced search field; every handler works on views that
     * initViews has already found.
     */
    @Override
    protected void setupListeners() {
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {

            private final long delayMs = 500; // Delay before showing the result (milliseconds)

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Used to determine when user has finished typing
                searchTimer.cancel();
                // A cancelled Timer can't schedule again, so a new one is made on each edit.
                // Example: typing 'a' and then 'b' 200 ms later cancels the first firing and
                // schedules one 500 ms after 'b', so only one search runs, for "ab".
                searchTimer = new Timer();
                searchTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The TimerTask runs on the timer's own thread, so touching views and
                        // starting the AsyncTask is moved onto the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The text is read when the timer fires, not when it was typed. If
                                // a search is still running at that moment, this firing starts
                                // nothing; the running search checks the text again when it ends.
                                if (!isSearching)
                                    new LayerSearchTask(searchEditText.getText().toString().trim()).execute();
                            }
                        });
                    }

                }, delayMs);
            }
        });

        this.clearSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the text fires the text watcher, so half a second later the full layer
                // list is loaded again.
                if (searchEditText.getText().length() > 0)
                    searchEditText.setText("");
                clearSearchButton.setVisibility(View.GONE);
            }
        });

        this.speechButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 2500 is a request code that onActivityResult accepts; the recognised text lands
                // in the search field.
                AppHelper.startVoiceRecognition(LayersActivity.this, "صحبت کنید", 2500);
            }
        });

        this.doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void setupData() {
        // An empty query makes the task load every layer, so the screen opens with the full list,
        // every category collapsed.
        new LayerSearchTask("").execute();
    }

    /**
     * Rebuilds the list from scratch: one inflated row per category, in categoryNames order.
     * layers is read later, from click handlers, so callers pass a copy that later clears of
     * layersByCategory don't touch. When pointerDown is true every row is opened at once.
     */
    private void populateCategories(List<String> categoryNames, final HashMap<String, List<MapLayer>> layers, boolean pointerDown) {
        this.categoryContainer.removeAllViews();
        // Separator params: full width, 1dp high, with an 8dp left and a 24dp right margin.
        LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                DensityUtils.dpToPx(getBaseContext(), 1.0F));
        lllp.setMargins(DensityUtils.dpToPx(getBaseContext(), 8.0F), 0, DensityUtils.dpToPx(getBaseContext(), 24.0F), 0);
        int separatorColor = getResources().getColor(R.color.separator);

        for (int c = 0; c < categoryNames.size(); c++) {
            final String category = categoryNames.get(c);
            View categoryView = LayoutInflater.from(getBaseContext()).inflate(R.layout.row_layers_category, null);
            final TextView title = (TextView) categoryView.findViewById(R.id.tvTitle);
            final LinearLayout detailContainer = (LinearLayout) categoryView.findViewById(R.id.llDetail);
            final RelativeLayout detailLayout = (RelativeLayout) categoryView.findViewById(R.id.rlDetail);

            // The tag holds whether the detail area is expanded; every row starts collapsed.
            detailLayout.setTag(false);

            title.setTypeface(TypefaceManager.getInstance(getBaseContext()).getTypeface());
            title.setText(category);
            final Drawable arrowUp = getResources().getDrawable(R.drawable.ic_keyboard_arrow_up_white_24dp);
            final Drawable arrowDown = getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_white_24dp);
            title.setCompoundDrawablesWithIntrinsicBounds(arrowDown, null, null, null);
            // mutate() gives this drawable its own state, so the gray tint does not change other
            // users of the same resource.
            title.getCompoundDrawables()[0].mutate().setColorFilter(getResources().getColor(R.color.light_gray), PorterDuff.Mode.SRC_ATOP);

            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Layer rows are built only on the first click; later clicks just expand or
                    // collapse the rows already there.
                    if (detailContainer.getChildCount() == 0) {
                        final List<MapLayer> detailLayouts = layers.get(category);
                        for (final MapLayer detailLayer : detailLayouts) {
                            View detailView = LayoutInflater.from(getBaseContext()).inflate(R.layout.row_layers_sub, null);
                            final TextView description = (TextView) detailView.findViewById(R.id.tvTitle);
                            final SwitchCompat status = (SwitchCompat) detailView.findViewById(R.id.swcStatus);

                            description.setTypeface(TypefaceManager.getInstance(getBaseContext()).getTypeface());
                            description.setText(detailLayer.getDescription());

                            // The switch is set to the layer's current visibility before its
                            // listener is attached, so this setChecked does not call toggleLayer.
                            status.setChecked(LayerController.getInstance(null).getLayers().isLayerVisible(detailLayer.getName()));

                            detailView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Tapping anywhere on the row flips the switch, which then
                                    // goes through the switch listener below.
                                    status.setChecked(!status.isChecked());
                                }
                            });

                            status.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    LayerController.getInstance(null).toggleLayer(detailLayer, isChecked);
                                }
                            });

                            detailContainer.addView(detailView);
                        }
                    }

                    // Flips the stored state, passes 300 to DensityUtils for the expand or
                    // collapse, and points the arrow up when open and down when closed.
                    if (!((Boolean) detailLayout.getTag())) {
                        detailLayout.setTag(true);
                        DensityUtils.expand(detailLayout, 300);
                        title.setCompoundDrawablesWithIntrinsicBounds(arrowUp, null, null, null);
                    } else {
                        detailLayout.setTag(false);
                        DensityUtils.collapse(detailLayout, 300);
                        title.setCompoundDrawablesWithIntrinsicBounds(arrowDown, null, null, null);
                    }

                    // The newly set arrow drawable gets the same gray tint as the first one.
                    title.getCompoundDrawables()[0].mutate().setColorFilter(getResources().getColor(R.color.light_gray), PorterDuff.Mode.SRC_ATOP);

                }
            });

            // Search results open every category so matches show without a tap; this also builds
            // their layer rows right away.
            if (pointerDown)
                title.performClick();

            categoryContainer.addView(categoryView);

            // Separators go only between rows: three categories get two separators and the last
            // row gets none.
            if (c < categoryNames.size()-1) {
                View separator = new View(getBaseContext());
                separator.setBackgroundColor(separatorColor);
                categoryContainer.addView(separator, lllp);
            }
        }
    }

    @Override
    protected void setupAppearance() {
        // mutate() keeps the theme tint from spreading to other views that share this background
        // drawable.
        this.doneButton.getBackground().mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_layers);
        this.categoryContainer = (LinearLayout) findViewById(R.id.llCategory);
        this.closeButton = (ImageButton) findViewById(R.id.ibClose);
        this.doneButton = (ImageButton) findViewById(R.id.ibDone);
        this.clearSearchButton = (ImageButton) findViewById(R.id.ibClearSearchWord);
        this.speechButton = (ImageButton) findViewById(R.id.ibSpeechToText);
        this.searchLayout = (RelativeLayout) findViewById(R.id.rlSearch);
        this.searchEditText = (EditText) findViewById(R.id.etSearchWord);
        this.searchProgressBar = (ProgressBar) findViewById(R.id.pbSearch);

        // These collections are created once and reused by every search task, which clears and
        // refills them.
        this.categoryNames = new ArrayList<>();
        this.layersByCategory = new HashMap<>();

    }

    @Override
    public void onBackPressed() {
        // With text present, back clears the search, which reloads all layers through the text
        // watcher; only an empty field closes the screen.
        if (this.searchEditText.getText().length() > 0)
            this.searchEditText.setText("");
        else
            finish();
    }

    @Override
    protected void onDestroy() {
        // Stops a pending debounced search so it can't fire after the activity is gone.
        searchTimer.cancel();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Accepts request codes 2500 to 2502, which covers the 2500 used by the speech button; the
        // first recognised phrase becomes the search text and so starts a search through the text
        // watcher.
        if (resultCode == RESULT_OK && requestCode >= 2500 && requestCode < 2503) {
            if (intent != null) {
                ArrayList<String> results = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                searchEditText.setText(results.get(0));
            }
        }
    }

    /**
     * Loads the layers for query off the UI thread and shows them: onPreExecute resets state on
     * the UI thread, doInBackground fills categoryNames and layersByCategory, and onPostExecute
     * renders them.
     */
    private class LayerSearchTask extends AsyncTask<Void, Void, Void> {

        String query;

        public LayerSearchTask(String query) {
            this.query = query;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            isSearching = true;
            searchProgressBar.setVisibility(View.VISIBLE);
            clearSearchButton.setVisibility(View.GONE);

            // The shared collections are emptied before doInBackground refills them; the rows on
            // screen keep working because populateCategories got a copy of the map.
            categoryNames.clear();
            layersByCategory.clear();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // A blank query loads every layer, any other query only the matches.
                if (query.length() > 0)
                    loadFilteredLayers(query);
                else
                    loadAllLayers();
            } catch (SQLException e) {
                // On an SQL error the rows read before it stay in the collections and showResults
                // still runs, so the list can end up partial or empty.
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Reads every layer with flag -1 in a non-main category, keeping a category link only
         * inside its start and end dates, where a null date leaves that side open. has_data is
         * true when the layer has a point with is_trap = 0. Rows come ordered by category order,
         * then by the link's order, which sets the order of categoryNames and of the layers in
         * each list.
         */
        private void loadAllLayers() throws SQLException {
            Connection connection = ApiFactory.openDatabase(LayersActivity.this);
            Statement statement = null;
            ResultSet resultSet = null;
            try {
            statement = connection.createStatement();
            String sql = "SELECT category.name as cat, layers.id, layers.name, `table`, type, isgamification" +
                    ", (EXISTS (SELECT id FROM points WHERE layer_id = layers.id and is_trap = 0)) AS has_data " +
                    "FROM layers " +
                    "     JOIN layers_categories AS cl ON (layers.id = cl.layer_id) " +
                    "     JOIN category ON (category.id = cl.category_id) " +
                    "WHERE (NOW() > cl.start_date OR cl.start_date IS NULL) " +
                    "AND (NOW() < cl.end_date OR cl.end_date IS NULL) " +
                    "AND category.is_main = false " +
                    "AND layers.flag = -1 " +
                    "ORDER BY category.`order`, cl.`order`";
            resultSet = statement.executeQuery(sql);

            while (resultSet.next()) {
                // A row is kept if it has data, or has an id of 10000 or more or a type other
                // than "point" (data that is not in points). This comparison is case-sensitive,
                // unlike the switch below.
                if (resultSet.getBoolean("has_data") ||
                        (resultSet.getInt("id") >= 10000 ||
                                !"point".equals(resultSet.getString("type")))) {
                    LayerType type;
                    try {
                        // A null type makes toLowerCase throw, and the catch maps it to Point.
                        // Such a row always passes the filter above, because "point".equals(null)
                        // is false.
                        switch (resultSet.getString("type").toLowerCase()) {
                            case "point": {
                                type = LayerType.Point;
                                break;
                            }
                            case "polygon": {
                                type = LayerType.Polygon;
                                break;
                            }
                            case "line": {
                                type = LayerType.Line;
                                break;
                            }
                            case "online": {
                                type = LayerType.Online;
                                break;
                            }
                            default: {
                                type = LayerType.Custom;
                                break;
                            }
                        }
                    } catch (NullPointerException e) {
                        type = LayerType.Point;
                    }

                    // A category is added to categoryNames the first time it appears, so each name
                    // is listed once, in query order; a layer linked to two categories lands in
                    // both lists.
                    if (!layersByCategory.containsKey(resultSet.getString("cat"))) {
                        layersByCategory.put(resultSet.getString("cat"), new ArrayList<MapLayer>());
                        categoryNames.add(resultSet.getString("cat"));
                    }

                    // The last argument is the filter above, so it is always true here.
                    MapLayer mapLayer = new MapLayer(
                            resultSet.getString("table"),
                            type,
                            resultSet.getString("name"),
                            resultSet.getInt("id"),
                            resultSet.getBoolean("has_data")
                                    || resultSet.getInt("id") > 9999
                                    || !"point".equals(resultSet.getString("type")));

                    layersByCategory.get(resultSet.getString("cat")).add(mapLayer);

                }
            }
            } finally {
                if (resultSet != null)
                    resultSet.close();
                if (statement != null)
                    statement.close();
                // Closed in the reverse order of opening, also when reading throws.
                connection.close();
            }
        }

        /**
         * Same query as loadAllLayers, plus a match on category name, layer name or alter_name.
         * Example: "park" is bound as "%park%", so a row matches when any of those three contains
         * park; all three LIKE tests use ?1, bound once below.
         */
        private void loadFilteredLayers(String query) throws SQLException {
            Connection connection = ApiFactory.openDatabase(LayersActivity.this);
            PreparedStatement statement = null;
            String sql = "SELECT category.name as cat, layers.id, layers.name, `table`, type, isgamification" +
                    ", (EXISTS (SELECT * FROM points WHERE layer_id = layers.id and is_trap = 0)) AS has_data " +
                    "FROM layers " +
                    "     JOIN layers_categories AS cl ON (layers.id = cl.layer_id) " +
                    "     JOIN category ON (category.id = cl.category_id) " +
                    "WHERE (NOW() > cl.start_date OR cl.start_date IS NULL) " +
                    "AND (NOW() < cl.end_date OR cl.end_date IS NULL) " +
                    "AND category.is_main = false " +
                    "AND layers.flag = -1 " +
                    "AND (category.name LIKE ?1 OR layers.alter_name LIKE ?1 OR layers.name LIKE ?1) " +
                    "ORDER BY category.`order`, cl.`order`";
            statement = connection.prepareStatement(sql);
            if (query.length() > 0)
                statement.setString(1, "%" + query + "%");

            ResultSet resultSet = statement.executeQuery();

            while (resultSet.next()) {
                // Same keep rule and type mapping as in loadAllLayers.
                if (resultSet.getBoolean("has_data") ||
                        (resultSet.getInt("id") >= 10000 ||
                                !"point".equals(resultSet.getString("type")))) {
                    LayerType type;
                    try {
                        switch (resultSet.getString("type").toLowerCase()) {
                            case "point": {
                                type = LayerType.Point;
                                break;
                            }
                            case "polygon": {
                                type = LayerType.Polygon;
                                break;
                            }
                            case "line": {
                                type = LayerType.Line;
                                break;
                            }
                            case "online": {
                                type = LayerType.Online;
                                break;
                            }
                            default: {
                                type = LayerType.Custom;
                                break;
                            }
                        }
                    } catch (NullPointerException e) {
                        type = LayerType.Point;
                    }

                    if (!layersByCategory.containsKey(resultSet.getString("cat"))) {

                        layersByCategory.put(resultSet.getString("cat"), new ArrayList<MapLayer>());
                        categoryNames.add(resultSet.getString("cat"));
                    }

                    MapLayer mapLayer = new MapLayer(
                            resultSet.getString("table"),
                            type,
                            resultSet.getString("name"),
                            resultSet.getInt("id"),
                            resultSet.getBoolean("has_data")
                                    || resultSet.getInt("id") > 9999
                                    || !"point".equals(resultSet.getString("type")));

                    layersByCategory.get(resultSet.getString("cat")).add(mapLayer);

                }
            }
            resultSet.close();
            statement.close();
            connection.close();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            showResults(aVoid);
        }

        /**
         * Ends the running state and renders the collections; for a non-empty query it also opens
         * every category and shows the clear button.
         */
        protected void showResults(Void aVoid) {
            isSearching = false;
            searchProgressBar.setVisibility(View.GONE);


            if (query.length() > 0) {
                // The map is copied so that the next task's clear() does not take the lists away
                // from these rows' click handlers.
                populateCategories(categoryNames, new HashMap<>(layersByCategory), true);
                clearSearchButton.setVisibility(View.VISIBLE);
            }
            else
                populateCategories(categoryNames, new HashMap<>(layersByCategory), false);

            // Text typed while this search was running is searched now.
            String current = searchEditText.getText().toString().trim();
            // Example: while a search for "ca" runs, the user types "cat"; the timer fires but
            // finds isSearching true, so here "cat" differs from "ca" and a new task starts.
            if (!current.equals(query))
                new LayerSearchTask(current).execute();
        }

    }
}
