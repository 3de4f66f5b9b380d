/*
 * Integer status codes for a download and the texts shown for them. The values do not follow the
 * lifecycle order: COMPLETE is 4 while UNPACKING is 9. getStatusText gives the notification line
 * and getStatusLabel a shorter label. Both return null for NONE and for PAUSED, UNKNOWN, CANCELLED
 * and DONE, which have no case. getStatusLabel is an instance method, so it needs an object. The
 * three boolean methods pick a string resource by a fixed order of precedence.
 */
package com.taldaro.downloader;

import android.content.Context;

import com.taldaro.config.R;

/**
 * Download State when something is going on with the work.
 */
public class DownloadStatus {

    public static final int STATUS_NONE = 0;
    public static final int STATUS_READY = 7;
    public static final int STATUS_PAUSED = 8;
    public static final int STATUS_UNKNOWN = 11;
    public static final int STATUS_CANCELLED = 12;
    public static final int STATUS_REQUESTED = 1;
    public static final int STATUS_WAITING = 2;
    public static final int STATUS_DOWNLOADING = 3;
    public static final int STATUS_UNPACKING = 9;
    public static final int STATUS_COMPLETE = 4;
    public static final int STATUS_FAILED = 5;
    public static final int STATUS_STOPPED = 6;
    public static final int STATUS_DONE = 10;

    /**
     * Only isUpdating matters: true gives TEXT_PRIMARY, false TEXT_DEFAULT.
     */
    public static String getTitleText(Context context, boolean isUpdating) {
        return isUpdating ? context.getString(R.string.TEXT_PRIMARY) :
                context.getString(R.string.TEXT_DEFAULT);
    }

    /**
     * Precedence is isUpdating, then isUpdated, then the date: with both flags false, a null
     * dateStr gives TEXT_FALLBACK and a non-null one is returned as is.
     */
    public static String getDescriptionText(Context context, boolean isUpdating, boolean isUpdated, String dateStr) {
        return isUpdating ? context.getString(R.string.TEXT_SECONDARY) :
                isUpdated ? context.getString(R.string.TEXT_TERTIARY) :
                        dateStr == null ? context.getString(R.string.TEXT_FALLBACK) : dateStr;
    }

    /**
     * Same chain with isSelected inserted before the date, but the resources shift: isUpdated
     * gives TEXT_SECONDARY here, where getDescriptionText gives TEXT_TERTIARY.
     */
    public static String getNotificationText(Context context, boolean isUpdating, boolean isUpdated, boolean isSelected,
                                             String date) {
        return isUpdating ? context.getString(R.string.TEXT_PRIMARY) :
                isUpdated ? context.getString(R.string.TEXT_SECONDARY)
                        : isSelected ? context.getString(R.string.TEXT_TERTIARY) :
                        date == null ? context.getString(R.string.TEXT_FALLBACK) : date;
    }

    /**
     * DownloadNotifications uses this as content text, so NONE or an unlisted code sets a null
     * text.
     */
    public static String getStatusText(int status) {
        switch (status) {
            case STATUS_NONE:
                return null;
            case STATUS_REQUESTED:
                return "Status: Requested";
            case STATUS_WAITING:
                return "Download : Waiting";
            case STATUS_UNPACKING:
                return "Unpacking";
            case STATUS_DOWNLOADING:
                return "Downloading";
            case STATUS_FAILED:
                return "Download : Failed";
            case STATUS_COMPLETE:
                return "Download : Complete";
            case STATUS_STOPPED:
                return "Download : Stopped";
            case STATUS_READY:
                // READY has no "Download : " prefix, unlike most other states.
                return "Download";
            default:
                return null;
        }
    }

    /**
     * REQUESTED and READY both give "Download", so the label alone cannot tell them apart.
     */
    public String getStatusLabel(int status) {
        switch (status) {
            case STATUS_NONE:
                return null;
            case STATUS_REQUESTED:
                return "Download";
            case STATUS_WAITING:
                return "Waiting";
            case STATUS_UNPACKING:
                return "Unpacking";
            case STATUS_DOWNLOADING:
                return "Downloading";
            case STATUS_FAILED:
                return "Failed";
            case STATUS_COMPLETE:
                return "Complete";
            case STATUS_STOPPED:
                return "Stopped";
            case STATUS_READY:
                return "Download";
            default:
                return null;
        }
    }

}
