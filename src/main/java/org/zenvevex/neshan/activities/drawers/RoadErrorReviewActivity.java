/*
 * Shows reported road errors one at a time in a ViewPager, with the reported road drawn on a map
 * above it, and sends the user's Accept, Reject or DontKnow verdict for each one to the server.
 * The first batch comes from the launching intent and the pager opens on the last item. Reaching
 * position loadThreshold fetches the next server page and prepends it. Selecting a page refreshes
 * the title, icon, map drawing and arrow buttons. The entities list is shared by reference with
 * the pager adapter, so every insert or removal is followed by notifyDataSetChanged or a new
 * adapter; pageItemIds keeps fragment ids tied to entity instances.
 */
package org.zenvevex.neshan.activities.drawers;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.google.common.base.Strings;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.zenvevex.map.android.view.MapView;
import org.zenvevex.map.overlay.BaseLayer;
import org.zenvevex.neshan.fragments.drawers.RoadReviewFragment;
import org.zenvevex.neshan.helpers.AppHelper;
import org.zenvevex.neshan.helpers.RoadNameHelper;
import org.zenvevex.neshan.helper.TypefaceManager;
import org.zenvevex.neshan.map.LayerResources;
import org.zenvevex.neshan.tools.LocationTracker;
import org.zenvevex.neshan.tools.api.ApiFactory;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex.neshan.zurich.request.RoadErrorsEntity;
import org.zenvevex7.core.MapBounds;
import org.zenvevex7.core.MapPos;
import org.zenvevex7.core.ScreenBounds;
import org.zenvevex7.core.ScreenPos;
import org.zenvevex7.geometry.LineGeometry;
import org.zenvevex7.graphics.Color;
import org.zenvevex7.layers.VectorLayer;
import org.zenvevex7.styles.LineJointType;
import org.zenvevex7.styles.LineStyleBuilder;
import org.zenvevex7.styles.MarkerStyleBuilder;
import org.zenvevex7.vectorelements.Line;
import org.zenvevex7.vectorelements.Marker;
import org.zenvevex7.wrappedcommons.MapPosVector;

public class RoadErrorReviewActivity extends AppCompatActivity {

    /**
     * The server receives these as name() strings, so renaming a constant changes the value that
     * is submitted.
     */
    public enum ReviewAction {
        Accept, Reject, DontKnow
    }

    private MapView mapView;
    private ViewPager pager;
    private TextView titleView;
    private ImageView iconView;
    private ImageButton rightButton;
    private ImageButton leftButton;
    private Button acceptButton;
    private Button rejectButton;
    private Button dontKnowButton;
    private ProgressBar progressBar;
    /**
     * The same list object is handed to each RoadReviewPagerAdapter, so changes made here are
     * visible to the adapter at once.
     */
    private List<RoadErrorsEntity> entities;
    /**
     * A load starts only when the selected position equals this value exactly; passing over it
     * through a jump does not trigger a load.
     */
    private int loadThreshold = 8;
    /**
     * Set before a page request is sent. It is cleared on failure, or when a response actually
     * grew the list.
     */
    private boolean loadingMore = false;
    /**
     * The intent-supplied list counts as page 0, so the first load asks for page 1. The counter is
     * decremented again on failure.
     */
    private int requestPage = 0;
    /**
     * centerX and centerY are sent with every page request. They come from the "X" and "Y" intent
     * extras, or from the tracked location when either extra is zero.
     */
    private double centerX = 0;
    private double centerY = 0;
    private BaseLayer roadLayer = null;
    /**
     * Keys compare by identity, so two equal-looking entities still get different ids. Ids are the
     * map size at insertion (0, 1, 2...) and are never removed or reused, so a deleted entity's id
     * is never given to another entity.
     */
    private final Map<RoadErrorsEntity, Long> pageItemIds = new IdentityHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // bindViews must run first because every later step uses the bound fields; listeners are
        // attached only after loadIntentData has set the adapter.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_road_error_review);
        bindViews();
        styleButtons();
        loadIntentData();
        initListeners();
    }

    private void initListeners() {
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setCurrentItem also fires onPageSelected, which redraws the entity. The
                // visibility checks here only adjust the arrows right away.
                if (pager.getCurrentItem() < pager.getAdapter().getCount() - 1) {
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                    leftButton.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                    leftButton.setVisibility(View.VISIBLE);
                }
                if (pager.getCurrentItem() == pager.getAdapter().getCount() - 1) {
                    rightButton.setVisibility(View.INVISIBLE);
                } else {
                    rightButton.setVisibility(View.VISIBLE);
                }
            }
        });
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This mirrors the right arrow: step back one page if possible, then hide the left
                // arrow at position 0.
                if (pager.getCurrentItem() > 0) {
                    pager.setCurrentItem(pager.getCurrentItem() - 1);
                    rightButton.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                    rightButton.setVisibility(View.VISIBLE);
                }
                if (pager.getCurrentItem() == 0) {
                    leftButton.setVisibility(View.INVISIBLE);
                } else {
                    leftButton.setVisibility(View.VISIBLE);
                }
            }
        });
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // The entity is shown before loading is checked, so the map reflects the selected
                // page even while a fetch is pending.
                showEntity(i);
                updateNavButtons();
                loadMoreIfNeeded(i);
            }

            // Prepends the next page of entities once the threshold position is reached.
            private void loadMoreIfNeeded(int i) {
                // For example, when the user moves down from the end of the list and selects
                // position 8, one request starts; the flag blocks any repeat until it finishes.
                if (i == loadThreshold && !loadingMore) {
                    loadingMore = true;
                    requestPage++;
                    ApiFactory.getShirazService().getRoadErrors(AppHelper.getLoginToken(getBaseContext()),
                            requestPage, centerX, centerY).enqueue(new Callback<List<RoadErrorsEntity>>() {
                        @Override
                        public void onResponse(Call<List<RoadErrorsEntity>> call, Response<List<RoadErrorsEntity>> response) {
                            if (response != null && response.body() != null) {
                                // The old size is recorded so growth can be detected after
                                // inserting.
                                int size = entities.size();
                                List<RoadErrorsEntity> items = response.body();

                                for (RoadErrorsEntity entry : items) {
                                    // Each item is inserted at index 0, which reverses the
                                    // response order: a body [a, b, c] produces [c, b, a,
                                    // ...previous items].
                                    entities.add(0, entry);

                                }
                                // The flag is cleared only when the list actually grew. After an
                                // empty or null body, loadingMore stays true and no further page
                                // is requested.
                                if (entities.size() > size) {
                                    loadingMore = false;
                                    // Because getItemPosition returns POSITION_NONE, every page is
                                    // rebuilt after this call.
                                    pager.getAdapter().notifyDataSetChanged();
                                    // This shifts the selection by the number of prepended items
                                    // so the same entity stays on screen. For example, at position
                                    // 8 with 5 new items, the pager moves to 13 without animation.
                                    // Moving back to 8 can trigger the next page.
                                    pager.setCurrentItem(response.body().size() + pager.getCurrentItem(), false);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<List<RoadErrorsEntity>> call, Throwable t) {
                            // The failure is logged and the same page can be requested again.
                            t.printStackTrace();
                            requestPage--;
                            loadingMore = false;
                        }
                    });
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitReview(ReviewAction.Accept.name());
            }
        });
        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitReview(ReviewAction.Reject.name());
            }
        });
        dontKnowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitReview(ReviewAction.DontKnow.name());
            }
        });
    }

    private void submitReview(String action) {
        if (entities.size() == 0) {
            finish();
            return;
        }

        // The index is read before removal so the request carries this entity's id. The entity is
        // removed right away without waiting for the response, and a server error only shows a
        // toast; the entity is not put back.
        int index = pager.getCurrentItem();
        ApiFactory.getShirazService().setRoadErrorValidation(entities.get(index).id, AppHelper.getLoginToken(getBaseContext()), action).enqueue(new Callback<Boolean>() {
            @Override
            public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                if (!response.isSuccessful()) {
                    Toast.makeText(getApplicationContext(), R.string.server_access_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Boolean> call, Throwable t) {
                t.printStackTrace();
                Toast.makeText(getApplicationContext(), R.string.server_access_error, Toast.LENGTH_SHORT).show();
            }
        });
        entities.remove(index);


        // The pager moves to the previous entity, or stays at 0, which now holds the next one. For
        // example, removing index 3 of 5 shows index 2; removing index 0 shows what was at index
        // 1.
        if (index > 0) {
            index--;
        }

        if (entities.size() != 0) {


            // The adapter is detached and then replaced with a new one over the same list, so the
            // pager drops its current pages. The thread then sleeps 100 ms before selecting a
            // page.
            RoadReviewPagerAdapter adapter = new RoadReviewPagerAdapter(getSupportFragmentManager(), entities);
            pager.setAdapter(null);
            pager.setAdapter(adapter);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            pager.setCurrentItem(index);
            // showEntity and updateNavButtons are called directly so the display updates even when
            // the pager reports no page change.
            showEntity(index);
            updateNavButtons();

        } else {
            Toast.makeText(this, R.string.review_tnx_for_taking_part, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void loadIntentData() {
        // The map cannot be rotated, and only one page on each side of the current one is kept
        // alive.
        mapView.getOptions().setRotatable(false);
        pager.setOffscreenPageLimit(1);
        centerX = getIntent().getDoubleExtra("X", 0);
        centerY = getIntent().getDoubleExtra("Y", 0);
        // A zero in either coordinate counts as missing. If the tracker has no position yet, the
        // values from the extras stay as they are; for example, X=51.5 with Y=0 keeps X=51.5 and
        // Y=0.
        if (centerX == 0 || centerY == 0) {
            LocationTracker locationTracker = LocationTracker.getInstance(this, MapView.projection);
            locationTracker.start();
            MapPos lastPos = locationTracker.getCurrentPosition();
            if (lastPos != null) {
                centerX = lastPos.getX();
                centerY = lastPos.getY();
            }
        }

        progressBar.setVisibility(View.GONE);

        // If the extra is absent, entities stays the empty list created in bindViews, and the
        // activity finishes below.
        ArrayList<RoadErrorsEntity> items = getIntent().getParcelableArrayListExtra("entity_list");

        if (items != null) {
            entities = items;
        }
        if (entities.size() == 0) {
            finish();
            return;
        }
        RoadReviewPagerAdapter adapter = new RoadReviewPagerAdapter(getSupportFragmentManager(), entities);
        pager.setAdapter(adapter);
        // Browsing starts at the last entity. showEntity is called directly because setting the
        // item during setup is not relied on to fire onPageSelected.
        pager.setCurrentItem(entities.size() - 1, false);
        showEntity(entities.size() - 1);

        updateNavButtons();
    }

    private void updateNavButtons() {
        // Both arrows are hidden first, then the left one is shown unless at the first page and
        // the right one unless at the last. With a single entity, both stay hidden.
        leftButton.setVisibility(View.INVISIBLE);
        rightButton.setVisibility(View.INVISIBLE);
        if (pager.getCurrentItem() != 0) {
            leftButton.setVisibility(View.VISIBLE);
        }
        if (pager.getCurrentItem() != pager.getAdapter().getCount() - 1) {
            rightButton.setVisibility(View.VISIBLE);
        }
    }

    private void showEntity(int position) {
        // Null and empty names both fall back to the placeholder string.
        if (entities.get(position).oldName != null && entities.get(position).oldName.length() > 0) {
            titleView.setText(entities.get(position).oldName);
        } else {
            titleView.setText(R.string.road_no_name);
        }

        // The icon is picked by the road class derived from the highway value.
        iconView.setImageDrawable(LayerResources.loadIcon(getBaseContext(), RoadNameHelper.getRoadClassName(entities.get(position).highway)));
        drawRoad(position);
    }

    private void styleButtons() {
        TypefaceManager.applyFont(this);
        acceptButton.getBackground().setColorFilter(getResources().getColor(R.color.validatation_green), PorterDuff.Mode.SRC_ATOP);
        rejectButton.getBackground().setColorFilter(getResources().getColor(R.color.validatation_red), PorterDuff.Mode.SRC_ATOP);
        dontKnowButton.getBackground().setColorFilter(getResources().getColor(R.color.deep_gray), PorterDuff.Mode.SRC_ATOP);
        rightButton.setVisibility(View.INVISIBLE);
    }

    private void bindViews() {
        mapView = (MapView) findViewById(R.id.map);
        pager = (ViewPager) findViewById(R.id.vpMain);
        titleView = (TextView) findViewById(R.id.tvTitle);
        iconView = (ImageView) findViewById(R.id.ivIcon);
        rightButton = (ImageButton) findViewById(R.id.ibRight);
        leftButton = (ImageButton) findViewById(R.id.ibLeft);
        acceptButton = (Button) findViewById(R.id.btnAccept);
        rejectButton = (Button) findViewById(R.id.btnReject);
        dontKnowButton = (Button) findViewById(R.id.btnDoNotKnow);
        progressBar = (ProgressBar) findViewById(R.id.pBar);
        entities = new ArrayList<>();
    }

    private void drawRoad(int position) {
        RoadErrorsEntity roadErrorsEntity = entities.get(position);
        LineGeometry lineGeometry = null;
        try {
            // The shape is read as WKT, and only a LineString is drawn. A parse error or any other
            // geometry type leaves lineGeometry null, and the map keeps showing the previous
            // drawing.
            Geometry geometry = new WKTReader().read(roadErrorsEntity.shape);
            if (geometry instanceof LineString) {
                LineString lineString = (LineString) geometry;
                Coordinate[] cors = lineString.getCoordinates();
                MapPosVector posVector = new MapPosVector();
                for (Coordinate cor : cors) {
                    // Coordinates are copied into MapPos unchanged, so the shape must already be
                    // in the map projection's units.
                    posVector.add(new MapPos(cor.x, cor.y));
                }
                lineGeometry = new LineGeometry(posVector);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (lineGeometry != null) {
            // The layer is created once, on the first drawable entity, and then reused, so only
            // one VectorLayer is ever added to the map.
            if (roadLayer == null) {
                roadLayer = new BaseLayer(MapView.projection);
                mapView.getLayers().add(new VectorLayer(roadLayer));
            }

            // The layer is cleared so that only the current entity's feature is shown.
            roadLayer.removeAll();
            // A U-turn with a positive x and y gets a marker at that point and no line. A U-turn
            // without valid x and y falls through to the line check; if no other flag is set,
            // nothing is drawn and the layer stays empty.
            if (roadErrorsEntity.uturn && roadErrorsEntity.x > 0 && roadErrorsEntity.y > 0) {
                MarkerStyleBuilder markerstyleBuilder = new MarkerStyleBuilder();
                markerstyleBuilder.setSize(30.0f);
                markerstyleBuilder.setHideIfOverlapped(false);
                markerstyleBuilder.setColor(new Color(android.graphics.Color.argb(200, 255, 255, 255)));
                markerstyleBuilder.setPlacementPriority(2);
                Marker marker = new Marker(new MapPos(roadErrorsEntity.x, roadErrorsEntity.y), markerstyleBuilder.buildStyle());
                roadLayer.add(marker);
            } else if (roadErrorsEntity.closed ||
                    roadErrorsEntity.invalidName ||
                    roadErrorsEntity.roadPublic ||
                    roadErrorsEntity.shapeError ||
                    roadErrorsEntity.limitAccessError != RoadErrorsEntity.LimitAccessError.None ||
                    roadErrorsEntity.directionError != RoadErrorsEntity.DirectionError.None ||
                    !Strings.isNullOrEmpty(roadErrorsEntity.description)) {

                LineStyleBuilder lineStyleBuilder = new LineStyleBuilder();
                lineStyleBuilder.setWidth(10.0f);
                lineStyleBuilder.setLineJointType(LineJointType.LINE_JOINT_TYPE_ROUND);
                lineStyleBuilder.setStretchFactor(10.0f);
                lineStyleBuilder.setColor(new Color(1610671615));
                Line line = new Line(lineGeometry, lineStyleBuilder.buildStyle());
                roadLayer.add(line);
            }

            roadLayer.notifyChanged();
            // The view fits to whatever the layer now holds: the marker point or the road line.
            MapBounds bounds = new MapBounds(roadLayer.getDataExtent().getMin(), roadLayer.getDataExtent().getMax());
            // The fit area is the middle third of the view in each direction. For example, a
            // 900-pixel width gives dx 300, so the bounds are fitted between x 300 and 600.
            int dx = mapView.getWidth() / 3;
            int dy = mapView.getHeight() / 3;

            // dx is 0 when the width is under 3 pixels, as before layout. There is a single retry
            // after 1500 ms; if the width is still zero then, no fit happens.
            if (dx != 0) {
                ScreenBounds fitBounds = new ScreenBounds(new ScreenPos(dx, dy),
                        new ScreenPos(mapView.getWidth() - dx, mapView.getHeight() - dy));
                mapView.moveToFitBounds(bounds, fitBounds, true, 0.5f);
            } else {
                // The map has no size yet; retry fitting once it is laid out.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The extent is read again when the retry runs, so it reflects the layer's
                        // contents at that moment, even if another entity was shown in the
                        // meantime.
                        MapBounds bounds = new MapBounds(roadLayer.getDataExtent().getMin(), roadLayer.getDataExtent().getMax());
                        int dx = mapView.getWidth() / 3;
                        int dy = mapView.getHeight() / 3;

                        if (dx != 0) {
                            ScreenBounds fitBounds = new ScreenBounds(new ScreenPos(dx, dy),
                                    new ScreenPos(mapView.getWidth() - dx, mapView.getHeight() - dy));
                            mapView.moveToFitBounds(bounds, fitBounds, true, 0.5f);
                        }
                    }
                }, 1500);
            }
        }
    }

    public class RoadReviewPagerAdapter extends FragmentPagerAdapter {

        /**
         * This is the activity's own list, not a copy, so its size tracks every insert and removal
         * made by the activity.
         */
        private final List<RoadErrorsEntity> entities;

        public RoadReviewPagerAdapter(FragmentManager fm, List<RoadErrorsEntity> entities) {
            super(fm);
            this.entities = entities;
        }

        @Override
        public Fragment getItem(int i) {
            // A new fragment is built from the entity's fields each time. The two enums are passed
            // as ordinal(), so the fragment must decode them by the same constant order.
            Fragment fragment = new RoadReviewFragment();
            Bundle args = new Bundle();
            args.putBoolean("name", entities.get(i).invalidName);
            args.putString("newName", entities.get(i).newName);
            args.putBoolean("shapeError", entities.get(i).shapeError);
            args.putInt("directionError", entities.get(i).directionError.ordinal());
            args.putBoolean("roadPublic", entities.get(i).roadPublic);
            args.putBoolean("closed", entities.get(i).closed);
            args.putInt("limitAccessError", entities.get(i).limitAccessError.ordinal());
            args.putBoolean("uturn", entities.get(i).uturn);
            args.putString("description", entities.get(i).description);
            args.putString("highway", entities.get(i).highway);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return entities.size();
        }

        @Override
        public long getItemId(int position) {
            // The id depends only on the entity instance, not its position. After items are
            // prepended or removed, a position that now holds a different entity gets a new id,
            // and FragmentPagerAdapter builds a fresh fragment instead of reattaching the cached
            // one.
            RoadErrorsEntity entity = entities.get(position);
            Long id = pageItemIds.get(entity);
            if (id == null) {
                id = (long) pageItemIds.size();
                pageItemIds.put(entity, id);
            }
            return id;
        }

        @Override
        public int getItemPosition(Object object) {
            // Every existing page is reported as gone, so notifyDataSetChanged rebuilds all
            // visible fragments rather than keeping them at stale positions.
            return POSITION_NONE;
        }
    }
}
