/*
 * Wraps one JSONArray of cached records with a fixed context, so JsonCache.uploadCache can run
 * later on another thread or executor.
 */
package cn.jpush.android.util;

import android.content.Context;

import org.json.JSONArray;

final class CacheUploadTask implements Runnable {
    private final Context context;
    private final JSONArray msgs;

    CacheUploadTask(Context context, JSONArray msgs) {
        this.context = context;
        this.msgs = msgs;
    }

    @Override
    public final void run() {
        JsonCache.uploadCache(context, msgs);
    }
}
