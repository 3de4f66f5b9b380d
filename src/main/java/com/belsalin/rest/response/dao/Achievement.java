/*
 * Holds one achievement record and passes it between Android components as a Parcel. A Parcel has
 * no field names, so writeToParcel and the Parcel constructor must handle the same fields in the
 * same order. Only id, type, level, message, next and image_url go through the Parcel, so user_idx
 * and reg_time come back as zero.
 */
package com.belsalin.rest.response.dao;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("unused")
public class Achievement implements Parcelable {
    public int id;
    public int user_idx;
    public int type;
    public int level;
    public String message;
    public int next;
    public String image_url;
    public long reg_time;

    /**
     * No-argument constructor; every field keeps its default value.
     */
    public Achievement() {
    }

    /**
     * Sets type, level, next and image_url in one call; id, message and the other fields are left
     * unchanged.
     */
    public void setAchievements(int type, int level, int next, String url) {
        this.type = type;
        this.level = level;
        this.next = next;
        image_url = url;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(type);
        dest.writeInt(level);
        dest.writeString(message);
        dest.writeInt(next);
        dest.writeString(image_url);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    protected Achievement(Parcel in) {
        id = in.readInt();
        type = in.readInt();
        level = in.readInt();
        message = in.readString();
        next = in.readInt();
        image_url = in.readString();
    }

    //TODO 스트림 기준으로 생성하므로 write 하는 순서와 read 하는 순서가 다를시 문제가 생길 가능성이 높음
    public static final Creator<Achievement> CREATOR = new Creator<Achievement>() {
        @Override
        public Achievement createFromParcel(Parcel in) {
            return new Achievement(in);
        }

        @Override
        public Achievement[] newArray(int size) {
            return new Achievement[size];
        }
    };
}
