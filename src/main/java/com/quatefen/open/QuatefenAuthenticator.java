/*
 * Connects the app to Android's AccountManager. Only addAccount does work: it returns an intent
 * for the cloud sign-in screen with the caller's response attached. The other operations throw
 * UnsupportedOperationException, return null, or report no features. The context passed in is kept
 * only to build that intent.
 */
package com.quatefen.open;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Account authenticator of the app. Adding an account opens the cloud sign-in screen
 * ({@link CloudSettingActivity}); the signed-in account is kept by the app itself.
 */
public class QuatefenAuthenticator extends AbstractAccountAuthenticator {
    private final Context context;

    public QuatefenAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) throws NetworkErrorException {
        Intent intent = new Intent(context, CloudSettingActivity.class);
        // The AccountManager response travels as an extra, so the sign-in activity holds the
        // request's response object.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle result = new Bundle();
        // AccountManager takes the activity to launch from the KEY_INTENT entry of the returned
        // bundle.
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        // Property editing is unsupported; callers get UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) throws NetworkErrorException {
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) throws NetworkErrorException {
        // No auth tokens are issued through AccountManager; every request throws
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) throws NetworkErrorException {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) throws NetworkErrorException {
        // Answers false for every feature query, whatever features are asked for.
        Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
