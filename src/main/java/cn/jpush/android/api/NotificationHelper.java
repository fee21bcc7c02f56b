/*
 * Builds, posts, tracks and cancels status-bar notifications for push messages described by a
 * DownloadTask. showNotification moves work off the push service's worker thread. sendNotification
 * then builds the notification through the builder registered for the task, attaches a broadcast
 * or activity PendingIntent, posts it, records its id and broadcasts the message details to the
 * target package. Notification ids are derived from the message id by toNotificationId, so the
 * cancel methods can recompute them. NotificationIdQueue is the shared record of shown ids:
 * rememberNotificationId trims it to the configured maximum and the cancel methods drain it; keys,
 * actions and class names come from the strings table built at class load.
 */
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

/**
 * Holds no instance state; every member is static, and the strings table is shared by all callers.
 */
public final class NotificationHelper {
    /**
     * Lookup table read by fixed index across the class for intent keys, actions, log tags, system
     * service names and reflective class and member names; it is filled once by the static
     * initializer.
     */
    public static final String[] strings;

    static {
        final String[] encoded = new String[] {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", ""
        };
        // Each of the 37 entries is transformed character by character and stored at the same
        // index, so index positions in strings match positions in the source array.
        final String[] decoded = new String[37];
        for (int n = 0; n < decoded.length; ++n) {
            final char[] chars = encoded[n].toCharArray();
            final int length = chars.length;
            int i = 0;
            while (i < length) {
                int key;
                // The key cycles through five values by character position, so the pattern repeats
                // every five characters; for example position 7 gives 7 % 5 = 2 and therefore key
                // 77, and position 10 goes back to key 68.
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
                // XOR with the same key is its own inverse, so the transform changes each
                // character without changing the string's length.
                chars[i] = (char) (chars[i] ^ key);
                ++i;
            }
            // Interning makes each result share one instance with any equal string constant in the
            // process.
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
    }

    /**
     * Drains the shared id queue, cancelling each polled id, and stops at the first polled value
     * equal to 0, which rememberNotificationId also treats as no id.
     */
    public static void cancelAllNotifications(final Context context) {
        Integer id;
        while ((id = NotificationIdQueue.poll()) != 0) {
            NotificationHelper.cancelNotification(context, id);
        }
    }

    /**
     * Polls exactly count times, so at most count notifications are cancelled; a polled 0 is
     * skipped instead of ending the loop, and a count of zero or less does nothing.
     */
    public static void cancelNotificationsCount(final Context context, final int count) {
        if (count <= 0) {
            return;
        }
        Integer id;
        for (int i = 0; i < count; ++i) {
            if ((id = NotificationIdQueue.poll()) != 0) {
                NotificationHelper.cancelNotification(context, id);
            }
        }
    }

    /**
     * A null context falls back to ResourceIds.appContext; this only cancels with the system and
     * leaves NotificationIdQueue untouched.
     */
    public static void cancelNotification(Context context, final int notificationId) {
        new StringBuilder(NotificationHelper.strings[23]).append(notificationId);
        Logger.debug();
        Context c = context;
        if (context == null) {
            c = ResourceIds.appContext;
        }
        ((NotificationManager) c.getSystemService(NotificationHelper.strings[11])).cancel(notificationId);
    }

    /**
     * Recomputes the id the same way getNotificationId does, so an overrideMessageId on the task
     * takes precedence; sendNotification posts with type 0, so only type 0 matches what it showed.
     */
    public static void cancelPushMessage(Context context, final DownloadTask downloadTask, final int type) {
        new StringBuilder(NotificationHelper.strings[26]).append(downloadTask.messageId);
        Logger.debug();
        if (context == null) {
            context = ResourceIds.appContext;
        }
        ((NotificationManager) context.getSystemService(NotificationHelper.strings[11])).cancel(getNotificationId(downloadTask, type));
    }

    /**
     * Cancels the ids for type 0 and type 1 from the raw message id, ignoring any override id; for
     * a numeric message id both calls cancel the same id because the type only affects the
     * checksum path of toNotificationId.
     */
    public static void cancelNotificationsByKey(Context context, final String messageId) {
        new StringBuilder(NotificationHelper.strings[34]).append(messageId);
        Logger.debug();
        if (context == null) {
            context = ResourceIds.appContext;
        }
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(NotificationHelper.strings[11]);
        notificationManager.cancel(toNotificationId(messageId, 0));
        notificationManager.cancel(toNotificationId(messageId, 1));
    }

    /**
     * Returns null unless succeeded is true and the app icon resolves, and also when an image
     * cannot be decoded or its layout resources are missing; callers must handle the null. The
     * PendingIntent uses notificationId as its request code, and FLAG_UPDATE_CURRENT replaces the
     * extras of an existing PendingIntent with the same request code and intent.
     */
    public static Notification buildNotification(final Context context, final int notificationId, final Intent intent, final DownloadTask downloadTask, final boolean succeeded, final boolean broadcast) {
        int icon = -1;
        if (succeeded) {
            Logger.debug();
            try {
                // Uses the application's own icon as the small icon, read from its PackageInfo.
                icon = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_GIDS).applicationInfo.icon;
            }
            catch (PackageManager.NameNotFoundException e) {
                Logger.warnException();
            }
        }
        // Covers both failure cases: succeeded was false, leaving icon at -1, or the package
        // lookup threw.
        if (icon < 0) {
            Logger.warn();
            return null;
        }
        PendingIntent pendingIntent;
        if (broadcast) {
            pendingIntent = PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        else {
            pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // API 11 and later go through Notification.Builder; older releases fill Notification
        // fields directly and set the text through applyContent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            final Notification.Builder builder = new Notification.Builder(context.getApplicationContext()).setWhen(System.currentTimeMillis()).setSmallIcon(icon).setTicker(downloadTask.message);
            if (downloadTask.alertEnabled) {
                builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
                // Silence is checked after sound and vibration are enabled, so alertEnabled only
                // produces them when the device is not silenced.
                if (DeviceInfo.isSilenced(context)) {
                    builder.setDefaults(0);
                }
            }
            // With an image path the content is a custom RemoteViews layout that shows only the
            // bitmap, so title and message appear only in the ticker; without one the standard
            // title and text are used.
            if (!StringUtils.isEmpty(downloadTask.imagePath)) {
                try {
                    final Bitmap image = BitmapFactory.decodeFile(downloadTask.imagePath);
                    if (image == null) {
                        Logger.warn();
                        return null;
                    }
                    // Resource ids are resolved by reflection through getResourceIds; a missing
                    // entry gives null and a non-positive id counts as missing, and both abort the
                    // whole notification.
                    final Integer imageViewId = getResourceIds(NotificationHelper.strings[22], new String[] { NotificationHelper.strings[19] }).get(NotificationHelper.strings[19]);
                    final Integer layoutId = getResourceIds(NotificationHelper.strings[20], new String[] { NotificationHelper.strings[21] }).get(NotificationHelper.strings[21]);
                    if (imageViewId == null || layoutId == null || imageViewId <= 0 || layoutId <= 0) {
                        Logger.warn();
                        return null;
                    }
                    final RemoteViews contentView = new RemoteViews(context.getPackageName(), layoutId);
                    contentView.setImageViewBitmap(imageViewId, image);
                    builder.setContent(contentView);
                    builder.setContentIntent(pendingIntent);
                }
                catch (Exception e) {
                    Logger.errorException();
                    return null;
                }
            }
            else {
                builder.setContentTitle(downloadTask.title).setContentText(downloadTask.message).setContentIntent(pendingIntent);
            }
            // Assigning flags replaces any flags the builder set, so exactly one flag from
            // getNotificationFlags applies.
            final Notification notification = builder.getNotification();
            notification.flags = getNotificationFlags(downloadTask.flagType);
            return notification;
        }
        // Pre-API-11 path mirroring the builder path field by field.
        final Notification notification = new Notification();
        notification.when = System.currentTimeMillis();
        notification.icon = icon;
        notification.tickerText = downloadTask.message;
        notification.flags = getNotificationFlags(downloadTask.flagType);
        if (downloadTask.alertEnabled) {
            notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
            if (DeviceInfo.isSilenced(context)) {
                notification.defaults = 0;
            }
        }
        if (!StringUtils.isEmpty(downloadTask.imagePath)) {
            try {
                final Bitmap image = BitmapFactory.decodeFile(downloadTask.imagePath);
                if (image == null) {
                    Logger.warn();
                    return null;
                }
                final Integer imageViewId = getResourceIds(NotificationHelper.strings[22], new String[] { NotificationHelper.strings[19] }).get(NotificationHelper.strings[19]);
                final Integer layoutId = getResourceIds(NotificationHelper.strings[20], new String[] { NotificationHelper.strings[21] }).get(NotificationHelper.strings[21]);
                if (imageViewId == null || layoutId == null || imageViewId <= 0 || layoutId <= 0) {
                    Logger.warn();
                    return null;
                }
                final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layoutId);
                remoteViews.setImageViewBitmap(imageViewId, image);
                notification.contentView = remoteViews;
                notification.contentIntent = pendingIntent;
                // Returns early so applyContent is not called over the custom layout.
                return notification;
            }
            catch (Exception e) {
                Logger.errorException();
                return null;
            }
        }
        // applyContent swallows its own failures, so the notification is returned even if title
        // and text could not be set.
        applyContent(notification, context, downloadTask.title, downloadTask.message, pendingIntent);
        return notification;
    }

    /**
     * On PushService's worker thread the work is handed to a new thread running
     * NotificationRunnable; on any other thread sendNotification runs in the caller.
     */
    public static void showNotification(final Context context, final DownloadTask downloadTask) {
        if (Thread.currentThread().getId() == PushService.workerThreadId) {
            Logger.info();
            new Thread(new NotificationRunnable(context, downloadTask)).start();
        }
        else {
            sendNotification(context, downloadTask);
        }
    }

    /**
     * Does nothing unless both alertEnabled and notificationEnabled are set and the task is a
     * RichPushEntity. The id uses type 0, matching cancelPushMessage with type 0.
     */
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
            // An empty appPackageName means the message targets the current application.
            if (StringUtils.isEmpty(downloadTask.appPackageName)) {
                packageName = context.getPackageName();
            }
            else {
                packageName = downloadTask.appPackageName;
            }
            // The map serves as input to the notification builder and also as the extras of the
            // content intent and of the final broadcast; title and extras are added only when
            // non-empty.
            final Map<String, String> map = new HashMap<String, String>();
            map.put(NotificationHelper.strings[8], downloadTask.messageId);
            map.put(NotificationHelper.strings[15], message);
            if (!TextUtils.isEmpty(title)) {
                map.put(NotificationHelper.strings[7], title);
            }
            if (!StringUtils.isEmpty(extras)) {
                map.put(NotificationHelper.strings[9], extras);
            }
            // An empty message posts no notification; only the broadcast goes out, with id 0 so
            // putMapExtras adds no id extra.
            if (StringUtils.isEmpty(message)) {
                sendNotificationBroadcast(context, map, 0, "", packageName, downloadTask);
                return;
            }
            // extraValue from the builder is carried into both the content intent and the
            // broadcast when non-empty.
            final PushNotificationBuilder builder = JPushInterface.getPushNotificationBuilder(downloadTask.builderId);
            final String extraValue = builder.getExtraValue();
            final Notification notification = builder.buildNotification(map);
            if (notification == null || StringUtils.isEmpty(message)) {
                Logger.warn(NotificationHelper.strings[12], NotificationHelper.strings[17]);
                return;
            }
            Intent intent;
            PendingIntent contentIntent;
            // Plain pushes open through a broadcast. When PushReceiver is declared, the action
            // gets a random UUID appended so each notification's PendingIntent differs, because
            // PendingIntents with equal intents are otherwise reused. Without it, an implicit
            // action with the package as category is used.
            if (!downloadTask.isRichPush()) {
                if (DeviceInfo.isReceiverDeclared(context, PushReceiver.class.getCanonicalName())) {
                    intent = new Intent(new StringBuilder(NotificationHelper.strings[18]).append(UUID.randomUUID().toString()).toString());
                    intent.setClass(context, PushReceiver.class);
                    intent.putExtra(NotificationHelper.strings[14], String.valueOf(downloadTask.messageType));
                }
                else {
                    Logger.info();
                    intent = new Intent(NotificationHelper.strings[5]);
                    intent.addCategory(packageName);
                }
                putMapExtras(intent, map, notificationId);
                intent.putExtra(NotificationHelper.strings[4], packageName);
                if (!StringUtils.isEmpty(extraValue)) {
                    intent.putExtra(NotificationHelper.strings[10], extraValue);
                }
                // FLAG_ONE_SHOT means the PendingIntent can be sent only once.
                contentIntent = PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_ONE_SHOT);
            }
            else {
                // showType 2 opens the rich push intent; every other value, including 0, 3 and 4,
                // opens the launch intent, as both remaining branches make the same call.
                final int showType = ((RichPushEntity) downloadTask).showType;
                new StringBuilder(NotificationHelper.strings[16]).append(showType);
                Logger.info();
                if (3 != showType && 4 != showType && 0 != showType) {
                    if (2 == showType) {
                        intent = DeviceInfo.getRichPushIntent(context, downloadTask);
                    }
                    else {
                        intent = DeviceInfo.getLaunchIntent(context, downloadTask, false);
                    }
                }
                else {
                    intent = DeviceInfo.getLaunchIntent(context, downloadTask, false);
                }
                contentIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            notification.contentIntent = contentIntent;
            // Only default builders get these adjustments. messageType 1 forces flagType 1,
            // auto-cancel, and this changes the task itself; sound and vibration are enabled when
            // the builder left defaults at 0.
            if (!JPushInterface.hasCustomBuilder(downloadTask.builderId)) {
                if (1 == downloadTask.messageType) {
                    downloadTask.flagType = 1;
                }
                notification.flags = getNotificationFlags(downloadTask.flagType);
                if (notification.defaults == 0) {
                    notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
                }
            }
            // Runs after the default-builder step, so a silenced device loses sound and vibration
            // even with a custom builder.
            if (DeviceInfo.isSilenced(context)) {
                notification.defaults = 0;
            }
            if (notification != null) {
                notificationManager.notify(notificationId, notification);
            }
            // messageType 1 skips id tracking and the status report, but it still gets the
            // broadcast below.
            if (1 != downloadTask.messageType) {
                // Without a local service handler but with the remote service in use, the id is
                // passed to PushService as an intent with an int command 9 and the id; otherwise
                // it is recorded here through rememberNotificationId.
                if (ResourceIds.serviceHandler == null && ResourceIds.useRemoteService) {
                    final Intent serviceIntent = new Intent(context, PushService.class);
                    serviceIntent.setAction(NotificationHelper.strings[6]);
                    final Bundle bundle = new Bundle();
                    bundle.putInt(NotificationHelper.strings[3], 9);
                    bundle.putInt(NotificationHelper.strings[13], notificationId);
                    serviceIntent.putExtras(bundle);
                    context.startService(serviceIntent);
                }
                else {
                    rememberNotificationId(context, notificationId);
                }
                // Reports status code 1018 for this message id through CallbackHelper.
                CallbackHelper.reportStatus(downloadTask.messageId, 1018, context);
            }
            // Sent after the notification is posted, carrying the real id and extraValue.
            sendNotificationBroadcast(context, map, notificationId, extraValue, packageName, downloadTask);
        }
    }

    /**
     * 记下显示的通知ID，超过最大数量时取消最早的通知
     */
    public static void rememberNotificationId(final Context context, final int notificationId) {
        // Ids already queued are not added again. When the queue grows past
        // AppConfig.getMaxNotificationCount, exactly one oldest id is polled and cancelled per
        // call; for example with a maximum of 5 and five queued ids, adding a sixth makes the size
        // 6, so the oldest is cancelled and the size returns to 5.
        if (!NotificationIdQueue.contains(notificationId)) {
            NotificationIdQueue.add(notificationId);
        }
        if (NotificationIdQueue.size() > AppConfig.getMaxNotificationCount(context)) {
            final int oldestId = NotificationIdQueue.poll();
            if (oldestId != 0) {
                cancelNotification(context, oldestId);
            }
        }
    }

    /**
     * A non-empty overrideMessageId replaces messageId, so several messages can share and replace
     * one notification slot.
     */
    public static int getNotificationId(final DownloadTask downloadTask, final int type) {
        String messageId = downloadTask.messageId;
        if (!StringUtils.isEmpty(downloadTask.overrideMessageId)) {
            messageId = downloadTask.overrideMessageId;
        }
        return toNotificationId(messageId, type);
    }

    /**
     * Sends the message details to receivers in the target package. The broadcast carries the
     * package as category and requires a permission named by the package plus a fixed suffix, so
     * only receivers holding that permission get it.
     */
    private static void sendNotificationBroadcast(final Context context, final Map<String, String> map, final int notificationId, final String extraValue, final String packageName, final DownloadTask downloadTask) {
        Logger.debug(NotificationHelper.strings[12], NotificationHelper.strings[33]);
        final Intent intent = new Intent(NotificationHelper.strings[28]);
        putMapExtras(intent, map, notificationId);
        if (!StringUtils.isEmpty(extraValue)) {
            intent.putExtra(NotificationHelper.strings[10], extraValue);
        }
        // For rich pushes whose showType is neither 0 nor 4, adds the show URL and the list of
        // local resource paths.
        if (downloadTask.isRichPush() && downloadTask instanceof RichPushEntity) {
            final RichPushEntity richPush = (RichPushEntity) downloadTask;
            if (richPush.showType != 0 && richPush.showType != 4) {
                // Strips a fixed prefix from showUrl and writes the result back into the entity,
                // so a second call sees the stripped URL and skips this extra; replaceFirst treats
                // the prefix as a regular expression.
                if (richPush.showUrl != null && richPush.showUrl.startsWith(NotificationHelper.strings[30])) {
                    richPush.showUrl = richPush.showUrl.replaceFirst(NotificationHelper.strings[30], "");
                    intent.putExtra(NotificationHelper.strings[29], richPush.showUrl);
                }
                if (richPush.resourceUrls != null && richPush.resourceUrls.size() > 0) {
                    final StringBuilder sb = new StringBuilder();
                    // Each resource becomes the message's package subdirectory followed by the
                    // resource name; entries with the fixed prefix are first reduced to their file
                    // name by FileUtils.getFileName.
                    final String packageSubDir = DirectoryHelper.getPackageSubDir(context, downloadTask.messageId);
                    for (String resource : richPush.resourceUrls) {
                        if (resource.startsWith(NotificationHelper.strings[31])) {
                            resource = FileUtils.getFileName(resource);
                        }
                        if (StringUtils.isEmpty(sb.toString())) {
                            sb.append(packageSubDir).append(resource);
                        }
                        else {
                            sb.append("").append(packageSubDir).append(resource);
                        }
                    }
                    intent.putExtra(NotificationHelper.strings[27], sb.toString());
                }
            }
        }
        intent.addCategory(packageName);
        context.sendBroadcast(intent, packageName + NotificationHelper.strings[32]);
    }

    /**
     * Copies every map entry as a string extra; id 0 is never added, so receivers cannot tell id 0
     * apart from a missing id.
     */
    private static void putMapExtras(final Intent intent, final Map<String, String> map, final int notificationId) {
        for (final String key : map.keySet()) {
            intent.putExtra(key, map.get(key));
        }
        if (notificationId != 0) {
            intent.putExtra(NotificationHelper.strings[2], notificationId);
        }
    }

    /**
     * An empty message id gives 0. A numeric id is used as parsed and the type is ignored, so
     * "123" gives 123 for any type and "-5" gives -5. Any other id, including a number too large
     * for an int, goes through the checksum path.
     */
    private static int toNotificationId(final String messageId, final int type) {
        int notificationId = 0;
        if (TextUtils.isEmpty(messageId)) {
            Logger.debug();
        }
        else {
            try {
                notificationId = Integer.valueOf(messageId);
            }
            catch (Exception e) {
                Logger.warn();
                // Adler-32 of the default-charset bytes, cast to int and made non-negative; for
                // "abc" the checksum is 589 * 65536 + 295 = 38600999, and type 1 adds 13889152 to
                // give 52490151.
                final Adler32 adler32 = new Adler32();
                adler32.update(messageId.getBytes());
                int checksum = (int) adler32.getValue();
                if (checksum < 0) {
                    checksum = Math.abs(checksum);
                }
                final int typedId = checksum + 13889152 * type;
                if (typedId < 0) {
                    return Math.abs(typedId);
                }
                return typedId;
            }
        }
        return notificationId;
    }

    /**
     * Maps an icon type to a platform drawable. Types 1 and unknown values both give
     * ic_menu_share.
     */
    public static int getIconResource(final int iconType) {
        switch (iconType) {
            default: {
                return android.R.drawable.ic_menu_share;
            }
            case 0: {
                return android.R.drawable.sym_action_email;
            }
            case 1: {
                return android.R.drawable.ic_menu_share;
            }
            case 2: {
                return android.R.drawable.star_big_on;
            }
            case 3: {
                return android.R.drawable.ic_menu_gallery;
            }
            // Type -1 reads an application drawable by reflection; a missing entry makes the
            // unboxing throw, which is caught and leaves 0, so star_big_on is used instead.
            case -1: {
                final HashMap<String, Integer> resourceIds = getResourceIds(NotificationHelper.strings[25], new String[] { NotificationHelper.strings[24] });
                int customIcon = 0;
                try {
                    customIcon = resourceIds.get(NotificationHelper.strings[24]);
                }
                catch (Exception e) {
                    Logger.error();
                }
                int icon;
                if (customIcon > 0) {
                    icon = customIcon;
                }
                else {
                    icon = android.R.drawable.star_big_on;
                }
                return icon;
            }
        }
    }

    /**
     * Reflectively loads the class named by the package name plus a fixed suffix and searches its
     * nested classes. It reads static int fields from the first nested class whose name contains
     * type; because the match is by substring, that may not be the intended class. On any failure
     * it returns whatever entries were read so far. An empty type or empty names throws
     * NullPointerException.
     */
    public static HashMap<String, Integer> getResourceIds(final String type, final String[] names) {
        if (!StringUtils.isEmpty(type) && names.length != 0) {
            final HashMap<String, Integer> hashMap = new HashMap<String, Integer>();
            try {
                final Class<?>[] declaredClasses = Class.forName(ResourceIds.appContext.getPackageName() + NotificationHelper.strings[36]).getDeclaredClasses();
                for (final Class<?> clazz : declaredClasses) {
                    if (clazz.getName().contains(type)) {
                        for (final String name : names) {
                            // getInt ignores its argument for a static field, so passing the name
                            // string has no effect on the value read.
                            hashMap.put(name, clazz.getDeclaredField(name).getInt(name));
                        }
                        break;
                    }
                }
                return hashMap;
            }
            catch (Exception e) {
                Logger.errorException();
                return hashMap;
            }
        }
        throw new NullPointerException(NotificationHelper.strings[35]);
    }

    /**
     * flagType 1 gives FLAG_AUTO_CANCEL and 2 gives FLAG_NO_CLEAR; 0 and every other value give
     * FLAG_SHOW_LIGHTS.
     */
    private static int getNotificationFlags(final int flagType) {
        switch (flagType) {
            default: {
                return Notification.FLAG_SHOW_LIGHTS;
            }
            case 0: {
                return Notification.FLAG_SHOW_LIGHTS;
            }
            case 1: {
                return Notification.FLAG_AUTO_CANCEL;
            }
            case 2: {
                return Notification.FLAG_NO_CLEAR;
            }
        }
    }

    /**
     * Sets title, text and content intent by reflection: the class and method names come from the
     * strings table, and the method takes (Context, CharSequence, CharSequence, PendingIntent).
     * getDeclaredMethod finds only methods declared on that exact class. Failures are printed and
     * swallowed.
     */
    public static void applyContent(final Notification notification, final Context context, final String title, final String text, final PendingIntent pendingIntent) {
        try {
            final Class<?> notificationClass = Class.forName(NotificationHelper.strings[1]);
            notificationClass.getDeclaredMethod(NotificationHelper.strings[0], Context.class, CharSequence.class, CharSequence.class, PendingIntent.class).invoke(notification, context, title, text, pendingIntent);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
