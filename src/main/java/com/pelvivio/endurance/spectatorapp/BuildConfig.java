package com.pelvivio.endurance.spectatorapp;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.pelvivio.endurance.samplerunner";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "samplerunner";
  public static final int VERSION_CODE = 587;
  public static final String VERSION_NAME = "1.0.587";
}
