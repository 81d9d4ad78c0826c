package com.garvira.bluetoothsdk;

public final class BuildConfig {
    public static final String BUILD_TYPE = "debug";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String LIBRARY_PACKAGE_NAME = "com.garvira.bluetoothsdk";
    public static final String SDK_VERSION = "3.5.0-dev.1503";
}
