/*
 * Level entry with an id, a sort key, a title and a count, passed between Android components as a
 * Parcel.
 */
package com.belsalin.rest.response.dao;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("unused")
public class Level implements Parcelable {
    public static final int UNDEFINED = -1;
    public static final int ALL_ID = -2;

    public static final String ALL = "全部";

    public int id;
    public int sortId;
    public String title;
    public int count;

    /**
     * Both shorter constructors reuse id as sortId; count starts at 0 unless it is given.
     */
    public Level(int id, String title) {
        this(id, id, title);
    }

    public Level(int id, String title, int count) {
        this(id, id, title);
        this.count = count;
    }

    public Level(int id, int sortId, String title) {
        this.id = id;
        this.sortId = sortId;
        this.title = title;
        count = 0;
    }

    //TODO 스트림 기준으로 생성하므로 write 하는 순서와 read 하는 순서가 다를시 문제가 생길 가능성이 높음
    public static final Creator<Level> CREATOR = new Creator<Level>() {
        @Override
        public Level createFromParcel(Parcel in) {
            return new Level(in);
        }

        @Override
        public Level[] newArray(int size) {
            return new Level[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes id, sortId, count and title; the Parcel constructor reads them back in this same
     * sequence, because a Parcel is read by position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(sortId);
        dest.writeInt(count);
        dest.writeString(title);
    }

    /**
     * Rebuilds a Level from data written by writeToParcel; Android calls it through CREATOR.
     */
    protected Level(Parcel in) {
        id = in.readInt();
        sortId = in.readInt();
        count = in.readInt();
        title = in.readString();
    }
}
