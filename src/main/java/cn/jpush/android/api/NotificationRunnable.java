/*
 * Defers sending a notification for a download task: the context and task are captured at
 * construction and given to NotificationHelper.sendNotification when run.
 */
package cn.jpush.android.api;

import android.content.Context;

import cn.jpush.android.data.DownloadTask;

final class NotificationRunnable implements Runnable {
    private final Context context;
    private final DownloadTask task;

    NotificationRunnable(Context context, DownloadTask task) {
        this.context = context;
        this.task = task;
    }

    @Override
    public final void run() {
        NotificationHelper.sendNotification(context, task);
    }
}
