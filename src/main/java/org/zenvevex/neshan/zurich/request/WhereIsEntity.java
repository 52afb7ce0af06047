package org.zenvevex.neshan.zurich.request;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * The where-is state the server sends (GET where/): the user's own code, how long it stays valid,
 * and the players who follow the user and whom the user follows. Field names are the JSON keys.
 */
public class WhereIsEntity {
    public int code;
    /**
     * Milliseconds the code stays valid.
     */
    public long time;
    public ArrayList<Player> followers;
    public ArrayList<Player> followings;

    /**
     * One player in a followers or followings list. Parcelable, because the lists are handed to
     * the list pages in a Bundle.
     */
    public static class Player implements Parcelable {
        public int playerId;
        public String name;

        public Player() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.playerId);
            dest.writeString(this.name);
        }

        protected Player(Parcel in) {
            this.playerId = in.readInt();
            this.name = in.readString();
        }

        public static final Creator<Player> CREATOR = new Creator<Player>() {
            @Override
            public Player createFromParcel(Parcel source) {
                return new Player(source);
            }

            @Override
            public Player[] newArray(int size) {
                return new Player[size];
            }
        };
    }
}
