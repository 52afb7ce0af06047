/*
 * Lists players from the "list" argument with a remove button per row; on the followings page it
 * also shows a follow-by-code row and a locate button per row. Every server call sends the current
 * player id, the login token and the city "shiraz", and reports back through ResultCallback. That
 * callback shows a toast and, for adding and removing, asks WhereIsActivity to fetch the same page
 * again. The page flag, read once when the view is built, decides which remove call is sent and
 * which page is reloaded.
 */
package org.zenvevex.neshan.fragments.drawers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.zenvevex.neshan.activities.drawers.WhereIsActivity;
import org.zenvevex.neshan.helper.TypefaceManager;
import org.zenvevex.neshan.helpers.AppHelper;
import org.zenvevex.neshan.tools.api.ApiFactory;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex.neshan.zurich.api.WhereService;
import org.zenvevex.neshan.zurich.request.WhereIsEntity;
import org.zenvevex.neshan.zurich.session.UserProfile;

/**
 * Lists the players of the argument "list": those who follow the user, or, when "followings" is
 * true, those the user follows. A follower can be removed (DELETE where/confirm). On the
 * followings page the user can follow someone by their code (POST where/add), ask a following for
 * their location (GET where/locate; the answer comes as a push message) and stop following
 * (DELETE where/add). Adding and removing reload the WhereIsActivity on this page.
 */
public class WhereIsFragment extends Fragment {

    /**
     * Set from the "followings" argument in onCreateView; the row listeners and ResultCallback
     * read it later, so it must be set before any click can happen.
     */
    private boolean followings;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_where_is, container, false);
        TypefaceManager.applyFontToViews(getContext(), (ViewGroup) view);
        followings = getArguments().getBoolean("followings");
        ArrayList<WhereIsEntity.Player> players = getArguments().getParcelableArrayList("list");
        // A missing "list" argument gives an empty list, so the adapter always has a list to work
        // on.
        if (players == null) {
            players = new ArrayList<>();
        }

        if (followings) {
            final EditText codeView = (EditText) view.findViewById(R.id.etCode);
            view.findViewById(R.id.llAdd).setVisibility(View.VISIBLE);
            view.findViewById(R.id.btnAdd).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Surrounding spaces are trimmed, so " 42 " becomes 42, while "", "12a" or
                        // a number beyond int range throws and shows the code hint instead of
                        // sending a request.
                        int code = Integer.parseInt(codeView.getText().toString().trim());
                        getService().addWhere(getPlayerId(), getToken(), "shiraz", code)
                                .enqueue(new ResultCallback(R.string.where_is_added, true));
                    } catch (NumberFormatException e) {
                        Toast.makeText(getContext(), R.string.where_is_code_hint, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        ((ListView) view.findViewById(R.id.lvMain)).setAdapter(new ArrayAdapter<WhereIsEntity.Player>(getContext(), 0, players) {
            // The ArrayAdapter gets resource id 0 because this override inflates its own row
            // layout.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Fonts are applied only to newly inflated rows; recycled rows keep the fonts they
                // already have.
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_where_is, parent, false);
                    TypefaceManager.applyFontToViews(getContext(), (ViewGroup) convertView);
                }
                final WhereIsEntity.Player player = getItem(position);
                ((TextView) convertView.findViewById(R.id.tvName)).setText(player.name);

                View locateButton = convertView.findViewById(R.id.ibLocate);
                // Rows are recycled, so the visibility and both listeners are set again on every
                // bind, for the player now at this position.
                locateButton.setVisibility(followings ? View.VISIBLE : View.GONE);
                locateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getService().fetchLocate(getPlayerId(), getToken(), "shiraz", player.playerId)
                                .enqueue(new ResultCallback(R.string.where_is_locate_sent, false));
                    }
                });
                convertView.findViewById(R.id.ibRemove).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The same remove button stops following on the followings page and drops
                        // a follower on the followers page.
                        Call<Void> call = followings
                                ? getService().fetchAdd(getPlayerId(), getToken(), "shiraz", player.playerId)
                                : getService().fetchConfirm(getPlayerId(), getToken(), "shiraz", player.playerId);
                        call.enqueue(new ResultCallback(R.string.where_is_removed, true));
                    }
                });
                return convertView;
            }
        });
        return view;
    }

    /**
     * The service, player id and token are looked up again on each request instead of being cached
     * in fields.
     */
    private WhereService getService() {
        return ApiFactory.getWhereisService();
    }

    private int getPlayerId() {
        return UserProfile.getInstance(getContext()).getPlayerId();
    }

    private String getToken() {
        return AppHelper.getLoginToken(getContext());
    }

    /**
     * Shows the given message when the server answers 2xx, and an error otherwise. With reload,
     * a success fetches the where-is lists again, staying on this page (followers 0, followings
     * 1).
     */
    private class ResultCallback implements Callback<Void> {
        private final int message;
        private final boolean reload;

        ResultCallback(int message, boolean reload) {
            this.message = message;
            this.reload = reload;
        }

        @Override
        public void onResponse(Call<Void> call, Response<Void> response) {
            // A response can arrive after the fragment has left its activity; returning early
            // avoids a toast or reload without a context.
            if (!isAdded()) {
                return;
            }
            if (response.isSuccessful()) {
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                // The reload casts the host, so this fragment must be hosted by WhereIsActivity.
                if (reload) {
                    ((WhereIsActivity) getActivity()).fetchWhereIs(followings ? 1 : 0);
                }
            } else {
                Toast.makeText(getContext(), R.string.where_is_error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onFailure(Call<Void> call, Throwable t) {
            // Network or conversion failures end up here; the trace is printed even when the toast
            // is skipped.
            t.printStackTrace();
            if (isAdded()) {
                Toast.makeText(getContext(), R.string.where_is_error, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
