package com.belrilin.lansender;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.belrilin.lansender.android";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "0.1.3";
    public static final int VERSION_CODE = 5;
    public static final String FCM_API_KEY = "YOUR_FCM_API_KEY";
    public static final String FCM_APP_ID = "YOUR_FCM_APP_ID";
    public static final String FCM_PROJECT_ID = "YOUR_FCM_PROJECT_ID";
    public static final String FCM_SENDER_ID = "YOUR_FCM_SENDER_ID";
}
