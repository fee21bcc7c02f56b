/*
 * Runs StartPageTask's new-session check unchanged, under its own type.
 */
package cn.jpush.android.api;

import android.content.Context;

final class ActivityStartTask extends StartPageTask {
    ActivityStartTask(PageSessionManager manager, Context context) {
        super(manager, context);
    }
}
