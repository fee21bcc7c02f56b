/*
 * A handler whose only handled message, code 0, shows a short toast saying external storage isn't
 * available; other codes are ignored.
 */
package cn.jpush.android.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

/**
 * 在主线程上提示没有可用的外部存储（消息0）
 */
final class DownloadHandler extends Handler {
    private final Context context;

    DownloadHandler(DownloadService service, Context context) {
        // Bound to the main looper, so the toast is shown on the main thread whichever thread
        // sends message 0.
        super(Looper.getMainLooper());
        this.context = context;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 0) {
            Toast.makeText(context, "External storage is not available", Toast.LENGTH_SHORT).show();
        }
    }
}
