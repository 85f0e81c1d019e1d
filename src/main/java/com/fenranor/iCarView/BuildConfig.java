package com.fenranor.iCarView;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.fenranor.iCarViewUS";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "appBolide";
    public static final int VERSION_CODE = 8000117;
    public static final String VERSION_NAME = "BolideMobile_202500314_8000117_14";
}
