/*
 * Turns a notification's action kind and data text into the Intent to fire, and can wrap it in a
 * PendingIntent. Each constant builds its own Intent in createIntent. Kinds tied to an outside app
 * return null when that package is not installed, none always returns null, and manual passes
 * through an Intent set earlier. A null Intent means createPendingIntent returns no PendingIntent.
 */
package org.zenvevex.neshan.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.TaskStackBuilder;

import org.zenvevex.neshan.activities.SplashScreenActivity;
import org.zenvevex.neshan.helpers.AppHelper;

public enum NotificationActionType {
    open,
    intent,
    web,
    instagram,
    telegram,
    market,
    comment,
    none,
    manual;//means the intent has been set manually

    /**
     * Passes notificationData.intent as the source, which only manual reads, and actionData as the
     * text.
     */
    public PendingIntent createPendingIntent(Context context, NotificationData notificationData) {
        Intent intent = createIntent(context, notificationData.intent, notificationData.actionData);
        if (intent == null) {
            return null;
        }


        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(intent);

        // FLAG_ONE_SHOT makes the returned intent fire once. Each notification's own request code
        // keeps Android from handing back another notification's intent.
        return stackBuilder.getPendingIntent(notificationData.notificationId, PendingIntent.FLAG_ONE_SHOT);
    }

    /**
     * With no source intent, manual returns null through this overload.
     */
    public Intent createIntent(Context context, String actionData) {
        return createIntent(context, null, actionData);
    }

    public Intent createIntent(Context context, Intent sourceIntent, String actionData) {
        switch (this) {
            case open:
                // Ignores actionData and any source intent and always starts at the splash screen.
                sourceIntent = new Intent(context, SplashScreenActivity.class);
                break;
            case intent: {
                sourceIntent = new Intent();
                // Limits the view to this app's own package, so actionData must be a URI that one
                // of its components accepts.
                sourceIntent.setData(Uri.parse(actionData));
                sourceIntent.setPackage(context.getPackageName());
            }
            break;
            case web: {
                sourceIntent = new Intent(Intent.ACTION_VIEW);
                sourceIntent.setData(Uri.parse(actionData));
            }
            break;
            case market: {
                sourceIntent = new Intent(Intent.ACTION_VIEW);
                // actionData is the app id: com.example.app becomes details?id=com.example.app
                // under this scheme.
                sourceIntent.setData(Uri.parse("bazaar://details?id=" + actionData));
                sourceIntent.setPackage("com.farsitel.bazaar");

                // The intent is built first, but null is returned when the package is not
                // installed.
                if (!AppHelper.isPackageInstalled(context, "com.farsitel.bazaar")) return null;
            }
            break;
            case comment: {
                // Uses the same details URI as market, but with ACTION_EDIT.
                sourceIntent = new Intent(Intent.ACTION_EDIT);
                sourceIntent.setData(Uri.parse("bazaar://details?id=" + actionData));
                sourceIntent.setPackage("com.farsitel.bazaar");

                if (!AppHelper.isPackageInstalled(context, "com.farsitel.bazaar")) return null;
            }
            break;
            case telegram: {
                // actionData is used as the whole URI, limited to the hard-coded package.
                sourceIntent = new Intent(Intent.ACTION_VIEW);
                sourceIntent.setData(Uri.parse(actionData));
                sourceIntent.setPackage("org.telegram.messenger");

                if (!AppHelper.isPackageInstalled(context, "org.telegram.messenger")) return null;
            }
            break;
            case instagram: {
                sourceIntent = new Intent(Intent.ACTION_VIEW);
                sourceIntent.setData(Uri.parse(actionData));
                sourceIntent.setPackage("com.instagram.android");

                if (!AppHelper.isPackageInstalled(context, "com.instagram.android")) return null;
            }
            break;
            case none:
                return null;
            case manual:
                // Returns the caller's intent unchanged, and a null intent yields null.
                if (sourceIntent == null) return null;
        }
        return sourceIntent;
    }
}
