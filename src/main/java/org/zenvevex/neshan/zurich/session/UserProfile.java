/*
 * Keeps the current user's profile in one shared instance, backed by the NESHAN SharedPreferences
 * file, with full badge details cached separately in BADGECACHE. getInstance builds the instance
 * once and fills it from preferences. updateFromJson copies a server profile object into the
 * fields and calls save, which writes every field back, reloads the scalar fields and stamps
 * last_update_profile. In NESHAN, badges are kept only as a comma-separated id list, and getBadges
 * resolves them through Badge.load when the in-memory list is empty.
 */
package org.zenvevex.neshan.zurich.session;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.neshan.traffic.shiraz.R;

public class UserProfile {

    public enum Gender {
        MALE,
        FEMALE
    }

    /**
     * Shared instance handed out by getInstance; null until first use, and null again after clear.
     */
    private static UserProfile instance;

    /**
     * -1 means no player: isRegistered tests against it, and loadPreferences uses it as the
     * default.
     */
    private int playerId = -1;

    private String fullName;
    private String email;
    private Gender gender;
    private String birthday;
    private int userLevel;
    private int score;
    private int impact;
    private int validPoint;
    /**
     * Not filled by loadPreferences; set by setBadges, or read lazily by getBadges.
     */
    private List<Badge> badges;
    private boolean hasWarning;
    private boolean canLogout;

    /**
     * The context given when the shared instance was created; later getInstance calls keep using
     * it, whatever context they pass.
     */
    private final Context context;

    private UserProfile(Context context) {

        this.context = context;
    }

    public static UserProfile create(Context context) {

        return new UserProfile(context);
    }

    /**
     * Only the first call creates and loads the instance; after that the context argument has no
     * effect.
     */
    public static UserProfile getInstance(Context context) {
        if (instance == null) {
            instance = create(context);
            instance.loadPreferences();
        }
        return instance;
    }

    /**
     * Drops only the static reference: this object keeps its fields, and the next getInstance call
     * builds a fresh one from preferences.
     */
    public void clear() {
        instance = null;
    }

    public void setImpact(int impact) {
        this.impact = impact;
    }

    public int getValidPoint() {
        return validPoint;
    }

    public void setValidPoint(int validPoint) {
        this.validPoint = validPoint;
    }

    private void loadPreferences() {
        SharedPreferences prefs = context.getSharedPreferences("NESHAN", Context.MODE_PRIVATE);

        fullName = prefs.getString("full_name", "");
        email = prefs.getString("email", "");
        // The stored text is upper-cased before valueOf, so male and MALE both give MALE; a
        // missing key gives MALE.
        gender = Gender.valueOf(prefs.getString("gender", Gender.MALE.toString()).toUpperCase());
        birthday = prefs.getString("birthday", "");
        playerId = prefs.getInt("player_id", -1);
        userLevel = prefs.getInt("user_lvl", 0);
        score = prefs.getInt("score", 0);
        impact = prefs.getInt("impact", 0);
        validPoint = prefs.getInt("validPoint", 0);
        hasWarning = prefs.getBoolean("hasWarning", false);
        canLogout = prefs.getBoolean("canLogout", false);
    }

    /**
     * hasWarning and canLogout are not parameters; their current field values are written.
     */
    private void savePreferences(int playerId,
                                 String fullName,
                                 String email,
                                 Gender gender,
                                 String birthDate,
                                 int userLevel,
                                 int score,
                                 int impact,
                                 int validPoint,
                                 List<Badge> badges) {

        SharedPreferences.Editor prefs = context.getSharedPreferences("NESHAN", Context.MODE_PRIVATE).edit();

        prefs.putString("full_name", fullName);
        prefs.putString("email", email);
        prefs.putString("gender", gender.toString());
        prefs.putString("birthday", birthDate);
        prefs.putInt("player_id", playerId);
        prefs.putInt("user_lvl", userLevel);
        prefs.putInt("score", score);
        prefs.putInt("impact", impact);
        prefs.putInt("validPoint", validPoint);
        prefs.putString("badges", serializeBadges(badges));
        prefs.putBoolean("hasWarning", hasWarning);
        prefs.putBoolean("canLogout", canLogout);

        // apply updates the in-memory preferences at once and writes to disk later, so the reload
        // below already sees the new values.
        prefs.apply();

        // Refreshes the scalar fields from what was just written; badges are not reloaded here.
        loadPreferences();
    }

    /**
     * Joins badge ids with commas: ids 3 and 7 give "3,7", and a null or empty list gives an empty
     * string.
     */
    private String serializeBadges(List<Badge> badges) {
        String badgeString = "";
        if (badges != null && badges.size() > 0) {
            badgeString = String.valueOf(badges.get(0).getId());
            for (int i = 1; i < badges.size(); i++) {
                badgeString += ",";
                badgeString += String.valueOf(badges.get(i).getId());
            }
        }
        return badgeString;
    }

    /**
     * Reverses serializeBadges. Any exception, for example a non-numeric id, yields an empty list
     * instead of a partial one.
     */
    private ArrayList<Badge> parseBadges(String string) {
        ArrayList<Badge> badges;

        try {
            badges = new ArrayList<>();
            if (string != null && string.length() != 0) {
                for (String badgeId : string.split(",")) {
                    badges.add(Badge.load(context, badgeId));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            badges = new ArrayList<>();
        }
        return badges;
    }

    public int getPlayerId() {
        return playerId;
    }

    public void setPlayerId(int id) {
        playerId = id;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getEmail() {
        return email;
    }

    private void setEmail(String email) {
        this.email = email;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    private void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public int getUserLevel() {
        return userLevel;
    }

    public void setUserLevel(int userLevel) {
        this.userLevel = userLevel;
    }

    /**
     * userLevel indexes the user_level string array directly, so a level outside the array's
     * bounds throws ArrayIndexOutOfBoundsException.
     */
    public String getUserLevelName() {
        return context.getResources().getStringArray(R.array.user_level)[userLevel];
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    /**
     * An empty list counts as missing, so while it stays empty every call re-reads and re-parses
     * the stored id list.
     */
    public List<Badge> getBadges() {
        if (badges == null || badges.size() == 0) {
            SharedPreferences prefs = context.getSharedPreferences("NESHAN", Context.MODE_PRIVATE);
            String badgesStr = prefs.getString("badges", "");
            badges = parseBadges(badgesStr);
        }
        return badges;
    }

    public void setBadges(List<Badge> badges) {
        this.badges = badges;
    }

    /**
     * Persists the fields through savePreferences, then stores the current time in milliseconds as
     * last_update_profile, the value updateFromJson compares against.
     */
    public void save() {

        savePreferences(playerId,
                fullName,
                email,
                gender,
                birthday,
                userLevel,
                score,
                impact,
                validPoint,
                badges);

        SharedPreferences prefs = context.getSharedPreferences("NESHAN", Context.MODE_PRIVATE);
        prefs.edit()
                .putLong("last_update_profile", System.currentTimeMillis())
                .apply();
    }

    public void updateFromJson(JSONObject jsonObject) {

        try {
            // Applies the object only if it has an id and either that id is positive or at least
            // 120000 ms (two minutes) have passed since the last save. Example: id 0 with the last
            // save 30 seconds ago is skipped, while the same object three minutes later is
            // applied.
            if (jsonObject.has("id") && (jsonObject.getInt("id") > 0 || System.currentTimeMillis() - context.getSharedPreferences("NESHAN", Context.MODE_PRIVATE).getLong("last_update_profile", 0) >= 2 * 60 * 1000) ) {

                // A missing key or a wrong type throws JSONException partway through. Fields set
                // before that point keep their new values in memory, but save is never reached, so
                // nothing is persisted.
                setPlayerId(jsonObject.getInt("id"));
                setFullName(jsonObject.getString("name"));
                setScore(jsonObject.getInt("score"));
                setUserLevel(jsonObject.getInt("user_level"));
                setImpact(jsonObject.getInt("impact"));
                setEmail(jsonObject.getString("email"));
                setHasWarning(jsonObject.getBoolean("hasWarning"));
                setCanLogout(jsonObject.getBoolean("canLogout"));
                setBirthday(jsonObject.getString("birthDate"));

                JSONObject pointsObject = jsonObject.getJSONObject("points");
                setValidPoint(pointsObject.getInt("Validated"));

                List<Badge> list = new ArrayList<>();
                JSONArray additional = jsonObject.getJSONArray("additional");
                if (additional != null) {
                    for (int i = 0; i < additional.length(); i++) {
                        // Passing true makes fromJson cache each badge's JSON in BADGECACHE, which
                        // lets Badge.load rebuild it later from just its id.
                        list.add(Badge.fromJson(context, additional.getJSONObject(i), true));
                    }
                }
                setBadges(list);

                // Only the exact string m selects MALE; any other value, including an uppercase M,
                // selects FEMALE.
                if ("m".equals(jsonObject.getString("gender"))) {
                    setGender(UserProfile.Gender.MALE);
                } else {
                    setGender(UserProfile.Gender.FEMALE);
                }

                save();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isRegistered() {
        return playerId != -1;
    }

    public void setHasWarning(boolean hasWarning) {

        this.hasWarning = hasWarning;
    }

    public boolean getHasWarning() {

        return hasWarning;
    }

    public void setCanLogout(boolean canLogout) {

        this.canLogout = canLogout;
    }

    public boolean getCanLogout() {

        return canLogout;
    }

    /**
     * A badge's id, title, description and url. Its raw JSON can be cached by id, so the
     * comma-separated id list in NESHAN is enough to restore it.
     */
    public static class Badge {
        int id;
        String title;
        String description;
        String url;

        /**
         * Fields are set in order, and any exception stops the rest, returning a partly filled
         * badge. With save true, the whole JSON object is stored under the badge id, but only if
         * all four fields were read.
         */
        public static Badge fromJson(Context context, JSONObject jsonObject, boolean save) {
            Badge badge = new Badge();
            try {
                badge.setId(jsonObject.getInt("id"));
                badge.setTitle(jsonObject.getString("title"));
                badge.setDescription(jsonObject.getString("description"));
                badge.setUrl(jsonObject.getString("url"));
                if (save) {
                    SharedPreferences.Editor prefs = context.getSharedPreferences("BADGECACHE", Context.MODE_PRIVATE).edit();
                    prefs.putString(String.valueOf(badge.getId()), jsonObject.toString());
                    prefs.apply();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return badge;
        }

        /**
         * A cached entry is rebuilt through fromJson with save false, so it is not written again.
         * Unparseable cached JSON leaves the result null. Without an entry, only the id is set,
         * and Integer.parseInt throws NumberFormatException on a non-numeric id.
         */
        public static Badge load(Context context, String id) {
            Badge badge = null;
            SharedPreferences prefs = context.getSharedPreferences("BADGECACHE", Context.MODE_PRIVATE);
            String json = prefs.getString(id, "");
            if (json.length() > 0) {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    badge = fromJson(context, jsonObject, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                badge = new Badge();
                badge.setId(Integer.parseInt(id));
            }
            return badge;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
