/*
 * Keeps a local database in step with the server by fetching pages of packs and applying their
 * jobs, then fetching point validation results. fetchPacks sends the stored user and player
 * cursors, and applyServerResponse sends each job to a handler and repository chosen by its
 * action, then takes new cursors from the response. The call repeats until the server reports
 * finished. After the final page, sendValidation asks for validated and not-known point ids, marks
 * them in the points table and stores their new cursors. All four cursors persist in the SETTINGS
 * table and are loaded by the constructor; a pack_finished flag in shared preferences is set false
 * on each unfinished page and true after validation.
 */
package org.zenvevex.neshan.zurich.packs;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.neshan.helpers.AppHelper;
import org.zenvevex.neshan.tools.api.ApiFactory;
import org.zenvevex.neshan.tools.c.ApiClient;
import org.zenvevex.neshan.zurich.database.CategoryDao;
import org.zenvevex.neshan.zurich.database.LayerCategoryDao;
import org.zenvevex.neshan.zurich.database.LayerDao;
import org.zenvevex.neshan.zurich.database.MetadataDictionary;
import org.zenvevex.neshan.zurich.database.PointStore;
import org.zenvevex.neshan.zurich.search.IndexHolder;
import org.zenvevex.neshan.zurich.packs.category.LayerDeleteHandler;
import org.zenvevex.neshan.zurich.packs.category.LayerInsertHandler;
import org.zenvevex.neshan.zurich.packs.category.LayerUpdateHandler;
import org.zenvevex.neshan.zurich.packs.layer.IconDeleteHandler;
import org.zenvevex.neshan.zurich.packs.layer.IconDownloadHandler;
import org.zenvevex.neshan.zurich.packs.layer.IconUpdateHandler;
import org.zenvevex.neshan.zurich.packs.layercategory.CategoryInsertHandler;
import org.zenvevex.neshan.zurich.packs.layercategory.LayerCategoryHandler;
import org.zenvevex.neshan.zurich.packs.metadata.PoiDeleteHandler;
import org.zenvevex.neshan.zurich.packs.metadata.PoiInsertHandler;
import org.zenvevex.neshan.zurich.packs.metadata.PoiUpdateHandler;
import org.zenvevex.neshan.zurich.packs.point.PointDeleteHandler;
import org.zenvevex.neshan.zurich.packs.point.PointInsertHandler;
import org.zenvevex.neshan.zurich.packs.point.PointRemoveHandler;
import org.zenvevex.neshan.zurich.packs.point.PointSyncHandler;
import org.zenvevex.neshan.zurich.session.UserProfile;

public class PackManager {
    /**
     * Single shared instance; the context passed on the first getInstance call is the one every
     * later call uses.
     */
    private static PackManager instance;
    private final Context context;
    /**
     * Cursor for not-known point ids, replaced by the server's "last" value after each validation
     * response.
     */
    private int notKnowId = 0;
    /**
     * Cursor for validated point ids, advanced the same way from playersvalidated.
     */
    private int validationId = 0;
    /**
     * Paging cursors sent to getPacks and replaced from each response; a playerId of -1 is raised
     * to 0 by ensurePlayerId once the user level is positive.
     */
    private int userId = 0;
    private int playerId = -1;
    /**
     * Result of the latest pack page; sendValidation stores it as pack_finished.
     */
    private boolean finished = false;
    /**
     * User and player of the last getPacks request; buildPacksParams refuses to send the same pair
     * twice in a row, and setting lastRequestUserId to -1 makes the next check miss.
     */
    private int lastRequestUserId = -1;
    private int lastRequestPlayerId = -1;

    private PackManager(Context context) {
        this.context = context;
        // Stored cursors must be loaded first, so that ensurePlayerId can raise a loaded -1 player
        // to 0.
        loadSettings();
        ensurePlayerId();
    }

    public static synchronized PackManager getInstance(Context context) {
        if (instance == null) {
            instance = new PackManager(context);
        }
        // Runs on every call, so a user whose level becomes positive after construction still gets
        // a player of at least 0.
        instance.ensurePlayerId();
        return instance;
    }

    /**
     * Replaces the validation row by deleting and then inserting; the bare INSERT relies on
     * SETTINGS having key and value columns in that order, as loadSettings reads them. The three
     * save methods are static synchronized and so take turns on the class lock.
     */
    private static synchronized void saveValidation(Context context, int id) {
        try {
            Connection c = ApiFactory.openDatabase(context);
            c.createStatement().execute("DELETE FROM settings WHERE `key` ='validation' ");
            PreparedStatement stmt = c.prepareStatement("INSERT INTO SETTINGS VALUES (?,?)");
            stmt.setString(1, "validation");
            stmt.setInt(2, id);
            stmt.execute();
            Log.e("packs", "validation:" + id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same delete-then-insert pattern for the dontknow key; SQL failures are only logged, so a
     * failed insert after the delete leaves no row.
     */
    private static synchronized void saveDontKnow(Context context, int id) {
        try {
            Connection c = ApiFactory.openDatabase(context);
            c.createStatement().execute("DELETE FROM settings WHERE `key` ='dontknow' ");
            PreparedStatement stmt = c.prepareStatement("INSERT INTO SETTINGS VALUES (?,?)");
            stmt.setString(1, "dontknow");
            stmt.setInt(2, id);
            stmt.execute();
            Log.e("packs", "dontknow:" + id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * One prepared statement is reused, and rebinding both parameters before the second execute
     * writes the player row. Deleting both keys first keeps one row per key across repeated saves.
     */
    private static synchronized void saveUserPlayer(Context context, int userId, int playerId) {
        try {
            Connection c = ApiFactory.openDatabase(context);
            c.createStatement().execute("DELETE FROM settings WHERE `key`='user' or `key`='player'");
            PreparedStatement stmt = c.prepareStatement("INSERT INTO SETTINGS VALUES (?,?)");
            stmt.setString(1, "user");
            stmt.setInt(2, userId);
            stmt.execute();
            stmt.setString(1, "player");
            stmt.setInt(2, playerId);
            stmt.execute();
            Log.e("packs", "user-player:" + userId + "**" + playerId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads every settings row and keeps only the four known keys; a missing key leaves the field
     * at its default, so on a first run playerId stays -1.
     */
    private void loadSettings() {
        try {
            Connection c = ApiFactory.openDatabase(context);
            Statement stmt = c.createStatement();
            ResultSet set = stmt.executeQuery("SELECT * FROM SETTINGS");
            while (set.next()) {
                if (set.getString("key").equals("user")) {
                    userId = set.getInt("value");
                } else if (set.getString("key").equals("player")) {
                    playerId = set.getInt("value");
                } else if (set.getString("key").equals("dontknow")) {
                    notKnowId = set.getInt("value");
                } else if (set.getString("key").equals("validation")) {
                    validationId = set.getInt("value");
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: a playerId of -1 with user level 2 becomes max(-1, 0) = 0, while a stored player of
     * 7 stays 7. With a level of 0 or less the value is left as it is.
     */
    private void ensurePlayerId() {
        int userLevel = UserProfile.getInstance(context).getUserLevel();
        if (userLevel > 0) {
            playerId = Math.max(playerId, 0);
        }
    }

    /**
     * Sends nothing when buildPacksParams yields null; in a paging chain this happens when the
     * server returned the same cursors that were just sent, and then sendValidation is never
     * reached and pack_finished stays false.
     */
    public synchronized void fetchPacks() {
        Map<String, String> params = buildPacksParams();
        if (params != null) {
            ApiClient.requestJson(params, new ApiClient.SuccessCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject result) {
                    finished = applyServerResponse(result);
                    // Cursors are saved after every page, including when applyServerResponse
                    // failed and left them unchanged, so a later run starts from the last page
                    // applied.
                    saveUserPlayer(context, userId, playerId);
                    // Keep requesting until the server reports that all packs were delivered
                    if (!finished) {
                        // The flag is cleared before the next page is requested, so an interrupted
                        // chain is not recorded as complete.
                        savePackFinished(false);
                        fetchPacks();
                    } else {
                        // Without this reset a finished chain whose last page left the cursors as
                        // asked would make every later sync's buildPacksParams return null.
                        lastRequestUserId = -1;
                        sendValidation();
                    }
                }
            }, new ApiClient.ErrorCallback() {
                @Override
                public void onError(Exception error) {
                    // Resets the duplicate check, so the next call asks again with the same user
                    // and player.
                    lastRequestPlayerId = (playerId > 0) ? 0 : -1;
                    // Example: with userId 5, a lastRequestUserId of -1 can never match it, so the
                    // next buildPacksParams sends a request whatever the player value is.
                    lastRequestUserId = -1;
                    Log.e("req", "err:" + error.getMessage());
                }
            });
        }
    }

    /**
     * Only called after the final pack page, so finished is true here and pack_finished becomes
     * true whether validation succeeds or fails; parsing errors are caught so the flag is still
     * written.
     */
    private void sendValidation() {
        ApiClient.requestJson(buildValidationParams(), new ApiClient.SuccessCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    applyValidation(result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                savePackFinished(finished);
            }
        }, new ApiClient.ErrorCallback() {
            @Override
            public void onError(Exception error) {
                savePackFinished(finished);
                error.printStackTrace();
            }
        });
    }

    /**
     * Validated ids and their cursor are applied and saved before playersNotKnow is read, so a
     * response that lacks it keeps the validation progress before the JSONException propagates.
     */
    private void applyValidation(JSONObject response) throws JSONException {
        JSONObject data = response.getJSONObject("res").getJSONObject("data");
        markValidated(data.getJSONObject("playersvalidated"));
        saveValidation(context, validationId);
        markNotKnown(data.getJSONObject("playersNotKnow"));
        saveDontKnow(context, notKnowId);
    }

    /**
     * Sets is_validate to -1 for each listed server id, and a failure on any single id is skipped
     * so the rest still run. The cursor is read from "last" even if the database could not be
     * opened.
     */
    private void markNotKnown(JSONObject playersNotKnow) throws JSONException {
        try {
            Connection c = ApiFactory.openDatabase(context);
            PreparedStatement ps = c.prepareStatement("UPDATE points set is_validate=-1 where server_id=?");
            JSONArray ids = playersNotKnow.getJSONArray("ids");
            for (int i = 0; i < ids.length(); i++) {
                try {
                    ps.setInt(1, ids.getInt(i));
                    ps.execute();
                } catch (Exception ignored) {
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        notKnowId = playersNotKnow.getInt("last");
    }

    /**
     * Sets is_validate to 1 for each id; an SQLException on any id leaves the loop and is logged,
     * and the cursor is then still read from "last".
     */
    private void markValidated(JSONObject playersValidated) throws JSONException {
        try {
            Connection c = ApiFactory.openDatabase(context);
            PreparedStatement ps = c.prepareStatement("UPDATE points set is_validate=1 where server_id=?");
            JSONArray ids = playersValidated.getJSONArray("ids");
            for (int i = 0; i < ids.length(); i++) {
                ps.setInt(1, ids.getInt(i));
                ps.execute();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        validationId = playersValidated.getInt("last");
    }

    /**
     * apply() writes asynchronously; the flag lives under pack_finished in the NESHAN preferences.
     */
    private void savePackFinished(boolean isFinished) {
        context.getSharedPreferences("NESHAN", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("pack_finished", isFinished)
                .apply();
    }

    /**
     * validationId is sent twice, once as validate_id and once as id, next to the notknow_id
     * cursor.
     */
    private synchronized Map<String, String> buildValidationParams() {
        Map<String, String> map = new HashMap<>();
        map.put("module", "ZurichMobileV7");
        map.put("method", "playerValidateAndNotKnow");
        map.put("resName", "res");
        map.put("uuid", AppHelper.getLoginToken(context));
        map.put("notknow_id", String.valueOf(notKnowId));
        map.put("validate_id", String.valueOf(validationId));
        map.put("id", String.valueOf(validationId));
        return map;
    }

    /**
     * Also records the pair as requested, so a second call with no response in between returns
     * null. Example: user 5 and player 3 are sent, the server answers user 5, player 3, not
     * finished, and the next call returns null.
     */
    private synchronized Map<String, String> buildPacksParams() {
        ensurePlayerId();
        // Nothing changed since the last request
        if (lastRequestUserId == userId && lastRequestPlayerId == playerId) {
            return null;
        }

        Map<String, String> params = new HashMap<>();
        params.put("module", "ZurichMobileV7");
        params.put("method", "getPacks");
        params.put("uuid", AppHelper.getLoginToken(context));
        params.put("user", String.valueOf(userId));
        params.put("player", String.valueOf(playerId));

        lastRequestUserId = userId;
        lastRequestPlayerId = playerId;

        return params;
    }

    /**
     * The search index writer is held for the whole response and released in finally, even when
     * parsing fails.
     */
    private synchronized boolean applyServerResponse(JSONObject response) {
        try {
            IndexHolder.INSTANCE.acquireWriter(context);
            // A null packs entry skips all jobs but still updates the cursors and returns the
            // finished flag below.
            if (!response.isNull("packs")) {
                // One repository of each kind serves every job in this response.
                PointStore pointStore = new PointStore(context);
                LayerDao layerDao = new LayerDao(context);
                CategoryDao categoryDao = new CategoryDao(context);
                LayerCategoryDao layerCategoryDao = new LayerCategoryDao(context);
                MetadataDictionary metadataDictionary = new MetadataDictionary(context);
                JSONArray packs = response.getJSONArray("packs");
                for (int i = 0; i < packs.length(); i++) {
                    JSONArray jobs = packs.getJSONObject(i).getJSONArray("jobs");
                    for (int j = 0; j < jobs.length(); j++) {
                        if (jobs.isNull(j)) {
                            continue;
                        }
                        JSONObject job = jobs.getJSONObject(j);

                        try {
                            PackHandler job_handler = null;
                            // An action string that matches no enum name throws
                            // IllegalArgumentException, which is caught below so only that job is
                            // skipped.
                            PackHandler.ActionType action = PackHandler.ActionType.valueOf(job.getString("action"));

                            // The first switch picks the handler and the second picks the
                            // repository by action group; for example, action EC builds
                            // LayerInsertHandler and passes it categoryDao. Both switches cover
                            // every constant, so job_handler is set before it is used.
                            switch (action) {
                                case A:
                                    job_handler = new PointInsertHandler(context);
                                    break;
                                case AT:
                                    job_handler = new PointSyncHandler(context);
                                    break;
                                case D:
                                    job_handler = new PointRemoveHandler(context);
                                    break;
                                case DT:
                                    job_handler = new PointDeleteHandler(context);
                                    break;
                                case AL:
                                    job_handler = new IconDownloadHandler(context);
                                    break;
                                case EL:
                                    job_handler = new IconUpdateHandler(context);
                                    break;
                                case DL:
                                    job_handler = new IconDeleteHandler(context);
                                    break;
                                case AC:
                                    job_handler = new LayerUpdateHandler(context);
                                    break;
                                case EC:
                                    job_handler = new LayerInsertHandler(context);
                                    break;
                                case DC:
                                    job_handler = new LayerDeleteHandler(context);
                                    break;
                                case ALC:
                                    job_handler = new CategoryInsertHandler(context);
                                    break;
                                case DLC:
                                    job_handler = new LayerCategoryHandler(context);
                                    break;
                                case AM:
                                    job_handler = new PoiInsertHandler(context);
                                    break;
                                case EM:
                                    job_handler = new PoiUpdateHandler(context);
                                    break;
                                case DM:
                                    job_handler = new PoiDeleteHandler(context);
                                    break;
                            }

                            switch (action) {
                                case AT:
                                case A:
                                case D:
                                case DT:
                                    job_handler.handle(job.getJSONObject("data"), pointStore);
                                    break;
                                case AL:
                                case EL:
                                case DL:
                                    job_handler.handle(job.getJSONObject("data"), layerDao);
                                    break;
                                case AC:
                                case EC:
                                case DC:
                                    job_handler.handle(job.getJSONObject("data"), categoryDao);
                                    break;
                                case ALC:
                                case DLC:
                                    job_handler.handle(job.getJSONObject("data"), layerCategoryDao);
                                    break;
                                case AM:
                                case EM:
                                case DM:
                                    job_handler.handle(job.getJSONObject("data"), metadataDictionary);
                                    break;
                            }

                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Cursors change only after every job has been processed; if any step above threw a
            // checked exception, they keep their old values.
            userId = response.getInt("user");
            playerId = response.getInt("player");
            return response.getBoolean("finished");
        } catch (JSONException | SQLException | IOException e) {
            e.printStackTrace();
            // Reporting finished on failure ends the paging chain and moves on to validation
            // instead of requesting the same page again.
            return true;
        } finally {
            IndexHolder.INSTANCE.releaseWriter();
        }
    }

    /**
     * Return the current paging cursors as last set by loadSettings, ensurePlayerId or a server
     * response.
     */
    public int getUserId() {
        return userId;
    }

    public int getPlayerId() {
        return playerId;
    }
}
