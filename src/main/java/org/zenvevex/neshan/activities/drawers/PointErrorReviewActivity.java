/*
 * Lets the user review reported point errors one at a time, showing each entity in a ViewPager of
 * PointReviewFragment pages while the current page's point is drawn on the map with its title,
 * category and icon in the header. onCreate runs the setup steps in order: bind views (which also
 * creates the entity list), style the buttons, load the list and origin from the Intent, then
 * attach listeners. Every page selection calls showPoint and updateNavigationButtons. Selecting
 * the threshold page can fetch another page of entities and prepend it. Accept, Reject and
 * DontKnow send a review for the current entity, drop it from the list and rebuild the pager, and
 * the activity finishes once the list is empty.
 */
package org.zenvevex.neshan.activities.drawers;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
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

import java.util.ArrayList;
import java.util.List;

import org.zenvevex.map.android.view.MapView;
import org.zenvevex.map.overlay.BaseLayer;
import org.zenvevex.map.geometry.GeoPoint;
import org.zenvevex.neshan.fragments.drawers.PointReviewFragment;
import org.zenvevex.neshan.helpers.AppHelper;
import org.zenvevex.neshan.helpers.NotificationHelper;
import org.zenvevex.neshan.map.LayerResources;
import org.zenvevex.neshan.map.nodes.POINode;
import org.zenvevex.neshan.tools.LocationTracker;
import org.zenvevex.neshan.tools.api.ApiFactory;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex.neshan.helper.TypefaceManager;
import org.zenvevex.neshan.zurich.request.PointErrorsEntity;
import org.zenvevex7.graphics.Color;
import org.zenvevex7.layers.VectorLayer;
import org.zenvevex7.styles.MarkerStyle;
import org.zenvevex7.styles.MarkerStyleBuilder;
import org.zenvevex7.utils.BitmapUtils;
import org.zenvevex7.vectorelements.Marker;

public class PointErrorReviewActivity extends AppCompatActivity {


    /**
     * The constant names are sent verbatim as the review action string via name(), so renaming a
     * constant changes what the server receives.
     */
    public enum ReviewAction {
        Accept,
        Reject,
        DontKnow
    }

    private ViewPager viewPager;
    private ProgressBar progressBar;
    private Button acceptButton;
    private Button rejectButton;
    private Button dontKnowButton;
    private ImageView iconView;
    private TextView titleView;
    private TextView categoryView;
    private ImageButton nextButton;
    private ImageButton previousButton;
    private MapView mapView;

    private List<PointErrorsEntity> entities;

    /**
     * Zero-based page index whose selection starts a load; the check is equality, so only landing
     * exactly on index 8 triggers it.
     */
    private int loadMoreThreshold = 8;
    /**
     * Blocks overlapping requests. It is set when the Intent supplies a list and cleared only when
     * a response adds at least one entity, so a failed or empty response leaves it set.
     */
    private boolean loadingMore = false;
    /**
     * Page number sent to the service; it is incremented before each request, so the first request
     * sends 1.
     */
    private int loadCount = 0;
    /**
     * Origin sent with every load request, taken from the "X"/"Y" extras or else from the location
     * tracker.
     */
    private double originX = 0.0;
    private double originY = 0.0;
    /**
     * Created lazily by showPointOnMap and added to the map once, then reused for every point.
     */
    private BaseLayer markerLayer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_point_error_review);

        bindViews();
        styleActionButtons();
        loadIntentData();
        setupClickListeners();
    }

    private void setupClickListeners() {
        // Setting next and previous buttons on click
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moves forward only when not already on the last page; the white filter resets
                // the previous arrow's tint.
                if (viewPager.getCurrentItem() < viewPager.getAdapter().getCount() - 1) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                    previousButton.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                    previousButton.setVisibility(View.VISIBLE);
                }

                // Hides next on the last page so it cannot advance past the end.
                if (viewPager.getCurrentItem() == viewPager.getAdapter().getCount() - 1) {
                    nextButton.setVisibility(View.INVISIBLE);
                } else {
                    nextButton.setVisibility(View.VISIBLE);
                }
            }
        });

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (viewPager.getCurrentItem() > 0) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
                    nextButton.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                    nextButton.setVisibility(View.VISIBLE);
                }

                // Mirror of the next handler: previous is hidden on page 0.
                if (viewPager.getCurrentItem() == 0) {
                    previousButton.setVisibility(View.INVISIBLE);
                } else {
                    previousButton.setVisibility(View.VISIBLE);
                }
            }
        });

        // Show the selected point and load more entities when the threshold page is reached
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {
                // Also fires for setCurrentItem calls from the arrow buttons, so map and header
                // follow every page change.
                showPoint(i);
                updateNavigationButtons();
                loadMoreIfNeeded(i);
            }

            private void loadMoreIfNeeded(int i) {
                // The list opens on its last entity, so with 20 entities the pager starts at 19
                // and the request fires once the user pages back to index 8.
                if (i == loadMoreThreshold) {
                    // load more entities
                    if (loadingMore == false) {
                        loadingMore = true; // prevent loading more entities while a request is running

                        loadCount++;
                        ApiFactory.getShirazService().getPointErrors(AppHelper.getLoginToken(getBaseContext()), loadCount, originX, originY).enqueue(new Callback<List<PointErrorsEntity>>() {
                            @Override
                            public void onResponse(Call<List<PointErrorsEntity>> call, Response<List<PointErrorsEntity>> response) {
                                // Retrofit gives a null body for unsuccessful HTTP responses, in
                                // which case nothing changes and loadingMore stays set.
                                if (response != null) {
                                    if (response.body() != null) {
                                        int old_cnt = entities.size();
                                        // load data
                                        for (PointErrorsEntity each : response.body()) {
                                            // Inserting each item at index 0 reverses the response
                                            // order: a body of a, b, c makes the list start c, b,
                                            // a. The adapter holds this same list object, so it
                                            // sees the additions.
                                            entities.add(0, each);
                                        }

                                        if (entities.size() > old_cnt) {
                                            loadingMore = false; // loading done, allow for loading next page of entities
                                            viewPager.getAdapter().notifyDataSetChanged(); // notify adapter of the new entities
                                            // Every existing entity shifted right by the number
                                            // added, so adding this offset keeps the same entity
                                            // on screen: viewing index 8 with 5 new items moves to
                                            // 13, without a scroll animation.
                                            viewPager.setCurrentItem(viewPager.getCurrentItem() + response.body().size(), false); // keep the current item in view after prepending
                                        }
                                    }
                                }
                            }

                            // Only logs; loadingMore is left set after a failure.
                            @Override
                            public void onFailure(Call<List<PointErrorsEntity>> call, Throwable t) {
                                // log service failure
                                t.printStackTrace();
                            }
                        });
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitReview(ReviewAction.Accept.name());
            }
        });

        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitReview(ReviewAction.Reject.name());
            }
        });

        dontKnowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitReview(ReviewAction.DontKnow.name());
            }
        });
    }

    /**
     * The review request is sent asynchronously and the entity is removed right away without
     * waiting for the reply. A reply only matters when it fails, which shows a toast.
     */
    private void submitReview(String action) {
        if (entities.size() > 0) {

            // send review of the item to the server
            int pointLocalIndex = viewPager.getCurrentItem(); // get local index
            // The server identifies the reviewed item by the current entity's pointErrorId plus
            // the login token.
            ApiFactory.getShirazService().setPointErrorValidation(//
                    entities.get(pointLocalIndex).pointErrorId, //
                    AppHelper.getLoginToken(getBaseContext()), //
                    action //
            ).enqueue(new Callback<Boolean>() {
                @Override
                public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                    // validation received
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

            // remove from array
            entities.remove(pointLocalIndex);

            // reposition current pointer to new entity
            int posOfNew = pointLocalIndex;
            // The pager steps back to the preceding entity: removing index 3 shows index 2, while
            // removing index 0 stays at 0, which now holds the former index 1.
            if (pointLocalIndex > 0) posOfNew = pointLocalIndex - 1;

            int entities_count = entities.size(); // size of entities
            if(entities_count>0) {
                // recreate adapter to reset viewpager
                PointErrorReviewActivity.PointReviewPagerAdapter adapter = new PointErrorReviewActivity.PointReviewPagerAdapter(getSupportFragmentManager(), entities);
                viewPager.setAdapter(null);
                viewPager.setAdapter(adapter);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // After the adapter reset the pager sits at 0, and setting the same index fires no
                // page-change event, so showPoint and the button update are called explicitly
                // below.
                viewPager.setCurrentItem(posOfNew); // change pointer again

                showPoint(posOfNew); // show new item
                updateNavigationButtons(); // update buttons

            }else{
                // finish activity
                Toast.makeText(this, R.string.review_tnx_for_taking_part, Toast.LENGTH_SHORT).show();
                // The last entity was just reviewed, so the user is thanked and the screen closes.
                finish();
            }

        } else {
            // Nothing to review, for example when the Intent carried no list.
            finish();
        }
    }

    private void loadIntentData() {
        // Keeps one page on each side of the current one alive.
        viewPager.setOffscreenPageLimit(1);

        originX = getIntent().getDoubleExtra("X", 0);
        originY = getIntent().getDoubleExtra("Y", 0);

        // A zero in either coordinate counts as missing. If the tracker also has no position, the
        // origin stays 0, 0.
        if (originX == 0 || originY == 0) {
            LocationTracker lt = LocationTracker.getInstance(this, MapView.projection);
            lt.refresh();
            GeoPoint loc = lt.getCurrentPosition();
            if (loc != null) {
                originX = loc.getX();
                originY = loc.getY();
            }
        }

        // Without this extra the pager is never set up, the progress bar stays visible, and any
        // action button just finishes the activity.
        if (getIntent().hasExtra("entity_list")) {
            NotificationHelper.cancelNotification(this, 50);
            ArrayList<PointErrorsEntity> data = getIntent().getParcelableArrayListExtra("entity_list");
            if (data != null) {
                entities = data;
                // Marks loading as in progress, which blocks the threshold load from starting
                // while this flag stays set.
                loadingMore = true;
            }

            // If the extra held null, entities is still the empty list made in bindViews, so the
            // activity finishes.
            if (entities.size() > 0) {
                progressBar.setVisibility(View.GONE);
                setupPager();
            } else {
                finish();
            }
        }
    }

    private void setupPager() {
        PointErrorReviewActivity.PointReviewPagerAdapter adapter = new PointErrorReviewActivity.PointReviewPagerAdapter(getSupportFragmentManager(), entities);
        viewPager.setAdapter(adapter);
        // Opens on the last entity, which is why paging backward heads toward the load threshold.
        viewPager.setCurrentItem(entities.size() - 1, false);
        showPoint(entities.size() - 1);
        updateNavigationButtons();
    }

    /**
     * Visibility is rebuilt from scratch: previous shows unless on page 0, next shows unless on
     * the last page, and both show in between.
     */
    private void updateNavigationButtons() {
        previousButton.setVisibility(View.INVISIBLE);
        nextButton.setVisibility(View.INVISIBLE);
        if (viewPager.getCurrentItem() != 0) {
            previousButton.setVisibility(View.VISIBLE);
        }
        if (viewPager.getCurrentItem() != viewPager.getAdapter().getCount() - 1) {
            nextButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the locally stored POI by the entity's server point id. Any exception, including an
     * out-of-range index or a failed icon cast in showPointOnMap, is printed and leaves the header
     * as it was.
     */
    private void showPoint(int i) {
        try {
            // position node on map
            POINode node = LayerResources.getPoiByServerId(getBaseContext(), entities.get(i).pointId); // find point
            if (node != null) {
                showPointOnMap(node);

                // show stuff on header layout
                if (node.getName() != null) {
                    titleView.setVisibility(View.VISIBLE);
                    titleView.setText(node.getName());
                } else {
                    titleView.setVisibility(View.GONE);
                }

                if (LayerResources.getLayerTitle(getBaseContext(), node.getLayerId()) != null) {
                    categoryView.setVisibility(View.VISIBLE);
                    categoryView.setText(LayerResources.getLayerTitle(getBaseContext(), node.getLayerId()));
                } else {
                    categoryView.setVisibility(View.GONE);
                }

                // set icon
                iconView.setImageDrawable(LayerResources.loadIcon(getBaseContext(), node.getIconName()));
            } else {
                // No local POI for this id: the header falls back to the generic marker icon with
                // no title or category.
                titleView.setVisibility(View.GONE);
                categoryView.setVisibility(View.GONE);
                iconView.setImageDrawable(getResources().getDrawable(R.drawable.marker));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Next starts hidden; setupPager later recomputes both arrows from the real position.
     */
    private void styleActionButtons() {
        TypefaceManager.applyFont(this);
        acceptButton.getBackground().setColorFilter(getResources().getColor(R.color.validatation_green), PorterDuff.Mode.SRC_ATOP);
        rejectButton.getBackground().setColorFilter(getResources().getColor(R.color.validatation_red), PorterDuff.Mode.SRC_ATOP);
        dontKnowButton.getBackground().setColorFilter(getResources().getColor(R.color.deep_gray), PorterDuff.Mode.SRC_ATOP);
        nextButton.setVisibility(View.INVISIBLE);
    }

    private void bindViews() {
        mapView = (MapView) findViewById(R.id.map);
        viewPager = (ViewPager) findViewById(R.id.vpMain);
        titleView = (TextView) findViewById(R.id.tvTitle);
        categoryView = (TextView) findViewById(R.id.tvCategory);
        iconView = (ImageView) findViewById(R.id.ivIcon);
        nextButton = (ImageButton) findViewById(R.id.ibRight);
        previousButton = (ImageButton) findViewById(R.id.ibLeft);
        acceptButton = (Button) findViewById(R.id.btnAccept);
        rejectButton = (Button) findViewById(R.id.btnReject);
        dontKnowButton = (Button) findViewById(R.id.btnDoNotKnow);
        progressBar = (ProgressBar) findViewById(R.id.pBar);

        // Starts with an empty list so size checks in submitReview and loadIntentData work even
        // when the Intent supplies nothing.
        entities = new ArrayList<>();
    }

    private void showPointOnMap(POINode node) {
        if (markerLayer == null) {
            markerLayer = new BaseLayer(MapView.projection);
            mapView.getLayers().add(new VectorLayer(markerLayer));
        }
        // Clears the previous marker so only the current point is shown.
        markerLayer.removeAll();

        // The cast assumes loadIcon returns a BitmapDrawable; otherwise the exception reaches
        // showPoint's catch.
        BitmapDrawable drawable = (BitmapDrawable) LayerResources.loadIcon(this, node.getIconName());
        Marker m = new Marker(node.getPosition(), createMarkerStyle(drawable.getBitmap()));
        markerLayer.add(m);

        // Below zoom 15 the map flies to the point at zoom 16; otherwise it keeps the zoom and
        // only recenters.
        if (mapView.getZoom() < 15) {
            mapView.moveTo(node.getPosition(), 16, 0.5f);
        } else {
            mapView.setFocusPos(node.getPosition(), 0.5f);
        }
        markerLayer.notifyChanged();
    }

    /**
     * Builds a 30-unit marker from the POI icon, tinted white at alpha 200, with placement
     * priority 2 and kept visible even when it overlaps other markers.
     */
    private MarkerStyle createMarkerStyle(Bitmap pointMarker) {
        MarkerStyleBuilder builder = new MarkerStyleBuilder();
        builder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(pointMarker));
        builder.setSize(30f);
        builder.setHideIfOverlapped(false);
        builder.setColor(new Color(android.graphics.Color.argb(200, 255, 255, 255)));
        builder.setPlacementPriority(2);
        return builder.buildStyle();
    }

    /**
     * Shares the activity's list object, so prepends and removals show up in getCount without
     * copying.
     */
    public class PointReviewPagerAdapter extends FragmentPagerAdapter {
        private final List<PointErrorsEntity> entities;

        public PointReviewPagerAdapter(FragmentManager fm, List<PointErrorsEntity> entities) {
            super(fm);
            this.entities = entities;
        }

        @Override
        public Fragment getItem(int i) {
            // Called only when no fragment is cached under getItemId for the position; the page
            // receives its data through arguments.
            Fragment fragment = new PointReviewFragment();
            Bundle bundle = new Bundle();
            bundle.putString("description", entities.get(i).description); // get description of item
            // Passes the enum ordinal, so reordering the error type constants changes the status a
            // page receives.
            bundle.putInt("status", entities.get(i).errorType.ordinal());
            bundle.putString("imageURL", entities.get(i).imageURL);
            bundle.putInt("pointID", entities.get(i).pointId);
            fragment.setArguments(bundle);
            return fragment;
        }

        /**
         * Using the entity's identity means a fragment cached for an entity still matches that
         * entity after prepending shifts its position.
         */
        @Override
        public long getItemId(int position) {
            // Tie cached fragments to the entity rather than to its position.
            return System.identityHashCode(entities.get(position));
        }

        @Override
        public int getCount() {
            return entities.size();
        }
    }
}
