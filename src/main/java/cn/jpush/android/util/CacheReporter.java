/*
 * Counts timed requests per cluster in a ReportStore and later turns those counts into one JSON
 * report. recordRequest builds a key from device id, request type, app key and tag. It then either
 * inserts a new row with count 1 or adds this request's counts to the existing row. reportAndReset
 * reads two record sets from the store, packs them with uid and report time into a JSON object
 * handed to JsonCache, and then clears the store. The static methods that touch the store are
 * synchronized on the class, so a record, an upload and a clear never overlap.
 */
package cn.jpush.android.util;

import android.content.Context;
import android.database.Cursor;

import cn.jpush.android.AppConfig;
import cn.jpush.android.data.CacheRecord;
import cn.jpush.android.data.ReportStore;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CacheReporter {
    /**
     * Builds the whole report in one pass: uid, a fixed value from the string table, the formatted
     * report time, two bounds from getBound(true) and getBound(false), then the basic record set
     * and the stat record set as arrays. It runs only while reporting is enabled.
     */
    private static synchronized void uploadCacheReport(Context context) {
        if (!AppConfig.isReportEnabled()) {
            return;
        }
        JSONObject jsonInfo = new JSONObject();
        Cursor clusterCursor = null;
        ReportStore reportStore = ReportStore.getInstance(context);
        try {
            jsonInfo.put(strings[0], AppConfig.getUid());
            jsonInfo.put(strings[1], strings[3]);
            // The report time is taken from AppConfig as epoch milliseconds and formatted with the
            // pattern held in the string table.
            jsonInfo.put(strings[2], new SimpleDateFormat(strings[6]).format(new Date(AppConfig.getReportTime())));
            // If the store cannot be opened nothing is submitted, and the finally block still
            // closes the store.
            if (!reportStore.open(false)) {
                Logger.error();
                return;
            }
            jsonInfo.put(strings[8], reportStore.getBound(true));
            jsonInfo.put(strings[7], reportStore.getBound(false));
            JSONArray singleClusterData = new JSONArray();
            clusterCursor = reportStore.queryBasicRecords();
            // A null cursor leaves the array empty, so the report still carries this key with an
            // empty array. Unreadable records and records with an empty key are skipped; continue
            // inside a do-while still evaluates moveToNext, so the loop advances past them.
            if (clusterCursor != null) {
                do {
                    CacheRecord cacheRecord = reportStore.readRecord(clusterCursor);
                    if ((cacheRecord == null) || (StringUtils.isEmpty(cacheRecord.getKey()))) {
                        Logger.debug();
                        continue;
                    }
                    singleClusterData.put(toJsonBasic(cacheRecord));
                } while (clusterCursor.moveToNext());
                clusterCursor.close();
            }
            jsonInfo.put(strings[5], singleClusterData);
            // Cleared so that if the next query throws, the finally block does not close the
            // already closed first cursor a second time.
            clusterCursor = null;
            JSONArray multipleClusterData = new JSONArray();
            clusterCursor = reportStore.queryStatRecords();
            if (clusterCursor != null) {
                do {
                    CacheRecord cacheRecord = reportStore.readRecord(clusterCursor);
                    if ((cacheRecord == null) || (StringUtils.isEmpty(cacheRecord.getKey()))) {
                        Logger.debug();
                        continue;
                    }
                    multipleClusterData.put(toJsonWithStats(cacheRecord));
                } while (clusterCursor.moveToNext());
                clusterCursor.close();
            }
            jsonInfo.put(strings[4], multipleClusterData);
            // The store is closed before submission and again in the finally block, so close must
            // tolerate a second call.
            reportStore.close();
            JsonCache.submitSingleCache(context, jsonInfo);
            return;
        } catch (JSONException e) {
            Logger.error();
            e.printStackTrace();
            return;
        } catch (Exception e) {
            Logger.error();
            e.printStackTrace();
            return;
        } finally {
            if (clusterCursor != null) {
                clusterCursor.close();
            }
            if (reportStore != null) {
                reportStore.close();
            }
        }
    }

    /**
     * Empties the store so that counting starts again after a report.
     */
    private static synchronized void resetCache(Context context) {
        ReportStore reportStore = ReportStore.getInstance(context);
        if (reportStore != null) {
            reportStore.open(true);
            reportStore.clear();
            reportStore.close();
        }
    }

    public static void reportAndReset(Context context) {
        if (context == null) {
            return;
        }
        // The upload runs first so the report holds the counts gathered before the clear. The
        // clear also runs when the upload returned early or failed.
        uploadCacheReport(context);
        resetCache(context);
    }

    /**
     * Writes device id, app key, tag, request type and total count, plus a nested object with the
     * fast, medium and slow counts. A JSONException is only printed, so a partly filled object can
     * be returned.
     */
    private static JSONObject toJsonWithStats(CacheRecord record) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(strings[18], record.getDeviceId());
            jsonObject.put(strings[14], record.getAppKey());
            jsonObject.put(strings[16], record.getTag());
            jsonObject.put(strings[17], record.getRequestType());
            jsonObject.put(strings[15], record.getCount());
            JSONObject cacheObject = new JSONObject();
            cacheObject.put(strings[22], record.getFastCount());
            cacheObject.put(strings[21], record.getMediumCount());
            cacheObject.put(strings[19], record.getSlowCount());
            jsonObject.put(strings[20], cacheObject);
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Same fields as toJsonWithStats without the nested timing object; used for the basic record
     * set.
     */
    private static JSONObject toJsonBasic(CacheRecord record) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(strings[18], record.getDeviceId());
            jsonObject.put(strings[14], record.getAppKey());
            jsonObject.put(strings[16], record.getTag());
            jsonObject.put(strings[17], record.getRequestType());
            jsonObject.put(strings[15], record.getCount());
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Classifies one request by its elapsed time and adds it to the row for its cluster. The
     * cluster key is a plain concatenation of device id, request type, app key and tag.
     */
    public static synchronized void recordRequest(Context context, int requestType, long elapsedMillis, int flag) {
        Logger.info();
        String deviceId = DeviceInfo.getDeviceId(context);
        // A null app key becomes empty, so neither the key nor the stored row holds null for it.
        String appKey = null == AppConfig.getAppKey() ? "" : AppConfig.getAppKey();
        String clusterKey = deviceId + "" + requestType + "" + appKey + "" + DeviceInfo.getTag();
        new StringBuilder(strings[12]).append(clusterKey).append(strings[9]).append(elapsedMillis);
        Logger.debug();
        // Only requests with flag 0 land in a timing bucket, and in exactly one. For example, 800
        // ms gives fast 1, 2000 ms gives medium 1, 3000 ms is still medium because the bound is
        // inclusive, and 3001 ms gives slow 1. Any other flag leaves all three at 0, and the flag
        // only adds to the flag total.
        int fastCount = flag == 0 ? (elapsedMillis <= 1000L ? 1 : 0) : 0;
        int mediumCount = flag == 0 ? ((elapsedMillis > 1000L) && (elapsedMillis <= 3000L) ? 1 : 0) : 0;
        int slowCount = flag == 0 ? (elapsedMillis > 3000L ? 1 : 0) : 0;
        // Always 0 here, so this method never raises the stored error count.
        int errorCount = 0;
        ReportStore reportStore = ReportStore.getInstance(context);
        if (reportStore != null) {
            if (!reportStore.open(true)) {
                Logger.error();
                return;
            }
            // For an existing cluster, the current row is read and each counter is written back
            // plus this request's share: count plus one, and flag total plus the flag.
            if (reportStore.contains(clusterKey)) {
                new StringBuilder(strings[13]).append(clusterKey).append(strings[10]);
                Logger.info();
                Cursor clusterCursor = null;
                try {
                    clusterCursor = reportStore.query(clusterKey);
                    if (clusterCursor == null) {
                        Logger.warn();
                    }
                    CacheRecord cacheRecord = reportStore.readRecord(clusterCursor);
                    if (cacheRecord != null) {
                        reportStore.update(clusterKey, deviceId, appKey, DeviceInfo.getTag(), String.valueOf(requestType), cacheRecord.getFlagTotal() + flag, cacheRecord.getCount() + 1, cacheRecord.getFastCount() + fastCount, cacheRecord.getMediumCount() + mediumCount, cacheRecord.getSlowCount() + slowCount, cacheRecord.getErrorCount() + errorCount);
                    } else {
                        Logger.warn();
                    }
                } catch (Exception e) {
                } finally {
                    // The cursor is closed on every path. An exception from the query or the
                    // update is swallowed, and the store is still closed below.
                    if (clusterCursor != null) {
                        clusterCursor.close();
                    }
                }
            } else {
                new StringBuilder(strings[13]).append(clusterKey).append(strings[11]);
                Logger.info();
                // For the first request of a cluster, count starts at 1 and the flag total at the
                // flag value.
                reportStore.insert(clusterKey, deviceId, appKey, DeviceInfo.getTag(), String.valueOf(requestType), flag, 1, fastCount, mediumCount, slowCount, errorCount);
            }
            reportStore.close();
        }
    }

    // decodes the obfuscated string table with a rotating XOR key
    static {
        String[] encodedStrings = new String[] {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        String[] decoded = new String[23];
        for (int decodeIndex = 0; decodeIndex < encodedStrings.length; decodeIndex++) {
            char[] chars = encodedStrings[decodeIndex].toCharArray();
            for (int charIndex = 0; charIndex < chars.length; charIndex++) {
                int key;
                // The key repeats every five characters, so character 5 uses the same key as
                // character 0.
                switch (charIndex % 5) {
                    case 0:
                        key = 118;
                        break;
                    case 1:
                        key = 54;
                        break;
                    case 2:
                        key = 101;
                        break;
                    case 3:
                        key = 38;
                        break;
                    default:
                        key = 119;
                }
                chars[charIndex] = ((char) (chars[charIndex] ^ key));
            }
            // The interned results form the table that the whole class reads by fixed index, so
            // the order of entries must match those call sites.
            decoded[decodeIndex] = new String(chars).intern();
        }
        strings = decoded;
    }

    /**
     * Assigned once in the static initializer. Methods above index it up to 22, so it must hold 23
     * entries.
     */
    private static final String[] strings;
}
