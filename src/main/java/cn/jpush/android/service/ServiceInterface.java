/*
 * Static entry points into the services: one starts DownloadService with the task as a
 * serializable extra, the other checks whether PushService's handler exists in this process.
 */
package cn.jpush.android.service;

import android.content.Context;
import android.content.Intent;

import cn.jpush.android.ResourceIds;
import cn.jpush.android.data.DownloadTask;

public final class ServiceInterface {
    public static void startDownload(Context context, DownloadTask task) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(DownloadService.stringTable[9], task);
        context.startService(intent);
    }

    /**
     * 推送服务是否没有在本进程运行
     */
    public static boolean isStopped(Context context) {
        // The context isn't consulted; the answer comes from the handler that PushService sets in
        // onCreate and clears in onDestroy.
        return ResourceIds.serviceHandler == null;
    }
}
