package com.sellevan.rm.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.sellevan.rm.android";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1485262;
  public static final String VERSION_NAME = "1.48.5262";
}
