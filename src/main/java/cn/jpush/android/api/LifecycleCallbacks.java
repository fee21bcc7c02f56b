/*
 * Application lifecycle listener that reacts only when an Activity stops. It hands that Activity
 * to the shared PageSessionManager so the page being tracked can be ended. Every other callback is
 * left empty, so creating, resuming or destroying an Activity changes nothing here.
 */
package cn.jpush.android.api;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * 把Activity的停止交给PageSessionManager，结束正在追踪的页面
 */
final class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    @Override
    public void onActivityStopped(Activity activity) {
        PageSessionManager.getInstance().onActivityStop(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
