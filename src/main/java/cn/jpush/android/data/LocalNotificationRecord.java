/*
 * Mutable copy of one local notification row. Its package-private fields are filled by
 * LocalNotificationDatabase.fillRecord, which resets them all when no row is available; outside
 * code reads them through the getters.
 */
package cn.jpush.android.data;

/**
 * 本地通知表中的一行；count为剩余的广播次数，cancelled为1表示已取消
 */
public class LocalNotificationRecord {
    long id;
    int count;
    int cancelled;
    String content;
    long broadcastTime;
    long addTime;

    public long getId() {
        return id;
    }

    public int getCount() {
        return count;
    }

    public int getCancelled() {
        return cancelled;
    }

    public String getContent() {
        return content;
    }

    public long getBroadcastTime() {
        return broadcastTime;
    }

    public long getAddTime() {
        return addTime;
    }
}
