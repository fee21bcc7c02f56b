/*
 * Static helpers used across the SDK: hex and MD5 strings, environment facts (network, memory,
 * permissions, ringer mode, storage, screen), a device id, and the intents that open a message's
 * app, a rich message's page or a downloaded file. The intent builders layer on each other.
 * handleCompletedTask installs an app task's APK or opens other tasks through buildOpenIntent,
 * which relies on the package-launch and view-intent helpers. The class keeps no state beyond its
 * constant tables.
 */
package cn.jpush.android.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.MimeTypeMap;

import cn.jpush.android.ResourceIds;
import cn.jpush.android.data.AppDownloadTask;
import cn.jpush.android.data.DownloadTask;
import cn.jpush.android.data.FileDownloadTask;
import cn.jpush.android.data.RichPushEntity;

import java.io.File;
import java.security.MessageDigest;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备、网络和应用环境的信息，以及打开消息和下载文件的Intent
 */
public final class DeviceInfo {
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";
    /**
     * Indexed in TelephonyManager's NETWORK_TYPE order; entry 0 also serves as the fallback for
     * numbers outside the table.
     */
    private static final String[] NETWORK_TYPE_NAMES = {
            "UNKNOWN", "GPRS", "EDGE", "UMTS", "CDMA", "EVDO_0", "EVDO_A", "1xRTT", "HSDPA",
            "HSUPA", "HSPA", "IDEN", "EVDO_B", "LTE", "EHRPD", "HSPAP", "GSM", "TD_SCDMA",
            "IWLAN", "LTE_CA", "NR"
    };

    public static String bytesToString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Two lowercase hex digits per byte, high nibble first, e.g. bytes {0x0A, 0xFF} give
            // "0aff"; the & 0xf after the shift drops sign extension from negative bytes.
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    /**
     * 字符串的MD5
     */
    public static String hash(String value) {
        // Null input and any digest or encoding failure both give an empty string, so an empty
        // result doesn't say which case happened.
        if (value == null) {
            return "";
        }
        try {
            // MD5 digests are 16 bytes, so a success is always 32 hex characters.
            return bytesToString(MessageDigest.getInstance("MD5").digest(value.getBytes("UTF-8")));
        } catch (Exception e) {
            Logger.error();
            return "";
        }
    }

    /**
     * 发生异常时的运行环境：网络和内存
     */
    public static JSONObject collect(Context context) {
        JSONObject info = new JSONObject();
        Runtime runtime = Runtime.getRuntime();
        try {
            // network is the active connection's type name, or empty when there is none; the two
            // memory figures are this runtime's heap sizes in bytes.
            info.put("network", getConnectionInfo(context));
            info.put("free_memory", runtime.freeMemory());
            info.put("total_memory", runtime.totalMemory());
        } catch (JSONException e) {
            // A failed put leaves the object holding whatever keys were added before it.
            Logger.error();
        }
        return info;
    }

    /**
     * 设备ID：已保存的ID，否则取ANDROID_ID或新生成一个并保存
     */
    public static String getDeviceId(Context context) {
        // ANDROID_ID and then a random UUID are tried only when the stored id is null or empty.
        String deviceId = DeviceInfoReporter.getStoredDeviceId(context);
        if (StringUtils.isEmpty(deviceId)) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (StringUtils.isEmpty(deviceId)) {
                deviceId = UUID.randomUUID().toString();
            }
            // Whichever value was chosen, ANDROID_ID or UUID, is handed to saveDeviceId.
            DeviceInfoReporter.saveDeviceId(context, deviceId);
        }
        return deviceId;
    }

    public static String getImei() {
        Context context = ResourceIds.appContext;
        // Uses the context PushService stores in onCreate, so before that this returns null; it
        // also returns null without READ_PHONE_STATE or when the telephony call throws.
        if (context == null || !hasPermission(context, android.Manifest.permission.READ_PHONE_STATE)) {
            return null;
        }
        try {
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (Exception e) {
            return null;
        }
    }

    public static String getTag() {
        return Build.TAGS;
    }

    /**
     * 屏幕的分辨率（每英寸点数）
     */
    public static float getScreenResolution(Context context) {
        // Only the horizontal density, xdpi, in dots per inch is returned.
        return context.getResources().getDisplayMetrics().xdpi;
    }

    public static boolean hasExternalStorage() {
        // Only MEDIA_MOUNTED counts, so a read-only mount gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean hasPermission(Context context, String permission) {
        // checkCallingOrSelfPermission also grants when this process itself holds the permission,
        // even outside an IPC call.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static String getNetworkTypeName(int type) {
        // e.g. 13 gives "LTE", while -1 and 21 both give "UNKNOWN".
        return type >= 0 && type < NETWORK_TYPE_NAMES.length ? NETWORK_TYPE_NAMES[type] : NETWORK_TYPE_NAMES[0];
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the service is missing or no network is active; the callers below treat both
        // as no connection.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static String getConnectionInfo(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // The active network's type name, such as "WIFI" or "MOBILE", or an empty string when
        // there is none.
        return info == null ? "" : info.getTypeName();
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // An active network that is still connecting counts as not connected.
        return info != null && info.isConnected();
    }

    public static boolean isSilenced(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Vibrate mode is not silent here; only RINGER_MODE_SILENT counts.
        return audioManager != null && audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT;
    }

    public static boolean isReceiverDeclared(Context context, String className) {
        try {
            // Looks up the receiver in this app's own package: success means the manifest declares
            // it, and NameNotFoundException means it doesn't.
            context.getPackageManager().getReceiverInfo(new ComponentName(context, className), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static Intent getLaunchIntent(Context context, String packageName, boolean newTask) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            // A package with no launcher activity, or one that isn't installed, gets an empty
            // Intent, so this method never returns null.
            intent = new Intent();
        }
        if (newTask) {
            // Needed when the intent is started from a non-activity context such as a receiver.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * 打开消息所属的应用
     */
    public static Intent getLaunchIntent(Context context, DownloadTask task, boolean newTask) {
        // Uses the task's package, or this app's own package when the task names none.
        String packageName = StringUtils.isEmpty(task.appPackageName) ? context.getPackageName() : task.appPackageName;
        return getLaunchIntent(context, packageName, newTask);
    }

    /**
     * 富媒体消息：打开其页面地址
     */
    public static Intent getRichPushIntent(Context context, DownloadTask task) {
        // The cast requires a RichPushEntity; any other task type throws ClassCastException.
        String url = ((RichPushEntity) task).showUrl;
        if (StringUtils.isEmpty(url)) {
            // Without a page address it falls back to launching the app, without the new-task
            // flag.
            return getLaunchIntent(context, task, false);
        }
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    private static Intent getViewIntent(String path, String mimeType, boolean newTask) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The data is a file Uri built straight from the path.
        intent.setDataAndType(Uri.fromFile(new File(path)), mimeType);
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * 下载完成后点击打开：应用任务打开已安装的应用，文件任务按类型打开文件
     */
    public static Intent buildOpenIntent(Context context, DownloadTask task, boolean newTask) {
        if (task.isAppTask()) {
            // An app task opens the installed target package, not the downloaded file.
            return getLaunchIntent(context, ((AppDownloadTask) task).targetPackageName, newTask);
        }
        // Tasks that are neither app nor file tasks get an empty path.
        String path = task.isFileTask() ? ((FileDownloadTask) task).filePath : "";
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path));
        return getViewIntent(path, mimeType == null ? "*/*" : mimeType, newTask);
    }

    public static void installApk(Context context, String path) {
        // Always adds NEW_TASK, so it can be called with a receiver's context.
        context.startActivity(getViewIntent(path, APK_MIME_TYPE, true));
    }

    /**
     * 已下载的任务：应用任务安装，其他任务打开文件
     */
    public static void handleCompletedTask(Context context, DownloadTask task) {
        // Called from PushReceiver for a finished download: an app task goes to the installer with
        // its APK path, and any other task to buildOpenIntent with a new task.
        if (task.isAppTask()) {
            installApk(context, ((AppDownloadTask) task).apkPath);
        } else {
            context.startActivity(buildOpenIntent(context, task, true));
        }
    }
}
