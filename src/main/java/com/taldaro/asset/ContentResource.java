/*
 * A parcelable content resource holding an id, a version, sub identifiers, and the engine and
 * theme ids for its warmup and wrapup stages. Instances come only from a Parcel through CREATOR.
 * GameAsset.fromResources reads them through the ResourceBase getters and stores getConfigJson as
 * the asset's dependencies. The parcel constructor and writeToParcel must keep the same field
 * order.
 */
package com.taldaro.asset;

import android.os.Parcel;
import android.os.Parcelable;

public class ContentResource extends ResourceBase implements Parcelable {

    public static final String TYPE_CONTENT = "content";

    public String id;
    public int version;
    public String subId;
    public String subKey;
    public String warmupEngineId;
    public String warmupThemeId;
    public String wrapupEngineId;
    public String wrapupThemeId;
    public String extra;

    /**
     * Reads fields in exactly the order writeToParcel writes them: id, version, subId, subKey,
     * warmup engine, warmup theme, wrapup engine, wrapup theme, then extra. Reordering either side
     * shifts every later value.
     */
    protected ContentResource(Parcel in) {
        id               = in.readString();
        version          = in.readInt();
        subId            = in.readString();
        subKey           = in.readString();
        warmupEngineId   = in.readString();
        warmupThemeId    = in.readString();
        wrapupEngineId   = in.readString();
        wrapupThemeId    = in.readString();
        extra            = in.readString();
    }

    /**
     * The parameter order (both engines, then both themes) differs from the field order, so
     * callers must match it as getConfigJson does. Values are wrapped in single quotes and
     * appended as they are, so a null becomes the text null. Example: ("e1","e2","t1","t2") gives
     * {'warmup_engine_id':'e1','wrapup_engine_id':'e2','warmup_theme_id':'t1','wrapup_theme_id':'t2'}.
     */
    public static String buildConfigJson(
        String warmupEngineId,
        String wrapupEngineId,
        String warmupThemeId,
        String wrapupThemeId
    ) {
        StringBuilder sb = new StringBuilder();

        sb.append("{");
        sb.append("'warmup_engine_id':'").append(warmupEngineId).append("',");
        sb.append("'wrapup_engine_id':'").append(wrapupEngineId).append("',");
        sb.append("'warmup_theme_id':'").append(warmupThemeId).append("',");
        sb.append("'wrapup_theme_id':'").append(wrapupThemeId).append("'");
        sb.append("}");

        return sb.toString();
    }

    public static final Creator<ContentResource> CREATOR = new Creator<ContentResource>() {
        @Override
        public ContentResource createFromParcel(Parcel in) {
            return new ContentResource(in);
        }

        @Override
        public ContentResource[] newArray(int size) {
            return new ContentResource[size];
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
        parcel.writeString(subId);
        parcel.writeString(subKey);
        parcel.writeString(warmupEngineId);
        parcel.writeString(warmupThemeId);
        parcel.writeString(wrapupEngineId);
        parcel.writeString(wrapupThemeId);
        parcel.writeString(extra);
    }

    @Override
    public String getType() {
        return TYPE_CONTENT;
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

    @Override
    public String getConfigJson() {
        return buildConfigJson(
            warmupEngineId,
            wrapupEngineId,
            warmupThemeId,
            wrapupThemeId
        );
    }
}
