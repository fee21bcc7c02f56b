/*
 * Stores local notifications in a database and delivers them as ordered broadcasts when they are
 * due. addNotification writes a row with count 1 and, if the row is due within five minutes, posts
 * a NotificationCheckTask on a main-thread Handler. rescheduleAll re-arms a check for every row
 * due within that same window, and sendDueNotifications broadcasts the rows that queryByState
 * returns. The single instance, the static database and the static notificationInfo record are
 * shared by these paths and by NotificationCheckTask. For that reason each database path here runs
 * while holding the scheduler's monitor, and it closes the cursor and the database in finally.
 */
package cn.jpush.android.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import cn.jpush.android.data.JPushLocalNotification;
import cn.jpush.android.data.LocalNotificationDatabase;
import cn.jpush.android.data.LocalNotificationRecord;
import cn.jpush.android.util.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class LocalNotificationScheduler {
	private static final String[] STRINGS = new String[] { decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode("") };
	private static LocalNotificationScheduler instance = null;
	private Handler handler = null;
	Context context = null;
	String packageName = "";
	static LocalNotificationDatabase database = null;
	/**
	 * One record object serves as the fillRecord target for every query. Its values hold only
	 * until the next fillRecord, which is why everything that reads it holds the scheduler's lock.
	 */
	static LocalNotificationRecord notificationInfo = new LocalNotificationRecord();
	/**
	 * A single worker thread, so background refreshes run one at a time in the order they were
	 * submitted.
	 */
	private static ExecutorService executor = Executors.newSingleThreadExecutor();
	private static Object lock = new Object();

	private LocalNotificationScheduler(Context context) {
		Logger.trace();
		// Checks are posted to the main looper, so scheduleAlarm can be called from any thread.
		handler = new Handler(Looper.getMainLooper());
		this.context = context;
		this.packageName = this.context.getPackageName();
	}

	/**
	 * Only the context from the first call is kept. Later calls get the same instance whatever
	 * context they pass.
	 */
	public static LocalNotificationScheduler getInstance(Context context) {
		Logger.trace();
		synchronized (lock) {
			if (instance == null) {
				instance = new LocalNotificationScheduler(context);
			}
		}
		return instance;
	}

	public final synchronized void initDatabase(Context context) {
		Logger.debug(STRINGS[1], STRINGS[10]);
		if (database == null) {
			database = new LocalNotificationDatabase(context);
		}
		database.open(true);
		if (database.init()) {
			Logger.trace();
		}
		database.close();
	}

	/**
	 * Returns true even when no row has this id, because a count of 0 skips the update. Only an
	 * exception gives false. A pending row is rewritten with count 0 and a third value of 1, the
	 * same values the check task writes for a cancelled row, so a check already posted for this id
	 * sends nothing.
	 */
	public final synchronized boolean cancelNotification(Context context,
			long notificationId) {
		Logger.debug(STRINGS[1], STRINGS[0]);
		if (database == null) {
			database = new LocalNotificationDatabase(context);
		}
		Cursor cursor = null;
		try {
			database.open(true);
			cursor = database.queryById(notificationId, 0);
			database.fillRecord(cursor, notificationInfo);
			if (notificationInfo.getCount() > 0) {
				StringBuilder logStr = new StringBuilder();
				logStr.append(STRINGS[2]);
				logStr.append(notificationInfo.getCount());
				Logger.trace();
				database.update(notificationId, 0, 1, 0,
						notificationInfo.getContent(),
						notificationInfo.getBroadcastTime(),
						notificationInfo.getAddTime());
			}
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			database.close();
		}

	}

	public final synchronized boolean addNotification(Context context,
			JPushLocalNotification jPushLocalNotification) {
		Logger.debug(STRINGS[1], STRINGS[9]);
		// Example: a broadcast time 90000 ms ahead gives a delay of 90000. A time already past
		// gives a negative delay, which scheduleAlarm posts at once.
		long currentTimestamp = System.currentTimeMillis();
		long delayTimeFromNow = jPushLocalNotification
				.getBroadcastTime() - currentTimestamp;
		if (ServiceInterface.isStopped(context)) {
			Logger.trace();
		}
		if (database == null) {
			database = new LocalNotificationDatabase(context);
		}
		Cursor cursor = null;
		try {
			database.open(true);
			cursor = database.queryById(jPushLocalNotification
					.getNotificationId(), 0);
			database.fillRecord(cursor, notificationInfo);
			// If the filled record does not carry this id, a row is inserted; otherwise the
			// existing row is overwritten. Both cases store count 1, the JSON content and the
			// current time as the add time.
			if (notificationInfo.getId() != jPushLocalNotification
					.getNotificationId()) {
				database
						.insert(jPushLocalNotification
								.getNotificationId(),
								1,
								0,
								0,
								jPushLocalNotification.toJSON(),
								jPushLocalNotification
										.getBroadcastTime(),
								currentTimestamp);
			} else {
				database
						.update(jPushLocalNotification
								.getNotificationId(),
								1,
								0,
								0,
								jPushLocalNotification.toJSON(),
								jPushLocalNotification
										.getBroadcastTime(),
								currentTimestamp);
			}
		} catch (Exception e) {
			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			database.close();
		}
		// Notifications due within the next five minutes are scheduled right away
		if (delayTimeFromNow < 300000L) {
			// Later notifications are left to rescheduleAll, which re-arms them once they fall
			// inside the same 300000 ms window.
			scheduleAlarm(jPushLocalNotification.getNotificationId(),
					delayTimeFromNow);
		}
		return true;
	}

	/**
	 * Each row returned by queryDueWithin for the next 300000 ms gets a check delayed by its
	 * broadcast time minus now, so overdue rows are posted at once. Errors while reading are
	 * swallowed so the cursor and database still close.
	 */
	public final synchronized void rescheduleAll(Context context) {
		Logger.trace();
		try {
			if (database == null) {
				database = new LocalNotificationDatabase(
						context);
			}
			Cursor cursor = null;
			try {
				// This pass only reads rows, and it opens with false where the writing paths pass
				// true.
				database.open(false);
				long currentTimestamp = System.currentTimeMillis();
				cursor = database.queryDueWithin(currentTimestamp,
						300000L);
				if (cursor.moveToFirst()) {
					do {
						database.fillRecord(cursor,
								notificationInfo);
						scheduleAlarm(notificationInfo
								.getId(), notificationInfo
								.getBroadcastTime()
								- currentTimestamp);
					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				database.close();
			}
		} catch (Exception e) {
			new StringBuilder().append(STRINGS[12]).append(e);
			Logger.trace();
			e.printStackTrace();
		}
	}

	/**
	 * Returns at once; the refresh runs later on the shared single-thread executor.
	 */
	public final void refreshInBackground(Context context) {
		Logger.trace();
		executor.execute(new BackgroundRefreshTask(this, context));
	}

	/**
	 * Broadcasts each row returned, then rewrites it with count 0 and keeps its content and times,
	 * so a check that fires later for it sends nothing. If an exception occurs partway, the rows
	 * already sent keep their update and the remaining rows are skipped.
	 */
	final synchronized void sendDueNotifications(Context context) {
		Logger.trace();
		Cursor cursor = null;
		try {
			if (database == null) {
				database = new LocalNotificationDatabase(context);
			}
			database.open(true);
			long currentTimestamp = System.currentTimeMillis();
			cursor = database.queryByState(1, currentTimestamp);
			if (cursor.moveToFirst()) {
				do {
					database.fillRecord(cursor, notificationInfo);
					sendNotificationBroadcast(context,
							notificationInfo
									.getContent(),
							packageName, "");
					database
							.update(notificationInfo.getId(), 0,
									0,
									0,
									notificationInfo.getContent(),
									notificationInfo.getBroadcastTime(),
									notificationInfo.getAddTime());
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Logger.warn(STRINGS[1], new StringBuilder()
					.append(STRINGS[13]).append(e.getMessage()).toString());
			e.printStackTrace();
		}finally{
			if (cursor != null) {
				cursor.close();
			}
			database.close();
		}
	}

	/**
	 * Negative ids are dropped. A delay of zero or less posts the check immediately; otherwise it
	 * runs after that many milliseconds on the main thread.
	 */
	private synchronized void scheduleAlarm(long notificationId,
			long delayTimeFromNow) {
		Logger.trace();
		if (notificationId < 0) {
			Logger.error();
			return;
		}
		if (handler != null) {
			NotificationCheckTask checkTask = new NotificationCheckTask(
					this, notificationId);
			if (delayTimeFromNow <= 0) {
				Logger.trace();
				handler.post(checkTask);
				return;
			}
			StringBuilder alarmMsg = new StringBuilder();
			alarmMsg.append(STRINGS[11]);
			alarmMsg.append(delayTimeFromNow);
			Logger.trace();
			handler.postDelayed(checkTask, delayTimeFromNow);
		}
	}

	/**
	 * The intent carries the package name as its category and requires a permission named from the
	 * package name plus a fixed suffix. Only receivers that match both get it, in priority order.
	 */
	final void sendNotificationBroadcast(Context context, String msg,
			String packageName, String intentAction) {
		Logger.trace();
		Intent intent = new Intent(
				STRINGS[5]);
		intent.putExtra(STRINGS[8], intentAction);
		intent.putExtra(STRINGS[7],
				packageName);
		intent.putExtra(STRINGS[6], msg);
		intent
				.putExtra(STRINGS[4], 1);
		intent.addCategory(packageName);
		context.sendOrderedBroadcast(intent,
				packageName
						+ STRINGS[3]);
		Logger.trace();
	}

	// Strings are stored XOR-encoded and decoded when the class is loaded
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 15;
				break;
			case 1:
				key = 23;
				break;
			case 2:
				key = 94;
				break;
			case 3:
				key = 5;
				break;
			default:
				key = 56;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// intern() makes equal decoded strings share one instance.
		return new String(chars).intern();
	}
}
