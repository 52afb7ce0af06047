/*
 * Reads the candidate layers from the local database once, when the view is built, and lists their
 * titles in id order. A tap stores the chosen layer's id and loads its similar places, then moves
 * the wizard on by one or two pages.
 */
package org.zenvevex.neshan.fragments.drawers.addpoint;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.zenvevex.neshan.activities.drawers.AddPointActivity;
import org.zenvevex.neshan.tools.api.ApiFactory;
import org.zenvevex.neshan.traffic.shiraz.R;

/**
 * Layer step: lists the layers a new point can go to, the event layers (30000 to 30999) for type
 * 12 and the gamified layers otherwise. The chosen layer's similar places nearby are loaded, and
 * the similar places step is skipped when there are none.
 */
public class AddPointStep2Fragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        final AddPointActivity activity = (AddPointActivity) getActivity();

        final List<Integer> layerIds = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        // Point type 12 selects the event id range; every other type selects layers flagged for
        // gamification.
        String sql = activity.getPointType() == 12
                ? "SELECT id, title FROM layers WHERE id>=30000 AND id<31000 ORDER BY id"
                : "SELECT id, title FROM layers WHERE isgamification=1 ORDER BY id";
        Statement stmt = null;
        // On a database error the list shows only the rows read before it, possibly none. The
        // statement is closed in the finally block either way.
        try {
            stmt = ApiFactory.openDatabase(activity).createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            while (rs.next()) {
                // Ids and titles are added in step, so a list position indexes both lists.
                layerIds.add(rs.getInt(1));
                titles.add(rs.getString(2));
            }
            rs.close();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }

        ListView listView = (ListView) view.findViewById(R.id.lvMain);
        listView.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, titles));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                activity.setLayerId(layerIds.get(position));
                // The similar places must be loaded before getNodes is checked. An empty result
                // moves two pages, past the similar places step; otherwise the wizard moves one
                // page, to that step.
                activity.loadSimilarNodes();
                AddPointStep4Fragment.showNextStep(activity, activity.getNodes().isEmpty() ? 2 : 1);
            }
        });
        return view;
    }
}
