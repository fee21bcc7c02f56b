/*
 * Runnable that, when run, passes its manager and stored context to
 * PageSessionManager.checkNewSession. run is final, so subclasses change only the type.
 */
package cn.jpush.android.api;

import android.content.Context;

/**
 * 页面开始：判断是否开始新的会话
 */
class StartPageTask implements Runnable {
    private final PageSessionManager manager;
    private final Context context;

    StartPageTask(PageSessionManager manager, Context context) {
        this.manager = manager;
        this.context = context;
    }

    @Override
    public final void run() {
        PageSessionManager.checkNewSession(manager, context);
    }
}
