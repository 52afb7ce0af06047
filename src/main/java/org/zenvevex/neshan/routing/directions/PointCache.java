/*
 * Holds one map point, such as a search result, and converts it to and from a JSON string. A point
 * is filled either from a POINode by the second constructor or from JSON by parseJson. toJson
 * writes the id, title, detail, icon, road flag, coordinates and layer name. storageId and
 * distance are not part of the JSON, so a point read back by parseJson has storageId 0 and
 * distance -1.
 */
package org.zenvevex.neshan.routing.directions;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.neshan.map.nodes.POINode;

public class PointCache {

    /**
     * Title and detail start as empty strings, so a point parsed from JSON without a detail key
     * keeps an empty detail rather than null.
     */
    private String title = "";
    private String detail = "";
    private String icon;
    private boolean isRoad;
    private double x;
    private double y;
    private int id;
    /**
     * Stays -1 until setDistance is called; neither constructor nor parseJson sets it.
     */
    private double distance = -1;

    private long storageId;
    private String layerName;
    private boolean favorite;

    public PointCache() {
    }

    /**
     * Copies name, description, position, icon name, layer title and street-result flag from the
     * node; storageId, favorite and distance keep their defaults.
     */
    public PointCache(POINode poNode) {
        this.setId(poNode.getId());
        this.setTitle(poNode.getName());
        this.setDetail(poNode.getDescription());
        this.setX(poNode.getPosition().getX());
        this.setY(poNode.getPosition().getY());
        this.setIcon(poNode.getIconName());
        this.setLayerName(poNode.getLayerTitle());
        this.setRoad(poNode.isStreetResult());
    }

    /**
     * Codes -1 to 4 each pick their own name; any other code keeps the initial street value, so
     * setRoadType(7) and setRoadType(3) both give street.
     */
    private String roadTypeName(int type) {

        String roadName = "street";

        switch (type) {
            case -1:
                roadName = "area";
                break;
            case 0:
                roadName = "square";
                break;
            case 1:
                roadName = "highway";
                break;
            case 2:
                roadName = "boulevard";
                break;
            case 3:
                roadName = "street";
                break;
            case 4:
                roadName = "alley";
                break;
        }

        return roadName;
    }

    /**
     * The keys written here are the ones parseJson reads back. Under org.json put semantics a null
     * value removes the key, so a point whose icon is null yields JSON without icon, which
     * parseJson then rejects because it reads icon with getString.
     */
    public String toJson() throws JSONException {

        JSONObject json = new JSONObject();

        json.put("id", getId());
        json.put("title", getTitle());
        json.put("detail", getDetail());
        json.put("icon", getIcon());
        json.put("isRoad", isRoad());
        json.put("x", getX());
        json.put("y", getY());
        json.put("layer_name", getLayerName());

        return json.toString();
    }

    /**
     * Builds and returns a new point without touching this one, so it can be called on any
     * instance. id, title, icon, isRoad, x and y are required and a missing one throws
     * JSONException; detail and layer_name are optional.
     */
    public PointCache parseJson(String jsonString) throws JSONException {

        JSONObject json = new JSONObject(jsonString);

        PointCache pointCache = new PointCache();

        pointCache.setId(json.getInt("id"));
        pointCache.setTitle(json.getString("title"));
        if (json.has("detail"))
            pointCache.setDetail(json.getString("detail"));
        pointCache.setIcon(json.getString("icon"));
        pointCache.setRoad(json.getBoolean("isRoad"));
        pointCache.setX(json.getDouble("x"));
        pointCache.setY(json.getDouble("y"));
        if (json.has("layer_name"))
            pointCache.setLayerName(json.getString("layer_name"));

        return pointCache;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * Overwrites any icon set earlier with the name chosen by roadTypeName, e.g. type 0 gives
     * square.
     */
    public void setRoadType(int type) {
        this.icon = this.roadTypeName(type);
    }

    public boolean isRoad() {
        return isRoad;
    }

    public void setRoad(boolean road) {
        isRoad = road;
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public long getStorageId() {
        return storageId;
    }

    public void setStorageId(long storageId) {
        this.storageId = storageId;
    }

    public String getLayerName() {
        return layerName;
    }

    public void setLayerName(String layerName) {
        this.layerName = layerName;
    }

    /**
     * Marks the point as a favourite. The flag is not written by toJson.
     */
    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    @Override
    public String toString() {
        return "PointCache{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", detail='" + detail + '\'' +
                ", icon='" + icon + '\'' +
                ", isRoad=" + isRoad +
                ", x=" + x +
                ", y=" + y +
                ", storageID=" + storageId +
                ", layerName='" + layerName + '\'' +
                ", distance=" + distance +
                '}';
    }
}
