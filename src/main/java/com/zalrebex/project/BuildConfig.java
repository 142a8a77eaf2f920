package com.zalrebex.project;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.example.messenger";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 169;
    public static final String VERSION_NAME = "1.6.9";
}
