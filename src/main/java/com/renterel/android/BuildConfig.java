package com.renterel.android;

/**
 * Build-time constants.
 */
public final class BuildConfig {

    public static final String API_BASE_URL = "https://portal.example/api/v1/";

    public static final String PORTAL_URL = "https://portal.example/";

    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.renterel.android";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0.0";
}
