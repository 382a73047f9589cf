package com.zenvetia.videoclub;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zenvetia.videoclub";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 107;
  public static final String VERSION_NAME = "1.5.74";
  public static final String API_BASE_URL = "https://streaming.example/control/API_TOKEN_PLACEHOLDER";
}
