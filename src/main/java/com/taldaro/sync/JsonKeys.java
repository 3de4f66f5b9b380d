/*
 * Key names shared by sync JSON, plus helpers that tag a backup with this device and read the
 * timestamp and device back out of it. createDeviceJson builds the object stored under DEVICE, and
 * isSameDevice compares that object's ID against the local id from ConvertUtils.getAndroidId.
 */
package com.taldaro.sync;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All JSON key strings used when serialising / deserialising sync data.
 */
public abstract class JsonKeys {

    public static final String DEVICE        = "device";
    public static final String VERSION       = "version";
    public static final String TIMESTAMP     = "timestamp";

    public static final String LAST_PAGE     = "last_page";
    public static final String BOOKMARKS     = "bookmarks";
    public static final String TEXT_NOTES    = "text_notes";
    public static final String ANSWER_NOTES  = "answer_notes";
    public static final String AUDIO_NOTES   = "audio_notes";
    public static final String ANSWERS       = "answers";
    public static final String DRAWINGS      = "drawings";

    public static final String OS            = "os";
    public static final String ID            = "id";
    public static final String PAGE          = "page";
    public static final String TEXT          = "text";
    public static final String X             = "x";
    public static final String Y             = "y";
    public static final String TYPE          = "type";
    public static final String COLOR         = "color";
    public static final String QUIZ_ID       = "quiz_id";
    public static final String ANSWER        = "answer";
    public static final String CHECKED       = "checked";
    public static final String LINES         = "lines";
    public static final String THICK         = "thick";
    public static final String PATHS         = "paths";

    protected static final int SCHEMA_VERSION = 2;

    /** Build the device identification object. */
    public static JSONObject createDeviceJson(Context context) {
        JSONObject device = new JSONObject();

        // A JSONException here is printed and swallowed, so the returned object may lack OS or ID.
        try {
            device.put(OS, "Android");
            device.put(ID, ConvertUtils.getAndroidId(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return device;
    }

    /** Read the timestamp embedded in a backup JSON object. Returns -1 if absent. */
    public static long getTimestamp(JSONObject json) throws JSONException {
        // Returns -1 when json is null or has no TIMESTAMP key. A present value that is not
        // numeric makes getLong throw JSONException.
        return json != null && json.has(TIMESTAMP) ? json.getLong(TIMESTAMP) : -1;
    }

    /** @return {@code false} only if json names a different device id than this one. */
    public static boolean isSameDevice(Context context, JSONObject json) throws JSONException {
        // Returns true unless both ids are known and differ. A null json, a missing DEVICE or ID
        // key, or a null local id all count as the same device. Example: local id "a1" against a
        // stored "a1" gives true, and against "b2" gives false.
        if (json != null && json.has(DEVICE)) {
            JSONObject device = json.getJSONObject(DEVICE);
            String androidId = ConvertUtils.getAndroidId(context);
            return androidId == null || !device.has(ID) || androidId.equals(device.getString(ID));
        }
        return true;
    }
}
