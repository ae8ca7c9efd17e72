package com.jalroro.doa.geoglyphs.field;

public final class BuildConfig {
  public static final String API_URL = "https://backend.example";

  public static final String APPLICATION_ID = "com.jalroro.doa.geoglyphs.field";

  public static final String BUILD_TYPE = "release";

  public static final boolean DEBUG = false;

  public static final int VERSION_CODE = 20;

  public static final String VERSION_NAME = "1.0.20";
}
