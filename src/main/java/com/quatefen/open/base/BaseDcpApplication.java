/*
 * Ties the billing session to the task's root activity. The session starts when a root activity is
 * freshly created or started, and it is released when a finishing root activity is destroyed or
 * the application terminates. The session is fetched once from BillingHolder and cached until it
 * is released. Starting and stopping both happen only when ActivityUtils reports billing enabled.
 */
package com.quatefen.open.base;

import android.app.Activity;
import android.os.Bundle;

import com.quatefen.open.billing2.BillingHolder;
import com.quatefen.open.billing2.BillingSession;
import com.quatefen.open.util.ActivityUtils;

public class BaseDcpApplication extends BaseBillApplication {

    private BillingSession billingSession;

    @Override
    public void onCreate() {
        super.onCreate();
        // Registers this application for its own activity callbacks; each override below also
        // calls the superclass version.
        this.registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onTerminate() {
        stopBillingSession();
        super.onTerminate();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        super.onActivityCreated(activity, savedInstanceState);
        // A null savedInstanceState excludes a root activity that is being recreated from saved
        // state.
        if(activity.isTaskRoot() && savedInstanceState == null) {
            startBillingSession();
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        super.onActivityStarted(activity);
        if(activity.isTaskRoot()) {
            startBillingSession();
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if(activity.isTaskRoot() && activity.isFinishing()) {
            stopBillingSession();
        }
        super.onActivityDestroyed(activity);
    }

    public BillingSession getBillingSession() {
        // The session is created with double-checked locking on the BillingSession class object.
        if(billingSession == null) {
            synchronized(BillingSession.class) {
                if(billingSession == null) {
                    billingSession = BillingHolder.getSession(this);
                }
            }
        }
        return billingSession;
    }

    protected void startBillingSession() {
        if(ActivityUtils.isBillingEnabled(this)) {
            // The listener's body is empty. With BillingHolder's session, addListener calls it
            // back at once.
            getBillingSession().addListener(new BillingSession.SessionListener() {
                private final String label = "SetupFinish";
                @Override
                public void onSessionChanged(BillingSession session) {
                }
            });
        }
    }

    protected void stopBillingSession() {
        if(ActivityUtils.isBillingEnabled(this)) {
            BillingSession session = getBillingSession();
            if(session != null) {
                session.release();
                // Clearing the field makes the next getBillingSession fetch the session from
                // BillingHolder again.
                billingSession = null;
            }
        }
    }
}
