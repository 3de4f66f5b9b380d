/*
 * Starts other apps with ACTION_DIAL or ACTION_VIEW for a URL string. Every launch goes through
 * start, which adds NEW_TASK and swallows the error when no app can handle the intent.
 */
package com.taldaro.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands phone numbers and web addresses to other apps.
 */
public class IntentUtils {

    /**
     * Opens the dialer with a "tel:" URL.
     */
    public static void dial(Context context, String telUrl) {
        start(context, new Intent(Intent.ACTION_DIAL, Uri.parse(telUrl)));
    }

    public static void openBrowser(Context context, String url) {
        // Uri.parse does not validate, so a malformed URL surfaces only as no app being found to
        // handle it.
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private static void start(Context context, Intent intent) {
        // Needed when the context is not an Activity, such as the application context, which
        // cannot start activities without a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no app can handle the intent, only the stack trace is printed, and the caller
            // is not told.
            e.printStackTrace();
        }
    }
}
