package org.zenvevex.neshan.fragments.drawers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.zenvevex.neshan.core.NeshanFragment;
import org.zenvevex.neshan.helper.TypefaceManager;
import org.zenvevex.neshan.tools.api.ApiFactory;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex.neshan.ui.leaderboard.LeaderBoardAdapter;

/**
 * One leaderboard page. The argument "type" picks the ranking: players by the places they added
 * (TYPE_ADDED) or by the places they edited (TYPE_EDITED). The counts come from the local points
 * table, which the packs keep in sync with the server, and the names from the players table.
 * Personal places (layer 20000) and traps are not counted. A player's avatar is the one last
 * cached for them.
 */
public class LeaderBoardFragment extends NeshanFragment {

    public static final int TYPE_ADDED = 0;
    public static final int TYPE_EDITED = 1;

    /**
     * How many players a page lists.
     */
    private static final int MAX_RANKS = 100;

    private ListView listView;
    private TextView emptyText;
    private LeaderBoardAdapter adapter;

    @Override
    protected View createView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.fragment_leaderboard, null);
        listView = (ListView) view.findViewById(R.id.lvLeaderBoard);
        emptyText = (TextView) view.findViewById(R.id.tvEmpty);
        return view;
    }

    @Override
    protected void initViews() {
        adapter = new LeaderBoardAdapter(getContext());
        listView.setAdapter(adapter);
        emptyText.setTypeface(TypefaceManager.getInstance(getContext()).getTypeface());
    }

    @Override
    protected void setupListeners() {
    }

    @Override
    protected void setupData() {
        new LoadRanksTask(getContext().getApplicationContext()).execute(getArguments().getInt("type"));
    }

    /**
     * Ranks players by their number of places, most first; equal counts keep the database order.
     * The column is one of two fixed names, never taken from input.
     */
    static List<LeaderBoardAdapter.LeaderBoardItem> loadRanks(Context context, int type) throws SQLException {
        String column = type == TYPE_EDITED ? "editor_id" : "player_id";
        List<LeaderBoardAdapter.LeaderBoardItem> items = new ArrayList<>();
        Connection connection = ApiFactory.openDatabase(context);
        try {
            PreparedStatement statement = connection.prepareStatement(
                    "SELECT pl.id, pl.name, COUNT(1) AS cnt FROM points p " +
                            " JOIN players pl ON pl.id = p." + column +
                            " WHERE p.is_trap = 0 AND p.layer_id != ?1 " +
                            " GROUP BY pl.id, pl.name ORDER BY cnt DESC LIMIT ?2");
            statement.setInt(1, 20000);
            statement.setInt(2, MAX_RANKS);
            ResultSet rs = statement.executeQuery();
            SharedPreferences avatars = context.getSharedPreferences("CACHE", Context.MODE_PRIVATE);
            while (rs.next()) {
                int rank = items.size() + 1;
                items.add(new LeaderBoardAdapter.LeaderBoardItem(rank,
                        String.valueOf(rs.getInt("cnt")),
                        rs.getString("name"),
                        String.valueOf(rank),
                        null,
                        avatars.getString("avatar_url_" + rs.getInt("id"), null)));
            }
        } finally {
            connection.close();
        }
        return items;
    }

    /**
     * Reads the ranks off the UI thread. A failed read shows the empty text.
     */
    private class LoadRanksTask extends AsyncTask<Integer, Void, List<LeaderBoardAdapter.LeaderBoardItem>> {
        private final Context context;

        LoadRanksTask(Context context) {
            this.context = context;
        }

        @Override
        protected List<LeaderBoardAdapter.LeaderBoardItem> doInBackground(Integer... types) {
            try {
                return loadRanks(context, types[0]);
            } catch (SQLException e) {
                e.printStackTrace();
                return new ArrayList<>();
            }
        }

        @Override
        protected void onPostExecute(List<LeaderBoardAdapter.LeaderBoardItem> items) {
            // The page may be gone by the time the ranks arrive.
            if (!isAdded())
                return;
            adapter.clear();
            adapter.addAll(items);
            emptyText.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }
}
