/*
 * A runnable that first sends the scheduler's due local notifications and then reschedules all of
 * them, in that order, on whichever thread runs it.
 */
package cn.jpush.android.service;

import android.content.Context;

final class BackgroundRefreshTask implements Runnable {
    private final LocalNotificationScheduler scheduler;
    private final Context context;

    BackgroundRefreshTask(LocalNotificationScheduler scheduler, Context context) {
        this.scheduler = scheduler;
        this.context = context;
    }

    @Override
    public final void run() {
        scheduler.sendDueNotifications(context);
        scheduler.rescheduleAll(context);
    }
}
