package com.quavivio.noxmessenger;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.quavivio.noxmessenger";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 3;
    public static final String VERSION_NAME = "0.1.2";
    public static final String NOX_CLIENT_VERSION = "0.1.2";
}
