package cn.jpush.android;

public final class BuildConfig {
    public static final String JPUSH_VERSION_NAME = "1.0.0";
    public static final long PUSH_SDK_LONG_VERSION_CODE = 100L;
}
