/*
 * Runs as a background IntentService that downloads the app packages and files carried by
 * messages. Each intent carries a serialized DownloadTask, which is checked against external
 * storage and its cancel flag, recorded in the static pendingTasks queue and handed to a
 * DownloadWorker with a DownloadCallback. Progress is shown through a notification whose builder
 * and RemoteViews are cached across updates. When a download ends, handleDownloadedTask and
 * notifyDownloadState post a result notification, start an install or route the task to
 * PushReceiver. showDownloadStateNotification posts status notifications whose click can resend
 * the task to this service, and dispatchPendingDownloads restarts queued tasks marked autoRestart.
 */
package cn.jpush.android.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.RemoteViews;

import cn.jpush.android.ResourceIds;
import cn.jpush.android.api.NotificationHelper;
import cn.jpush.android.data.AppDownloadTask;
import cn.jpush.android.data.DownloadEvents;
import cn.jpush.android.data.DownloadTask;
import cn.jpush.android.data.FileDownloadTask;
import cn.jpush.android.helpers.CallbackHelper;
import cn.jpush.android.helpers.InstallChecker;
import cn.jpush.android.util.DeviceInfo;
import cn.jpush.android.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 用于后台下载消息中的文件和应用
 */
@SuppressWarnings("deprecation")
public class DownloadService extends IntentService {

    // 从Intent中读取出来的下载任务
    DownloadTask task;
    /**
     * Fetched in onCreate, which IntentService runs before any onHandleIntent, so every notify
     * call below can use it.
     */
    NotificationManager notificationManager;
    /**
     * Used only before Honeycomb; built on the first progress update and then reused, so later
     * updates only change its content.
     */
    Notification notification;
    /**
     * The custom-layout resource ids start at 0 and are filled in onCreate; an id can become null
     * if the lookup map lacks its key, which is why showProgressNotification null-checks layoutId.
     */
    private Integer titleViewId = 0;
    private Integer progressBarId = 0;
    private Integer iconViewId = 0;
    private Integer progressTextViewId = 0;
    private Integer layoutId = 0;
    /**
     * Created on the first custom-layout progress update; later updates only change its title,
     * text and progress bar.
     */
    private RemoteViews remoteViews;
    Handler messageHandler = new MessageHandler(this);
    /**
     * Receives empty message 0 when external storage is not in the expected state.
     */
    private DownloadHandler downloadHandler;
    /**
     * Honeycomb-and-later counterpart of notification, built once per service instance and reused
     * for every progress update.
     */
    private Notification.Builder notificationBuilder;
    /**
     * Static, so it outlives service instances; the first onCreate creates it and every
     * DownloadWorker receives the same Bundle.
     */
    private static Bundle sharedBundle;
    /**
     * Static, thread-safe queue of the tasks accepted by onHandleIntent; dispatchPendingDownloads
     * drains it.
     */
    public static ConcurrentLinkedQueue<DownloadTask> pendingTasks = new ConcurrentLinkedQueue<DownloadTask>();
    /**
     * Built at class load, before any constructor runs, so stringTable[20] is ready when the
     * constructor passes it to super.
     */
    static final String[] stringTable = decodeStrings();

    /**
     * IntentService uses this string to name its worker thread.
     */
    public DownloadService() {
        super(stringTable[20]);
    }

    @Override
    public void onCreate() {
        Logger.debug();

        super.onCreate();

        // Bound to the application context so it does not depend on this service instance's
        // context.
        downloadHandler = new DownloadHandler(this, getApplicationContext());
        notificationManager = (NotificationManager) getSystemService(
                                  stringTable[3]);
        // Only the first service creation makes the Bundle; later instances reuse it.
        if (sharedBundle == null) {
            sharedBundle = new Bundle();
        }

        // 读取自定义下载通知布局的资源ID
        try {
            // The lookup runs only while the layout id is still 0, so an id that is already set is
            // not looked up again.
            if (layoutId == 0) {
                HashMap<String, Integer> rLayoutIds = NotificationHelper
                                                      .getResourceIds(stringTable[0],
                                                              new String[]{stringTable[4]});
                // An empty result leaves layoutId at 0, which makes progress notifications fall
                // back to the standard title and text.
                if (rLayoutIds.size() > 0) {
                    layoutId = rLayoutIds.get(stringTable[4]);
                }

                HashMap<String, Integer> viewIds = NotificationHelper
                                                   .getResourceIds(stringTable[6],
                                                           new String[]{stringTable[2],
                                                                        stringTable[5],
                                                                        stringTable[1],
                                                                        stringTable[7],});
                // Each id is read by its own key; a missing key yields null, not 0.
                if (viewIds.size() > 0) {
                    titleViewId = viewIds.get(stringTable[2]);
                    progressBarId = viewIds.get(stringTable[5]);
                    iconViewId = viewIds.get(stringTable[1]);
                    progressTextViewId = viewIds.get(stringTable[7]);
                }
            }
        } catch (Exception e) {
            // A failed lookup is only logged; any ids read before the failure stay set, and the
            // rest keep their defaults.
            Logger.exception();
        }
    }

    @Override
    public void onDestroy() {
        Logger.debug();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.debug();

        // The extra key stringTable[9] is also used by notifyDownloadState and
        // showDownloadStateNotification, so retry intents arrive here with the same task.
        task = (DownloadTask) intent.getSerializableExtra(stringTable[9]);

        if (task == null) {
            Logger.warn();
            return;
        }

        // Any storage state other than stringTable[19] signals downloadHandler and drops the task
        // before it is queued.
        if (!Environment.getExternalStorageState().equals(stringTable[19])) {
            Logger.warn();
            downloadHandler.sendEmptyMessage(0);
            return;
        }

        // Cancelled tasks leave before any status report or queueing.
        if (task.cancelled) {
            Logger.debug();
            return;
        }

        // 回调任务状态
        if (task.reportReceived) {
            // Status code 1012 is reported for the message id only when the task asks for receipt
            // reporting.
            CallbackHelper.reportStatus(task.messageId, 1012, this);
        }

        // 把任务加入等待队列
        if (!pendingTasks.contains(task)) {
            pendingTasks.offer(task);
        }

        // 获取类型为1的下载进度通知ID
        final int notificationId = NotificationHelper.getNotificationId(task, 1);

        // 任务已完成、应用已安装或是文件任务时不显示下载进度
        boolean quiet = task.isCompleted();
        // quiet goes to DownloadCallback. Traced: a completed task gives true; an app already
        // installed at the target version gives true; an app not installed gets a 0% notification
        // and stays false; a file task gives true.
        if (!quiet) {
            if (task.isAppTask()) {
                AppDownloadTask appTask = (AppDownloadTask) task;
                if (InstallChecker.isInstalled(appTask.targetPackageName, appTask.targetVersion, this)) {
                    quiet = true;
                } else {
                    showProgressNotification(task, notificationId, 0, 0);
                }
            }
            if (!quiet) {
                // A task that is neither an app task nor a file task stays non-quiet without an
                // initial progress notification.
                quiet = task.isFileTask();
            }
        }

        // 把下载线程设为最低优先级
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

        // 开始执行下载任务
        new DownloadWorker(this, task, sharedBundle, new DownloadCallback(this, quiet,
                           notificationId), 3000);
    }

    /**
     * 显示下载进度的Notification
     */
    final void showProgressNotification(DownloadTask task, final int notificationId,
                                        final long downloadedBytes, final long totalBytes) {

        // Honeycomb and later use Notification.Builder, older builds set Notification fields
        // directly; both branches share the same progress math and layout choice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // setOngoing keeps the progress notification from being swiped away while the download
            // runs.
            if (notificationBuilder == null) {
                notificationBuilder = new Notification.Builder(getApplicationContext())
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setWhen(System.currentTimeMillis())
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setOngoing(true);
                Intent progressIntent = new Intent();
                final PendingIntent contentIntent = PendingIntent.getActivity(
                getApplicationContext(), notificationId, progressIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
                notificationBuilder.setContentIntent(contentIntent);
            }
            String appName = task.title;
            String notificationContent = stringTable[21];
            int progress = 0;
            // A total of 0 or less leaves progress at 0 and avoids dividing by zero; for example,
            // 512 of 2048 bytes gives 0.25 * 100 = 25, which is appended to stringTable[21].
            if (totalBytes > 0) {
                progress = (int) ((downloadedBytes / (float) totalBytes) * 100);
                notificationContent += (progress + "");
            }

            // The custom layout is used only when onCreate found a positive layout id; otherwise
            // the standard title and text are set.
            if ((layoutId != null) && (layoutId > 0)) {
                // The icon is set only when the views are first created, because the same
                // RemoteViews object is reused afterwards.
                if (remoteViews == null) {
                    remoteViews =
                    new RemoteViews(getPackageName(), layoutId);
                    remoteViews.setImageViewResource(iconViewId, ResourceIds.notificationIcon);
                }
                remoteViews.setTextViewText(titleViewId, appName);
                remoteViews.setTextViewText(progressTextViewId, progress + "");
                remoteViews.setProgressBar(progressBarId, 100, progress, false);

                notificationBuilder.setContent(remoteViews);
            } else {
                // FLAG_UPDATE_CURRENT with the same request code updates the existing
                // PendingIntent rather than creating another.
                Intent progressIntent = new Intent();
                final PendingIntent contentIntent = PendingIntent.getActivity(
                getApplicationContext(), notificationId, progressIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

                notificationBuilder.setContentTitle(appName)
                .setContentText(notificationContent).setContentIntent(contentIntent);
            }

            // Notifying with the same id replaces the earlier progress notification instead of
            // adding a new one.
            notificationManager.notify(notificationId, notificationBuilder.getNotification());
        } else {
            // Pre-Honeycomb path: the same caching and percentage logic, applied to the raw
            // Notification object.
            if (notification == null) {
                notification = new Notification();
                notification.icon = android.R.drawable.stat_sys_download;
                notification.when = System.currentTimeMillis();
                notification.flags = Notification.FLAG_ONGOING_EVENT;
                notification.defaults = Notification.DEFAULT_LIGHTS;
                Intent progressIntent = new Intent();
                final PendingIntent contentIntent = PendingIntent.getActivity(
                getApplicationContext(), notificationId, progressIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
                notification.contentIntent = contentIntent;

            }

            String appName = task.title;
            String notificationContent = stringTable[21];
            int progress = 0;
            if (totalBytes > 0) {
                progress = (int) ((downloadedBytes / (float) totalBytes) * 100);
                notificationContent += (progress + "");
            }

            if ((layoutId != null) && (layoutId > 0)) {
                if (remoteViews == null) {
                    remoteViews =
                    new RemoteViews(getPackageName(), layoutId);
                    remoteViews.setImageViewResource(iconViewId, ResourceIds.notificationIcon);
                }
                remoteViews.setTextViewText(titleViewId, appName);
                remoteViews.setTextViewText(progressTextViewId, progress + "");
                remoteViews.setProgressBar(progressBarId, 100, progress, false);

                notification.contentView = remoteViews;
            } else {
                Intent progressIntent = new Intent();
                final PendingIntent contentIntent = PendingIntent.getActivity(
                getApplicationContext(), notificationId, progressIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

                // Fills in the standard title, text and click intent when no custom layout is
                // available.
                NotificationHelper.applyContent(notification, this, appName,
                notificationContent, contentIntent);
            }

            if (notification != null) {
                notificationManager.notify(notificationId, notification);
            }
        }
    }

    /**
     * 下载完毕后发送状态Notification
     */
    final void notifyDownloadState(DownloadTask task, boolean status) {
        // succeeded comes from the task itself and is independent of the status argument.
        boolean succeeded = task.isSucceeded();
        // 根据下载状态，构建不同的跳转
        Intent downloadFinishedIntent;
        // 应用任务且status为false时，交给PushReceiver处理
        boolean broadcast = task.isAppTask() && !status;
        // In the broadcast case the task travels to PushReceiver under action stringTable[10],
        // with downloadResult set from the success flag; otherwise DeviceInfo builds the intent
        // that opens the result.
        if (broadcast) {
            downloadFinishedIntent = new Intent();
            downloadFinishedIntent.putExtra(stringTable[9], task);
            downloadFinishedIntent.setClass(getApplicationContext(), PushReceiver.class);
            downloadFinishedIntent.setAction(stringTable[10]);
            if (task.isSucceeded()) {
                task.downloadResult = stringTable[8];
            } else {
                task.downloadResult = stringTable[11];
            }
        } else {
            downloadFinishedIntent = DeviceInfo.buildOpenIntent(
            getApplicationContext(), task, false);
        }

        // Kind 0 keeps the result notification apart from the kind-1 progress id requested in
        // onHandleIntent.
        int notificationId = NotificationHelper.getNotificationId(task, 0);
        // 创建Notification
        Notification notification = NotificationHelper.buildNotification(
                                        getApplicationContext(), notificationId, downloadFinishedIntent, task, succeeded,
                                        broadcast);

        // buildNotification can return null, in which case only an error is logged and nothing is
        // shown.
        if (notification != null) {
            // 显示创建的Notification
            notificationManager.notify(notificationId, notification);
        } else {
            Logger.error();
        }
    }

    /**
     * True while any task remains in the static queue.
     */
    public static boolean hasPendingDownloads() {
        if (pendingTasks.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Moves every queued task either back into the download service or into a holding list.
     */
    public static void dispatchPendingDownloads(Context context) {
        int size = pendingTasks.size();
        new StringBuilder(stringTable[14]).append(size);
        Logger.debug();

        ArrayList<DownloadTask> lostTasks = new ArrayList<DownloadTask>();
        DownloadTask downloadTask;
        // Tasks without autoRestart are held in lostTasks and re-added only after the loop,
        // because re-offering them inside it would keep poll from ever returning null.
        while ((downloadTask = pendingTasks.poll()) != null) {
            if (downloadTask.autoRestart) {
                new StringBuilder(stringTable[15]).append(downloadTask.messageId);
                Logger.debug();
                ServiceInterface.startDownload(context, downloadTask);
            } else {
                Logger.verbose();
                lostTasks.add(downloadTask);
            }
        }

        for (DownloadTask task : lostTasks) {
            pendingTasks.offer(task);
        }

    }

    /**
     * 下载结束后的处理：已完成的任务直接交给DeviceInfo，应用任务按配置通知或安装
     */
    void handleDownloadedTask(DownloadTask task) {
        // Completed tasks go straight to DeviceInfo.handleCompletedTask, with no notification or
        // install here.
        if (task.isCompleted()) {
            DeviceInfo.handleCompletedTask(getApplicationContext(), task);
            return;
        }
        // The path is apkPath for app tasks, filePath for file tasks and empty otherwise; an empty
        // path ends in the debug log at the bottom.
        String filePath = task.isAppTask() ? ((AppDownloadTask) task).apkPath
                          : task.isFileTask() ? ((FileDownloadTask) task).filePath : "";
        if (task.isAppTask() && !TextUtils.isEmpty(filePath)) {
            AppDownloadTask appTask = (AppDownloadTask) task;
            String source;
            // The task's own source is used when it has one; otherwise stringTable[12].
            if (appTask.hasSource) {
                source = appTask.source;
            } else {
                source = stringTable[12];
            }
            PackageInfo info = null;
            try {
                // Reads the package info from the downloaded archive; an exception is logged and
                // info stays null.
                info = getPackageManager().getPackageArchiveInfo(filePath, PackageManager.GET_CONFIGURATIONS);
            } catch (Exception e) {
                Logger.exception();
            }
            // 优先使用安装包中的包名
            String packageName = info != null ? info.packageName : "";
            // Falls back to the task's package name when the archive gave none; the result can
            // still be empty.
            if (TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(appTask.packageName)) {
                packageName = appTask.packageName;
            }
            DownloadEvents.onAppDownloaded(this, task, packageName, source);
            // When the target is not installed, the notification (status false, so it is routed to
            // PushReceiver) and the install are each optional, and the method returns; an
            // installed target gets the open-intent notification below.
            if (!InstallChecker.isInstalled(appTask.targetPackageName, appTask.targetVersion,
                                            getApplicationContext())) {
                if (appTask.showNotification) {
                    notifyDownloadState(task, false);
                }
                if (appTask.autoInstall) {
                    DeviceInfo.installApk(getApplicationContext(), filePath);
                }
                if (!appTask.showNotification && !appTask.autoInstall) {
                    Logger.debug();
                }
                return;
            }
            notifyDownloadState(task, true);
        } else {
            // A file task with a path is notified with status false; since it is not an app task,
            // notifyDownloadState builds an open intent for it.
            if (task.isFileTask() && !TextUtils.isEmpty(filePath)) {
                notifyDownloadState(task, false);
                return;
            }
            new StringBuilder(stringTable[13]).append(filePath);
            Logger.debug();
        }
    }

    /**
     * 根据下载状态显示对应的Notification，可重试的状态点击后重新启动下载
     */
    void showDownloadStateNotification(int notificationId, DownloadTask task, int state) {
        // State 0 never produces a notification.
        if (state == 0) {
            return;
        }
        // Completed tasks never get a state notification.
        if (!task.isCompleted()) {
            int flags = Notification.FLAG_AUTO_CANCEL;
            String content;
            // States 2 and 3 produce auto-cancelling notifications; state 1 is ongoing; any other
            // state returns without notifying.
            if (2 == state) {
                content = stringTable[17];
            } else if (3 == state) {
                content = stringTable[16];
            } else {
                if (1 != state) {
                    return;
                }
                content = stringTable[18];
                flags = Notification.FLAG_ONGOING_EVENT;
            }
            String title = task.title;
            Intent stateIntent = new Intent();
            // Only retryable states aim the click at this service with the task attached;
            // remainingTimes is set to -1 before the task is serialized into the intent.
            if (DownloadWorker.isRetryable(state)) {
                stateIntent.setClass(getApplicationContext(), DownloadService.class);
                task.remainingTimes = -1;
                stateIntent.putExtra(stringTable[9], task);
            }
            // A service PendingIntent keyed by notificationId, so a click on a retryable state
            // resubmits the task to onHandleIntent.
            PendingIntent contentIntent = PendingIntent.getService(this, notificationId, stateIntent,
                                          PendingIntent.FLAG_UPDATE_CURRENT);
            Notification stateNotification;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                stateNotification = new Notification.Builder(getApplicationContext())
                .setContentTitle(title).setContentText(content).setContentIntent(contentIntent)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(android.R.drawable.stat_sys_download_done).getNotification();
                // Assigning flags replaces whatever flags the builder set.
                stateNotification.flags = flags;
            } else {
                stateNotification = new Notification();
                stateNotification.icon = android.R.drawable.stat_sys_download_done;
                stateNotification.when = System.currentTimeMillis();
                stateNotification.flags = flags;
                NotificationHelper.applyContent(stateNotification, getApplicationContext(),
                title, content, contentIntent);
            }
            if (stateNotification != null) {
                notificationManager.notify(notificationId, stateNotification);
            }
        }
    }

    // 字符串以5个值循环异或的形式保存
    private static String[] decodeStrings() {
        // Encoded entries whose indices match the stringTable lookups used throughout the service.
        String[] encrypted = new String[]{
            "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", ""
        };
        String[] result = new String[encrypted.length];
        // Each character is XORed with a mask chosen by its index modulo 5 (9, 49, 116, 41, 83);
        // for example, index 7 gives 7 % 5 = 2, so mask 116. XOR undoes itself, so applying the
        // same masks restores the text.
        for (int pos = 0; pos < encrypted.length; pos++) {
            char[] value = encrypted[pos].toCharArray();
            for (int ind = 0; ind < value.length; ind++) {
                int mask;
                switch (ind % 5) {
                case 0:
                    mask = 9;
                    break;
                case 1:
                    mask = 49;
                    break;
                case 2:
                    mask = 116;
                    break;
                case 3:
                    mask = 41;
                    break;
                default:
                    mask = 83;
                    break;
                }
                value[ind] = (char) (value[ind] ^ mask);
            }
            // Interning lets equal decoded strings share one instance.
            result[pos] = (new String(value)).intern();
        }
        return result;
    }

}
