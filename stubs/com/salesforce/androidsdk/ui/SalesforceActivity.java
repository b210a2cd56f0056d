// Stand-in for the Salesforce Mobile SDK: SalesforceActivity (hands the signed-in user's client to onResume(RestClient)).
package com.salesforce.androidsdk.ui;

import android.app.Activity;

import com.salesforce.androidsdk.accounts.UserAccount;
import com.salesforce.androidsdk.app.SalesforceSDKManager;
import com.salesforce.androidsdk.rest.RestClient;

public abstract class SalesforceActivity extends Activity {

    /** Called on resume with the client of the signed-in user; not called while nobody is signed in. */
    public abstract void onResume(RestClient client);

    @Override
    public void onResume() {
        super.onResume();
        UserAccount user = SalesforceSDKManager.getInstance().getUserAccountManager().getCurrentUser();
        if (user != null) {
            onResume(new RestClient(user));
        }
    }
}
