/*
 * Implements CredentialStore on top of CloudAccountStore, holding the application context when
 * there is one. Saving a credential first refreshes an OAuth token through OAuthClient on the held
 * transport, then hands the credential to CloudAccountStore. Reads turn CloudAccountStore entries
 * into Credential objects with the shared ObjectMapper. getPassword instead reads the storage
 * resource table to find which account owns a file URL. Each call reads the store afresh and
 * nothing is cached here.
 */
package com.quatefen.open;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.client.http.HttpTransport;
import com.quatefen.open.calendarset.CloudAccountStore;
import com.quatefen.open.db.dao.QuatefenStorageResourceDao;
import com.quatefen.sdk_common.account.AccountInfo;
import com.quatefen.sdk_common.account.Carrier;
import com.quatefen.sdk_common.account.Credential;
import com.quatefen.sdk_common.account.CredentialStore;
import com.quatefen.sdk_common.http.ServiceRuntimeException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's credential store for authenticated HTTP: reads the signed-in accounts and their
 * service credentials (see {@link CloudAccountStore}) and, when a request is refused, refreshes the
 * token over the given transport before saving it.
 */
public class AccountHttpTransport implements CredentialStore {
    private final Context context;
    private final HttpTransport transport;
    private final ObjectMapper mapper;

    public AccountHttpTransport(Context context, HttpTransport transport, ObjectMapper mapper) {
        // Falls back to the given context when getApplicationContext returns null.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.transport = transport;
        this.mapper = mapper;
    }

    /**
     * Refreshes an OAuth token that has a refresh token, then stores it under the account.
     */
    @Override
    public boolean saveCredential(String accountName, Carrier carrier, String accountType, Credential credential) throws IOException {
        // A null credential or carrier stores nothing and returns false; the account name is not
        // checked here.
        if (credential == null || carrier == null) {
            return false;
        }
        // Only OAuthToken instances with a non-empty refreshToken2 are refreshed. An IOException
        // from the refresh propagates, and the credential is then not stored.
        if (credential instanceof OAuthToken && !TextUtils.isEmpty(((OAuthToken) credential).refreshToken2)) {
            new OAuthClient(transport).refresh((OAuthToken) credential);
        }
        // Returns true once the store call returns.
        CloudAccountStore.saveCredential(context, accountName, carrier, accountType, credential, mapper);
        return true;
    }

    /**
     * The account that owns a stored cloud-storage file, by the file's URL.
     */
    @Override
    public String getPassword(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        // Reads only the account column of rows whose url equals the argument; no sort order is
        // given, so when several rows match, the first row the provider returns wins.
        Cursor c = context.getContentResolver().query(QuatefenStorageResourceDao.contentUri, new String[]{"account"}, "url=?", new String[]{url}, null);
        // A null cursor from the resolver is treated as no owner.
        if (c == null) {
            return null;
        }
        try {
            // getColumnIndexOrThrow throws IllegalArgumentException if the column is absent; the
            // finally block closes the cursor on every path.
            return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow("account")) : null;
        } finally {
            c.close();
        }
    }

    @Override
    public AccountInfo getAccount(String accountName) {
        return CloudAccountStore.getAccount(context, accountName);
    }

    @Override
    @Deprecated
    public Credential getCredential(String accountName) {
        // Returns the credential carried by the AccountInfo, or null when the account is unknown.
        AccountInfo info = getAccount(accountName);
        return info == null ? null : info.credential;
    }

    @Override
    public Credential findCredential(Carrier carrier, String accountType) {
        if (carrier == null) {
            return null;
        }
        // Entries are selected by cooperation service type equal to carrier.value(). A null
        // accountType takes the first entry; otherwise the first entry whose authnId equals
        // accountType is used. For example, with two matching entries and a null accountType, the
        // first entry's credential is returned.
        for (CloudAccountStore.Entry e : CloudAccountStore.query(context, "cooperation_services.type=?", new String[]{carrier.value()})) {
            if (accountType == null || accountType.equals(e.authnId)) {
                return CloudAccountStore.toCredential(e, mapper);
            }
        }
        return null;
    }

    @Override
    public List<Credential> listAllCredentials() {
        // Passing true keeps entries with unknown or non-syncable carriers.
        return listCredentials(true);
    }

    /**
     * Credentials of the syncable services, by priority; with acceptUnknown also those of other
     * and unknown services.
     */
    @Override
    public List<Credential> listCredentials(boolean acceptUnknown) {
        List<Credential> list = new ArrayList<>();
        for (CloudAccountStore.Entry e : CloudAccountStore.query(context, null, null)) {
            // With acceptUnknown false, an entry with a null carrier or a carrier whose syncable()
            // is false is skipped. Entries that convert to a null credential are dropped too, so
            // the result can be empty but is never null.
            if (!acceptUnknown && (e.carrier == null || !e.carrier.syncable())) {
                continue;
            }
            Credential credential = CloudAccountStore.toCredential(e, mapper);
            if (credential != null) {
                list.add(credential);
            }
        }
        return list;
    }
}
