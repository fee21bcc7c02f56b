/*
 * Reads SDK settings from the host app's manifest meta-data and registration state from
 * PreferenceStore, both through the context held in ResourceIds.appContext. Until that context is
 * set, every string getter returns "", isInitialized is false and isReportEnabled is true. Only
 * getMaxNotificationCount takes its own context.
 */
package cn.jpush.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import cn.jpush.android.util.PreferenceStore;
import cn.jpush.android.util.StringUtils;

/**
 * SDK的配置和状态：配置来自应用清单中的meta-data，注册状态来自PreferenceStore
 */
public final class AppConfig {
    private static final String KEY_APP_KEY = "APP_KEY";
    private static final String KEY_REPORT_HOST = "REPORT_HOST";
    private static final String KEY_REPORT_ENABLED = "REPORT_ENABLED";
    private static final String KEY_MAX_NOTIFICATION_COUNT = "MAX_NOTIFICATION_COUNT";
    private static final int DEFAULT_MAX_NOTIFICATION_COUNT = 5;

    /**
     * Returns null when the context is null or the package can't be found, so callers must handle
     * a missing bundle.
     */
    private static Bundle getMetaData(Context context) {
        if (context == null) {
            return null;
        }
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * A missing bundle or key yields "" rather than null.
     */
    private static String getSetting(String key) {
        Bundle metaData = getMetaData(ResourceIds.appContext);
        return metaData == null ? "" : metaData.getString(key, "");
    }

    private static String getState(String key) {
        if (ResourceIds.appContext == null) {
            return "";
        }
        return PreferenceStore.getInstance().getString(ResourceIds.appContext, key, "");
    }

    public static String getAppKey() {
        return getSetting(KEY_APP_KEY);
    }

    public static String getHost() {
        return getSetting(KEY_REPORT_HOST);
    }

    public static String getSdkVersion() {
        return BuildConfig.JPUSH_VERSION_NAME;
    }

    public static String getUid() {
        return getState("uid");
    }

    public static String getClientId() {
        return getState("client_id");
    }

    public static String getSigningKey() {
        return getState("signing_key");
    }

    /**
     * Seconds since the epoch, whereas getReportTime returns milliseconds.
     */
    public static long getTimestamp() {
        return System.currentTimeMillis() / 1000L;
    }

    public static long getReportTime() {
        return System.currentTimeMillis();
    }

    public static boolean isInitialized() {
        return ResourceIds.appContext != null && !StringUtils.isEmpty(getAppKey());
    }

    public static boolean isReportEnabled() {
        Bundle metaData = getMetaData(ResourceIds.appContext);
        // Reporting stays on when there is no meta-data or no REPORT_ENABLED key; only an explicit
        // false turns it off.
        return metaData == null || metaData.getBoolean(KEY_REPORT_ENABLED, true);
    }

    public static int getMaxNotificationCount(Context context) {
        Bundle metaData = getMetaData(context);
        // Falls back to 5 when the meta-data is missing or has no MAX_NOTIFICATION_COUNT entry.
        return metaData == null ? DEFAULT_MAX_NOTIFICATION_COUNT
                : metaData.getInt(KEY_MAX_NOTIFICATION_COUNT, DEFAULT_MAX_NOTIFICATION_COUNT);
    }
}
