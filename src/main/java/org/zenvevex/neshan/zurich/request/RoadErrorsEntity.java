package org.zenvevex.neshan.zurich.request;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A reported error on a road, as the server sends it (road/getRoadErrors) and as a road error job
 * stores it with Gson. Field names are the JSON keys; the enums travel by name.
 */
public class RoadErrorsEntity implements Parcelable {

    /**
     * What is wrong with the road's direction. None means nothing. The review screen passes the
     * ordinal on, so the order must not change.
     */
    public enum DirectionError {
        None,
        OneWay,
        TwoWay,
        Reverse
    }

    /**
     * What is wrong with the road's access limit. None means nothing. Passed on by ordinal like
     * DirectionError.
     */
    public enum LimitAccessError {
        None,
        Limited,
        Unlimited
    }

    public int id;
    public int roadId;
    public String highway;
    public String oldName;
    public boolean invalidName;
    public String newName;
    public boolean shapeError;
    public DirectionError directionError;
    public boolean roadPublic;
    public boolean closed;
    public LimitAccessError limitAccessError;
    public boolean uturn;
    public String description;
    /**
     * The reported spot in EPSG:3857.
     */
    public double x;
    public double y;
    /**
     * The road as a WKT LineString in EPSG:3857.
     */
    public String shape;

    public RoadErrorsEntity() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeInt(this.roadId);
        dest.writeString(this.highway);
        dest.writeString(this.oldName);
        dest.writeByte(this.invalidName ? (byte) 1 : (byte) 0);
        dest.writeString(this.newName);
        dest.writeByte(this.shapeError ? (byte) 1 : (byte) 0);
        // -1 keeps a null enum as null.
        dest.writeInt(this.directionError == null ? -1 : this.directionError.ordinal());
        dest.writeByte(this.roadPublic ? (byte) 1 : (byte) 0);
        dest.writeByte(this.closed ? (byte) 1 : (byte) 0);
        dest.writeInt(this.limitAccessError == null ? -1 : this.limitAccessError.ordinal());
        dest.writeByte(this.uturn ? (byte) 1 : (byte) 0);
        dest.writeString(this.description);
        dest.writeDouble(this.x);
        dest.writeDouble(this.y);
        dest.writeString(this.shape);
    }

    protected RoadErrorsEntity(Parcel in) {
        this.id = in.readInt();
        this.roadId = in.readInt();
        this.highway = in.readString();
        this.oldName = in.readString();
        this.invalidName = in.readByte() != 0;
        this.newName = in.readString();
        this.shapeError = in.readByte() != 0;
        int directionErrorOrdinal = in.readInt();
        this.directionError = directionErrorOrdinal == -1 ? null : DirectionError.values()[directionErrorOrdinal];
        this.roadPublic = in.readByte() != 0;
        this.closed = in.readByte() != 0;
        int limitAccessErrorOrdinal = in.readInt();
        this.limitAccessError = limitAccessErrorOrdinal == -1 ? null : LimitAccessError.values()[limitAccessErrorOrdinal];
        this.uturn = in.readByte() != 0;
        this.description = in.readString();
        this.x = in.readDouble();
        this.y = in.readDouble();
        this.shape = in.readString();
    }

    public static final Creator<RoadErrorsEntity> CREATOR = new Creator<RoadErrorsEntity>() {
        @Override
        public RoadErrorsEntity createFromParcel(Parcel source) {
            return new RoadErrorsEntity(source);
        }

        @Override
        public RoadErrorsEntity[] newArray(int size) {
            return new RoadErrorsEntity[size];
        }
    };
}
