/*
 * Holds one app-defined local notification and serializes it to JSON. Title and content default to
 * empty strings, and the id and broadcast time to 0.
 */
package cn.jpush.android.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用设置的本地通知：在broadcastTime（毫秒）到达时广播
 */
public class JPushLocalNotification {
    private long notificationId;
    private long broadcastTime;
    private String title = "";
    private String content = "";

    public long getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(long notificationId) {
        this.notificationId = notificationId;
    }

    public long getBroadcastTime() {
        return broadcastTime;
    }

    public void setBroadcastTime(long broadcastTime) {
        this.broadcastTime = broadcastTime;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Uses the keys id, title, content and broadcast_time, and a JSONException yields "" rather
     * than a partial object. Example: id 7, content "Time to go" and time T give
     * {"id":7,"title":"","content":"Time to go","broadcast_time":T}.
     */
    public String toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", notificationId);
            json.put("title", title);
            json.put("content", content);
            json.put("broadcast_time", broadcastTime);
        } catch (JSONException e) {
            return "";
        }
        return json.toString();
    }
}
