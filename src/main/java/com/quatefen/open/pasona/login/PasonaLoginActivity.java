/*
 * Acts as a pass-through Salesforce login screen. When the SDK resumes it with a RestClient, it
 * saves the current user's access and refresh tokens to private shared preferences and hands the
 * access token to PasonaSessionHelper. The no-argument onResume reloads the application's login
 * state and finishes straight away, so the activity never stays on screen.
 */
package com.quatefen.open.pasona.login;

import android.os.Bundle;

import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.pasona.session.PasonaSessionHelper;
import com.pasonatquila.pasonamypage.R;
import com.salesforce.androidsdk.accounts.UserAccount;
import com.salesforce.androidsdk.app.SalesforceSDKManager;
import com.salesforce.androidsdk.rest.RestClient;
import com.salesforce.androidsdk.ui.SalesforceActivity;

public class PasonaLoginActivity extends SalesforceActivity {

    private RestClient restClient;

    @Override
    public void onResume(RestClient client) {
        this.restClient = client;
        UserAccount firstAccount = SalesforceSDKManager.getInstance().getUserAccountManager().getCurrentUser();
        // With no current user nothing is written, and any tokens already stored stay as they
        // were.
        if(firstAccount != null) {
            // commit() writes synchronously, so both tokens are on disk before the session helper
            // gets the access token.
            QuatefenApplication.getInstance().getSharedPreferences("PASONA_CALENDAR_SET_PREFS", MODE_PRIVATE).edit()
                    .putString("PASONA_SALES_FORCE_ORIGIN_ACCESS_TOKEN_PREF", firstAccount.getAuthToken())
                    .putString("PASONA_SALES_FORCE_REFRESH_TOKEN_PREF", firstAccount.getRefreshToken())
                    .commit();
            PasonaSessionHelper.getInstance().setSsoAccessToken(firstAccount.getAuthToken());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((QuatefenApplication)getApplicationContext()).getLoginState().reload();
        // Closes right after the reload, returning to whichever screen started the login.
        finish();
    }
}
