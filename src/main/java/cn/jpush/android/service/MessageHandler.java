/*
 * Runs on the main looper and routes each download message by its what code to the matching
 * DownloadService method, with the task in obj and two ints in arg1 and arg2.
 */
package cn.jpush.android.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.jpush.android.data.DownloadTask;

/**
 * 在主线程上把下载的进度和结果交给DownloadService
 */
final class MessageHandler extends Handler {
    static final int PROGRESS = 1;
    static final int DOWNLOADED = 2;
    static final int FAILED = 3;
    private final DownloadService service;

    MessageHandler(DownloadService service) {
        super(Looper.getMainLooper());
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        // obj is cast before the switch, so every sender must put a DownloadTask or null there,
        // even for codes that aren't handled.
        DownloadTask task = (DownloadTask) msg.obj;
        switch (msg.what) {
            case PROGRESS:
                // arg1 is the notification id and arg2 the percentage, so the maximum passed is
                // 100.
                service.showProgressNotification(task, msg.arg1, msg.arg2, 100);
                break;
            case DOWNLOADED:
                service.handleDownloadedTask(task);
                break;
            case FAILED:
                // Here arg1 is the notification id and arg2 the failure state, reordered into the
                // method's (id, task, state) parameters.
                service.showDownloadStateNotification(msg.arg1, task, msg.arg2);
                break;
            default:
                break;
        }
    }
}
