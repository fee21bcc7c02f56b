/*
 * Registers activity lifecycle callbacks on an Application and holds package-visible static fields
 * that are set once when the class loads.
 */
package cn.jpush.android.api;

import android.app.Application;

import java.util.HashMap;

public final class LifecycleRegistrar {
    /**
     * Each call creates a new callbacks object, then unregisters and registers that same object on
     * the given Application.
     */
    public static void registerLifecycle(final Application application) {
        final LifecycleCallbacks callbacks = new LifecycleCallbacks();
        application.unregisterActivityLifecycleCallbacks(callbacks);
        application.registerActivityLifecycleCallbacks(callbacks);
    }

    static String appName;
    static HashMap<String, Integer> stringIndex;
    static String savedValue;
    static String pendingValue;
    static String extraValue;

    static {
        appName = "".intern();
        savedValue = null;
        pendingValue = null;
        extraValue = null;

        stringIndex = new HashMap<>();
    }

    static boolean initialized = true;
    public static boolean debugEnabled = false;
}
