package com.ixratix.zombiehive;

public final class BuildConfig {

    public static final boolean DEBUG = Boolean.parseBoolean("false");

    public static final String APPLICATION_ID = "com.ixratix.zombiehive";

    public static final String BUILD_TYPE = "release";

    public static final int VERSION_CODE = 62;

    public static final String VERSION_NAME = "3.4.9";
}
