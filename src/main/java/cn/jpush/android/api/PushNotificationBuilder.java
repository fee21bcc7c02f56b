/*
 * Turns a push message's extras into a system Notification, using the app context held in
 * ResourceIds. Apps can override buildNotification or getExtraValue.
 */
package cn.jpush.android.api;

import android.app.Notification;
import android.content.Context;

import cn.jpush.android.ResourceIds;

import java.util.Map;

/**
 * 由消息内容构建通知；应用可继承它并通过JPushInterface为某个builderId设置自己的构建器
 */
public class PushNotificationBuilder {
    @SuppressWarnings("deprecation")
    public Notification buildNotification(Map<String, String> extras) {
        Context context = ResourceIds.appContext;
        // An icon set in ResourceIds wins; 0 means none was set, so NotificationHelper's icon is
        // used instead.
        int icon = ResourceIds.notificationIcon != 0 ? ResourceIds.notificationIcon
                : NotificationHelper.getIconResource(1);
        String message = extras.get(NotificationHelper.strings[15]);
        String title = extras.get(NotificationHelper.strings[7]);
        // Without a title in the extras, the app's label becomes the title.
        if (title == null) {
            title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }
        // getNotification is the older builder call, which is why deprecation warnings are
        // suppressed.
        return new Notification.Builder(context).setSmallIcon(icon).setWhen(System.currentTimeMillis())
                .setTicker(message).setContentTitle(title).setContentText(message).getNotification();
    }

    /**
     * 随通知点击和广播传递的附加值，默认没有
     */
    public String getExtraValue() {
        return null;
    }
}
