/*
 * Two kinds of logging method. The no-argument ones have empty bodies and print nothing, so calls
 * such as Logger.error() in catch blocks leave no output. The tag-and-message overloads pass
 * straight to android.util.Log at debug, warn and error level.
 */
package cn.jpush.android.util;

import android.util.Log;

/**
 * SDK的日志：不带消息的调用没有内容可打印，带标签和消息的调用写入android.util.Log
 */
public final class Logger {
    public static void verbose() {
    }

    public static void debug() {
    }

    public static void info() {
    }

    public static void trace() {
    }

    public static void warn() {
    }

    public static void warnException() {
    }

    public static void error() {
    }

    public static void errorException() {
    }

    public static void exception() {
    }

    public static void critical() {
    }

    public static void fatal() {
    }

    public static void failure() {
    }

    public static void networkError() {
    }

    public static void downloadError() {
    }

    public static void lookupError() {
    }

    public static void writeError() {
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
