package com.taldaro.container.build;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.taldaro.container.core";
  public static final String BUILD_TYPE = "release";
}
