package com.melvotor.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.melvotor.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 19;
  public static final String VERSION_NAME = "2.9";
  public static final String BASE_URL = System.getProperty("app.baseUrl", "https://service.example/api/");
}
