package com.caldevio.kada;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.caldevio.kada";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "_91";
  public static final int VERSION_CODE = 23;
  public static final String VERSION_NAME = "2.0.4";
  // Fields from build type: release
  public static final boolean DEBUG_MODE = false;
}
