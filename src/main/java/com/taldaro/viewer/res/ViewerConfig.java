/*
 * Holds fixed build values: the application id, the build type name and a debug flag set to false.
 */
package com.taldaro.viewer.res;

/**
 * Automatically generated file. DO NOT MODIFY
 */
@SuppressWarnings({"SpellCheckingInspection", "unused"})
public final class ViewerConfig {
	public static final String APPLICATION_ID = "com.taldaro.viewer.core";
	public static final String BUILD_TYPE = "release";
	public static final boolean DEBUG = false;
}
