/*
 * Runs a paged walkthrough whose pages come from the tour_descriptions string array, with a dot
 * indicator tracking the pager. There are three ways out: the back key, the cancel label, or the
 * chevron on the final page. Each one closes the activity with a fade and also opens the home
 * screen when the launching intent set start_main to true. The page-change listener swaps the
 * chevron for a check icon on the last page, matching the chevron's finishing rule.
 */
package org.zenvevex.neshan.activities.drawers;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.zenvevex.neshan.adapters.TourPagerAdapter;
import org.zenvevex.neshan.adapters.TourPagerAdapter.TourItem;
import org.zenvevex.neshan.helpers.ActivityNavigator;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex.neshan.widget.ViewPagerIndicator.CirclePageIndicator;

public class TourActivity extends AppCompatActivity {

    private ImageView chevronImage;
    private ViewPager viewPager;
    private TourPagerAdapter tourAdapter;
    /**
     * Read once from the start_main extra in onCreate; decides whether each exit also opens the
     * home screen.
     */
    private boolean startMain;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        startMain = getIntent().getExtras().getBoolean("start_main");

        setupViews();
    }

    @Override
    public void onBackPressed() {
        // The activity finishes first and home is opened afterwards, the same order the cancel and
        // chevron handlers use.
        super.onBackPressed();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        if (startMain) {
            ActivityNavigator.openHome(TourActivity.this);
        }
    }


    private void setupViews() {
        Typeface tf = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font_path));
        setContentView(R.layout.activity_tour);

        viewPager = (ViewPager) findViewById(R.id.slider);
        TextView cancel = (TextView) findViewById(R.id.cancelTextView);
        chevronImage = (ImageView) findViewById(R.id.rightChevronImageView);

        cancel.setTypeface(tf);

        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same exit as the back key, but with finish() called directly.
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                if (startMain) {
                    ActivityNavigator.openHome(TourActivity.this);
                }

            }
        });

        chevronImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chevron advances one page. When the next position equals
                // tourAdapter.getCount() it finishes instead, exactly like cancel.
                int currentPosition = viewPager.getCurrentItem();
                // With three pages the chevron moves 0 to 1 and 1 to 2; on page 2 the next
                // position is 3, equal to the count, so the tour ends. A single-page tour ends on
                // the first click.
                int position = currentPosition + 1;
                if (position == tourAdapter.getCount()) {
                    finish();
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    if (startMain) {
                        ActivityNavigator.openHome(TourActivity.this);
                    }
                } else {
                    viewPager.setCurrentItem(position);
                }
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The check icon appears at position getCount() - 1, the same page where the
                // chevron click above finishes rather than advancing.
                if (position == tourAdapter.getCount() - 1) {
                    chevronImage.setImageResource(R.drawable.ic_check);
                } else {
                    chevronImage.setImageResource(R.drawable.ic_chevron_right);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        ArrayList<TourItem> tourItems = new ArrayList<>();

        String[] descriptions = getResources().getStringArray(R.array.tour_descriptions);

        // Each page pairs a description with its index in the array, so page order follows the
        // array order.
        for (int i = 0; i < descriptions.length; i++) {
            tourItems.add(new TourItem(descriptions[i], i));
        }

        ArrayList<TourItem> tourItemArrayList = new ArrayList<>();

        tourItemArrayList.addAll(tourItems);


        // Created at the end of setup; the chevron and page-change listeners attached earlier read
        // its count only when they fire.
        tourAdapter = new TourPagerAdapter(getSupportFragmentManager(), tourItemArrayList, TourActivity.this);

        viewPager.setAdapter(tourAdapter);

        CirclePageIndicator pageIndicator = (CirclePageIndicator) findViewById(R.id.circles);
        // Bound after setAdapter, once the pager has its pages.
        pageIndicator.setViewPager(viewPager);

    }


}
