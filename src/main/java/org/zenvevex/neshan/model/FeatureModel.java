/*
 * Maps one JSON object onto public fields, and turns a JSON array of such objects into a list;
 * PanoramaServerResult uses both. parse reads every key with the org.json getters, so a missing
 * key or a value of the wrong kind throws JSONException. That exception propagates out of parse
 * and out of parseList. parseList re-serializes each array element and hands the text to parse.
 * toString prints every field.
 */
package org.zenvevex.neshan.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeatureModel {
    public int altitude;
    public double angle;
    public double centerX;
    public double centerY;
    public int code;
    public double distance;
    public String guid;
    public int id;
    public int strokeDashValue;
    public String timeStamp;
    public String cd;

    public static FeatureModel parse(String resultString) throws JSONException {

        JSONObject jsonObject = new JSONObject(resultString);

        FeatureModel feature = new FeatureModel();

        feature.altitude = jsonObject.getInt("Altitude");
        feature.angle = jsonObject.getDouble("Angle");
        feature.centerX = jsonObject.getDouble("CenterX");
        feature.centerY = jsonObject.getDouble("CenterY");
        feature.code = jsonObject.getInt("Code");
        feature.distance = jsonObject.getDouble("Distance");
        feature.guid = jsonObject.getString("GUID");
        feature.id = jsonObject.getInt("ID");
        feature.strokeDashValue = jsonObject.getInt("StrokeDashValue");
        feature.timeStamp = jsonObject.getString("TStamp");
        feature.cd = jsonObject.getString("cd");

        return feature;
    }

    public static List<FeatureModel> parseList(String resultString) throws JSONException {

        JSONArray jsonArray = new JSONArray(resultString);
        List<FeatureModel> list = new ArrayList<>();

        // An empty array yields an empty list.
        for (int i = 0; i < jsonArray.length(); i++) {
            Object object = jsonArray.get(i);
            // String.valueOf on a JSONObject element gives its JSON text, which parse reads back;
            // an element that is not an object makes parse throw.
            list.add(FeatureModel.parse(String.valueOf(object)));
        }

        return list;
    }

    @Override
    public String toString() {
        return "FeatureModel{" +
                "Altitude=" + altitude +
                ", Angle=" + angle +
                ", CenterX=" + centerX +
                ", CenterY=" + centerY +
                ", Code=" + code +
                ", Distance=" + distance +
                ", GUID='" + guid + '\'' +
                ", ID=" + id +
                ", StrokeDashValue=" + strokeDashValue +
                ", TimeStamp='" + timeStamp + '\'' +
                ", CD='" + cd + '\'' + '}';
    }
}
