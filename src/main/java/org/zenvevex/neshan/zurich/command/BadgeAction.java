/*
 * Turns a badge command into a system notification, and later into a dialog. The JSON constructor
 * reads the badge and the operation. execute() for "add" posts a notification whose intent routes
 * back to MainActivity with the badge type and id. CommandManager.handleIntent then rebuilds the
 * badge from that id with the String constructor and calls showDialog.
 */
package org.zenvevex.neshan.zurich.command;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import org.json.JSONObject;
import org.zenvevex.neshan.activities.MainActivity;
import org.zenvevex.neshan.fragments.BadgeProfileDialogFragment;
import org.zenvevex.neshan.helpers.NotificationHelper;
import org.zenvevex.neshan.notification.NotificationBuilder;
import org.zenvevex.neshan.notification.NotificationData;
import org.zenvevex.neshan.zurich.session.UserProfile;

public class BadgeAction extends Action {
    private Operation operation;
    private UserProfile.Badge info;

    /**
     * info is parsed before operation, so a bad "additional" object leaves both fields null.
     */
    BadgeAction(Context context, JSONObject data) {
        super(context);
        try {
            this.info = UserProfile.Badge.fromJson(context, data.getJSONObject("additional"), true);
            this.operation = Operation.valueOf(data.getString("action"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets only info and leaves operation null, so this form supports showDialog but not execute,
     * because a switch on null throws.
     */
    BadgeAction(Context context, String data) {
            super(context);

            try {
                this.info = UserProfile.Badge.load(context,data);
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    @Override
    public void execute() {
        switch (operation) {
            case add:
                // The notification is built and shown on a new thread, so execute returns at once.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(context, MainActivity.class);
                        // This action string and these extras are what CommandManager.handleIntent
                        // reads back when the notification is opened.
                        intent.setAction("ACTION_COMMAND");
                        intent.putExtra("EXTRA_TYPE", CommandManager.CommandType.badge.toString());
                        // The id is sent as text, and Badge.load later takes that text to rebuild
                        // the badge.
                        intent.putExtra("EXTRA_DATA", String.valueOf(info.getId()));
                        NotificationData data = new NotificationBuilder(info.getTitle(), info.getDescription())
                                .setIntent(intent)
                                .setLargeIcon((Bitmap) null, info.getUrl())
                                .build();
                        NotificationHelper.showNotification(context, data);
                    }
                });
                t.start();
                break;
        }
    }

    @Override
    public void showDialog(AppCompatActivity activity) {
        BadgeProfileDialogFragment fragment = new BadgeProfileDialogFragment();
        Bundle data = new Bundle();
        data.putString("title", info.getTitle());
        data.putString("description", info.getDescription());
        data.putString("url", info.getUrl());
        fragment.setArguments(data);
        // Shows the badge's title, description and URL as fragment arguments under the tag
        // "badgeProfile".
        fragment.show(activity.getSupportFragmentManager().beginTransaction(), "badgeProfile");
    }

    enum Operation {
        add
    }

}
