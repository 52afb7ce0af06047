package org.zenvevex.neshan.zurich.request;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A reported error on a point, as the server sends it (point/getPointErrors and
 * point/getPointErrorsByLocation). Field names are the JSON keys.
 */
public class PointErrorsEntity implements Parcelable {

    /**
     * Kinds of point error, in the order of the report screen's options. The report stores the
     * ordinal and the server gets the name, so the order must not change.
     */
    public enum ErrorType {
        PermanentClose,
        NotExist,
        Transferred,
        IncorrectInformation,
        Duplicate
    }

    public int pointErrorId;
    /**
     * Server id of the point.
     */
    public int pointId;
    public String description;
    public ErrorType errorType;
    public String imageURL;

    public PointErrorsEntity() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.pointErrorId);
        dest.writeInt(this.pointId);
        dest.writeString(this.description);
        // -1 keeps a null errorType as null.
        dest.writeInt(this.errorType == null ? -1 : this.errorType.ordinal());
        dest.writeString(this.imageURL);
    }

    protected PointErrorsEntity(Parcel in) {
        this.pointErrorId = in.readInt();
        this.pointId = in.readInt();
        this.description = in.readString();
        int errorTypeOrdinal = in.readInt();
        this.errorType = errorTypeOrdinal == -1 ? null : ErrorType.values()[errorTypeOrdinal];
        this.imageURL = in.readString();
    }

    public static final Creator<PointErrorsEntity> CREATOR = new Creator<PointErrorsEntity>() {
        @Override
        public PointErrorsEntity createFromParcel(Parcel source) {
            return new PointErrorsEntity(source);
        }

        @Override
        public PointErrorsEntity[] newArray(int size) {
            return new PointErrorsEntity[size];
        }
    };
}
