/*
 * Holds a bookshelf filter group and passes it between components as a Parcelable. Unlike Product
 * and Word it has no no-argument constructor, so every instance comes from the five-value
 * constructor or from a Parcel. writeToParcel and the Parcel constructor must keep the same order:
 * title, then id, difficult and count as ints, then folderble as 1 or 0.
 */
package com.belsalin.rest.response.dao;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A bookshelf filter group: the books of one ser_idx, or one of the pseudo-series "all books"
 * (ID_ALL) and "expired books" (ID_EXPIRED). folderble is true for real series only.
 */
@SuppressWarnings("unused")
public class Series implements Parcelable {
    /** Server ser_idx values are positive, so the pseudo-series use negative ids. */
    public static final int ID_ALL = -2;
    /**
     * ID_ALL and ID_EXPIRED are two distinct negative ids, so a check such as id < 0 tells a
     * pseudo-series from a real one.
     */
    public static final int ID_EXPIRED = -3;

    public String title;
    public int id;
    public int difficult;
    /**
     * count is set by whoever builds the Series and is never worked out here.
     */
    public int count;
    public boolean folderble;

    public Series(String title, int id, int difficult, int count, boolean folderble) {
        this.title = title;
        this.id = id;
        this.difficult = difficult;
        this.count = count;
        this.folderble = folderble;
    }

    public static final Creator<Series> CREATOR = new Creator<Series>() {
        @Override
        public Series createFromParcel(Parcel in) {
            return new Series(in);
        }

        @Override
        public Series[] newArray(int size) {
            return new Series[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeInt(id);
        dest.writeInt(difficult);
        dest.writeInt(count);
        // folderble is written as 1 or 0 and read back as true only for 1.
        dest.writeInt(folderble ? 1 : 0);
    }

    /**
     * The reads must follow the write order exactly; swapping two of the int reads would compile
     * but mix up id, difficult and count.
     */
    protected Series(Parcel in) {
        title = in.readString();
        id = in.readInt();
        difficult = in.readInt();
        count = in.readInt();
        folderble = in.readInt() == 1;
    }
}
