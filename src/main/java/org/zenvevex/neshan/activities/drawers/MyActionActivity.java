/*
 * Shows the user's own actions in a tabbed ViewPager built from the my_action_titles array. It
 * opens on the last tab and applies the app font to the toolbar title and tab labels. It also
 * handles results under request code 2. With a point_id extra, RESULT_OK deletes that point from
 * PointStore, and any other result queues a point job for it. Without the extra, a point id stored
 * earlier through setPendingPointId is queued instead.
 */
package org.zenvevex.neshan.activities.drawers;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.zenvevex.neshan.adapters.TabPagerAdapter;
import org.zenvevex.neshan.traffic.shiraz.R;
import android.support.design.widget.TabLayout;
import org.zenvevex.neshan.zurich.database.PointStore;
import org.zenvevex.neshan.zurich.job.JobManager;

/**
 * Shows the user's own actions in tabs.
 */
public class MyActionActivity extends AppCompatActivity {


    /**
     * -1 means no pending point; any other value is queued by onActivityResult when a code-2
     * result carries no point_id.
     */
    private int pendingPointId = -1;
    private Typeface typeface;
    private TabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }


    private void setupViews() {
        final String fontPath = getResources().getString(R.string.font_path);
        typeface = Typeface.createFromAsset(getAssets(), fontPath);

        setContentView(R.layout.activity_my_action);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.MyAction);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        try {
            // Reflection on the Toolbar's private title view; on failure the title keeps its
            // default font and size.
            Field titleField = toolbar.getClass().getDeclaredField("mTitleTextView");
            titleField.setAccessible(true);
            TextView tv = (TextView) titleField.get(toolbar);
            tv.setTypeface(typeface);
            tv.setTextSize(getResources().getInteger(R.integer.action_title));
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        final List tabTitles = Arrays.asList(getResources().getStringArray(R.array.my_action_titles));
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        TabPagerAdapter myPagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), tabTitles);
        viewPager.setAdapter(myPagerAdapter);
        // Keeps up to two pages on either side of the current one alive, so switching tabs does
        // not rebuild their fragments.
        viewPager.setOffscreenPageLimit(2);
        tabLayout.setupWithViewPager(viewPager);
        // Starts on the last tab: with three titles, size() - 1 = 2.
        viewPager.setCurrentItem(tabTitles.size() - 1);
        styleTabTitles();

    }


    /**
     * apply font to tab titles
     */
    private void styleTabTitles() {

        // Assumes the TabLayout's first child is the tab strip and that each tab view holds its
        // label as a direct TextView child. It must run after setupWithViewPager has created the
        // tabs.
        ViewGroup tabs = (ViewGroup) tabLayout.getChildAt(0);

        int tabsCount = tabs.getChildCount();
        for (int i = 0; i < tabsCount; i++) {

            ViewGroup tab = (ViewGroup) tabs.getChildAt(i);
            int tabChildsCount = tab.getChildCount();
            for (int j = 0; j < tabChildsCount; j++) {
                View tabViewChild = tab.getChildAt(j);

                if (tabViewChild instanceof TextView) {
                    ((TextView) tabViewChild).setTypeface(typeface);
                }
            }
        }
    }

    private int getPendingPointId() {
        return pendingPointId;
    }

    public void setPendingPointId(int pendingPointId) {
        this.pendingPointId = pendingPointId;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2) {
            if (data != null && data.hasExtra("point_id")) {
                int pointId = data.getExtras().getInt("point_id");
                if (resultCode == RESULT_OK) {
                    try {
                        // Any failure while deleting is only printed, and the point stays stored.
                        PointStore pointStore = new PointStore(getBaseContext());
                        pointStore.deletePoint(pointId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    JobManager.getInstance(getApplicationContext()).addPointJob(pointId);
                }
            } else {
                // pendingPointId is not reset after queueing, so a later code-2 result without
                // point_id queues the same id again.
                if (getPendingPointId() != -1) {
                    JobManager.getInstance(getApplicationContext()).addPointJob(getPendingPointId());
                }
            }
        }
    }

}
