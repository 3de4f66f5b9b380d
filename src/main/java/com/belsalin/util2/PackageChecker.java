package com.belsalin.util2;

import android.content.Context;

public class PackageChecker {

    /**
     * True only for the exact application id com.taldaro.brc.
     */
    public static boolean isBrcPackage(Context context) {
        String packageName = context.getPackageName();
        return "com.taldaro.brc".equals(packageName);
    }
}
