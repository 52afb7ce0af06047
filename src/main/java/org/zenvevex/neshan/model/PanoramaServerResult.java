/*
 * Parses a reply holding one main feature, a list of features and a provider name. The Feature and
 * Features values are read with getString and passed to FeatureModel as text. Any missing key or
 * malformed text throws JSONException.
 */
package org.zenvevex.neshan.model;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PanoramaServerResult {
    public FeatureModel feature;
    public List<FeatureModel> features;
    public String panoProvider;

    public static PanoramaServerResult parse(String resultString) throws JSONException {
        JSONObject jsonObject = new JSONObject(resultString);
        PanoramaServerResult model = new PanoramaServerResult();

        model.feature = FeatureModel.parse(jsonObject.getString("Feature"));
        model.features = FeatureModel.parseList(jsonObject.getString("Features"));
        model.panoProvider = jsonObject.getString("PanoProvider");

        return model;
    }

    @Override
    public String toString() {
        return "PanoramaServerResultModel{" +
                "feature=" + feature +
                ", features=" + features +
                ", panoProvider='" + panoProvider + '\'' +
                '}';
    }
}
