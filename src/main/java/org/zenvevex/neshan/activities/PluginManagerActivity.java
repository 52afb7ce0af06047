/*
 * Lists the plugins loaded through PluginManager from plugins.json and lets the user download,
 * update, cancel or remove each one. onCreate fills the shared plugins list, binds it to
 * PluginListAdapter and registers PluginDownloadReceiver for "DownloadService" broadcasts. The
 * adapter's click handlers start DownloadService and mark an item Downloading. The receiver then
 * moves that same PluginItem to Active, or back to NotActive, as progress, finish, error or cancel
 * broadcasts arrive. Both sides change PluginItem objects in place and refresh rows through
 * notifyDataSetChanged, so a row shows the status and progress its object holds when it is drawn.
 */
package org.zenvevex.neshan.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.zenvevex.neshan.helpers.AppHelper;
import org.zenvevex.neshan.services.DownloadService;
import org.zenvevex.neshan.tools.plugins.PluginManager;
import org.zenvevex.neshan.tools.plugins.data.PluginItem;
import org.zenvevex.neshan.traffic.shiraz.R;

public class PluginManagerActivity extends AppCompatActivity {

    private ImageButton closeButton;
    private TextView titleView;
    /**
     * Kept so onDestroy can unregister the same instance that onCreate registered.
     */
    private PluginDownloadReceiver downloadReceiver;

    /**
     * Read by the receiver so it can redraw rows after each broadcast that matched a plugin.
     */
    private PluginListAdapter adapter;

    /**
     * Shared by the adapter, which indexes it directly by row position, and by the receiver, which
     * looks items up by id; both modify its PluginItem objects in place.
     */
    private ArrayList<PluginItem> plugins;

    /**
     * Loaded once in onCreate and reused for the title, every row's texts and buttons, and the
     * dialog buttons.
     */
    private Typeface typeface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_plugin_manager);

        closeButton = (ImageButton) findViewById(R.id.ibClose);
        titleView = (TextView) findViewById(R.id.tvTitle);
        ListView listView = (ListView) findViewById(R.id.listView);

        typeface = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font_path));

        titleView.setTypeface(typeface);
        // Closing goes through onBackPressed so it gets the same fade transition as the system
        // back key.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Must be filled before the adapter is set, because getCount reads plugins.size() as soon
        // as the list view asks for rows.
        plugins = PluginManager.loadPlugins(this,"plugins.json");

        adapter = new PluginListAdapter(this);
        listView.setAdapter(adapter);

        downloadReceiver = new PluginDownloadReceiver();
        // Registered after the adapter exists, since onReceive calls adapter.notifyDataSetChanged;
        // the filter matches broadcasts whose action is the string DownloadService.
        registerReceiver(downloadReceiver,new IntentFilter("DownloadService"));
    }

    @Override
    public void onDestroy() {
        // The null check skips unregistering when no receiver was created; unregisterReceiver
        // throws for a receiver that is not registered.
        if (downloadReceiver != null)
            unregisterReceiver(downloadReceiver);

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so the fade animation replaces the default exit transition of the
        // finishing activity.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Turns DownloadService broadcasts into PluginItem state changes. Status 1 updates progress,
     * and 2 marks the plugin Active at its new file version. Statuses 3 and 4 set it back to
     * NotActive and call DownloadService.removeDownload with its id.
     */
    public class PluginDownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing status extra defaults to 1, so such a broadcast is handled as a progress
            // update.
            int downloadStatus = intent.getIntExtra("status", 1);

            int pluginId = intent.getIntExtra("id",-1);
            // Items already NotActive are skipped, so a broadcast arriving after a cancel or
            // removal cannot bring a row back to life. Only the first plugin with a matching id is
            // changed, because the loop breaks after handling it.
            for (PluginItem p : plugins)
                if (p.id == pluginId && p.status != PluginItem.PluginStatus.NotActive) {
                    switch(downloadStatus) {
                        case 1: // progress
                            // Progress is stored as sent, or 0 when missing; any value above 0
                            // makes getView draw a determinate bar instead of the indeterminate
                            // one.
                            p.progress = intent.getIntExtra("progress",0);
                            if (p.progress == 100) {
                            }
                            Log.d("DownloadService","Progress => " + p.toString());
                            break;
                        case 2: // finished
                            // Copying fileVersion into currentfileVersion makes getView hide the
                            // update button until fileVersion exceeds currentfileVersion again.
                            p.progress = 100;
                            p.status = PluginItem.PluginStatus.Active;
                            p.currentfileVersion = p.fileVersion;

                            Log.d("DownloadService","Finished => " + p.toString());
                            break;
                        case 3: // error
                        case 4: // cancel
                            // Error and cancel share one path: the row returns to its download
                            // state and DownloadService.removeDownload is called with the id.
                            p.status = PluginItem.PluginStatus.NotActive;
                            Log.d("DownloadService","Error/Cancel => " + p.toString());
                            DownloadService.removeDownload(p.id);
                            break;
                    }
                    // Redraws all rows once for the broadcast that matched a plugin.
                    adapter.notifyDataSetChanged();
                    break;
                }
        }
    }

    /**
     * Adapts the plugins list to rows of R.layout.row_store. Positions map straight to list
     * indices, and getPlugin and getItem return the same object.
     */
    protected class PluginListAdapter extends BaseAdapter {
        private final Context context;

        @Override
        public Object getItem(int position) {
            return getPlugin(position);
        }

        public PluginListAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return plugins.size();
        }

        public PluginItem getPlugin(int position) {
            return plugins.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position itself; hasStableIds is not overridden.
            return position;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Captured as final so the click listeners below act on this row's PluginItem.
            final PluginItem item = getPlugin(position);

            // A view is inflated only when none is offered for recycling. A recycled view still
            // carries the previous item's visibility, text and tint, so every view is reset below.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.row_store, parent, false);
            }

            TextView name = (TextView) convertView.findViewById(R.id.tvName);
            TextView description = (TextView) convertView.findViewById(R.id.tvDescription);
            final TextView minVersionName = (TextView) convertView.findViewById(R.id.tvVersionCheck);
            final Button downloadButton = (Button) convertView.findViewById(R.id.btnDownload);
            final Button removeButton = (Button) convertView.findViewById(R.id.btnRemove);
            final ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);

            name.setTypeface(typeface);
            description.setTypeface(typeface);
            downloadButton.setTypeface(typeface);
            removeButton.setTypeface(typeface);
            minVersionName.setTypeface(typeface);

            // Default state before the status switch: no progress bar, no remove button, and the
            // download button shown.
            progressBar.setVisibility(View.GONE);
            removeButton.setVisibility(View.GONE);
            downloadButton.setVisibility(View.VISIBLE);

            name.setTextColor(getResources().getColor(R.color.deep_gray));
            description.setTextColor(getResources().getColor(R.color.dark_gray));
            // Set for every status, then replaced by the active label when the item is Active.
            minVersionName.setText(getString(R.string.plugin_min_version,item.minVersionName));


            // For example, an Active item with fileVersion 3 and currentfileVersion 2 shows a
            // green update button plus a remove button; with both at 3 only remove is shown. A
            // Downloading item at progress 0 shows an indeterminate bar and a red cancel button.
            switch (item.status) {
                case NotActive:
                    applyButtonStyle(downloadButton,R.string.plugin_download,R.color.validatation_green);
                    minVersionName.setVisibility(View.VISIBLE);
                    break;
                case Downloading:
                    minVersionName.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    if (item.progress > 0) {
                        progressBar.setIndeterminate(false);
                        progressBar.setProgress(item.progress);
                    } else {
                        progressBar.setIndeterminate(true);
                    }

                    applyButtonStyle(downloadButton,R.string.cancel,R.color.validatation_red);
                    break;
                case Active:
                    if (item.fileVersion > item.currentfileVersion) {
                        applyButtonStyle(downloadButton,R.string.plugin_update,R.color.validatation_green);
                    } else {
                        downloadButton.setVisibility(View.GONE);
                    }

                    minVersionName.setText(R.string.app_active);
                    minVersionName.setVisibility(View.VISIBLE);

                    removeButton.setVisibility(View.VISIBLE);
                    applyButtonStyle(removeButton,R.string.plugin_remove,R.color.validatation_red);

                    break;
            }

            // Removal asks for confirmation first; the negative button only dismisses the dialog.
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View ci) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(PluginManagerActivity.this);
                    builder.setTitle(R.string.warning);

                    builder.setMessage(R.string.are_you_sure_to_delete);
                    builder.setPositiveButton(R.string.plugin_remove, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,int selected) {
                            dialog.dismiss();
                            // After PluginManager.removeActivePlugin, the item is reset to the
                            // never-downloaded state: progress 0, NotActive and no current file
                            // version.
                            PluginManager.removeActivePlugin(PluginManagerActivity.this, item.id);
                            item.progress = 0;
                            item.status = PluginItem.PluginStatus.NotActive;
                            item.currentfileVersion = null;

                            // This row's views are updated directly, without notifyDataSetChanged,
                            // to match what getView draws for a NotActive item.
                            removeButton.setVisibility(View.GONE);
                            downloadButton.setVisibility(View.VISIBLE);

                            minVersionName.setText(context.getString(R.string.plugin_min_version,item.minVersionName));
                            minVersionName.setVisibility(View.VISIBLE);

                            applyButtonStyle(downloadButton,R.string.plugin_download,R.color.validatation_green);
                        }
                    });

                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,int selected) {
                            dialog.dismiss();
                        }
                    });

                    // The typeface is applied after show(), because AlertDialog.getButton returns
                    // the buttons only once the dialog has been created.
                    AlertDialog dialog = builder.show();
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(typeface);
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTypeface(typeface);

                }
            });

            // One button serves download, update and cancel, depending on the item's status when
            // it is pressed.
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both bounds are inclusive: with minVersionCode 10 and maxVersionCode 20, app
                    // version codes 10 through 20 may proceed, while 9 or 21 get the app-update
                    // dialog instead.
                    if (PluginManager.getAppVersionCode(context) >= item.minVersionCode &&
                            PluginManager.getAppVersionCode(context) <= item.maxVersionCode) {
                        // A Downloading item means this press is a cancel. The item goes
                        // NotActive, DownloadService.addDownload and
                        // PluginManager.removeActivePlugin are called with its id, and all rows
                        // are redrawn.
                        if (item.status == PluginItem.PluginStatus.Downloading) {
                            item.status = PluginItem.PluginStatus.NotActive;
                            DownloadService.addDownload(item.id);
                            PluginManager.removeActivePlugin(PluginManagerActivity.this,item.id);

                            adapter.notifyDataSetChanged();
                        } else {
                            // Starting requires AppHelper.isOnline to report a connection;
                            // otherwise only a short toast is shown and the item is left
                            // unchanged.
                            if (AppHelper.isOnline(PluginManagerActivity.this)) {
                                // The plugin is registered with PluginManager.pendingVersion
                                // before the service starts; the receiver's finish case later sets
                                // currentfileVersion in memory.
                                PluginManager.addActivePlugin(PluginManagerActivity.this,item.id, PluginManager.pendingVersion);
                                item.status = PluginItem.PluginStatus.Downloading;
                                item.progress = 0;
                                // The row switches to its Downloading look at once, without
                                // waiting for the first progress broadcast.
                                applyButtonStyle(downloadButton,R.string.cancel,R.color.validatation_red);
                                minVersionName.setVisibility(View.GONE);
                                progressBar.setVisibility(View.VISIBLE);
                                progressBar.setIndeterminate(true);

                                // removeDownload is called for this id before the service is
                                // started. The intent carries the id, the item's fileName as the
                                // url extra, its kind and the target fileVersion.
                                DownloadService.removeDownload(item.id);
                                Intent intent = new Intent(context,DownloadService.class);
                                intent.putExtra("id", item.id);
                                intent.putExtra("url",item.fileName);
                                intent.putExtra("kind",item.kind);
                                intent.putExtra("version",item.fileVersion);

                                context.startService(intent);
                                adapter.notifyDataSetChanged();
                            } else {
                                Toast.makeText(getBaseContext(), "\u062f\u0633\u062a\u0631\u0633\u06cc \u0628\u0647 \u0633\u0631\u0648\u0631 \u062f\u0631 \u0627\u06cc\u0646 \u0644\u062d\u0638\u0647 \u0628\u0631\u0627\u06cc \u062f\u0631\u06cc\u0627\u0641\u062a \u0627\u0641\u0632\u0648\u0646\u0647 \u0645\u0645\u06a9\u0646 \u0646\u06cc\u0633\u062a.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        // Outside the supported app range, a dialog offers an app update. Its
                        // positive button opens this package's details page, but only when the
                        // store package named in the intent is installed; otherwise it just closes
                        // the dialog.
                        AlertDialog.Builder builder = new AlertDialog.Builder(PluginManagerActivity.this);
                        builder.setTitle(R.string.warning);

                        builder.setMessage(R.string.plugin_app_update_request);
                        builder.setPositiveButton(R.string.update_app, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,int selected) {
                                dialog.dismiss();
                                if (AppHelper.isPackageInstalled(context,"com.farsitel.bazaar")) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse("bazaar://details?id=" + getPackageName()));
                                    intent.setPackage("com.farsitel.bazaar");
                                    startActivity(intent);
                                }
                            }
                        });

                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,int selected) {
                                dialog.dismiss();
                            }
                        });

                        AlertDialog dialog = builder.show();
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(typeface);
                        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTypeface(typeface);
                    }
                }
            });

            name.setText(item.name);
            description.setText(item.description);

            return convertView;
        }

        /**
         * Sets the label and text color, then tints the button's current background drawable with
         * the same color. SRC_ATOP keeps the drawable's shape and alpha while replacing its color.
         */
        private void applyButtonStyle(Button button,int text,int color) {
            button.setText(text);
            button.setTextColor(getResources().getColor(color));
            Drawable bgDrawable = button.getBackground();
            bgDrawable.setColorFilter(getResources().getColor(color), PorterDuff.Mode.SRC_ATOP);
        }
    }
}
