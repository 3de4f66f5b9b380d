/*
 * Static front that forwards screen, event and timing reports to a single pluggable
 * AnalyticsTracker. Until setTracker supplies one, or after it is set to null, each track call
 * does nothing.
 */
package com.taldaro.analytics;

import android.annotation.SuppressLint;
import android.app.Activity;

public class Analytics {
    private static final boolean ENABLED = true;
    private static AnalyticsTracker tracker;

    public static AnalyticsTracker getTracker() {
        return tracker;
    }

    public static void trackScreen(Activity activity, String str) {
        // The field is read once into a local, so the null check and the call both use the same
        // tracker even if setTracker runs meanwhile.
        AnalyticsTracker analyticsTracker = tracker;
        if (analyticsTracker != null) {
            analyticsTracker.trackScreen(activity, str);
        }
    }

    public static void trackEvent(String str, String str2) {
        AnalyticsTracker analyticsTracker = tracker;
        if (analyticsTracker != null) {
            analyticsTracker.trackEvent(str, str2);
        }
    }

    public static void trackTiming(String str, String str2, long j) {
        if (tracker != null) {
            tracker.trackTiming(str, str2, j);
        }
    }

    public static void trackEventWithLabel(String str, String str2, String str3) {
        AnalyticsTracker analyticsTracker = tracker;
        if (analyticsTracker != null) {
            analyticsTracker.trackEventWithLabel(str, str2, str3);
        }
    }

    @SuppressLint({"MissingPermission"})
    public static void setTracker(AnalyticsTracker analyticsTracker) {
        // Replaces any earlier tracker; passing null turns reporting off.
        tracker = analyticsTracker;
    }

    public static void trackEventWithValue(String str, String str2, String str3, long j) {
        AnalyticsTracker analyticsTracker = tracker;
        if (analyticsTracker != null) {
            analyticsTracker.trackEventWithValue(str, str2, str3, j);
        }
    }
}
