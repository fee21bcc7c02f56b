/*
 * Tests the download service and its worker against loopback servers. The cases cover a service
 * start stopped by the storage check; refused, missing and malformed requests; the worker's early
 * exits; restart of pending tasks; and retry bookkeeping in state notifications. Each
 * DownloadWorker is built directly and its outcome is asserted right away through the listener, so
 * the constructor does its work on the calling thread. pendingTasks and DownloadWorker.running are
 * static and shared between tests, so setup clears the first and teardown restores the second.
 * Failure states land in order in failures. onSuccess fails the test, because no case here
 * completes a download.
 */
package cn.jpush.android.service;

import static cn.jpush.android.TestSupport.app;
import static cn.jpush.android.TestSupport.loopbackServer;
import static cn.jpush.android.TestSupport.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import cn.jpush.android.data.AppDownloadTask;
import cn.jpush.android.data.DownloadTask;
import cn.jpush.android.data.FileDownloadTask;
import cn.jpush.android.util.DirectoryHelper;
import cn.jpush.android.util.FileUtils;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    private HttpServer server;
    /**
     * The counter is handed to loopbackServer, and tests expect it to stay 0 when no request gets
     * through.
     */
    private final AtomicInteger served = new AtomicInteger();
    /**
     * Holds the states passed to onFailure, in call order, so one list can be compared across
     * several workers.
     */
    private final List<Integer> failures = new ArrayList<Integer>();
    private final DownloadListener listener = new DownloadListener() {
        @Override
        public void onProgress(long downloadedBytes, long totalBytes) {
        }

        @Override
        public void onSuccess(String path, boolean alreadyThere) {
            fail("nothing is downloaded");
        }

        @Override
        public void onFailure(int state) {
            failures.add(state);
        }
    };

    @Before
    public void serveAFile() throws Exception {
        DownloadService.pendingTasks.clear();
        // Storage is mounted by default, so the storage check is not what ends most cases. One
        // test switches it to removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = loopbackServer(served);
    }

    @After
    public void stop() {
        server.stop(0);
        // One test sets the static running flag to false; restoring it keeps later tests' workers
        // from quitting at once.
        DownloadWorker.running = true;
    }

    /**
     * Builds a file task that points at the loopback server, with the given number of remaining
     * tries.
     */
    private FileDownloadTask task(int remainingTimes) {
        FileDownloadTask task = new FileDownloadTask();
        task.id = "file1";
        task.messageId = "2001";
        task.title = "A file";
        task.url = url(server, "/file.txt");
        task.remainingTimes = remainingTimes;
        return task;
    }

    // The storage state the service compares with is a hidden (empty) string, so the download
    // stops at the storage check and the user is told.
    @Test
    public void aStartedDownloadStopsAtTheStorageCheck() {
        // The task travels as a serializable extra under stringTable[9], the same key the dispatch
        // test reads back.
        Intent intent = new Intent(app(), DownloadService.class).putExtra(DownloadService.stringTable[9], task(3));
        DownloadService service = Robolectric.buildService(DownloadService.class, intent).create().get();
        service.onHandleIntent(intent);
        // Idling the main looper lets the posted toast appear before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("External storage is not available", ShadowToast.getTextOfLatestToast());
        assertEquals(0, served.get());
        assertTrue(DownloadService.pendingTasks.isEmpty());
    }

    // The request carries a hidden (empty) header name, which the server refuses: a network
    // error, retried after 3 s until no tries remain.
    @Test
    public void aRefusedDownloadIsRetriedUntilNoTriesRemain() {
        FileDownloadTask task = task(1);
        DownloadService.pendingTasks.add(task);
        new DownloadWorker(app(), task, new Bundle(), listener, 3000);

        // With one try, the worker reports one failure with state 2. Tries drop from 1 to 0, and
        // the task leaves pendingTasks.
        assertEquals(1, failures.size());
        assertEquals(2, (int) failures.get(0));
        assertEquals(0, task.remainingTimes);
        assertFalse(DownloadService.pendingTasks.contains(task));
        assertEquals(0, served.get());
    }

    /** A loopback server that answers every request, whatever its headers, with the given reply. */
    private static ServerSocket rawServer(final String reply) throws IOException {
        final ServerSocket server = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        Socket client = server.accept();
                        BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
                        String line;
                        // The loop reads request lines up to the blank line that ends the headers,
                        // so the reply is written only after the whole request head is consumed.
                        while ((line = request.readLine()) != null && line.length() > 0) {
                        }
                        client.getOutputStream().write(reply.getBytes("UTF-8"));
                        client.close();
                    }
                } catch (IOException closed) {
                }
            }
        });
        // As a daemon, the thread cannot keep the JVM alive after the tests.
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    // A server that takes the hidden (empty) header name: its answer ends the download with a
    // state, as does a task whose URL can't be opened.
    @Test
    public void theServersAnswerEndsTheDownloadWithItsState() throws Exception {
        // The first server answers 200 with an empty chunked body (a single zero-length chunk).
        // The second answers 404 with no body.
        ServerSocket found = rawServer("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\nConnection: close\r\n\r\n0\r\n\r\n");
        ServerSocket missing = rawServer("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n");

        FileDownloadTask onDisk = task(3);
        onDisk.url = "http://127.0.0.1:" + found.getLocalPort() + "/file.txt";
        // A one-byte file is written at the task's target path before the download runs.
        assertTrue(FileUtils.writeBytesFile(new File(DirectoryHelper.getPackageSubDir(app(), onDisk.id), onDisk.id).getPath(), new byte[] { 1 }));
        new DownloadWorker(app(), onDisk, new Bundle(), listener, 3000);

        FileDownloadTask gone = task(3);
        gone.id = "file2";
        gone.url = "http://127.0.0.1:" + missing.getLocalPort() + "/file.txt";
        new DownloadWorker(app(), gone, new Bundle(), listener, 3000);

        FileDownloadTask malformed = task(3);
        malformed.id = "file3";
        malformed.url = "no address";
        new DownloadWorker(app(), malformed, new Bundle(), listener, 3000);
        found.close();
        missing.close();

        // The three workers report in order: 2 for the file already on disk with an empty answer,
        // 3 for the 404, and 2 for the URL that can't be opened.
        assertEquals(Arrays.asList(2, 3, 2), failures);
    }

    @Test
    public void theWorkerGivesUpWithoutStorageTriesOrRunning() {
        // Removed storage makes the worker stop before any request.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        AppDownloadTask noStorage = new AppDownloadTask();
        noStorage.id = "app1";
        noStorage.url = url(server, "/app.apk");
        noStorage.remainingTimes = 5;
        new DownloadWorker(app(), noStorage, new Bundle(), listener, 3000);
        // Tries drop from 5 to 4 even without storage, so the attempt is counted before the worker
        // gives up.
        assertEquals(4, noStorage.remainingTimes);

        // task(0) has no tries left, and with running false task(5) also ends at once. These give
        // states 2 and 1 after the storage case's 2.
        new DownloadWorker(app(), task(0), new Bundle(), listener, 3000);
        DownloadWorker.running = false;
        new DownloadWorker(app(), task(5), new Bundle(), listener, 3000);

        assertEquals(3, failures.size());
        assertEquals(2, (int) failures.get(0));
        assertEquals(2, (int) failures.get(1));
        assertEquals(1, (int) failures.get(2));
    }

    @Test
    public void onlyAutoRestartTasksAreStartedAgain() {
        // Only a task with autoRestart set is started again. The AppDownloadTask without it stays
        // in pendingTasks.
        DownloadTask again = task(3);
        again.autoRestart = true;
        DownloadTask lost = new AppDownloadTask();
        DownloadService.pendingTasks.add(again);
        DownloadService.pendingTasks.add(lost);

        DownloadService.dispatchPendingDownloads(app());

        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        assertEquals(again.url, ((DownloadTask) started.getSerializableExtra(DownloadService.stringTable[9])).url);
        // No second service start was queued, so the task that was not restarted started nothing.
        assertEquals(null, shadowOf(app()).getNextStartedService());
        assertEquals(1, DownloadService.pendingTasks.size());
        assertTrue(DownloadService.pendingTasks.contains(lost));
    }

    // Retryable states reset the remaining tries for the resume path; posting the state
    // notification then stops at the hidden NotificationManager name.
    @Test
    public void retryableStatesResetTheRemainingTries() {
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        FileDownloadTask task = task(3);
        // State 1 is not retryable, so remainingTimes stays at 3.
        service.showDownloadStateNotification(1, task, 0);
        assertEquals(3, task.remainingTimes);
        try {
            // State 2 resets remainingTimes to -1 before the NullPointerException, so the reset
            // happens ahead of posting the notification.
            service.showDownloadStateNotification(1, task, 2);
            fail("no NotificationManager under the hidden name");
        } catch (NullPointerException expected) {
        }
        assertEquals(-1, task.remainingTimes);
        assertTrue(DownloadWorker.isRetryable(3));
        assertFalse(DownloadWorker.isRetryable(1));
    }
}
