/*
 * Runnable that, when run, passes its manager and stored context to
 * PageSessionManager.saveSessionRecords. run is final, so subclasses change only the type, not the
 * work.
 */
package cn.jpush.android.api;

import android.content.Context;

/**
 * 页面结束：保存页面停留记录
 */
class EndPageTask implements Runnable {
    private final PageSessionManager manager;
    private final Context context;

    EndPageTask(PageSessionManager manager, Context context) {
        this.manager = manager;
        this.context = context;
    }

    @Override
    public final void run() {
        PageSessionManager.saveSessionRecords(manager, context);
    }
}
