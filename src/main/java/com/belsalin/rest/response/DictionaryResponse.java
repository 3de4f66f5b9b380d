/*
 * Wraps a single int so it can pass between Android components in a Parcel. writeToParcel writes
 * only that int, and the Parcel constructor reads it back.
 */
package com.belsalin.rest.response;

import android.os.Parcel;
import android.os.Parcelable;

public class DictionaryResponse implements Parcelable {
    public int response;

    protected DictionaryResponse(Parcel in) {
        response = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(response);
    }

    /**
     * Android rebuilds instances through this creator; newArray only allocates the array and
     * leaves every slot null.
     */
    public static final Creator<DictionaryResponse> CREATOR = new Creator<DictionaryResponse>() {
        @Override
        public DictionaryResponse createFromParcel(Parcel in) {
            return new DictionaryResponse(in);
        }

        @Override
        public DictionaryResponse[] newArray(int size) {
            return new DictionaryResponse[size];
        }
    };
}
