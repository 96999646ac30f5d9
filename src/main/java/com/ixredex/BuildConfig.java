package com.ixredex;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final Boolean GOOGLE = true;
  public static final Boolean PAID = false;

  public static final String FLAVOR_market = "google";

  public static final String FLAVOR_pricing = "free";

  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.ixredex";
  public static final long TIMESTAMP = 1721030949114L;
  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "freeGoogle";
}
