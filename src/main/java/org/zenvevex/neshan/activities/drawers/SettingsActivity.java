/*
 * Presents a settings screen whose switches and four refresh-time choices mirror values in the
 * private "SETTINGS" shared-preferences file, and offers static getters so other code can read the
 * same values. onCreate hands everything to setupViews. setupViews inflates the layout, applies
 * the asset font and configures the toolbar. It then sets each control from its stored value
 * before attaching the listener that writes it back, so loading never triggers a save. The
 * over-zoom setting alone goes through a confirmation dialog and sets RESULT_OK when saved, and a
 * debug entry is revealed only when the launching intent carries a true "show_debug" extra.
 */
package org.zenvevex.neshan.activities.drawers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.zenvevex.neshan.helper.MapLayers;
import org.zenvevex.neshan.helpers.ActivityNavigator;
import org.zenvevex.neshan.helpers.TrafficSettings;
import org.zenvevex.neshan.model.gson.map.MapItem;
import org.zenvevex.neshan.traffic.shiraz.R;

public class SettingsActivity extends AppCompatActivity {


    /**
     * Held as fields so each choice's listener can reach the others: selecting one unchecks the
     * other three and stores its own value, as wired in setupViews.
     */
    private RadioButton timeRadioButton1;
    private RadioButton timeRadioButton2;
    private RadioButton timeRadioButton3;
    private RadioButton timeRadioButton4;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All view lookup, stored-value loading and listener wiring happen here, once per activity
        // creation.
        setupViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the toolbar's up arrow, enabled in setupViews, is handled here; it takes the same
        // path as the system back key, including the fade transition.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed so the fade replaces the default exit animation of the
        // finishing activity; the up arrow reaches this same path.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }


    private void setupViews() {
        // Loaded from the asset path named in resources and shared by every label, every switch,
        // the toolbar title and the over-zoom dialog buttons.
        Typeface tf = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font_path));
        setContentView(R.layout.activity_settings);
        //Initialize UI elements
        TextView UITitle = (TextView) findViewById(R.id.UITitleTextView);
        SwitchCompat zoomSwitch = (SwitchCompat) findViewById(R.id.zoomSwitch);
        SwitchCompat serverConnectedSwitch = (SwitchCompat) findViewById(R.id.serverConnectedSwitch);
        SwitchCompat layersDisplaySwitch = (SwitchCompat) findViewById(R.id.layersDisplaySwitch);
        SwitchCompat myLocationSwitch = (SwitchCompat) findViewById(R.id.myLocationSwitch);
        SwitchCompat nearShakeSwitch = (SwitchCompat) findViewById(R.id.nearShakeSwitch);
        SwitchCompat overZoomSwitch = (SwitchCompat) findViewById(R.id.overZoomSwitch);

        TextView specialTitle = (TextView) findViewById(R.id.specialTitleTextView);
        TextView updateTitle = (TextView) findViewById(R.id.updateTitleTextView);

        TextView timeTextView1 = (TextView) findViewById(R.id.timeTextView1);
        timeRadioButton1 = (RadioButton) findViewById(R.id.timeRadioButton1);

        TextView timeTextView2 = (TextView) findViewById(R.id.timeTextView2);
        timeRadioButton2 = (RadioButton) findViewById(R.id.timeRadioButton2);

        TextView timeTextView3 = (TextView) findViewById(R.id.timeTextView3);
        timeRadioButton3 = (RadioButton) findViewById(R.id.timeRadioButton3);

        TextView timeTextView4 = (TextView) findViewById(R.id.timeTextView4);
        timeRadioButton4 = (RadioButton) findViewById(R.id.timeRadioButton4);

        UITitle.setTypeface(tf);
        specialTitle.setTypeface(tf);
        updateTitle.setTypeface(tf);

        timeTextView1.setTypeface(tf);
        timeTextView2.setTypeface(tf);


        timeTextView3.setTypeface(tf);

        timeTextView4.setTypeface(tf);


        zoomSwitch.setTypeface(tf);
        serverConnectedSwitch.setTypeface(tf);
        layersDisplaySwitch.setTypeface(tf);
        nearShakeSwitch.setTypeface(tf);
        myLocationSwitch.setTypeface(tf);
        overZoomSwitch.setTypeface(tf);

        //Toolbar Initialization
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The title is set before the reflective lookup below reads the toolbar's title view.
        toolbar.setTitle(R.string.settings);
        setSupportActionBar(toolbar);
        // Enables the up arrow whose clicks arrive in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The title view is reached through the toolbar's private mTitleTextView field by
        // reflection; if the field is missing or unreadable, the exception is only printed and the
        // title keeps its default font and size.
        try {
            Field titleField = toolbar.getClass().getDeclaredField("mTitleTextView");
            titleField.setAccessible(true);
            TextView titleTextView = (TextView) titleField.get(toolbar);
            titleTextView.setTypeface(tf);
            // The size comes from an integer resource and, with the single-argument setTextSize,
            // is read as scaled pixels.
            titleTextView.setTextSize(getResources().getInteger(R.integer.action_title));

        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }


        // Each switch is set from its stored value before any listener is attached below, so these
        // setChecked calls do not write the preferences back.
        final Context context = this;
        zoomSwitch.setChecked(getZoom(context));
        serverConnectedSwitch.setChecked(getServerConnectivity(context));
        layersDisplaySwitch.setChecked(getLayerDisplay(context));
        nearShakeSwitch.setChecked(getNearShake(context));
        myLocationSwitch.setChecked(getRoutingFromMyLocation(context));
        overZoomSwitch.setChecked(getMapOverZoom(context));

        MapItem item = MapLayers.getDefaultItem(this);

        // The over-zoom switch is shown only when the default map item's over-zoom level is
        // non-zero and differs from its max zoom; for example overZoom 18 with maxZoom 16 shows
        // it, while overZoom 0, or overZoom equal to maxZoom, hides it.
        if (item.overZoom != item.maxZoom && item.overZoom != 0) {
            overZoomSwitch.setVisibility(View.VISIBLE);
        } else {
            overZoomSwitch.setVisibility(View.GONE);
        }

        // The near-shake switch is made visible whatever its layout default.
        nearShakeSwitch.setVisibility(View.VISIBLE);

        // Each plain switch saves straight to its preference key on every change; apply() updates
        // the in-memory preferences at once and writes to disk in the background.
        zoomSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveZoom(SettingsActivity.this, isChecked);
            }
        });
        serverConnectedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveServerConnectivity(SettingsActivity.this, isChecked);
            }
        });

        layersDisplaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveLayerDisplay(SettingsActivity.this, isChecked);
            }
        });

        nearShakeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveNearShake(SettingsActivity.this, isChecked);
            }
        });


        myLocationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveRoutingFromMyLocation(SettingsActivity.this, isChecked);
            }
        });

        // A click listener is used here rather than a change listener: the switch has already
        // toggled when onClick runs, which lets the code undo an on-toggle until the user
        // confirms, while turning it off is saved at once.
        overZoomSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning on: the switch is put back to off first, so it shows on only after the
                // positive answer; answering no leaves the switch off and the stored value
                // unchanged.
                if (overZoomSwitch.isChecked()) {
                    overZoomSwitch.setChecked(false);
                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                    builder.setMessage(
                            "با فعال سازی این تنظیم نقشه با جزئیات بیشتری و با سطوح پایین‌تر به شما نشان داده می‌شود. " +
                                    "دقت کنید که این اطلاعات از سرور اینترنتی پروژه دریافت شده و جهت استفاده‌های بعدی بر روی دستگاه شما ذخیره می‌شود. " +
                                    "آیا دوست دارید که این قابلیت فعال شود؟");
                    builder.setPositiveButton("بله", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Saved before re-checking; since this switch has no change listener,
                            // setChecked(true) only updates the display. RESULT_OK is set whenever
                            // the over-zoom value is saved, in either direction.
                            saveMapOverZoom(SettingsActivity.this, true);
                            setResult(RESULT_OK);
                            overZoomSwitch.setChecked(true);
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton("خیر", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    // Fonts are applied to the buttons after show(), because getButton returns
                    // them only once the dialog has been created.
                    final AlertDialog showDialog = builder.show();
                    showDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(tf);
                    showDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(tf);
                } else {
                    // Turning off needs no confirmation.
                    saveMapOverZoom(SettingsActivity.this, false);
                    setResult(RESULT_OK);
                }
            }
        });

        //////////////////////////////////// trafficswitch ///////////////////////////////////////


        switch (TrafficSettings.getTrafficRefreshTime(this)) {
            // Maps the stored refresh time to its choice: 0 selects the fourth button, 2 the
            // first, 5 the second and 10 the third; any other value leaves all four unchecked.
            // This runs before the listeners exist, so nothing is saved again.
            case 0:
                timeRadioButton4.setChecked(true);
                break;
            case 2:
                timeRadioButton1.setChecked(true);
                break;
            case 5:
                timeRadioButton2.setChecked(true);
                break;
            case 10:
                timeRadioButton3.setChecked(true);
                break;
            default:
                break;
        }


        // Each of these listeners acts only on becoming checked. It unchecks the other three,
        // whose own listeners then see isChecked false and do nothing, and it stores this choice's
        // value, here 2.
        timeRadioButton1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    timeRadioButton2.setChecked(false);
                    timeRadioButton3.setChecked(false);
                    timeRadioButton4.setChecked(false);
                    saveTrafficRefreshTime(SettingsActivity.this, 2);
                }

            }
        });

        // Stores 5 for the second choice.
        timeRadioButton2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    timeRadioButton1.setChecked(false);
                    timeRadioButton3.setChecked(false);
                    timeRadioButton4.setChecked(false);
                    saveTrafficRefreshTime(SettingsActivity.this, 5);
                }

            }
        });

        // Stores 10 for the third choice.
        timeRadioButton3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    timeRadioButton2.setChecked(false);
                    timeRadioButton1.setChecked(false);
                    timeRadioButton4.setChecked(false);
                    saveTrafficRefreshTime(SettingsActivity.this, 10);
                }

            }
        });

        // Stores 0 for the fourth choice, the value the loading switch above maps back to this
        // button.
        timeRadioButton4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    timeRadioButton2.setChecked(false);
                    timeRadioButton3.setChecked(false);
                    timeRadioButton1.setChecked(false);
                    saveTrafficRefreshTime(SettingsActivity.this, 0);
                }

            }
        });


        // Runs last, after all settings controls are wired.
        showDebugOption();

    }

    private void showDebugOption() {
        Bundle extras = getIntent().getExtras();
        // The debug area and its click handler are set up only when the launching intent passes
        // show_debug as true; otherwise the layout's own visibility is left as it is.
        if (extras.getBoolean("show_debug", false)) {
            findViewById(R.id.debug_layout).setVisibility(View.VISIBLE);

            findViewById(R.id.showDebug).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityNavigator.openDebug(SettingsActivity.this);
                }
            });
        }
    }

    /**
     * Save Zoom preference in app
     *
     * @param context
     * @param zoom true means this option enabled
     */
    private static void saveZoom(Context context, boolean zoom) {
        // Every preference in this class lives in the same private "SETTINGS" file, so keys must
        // stay distinct across all the setters and getters.
        SharedPreferences prefs = context.getSharedPreferences("SETTINGS", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("ZOOM", zoom);
        editor.apply();
    }

    /**
     * Load Zoom preference from app
     *
     * @param context
     * @return Zoom preference (true or false) //// default: false ////
     */
    public static boolean getZoom(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("SETTINGS", MODE_PRIVATE);
        boolean zoom = prefs.getBoolean("ZOOM", false);
        return zoom;
    }

    /**
     * Save ServerConnectivity preference in app
     *
     * @param context
     * @param serverConnectivity true means this option enabled
     */
    private static void saveServerConnectivity(Context context, boolean serverConnectivity) {
        SharedPreferences prefs = context.getSharedPreferences("SETTINGS", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("SERVER_CONNECTIVITY", serverConnectivity);
        editor.apply();
    }

    /**
     * Load ServerConnectivity preference from app
     *
     * @param context
     * @return ServerConnectivity preference (true or false) //// default: true ////
     */
    public static boolean getServerConnectivity(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("SETTINGS", MODE_PRIVATE);
        boolean serverConnectivity = prefs.getBoolean("SERVER_CONNECTIVITY", true);
        return serverConnectivity;
    }

    /**
     * Written by the my-location switch; getRoutingFromMyLocation reads it back with a true
     * default.
     */
    private static void saveRoutingFromMyLocation(Context context, boolean routingFromMyLocation) {
        SharedPreferences prefs = context.getSharedPreferences("SETTINGS", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("ROUTING_FROM_MY_LOCATION", routingFromMyLocation);
        editor.apply();
    }

    /**
     * Written by the layers switch; getLayerDisplay reads it back with a false default.
     */
    private static void saveLayerDisplay(Context context, boolean layerDisplay) {
        SharedPreferences prefs = context.getSharedPreferences("SETTINGS", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("LAYER_DISPLAY", layerDisplay);
        editor.apply();
    }

    /**
     * Written by the near-shake switch; getNearShake reads it back with a false default.
     */
    private static void saveNearShake(Context context, boolean nearShakeDisplay) {
        SharedPreferences prefs = context.getSharedPreferences("SETTINGS", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("NEAR_SHAKE", nearShakeDisplay);
        editor.apply();
    }

    /**
     * Called only from the over-zoom click handler, with true after the positive answer and false
     * on turning the switch off.
     */
    private static void saveMapOverZoom(Context context, boolean mapOverZoom) {
        SharedPreferences prefs = context.getSharedPreferences("SETTINGS", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("MAP_OVER_ZOOM", mapOverZoom);
        editor.apply();
    }

    /**
     * Unlike most getters here, any exception while reading is printed and swallowed, so callers
     * get false instead of a crash.
     */
    public static boolean getLayerDisplay(Context context) {
        boolean layerDisplay = false;
        try {
            SharedPreferences prefs = context.getSharedPreferences("SETTINGS", MODE_PRIVATE);
            layerDisplay = prefs.getBoolean("LAYER_DISPLAY", false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return layerDisplay;
    }

    /**
     * Same fallback as getLayerDisplay: any exception while reading yields false.
     */
    public static boolean getNearShake(Context context) {
        boolean nearShakeDisplay = false;
        try {
            SharedPreferences prefs = context.getSharedPreferences("SETTINGS", MODE_PRIVATE);
            nearShakeDisplay = prefs.getBoolean("NEAR_SHAKE", false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return nearShakeDisplay;
    }

    /**
     * The stored value reads true until the switch stores false.
     */
    public static boolean getRoutingFromMyLocation(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("SETTINGS", MODE_PRIVATE);
        boolean logEnabled = prefs.getBoolean("ROUTING_FROM_MY_LOCATION", true);
        return logEnabled;
    }

    /**
     * Reads false until the confirmed dialog path stores true.
     */
    public static boolean getMapOverZoom(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("SETTINGS", MODE_PRIVATE);
        boolean logEnabled = prefs.getBoolean("MAP_OVER_ZOOM", false);
        return logEnabled;
    }


    /**
     * Stored as an int under TRAFFIC_REFRESH_TIME; the radio listeners pass only 0, 2, 5 or 10.
     */
    private static void saveTrafficRefreshTime(Context context, int time) {
        SharedPreferences prefs = context.getSharedPreferences("SETTINGS", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("TRAFFIC_REFRESH_TIME", time);
        editor.apply();
    }

}
