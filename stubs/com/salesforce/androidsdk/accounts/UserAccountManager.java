// Stand-in for the Salesforce Mobile SDK: UserAccountManager (keeps the signed-in user in preferences).
package com.salesforce.androidsdk.accounts;

import android.content.Context;
import android.content.SharedPreferences;

public class UserAccountManager {
    private static final String PREFS = "salesforce_user_account";

    private final Context context;

    public UserAccountManager(Context context) {
        this.context = context;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The signed-in user, or null. */
    public UserAccount getCurrentUser() {
        SharedPreferences p = prefs();
        String token = p.getString("auth_token", null);
        if (token == null) {
            return null;
        }
        return new UserAccount(token, p.getString("refresh_token", null));
    }

    /** Makes the given user the signed-in one (the end of a sign-in). */
    public void switchToUser(UserAccount user) {
        prefs().edit()
                .putString("auth_token", user.getAuthToken())
                .putString("refresh_token", user.getRefreshToken())
                .commit();
    }

    public void signoutCurrentUser() {
        prefs().edit().clear().commit();
    }
}
