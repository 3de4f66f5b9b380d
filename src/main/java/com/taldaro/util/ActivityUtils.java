/*
 * Asks the activity manager for just the most recent running task and inspects its top activity.
 * One check tells whether that activity belongs to this app's package, the other whether it has a
 * given class name; both return false when no task or top activity is reported.
 */
package com.taldaro.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.List;

public class ActivityUtils {
  public static boolean isAppInForeground(Context context) {
    boolean isForeground = false;
    ActivityManager activityManager =
        (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
    if (taskInfo != null && taskInfo.size() != 0) {
      ComponentName componentInfo = taskInfo.get(0).topActivity;
      String packageName = context.getPackageName();
      if (componentInfo != null) {
        isForeground = componentInfo.getPackageName().equals(packageName);
      }
    }
    return isForeground;
  }

  @SuppressWarnings("ConstantConditions")
  public static boolean isTopActivity(Context context, String cmdName) {
    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
    if (taskInfo == null || taskInfo.isEmpty()) {
      return false;
    }
    ComponentName compInfo = taskInfo.get(0).topActivity;
    if (compInfo != null && compInfo.getShortClassName() != null) {
      // getShortClassName drops the package prefix when the class lies inside the component's
      // package, leaving a leading dot, so cmdName must be given in that form, e.g.
      // ".MainActivity".
      return compInfo.getShortClassName().equals(cmdName);
    }
    return false;
  }
}
