/*
 * Reports whether a permission is granted. Below API level 23 permissions are granted at install
 * time, so the check always succeeds there; from 23 on it asks ContextCompat for the current
 * runtime grant. The constants hold permission names and request codes for callers.
 */
package com.taldaro.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

@SuppressWarnings("WeakerAccess")
public class PermissionUtils {
  public static final String RECORD_AUDIO_PERMISSION = "android.permission.RECORD_AUDIO";
  public static final String WRITE_STORAGE_PERMISSION = "android.permission.WRITE_EXTERNAL_STORAGE";
  public static final String FINE_LOCATION_PERMISSION = "android.permission.ACCESS_FINE_LOCATION";
  public static final int REQUEST_CODE_LOW = 4000;
  public static final int REQUEST_CODE_MID = 5000;
  public static final int REQUEST_CODE_HIGH = 6000;

  public static boolean hasPermission(Context context, String permission) {
    return Build.VERSION.SDK_INT < 23 ||
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
  }
}
