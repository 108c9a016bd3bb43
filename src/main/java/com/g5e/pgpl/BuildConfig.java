package com.g5e.pgpl;

public final class BuildConfig {
  public static final String BUILD_DATE = "Oct 23 2025 13:15:02";
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.g5e.pgpl";
  public static final String BUILD_TYPE = "release";
}
