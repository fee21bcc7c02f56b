/*
 * Formats this process's pid and uid as "pid,uid", e.g. "1234,10056".
 */
package cn.jpush.android.util;

import android.os.Process;

public final class ProcessInfo {
    /**
     * 当前进程的pid和uid
     */
    public static String getInfo() {
        return Process.myPid() + "," + Process.myUid();
    }
}
