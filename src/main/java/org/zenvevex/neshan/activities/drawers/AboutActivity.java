/*
 * Builds an about screen with a fonted toolbar and a back arrow, tabs bound to a ViewPager of
 * about pages, and a floating button that opens the tour. Key events also drive a hidden gesture:
 * holding both volume keys shows a logo dialog. initViews sets the content view before any view
 * lookup. Tab fonts are applied only after the tabs have been created from the pager.
 */
package org.zenvevex.neshan.activities.drawers;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.zenvevex.neshan.adapters.drawers.AboutPagerAdapter;
import org.zenvevex.neshan.helpers.ActivityNavigator;
import org.zenvevex.neshan.traffic.shiraz.R;
import android.support.design.widget.TabLayout;

public class AboutActivity extends AppCompatActivity {

    private Typeface font;
    private TabLayout tabLayout;
    /**
     * Each flag is true while its volume key is held down. onKeyDown sets the flags and onKeyUp
     * clears them.
     */
    private boolean volumeUpPressed;
    private boolean volumeDownPressed;

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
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

    @Override

    public void onBackPressed() {
        super.onBackPressed();
        // This runs after super, so the fade replaces the default closing animation.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }


    @Override

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            volumeUpPressed = true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            volumeDownPressed = true;
        }
        boolean handled = true;
        // When both keys are held, the dialog opens, both flags reset and the press is consumed,
        // so it does not change the volume. A single volume key goes to the default handling.
        if (volumeUpPressed && volumeDownPressed) {
            showLogoDialog();
            volumeDownPressed = false;
            volumeUpPressed = false;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            volumeUpPressed = false;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            volumeDownPressed = false;
        }
        return super.onKeyUp(keyCode, event);
    }

    private void initViews() {

        font = Typeface.createFromAsset(this.getAssets(), AboutActivity.this.getResources().getString(R.string.font_path));
        setContentView(R.layout.activity_about);

        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        FloatingActionButton fabBtn = (FloatingActionButton) findViewById(R.id.tourFloatingActionButton);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        toolbar.setTitle(R.string.about);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Field titleField;
        try {

            // The private title view is read by reflection. If the field is missing or not
            // accessible, the title keeps its default font and only a stack trace is printed.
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
        fabBtn.setBackgroundTintList(getResources().getColorStateList(R.color.theme_color));


        fabBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.openTour(AboutActivity.this, false);
            }
        });


        final List<String> tabTitles = Arrays.asList(getResources().getStringArray(R.array.about_titles));

        final android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) findViewById(R.id.viewpager);
        pager.setAdapter(new AboutPagerAdapter(getSupportFragmentManager(), this, tabTitles));
        // Up to two pages on each side of the current one stay alive. With three titles, for
        // example, all pages keep their state while the user switches tabs.
        pager.setOffscreenPageLimit(2);

        // setupWithViewPager creates one tab per adapter page, and these tabs must exist before
        // applyFontToTabs walks them.
        tabLayout.setupWithViewPager(pager);

        // The screen opens on the last tab, so with three titles the current item is index 2.
        pager.setCurrentItem(tabTitles.size() - 1);
        //we need to change the tab fonts the hard way!
        applyFontToTabs();

    }

    private void applyFontToTabs() {
        // The first child of the TabLayout is taken as the strip that holds one ViewGroup per tab.
        // Each direct TextView child of a tab gets the font, and other children are left as they
        // are.
        ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);
        int childCount = tabStrip.getChildCount();
        for (int i = 0; i < childCount; i++) {
            ViewGroup tab = (ViewGroup) tabStrip.getChildAt(i);
            int innerChildCount = tab.getChildCount();
            for (int j = 0; j < innerChildCount; j++) {
                View tabChild = tab.getChildAt(j);
                if (tabChild instanceof TextView) {
                    ((TextView) tabChild).setTypeface(font);
                }
            }
        }
    }

    private void showLogoDialog() {
        // The view is inflated with a null parent because the dialog supplies the container.
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_logo, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        builder.show();
    }
}
