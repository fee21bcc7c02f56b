/*
 * Gathers a device and SDK snapshot into a string map, keeps the last one in a private
 * SharedPreferences file, and queues it as a JSON report only when it differs from the previous
 * snapshot. reportDeviceInfo drives the flow. It calls collectDeviceInfo and fills the static
 * cachedDeviceInfo from the preferences file on first use. It then compares the two maps, and on a
 * difference it replaces the cache, writes the new map through saveToPreferences and submits it to
 * JsonCache. Map keys and the file name come from stringTable, built at class load, so writers and
 * readers must use the same slots.
 */
package cn.jpush.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import cn.jpush.android.AppConfig;
import cn.jpush.android.BuildConfig;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoReporter {
    /**
     * Nineteen strings built at class load. Slot 4 names the preferences file and slot 1 is the
     * device id key. The other key slots must match between collectDeviceInfo and the cache
     * rebuild in reportDeviceInfo, or equal snapshots would compare as different.
     */
    private static final String[] stringTable;
    private static final String TAG;

    /**
     * Holds the last reported snapshot for the life of the process. It stays null until
     * reportDeviceInfo first rebuilds it from preferences.
     */
    private static Map<String, String> cachedDeviceInfo;

    static {
        // Each loop pass transforms the current text, stores it in the next slot and resets text
        // for the following entry.
        String[] decoded = new String[19];
        String text = "";
        int index = -1;
        decode:
        while (true) {
            char[] chars = text.toCharArray();
            for(int i = 0, size = chars.length; i < size; ++i) {
                char key = 0;
                // Character i uses key i % 5 from the cycle 54, 101, 124, 20, 85. For example,
                // character 7 gets the key at position 2, which is 124.
                switch (i % 5) {
                    case 0:
                        key = 54;
                        break;
                    case 1:
                        key = 101;
                        break;
                    case 2:
                        key = 124;
                        break;
                    case 3:
                        key = 20;
                        break;
                    default:
                        key = 85;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }

            // intern() makes equal table entries share one String instance.
            text = new String(chars).intern();
            // index starts at -1, so the default branch fills slot 0 first. Each case k then fills
            // slot k+1, and case 17 fills slot 18 and leaves the loop, giving exactly 19 entries.
            switch (index) {
                case 0:
                    decoded[1] = text;
                    text = "";
                    index = 1;
                    break;
                case 1:
                    decoded[2] = text;
                    text = "";
                    index = 2;
                    break;
                case 2:
                    decoded[3] = text;
                    text = "";
                    index = 3;
                    break;
                case 3:
                    decoded[4] = text;
                    text = "";
                    index = 4;
                    break;
                case 4:
                    decoded[5] = text;
                    text = "";
                    index = 5;
                    break;
                case 5:
                    decoded[6] = text;
                    text = "";
                    index = 6;
                    break;
                case 6:
                    decoded[7] = text;
                    text = "";
                    index = 7;
                    break;
                case 7:
                    decoded[8] = text;
                    text = "";
                    index = 8;
                    break;
                case 8:
                    decoded[9] = text;
                    text = "";
                    index = 9;
                    break;
                case 9:
                    decoded[10] = text;
                    text = "";
                    index = 10;
                    break;
                case 10:
                    decoded[11] = text;
                    text = "";
                    index = 11;
                    break;
                case 11:
                    decoded[12] = text;
                    text = "";
                    index = 12;
                    break;
                case 12:
                    decoded[13] = text;
                    text = "";
                    index = 13;
                    break;
                case 13:
                    decoded[14] = text;
                    text = "";
                    index = 14;
                    break;
                case 14:
                    decoded[15] = text;
                    text = "";
                    index = 15;
                    break;
                case 15:
                    decoded[16] = text;
                    text = "";
                    index = 16;
                    break;
                case 16:
                    decoded[17] = text;
                    text = "";
                    index = 17;
                    break;
                case 17:
                    decoded[18] = text;
                    break decode;
                default:
                    decoded[0] = text;
                    text = "";
                    index = 0;
                    break;
            }
        }
        stringTable = decoded;
        TAG = DeviceInfoReporter.class.getSimpleName();
        cachedDeviceInfo = null;
    }

    /**
     * Returns a new map on every call. All reads share one try block, so an exception stops
     * collection at that step and every later value stays null. For example, a failure while
     * reading the screen resolution keeps the IMEI and device id already read but drops all the
     * remaining fields.
     */
    public static Map<String, String> collectDeviceInfo(Context context) {
        context.getPackageManager();
        context.getPackageName();
        Map<String, String> deviceInfo = new HashMap<String, String>();
        String imei = null;
        String deviceId = null;
        String versionName = null;
        String appkey = null;
        String sdkVersion = null;
        String sdkLongTypeVersion = null;
        String osName = null;
        String osVersion = null;
        String language = null;
        String tz = null;
        String model = null;
        String screenResolution = null;

        try {
            imei = DeviceInfo.getImei();
            deviceId = DeviceInfo.getDeviceId(context);
            // Formats the value from DeviceInfo with the DecimalFormat pattern held in slot 16, so
            // the stored text always has the same shape.
            screenResolution = new DecimalFormat(stringTable[16]).format(DeviceInfo.getScreenResolution(context));
            appkey = AppConfig.getAppKey();
            sdkVersion = AppConfig.getSdkVersion();
            sdkLongTypeVersion = BuildConfig.PUSH_SDK_LONG_VERSION_CODE + "";
            versionName = BuildConfig.JPUSH_VERSION_NAME;
            // replaceAll treats slot 18 as a regular expression and removes every match from the
            // version name.
            versionName = versionName.replaceAll(stringTable[18], "");
            osVersion = Build.VERSION.RELEASE + "";
            osName = stringTable[17];
            model = Build.MODEL;
            // Locale.toString() yields forms such as en_US.
            language = context.getResources().getConfiguration().locale.toString();
            // Integer division truncates toward zero, so an offset of +5:30 (19,800,000 ms)
            // becomes 5 and -3:30 becomes -3. The raw offset also ignores daylight saving time.
            long rawOffset = TimeZone.getDefault().getRawOffset() / (60 * 60 * 1000);
            if (rawOffset > 0) {
                tz = rawOffset + "";
            } else if (rawOffset < 0) {
                tz = rawOffset + "";
            } else {
                tz = rawOffset + "";
            }
        } catch (Exception e) {
            e.getMessage();
            Logger.error();
        }

        // Null or empty values are left out, so the key set depends on what could be read. The
        // comparison in reportDeviceInfo relies on the cache being built with this same filter.
        if (!StringUtils.isEmpty(imei)) {
            deviceInfo.put(stringTable[0], imei);
        }
        if (!StringUtils.isEmpty(deviceId)) {
            deviceInfo.put(stringTable[1], deviceId);
        }
        if (!StringUtils.isEmpty(appkey)) {
            deviceInfo.put(stringTable[13], appkey);
        }
        if (!StringUtils.isEmpty(sdkVersion)) {
            deviceInfo.put(stringTable[15], sdkVersion);
        }
        if (!StringUtils.isEmpty(sdkLongTypeVersion)) {
            deviceInfo.put(stringTable[12], sdkLongTypeVersion);
        }
        if (!StringUtils.isEmpty(versionName)) {
            deviceInfo.put(stringTable[10], versionName);
        }
        if (!StringUtils.isEmpty(osVersion)) {
            deviceInfo.put(stringTable[11], osVersion);
        }
        if (!StringUtils.isEmpty(language)) {
            deviceInfo.put(stringTable[9], language);
        }
        if (!StringUtils.isEmpty(tz)) {
            deviceInfo.put(stringTable[6], tz);
        }
        if (!StringUtils.isEmpty(osName)) {
            deviceInfo.put(stringTable[8], osName);
        }
        if (!StringUtils.isEmpty(model)) {
            deviceInfo.put(stringTable[14], model);
        }
        if (!StringUtils.isEmpty(screenResolution)) {
            deviceInfo.put(stringTable[7], screenResolution);
        }


        return deviceInfo;
    }

    /**
     * 将设备信息存入SP
     */
    private static void saveToPreferences(Context context, Map<String, String> deviceInfo) {

        // A null or empty map leaves the file untouched. Otherwise every entry is written in one
        // commit, and keys absent from the map keep whatever value the file already held.
        if (deviceInfo == null) {
            return;
        }
        Set<String> keySet = deviceInfo.keySet();
        if (keySet == null || keySet.size() <= 0) {
            return;
        }

        SharedPreferences settings = context.getSharedPreferences(
                stringTable[4], Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        for (String key : keySet) {
            editor.putString(key, deviceInfo.get(key));
        }
        // commit() writes synchronously, blocking the caller until the file is saved.
        editor.commit();
    }

    /**
     * Reads the same device id key that collectDeviceInfo fills and saveToPreferences writes.
     * Returns null if nothing has been saved yet.
     */
    public static String getStoredDeviceId(final Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                stringTable[4], Context.MODE_PRIVATE);

        return preferences.getString(stringTable[1], null);

    }

    /**
     * Overwrites only the device id entry. A later cache rebuild in reportDeviceInfo will read
     * this value if the cache is still null at that point.
     */
    public static void saveDeviceId(Context context, String deviceId) {
        SharedPreferences settings = context.getSharedPreferences(
                stringTable[4], Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString(stringTable[1], deviceId);
        editor.commit();
    }

    /**
     * Returns early when reporting is disabled or collection produced an empty map, so nothing is
     * saved or sent in those cases.
     */
    public static void reportDeviceInfo(Context context) {
        Logger.debug();
        if (!AppConfig.isReportEnabled()) {
            return;
        }

        Map<String, String> deviceInfo = collectDeviceInfo(context);
        if (deviceInfo == null || deviceInfo.isEmpty()) {
            return;
        }

        // Runs once per process. It reads the same twelve keys that collectDeviceInfo writes and
        // applies the same non-empty filter, so an unchanged device rebuilds a map equal to a
        // fresh collection.
        if (cachedDeviceInfo == null) {
            // build cache from preferences
            cachedDeviceInfo = new HashMap<String, String>();
            SharedPreferences sharedPreferences = context.getSharedPreferences(stringTable[4],
                    Context.MODE_PRIVATE);
            String imei = sharedPreferences.getString(stringTable[0], null);
            String deviceId = sharedPreferences.getString(stringTable[1], null);
            String appkey = sharedPreferences.getString(stringTable[13], null);
            String sdkVer = sharedPreferences.getString(stringTable[15], null);
            String sdkLongTypeVersion = sharedPreferences.getString(stringTable[12], null);
            String versionName = sharedPreferences.getString(stringTable[10], null);
            String lang = sharedPreferences.getString(stringTable[9], null);
            String osVersion = sharedPreferences.getString(stringTable[11], null);
            String tz = sharedPreferences.getString(stringTable[6], null);
            String osName = sharedPreferences.getString(stringTable[8], null);
            String model = sharedPreferences.getString(stringTable[14], null);
            String screenResolution = sharedPreferences.getString(stringTable[7], null);

            if (!StringUtils.isEmpty(imei)) {
                cachedDeviceInfo.put(stringTable[0], imei);
            }
            if (!StringUtils.isEmpty(deviceId)) {
                cachedDeviceInfo.put(stringTable[1], deviceId);
            }
            if (!StringUtils.isEmpty(appkey)) {
                cachedDeviceInfo.put(stringTable[13], appkey);
            }
            if (!StringUtils.isEmpty(sdkVer)) {
                cachedDeviceInfo.put(stringTable[15], sdkVer);
            }
            if (!StringUtils.isEmpty(sdkLongTypeVersion)) {
                cachedDeviceInfo.put(stringTable[12], sdkLongTypeVersion);
            }
            if (!StringUtils.isEmpty(versionName)) {
                cachedDeviceInfo.put(stringTable[10], versionName);
            }
            if (!StringUtils.isEmpty(osVersion)) {
                cachedDeviceInfo.put(stringTable[11], osVersion);
            }
            if (!StringUtils.isEmpty(lang)) {
                cachedDeviceInfo.put(stringTable[9], lang);
            }
            if (!StringUtils.isEmpty(tz)) {
                cachedDeviceInfo.put(stringTable[6], tz);
            }
            if (!StringUtils.isEmpty(osName)) {
                cachedDeviceInfo.put(stringTable[8], osName);
            }
            if (!StringUtils.isEmpty(model)) {
                cachedDeviceInfo.put(stringTable[14], model);
            }
            if (!StringUtils.isEmpty(screenResolution)) {
                cachedDeviceInfo.put(stringTable[7], screenResolution);
            }
        }


        // An empty cache always triggers an upload. Otherwise HashMap.equals compares keys and
        // values, so a changed field, or one that appears or disappears, causes a report. For
        // example, a time zone switch from 8 to 9 changes only that entry and is still sent.
        boolean needUpload = cachedDeviceInfo != null && !cachedDeviceInfo.isEmpty() ? !deviceInfo.equals(cachedDeviceInfo) : true;
        if (!needUpload) {
            return;
        }

        // The cache and the file are updated before the JSON is built. If a JSONException occurs
        // below, this snapshot still counts as reported and will not be sent again until some
        // value changes.
        cachedDeviceInfo = deviceInfo;
        // 保存在sp中
        saveToPreferences(context, deviceInfo);
        JSONObject jsonObject;
        try {
            // The JSON copies the map, adds the uid under slot 2 and the value in slot 5 under
            // slot 3, and hands the result to JsonCache for sending.
            jsonObject = new JSONObject(deviceInfo);
            jsonObject.put(stringTable[2], AppConfig.getUid());
            jsonObject.put(stringTable[3], stringTable[5]);
            JsonCache.submitSingleCache(context, jsonObject);
        } catch (JSONException e) {
            e.getMessage();
            Logger.error();
        }
    }

}
