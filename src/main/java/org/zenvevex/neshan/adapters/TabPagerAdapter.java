package org.zenvevex.neshan.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.zenvevex.neshan.activities.drawers.MyActionActivity;
import org.zenvevex.neshan.adapters.history.HistoryLogAdapter;
import org.zenvevex.neshan.helpers.ActivityNavigator;
import org.zenvevex.neshan.map.LayerResources;
import org.zenvevex.neshan.map.nodes.POINode;
import org.zenvevex.neshan.tools.api.ApiFactory;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex.neshan.zurich.job.JobManager;
import org.zenvevex.neshan.zurich.session.UserProfile;

/**
 * The two pages of MyActionActivity, titled by the given list (R.array.my_action_titles): the
 * user's places at position 0 and the user's badges at position 1.
 */
public class TabPagerAdapter extends FragmentPagerAdapter {

    private final List<String> tabTitles;

    public TabPagerAdapter(FragmentManager fm, List<String> tabTitles) {
        super(fm);
        this.tabTitles = tabTitles;
    }

    @Override
    public Fragment getItem(int position) {
        return position == 0 ? new PlacesFragment() : new HistoryFragment();
    }

    @Override
    public int getCount() {
        return tabTitles.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabTitles.get(position);
    }

    /**
     * The places the user added or edited, newest first. Tapping one opens it in the add-point
     * wizard as the user's own point (type 8). Its queued upload is taken off the queue first and
     * kept as MyActionActivity's pending point, which the activity queues again or deletes when
     * the wizard returns.
     */
    public static class PlacesFragment extends Fragment {

        private ListView listView;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_list, container, false);
            listView = (ListView) view.findViewById(R.id.lvMain);
            return view;
        }

        /**
         * Reloaded on every return, since the wizard's result may delete or add places.
         */
        @Override
        public void onResume() {
            super.onResume();
            final List<POINode> nodes = new ArrayList<>();
            try {
                PreparedStatement statement = ApiFactory.openDatabase(getContext())
                        .prepareStatement("SELECT id FROM points WHERE (player_id=?1 OR editor_id=?1) AND is_trap=0 ORDER BY id DESC");
                try {
                    statement.setInt(1, UserProfile.getInstance(getContext()).getPlayerId());
                    ResultSet rs = statement.executeQuery();
                    try {
                        while (rs.next()) {
                            POINode node = LayerResources.getPoiById(getContext(), rs.getInt(1));
                            if (node != null) {
                                nodes.add(node);
                            }
                        }
                    } finally {
                        rs.close();
                    }
                } finally {
                    statement.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // POINode.toString gives the name and the description on two lines.
            listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, nodes));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    POINode node = nodes.get(position);
                    MyActionActivity activity = (MyActionActivity) getActivity();
                    try {
                        activity.setPendingPointId(JobManager.getInstance(activity).removeAddPointJobs(node.getId()) ? node.getId() : -1);
                    } catch (SQLException e) {
                        e.printStackTrace();
                        activity.setPendingPointId(-1);
                    }
                    double x = node.getPosition().getX();
                    double y = node.getPosition().getY();
                    ActivityNavigator.openAddPoint(activity, 8, x, y, node.getId(), -1, 16f, 0, x, y);
                }
            });
        }
    }

    /**
     * The badges the user has earned, each with its picture.
     */
    public static class HistoryFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_list, container, false);
            HistoryLogAdapter adapter = new HistoryLogAdapter(getContext());
            for (UserProfile.Badge badge : UserProfile.getInstance(getContext()).getBadges()) {
                adapter.add(new HistoryLogAdapter.LogEntry(badge.getUrl() == null ? "" : badge.getUrl(), badge.getTitle(), "", ""));
            }
            ((ListView) view.findViewById(R.id.lvMain)).setAdapter(adapter);
            return view;
        }
    }
}
