/*
 * Shows the user's where-is code and a tabbed view of its data fetched from a remote service, with
 * a progress bar counting down the code's lifetime. The BaseActivity hooks split the work:
 * initViews finds the views, and setupListeners wires refresh, back, and copying or sharing the
 * code. setupData fills the request fields, makes the first fetch and registers for "where-is"
 * broadcasts. Every fetch goes through fetchWhereIs, which rebuilds the pager on success and
 * closes the activity on any failure. onDestroy cancels the countdown and unregisters the
 * receiver.
 */
package org.zenvevex.neshan.activities.drawers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.CountDownTimer;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.zenvevex.neshan.adapters.WhereIsPagerAdapter;
import org.zenvevex.neshan.core.BaseActivity;
import org.zenvevex.neshan.helper.DensityUtils;
import org.zenvevex.neshan.helper.TypefaceManager;
import org.zenvevex.neshan.helpers.AppHelper;
import org.zenvevex.neshan.tools.api.ApiFactory;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex.neshan.zurich.request.WhereIsEntity;
import org.zenvevex.neshan.zurich.session.UserProfile;

/**
 * Class to manage whereis requests page
 *
 */
public class WhereIsActivity extends BaseActivity {

    /**
     * Request parameters, filled in setupData before the first fetch and reused unchanged by every
     * later fetch.
     */
    public int playerId;
    public String token;
    public String flavor;
    public String playerName;

    /**
     * Registered in setupData and unregistered in onDestroy; stays null if setupData never ran,
     * which the destroy check allows for.
     */
    private RefreshReceiver refreshReceiver;


    private ImageButton backButton;
    private ImageButton refreshButton;
    private TextView codeView;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private View loadingView;
    private ProgressBar loadProgress;
    private ProgressBar timeProgress;
    /**
     * Holds the running lifetime countdown so a new result or onDestroy can cancel it.
     */
    private CountDownTimer countDownTimer;


    /**
     * Must run before setupListeners and setupData, which use the views found here.
     */
    @Override
    protected void initViews() {
        setContentView(R.layout.where_is_activity);
        backButton = (ImageButton) findViewById(R.id.ibBack);
        refreshButton = (ImageButton) findViewById(R.id.ibRefresh);
        codeView = (TextView) findViewById(R.id.tvCode);
        tabLayout = (TabLayout) findViewById(R.id.tlMain);
        viewPager = (ViewPager) findViewById(R.id.vpMain);
        loadingView = findViewById(R.id.vLoad);
        loadProgress = (ProgressBar) findViewById(R.id.pbLoad);
        timeProgress = (ProgressBar) findViewById(R.id.pbTime);
    }

    @Override
    protected void setupListeners() {

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hidden at once so it cannot be pressed again while the fetch is pending;
                // showResult keeps it hidden and the countdown's end shows it again.
                refreshButton.setVisibility(View.GONE);
                // Refetching the current tab keeps the user on the same page after the pager is
                // rebuilt.
                fetchWhereIs(viewPager.getCurrentItem());
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WhereIsActivity.this.finish();
            }
        });

        codeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies a line combining the user's full name and whatever code is displayed,
                // including the dashes shown after the countdown ends.
                AppHelper.copyToClipboard
                        (WhereIsActivity.this, "کد " + UserProfile.getInstance(WhereIsActivity.this).getFullName() + " :" + codeView.getText().toString(), "کد شما");
            }
        });

        codeView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AppHelper.shareText(WhereIsActivity.this, "کد " + UserProfile.getInstance(WhereIsActivity.this).getFullName() + " :" + codeView.getText().toString());
                return false;
            }
        });

    }

    @Override
    protected void setupData() {
        AppHelper.updateOneSignalTags(this);
        this.playerId = UserProfile.getInstance(this).getPlayerId();
        this.token = AppHelper.getLoginToken(this);
        this.flavor = "shiraz";
        this.playerName = UserProfile.getInstance(this).getFullName();

        // The first load selects tab index 1, the second tab.
        fetchWhereIs(1);

        refreshReceiver = new RefreshReceiver();
        // Any broadcast with action "where-is" triggers a refetch of the current tab.
        registerReceiver(refreshReceiver, new IntentFilter("where-is"));
    }

    @Override
    protected void setupAppearance() {

    }

    /**
     * Fetches the where-is data and shows it, selecting the given tab
     */
    public void fetchWhereIs(final int tabPosition) {

        // The overlay stays up until the callback runs; on Android, Retrofit delivers callbacks on
        // the main thread, so the views are updated there directly.
        showLoading();

        ApiFactory.getWhereisService().getWhereIs(playerId, token, flavor, playerName)
                .enqueue(new Callback<WhereIsEntity>() {
                    @Override
                    public void onResponse(Call<WhereIsEntity> call, Response<WhereIsEntity> response) {
                        hideLoading();
                        // A response with no body, such as an error status, is handled like a
                        // network failure.
                        if (response != null && response.body() != null) {
                            showResult(response.body(), tabPosition);
                        } else {
                            showError();
                        }
                    }

                    @Override
                    public void onFailure(Call<WhereIsEntity> call, Throwable t) {
                        t.printStackTrace();
                        hideLoading();
                        showError();
                    }

                    // Each failure path shows a toast and closes the activity, so the screen is
                    // not left open without data.
                    private void showError() {
                        Toast.makeText(WhereIsActivity.this, "خطا در دریافت اطلاعات", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
    }

    /**
     * A new adapter is created on every result, so the tabs are rebuilt from the new data rather
     * than updated in place.
     */
    private void showResult(WhereIsEntity response, int tabPosition) {
        codeView.setText(String.valueOf(response.code));
        WhereIsPagerAdapter adapter = new WhereIsPagerAdapter(getSupportFragmentManager(), response);
        viewPager.setAdapter(adapter);
        // Keeps up to two pages on each side of the current one alive, so switching tabs does not
        // recreate them.
        viewPager.setOffscreenPageLimit(2);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setCurrentItem(tabPosition);
        DensityUtils.applyTypefaceToTabs(tabLayout, TypefaceManager.getInstance(this).getTypeface());

        // response.time is used as milliseconds while the bar counts whole seconds: 90000 gives a
        // maximum of 90, and each tick truncates, so 59500 ms left shows 59.
        timeProgress.setMax((int) (response.time / 1000));
        refreshButton.setVisibility(View.GONE);
        codeView.setTextColor(getResources().getColor(R.color.dark_theme));
        // Ticks once per second. When it finishes, the code is greyed and blanked, and refresh is
        // offered again. Each successful fetch cancels an earlier timer before starting a new
        // one.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        countDownTimer = new CountDownTimer(response.time, 1000) {
            public void onTick(long millisUntilFinished) {
                timeProgress.setProgress((int) (millisUntilFinished / 1000));
            }

            public void onFinish() {
                refreshButton.setVisibility(View.VISIBLE);
                codeView.setTextColor(getResources().getColor(R.color.gray));
                codeView.setText("- - - - - -");
            }
        }.start();


    }


    public void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
        loadProgress.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        loadingView.setVisibility(View.GONE);
        loadProgress.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        // Cancelling here stops onTick and onFinish from touching the views after the activity is
        // destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (refreshReceiver != null) {
            unregisterReceiver(refreshReceiver);
        }
        super.onDestroy();
    }


    private class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Uses the tab shown when the broadcast arrives, as the refresh button does.
            fetchWhereIs(viewPager.getCurrentItem());
        }
    }
}
