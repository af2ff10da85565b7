package com.calnevo.ringconn;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");

  public static final String APPLICATION_ID = "com.calnevo.ringconn";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "abroad";

  public static final int VERSION_CODE = 117;

  public static final String VERSION_NAME = "3.16.2";
}
