// Stand-in for the Salesforce Mobile SDK: SalesforceSDKManager (sign-in state of the portal user).
package com.salesforce.androidsdk.app;

import android.app.Activity;
import android.content.Context;

import com.salesforce.androidsdk.accounts.UserAccountManager;

public class SalesforceSDKManager {

    public interface KeyInterface {
        String getKey(String name);
    }

    private static SalesforceSDKManager instance;

    private final Context context;
    private final KeyInterface keyImpl;
    private final Class<? extends Activity> mainActivity;
    private final UserAccountManager userAccountManager;

    private SalesforceSDKManager(Context context, KeyInterface keyImpl, Class<? extends Activity> mainActivity) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.keyImpl = keyImpl;
        this.mainActivity = mainActivity;
        this.userAccountManager = new UserAccountManager(this.context);
    }

    public static synchronized void initNative(Context context, KeyInterface keyImpl, Class<? extends Activity> mainActivity) {
        instance = new SalesforceSDKManager(context, keyImpl, mainActivity);
    }

    public static synchronized SalesforceSDKManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("SalesforceSDKManager.initNative has not been called");
        }
        return instance;
    }

    public UserAccountManager getUserAccountManager() {
        return userAccountManager;
    }

    /** Signs the current user out; the front activity, when given, is finished. */
    public void logout(Activity frontActivity) {
        // Only clears the stored tokens; the SDK also revokes them on the server and brings back
        // the login screen.
        userAccountManager.signoutCurrentUser();
        if (frontActivity != null) {
            frontActivity.finish();
        }
    }
}
