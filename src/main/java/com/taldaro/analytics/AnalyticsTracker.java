/*
 * Contract that a reporting backend implements so Analytics can forward calls to it. Analytics
 * does not forward setCustomDimensions, so that must be called on the tracker obtained from
 * getTracker.
 */
package com.taldaro.analytics;

import android.app.Activity;

import java.util.Map;

public interface AnalyticsTracker {
    void setCustomDimensions(Map<String, String> map);

    void trackEvent(String str, String str2);

    void trackEventWithLabel(String str, String str2, String str3);

    void trackEventWithValue(String str, String str2, String str3, long j);

    void trackScreen(Activity activity, String str);

    void trackTiming(String str, String str2, long j);
}
