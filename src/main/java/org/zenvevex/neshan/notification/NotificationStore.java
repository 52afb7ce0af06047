package org.zenvevex.neshan.notification;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class NotificationStore {

    private final Context context;
    private static NotificationStore instance;

    /**
     * The first Context passed is kept for the life of the process, and any later arguments are
     * ignored.
     */
    public static NotificationStore getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationStore(context);
        }
        return instance;
    }

    private NotificationStore(Context context) {
        this.context = context;
    }


    public void saveMessage(NotificationData data) {

        // Only messages with showTimestamp false add to the unread counter.
        if (!data.showTimestamp) {
            SharedPreferences settings = context.getSharedPreferences("NESHAN", 0);
            SharedPreferences.Editor editor = settings.edit();
            int unreadMessageCount = context.getSharedPreferences("NESHAN", 0).getInt("unread_message", 0);
            editor.putInt("unread_message", unreadMessageCount + 1);
            editor.apply();
        }

        // Messages are keyed by the time they were stored
        SharedPreferences settings = context.getSharedPreferences("MESSAGE", 0);
        SharedPreferences.Editor editor = settings.edit();
        // Saving two messages in the same millisecond gives the same key, so the second one
        // overwrites the first.
        editor.putString(String.valueOf(Calendar.getInstance().getTimeInMillis()), data.extras.toString());
        editor.apply();

    }

    public void removeMessage(NotificationData data) {
        SharedPreferences settings = context.getSharedPreferences("MESSAGE", 0);
        SharedPreferences.Editor editor = settings.edit();
        // This works only for data returned by getMessages, because timestamp is set from the
        // stored key there.
        editor.remove(String.valueOf(data.timestamp));
        editor.apply();
    }

    public void clearUnreadCount() {
        SharedPreferences settings = context.getSharedPreferences("NESHAN", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("unread_message", 0);
        editor.apply();
    }

    public List<NotificationData> getMessages() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("MESSAGE", 0);
        Map<String, ?> entries = sharedPreferences.getAll();

        List<NotificationData> feeds = NotificationFactory.loadNotifications(context, entries);

        // Newest first
        Collections.sort(feeds, new Comparator<NotificationData>() {
            public int compare(NotificationData m1, NotificationData m2) {
                // Never returns 0. Keys are unique, so two loaded entries never have equal
                // timestamps.
                return m1.timestamp > m2.timestamp ? -1 : 1;
            }
        });

        return feeds;
    }

}
