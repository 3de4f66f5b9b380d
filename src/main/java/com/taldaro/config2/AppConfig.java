/*
 * Build constants for the release production variant. As static final primitives and strings, they
 * are inlined into the code that reads them.
 */
package com.taldaro.config2;

public final class AppConfig {
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 7;
    public static final String PACKAGE_NAME = "com.taldaro.brc";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "production";
    public static final String VERSION_NAME = "1.3.2";
}
