/*
 * Carries one road's id, highway, name, oneway value and type, and can be passed between Android
 * components through Parcelable. writeToParcel and the Parcel constructor must handle the same
 * fields in the same order, or values land in the wrong fields.
 */
package org.zenvevex.neshan.zurich.request;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import org.zenvevex.neshan.traffic.shiraz.R;

public class RoadEntity implements Parcelable {
   public int id;
   public String highway;
   public String name;
   public Short oneway;
   public String type;

   /**
    * Cached result of hasName: null until the first call and never written to the parcel, so a
    * rebuilt copy computes it again.
    */
   private Boolean hasName;
   /**
    * The context is used only on the first call; later calls return the cached answer, even when
    * given a different context.
    */
   public boolean hasName(Context context) {
      if(hasName == null) {
         hasName = name != null && !name.isEmpty() && !name.equals(context.getString(R.string.road_no_name));
      }
      return hasName;
   }

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags) {
      dest.writeInt(this.id);
      dest.writeString(this.highway);
      dest.writeString(this.name);
      // writeValue keeps a null oneway intact, which a primitive write could not.
      dest.writeValue(this.oneway);
      dest.writeString(this.type);
   }

   public RoadEntity() {
   }

   protected RoadEntity(Parcel in) {
      this.id = in.readInt();
      this.highway = in.readString();
      this.name = in.readString();
      this.oneway = (Short) in.readValue(Short.class.getClassLoader());
      this.type = in.readString();
   }

   public static final Creator<RoadEntity> CREATOR = new Creator<RoadEntity>() {
      @Override
      public RoadEntity createFromParcel(Parcel source) {
         return new RoadEntity(source);
      }

      @Override
      public RoadEntity[] newArray(int size) {
         return new RoadEntity[size];
      }
   };
}
