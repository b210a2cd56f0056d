/*
 * Implements CredentialStore with nothing stored: each of the four lookups returns null, both list
 * methods return an empty list, and saving reports false. A client built on it therefore finds no
 * account and no credential.
 */
package com.quatefen.sdk_common.http;

import com.quatefen.sdk_common.account.AccountInfo;
import com.quatefen.sdk_common.account.Carrier;
import com.quatefen.sdk_common.account.Credential;
import com.quatefen.sdk_common.account.CredentialStore;

import java.util.Collections;
import java.util.List;

/** A credential store without accounts: requests go out without a token. */
class NoAccountStore implements CredentialStore {
    /**
     * Reports false and keeps nothing, so a later lookup still finds no credential.
     */
    @Override public boolean saveCredential(String accountName, Carrier carrier, String accountType, Credential credential) { return false; }
    @Override public String getPassword(String accountName) { return null; }
    @Override public AccountInfo getAccount(String accountName) { return null; }
    @Override public Credential getCredential(String accountName) { return null; }
    @Override public Credential findCredential(Carrier carrier, String accountType) { return null; }
    @Override public List<Credential> listAllCredentials() { return Collections.emptyList(); }
    /**
     * Returns an empty list, not null, whatever acceptUnknown is.
     */
    @Override public List<Credential> listCredentials(boolean acceptUnknown) { return Collections.emptyList(); }
}
