/*
 * Shows a dialog of release notes read from the whatsNew.json asset, keeping only entries whose
 * version number is above the caller's current version. The kept entries are flattened into one
 * list in which each version adds a header row followed by its sub-items, and that list feeds the
 * adapter behind the dialog's ListView. The optional runnable is posted to a Handler right away
 * when nothing is newer or the asset cannot be read, or else after the dialog is dismissed, so the
 * caller can chain its next step after the notes.
 */
package org.zenvevex.neshan.helpers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.zenvevex.neshan.adapters.WhatsNewAdapter;
import org.zenvevex.neshan.helper.StringUtils;
import org.zenvevex.neshan.model.gson.WhatsNewItem;
import org.zenvevex.neshan.model.gson.WhatsNewSubItem;
import org.zenvevex.neshan.traffic.shiraz.R;

public class WhatsNewDialog {
    public static void show(final Activity activity, final int currentVersion, final Runnable runnable) {
        final Typeface boldFont = Typeface.createFromAsset(activity.getAssets(), activity.getResources().getString(R.string.font_path));

        final Dialog dialog = new Dialog(activity);
        Window window = dialog.getWindow();
        // requestFeature has to run before setContentView, because the window rejects feature
        // requests once content is set.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_whats_new);

        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        tvTitle.setTypeface(boldFont);

        ArrayList<WhatsNewItem> whatsNewItems = loadWhatsNewItems(activity, "whatsNew.json", currentVersion);

        // On a null or empty list the built dialog is dropped without being shown, but the
        // runnable is still posted so the caller's flow goes on.
        if (whatsNewItems == null || whatsNewItems.size() <= 0) {
            if (runnable != null)
                new Handler().post(runnable);
            return;
        }

        // Example: two newer versions with 3 and 2 items give 7 rows: a header, 3 items, a header,
        // 2 items.
        ArrayList<WhatsNewSubItem> whatsNewSubItems = new ArrayList<>();
        for (WhatsNewItem whatsNewItem : whatsNewItems) {
            whatsNewSubItems.add(new WhatsNewSubItem(WhatsNewSubItem.WhatsNewType.Main.name(), whatsNewItem.getVersionName()));
            whatsNewSubItems.addAll(whatsNewItem.getItems());
        }

        ListView lvWhatsNew = (ListView) dialog.findViewById(R.id.lvWhatsNew);
        WhatsNewAdapter whatsNewAdapter = new WhatsNewAdapter(activity, whatsNewSubItems);
        lvWhatsNew.setAdapter(whatsNewAdapter);

        TextView cancel = (TextView) dialog.findViewById(R.id.cancelTextView);
        cancel.setTypeface(boldFont);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
        // The cancel text, the back key and outside touches all end in a dismiss, so each way of
        // closing the dialog posts the runnable.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (runnable != null) {
                    new Handler().post(runnable);
                }
            }
        });
    }

    /**
     * Returns null when the asset text is null or when parsing or filtering throws. Otherwise it
     * returns the entries whose version number is strictly greater: with currentVersion 5, entries
     * numbered 4 and 5 are dropped and 6 is kept.
     */
    private static ArrayList<WhatsNewItem> loadWhatsNewItems(Context context, String fileName, final int currentVersion) {
        String jsonString = StringUtils.readAssetText(context, fileName);

        if (jsonString == null) {
            return null;
        }

        try {
            Type listType = new TypeToken<ArrayList<WhatsNewItem>>() {
            }.getType();
            ArrayList<WhatsNewItem> whatsNewItems = new Gson().fromJson(jsonString, listType);
            // keep only the items newer than the given version
            return com.google.common.collect.Lists.newArrayList(com.google.common.collect.Iterables.filter(whatsNewItems, new com.google.common.base.Predicate<WhatsNewItem>() {
                @Override
                public boolean apply(WhatsNewItem whatsNewItem) {
                    return whatsNewItem.getVersionNumber() > currentVersion;
                }
            }));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
