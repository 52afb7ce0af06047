/*
 * Pulls pending commands from the server, runs them and acknowledges them. fetchCommands sends a
 * "command" request. When res.error is 0, executeCommands turns each entry into an Action by its
 * type and runs it. It returns the highest id seen, which confirmCommand reports in a
 * "confirmCommand" request. handleIntent is a second entry point: it rebuilds a BadgeAction from
 * the extras of a launched activity's intent and shows its dialog.
 */
package org.zenvevex.neshan.zurich.command;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.neshan.helpers.AppHelper;
import org.zenvevex.neshan.tools.c.ApiClient;

public class CommandManager {
    /**
     * Created lazily and without locking; the first context passed is kept for every later call.
     */
    private static CommandManager instance = null;
    private final Context context;

    private CommandManager(Context context) {
        this.context = context;
    }

    /**
     * Later calls return the existing instance and ignore their context argument.
     */
    public static CommandManager getInstance(Context context) {
        if (instance == null) {
            instance = new CommandManager(context);
        }

        return instance;
    }

    private Map<String, String> buildCommandsRequest() {
        Map<String, String> request = new HashMap<>();
        request.put("module", "ZurichMobileV7");
        request.put("method", "command");
        request.put("resName", "res");
        request.put("uuid", AppHelper.getLoginToken(context));

        return request;
    }

    private Map<String, String> buildConfirmRequest(int id) {
        Map<String, String> request = new HashMap<>();
        request.put("module", "ZurichMobileV7");
        request.put("method", "confirmCommand");
        request.put("resName", "res");
        request.put("id", String.valueOf(id));
        request.put("uuid", AppHelper.getLoginToken(context));

        return request;
    }

    // Runs every well-formed command and returns the highest command id seen, or -1.
    private int executeCommands(JSONArray commands) {
        int lastId = -1;
        for (int i = 0; i < commands.length(); i++) {
            try {
                JSONObject command = commands.getJSONObject(i);

                // Entries missing any of the three keys are skipped and do not count toward the
                // returned id.
                if (!command.has("id") || !command.has("command") || !command.has("data")) {
                    continue;
                }


                int commandId = command.getInt("id");
                // The id is counted before the type is parsed, so a command with an unknown type
                // or a failing action is still confirmed. For ids 5 (runs) and 9 (type "foo"), the
                // method returns 9.
                if (commandId > lastId) lastId = commandId;

                // The inner catch takes any Throwable from valueOf, from building the action or
                // from execute, so later commands still run. The outer catch handles a non-object
                // element or a non-integer id.
                try {

                CommandType commandType = CommandType.valueOf(command.getString("command"));
                JSONObject commandData = command.getJSONObject("data");

                Action action = createAction(commandType, commandData);

                if(action != null)action.execute();
                }
                catch (Throwable t)
                {
                    t.printStackTrace();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return lastId;
    }

    public void fetchCommands() {
        Map<String, String> request = this.buildCommandsRequest();

        ApiClient.requestJson(request, new ApiClient.SuccessCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // A non-zero error runs and confirms nothing.
                    if (response == null || response.getJSONObject("res").getInt("error") != 0)
                        return;

                    int lastId = executeCommands(response.getJSONObject("res").getJSONArray("data"));

                    // Nothing is confirmed when no entry was well formed (-1) or when the highest
                    // id is 0.
                    if (lastId > 0) {
                        confirmCommand(lastId);
                    }
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            }
        }, new ApiClient.ErrorCallback() {
            @Override
            public void onError(Exception exception) {
                Log.e("req", "err:" + exception.getMessage());
            }
        });
    }

    private void confirmCommand(int id) {
        Map<String, String> request = buildConfirmRequest(id);

        // There is no success callback, so the server's reply to the confirmation is ignored.
        ApiClient.requestJson(request, null, new ApiClient.ErrorCallback() {
            @Override
            public void onError(Exception exception) {

                exception.printStackTrace();
            }
        });
    }

    /**
     * Constants must match the "command" string exactly, since valueOf is case-sensitive; badge
     * notifications also use these names as EXTRA_TYPE.
     */
    public  enum CommandType {
        point,
        badge,
        message
    }

    private Action createAction(CommandType type, JSONObject data) {
        Action action = null;
        switch (type) {
            case point:
                action = new PointAction(context, data);
                break;
            case badge:
                action = new BadgeAction(this.context, data);
                break;
            case message:
                action = new NotificationAction(this.context, data);
                break;
        }
        return action;

    }
    /**
     * Only badges can be rebuilt from intent text; for any other type it returns null, and
     * handleIntent then does nothing.
     */
    private Action createBadgeAction(CommandType type, String data) {
        Action action = null;
        switch (type) {
            case badge:
                action = new BadgeAction(this.context, data);
                break;
        }
        return action;

    }


    public void handleIntent(AppCompatActivity activity) {
        try
        {
            Bundle extras = activity.getIntent().getExtras();
            // If there are no extras or no EXTRA_TYPE, a NullPointerException is thrown (valueOf
            // rejects null), and the catch below absorbs it.
            CommandType commandType = CommandType.valueOf(extras.getString("EXTRA_TYPE", null));
            String commandData = extras.getString("EXTRA_DATA");

            Action badgeAction = this.createBadgeAction(commandType, commandData);
            if(badgeAction !=null)
            {
                badgeAction.showDialog(activity);
                // Removing the extras stops the dialog from opening again if handleIntent runs
                // later on the same intent.
                activity.getIntent().removeExtra("EXTRA_TYPE");
                activity.getIntent().removeExtra("EXTRA_DATA");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
