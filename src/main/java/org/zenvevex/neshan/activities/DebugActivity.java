/*
 * Builds a debug screen with one text view that lists the pack ids, two fixed version numbers and
 * every entry of the "NESHAN" shared preferences. A switch sets a static flag in LayerResources
 * that controls whether map layers show ids. A button copies the app database into a zip on
 * external storage. onCreate runs setupListeners before loadDebugInfo because the latter writes
 * into the debugView field the former assigns. On API 23 and above it then asks for the external
 * storage write permission.
 */
package org.zenvevex.neshan.activities;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import org.zenvevex.neshan.map.LayerResources;
import org.zenvevex.neshan.tools.api.ApiFactory;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex.neshan.zurich.packs.PackManager;

public class DebugActivity extends AppCompatActivity {

    private TextView debugView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);

        // Must run first, since it assigns debugView, which loadDebugInfo reads.
        setupListeners();
        loadDebugInfo();

        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Request code 1 identifies this request in the permission result callback.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        }
    }

    private void setupListeners() {
        // The same asset typeface, whose path comes from the font_path string, is applied to both
        // the switch and the debug text.
        Typeface ftTitr = Typeface.createFromAsset(getAssets(), this.getResources().getString(R.string.font_path));
        final SwitchCompat serverIdSwitch = (SwitchCompat) this.findViewById(R.id.serverIdSwitch);
        debugView = (TextView) this.findViewById(R.id.txtDebugView);

        serverIdSwitch.setTypeface(ftTitr);
        debugView.setTypeface(ftTitr);

        findViewById(R.id.btnBackupDb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Connection connection = null;
                Statement stmt = null;
                try {
                    // Each press opens its own connection and closes it in the finally block
                    // below.
                    connection = ApiFactory.openDatabase(DebugActivity.this);

                    File root = Environment.getExternalStorageDirectory();
                    stmt = connection.createStatement();
                    // For example, if the storage root is /storage/emulated/0, the command runs as
                    // Backup to '/storage/emulated/0/db-backup.zip'.
                    stmt.execute("Backup to '" + root + "/db-backup.zip'");

                } catch (SQLException e) {
                    // Failures are only printed to the log, and the user sees no message.
                    e.printStackTrace();
                } finally {
                    // Statement and connection are closed in separate try blocks, so an error
                    // while closing the statement still lets the connection close.
                    try {
                        if (stmt != null) stmt.close();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    try {
                        if (connection != null) connection.close();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }

            }
        });

        serverIdSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A static field, so the setting reaches every reader of LayerResources.showIds
                // and outlives this activity.
                LayerResources.showIds = isChecked;
            }
        });
    }

    private void loadDebugInfo() {
        PackManager pm = PackManager.getInstance(this);
        StringBuilder sb = new StringBuilder();
        // Each line has the form "key: value", for example "app version: 15".
        appendLine(sb, "user pack", pm.getUserId());
        appendLine(sb, "player pack", pm.getPlayerId());
        appendLine(sb, "app version", 15);
        appendLine(sb, "dbVersion", 308);
        // The empty value turns this into a header line, "shared Prefrences: ", above the
        // preference entries.
        appendLine(sb, "shared Prefrences", "");
        appendPreferences(sb);

        debugView.setText(sb);
    }

    private void appendPreferences(StringBuilder sb) {
        Map<String, ?> preferences = this.getSharedPreferences("NESHAN", Context.MODE_PRIVATE).getAll();
        // Entries appear in the map's iteration order, not sorted by key.
        for (Map.Entry<String, ?> entry : preferences.entrySet()) {
            // The stored routes JSON is too long to display
            if (!entry.getKey().equals("LAST_ROUTES_JSON"))
                appendLine(sb, entry.getKey(), entry.getValue().toString());
            else
                appendLine(sb, entry.getKey(), "striped json");

        }
    }

    private void appendLine(StringBuilder sb, String key, String value) {
        sb.append(key).append(": ").append(value).append('\n');
    }

    /**
     * Same format as the String overload, with the number written in decimal.
     */
    private void appendLine(StringBuilder sb, String key, int value) {
        sb.append(key).append(": ").append(value).append('\n');
    }
}
