/*
 * Runs one route search between two map positions and hands the parsed routes to a RouteCallback.
 * findRoute shows a progress dialog, then sends the request to the online API or, for bus routing
 * with plugin 0 active, to an offline bus finder on a background thread. Both paths store the raw
 * response under "LAST_ROUTES_JSON" and pass it to handleResponse, which checks the "res" envelope
 * and picks the RouteParser method by the saved "routing_type". The cancelled flag, set by the
 * dialog's Cancel button, makes results that arrive afterwards be ignored.
 */
package org.zenvevex.neshan.routing.route;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.helpers.AppHelper;
import org.zenvevex.neshan.odmatrix.OdMatrixStorage;
import org.zenvevex.neshan.routing.offline.bus.BusRouteFinder;
import org.zenvevex.neshan.tools.c.ApiClient;
import org.zenvevex.neshan.tools.plugins.PluginManager;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex.neshan.widget.RoutingOptionsPopup;
import org.zenvevex7.core.MapPos;
import org.zenvevex7.projections.Projection;

public class RouteRequester {
    private final FragmentActivity host;
    /**
     * Set by the dialog's Cancel button and read by both the online and offline result handlers to
     * drop late results.
     */
    private boolean cancelled = false;

    public RouteRequester(FragmentActivity host) {
        this.host = host;
    }

    public void findRoute(MapPos p1, MapPos p2, RouteCallback callback) {

        final ProgressDialog dialog = new ProgressDialog(host);
        dialog.setTitle(host.getString(R.string.calculating_route_title));
        dialog.setMessage(host.getString(R.string.calculating_route_message));
        // Back press and outside touches cannot close the dialog, so the Cancel button is the
        // user's only way out while the request runs.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, host.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelled = true;
                dialog.dismiss();
            }
        });

        dialog.show();

        // With the empty default no known type matches, so buildParams adds no method and
        // handleResponse parses no routes.
        final String routingType = host.getSharedPreferences("NESHAN", Context.MODE_PRIVATE).getString("routing_type", "");

        OdMatrixStorage.getInstance(host);

        // Only bus routing with plugin 0 active goes offline; every other type, and bus without
        // the plugin, uses the online API.
        if (!(routingType.equals("ROUTING_TYPE_BUS") && PluginManager.isPluginActive(host, 0))) {
            requestOnline(p1, p2, routingType, callback, dialog);
        } else {
            requestOffline(p1, p2, routingType, callback, dialog);
        }
    }

    private void requestOnline(MapPos p1, MapPos p2, final String routingType, final RouteCallback callback, final ProgressDialog dialog) {
        ApiClient.requestOnActivity(host, buildParams(p1, p2, routingType), new ApiClient.SuccessCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject object) {
                // The Cancel button has already dismissed the dialog, so a cancelled request
                // returns without touching it.
                if (cancelled)
                    return;
                dialog.dismiss();
                // The raw response is saved before parsing, so it is kept even when parsing later
                // fails.
                SharedPreferences.Editor editor = host.getSharedPreferences("NESHAN", Context.MODE_PRIVATE).edit();
                editor.putString("LAST_ROUTES_JSON", object.toString());
                editor.apply();
                handleResponse(object, routingType, callback);
            }
        }, new ApiClient.ErrorCallback() {
            @Override
            public void onError(Exception e) {
                if (cancelled)
                    return;
                dialog.dismiss();
                Log.e("json", "" + e.toString());

                callback.onError();
            }
        });
    }

    private void requestOffline(MapPos p1, MapPos p2, final String routingType, final RouteCallback callback, final ProgressDialog dialog) {
        // Projection to WGS84 happens on the calling thread; only routing and serialization run on
        // the new thread.
        Projection projection = MapView.projection;
        final MapPos from = projection.toWgs84(p1);
        final MapPos to = projection.toWgs84(p2);

        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList response = null;
                JSONObject json = null;
                try {
                    BusRouteFinder finder = new BusRouteFinder(host);
                    // startRouting receives latitude (Y) before longitude (X) for each point, the
                    // reverse of the lng/lat order used in buildParams.
                    response = finder.startRouting(from.getY(), from.getX(), to.getY(), to.getX());
                    ObjectMapper mapper = new ObjectMapper();

                    // Wrap the offline result in the same envelope the online service returns
                    String jsonStr = "{\"res\":{\"data\":" + mapper.writeValueAsString(response) + " , \"error\":0}}";
                    json = new JSONObject(jsonStr);
                    SharedPreferences.Editor editor = host.getSharedPreferences("NESHAN", Context.MODE_PRIVATE).edit();
                    editor.putString("LAST_ROUTES_JSON", jsonStr);
                    editor.apply();

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // json stays null if routing, serialization or JSON parsing threw, which the
                // UI-thread block turns into callback.onError.
                final JSONObject object = json;

                // The dialog and callback are touched on the UI thread; on this path the dialog is
                // dismissed before the cancelled check.
                host.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        if (cancelled)
                            return;

                        if (object != null)
                            handleResponse(object, routingType, callback);
                        else
                            callback.onError();
                    }
                });
            }
        }).start();

    }

    private void handleResponse(JSONObject object, String routingType, RouteCallback callback) {
        try {
            // Online and offline responses share the envelope {"res":{"data":...,"error":...}}; a
            // missing "res" or "error" falls to the outer catch and shows the generic toast.
            int error = object.getJSONObject("res").getInt("error");
            if (error == 0) {
                List<List<RouteSegment>> routes = null;

                // A routing type outside these four cases leaves routes null.
                switch (routingType) {
                    case "ROUTING_TYPE_BUS":
                        routes = RouteParser.parseBus(host, object.getJSONObject("res").getJSONArray("data"));
                        break;

                    case "ROUTING_TYPE_CAR":
                        routes = RouteParser.parseCar(host, object.getJSONObject("res").getJSONArray("data"));
                        break;

                    case "ROUTING_TYPE_TAXI":
                        routes = RouteParser.parseTaxi(host, object.getJSONObject("res").getJSONArray("data"));
                        break;

                    case "ROUTING_TYPE_BIKE":
                        routes = RouteParser.parseBike(host, object.getJSONObject("res").getJSONArray("data"));
                        break;
                }

                // Null or empty routes only show a toast; neither callback method is called here,
                // nor on the error branches below.
                if (routes == null || routes.size() == 0) {
                    Toast.makeText(host, R.string.error_in_routing, Toast.LENGTH_SHORT).show();
                } else {
                    callback.onRoutesReady(routes);
                }
            } else {
                String message;
                try {
                    // A non-zero error shows the text of the first entry of "res.message", falling
                    // back to the generic toast when that structure is absent.
                    message = object.getJSONObject("res").getJSONArray("message").getJSONObject(0).getString("text");
                    Toast.makeText(host, message, Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(host, R.string.error_in_routing, Toast.LENGTH_SHORT).show();
                }
            }
        } catch (JSONException e) {
            Toast.makeText(host, R.string.error_in_routing, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    private Map<String, String> buildParams(MapPos p1, MapPos p2, String routingType) {
        Map<String, String> params = new HashMap<>();

        Projection projection = MapView.projection;

        // The server gets WGS84 coordinates under bracketed keys, longitude as X and latitude as
        // Y; each point is projected once per key.
        params.put("p1[lng]", String.valueOf(projection.toWgs84(p1).getX()));
        params.put("p1[lat]", String.valueOf(projection.toWgs84(p1).getY()));
        params.put("p2[lng]", String.valueOf(projection.toWgs84(p2).getX()));
        params.put("p2[lat]", String.valueOf(projection.toWgs84(p2).getY()));

        params.put("uuid", AppHelper.getLoginToken(host));
        // "res" matches the envelope key that handleResponse reads the result from.
        params.put("resName", "res");


        switch (routingType) {
            case "ROUTING_TYPE_CAR":
                params.put("method", "getCarRoute");
                addOptions(R.array.car_options, R.array.car_options_defaults, params);
                break;

            case "ROUTING_TYPE_TAXI":
                params.put("method", "getTaxiRoute");
                addOptions(R.array.taxi_options, R.array.taxi_options_defaults, params);
                break;

            case "ROUTING_TYPE_BIKE":
                params.put("method", "getBicycleRoute");
                addOptions(R.array.bike_options, R.array.bike_options_defaults, params);
                break;

            case "ROUTING_TYPE_BUS":
                params.put("method", "getBusRoute");
                addOptions(R.array.bus_options, R.array.bus_options_defaults, params);
                break;
        }

        params.put("module", "NativeV4");

        return params;
    }

    /**
     * options and defaults are parallel resource arrays: the option named at index n is sent as
     * "1" or "0" from its saved value, falling back to the boolean at the same index in defaults,
     * or false if that index has none; an unsaved option whose default is true is sent as "1".
     */
    private void addOptions(int optionsRes, int defaultsRes, Map<String, String> params) {
        String[] options = host.getResources().getStringArray(optionsRes);
        TypedArray defaults = host.getResources().obtainTypedArray(defaultsRes);
        for (int n = 0; n < options.length; n++) {
            params.put(options[n], RoutingOptionsPopup.loadOption(host, options[n], defaults.getBoolean(n, false)) ? "1" : "0");
        }
        // The TypedArray is recycled once all defaults are read.
        defaults.recycle();
    }


    /**
     * onRoutesReady gets one segment list per route; onError covers request and offline failures
     * but not an error reported inside a successful response.
     */
    public interface RouteCallback {
        void onRoutesReady(List<List<RouteSegment>> routes);

        void onError();
    }
}
