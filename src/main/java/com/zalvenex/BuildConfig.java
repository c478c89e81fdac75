package com.zalvenex;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zalvenex";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "flavorPROD";
  public static final int VERSION_CODE = 2348;
  public static final String VERSION_NAME = "3.25.51";
}
