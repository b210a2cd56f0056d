/*
 * Application context that sends token and account operations to a CredentialStore, so HTTP code
 * can save and look up credentials through the context alone. Each method delegates to the store.
 */
package com.quatefen.sdk_common.http;

import android.content.Context;

import com.quatefen.sdk_common.account.AccountInfo;
import com.quatefen.sdk_common.account.Carrier;
import com.quatefen.sdk_common.account.Credential;
import com.quatefen.sdk_common.account.CredentialStore;

import java.io.IOException;
import java.util.List;

/**
 * アカウントコンテキスト
 */
public class AccountContext extends AppContext {
    private CredentialStore store;

    public AccountContext(final Context context, final CredentialStore store) {
        // Wraps the application context, not the context passed in.
        super(context.getApplicationContext());
        this.store = store;
    }

    /*
     * ==============================================================
     * Account info
     * ==============================================================
     */
    public void saveToken(String accountName, Carrier carrier, String tokenType, Credential token) throws ServiceRuntimeException, IOException {
        store.saveCredential(accountName, carrier, tokenType, token);
    }

    /**
     * The flag is passed unchanged to the store's listing.
     */
    public List<Credential> listTokens(boolean getPasswordToken) {
        return store.listCredentials(getPasswordToken);
    }

    public Credential findToken(Carrier carrier, String tokenType) {
        return store.findCredential(carrier, tokenType);
    }

    public Credential findFirstToken() {
        // Returns on the first element of the non-password listing; an empty listing falls through
        // to null.
        for (Credential cred : store.listCredentials(false)) {
            return cred;
        }
        return null;
    }

    public AccountInfo findRecord(String key) {
        return store.getAccount(key);
    }
}
