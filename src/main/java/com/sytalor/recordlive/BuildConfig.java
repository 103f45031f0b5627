package com.sytalor.recordlive;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.sytalor.recordlive";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 410;
  public static final String VERSION_NAME = "4.1.0";
  public static final String UTSVersion = "38314432334642";
  public static final String OAK = "YOUR_OAK_PLACEHOLDER";
}
