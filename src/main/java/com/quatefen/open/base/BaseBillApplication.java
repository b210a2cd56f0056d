package com.quatefen.open.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Application base that receives the activity lifecycle callbacks; subclasses (BaseDcpApplication)
 * register it and tie their billing session to the task root's activity. Each callback does
 * nothing here.
 */
public class BaseBillApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {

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
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
