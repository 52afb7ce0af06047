/*
 * Shows a player's profile, either the signed-in user's from the stored UserProfile or another
 * player's parsed from the JSON string in the "player_data" extra. Both paths end in showProfile,
 * which fills the views bound in onCreate and adds one tappable row per badge, so the views must
 * be bound before it runs. A reply that does not parse shows a toast and closes the screen. Both
 * the toolbar's up arrow and the back key close the screen with a fade.
 */
package org.zenvevex.neshan.activities.drawers;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.neshan.fragments.BadgeProfileDialogFragment;
import org.zenvevex.neshan.helper.AvatarLoader;
import org.zenvevex.neshan.helper.TypefaceManager;
import org.zenvevex.neshan.tools.c.ImageCache;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex.neshan.zurich.session.UserProfile;

/**
 * A player's profile: avatar, medal, name, level, score, validated places and badges. Without the
 * "player_data" extra it shows the signed-in user from the stored profile. Otherwise the extra is
 * the whole profile answer of another player as ProfileManager.loadProfile got it, with the
 * profile under res.data. Tapping a badge opens its dialog.
 */
public class ProfileActivity extends AppCompatActivity {
    /**
     * Bound once in onCreate before showProfile reads them, and never reassigned.
     */
    private ImageView profileImageView;
    private ImageView medalImageView;
    private TextView nameText;
    private TextView levelText;
    private TextView scoreText;
    private TextView validPointText;
    private TextView badgesTitle;
    private LinearLayout badgesLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.profile_title);
        setSupportActionBar(toolbar);
        // The up arrow arrives as android.R.id.home in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        profileImageView = (ImageView) findViewById(R.id.profileImageView);
        medalImageView = (ImageView) findViewById(R.id.medalImageView);
        nameText = (TextView) findViewById(R.id.nameTextView);
        levelText = (TextView) findViewById(R.id.levelTextView);
        scoreText = (TextView) findViewById(R.id.tvScore);
        validPointText = (TextView) findViewById(R.id.tvValidPoint);
        badgesTitle = (TextView) findViewById(R.id.tvBadges);
        badgesLayout = (LinearLayout) findViewById(R.id.llBadges);
        TypefaceManager.applyFont(this);

        // Null when the extra is absent, which selects the signed-in user's stored profile.
        String playerData = getIntent().getStringExtra("player_data");
        if (playerData == null) {
            UserProfile profile = UserProfile.getInstance(this);
            // -1 makes the avatar loader ask for the signed-in user's own picture.
            showProfile(-1, profile.getFullName(), profile.getUserLevel(), profile.getScore(), profile.getValidPoint(), profile.getBadges());
        } else {
            try {
                // Any missing key along res, data, additional, id, name, user_level, score or
                // points.Validated throws JSONException, so a partial reply takes the catch branch
                // rather than showing half a profile.
                JSONObject data = new JSONObject(playerData).getJSONObject("res").getJSONObject("data");
                List<UserProfile.Badge> badges = new ArrayList<>();
                // An empty array yields an empty list, and showProfile then hides the badges
                // title.
                JSONArray additional = data.getJSONArray("additional");
                for (int i = 0; i < additional.length(); i++) {
                    // false: another player's badges are not written to the badge cache.
                    badges.add(UserProfile.Badge.fromJson(this, additional.getJSONObject(i), false));
                }
                showProfile(data.getInt("id"), data.getString("name"), data.getInt("user_level"), data.getInt("score"),
                        data.getJSONObject("points").getInt("Validated"), badges);
            } catch (JSONException e) {
                // An error answer has no profile in it.
                e.printStackTrace();
                // finish follows the toast so an empty profile screen is not left open.
                Toast.makeText(this, R.string.server_access_error, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    /**
     * Fills the views from plain values so both the stored and the parsed profile share one
     * rendering path.
     */
    private void showProfile(int playerId, String name, int level, int score, int validPoint, List<UserProfile.Badge> badges) {
        AvatarLoader.loadAvatar(this, profileImageView, playerId, R.drawable.ic_avatar);
        nameText.setText(name);
        String[] levels = getResources().getStringArray(R.array.user_level);
        // A level outside the array, such as -1 or a value equal to its length, shows empty text
        // instead of throwing.
        levelText.setText(level >= 0 && level < levels.length ? levels[level] : "");
        scoreText.setText(String.valueOf(score));
        validPointText.setText(String.valueOf(validPoint));

        // Levels 1 to 3 show the matching medal, as in the side menu. Any other level hides it.
        switch (level) {
            case 1:
                medalImageView.setImageResource(R.drawable.medal_lvl_1);
                break;
            case 2:
                medalImageView.setImageResource(R.drawable.medal_lvl_2);
                break;
            case 3:
                medalImageView.setImageResource(R.drawable.medal_lvl_3);
                break;
            default:
                // showProfile runs once per activity instance, so this hiding is never undone.
                medalImageView.setVisibility(View.GONE);
                break;
        }

        for (final UserProfile.Badge badge : badges) {
            // A badge whose cached text failed to parse is null.
            if (badge == null)
                continue;
            // The parent is passed only for layout params; attachToRoot is false because the row
            // is added explicitly after its listener is set.
            View badgeView = LayoutInflater.from(this).inflate(R.layout.row_profile_badge, badgesLayout, false);
            ((TextView) badgeView.findViewById(R.id.tvTitle)).setText(badge.getTitle());
            ((TextView) badgeView.findViewById(R.id.tvTitle)).setTypeface(TypefaceManager.getInstance(this).getTypeface());
            // With no URL the row keeps the image from its layout.
            if (badge.getUrl() != null)
                ImageCache.getDiskCache(this).load(badge.getUrl()).into((ImageView) badgeView.findViewById(R.id.ivBadge));
            // badge is final per loop pass, so each row's listener opens its own badge.
            badgeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showBadge(badge);
                }
            });
            badgesLayout.addView(badgeView);
        }
        // Counts rows actually added, so a list holding only null badges also hides the title.
        badgesTitle.setVisibility(badgesLayout.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * The same dialog and arguments as an earned-badge command.
     */
    private void showBadge(UserProfile.Badge badge) {
        BadgeProfileDialogFragment fragment = new BadgeProfileDialogFragment();
        Bundle data = new Bundle();
        data.putString("title", badge.getTitle());
        data.putString("description", badge.getDescription());
        data.putString("url", badge.getUrl());
        fragment.setArguments(data);
        // The tag "badgeProfile" names the dialog in the fragment manager.
        fragment.show(getSupportFragmentManager().beginTransaction(), "badgeProfile");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Routing up through onBackPressed gives it the same fade as the back key.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super.onBackPressed has finished the activity, replacing the default exit
        // animation with a fade.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
