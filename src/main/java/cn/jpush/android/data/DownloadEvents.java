/*
 * Turns a finished app download into a JSON event and hands it to JsonCache for later upload.
 */
package cn.jpush.android.data;

import android.content.Context;

import cn.jpush.android.util.JsonCache;
import cn.jpush.android.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class DownloadEvents {
    /**
     * 上报应用下载完成：消息、下载到的包名和来源
     */
    public static void onAppDownloaded(Context context, DownloadTask task, String packageName, String source) {
        JSONObject event = new JSONObject();
        try {
            event.put("msg_id", task.messageId);
            event.put("package", packageName);
            event.put("source", source);
        } catch (JSONException e) {
            // If building the JSON fails, the error is logged and no event is submitted.
            Logger.error();
            return;
        }
        JsonCache.submitSingleCache(context, event);
    }
}
