package com.vallavo.p2pclient;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.vallavo.p2pclient";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "SXLINK";
  public static final int VERSION_CODE = 202409131;
  public static final String VERSION_NAME = "202409131";
  public static final int g_current_oem = 2;
}
