/*
 * Runs EndPageTask's session-saving step unchanged, under its own type.
 */
package cn.jpush.android.api;

import android.content.Context;

final class ActivityEndTask extends EndPageTask {
    ActivityEndTask(PageSessionManager manager, Context context) {
        super(manager, context);
    }
}
