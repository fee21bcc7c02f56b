/*
 * Posted by scheduleAlarm to the main-thread Handler, this task re-reads one notification's row by
 * id when its delay ends and decides whether to broadcast it. It works on the scheduler's static
 * database and shared record. Locking on the scheduler instance keeps it from interleaving with
 * the scheduler's synchronized methods.
 */
package cn.jpush.android.service;

import android.database.Cursor;

import cn.jpush.android.data.LocalNotificationDatabase;
import cn.jpush.android.util.Logger;

final class NotificationCheckTask implements Runnable {
	final long notificationId;
	final LocalNotificationScheduler scheduler;

	NotificationCheckTask(LocalNotificationScheduler scheduler,
			long notificationId) {
		this.scheduler = scheduler;
		this.notificationId = notificationId;
	}

	@Override
	public final void run() {
		synchronized (this.scheduler) {
			// Creates the database from the scheduler's context if no scheduler method has done so
			// yet.
			if (null == LocalNotificationScheduler.database
					&& null != this.scheduler.context) {
				LocalNotificationScheduler.database = new LocalNotificationDatabase(
						this.scheduler.context);
			}
			Cursor cursor = null;
			try {
				LocalNotificationScheduler.database.open(true);
				cursor = LocalNotificationScheduler.database.queryById(
						this.notificationId, 0);
				LocalNotificationScheduler.database
						.fillRecord(cursor, LocalNotificationScheduler.notificationInfo);
				// A cancelled row is rewritten with count 0 and its flag kept at 1, and nothing is
				// sent.
				if (1 == LocalNotificationScheduler.notificationInfo.getCancelled()) {
					Logger.trace();
					LocalNotificationScheduler.database
							.update(LocalNotificationScheduler.notificationInfo
									.getId(),
									0,
									1,
									0,
									LocalNotificationScheduler.notificationInfo
											.getContent(),
									LocalNotificationScheduler.notificationInfo
											.getBroadcastTime(),
									LocalNotificationScheduler.notificationInfo
											.getAddTime());
				} else if (LocalNotificationScheduler.notificationInfo.getCount() > 1) {
					// A count above 1 is only decremented, for example from 3 to 2; nothing is
					// broadcast and no new check is posted here.
					Logger.trace();
					LocalNotificationScheduler.database
							.update(LocalNotificationScheduler.notificationInfo
									.getId(),
									LocalNotificationScheduler.notificationInfo
											.getCount() - 1,
									0,
									0,
									LocalNotificationScheduler.notificationInfo
											.getContent(),
									LocalNotificationScheduler.notificationInfo
											.getBroadcastTime(),
									LocalNotificationScheduler.notificationInfo
											.getAddTime());
				} else if (LocalNotificationScheduler.notificationInfo.getCount() == 1) {
					// On the last pending delivery the row is broadcast only once its time has
					// arrived, and then stored with count 0. If the check fires early, nothing is
					// sent and nothing here re-arms it.
					Logger.trace();
					long currentTime = System.currentTimeMillis();
					if (LocalNotificationScheduler.notificationInfo.getBroadcastTime() <= currentTime) {
						this.scheduler
								.sendNotificationBroadcast(
										this.scheduler.context,
										LocalNotificationScheduler.notificationInfo
												.getContent(),
										this.scheduler.packageName, "");
						LocalNotificationScheduler.database
								.update(LocalNotificationScheduler.notificationInfo
										.getId(),
										0,
										0,
										0,
										LocalNotificationScheduler.notificationInfo
												.getContent(),
										LocalNotificationScheduler.notificationInfo
												.getBroadcastTime(),
										LocalNotificationScheduler.notificationInfo
												.getAddTime());
					} else
						Logger.trace();
				} else {
					// A count of 0 or below, as written after a delivery or a cancel, needs no
					// action.
					Logger.trace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				LocalNotificationScheduler.database.close();
			}
		}
	}
}
