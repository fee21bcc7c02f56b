/*
 * Background thread, started by CrashHandler.uncaughtException, that uploads the stored reports
 * and deletes the file once the upload reports success. run takes the owner's lock, builds the
 * payload with createReportJson and passes it, wrapped in a one-element array, to
 * JsonCache.sendArray with this object as the callback. onResult then receives the result code.
 */
package cn.jpush.android.api;

import cn.jpush.android.util.Logger;
import cn.jpush.android.util.JsonCache;
import cn.jpush.android.util.UploadCallback;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReportSender extends Thread implements UploadCallback {
    /**
     * Decoded once with this class's own five-key XOR, separate from CrashHandler's keys.
     */
    private static final String messagePrefix = decode("");
    /**
     * Supplies the context and the shared lock.
     */
    final CrashHandler owner;

    ReportSender(CrashHandler crashHandler) {
        super();
        this.owner = crashHandler;
    }

    // 字符串解密
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 32;
                    break;
                case 1:
                    key = 104;
                    break;
                case 2:
                    key = 113;
                    break;
                case 3:
                    key = 94;
                    break;
                default:
                    key = 108;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public final void run() {
        if (this.owner.context == null) {
            Logger.debug();
            return;
        }

        // A busy lock means no upload; the stored file is kept.
        if (this.owner.acquireLock(this.owner.context)) {
            JSONObject reportJson = CrashHandler
                    .createReportJson(this.owner.context);
            if (reportJson != null) {
                JsonCache.sendArray(this.owner.context,
                        new JSONArray().put(reportJson), this);
            }
            // Released after sendArray returns, whether or not anything was sent.
            this.owner.releaseLock();
        } else {
            Logger.info();
        }
    }

    @Override
    public final void onResult(int code) {
        StringBuilder builder = new StringBuilder(messagePrefix);
        builder.append(code);
        Logger.debug();
        // Only code 0 deletes the file; any other code keeps it, so a later sendReports call can
        // upload it.
        if (code == 0) {
            CrashHandler.deleteReports(this.owner.context);
        }
    }
}
