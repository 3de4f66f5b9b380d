/*
 * Stand-in for the Baidu Mobile Statistics SDK (com.baidu.mobstat:mtj-sdk). The served SDK fails
 * JVM verification, so these are the four members the app calls, as no-ops: nothing is recorded
 * or sent.
 */
package com.baidu.mobstat;

import android.app.Activity;
import android.content.Context;

public class StatService {

    public static void setAuthorizedState(Context context, boolean authorized) {
    }

    public static void start(Context context) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }
}
