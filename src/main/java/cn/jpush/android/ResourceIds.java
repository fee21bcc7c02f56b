/*
 * Static fields shared across the SDK; appContext stays null and notificationIcon 0 until some
 * code assigns them.
 */
package cn.jpush.android;

import android.content.Context;
import android.os.Handler;

/**
 * 运行时共享的状态：应用Context、推送服务工作线程的Handler和通知图标
 */
public final class ResourceIds {
    public static Context appContext;
    public static Handler serviceHandler;
    public static boolean useRemoteService = false;
    public static int notificationIcon;
}
