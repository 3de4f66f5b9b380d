/*
 * Compile-time build flags and the app package name for the viewer.
 */
package com.taldaro.viewer;

public final class AppConstants {

  public static final boolean IS_DEBUG = false;
  public static final String PACKAGE_NAME = "com.taldaro.viewer";
  public static final String BUILD_TYPE = "release";
}
