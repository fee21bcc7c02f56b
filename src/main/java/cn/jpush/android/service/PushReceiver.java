/*
 * Handles two kinds of broadcast. One, whose action matches a DownloadService string-table entry,
 * carries a finished DownloadTask to install or open. Any other is treated as a message click and
 * launches the app named in the extras.
 */
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.NotificationHelper;
import cn.jpush.android.data.DownloadTask;
import cn.jpush.android.util.DeviceInfo;

/**
 * 接收通知的点击和下载完成通知的点击
 */
public class PushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (DownloadService.stringTable[10].equals(intent.getAction())) {
            // 下载完成：安装应用或打开文件
            DeviceInfo.handleCompletedTask(context, (DownloadTask) intent.getSerializableExtra(DownloadService.stringTable[9]));
            return;
        }
        // 消息通知：打开消息所属的应用，带上消息内容
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(
                intent.getStringExtra(NotificationHelper.strings[4]));
        // If the package has no launch intent, nothing is started.
        if (launch == null) {
            return;
        }
        // All of the broadcast's extras are copied, so the launched activity receives the message
        // content.
        launch.putExtras(intent);
        // A receiver has no activity task of its own, so FLAG_ACTIVITY_NEW_TASK is needed to start
        // an activity from it.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launch);
    }
}
