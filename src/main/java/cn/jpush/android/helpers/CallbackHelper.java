/*
 * Builds a small JSON status record for one message and hands it to JsonCache's single-record
 * submission; if building the record fails, nothing is submitted.
 */
package cn.jpush.android.helpers;

import android.content.Context;

import cn.jpush.android.AppConfig;
import cn.jpush.android.util.JsonCache;
import cn.jpush.android.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class CallbackHelper {
    /**
     * 通过上报队列回报消息的状态码，如1012（已收到下载任务）、1018（已显示通知）
     */
    public static void reportStatus(String messageId, int code, Context context) {
        JSONObject status = new JSONObject();
        try {
            status.put("msg_id", messageId);
            status.put("result", code);
            // itime is the AppConfig timestamp taken when the record is built.
            status.put("itime", AppConfig.getTimestamp());
        } catch (JSONException e) {
            Logger.error();
            // The no-argument Logger.error() prints nothing, so a JSON failure leaves no trace,
            // and returning here keeps a partial record out of the cache.
            return;
        }
        JsonCache.submitSingleCache(context, status);
    }
}
