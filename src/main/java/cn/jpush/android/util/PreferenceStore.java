/*
 * One shared instance reads and writes the app-private preferences file named push_sdk. Each call
 * fetches the SharedPreferences from the given context rather than keeping a reference.
 */
package cn.jpush.android.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK自己的SharedPreferences；取值时若键下没有该类型的值则返回给定的默认值
 */
public final class PreferenceStore {
    private static final String PREFS_NAME = "push_sdk";
    private static final PreferenceStore instance = new PreferenceStore();

    public static PreferenceStore getInstance() {
        return instance;
    }

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void putLong(Context context, String key, long value) {
        // commit writes synchronously, so the caller waits until the value is on disk.
        prefs(context).edit().putLong(key, value).commit();
    }

    public long getLong(Context context, String key, long defaultValue) {
        try {
            return prefs(context).getLong(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    public void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).commit();
    }

    public String getString(Context context, String key, String defaultValue) {
        try {
            return prefs(context).getString(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }
}
