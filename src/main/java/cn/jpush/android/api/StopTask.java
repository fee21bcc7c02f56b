/*
 * Another EndPageTask type that saves session records when run.
 */
package cn.jpush.android.api;

import android.content.Context;

final class StopTask extends EndPageTask {
    StopTask(PageSessionManager manager, Context context) {
        super(manager, context);
    }
}
