/*
 * Single SQLite store of request statistics with one row per cluster key. Each row holds device,
 * app key, tag and request type, total flags, counts split into fast, medium and slow, an error
 * count and a write time in milliseconds. getInstance keeps one instance tied to the application
 * context. open must succeed before any query or write, since every one uses the handle it stores.
 * Callers close any non-null cursor they get; readRecord maps a null cursor to null. getBound
 * reads the earliest or latest write time, and clear deletes every row.
 */
package cn.jpush.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 请求统计的SQLite存储；查询返回已在第一行的游标，没有数据时返回null
 */
public final class ReportStore extends SQLiteOpenHelper {
    private static final String TABLE = "request_stat";
    /**
     * A row counts as timed when its fast, medium and slow counts sum to more than 0; the basic
     * and stat queries split on this sum.
     */
    private static final String TIMED = "fast_count + medium_count + slow_count";
    private static ReportStore instance;
    private SQLiteDatabase db;

    private ReportStore(Context context) {
        super(context, "report_store.db", null, 1);
    }

    /**
     * Synchronized lazy creation: the context from the first call is used and later contexts are
     * ignored.
     */
    public static synchronized ReportStore getInstance(Context context) {
        if (instance == null) {
            // The singleton keeps the application context, never the caller's Activity or service
            // context.
            instance = new ReportStore(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE " + TABLE + " (cluster_key TEXT PRIMARY KEY, device_id TEXT, app_key TEXT,"
                + " tag TEXT, request_type TEXT, flag_total INTEGER, count INTEGER, fast_count INTEGER,"
                + " medium_count INTEGER, slow_count INTEGER, error_count INTEGER, time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    /**
     * Returns false instead of throwing when the database cannot be opened; any earlier handle is
     * then kept.
     */
    public boolean open(boolean writable) {
        try {
            db = writable ? getWritableDatabase() : getReadableDatabase();
            return true;
        } catch (SQLiteException e) {
            return false;
        }
    }

    /**
     * An empty cursor is closed before null is returned, so callers only ever close non-null
     * results.
     */
    private static Cursor firstRow(Cursor cursor) {
        if (cursor.moveToFirst()) {
            return cursor;
        }
        cursor.close();
        return null;
    }

    /**
     * Runs the full query only to test presence, then closes the cursor at once.
     */
    public boolean contains(String key) {
        Cursor cursor = query(key);
        if (cursor == null) {
            return false;
        }
        cursor.close();
        return true;
    }

    public Cursor query(String key) {
        return firstRow(db.query(TABLE, null, "cluster_key = ?", new String[] { key }, null, null, null));
    }

    private static ContentValues values(String deviceId, String appKey, String tag, String requestType,
            int flagTotal, int count, int fastCount, int mediumCount, int slowCount, int errorCount) {
        ContentValues values = new ContentValues();
        values.put("device_id", deviceId);
        values.put("app_key", appKey);
        values.put("tag", tag);
        values.put("request_type", requestType);
        values.put("flag_total", flagTotal);
        values.put("count", count);
        values.put("fast_count", fastCount);
        values.put("medium_count", mediumCount);
        values.put("slow_count", slowCount);
        values.put("error_count", errorCount);
        // Every insert or update stamps the current time, so time holds the row's last write and
        // getBound's range spans these last-write times.
        values.put("time", System.currentTimeMillis());
        return values;
    }

    public long insert(String key, String deviceId, String appKey, String tag, String requestType, int flagTotal,
            int count, int fastCount, int mediumCount, int slowCount, int errorCount) {
        ContentValues values = values(deviceId, appKey, tag, requestType, flagTotal, count, fastCount,
                mediumCount, slowCount, errorCount);
        // cluster_key is the primary key, so inserting an existing key is rejected (insert returns
        // -1); use contains, then update, for a key already stored.
        values.put("cluster_key", key);
        return db.insert(TABLE, null, values);
    }

    public int update(String key, String deviceId, String appKey, String tag, String requestType, int flagTotal,
            int count, int fastCount, int mediumCount, int slowCount, int errorCount) {
        // Overwrites every column with the values given; nothing is added to the stored counts, so
        // any summing must happen before the call.
        return db.update(TABLE, values(deviceId, appKey, tag, requestType, flagTotal, count, fastCount,
                mediumCount, slowCount, errorCount), "cluster_key = ?", new String[] { key });
    }

    public CacheRecord readRecord(Cursor cursor) {
        // Reads the cursor's current row; a null cursor, which the query methods return when
        // nothing matches, gives null.
        if (cursor == null) {
            return null;
        }
        CacheRecord record = new CacheRecord();
        record.key = cursor.getString(cursor.getColumnIndexOrThrow("cluster_key"));
        record.deviceId = cursor.getString(cursor.getColumnIndexOrThrow("device_id"));
        record.appKey = cursor.getString(cursor.getColumnIndexOrThrow("app_key"));
        record.tag = cursor.getString(cursor.getColumnIndexOrThrow("tag"));
        record.requestType = cursor.getString(cursor.getColumnIndexOrThrow("request_type"));
        record.flagTotal = cursor.getInt(cursor.getColumnIndexOrThrow("flag_total"));
        record.count = cursor.getInt(cursor.getColumnIndexOrThrow("count"));
        record.fastCount = cursor.getInt(cursor.getColumnIndexOrThrow("fast_count"));
        record.mediumCount = cursor.getInt(cursor.getColumnIndexOrThrow("medium_count"));
        record.slowCount = cursor.getInt(cursor.getColumnIndexOrThrow("slow_count"));
        record.errorCount = cursor.getInt(cursor.getColumnIndexOrThrow("error_count"));
        return record;
    }

    /**
     * 没有计时数据的记录
     */
    public Cursor queryBasicRecords() {
        // Example: a row with fast, medium and slow all 0 is basic even if its count is 3; fast 1
        // makes it a stat row.
        return firstRow(db.query(TABLE, null, TIMED + " = 0", null, null, null, null));
    }

    /**
     * 带快、中、慢计时数据的记录
     */
    public Cursor queryStatRecords() {
        return firstRow(db.query(TABLE, null, TIMED + " > 0", null, null, null, null));
    }

    /**
     * 统计时段的起点（lower为true）或终点，毫秒
     */
    public long getBound(boolean lower) {
        // MIN or MAX over an empty table returns one row holding NULL, and getLong on it gives 0
        // with Android's SQLite cursor, so an empty table yields 0 for both bounds.
        Cursor cursor = db.rawQuery(lower ? "SELECT MIN(time) FROM " + TABLE : "SELECT MAX(time) FROM " + TABLE,
                null);
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0L;
        } finally {
            cursor.close();
        }
    }

    public void clear() {
        // Deletes every row but keeps the table.
        db.delete(TABLE, null, null);
    }
}
