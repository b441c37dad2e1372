package com.velnevo.video_analysis_tool;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.example.video_analysis_tool";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "2.3.4";
    public static final int VERSION_CODE = 504;
}
