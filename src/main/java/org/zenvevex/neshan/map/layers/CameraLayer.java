package org.zenvevex.neshan.map.layers;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.map.android.view.MapView;
import org.zenvevex.map.overlay.BaseLayer;
import org.zenvevex.map.overlay.ElementClickListener;
import org.zenvevex.neshan.activities.MainActivity;
import org.zenvevex.neshan.helpers.AppHelper;
import org.zenvevex.neshan.tools.c.ApiClient;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex7.core.MapPos;
import org.zenvevex7.graphics.Bitmap;
import org.zenvevex7.styles.MarkerStyle;
import org.zenvevex7.styles.MarkerStyleBuilder;
import org.zenvevex7.utils.BitmapUtils;
import org.zenvevex7.vectorelements.Marker;
import org.zenvevex7.vectorelements.VectorElement;

/**
 * Layer to show active cameras on the map.
 * Each camera is displayed as a marker with camera icon.
 */
public class CameraLayer extends BaseLayer implements ElementClickListener {

  /**
   * Must be a MainActivity, because the click handler casts it to call showCamera.
   */
  private final Context context;
  private MarkerStyle markerStyle;

  public CameraLayer(Context context) {
    super(MapView.projection);
    this.context = context;

    // The style is built before loading, because every marker added from the response uses
    // markerStyle.
    createMarkerStyle();
    loadCameras();
  }

  /**
   * Load cameras from API and add them to the map
   */
  private void loadCameras() {
    // Markers are added only from the success callback. An error is just logged and leaves the
    // layer empty.
    Map<String, String> params = buildRequestParams();
    ApiClient.requestJson(
      params,
      new ApiClient.SuccessCallback<JSONObject>() {
        @Override
        public void onSuccess(JSONObject result) {
          parseCameras(result);
        }
      },
      new ApiClient.ErrorCallback() {
        @Override
        public void onError(Exception e) {
          Log.e("error", "" + e);
        }
      }
    );
  }

  /**
   * Parse the JSON response and create markers for each camera
   */
  private void parseCameras(JSONObject response) {
    try {
      // Expects {"res": {"data": [{x, y, id, title}, ...]}}. The "res" key matches the resName
      // request parameter.
      JSONObject resObject = response.getJSONObject("res");
      JSONArray dataArray = resObject.getJSONArray("data");

      // A missing or mistyped field stops parsing at that entry. Cameras added before it stay on
      // the layer.
      for (int i = 0; i < dataArray.length(); i++) {
        JSONObject cameraObj = dataArray.getJSONObject(i);
        double x = cameraObj.getDouble("x");
        double y = cameraObj.getDouble("y");
        int id = cameraObj.getInt("id");
        String title = cameraObj.getString("title");
        
        MapPos position = new MapPos(x, y);

        addCameraMarker(id, position, title);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Create the marker style for camera icon
   */
  private void createMarkerStyle() {
    MarkerStyleBuilder style = new MarkerStyleBuilder();
    Bitmap b = BitmapUtils.createBitmapFromAndroidBitmap(
      BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_camera)
    );
    style.setBitmap(b);
    style.setSize(30.0f);
    markerStyle = style.buildStyle();
  }

  /**
   * Add a camera marker to the layer
   * @param id The camera ID
   * @param position The camera position
   * @param title The camera title
   */
  private void addCameraMarker(int id, MapPos position, String title) {
    Marker marker = new Marker(position, markerStyle);
    // onElementClicked recognises camera markers by this tag. The id is stored as a string and
    // parsed back on click.
    marker.setMetaDataElement("__class_name", "CAMERA_LAYER");
    marker.setMetaDataElement("id", String.valueOf(id));
    marker.setMetaDataElement("title", title);
    add(marker);
  }

  /**
   * Build the request parameters for the API call
   * @return Map of request parameters
   */
  private Map<String, String> buildRequestParams() {
    Map<String, String> params = new HashMap<>();
    params.put("module", "NativeV4");
    params.put("method", "getActiveImage");
    params.put("resName", "res");
    // The uuid parameter carries the login token.
    params.put("uuid", AppHelper.getLoginToken(context));
    return params;
  }

  @Override
  public boolean onElementClicked(final VectorElement element) {
    // Returns false for any element not tagged as a camera marker.
    if ("CAMERA_LAYER".equals(element.getMetaDataElement("__class_name"))) {
      // Handle camera marker click
      ((MainActivity) context).runOnUiThread(new Runnable() {
        @Override
        public void run() {
          ((MainActivity) context).showCamera(
            Integer.parseInt(element.getMetaDataElement("id")),
            element.getMetaDataElement("title"),
            element.getGeometry().getCenterPos()
          );
        }
      });
      return true;
    }
    return false;
  }
}
