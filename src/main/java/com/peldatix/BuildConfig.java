package com.peldatix;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.ralmezo.X100PAD3";
    public static final String BUILD_TYPE = "X100PAD3";
    public static final String FLAVOR = "X100PAD3";
    public static final int VERSION_CODE = 44033;
    public static final String VERSION_NAME = "4.40.33";
}
