/*
 * Sets up a fake host before any SDK call. The package info gets an APP_KEY meta-data entry,
 * external storage reads as mounted, and a local HTTP server on a free port answers every path
 * with one small body. The jobs then run in order against the single Application and its shadow,
 * so broadcast counts add up from one step to the next. The server is started before the download
 * and fetch steps, which need it, and stopped right after the fetch.
 */
package cn.jpush.android.api;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import cn.jpush.android.ResourceIds;
import cn.jpush.android.cell.CellCollector;
import cn.jpush.android.data.FileDownloadTask;
import cn.jpush.android.data.JPushLocalNotification;
import cn.jpush.android.data.RichPushEntity;
import cn.jpush.android.service.DownloadService;
import cn.jpush.android.service.LocalNotificationScheduler;
import cn.jpush.android.service.PushService;
import cn.jpush.android.service.ServiceInterface;
import cn.jpush.android.util.CacheReporter;
import cn.jpush.android.util.DeviceInfoReporter;
import cn.jpush.android.util.DirectoryHelper;
import cn.jpush.android.util.FileUtils;
import cn.jpush.android.util.HttpHelper;
import cn.jpush.android.util.JsonCache;
import cn.jpush.android.util.PackageUtils;
import cn.jpush.android.util.UploadCallback;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the host app under Robolectric: starts the SDK and calls each job as an app would,
 * printing what each call gave back. Run with: mvn -B -q test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Prints one tagged line per job; the result is joined by string concatenation, so a null
     * result prints as null.
     */
    private static void show(String job, Object result) {
        System.out.println("[example] " + job + ": " + result);
    }

    /**
     * Turns a call's outcome into text: "done" on a normal return, or the exception's text for any
     * RuntimeException, so one failing job does not end the whole run; Errors are not caught.
     */
    private static Object attempt(Runnable call) {
        try {
            call.run();
            return "done";
        } catch (RuntimeException e) {
            return "stopped with " + e;
        }
    }

    @Test
    public void run() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // Edits the stored package info in place, so later getApplicationInfo calls with
        // GET_META_DATA, as AppConfig makes, can see the APP_KEY entry.
        PackageInfo host = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        host.applicationInfo.metaData = new Bundle();
        host.applicationInfo.metaData.putString("APP_KEY", "example-app-key");
        // Code that checks the external storage state sees it as available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // Port 0 lets the system pick a free port; the real port is read back after start to build
        // base.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request gets status 200 and the same UTF-8 body whatever its path; giving the
        // length up front sends a fixed-length response.
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = "example file".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        final String base = "http://127.0.0.1:" + server.getAddress().getPort();

        // Robolectric creates the service and runs its onCreate; the next line reports whether the
        // shared app context is set and which worker thread id the service holds.
        Robolectric.setupService(PushService.class);
        show("push service", "app context set " + (ResourceIds.appContext != null) + ", worker thread " + PushService.workerThreadId);
        CrashHandler.getInstance().register(app);
        LifecycleRegistrar.registerLifecycle(app);
        // Prints true only if CrashHandler is now the default uncaught-exception handler.
        show("crash handler", Thread.getDefaultUncaughtExceptionHandler() == CrashHandler.getInstance());

        PageSessionManager pages = PageSessionManager.getInstance();
        // The first page is ended by hand; the second is not, so only stopping the Activity can
        // end it, through LifecycleCallbacks.onActivityStopped.
        pages.onPageStart(app, "Home");
        pages.onPageEnd(app, "Home");
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        pages.onPageStart(activity.get(), "Main");
        activity.pause().stop();
        // Lists whatever records the manager holds after both pages, with durations in seconds.
        for (PageRecord record : pages.pageRecords) {
            show("page session", record.pageName + " " + record.duration + " s");
        }

        final RichPushEntity message = new RichPushEntity();
        message.messageId = "1001";
        // An empty message goes first; the broadcast count printed next shows whether
        // showNotification sent anything for empty text.
        message.message = "";
        NotificationHelper.showNotification(app, message);
        show("notification without text", shadowOf(app).getBroadcastIntents().size() + " broadcast");
        message.message = "Hello";
        // The same message with text; attempt reports a RuntimeException instead of ending the
        // run.
        show("notification", attempt(new Runnable() {
            public void run() {
                NotificationHelper.showNotification(app, message);
            }
        }));
        show("cancel", attempt(new Runnable() {
            public void run() {
                // Passes a null context; attempt captures any RuntimeException this raises.
                NotificationHelper.cancelNotification(null, NotificationHelper.getNotificationId(message, 0));
            }
        }));

        FileDownloadTask download = new FileDownloadTask();
        download.id = "file1";
        download.title = "Example file";
        download.url = base + "/file.txt";
        // Robolectric does not start services by itself, so the queued Intent is taken from the
        // shadow and DownloadService is created and started by hand.
        ServiceInterface.startDownload(app, download);
        Intent start = shadowOf(app).getNextStartedService();
        Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
        // Polls up to 100 times, 20 ms apart (about 2 s), running queued main-looper work each
        // time, until a toast text appears; if none appears, null is printed.
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        show("download", ShadowToast.getTextOfLatestToast());

        LocalNotificationScheduler scheduler = LocalNotificationScheduler.getInstance(app);
        scheduler.initDatabase(app);
        JPushLocalNotification local = new JPushLocalNotification();
        local.setNotificationId(7);
        // A broadcast time one second in the past makes the notification due at once; idling the
        // main looper afterwards lets queued work run.
        local.setBroadcastTime(System.currentTimeMillis() - 1000);
        local.setContent("Time to go");
        scheduler.addNotification(app, local);
        shadowOf(Looper.getMainLooper()).idle();
        show("local notification", shadowOf(app).getBroadcastIntents().size() + " broadcasts in all");

        show("cell info", new CellCollector(app).collectCellInfos());

        // Records one request, then reports and resets the stored statistics.
        CacheReporter.recordRequest(app, 1, 500L, 0);
        CacheReporter.reportAndReset(app);
        show("request statistics", "recorded and reported");
        show("device info", DeviceInfoReporter.collectDeviceInfo(app));
        DeviceInfoReporter.reportDeviceInfo(app);
        show("stored device id", DeviceInfoReporter.getStoredDeviceId(app));

        JsonCache.submitSingleCache(app, new JSONObject().put("event", "example"));
        // The callback prints the result code whenever sendArray calls it; the run does not wait
        // for it.
        JsonCache.sendArray(app, new JSONArray().put(new JSONObject().put("event", "example")), new UploadCallback() {
            public void onResult(int code) {
                show("upload", "result " + code);
            }
        });

        // The local server gives the same body here as for the download; the output shows the text
        // in brackets and whether isInvalidResult rejects it.
        String fetched = HttpHelper.fetchString(base + "/page", 1, 200);
        show("fetch", "[" + fetched + "] invalid " + HttpHelper.isInvalidResult(fetched));
        // Delay 0 stops the server without waiting for exchanges still in progress.
        server.stop(0);

        show("directories", DirectoryHelper.getPackageSubDir(app, "1001") + " and " + DirectoryHelper.getExternalBaseDir(app));
        String path = new File(app.getFilesDir(), "example.bin").getPath();
        // Both writes go to the same path and print whatever the two helpers return; the path is
        // deleted right after.
        show("file helpers", "bytes written " + FileUtils.writeBytesFile(path, new byte[] { 1, 2 })
                + ", text written " + FileUtils.writeTextFile(path, "text", app));
        FileUtils.deleteRecursively(path);
        // Prints the requested permissions and the size of the list getInstalledApps returns for
        // false.
        show("package info", Arrays.toString(PackageUtils.getRequestedPermissions(app)) + ", "
                + PackageUtils.getInstalledApps(app, false).size() + " installed apps");
    }
}
