/*
 * Compile-time settings: debug flag off, package name and release build type.
 */
package com.taldaro.config;

public final class AppConfig {
    public static final boolean DEBUG = false;
    public static final String PACKAGE_NAME = "com.taldaro.core";
    public static final String BUILD_TYPE = "release";
}
