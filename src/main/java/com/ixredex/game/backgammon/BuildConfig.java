package com.ixredex.game.backgammon;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final Boolean GOOGLE = true;
    public static final Boolean PAID = false;
    public static final boolean DEBUG = Boolean.parseBoolean(null);
    public static final String APPLICATION_ID = "com.ixredex.game.backgammon.free";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "freeGoogle";
    public static final int VERSION_CODE = 480;
    public static final String VERSION_NAME = "5.0.10";
    // Fields from product flavor: free
    public static final String FLAVOR_pricing = "free";
    // Fields from product flavor: google
    public static final String FLAVOR_market = "google";
}
