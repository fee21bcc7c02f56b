/*
 * Exercises NotificationHelper under Robolectric with the push service started. The tests cover
 * which messages lead to a broadcast or a notification, custom builders chosen by builder id,
 * per-notification click intents, hand-off from the push worker thread, notification id
 * derivation, the queue's maximum count and the download notification. The static id queue is
 * emptied and the service started before each test, and workerThreadId reset after, because both
 * outlive a test's application. Several tests expect a NullPointerException when posting reaches
 * the NotificationManager, and check what happened before it.
 */
package cn.jpush.android.api;

import static cn.jpush.android.TestSupport.app;
import static cn.jpush.android.TestSupport.startPush;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;

import cn.jpush.android.data.DownloadTask;
import cn.jpush.android.data.RichPushEntity;
import cn.jpush.android.helpers.NotificationIdQueue;
import cn.jpush.android.service.PushReceiver;
import cn.jpush.android.service.PushService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.Adler32;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {
    @Before
    public void emptyQueue() {
        // poll returns 0 once the queue is empty, so this loop drains ids left by earlier tests.
        while (NotificationIdQueue.poll() != 0) {
        }
        startPush();
    }

    @After
    public void noWorkerThread() {
        // A test that set the id to its own thread would otherwise change how later tests' calls
        // are run.
        PushService.workerThreadId = -1L;
    }

    private static RichPushEntity message(String id, String text) {
        RichPushEntity message = new RichPushEntity();
        message.messageId = id;
        message.message = text;
        message.title = "Title";
        return message;
    }

    private static int broadcasts() {
        // Counts the broadcasts the application has sent so far in this test.
        return shadowOf(app()).getBroadcastIntents().size();
    }

    @Test
    public void aMessageWithoutTextOnlySendsTheReceivedBroadcast() {
        // With empty text, exactly one broadcast goes out, carrying the app's package as a
        // category, and no notification id is recorded.
        NotificationHelper.showNotification(app(), message("1001", ""));

        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).hasCategory(app().getPackageName()));
        assertEquals(0, NotificationIdQueue.size());
    }

    @Test
    public void onlyAnAlertingRichMessageIsShown() {
        DownloadTask plain = new DownloadTask();
        plain.messageId = "1";
        NotificationHelper.showNotification(app(), plain);
        RichPushEntity silent = message("2", "");
        silent.notificationEnabled = false;
        NotificationHelper.showNotification(app(), silent);
        // A plain DownloadTask and a rich message with notifications disabled both produce no
        // broadcast at all, unlike the empty-text rich message in the previous test.
        assertEquals(0, broadcasts());
    }

    // The builder the app set for the message's builder id makes the notification; posting it
    // then stops at the NotificationManager, whose service name is a hidden (empty) string.
    @Test
    public void theMessageIsBuiltByTheBuilderSetForItsId() {
        final List<Map<String, String>> asked = new ArrayList<Map<String, String>>();
        JPushInterface.setPushNotificationBuilder(7, new PushNotificationBuilder() {
            @Override
            public Notification buildNotification(Map<String, String> extras) {
                asked.add(extras);
                return super.buildNotification(extras);
            }
        });
        // Confirms the registration before the builder is used.
        assertTrue(JPushInterface.hasCustomBuilder(7));
        RichPushEntity message = message("1002", "Hello");
        message.builderId = 7;
        // A null title shows the registered builder is still called without one.
        message.title = null;
        try {
            NotificationHelper.showNotification(app(), message);
            fail("no NotificationManager under the hidden name");
        } catch (NullPointerException expected) {
        }
        // Exactly one call, with the text among the extras' values, shows the builder for id 7 ran
        // once before posting failed.
        assertEquals(1, asked.size());
        assertTrue(asked.get(0).containsValue("Hello"));
    }

    // Without the declared receiver every message's click intent has the same action: each
    // notification still needs its own one-shot intent, or the first click spends the other's.
    @Test
    public void withoutTheReceiverEachNotificationKeepsItsOwnClick() throws Exception {
        shadowOf(app().getPackageManager()).removeReceiver(new ComponentName(app(), PushReceiver.class));
        final List<Notification> built = new ArrayList<Notification>();
        JPushInterface.setPushNotificationBuilder(8, new PushNotificationBuilder() {
            @Override
            public Notification buildNotification(Map<String, String> extras) {
                // Each built notification is kept so that its content intent can be fired after
                // both messages have been handled.
                built.add(super.buildNotification(extras));
                return built.get(built.size() - 1);
            }
        });
        for (String id : new String[] { "3001", "3002" }) {
            RichPushEntity message = message(id, "Hello");
            message.builderId = 8;
            try {
                NotificationHelper.showNotification(app(), message);
                fail("no NotificationManager under the hidden name");
            } catch (NullPointerException expected) {
            }
        }
        // If both notifications shared one one-shot PendingIntent, the second send would throw
        // CanceledException and fail the test.
        built.get(0).contentIntent.send();
        built.get(1).contentIntent.send();
    }

    @Test
    public void onThePushWorkerThreadTheMessageIsHandedToANewThread() throws Exception {
        // Treating the test thread as the push worker makes the helper hand the message to a new
        // thread, so the broadcast arrives asynchronously.
        PushService.workerThreadId = Thread.currentThread().getId();
        NotificationHelper.showNotification(app(), message("1003", ""));
        // Polls every 10 ms for up to 10 seconds rather than asserting at once.
        long deadline = System.currentTimeMillis() + 10000;
        while (broadcasts() == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertEquals(1, broadcasts());
    }

    @Test
    public void numericMessageIdsAreTheirOwnNotificationIds() {
        // A numeric message id is used as it stands: "1234" gives 1234, and an empty id gives 0.
        assertEquals(1234, NotificationHelper.getNotificationId(message("1234", ""), 1));
        assertEquals(0, NotificationHelper.getNotificationId(message("", ""), 0));

        RichPushEntity named = message("1234", "");
        // A set overrideMessageId takes precedence over the numeric id.
        named.overrideMessageId = "msg-abc";
        Adler32 adler = new Adler32();
        adler.update("msg-abc".getBytes());
        // The expected base is the absolute value of the override's Adler-32 checksum taken as an
        // int.
        int base = Math.abs((int) adler.getValue());
        assertEquals(base, NotificationHelper.getNotificationId(named, 0));
        // With second argument 1, the id is the base plus 13889152, made non-negative.
        assertEquals(Math.abs(base + 13889152), NotificationHelper.getNotificationId(named, 1));
    }

    // Past the maximum count (5 by default) the oldest id is taken off the queue to be
    // cancelled; the cancel stops at the hidden NotificationManager name.
    @Test
    public void theQueueKeepsAtMostTheMaximumCount() {
        for (int id = 1; id <= 5; id++) {
            NotificationHelper.rememberNotificationId(app(), id);
        }
        // Repeating id 5 adds no sixth entry, so the size stays 5.
        NotificationHelper.rememberNotificationId(app(), 5);
        assertEquals(5, NotificationIdQueue.size());
        try {
            // Id 6 goes past the count of 5, so the oldest id, 1, comes off the queue before
            // posting fails.
            NotificationHelper.rememberNotificationId(app(), 6);
            fail("no NotificationManager under the hidden name");
        } catch (NullPointerException expected) {
        }
        assertEquals(5, NotificationIdQueue.size());
        // The size is still 5 and 2 is now the oldest; polling it leaves 4.
        assertEquals(2, (int) NotificationIdQueue.poll());

        // A count of 0 cancels nothing, so all 4 remaining ids stay queued.
        NotificationHelper.cancelNotificationsCount(app(), 0);
        assertEquals(4, NotificationIdQueue.size());
        while (NotificationIdQueue.poll() != 0) {
        }
        // On an empty queue both cancel calls must return without throwing.
        NotificationHelper.cancelAllNotifications(app());
        NotificationHelper.cancelNotificationsCount(app(), 3);
    }

    @Test
    public void theDownloadNotificationNeedsTheAppIcon() {
        DownloadTask task = message("1005", "Done");
        // flagType 1 on a rich message that serves as the download task.
        task.flagType = 1;
        // With the fifth argument false no notification is built; with true one is built that
        // auto-cancels and has a content intent.
        assertNull(NotificationHelper.buildNotification(app(), 1, new Intent(), task, false, true));
        Notification notification = NotificationHelper.buildNotification(app(), 1, new Intent(), task, true, true);
        assertNotNull(notification);
        // flags equals exactly FLAG_AUTO_CANCEL, so no other flag is set.
        assertEquals(Notification.FLAG_AUTO_CANCEL, notification.flags);
        assertNotNull(notification.contentIntent);
    }
}
