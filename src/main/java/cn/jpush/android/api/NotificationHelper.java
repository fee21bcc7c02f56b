package cn.jpush.android.api;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.RemoteViews;

import cn.jpush.android.AppConfig;
import cn.jpush.android.ResourceIds;
import cn.jpush.android.data.DownloadTask;
import cn.jpush.android.data.RichPushEntity;
import cn.jpush.android.helpers.CallbackHelper;
import cn.jpush.android.helpers.NotificationIdQueue;
import cn.jpush.android.service.PushReceiver;
import cn.jpush.android.service.PushService;
import cn.jpush.android.util.DeviceInfo;
import cn.jpush.android.util.DirectoryHelper;
import cn.jpush.android.util.FileUtils;
import cn.jpush.android.util.Logger;
import cn.jpush.android.util.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.Adler32;

public final class NotificationHelper {
    public static final String[] strings;

    static {
        final String[] encoded = new String[] {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", ""
        };
        final String[] arrstring = new String[37];
        for (int n = 0; n < arrstring.length; ++n) {
            final char[] arrc = encoded[n].toCharArray();
            final int length = arrc.length;
            int i = 0;
            while (i < length) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 68;
                        break;
                    case 1:
                        key = 20;
                        break;
                    case 2:
                        key = 77;
                        break;
                    case 3:
                        key = 63;
                        break;
                    default:
                        key = 61;
                        break;
                }
                arrc[i] = (char) (arrc[i] ^ key);
                ++i;
            }
            arrstring[n] = new String(arrc).intern();
        }
        strings = arrstring;
    }

    public static void cancelAllNotifications(final Context context) {
        Integer n2;
        while ((n2 = NotificationIdQueue.poll()).intValue() != 0) {
            NotificationHelper.cancelNotification(context, n2);
        }
    }

    public static void cancelNotificationsCount(final Context context, final int n) {
        if (n <= 0) {
            return;
        }
        Integer n2;
        for (int i = 0; i < n; ++i) {
            if ((n2 = NotificationIdQueue.poll()).intValue() != 0) {
                NotificationHelper.cancelNotification(context, n2);
            }
        }
    }

    public static void cancelNotification(Context context, final int n) {
        final StringBuilder sb = new StringBuilder(NotificationHelper.strings[23]).append(n);
        Logger.debug();
        Context c = context;
        if (context == null) {
            c = ResourceIds.appContext;
        }
        ((NotificationManager) c.getSystemService(NotificationHelper.strings[11])).cancel(n);
    }

    public static void cancelPushMessage(Context c, final DownloadTask downloadTask, final int n) {
        final StringBuilder sb = new StringBuilder(NotificationHelper.strings[26]).append(downloadTask.messageId);
        Logger.debug();
        if (c == null) {
            c = ResourceIds.appContext;
        }
        ((NotificationManager) c.getSystemService(NotificationHelper.strings[11])).cancel(getNotificationId(downloadTask, n));
    }

    public static void cancelNotificationsByKey(Context c, final String s) {
        final StringBuilder sb = new StringBuilder(NotificationHelper.strings[34]).append(s);
        Logger.debug();
        if (c == null) {
            c = ResourceIds.appContext;
        }
        final NotificationManager notificationManager = (NotificationManager) c.getSystemService(NotificationHelper.strings[11]);
        notificationManager.cancel(toNotificationId(s, 0));
        notificationManager.cancel(toNotificationId(s, 1));
    }

    public static Notification buildNotification(final Context context, final int n, final Intent intent, final DownloadTask downloadTask, final boolean b, final boolean b2) {
        int icon = -1;
        if (b) {
            Logger.debug();
            try {
                icon = context.getPackageManager().getPackageInfo(context.getPackageName(), 256).applicationInfo.icon;
            }
            catch (PackageManager.NameNotFoundException ex) {
                Logger.warnException();
            }
        }
        if (icon < 0) {
            Logger.warn();
            return null;
        }
        PendingIntent pendingIntent;
        if (b2) {
            pendingIntent = PendingIntent.getBroadcast(context, n, intent, 134217728);
        }
        else {
            pendingIntent = PendingIntent.getActivity(context, n, intent, 134217728);
        }
        if (Build.VERSION.SDK_INT >= 11) {
            final Notification.Builder setTicker = new Notification.Builder(context.getApplicationContext()).setWhen(System.currentTimeMillis()).setSmallIcon(icon).setTicker(downloadTask.message);
            if (downloadTask.alertEnabled) {
                setTicker.setDefaults(3);
                if (DeviceInfo.isSilenced(context)) {
                    setTicker.setDefaults(0);
                }
            }
            if (!StringUtils.isEmpty(downloadTask.imagePath)) {
                try {
                    final Bitmap decodeFile = BitmapFactory.decodeFile(downloadTask.imagePath);
                    if (decodeFile == null) {
                        Logger.warn();
                        return null;
                    }
                    final Integer n2 = getResourceIds(NotificationHelper.strings[22], new String[] { NotificationHelper.strings[19] }).get(NotificationHelper.strings[19]);
                    final Integer n3 = getResourceIds(NotificationHelper.strings[20], new String[] { NotificationHelper.strings[21] }).get(NotificationHelper.strings[21]);
                    if (n2 == null || n3 == null || n2 <= 0 || n3 <= 0) {
                        Logger.warn();
                        return null;
                    }
                    final RemoteViews contentView = new RemoteViews(context.getPackageName(), (int)n3);
                    contentView.setImageViewBitmap((int)n2, decodeFile);
                    setTicker.setContent(contentView);
                    setTicker.setContentIntent(pendingIntent);
                }
                catch (Exception ex2) {
                    Logger.errorException();
                    return null;
                }
            }
            else {
                setTicker.setContentTitle(downloadTask.title).setContentText(downloadTask.message).setContentIntent(pendingIntent);
            }
            final Notification notification = setTicker.getNotification();
            notification.flags = getNotificationFlags(downloadTask.flagType);
            return notification;
        }
        final Notification notification2 = new Notification();
        notification2.when = System.currentTimeMillis();
        notification2.icon = icon;
        notification2.tickerText = downloadTask.message;
        notification2.flags = getNotificationFlags(downloadTask.flagType);
        if (downloadTask.alertEnabled) {
            notification2.defaults = 3;
            if (DeviceInfo.isSilenced(context)) {
                notification2.defaults = 0;
            }
        }
        if (!StringUtils.isEmpty(downloadTask.imagePath)) {
            try {
                final Bitmap decodeFile2 = BitmapFactory.decodeFile(downloadTask.imagePath);
                if (decodeFile2 == null) {
                    Logger.warn();
                    return null;
                }
                final Integer n4 = getResourceIds(NotificationHelper.strings[22], new String[] { NotificationHelper.strings[19] }).get(NotificationHelper.strings[19]);
                final Integer n5 = getResourceIds(NotificationHelper.strings[20], new String[] { NotificationHelper.strings[21] }).get(NotificationHelper.strings[21]);
                if (n4 == null || n5 == null || n4 <= 0 || n5 <= 0) {
                    Logger.warn();
                    return null;
                }
                final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), (int)n5);
                remoteViews.setImageViewBitmap((int)n4, decodeFile2);
                notification2.contentView = remoteViews;
                notification2.contentIntent = pendingIntent;
                return notification2;
            }
            catch (Exception ex3) {
                Logger.errorException();
                return null;
            }
        }
        applyContent(notification2, context, downloadTask.title, downloadTask.message, pendingIntent);
        return notification2;
    }

    public static void showNotification(final Context context, final DownloadTask downloadTask) {
        if (Thread.currentThread().getId() == PushService.workerThreadId) {
            Logger.info();
            new Thread(new NotificationRunnable(context, downloadTask)).start();
        }
        else {
            sendNotification(context, downloadTask);
        }
    }

    public static void sendNotification(final Context context, final DownloadTask downloadTask) {
        Logger.verbose();
        final int notificationId = getNotificationId(downloadTask, 0);
        if (downloadTask.alertEnabled && downloadTask.notificationEnabled) {
            final NotificationManager notificationManager = (NotificationManager)context.getSystemService(NotificationHelper.strings[11]);
            if (!(downloadTask instanceof RichPushEntity)) {
                return;
            }
            final String message = downloadTask.message;
            final String title = downloadTask.title;
            final String extras = downloadTask.extras;
            final String packageName;
            if (StringUtils.isEmpty(downloadTask.appPackageName)) {
                packageName = context.getPackageName();
            }
            else {
                packageName = downloadTask.appPackageName;
            }
            final Map<String, String> map = new HashMap<String, String>();
            map.put(NotificationHelper.strings[8], downloadTask.messageId);
            map.put(NotificationHelper.strings[15], message);
            if (!TextUtils.isEmpty(title)) {
                map.put(NotificationHelper.strings[7], title);
            }
            if (!StringUtils.isEmpty(extras)) {
                map.put(NotificationHelper.strings[9], extras);
            }
            if (StringUtils.isEmpty(message)) {
                sendNotificationBroadcast(context, map, 0, "", packageName, downloadTask);
                return;
            }
            final PushNotificationBuilder builder = JPushInterface.getPushNotificationBuilder(downloadTask.builderId);
            final String s = builder.getExtraValue();
            final Notification notification = builder.buildNotification(map);
            if (notification == null || StringUtils.isEmpty(message)) {
                Logger.warn(NotificationHelper.strings[12], NotificationHelper.strings[17]);
                return;
            }
            Intent intent;
            PendingIntent contentIntent;
            if (!downloadTask.isRichPush()) {
                if (DeviceInfo.isReceiverDeclared(context, PushReceiver.class.getCanonicalName())) {
                    (intent = new Intent(new StringBuilder(NotificationHelper.strings[18]).append(UUID.randomUUID().toString()).toString())).setClass(context, PushReceiver.class);
                    intent.putExtra(NotificationHelper.strings[14], new StringBuilder().append(downloadTask.messageType).toString());
                }
                else {
                    Logger.info();
                    intent = new Intent(NotificationHelper.strings[5]);
                    intent.addCategory(packageName);
                }
                putMapExtras(intent, map, notificationId);
                intent.putExtra(NotificationHelper.strings[4], packageName);
                if (!StringUtils.isEmpty(s)) {
                    intent.putExtra(NotificationHelper.strings[10], s);
                }
                contentIntent = PendingIntent.getBroadcast(context, notificationId, intent, 1073741824);
            }
            else {
                final StringBuilder sb = new StringBuilder(NotificationHelper.strings[16]).append(((RichPushEntity)downloadTask).showType);
                Logger.info();
                if (3 != ((RichPushEntity)downloadTask).showType && 4 != ((RichPushEntity)downloadTask).showType && 0 != ((RichPushEntity)downloadTask).showType) {
                    if (2 == ((RichPushEntity)downloadTask).showType) {
                        intent = DeviceInfo.getRichPushIntent(context, downloadTask);
                    }
                    else {
                        intent = DeviceInfo.getLaunchIntent(context, downloadTask, false);
                    }
                }
                else {
                    intent = DeviceInfo.getLaunchIntent(context, downloadTask, false);
                }
                contentIntent = PendingIntent.getActivity(context, notificationId, intent, 134217728);
            }
            notification.contentIntent = contentIntent;
            if (!JPushInterface.hasCustomBuilder(downloadTask.builderId)) {
                if (1 == downloadTask.messageType) {
                    downloadTask.flagType = 1;
                }
                notification.flags = getNotificationFlags(downloadTask.flagType);
                if (notification.defaults == 0) {
                    notification.defaults = 3;
                }
            }
            if (DeviceInfo.isSilenced(context)) {
                notification.defaults = 0;
            }
            if (notification != null) {
                notificationManager.notify(notificationId, notification);
            }
            if (1 != downloadTask.messageType) {
                if (ResourceIds.serviceHandler == null && ResourceIds.useRemoteService) {
                    final Intent intent2;
                    (intent2 = new Intent(context, PushService.class)).setAction(NotificationHelper.strings[6]);
                    final Bundle bundle = new Bundle();
                    bundle.putInt(NotificationHelper.strings[3], 9);
                    bundle.putInt(NotificationHelper.strings[13], notificationId);
                    intent2.putExtras(bundle);
                    context.startService(intent2);
                }
                else {
                    rememberNotificationId(context, notificationId);
                }
                CallbackHelper.reportStatus(downloadTask.messageId, 1018, context);
            }
            sendNotificationBroadcast(context, map, notificationId, s, packageName, downloadTask);
        }
    }

    /**
     * 记下显示的通知ID，超过最大数量时取消最早的通知
     */
    public static void rememberNotificationId(final Context context, final int notificationId) {
        if (!NotificationIdQueue.contains(notificationId)) {
            NotificationIdQueue.add(notificationId);
        }
        if (NotificationIdQueue.size() > AppConfig.getMaxNotificationCount(context)) {
            final int n = NotificationIdQueue.poll();
            if (n != 0) {
                cancelNotification(context, n);
            }
        }
    }

    public static int getNotificationId(final DownloadTask downloadTask, final int n) {
        String s = downloadTask.messageId;
        if (!StringUtils.isEmpty(downloadTask.overrideMessageId)) {
            s = downloadTask.overrideMessageId;
        }
        return toNotificationId(s, n);
    }

    private static void sendNotificationBroadcast(final Context context, final Map<String, String> map, final int n, final String s, final String s2, final DownloadTask downloadTask) {
        Logger.debug(NotificationHelper.strings[12], NotificationHelper.strings[33]);
        final Intent intent;
        putMapExtras(intent = new Intent(NotificationHelper.strings[28]), map, n);
        if (!StringUtils.isEmpty(s)) {
            intent.putExtra(NotificationHelper.strings[10], s);
        }
        if (downloadTask.isRichPush() && downloadTask instanceof RichPushEntity) {
            final RichPushEntity m = (RichPushEntity)downloadTask;
            if (m.showType != 0 && m.showType != 4) {
                if (m.showUrl != null && m.showUrl.startsWith(NotificationHelper.strings[30])) {
                    m.showUrl = m.showUrl.replaceFirst(NotificationHelper.strings[30], "");
                    intent.putExtra(NotificationHelper.strings[29], m.showUrl);
                }
                if (m.resourceUrls != null && m.resourceUrls.size() > 0) {
                    final StringBuilder sb = new StringBuilder();
                    final String packageSubDir = DirectoryHelper.getPackageSubDir(context, downloadTask.messageId);
                    for (String substring : m.resourceUrls) {
                        if (substring.startsWith(NotificationHelper.strings[31])) {
                            substring = FileUtils.getFileName(substring);
                        }
                        if (StringUtils.isEmpty(sb.toString())) {
                            sb.append(packageSubDir).append(substring);
                        }
                        else {
                            sb.append("").append(packageSubDir).append(substring);
                        }
                    }
                    intent.putExtra(NotificationHelper.strings[27], sb.toString());
                }
            }
        }
        intent.addCategory(s2);
        context.sendBroadcast(intent, new StringBuilder(String.valueOf(s2)).append(NotificationHelper.strings[32]).toString());
    }

    private static void putMapExtras(final Intent intent, final Map<String, String> map, final int n) {
        for (final String s : map.keySet()) {
            intent.putExtra(s, map.get(s));
        }
        if (n != 0) {
            intent.putExtra(NotificationHelper.strings[2], n);
        }
    }

    private static int toNotificationId(final String s, final int n) {
        int n2 = 0;
        if (TextUtils.isEmpty(s)) {
            Logger.debug();
        }
        else {
            try {
                n2 = Integer.valueOf(s);
            }
            catch (Exception ex) {
                Logger.warn();
                final Adler32 adler32 = new Adler32();
                adler32.update(s.getBytes());
                int n3 = (int)adler32.getValue();
                if (n3 < 0) {
                    n3 = Math.abs(n3);
                }
                final int n4 = n3 + 13889152 * n;
                if (n4 < 0) {
                    return Math.abs(n4);
                }
                return n4;
            }
        }
        return n2;
    }

    public static int getIconResource(final int n) {
        final int n2 = 17301586;
        switch (n) {
            default: {
                return n2;
            }
            case 0: {
                return 17301647;
            }
            case 1: {
                return 17301586;
            }
            case 2: {
                return 17301618;
            }
            case 3: {
                return 17301567;
            }
            case -1: {
                final HashMap<String, Integer> resourceIds = getResourceIds(NotificationHelper.strings[25], new String[] { NotificationHelper.strings[24] });
                int n4 = 0;
                try {
                    n4 = (int)resourceIds.get(NotificationHelper.strings[24]);
                }
                catch (Exception e) {
                    Logger.error();
                }
                int n3;
                if (n4 > 0) {
                    n3 = n4;
                }
                else {
                    n3 = 17301618;
                }
                return n3;
            }
        }
    }

    public static HashMap<String, Integer> getResourceIds(final String s, final String[] array) {
        if (!StringUtils.isEmpty(s) && array.length != 0) {
            final HashMap<String, Integer> hashMap = new HashMap<String, Integer>();
            try {
                final Class<?>[] declaredClasses = Class.forName(ResourceIds.appContext.getPackageName() + NotificationHelper.strings[36]).getDeclaredClasses();
                for (int length = declaredClasses.length, i = 0; i < length; ++i) {
                    final Class<?> clazz = declaredClasses[i];
                    if (clazz.getName().contains(s)) {
                        for (int length2 = array.length, j = 0; j < length2; ++j) {
                            final String s2 = array[j];
                            hashMap.put(s2, clazz.getDeclaredField(s2).getInt(s2));
                        }
                        break;
                    }
                }
                return hashMap;
            }
            catch (Exception ex) {
                Logger.errorException();
                return hashMap;
            }
        }
        throw new NullPointerException(NotificationHelper.strings[35]);
    }

    private static int getNotificationFlags(final int n) {
        final int n2 = 1;
        switch (n) {
            default: {
                return n2;
            }
            case 0: {
                return 1;
            }
            case 1: {
                return 16;
            }
            case 2: {
                return 32;
            }
        }
    }

    public static void applyContent(final Notification notification, final Context context, final String s, final String s2, final PendingIntent pendingIntent) {
        try {
            final Class<?> forName = Class.forName(NotificationHelper.strings[1]);
            forName.getDeclaredMethod(NotificationHelper.strings[0], Context.class, CharSequence.class, CharSequence.class, PendingIntent.class).invoke(notification, context, s, s2, pendingIntent);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
