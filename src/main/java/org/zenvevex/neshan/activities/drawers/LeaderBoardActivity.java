package org.zenvevex.neshan.activities.drawers;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import java.util.Arrays;
import java.util.List;

import org.zenvevex.neshan.fragments.drawers.LeaderBoardFragment;
import org.zenvevex.neshan.helper.TypefaceManager;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex.neshan.ui.leaderboard.LeaderBoardPagerAdapter;

/**
 * The leaderboard: one tab per ranking, each a LeaderBoardFragment of its type. The pager shows
 * the entries in reverse, so the first entry is the last page, which is opened first.
 */
public class LeaderBoardActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leaderboard);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.leaderboard);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        List<LeaderBoardEntry> entries = Arrays.asList(
                new LeaderBoardEntry(LeaderBoardFragment.TYPE_ADDED, getString(R.string.leaderboard_added)),
                new LeaderBoardEntry(LeaderBoardFragment.TYPE_EDITED, getString(R.string.leaderboard_edited)));
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new LeaderBoardPagerAdapter(getSupportFragmentManager(), this, entries));
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setCurrentItem(entries.size() - 1);
        // After the tabs exist, so their titles get the font too.
        TypefaceManager.applyFont(this);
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

    /**
     * One ranking: the type its page lists and the title of its tab.
     */
    public static class LeaderBoardEntry {
        private final int type;
        private final CharSequence title;

        public LeaderBoardEntry(int type, CharSequence title) {
            this.type = type;
            this.title = title;
        }

        public int getType() {
            return type;
        }

        public CharSequence getTitle() {
            return title;
        }
    }
}
