package com.lorvafen.airmobility.client;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lorvafen.am.playvolleyball";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "playvolleyball";
  public static final int VERSION_CODE = 400068;
  public static final String VERSION_NAME = "4.0.68";
}
