/*
 * Models a map point that can be passed between Android components as a Parcel, checked against
 * the local database and drawn as a marker. Values come in through the public constructor and
 * setters, or through the Parcel constructor, which must read fields in exactly the order
 * writeToParcel writes them. The access checks isAvailable, canEdit, canValidate and hasGroupPeers
 * query the database through ApiFactory, opening a connection per query. They combine the layer's
 * ISGAMIFICATION flag with counts of points in this point's group. addToMap turns the point into a
 * marker, taking its icon from the layer resources or, for layer 20000, from the point's metadata
 * rows.
 */
package org.zenvevex.neshan.map.nodes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.zenvevex.map.util.BitmapConverter;
import org.zenvevex.neshan.map.LayerResources;
import org.zenvevex.neshan.tools.api.ApiFactory;
import org.zenvevex.neshan.zurich.session.UserProfile;
import org.zenvevex7.core.MapPos;
import org.zenvevex7.datasources.LocalVectorDataSource;
import org.zenvevex7.styles.MarkerStyleBuilder;
import org.zenvevex7.utils.BitmapUtils;
import org.zenvevex7.vectorelements.Marker;

public class POINode implements Parcelable {
    /**
     * Android rebuilds nodes from a Parcel through this field. createFromParcel hands the Parcel
     * to the protected constructor, so the read order is defined there.
     */
    public static final Creator<POINode> CREATOR = new Creator<POINode>() {
        @Override
        public POINode createFromParcel(Parcel source) {
            return createPoint(source);
        }

        @Override
        public POINode[] newArray(int size) {
            return newPointArray(size);
        }

        public POINode createPoint(Parcel source) {
            return new POINode(source);
        }

        public POINode[] newPointArray(int size) {
            return new POINode[size];
        }
    };
    private final int id;
    private final String name;
    private final String description;
    private MapPos position;
    private int type;
    private int layerId;
    private int styleId;
    private boolean active = true;
    private String iconName;
    private String label;
    private double weight = 0;
    private String address;
    /**
     * When set, isAvailable, and through it canValidate, return false; canEdit does not look at
     * it.
     */
    private boolean locked;
    private Bitmap bitmap;
    private String subtitle;
    private int priority;
    private boolean highlighted;
    private int rank;
    /**
     * Points sharing this value form a group. 0 means no group, and hasGroupPeers then answers
     * false without running a query.
     */
    private int groupId;
    private String tag;
    private float opacity = 0;
    /**
     * While false, addToMap draws nothing.
     */
    private boolean visible = true;
    private boolean selected = false;
    /**
     * Cache for hasGroupPeers: null until first computed, then the stored answer. It is written
     * into the Parcel as well, so a rebuilt node keeps the cached answer.
     */
    private Boolean groupPeers = null;
    private int zIndex = 1;
    private float scale;
    /**
     * The title of the point's layer, and whether the point is unconfirmed (is_transparent).
     */
    private String layerTitle;
    private boolean transparent;
    /**
     * Set by the text search: whether the hit is a street, and a street's level in the search
     * index, the zoom it is shown at.
     */
    private boolean streetResult;
    private float level;
    /**
     * The player who submitted the point and the one who last edited it, as read from
     * VIEW_POINTS_DATA; 0 means none.
     */
    private int playerId;
    private String playerName;
    private int editorId;
    private String editorName;
    /**
     * True once this user has validated the point (is_validate = 1).
     */
    private boolean validated;
    private int serverId;


    /**
     * Leaves type, layerId and groupId at 0; callers set them afterwards. addToMap reads layerId
     * to choose where the icon comes from.
     */
    public POINode(int id, MapPos position, String name, String description, String iconName, String label) {
        this.id = id;
        this.position = position;
        this.name = name;
        this.description = description;
        setIconName(iconName);
        setLabel(label);
    }

    /**
     * Reads fields in the same order writeToParcel writes them. Each boolean comes back from one
     * byte, non-zero meaning true, and the position from two doubles, x then y. A new field must
     * be added at the same place in both methods, or every later field is read misaligned.
     */
    protected POINode(Parcel in) {
        type = in.readInt();
        layerId = in.readInt();
        styleId = in.readInt();
        active = in.readByte() != 0;
        position = new MapPos(in.readDouble(), in.readDouble());
        name = in.readString();
        description = in.readString();
        iconName = in.readString();
        weight = in.readDouble();
        label = in.readString();
        id = in.readInt();
        address = in.readString();
        locked = in.readByte() != 0;
        bitmap = in.readParcelable(Bitmap.class.getClassLoader());
        subtitle = in.readString();
        priority = in.readInt();
        highlighted = in.readByte() != 0;
        rank = in.readInt();
        groupId = in.readInt();
        tag = in.readString();
        opacity = in.readFloat();
        groupPeers = (Boolean) in.readValue(Boolean.class.getClassLoader());
        visible = in.readByte() != 0;
        selected = in.readByte() != 0;
        zIndex = in.readInt();
        layerTitle = in.readString();
        transparent = in.readByte() != 0;
        streetResult = in.readByte() != 0;
        level = in.readFloat();
        playerId = in.readInt();
        playerName = in.readString();
        editorId = in.readInt();
        editorName = in.readString();
        validated = in.readByte() != 0;
        serverId = in.readInt();
    }

    public MapPos getPosition() {
        return position;
    }

    void setPosition(MapPos position) {
        // Package-private so that subclasses in this package, such as BusNode, can move the marker
        // position after construction.
        this.position = position;
    }

    /**
     * Falls back to the label when the name is null, empty or only whitespace; for example, name "
     * " with label "Park" gives "Park". The result can still be null if the label is null.
     */
    public String getName() {
        if (name == null || name.trim().length() == 0) {
            return label;
        }
        return name;
    }

    public String getDescription() {
        return description;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public int getId() {
        return id;
    }

    public String getIconName() {
        return iconName;
    }

    private void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public String getLabel() {
        return label;
    }

    private void setLabel(String label) {
        this.label = label;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getLayerId() {
        return layerId;
    }

    public void setLayerId(int layerId) {
        this.layerId = layerId;
    }

    public boolean isActive() {
        return active;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    private int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    @Override
    public String toString() {
        // Uses getName, so a blank name shows the label, followed by the description on the next
        // line; a null part prints as "null".
        return getName() + "\n" + getDescription();
    }

    /**
     * All three must hold: the point is not locked, its layer has ISGAMIFICATION = 1, and the
     * current user has no point in this point's group. The checks short-circuit from left to
     * right, so a locked point opens no connection.
     */
    public boolean isAvailable(Context context) {
        return !locked && isLayerGamified(context) && hasNoUserPoints(context);
    }

    /**
     * Counts points in this point's group where the current user is the player or the editor, and
     * returns true only when the count is 0. A database error or an empty result gives false,
     * which makes isAvailable and canEdit fail.
     */
    private boolean hasNoUserPoints(Context context) {
        try {
            UserProfile userProfile = UserProfile.getInstance(context);
            try (Connection conn = ApiFactory.openDatabase(context);
                 PreparedStatement statement = conn
                    .prepareStatement("SELECT count(1) as cnt from points WHERE (player_id=? or editor_id=?) and `group`=?")) {
            // The same player id binds both placeholders, so the user matches as either submitter
            // or editor.
            statement.setInt(1, userProfile.getPlayerId());
            statement.setInt(2, userProfile.getPlayerId());
            // group is quoted with backticks in the SQL because it is a reserved word there.
            statement.setInt(3, getGroupId());
            ResultSet set = statement.executeQuery();
            if (set.next()) {
                return set.getInt(1) == 0;
            }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean canEdit(Context context) {
        // Requires user level 2 or higher in place of the locked check that isAvailable makes. A
        // lower level fails before any query runs.
        return UserProfile.getInstance(context).getUserLevel() >= 2 && isLayerGamified(context) && hasNoUserPoints(context);
    }

    /**
     * Looks up this point's layerId in the layers table. A missing row, any value other than 1, or
     * a database error all give false.
     */
    private boolean isLayerGamified(Context context) {
        try (Connection conn = ApiFactory.openDatabase(context);
             PreparedStatement statement = conn
                .prepareStatement("SELECT " + "ISGAMIFICATION" + " FROM layers Where id=?")) {
            statement.setInt(1, layerId);
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                return resultSet.getInt("ISGAMIFICATION") == 1;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    public float getOpacity() {
        return opacity;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    /**
     * Computes the answer once and caches it in groupPeers. It is false when the user already has
     * a point in the group or the group id is 0. Otherwise it is true when the group holds more
     * than one point; for example, a count of 2 gives true and a count of 1 gives false.
     */
    public boolean hasGroupPeers(Context context) {
        if (this.groupPeers != null) {
            return this.groupPeers;
        }
        if (!hasNoUserPoints(context)) {
            this.groupPeers = false;
        } else if (getGroupId() == 0) {
            this.groupPeers = false;
        } else {
            try (Connection conn = ApiFactory.openDatabase(context);
                 PreparedStatement statement = conn
                        .prepareStatement("SELECT count(*) from points WHERE `group`=?")) {
                statement.setInt(1, getGroupId());
                ResultSet resultSet = statement.executeQuery();
                this.groupPeers = resultSet.next() && resultSet.getInt(1) > 1;
            } catch (SQLException e) {
                e.printStackTrace();
                // An error is cached as false as well, so later calls do not retry the query.
                this.groupPeers = false;
            }
        }
        return this.groupPeers;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(layerId);
        dest.writeInt(styleId);
        dest.writeByte((byte) (active ? 1 : 0));
        dest.writeDouble(position.getX());
        dest.writeDouble(position.getY());
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(iconName);
        dest.writeDouble(weight);
        dest.writeString(label);
        dest.writeInt(id);
        dest.writeString(address);
        dest.writeByte((byte) (locked ? 1 : 0));
        dest.writeParcelable(bitmap, 0);
        dest.writeString(subtitle);
        dest.writeInt(priority);
        dest.writeByte((byte) (highlighted ? 1 : 0));
        dest.writeInt(rank);
        dest.writeInt(groupId);
        dest.writeString(tag);
        dest.writeFloat(opacity);
        dest.writeValue(groupPeers);
        dest.writeByte((byte) (visible ? 1 : 0));
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeInt(zIndex);
        dest.writeString(layerTitle);
        dest.writeByte((byte) (transparent ? 1 : 0));
        dest.writeByte((byte) (streetResult ? 1 : 0));
        dest.writeFloat(level);
        dest.writeInt(playerId);
        dest.writeString(playerName);
        dest.writeInt(editorId);
        dest.writeString(editorName);
        dest.writeByte((byte) (validated ? 1 : 0));
        dest.writeInt(serverId);
    }

    public void addToMap(Context context, LocalVectorDataSource localVectorDataSource) {
        if (!visible)
            return;

        Bitmap bitmap = null;
        // Layer 20000 points take their icon and tint from their own metadata rows; every other
        // layer loads the drawable named by iconName.
        if (this.getLayerId() != 20000) {
            Drawable drawable = LayerResources.loadIcon(context, this.getIconName());
            if (drawable != null)
                bitmap = BitmapConverter.drawableToBitmap(drawable);
        } else {
            bitmap = loadPointIcon(context);
        }
        // With no icon, the point is left off the map rather than drawn with a default marker.
        if (bitmap == null) {
            return;
        }
        MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();
        markerStyleBuilder.setBitmap(BitmapUtils.
                createBitmapFromAndroidBitmap(bitmap));
        markerStyleBuilder.setSize(30);
        markerStyleBuilder.setHideIfOverlapped(false);
        // Plain white is the default color. For a highlighted point outside layer 20000, the next
        // step swaps in white with alpha 100 of 255, about 39%; the 0xff masks keep each white
        // channel at 255.
        markerStyleBuilder.setColor(new org.zenvevex7.graphics.Color((android.graphics.Color.WHITE)));
        if (this.isHighlighted() && this.getLayerId() != 20000)
            markerStyleBuilder.setColor(new org.zenvevex7.graphics.Color(
                    (short) (android.graphics.Color.red(android.graphics.Color.WHITE) & 0xff),
                    (short) (android.graphics.Color.green(android.graphics.Color.WHITE) & 0xff),
                    (short) (android.graphics.Color.blue(android.graphics.Color.WHITE) & 0xff),
                    (short) (100)));


        Marker marker = new Marker(this.getPosition(), markerStyleBuilder.buildStyle());
        // The type and the id as a string are stored on the marker, using the same keys under
        // which BusNode stores type bus_station.
        marker.setMetaDataElement("type", "point");
        marker.setMetaDataElement("id", "" + this.getId());
        localVectorDataSource.add(marker);
    }

    /**
     * Left-joins the point to its icontype and iconcolor metadata values, so a point missing
     * either value still yields a row with a null column. It returns a tinted copy for the first
     * row whose icon loads and whose color parses. A failure in a row is printed and the next row
     * is tried; null comes back when no row succeeds or the query fails.
     */
    private Bitmap loadPointIcon(Context context) {
        try (Connection conn = ApiFactory.openDatabase(context);
             PreparedStatement statement = conn
                    .prepareStatement("SELECT \n" +
                            "icon.point_icon,\n" +
                            "color.point_icon_color\n" +
                            "from points\n" +
                            "left join \n" +
                            "(select point_id,\n" +
                            "value as point_icon\n" +
                            "from metadata join metadata_dic \n" +
                            "on(metadata.dic_id=metadata_dic.id and metadata_dic.fieldName='icontype')) as icon\n" +
                            "on(icon.point_id=points.id)\n" +
                            "left join\n" +
                            "(select point_id,\n" +
                            "value as point_icon_color\n" +
                            "from metadata join metadata_dic \n" +
                            "on(metadata.dic_id=metadata_dic.id and metadata_dic.fieldName='iconcolor')) as color\n" +
                            "on(color.point_id=points.id)\n" +
                            "WHERE points.id=?")) {
            statement.setInt(1, getId());
            ResultSet resultSet = statement.executeQuery();
            while (resultSet.next()) {
                Bitmap bitmap;
                try {
                    bitmap = BitmapConverter.drawableToBitmap(LayerResources.loadIcon(context, resultSet.getString("point_icon")));
                    // Crops one pixel off the right and bottom edges, then makes a mutable
                    // ARGB_8888 copy, because a Canvas can only draw into a mutable bitmap; for
                    // example, a 48×48 icon becomes 47×47.
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth() - 1, bitmap.getHeight() - 1)
                            .copy(Bitmap.Config.ARGB_8888, true);
                    Paint paint = new Paint();
                    // LightingColorFilter multiplies each channel by the parsed color. The color
                    // must be in a form Color.parseColor accepts, such as #RRGGBB, or it throws
                    // and the row is skipped. Drawing the bitmap over itself applies the tint in
                    // place.
                    paint.setColorFilter(new LightingColorFilter(android.graphics.Color.parseColor(resultSet.getString("point_icon_color")), 1));
                    Canvas myCanvas = new Canvas(bitmap);
                    myCanvas.drawBitmap(bitmap, 0, 0, paint);
                    return bitmap;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            statement.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getLayerTitle() {
        return layerTitle;
    }

    public void setLayerTitle(String layerTitle) {
        this.layerTitle = layerTitle;
    }

    public boolean isTransparent() {
        return transparent;
    }

    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
    }

    public boolean isStreetResult() {
        return streetResult;
    }

    public void setStreetResult(boolean streetResult) {
        this.streetResult = streetResult;
    }

    public void setLevel(float level) {
        this.level = level;
    }

    /**
     * The zoom to show a street hit at: its level in the search index.
     */
    public float getZoom() {
        return level;
    }

    public int getPlayerId() {
        return playerId;
    }

    public void setPlayerId(int playerId) {
        this.playerId = playerId;
    }

    public String getPlayerName() {
        return playerName;
    }

    public void setPlayerName(String playerName) {
        this.playerName = playerName;
    }

    public int getEditorId() {
        return editorId;
    }

    public void setEditorId(int editorId) {
        this.editorId = editorId;
    }

    public String getEditorName() {
        return editorName;
    }

    public void setEditorName(String editorName) {
        this.editorName = editorName;
    }

    public void setValidated(boolean validated) {
        this.validated = validated;
    }

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    /**
     * True for a bare map spot (id 0) rather than a stored point: ShareUtils then shares its link
     * as a map position, as the sheets do for a spot with no place.
     */
    public boolean getShareData() {
        return id == 0;
    }

    /**
     * This user may vote on the point while it is available to them (see isAvailable) and they
     * have not validated it yet.
     */
    public boolean canValidate(Context context) {
        return !validated && isAvailable(context);
    }

}
