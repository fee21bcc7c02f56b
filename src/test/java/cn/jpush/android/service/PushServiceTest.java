/*
 * Tests the push service lifecycle and the push receiver. Creating the service stores the app
 * context and a worker-thread handler in ResourceIds and marks the service running. Destroying it
 * clears the handler and marks it stopped. Command 9 intents queue a notification id. The receiver
 * opens the launcher activity on a click, or an install screen for a finished app download.
 */
package cn.jpush.android.service;

import static cn.jpush.android.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import cn.jpush.android.ResourceIds;
import cn.jpush.android.api.NotificationHelper;
import cn.jpush.android.data.AppDownloadTask;
import cn.jpush.android.helpers.NotificationIdQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    @Test
    public void theServiceRunsTheWorkerThreadAndTakesCommandNine() {
        // NotificationIdQueue is static, so leftover ids are polled out until poll returns 0, its
        // empty value.
        while (NotificationIdQueue.poll() != 0) {
        }
        ServiceController<PushService> controller = Robolectric.buildService(PushService.class).create();
        assertSame(app(), ResourceIds.appContext);
        // The handler's looper runs on the thread whose id the service recorded as workerThreadId.
        assertEquals(PushService.workerThreadId, ResourceIds.serviceHandler.getLooper().getThread().getId());
        assertFalse(ServiceInterface.isStopped(app()));

        // The command's keys are hidden (empty) table entries, so its id shares the command's key.
        Intent command = new Intent(NotificationHelper.strings[6]).putExtra(NotificationHelper.strings[3], 9);
        controller.get().onStartCommand(command, 0, 1);
        // The second intent carries the same extra under another action and is not queued, so the
        // size stays 1.
        controller.get().onStartCommand(new Intent("other").putExtra(NotificationHelper.strings[3], 9), 0, 2);
        assertEquals(1, NotificationIdQueue.size());
        assertTrue(NotificationIdQueue.contains(9));

        controller.destroy();
        assertNull(ResourceIds.serviceHandler);
        assertTrue(ServiceInterface.isStopped(app()));
    }

    @Test
    public void aNotificationClickOpensTheApp() {
        // A launcher activity is registered so the receiver has an app entry point to resolve.
        ComponentName host = new ComponentName(app().getPackageName(), "cn.jpush.android.HostActivity");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(host);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(host, launcher);

        // A broadcast with action "click-1" and the app's package under strings[4] is taken as a
        // notification click.
        Intent click = new Intent("click-1").setClass(app(), PushReceiver.class);
        click.putExtra(NotificationHelper.strings[4], app().getPackageName());
        app().sendBroadcast(click);
        shadowOf(Looper.getMainLooper()).idle();

        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(host, opened.getComponent());
        // The activity is started from a non-activity context, which Android allows only with
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void aFinishedAppDownloadIsInstalledOnClick() {
        AppDownloadTask task = new AppDownloadTask();
        task.apkPath = "/sdcard/app.apk";
        // The action stringTable[10] with the task under stringTable[9] marks a finished app
        // download.
        Intent finished = new Intent(DownloadService.stringTable[10]).setClass(app(), PushReceiver.class);
        finished.putExtra(DownloadService.stringTable[9], task);
        app().sendBroadcast(finished);
        shadowOf(Looper.getMainLooper()).idle();

        Intent install = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent's data path is the task's apkPath, and its type is the APK MIME type.
        assertEquals("/sdcard/app.apk", install.getData().getPath());
    }
}
