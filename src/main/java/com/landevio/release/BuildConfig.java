package com.landevio.release;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.landevio.release.demo";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "demo";
  @Deprecated
  public static final String PACKAGE_NAME = "com.landevio.release.demo";
  public static final int VERSION_CODE = 62;
  public static final String VERSION_NAME = "3.1.5";
}
