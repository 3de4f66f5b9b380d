/*
 * Carries a Product between components as a Parcelable. writeToParcel and the Parcel constructor
 * must handle the fields in the same order and with the same types, because a Parcel has no field
 * names and a mismatch shifts every later value. Gson matches the snake_case field names to the
 * response keys, so renaming a field stops it being filled. The public no-argument constructor is
 * the one Gson uses, and CREATOR is the one Android uses.
 */
package com.belsalin.rest.response.dao;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The collection a redeem code unlocks, with its activation and expiry dates (epoch ms) or the
 * perpetual flag. Filled by Gson.
 */
@SuppressWarnings("unused")
public class Product implements Parcelable {
    public String title;
    public String summary;
    public String image;
    public long activated_date;
    public long expired_date;
    public boolean is_perpetual;

    public Product() {
    }

    public static final Creator<Product> CREATOR = new Creator<Product>() {
        @Override
        public Product createFromParcel(Parcel in) {
            return new Product(in);
        }

        @Override
        public Product[] newArray(int size) {
            return new Product[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(summary);
        dest.writeString(image);
        dest.writeLong(activated_date);
        dest.writeLong(expired_date);
        // A Parcel has no boolean writer here, so the flag travels as 1 or 0 and is read back by
        // comparing with 1.
        dest.writeInt(is_perpetual ? 1 : 0);
    }

    /**
     * The reads mirror writeToParcel one for one: three strings, two longs, then the int flag.
     */
    protected Product(Parcel in) {
        title = in.readString();
        summary = in.readString();
        image = in.readString();
        activated_date = in.readLong();
        expired_date = in.readLong();
        is_perpetual = in.readInt() == 1;
    }
}
