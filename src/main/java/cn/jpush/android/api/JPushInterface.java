/*
 * Registry of notification builders keyed by an integer id, with one shared default returned for
 * any id that has none. All three methods synchronize on the class, so calls from different
 * threads do not interleave. Registering null makes hasCustomBuilder true while lookup still
 * returns the default.
 */
package cn.jpush.android.api;

import java.util.HashMap;
import java.util.Map;

public final class JPushInterface {
    private static final PushNotificationBuilder defaultBuilder = new PushNotificationBuilder();
    private static final Map<Integer, PushNotificationBuilder> builders = new HashMap<Integer, PushNotificationBuilder>();

    public static synchronized void setPushNotificationBuilder(int builderId, PushNotificationBuilder builder) {
        builders.put(builderId, builder);
    }

    public static synchronized PushNotificationBuilder getPushNotificationBuilder(int builderId) {
        PushNotificationBuilder builder = builders.get(builderId);
        return builder == null ? defaultBuilder : builder;
    }

    public static synchronized boolean hasCustomBuilder(int builderId) {
        return builders.containsKey(builderId);
    }
}
