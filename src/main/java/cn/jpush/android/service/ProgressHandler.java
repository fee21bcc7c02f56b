/*
 * Each message it handles reports the worker's current byte counts to the listener and posts
 * another message 2000 ms later. One first message therefore starts a report every two seconds,
 * which goes on until pending messages are removed or the looper stops.
 */
package cn.jpush.android.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 下载进行时每2秒把已下载和总字节数交给监听
 */
final class ProgressHandler extends Handler {
    private final DownloadWorker worker;
    private final DownloadListener listener;

    ProgressHandler(DownloadWorker worker, Looper looper, DownloadListener listener) {
        super(looper);
        this.worker = worker;
        this.listener = listener;
    }

    @Override
    public void handleMessage(Message msg) {
        // Reads the worker's fields directly, so the values are whatever the download has reached
        // at that moment.
        listener.onProgress(worker.downloadedBytes, worker.totalBytes);
        sendEmptyMessageDelayed(0, 2000);
    }
}
