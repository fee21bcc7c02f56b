/*
 * SQLite storage for local notifications in one table keyed by id, where count holds the
 * broadcasts left. open must be called before any other method, since every query and write uses
 * the handle it stores. init then purges rows whose count reached 0. The query methods return raw
 * cursors, and fillRecord copies one cursor row into a LocalNotificationRecord.
 */
package cn.jpush.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地通知的SQLite存储
 */
public class LocalNotificationDatabase extends SQLiteOpenHelper {
    private static final String TABLE = "local_notification";
    private SQLiteDatabase db;

    public LocalNotificationDatabase(Context context) {
        // Database file local_notification.db at schema version 1.
        super(context, "local_notification.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // id is the INTEGER PRIMARY KEY, so an insert with an existing id is rejected (insert
        // returns -1) and that row must be changed with update.
        database.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY, count INTEGER, cancelled INTEGER,"
                + " type INTEGER, content TEXT, broadcast_time INTEGER, add_time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    public void open(boolean writable) {
        // The readable variant may still give a writable handle; either way the new handle
        // replaces any earlier one.
        db = writable ? getWritableDatabase() : getReadableDatabase();
    }

    /**
     * 删除已广播完或已取消的通知，有删除时返回true
     */
    public boolean init() {
        // Example: rows with count 2, 0 and 0 leave only the first and return true; with no
        // zero-count rows it returns false.
        return db.delete(TABLE, "count = 0", null) > 0;
    }

    private ContentValues values(int count, int cancelled, int type, String content, long broadcastTime,
            long addTime) {
        ContentValues values = new ContentValues();
        values.put("count", count);
        values.put("cancelled", cancelled);
        values.put("type", type);
        values.put("content", content);
        values.put("broadcast_time", broadcastTime);
        values.put("add_time", addTime);
        return values;
    }

    public long insert(long id, int count, int cancelled, int type, String content, long broadcastTime,
            long addTime) {
        ContentValues values = values(count, cancelled, type, content, broadcastTime, addTime);
        // Only insert sets id; update matches the row on it and leaves it unchanged.
        values.put("id", id);
        return db.insert(TABLE, null, values);
    }

    public int update(long id, int count, int cancelled, int type, String content, long broadcastTime,
            long addTime) {
        // Returns the number of rows changed, 0 when no row has this id; every other column is
        // overwritten.
        return db.update(TABLE, values(count, cancelled, type, content, broadcastTime, addTime), "id = ?",
                new String[] { String.valueOf(id) });
    }

    public Cursor queryById(long id, int type) {
        // Matches id and type together, so a row with the same id but another type is not
        // returned.
        return db.query(TABLE, null, "id = ? AND type = ?", new String[] { String.valueOf(id), String.valueOf(type) },
                null, null, null);
    }

    /**
     * 剩余count次且已到广播时间的通知
     */
    public Cursor queryByState(int count, long now) {
        // Example: count 1 and now 5000 match a row with count 1 and broadcast_time 4000, but not
        // one with 6000.
        return db.query(TABLE, null, "count = ? AND broadcast_time <= ?",
                new String[] { String.valueOf(count), String.valueOf(now) }, null, null, null);
    }

    /**
     * 未广播完且在now之后window毫秒内到期的通知
     */
    public Cursor queryDueWithin(long now, long window) {
        // BETWEEN includes both ends: with now 1000 and window 500, times 1000 through 1500 match.
        return db.query(TABLE, null, "count > 0 AND broadcast_time BETWEEN ? AND ?",
                new String[] { String.valueOf(now), String.valueOf(now + window) }, null, null, null);
    }

    /**
     * 把游标当前行（尚未移动时为第一行）读入record；没有行时record清空
     */
    public void fillRecord(Cursor cursor, LocalNotificationRecord record) {
        // A null cursor, an empty result, or a cursor already past its last row sets every field
        // to 0 or null, so callers see id 0 and null content.
        if (cursor == null || (cursor.isBeforeFirst() && !cursor.moveToFirst()) || cursor.isAfterLast()) {
            record.id = 0;
            record.count = 0;
            record.cancelled = 0;
            record.content = null;
            record.broadcastTime = 0;
            record.addTime = 0;
            return;
        }
        // getColumnIndexOrThrow throws if a column is absent, so cursors must select every column,
        // as the query methods here do with a null projection.
        record.id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
        record.count = cursor.getInt(cursor.getColumnIndexOrThrow("count"));
        record.cancelled = cursor.getInt(cursor.getColumnIndexOrThrow("cancelled"));
        record.content = cursor.getString(cursor.getColumnIndexOrThrow("content"));
        record.broadcastTime = cursor.getLong(cursor.getColumnIndexOrThrow("broadcast_time"));
        record.addTime = cursor.getLong(cursor.getColumnIndexOrThrow("add_time"));
    }
}
