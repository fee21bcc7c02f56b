/*
 * On creation it publishes the application context, app icon and a Handler on a new HandlerThread
 * into ResourceIds static fields, and records that thread's id. On destroy it clears the handler,
 * so code that checks serviceHandler for null, such as ServiceInterface.isStopped, follows whether
 * the service is running in this process. Start commands are used only to remember a notification
 * id sent with command 9.
 */
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import cn.jpush.android.ResourceIds;
import cn.jpush.android.api.NotificationHelper;

/**
 * 推送服务：设置应用Context，运行SDK的工作线程，并处理NotificationHelper发来的命令
 */
public class PushService extends Service {
    /**
     * -1 means no worker thread; other code compares it with the current thread's id to tell
     * whether it is running on the worker.
     */
    public static long workerThreadId = -1L;
    private HandlerThread worker;

    @Override
    public void onCreate() {
        super.onCreate();
        ResourceIds.appContext = getApplicationContext();
        ResourceIds.notificationIcon = getApplicationInfo().icon;
        worker = new HandlerThread(PushService.class.getSimpleName());
        worker.start();
        workerThreadId = worker.getId();
        // The handler is created after worker.start(), because getLooper only returns a looper
        // once the thread is running.
        ResourceIds.serviceHandler = new Handler(worker.getLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 命令9：记下远程进程显示的通知ID
        if (intent != null && NotificationHelper.strings[6].equals(intent.getAction())
                && intent.getIntExtra(NotificationHelper.strings[3], 0) == 9) {
            NotificationHelper.rememberNotificationId(this, intent.getIntExtra(NotificationHelper.strings[13], 0));
        }
        // START_STICKY lets the system recreate the service after it is killed, and the restart
        // can deliver a null intent, which the check above allows for.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Clearing the handler before quitting the thread makes isStopped report true and leaves
        // nothing to post to the stopped looper.
        ResourceIds.serviceHandler = null;
        worker.quit();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
