/*
 * Turns a download's progress, success and failure into messages for the service's main-thread
 * MessageHandler, so the notification work happens on the main thread. On success it first records
 * the result path and flags on the shared task and removes the task from the service's pending
 * set.
 */
package cn.jpush.android.service;

import cn.jpush.android.data.AppDownloadTask;
import cn.jpush.android.data.DownloadTask;
import cn.jpush.android.data.FileDownloadTask;

/**
 * onHandleIntent创建的下载监听：记录任务的状态，把结果交给服务的主线程Handler
 */
final class DownloadCallback implements DownloadListener {
    private final DownloadService service;
    private final DownloadTask task;
    /**
     * When true, progress is never posted, so no progress notification is shown.
     */
    private final boolean quiet;
    private final int notificationId;

    DownloadCallback(DownloadService service, boolean quiet, int notificationId) {
        this.service = service;
        // The task is read from the service once, at construction; later changes to service.task
        // don't reach this callback.
        this.task = service.task;
        this.quiet = quiet;
        this.notificationId = notificationId;
    }

    @Override
    public void onProgress(long downloadedBytes, long totalBytes) {
        if (!quiet && totalBytes > 0) {
            // totalBytes > 0 avoids dividing by zero when the size is unknown; multiplying before
            // dividing keeps the percentage from truncating to 0, e.g. 512 of 2048 bytes gives 25.
            int percent = (int) (downloadedBytes * 100 / totalBytes);
            service.messageHandler.obtainMessage(MessageHandler.PROGRESS, notificationId, percent, task).sendToTarget();
        }
    }

    @Override
    public void onSuccess(String path, boolean alreadyThere) {
        if (task.isAppTask()) {
            ((AppDownloadTask) task).apkPath = path;
        } else if (task.isFileTask()) {
            ((FileDownloadTask) task).filePath = path;
        }
        task.succeeded = true;
        // completed carries alreadyThere through to handleDownloadedTask.
        task.completed = alreadyThere;
        // The task leaves pendingTasks before the DOWNLOADED message is posted.
        DownloadService.pendingTasks.remove(task);
        service.messageHandler.obtainMessage(MessageHandler.DOWNLOADED, task).sendToTarget();
    }

    @Override
    public void onFailure(int state) {
        // arg1 carries the notification id and arg2 the failure state, as the FAILED case in
        // MessageHandler reads them.
        service.messageHandler.obtainMessage(MessageHandler.FAILED, notificationId, state, task).sendToTarget();
    }
}
