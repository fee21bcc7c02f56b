/*
 * Tests the local-notification scheduler. A due notification is broadcast once and a cancelled one
 * never. Only notifications due within five minutes get a main-looper callback. A background
 * refresh sends what is due, and a check synchronizes on the scheduler. Setup drops the static
 * singleton and database, so each test gets a fresh scheduler and store before initDatabase runs.
 * Broadcasts are read from the application shadow, and idle or idleFor advances looper time to
 * fire scheduled callbacks.
 */
package cn.jpush.android.service;

import static cn.jpush.android.TestSupport.app;
import static cn.jpush.android.TestSupport.drain;
import static cn.jpush.android.TestSupport.reset;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import cn.jpush.android.data.JPushLocalNotification;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationSchedulerTest {
    private LocalNotificationScheduler scheduler;

    @Before
    public void freshScheduler() throws Exception {
        reset(LocalNotificationScheduler.class, "instance");
        LocalNotificationScheduler.database = null;
        scheduler = LocalNotificationScheduler.getInstance(app());
        scheduler.initDatabase(app());
    }

    /**
     * Broadcast time is epoch milliseconds, compared with System.currentTimeMillis in every test.
     */
    private static JPushLocalNotification notification(long id, long broadcastTime) {
        JPushLocalNotification notification = new JPushLocalNotification();
        notification.setNotificationId(id);
        notification.setBroadcastTime(broadcastTime);
        notification.setTitle("Reminder");
        notification.setContent("Time to go");
        return notification;
    }

    private static List<Intent> broadcasts() {
        return shadowOf(app()).getBroadcastIntents();
    }

    /**
     * Robolectric returns Duration.ZERO when the main looper holds no scheduled task, which the
     * tests use to mean "nothing scheduled".
     */
    private static Duration nextScheduled() {
        return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
    }

    @Test
    public void aDueNotificationIsBroadcastOnce() {
        // A broadcast time one second in the past makes the notification due immediately.
        JPushLocalNotification due = notification(11, System.currentTimeMillis() - 1000);
        scheduler.addNotification(app(), due);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, broadcasts().size());
        Intent sent = broadcasts().get(0);
        // The broadcast carries the app's package name as a category.
        assertTrue(sent.hasCategory(app().getPackageName()));

        // Running a check for id 11 after it has fired sends nothing new; the count stays 1.
        new NotificationCheckTask(scheduler, 11).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, broadcasts().size());
    }

    // A check posted to the main thread shares the record and database with the background
    // refresh, so it waits for the scheduler's lock as the refresh does.
    @Test
    public void aCheckWaitsForTheSchedulersLock() throws Exception {
        scheduler.addNotification(app(), notification(16, System.currentTimeMillis() + 60000L));
        Thread check = new Thread(new NotificationCheckTask(scheduler, 16));
        // While the test holds the scheduler's monitor, the check thread must block. Polling every
        // 5 ms for up to 10 s waits for that state.
        synchronized (scheduler) {
            check.start();
            long deadline = System.currentTimeMillis() + 10000;
            while (check.isAlive() && check.getState() != Thread.State.BLOCKED && System.currentTimeMillis() < deadline) {
                Thread.sleep(5);
            }
            assertEquals(Thread.State.BLOCKED, check.getState());
        }
        // Leaving the synchronized block releases the lock, so the check finishes within the
        // bounded join.
        check.join(10000);
        assertFalse(check.isAlive());
    }

    @Test
    public void aCancelledNotificationIsNotBroadcast() {
        scheduler.addNotification(app(), notification(12, System.currentTimeMillis() + 1500));
        scheduler.cancelNotification(app(), 12);
        // Two seconds of looper time passes the 1.5 s broadcast time, and sendDueNotifications
        // runs as well; neither broadcasts the cancelled id.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        scheduler.sendDueNotifications(app());

        assertEquals(0, broadcasts().size());
    }

    @Test
    public void onlyNotificationsDueWithinFiveMinutesAreScheduled() {
        long now = System.currentTimeMillis();
        // Ten minutes ahead is beyond the five-minute window, so nothing is scheduled.
        scheduler.addNotification(app(), notification(13, now + 10 * 60 * 1000L));
        assertEquals(Duration.ZERO, nextScheduled());

        scheduler.addNotification(app(), notification(14, now + 60 * 1000L));
        // One minute ahead is inside the window. The callback is scheduled more than 50 s out.
        assertTrue(nextScheduled().compareTo(Duration.ofSeconds(50)) > 0);

        // The looper's clock passes the minute before the wall clock does: not yet due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals(Duration.ZERO, nextScheduled());
        // After two minutes of looper time the wall clock is still before id 14's time.
        // rescheduleAll posts a new callback, and nothing is broadcast.
        scheduler.rescheduleAll(app());
        assertTrue(nextScheduled().compareTo(Duration.ZERO) > 0);
        assertEquals(0, broadcasts().size());
    }

    @Test
    public void aBackgroundRefreshSendsWhatIsDue() throws Exception {
        scheduler.addNotification(app(), notification(15, System.currentTimeMillis() - 1000));
        scheduler.refreshInBackground(app());
        // drain gets a null instance because the executor field is static.
        drain(LocalNotificationScheduler.class, null, "executor");
        assertEquals(1, broadcasts().size());

        // Idling the main looper afterwards adds no second broadcast for the notification the
        // refresh already sent.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, broadcasts().size());
    }
}
