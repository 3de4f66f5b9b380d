/*
 * A parcelable theme resource holding only an id, a version and an extra string, exposed through
 * the ResourceBase getters under the type tag "theme".
 */
package com.taldaro.asset;

import android.os.Parcel;
import android.os.Parcelable;

public class ThemeResource extends ResourceBase implements Parcelable {

    public static final String TYPE_THEME = "theme";

    public String id;
    public int version;
    public String extra;

    /**
     * Reads id, version and extra in the same order writeToParcel writes them, so the two must
     * change together.
     */
    protected ThemeResource(Parcel in) {
        id      = in.readString();
        version = in.readInt();
        extra   = in.readString();
    }

    public static final Creator<ThemeResource> CREATOR = new Creator<ThemeResource>() {
        @Override
        public ThemeResource createFromParcel(Parcel in) {
            return new ThemeResource(in);
        }

        @Override
        public ThemeResource[] newArray(int size) {
            return new ThemeResource[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(id);
        parcel.writeInt(version);
        parcel.writeString(extra);
    }

    @Override
    public String getType() {
        return TYPE_THEME;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public String getExtra() {
        return extra;
    }

    /**
     * Themes carry no configuration, so GameAsset.fromResources records an empty dependencies
     * string for them.
     */
    @Override
    public String getConfigJson() {
        return "";
    }
}
