/*
 * Answers AccountAuthority queries from the one cloud account that CloudAccountStore reports. Each
 * call reads the store again, so the answers follow sign-in and sign-out.
 */
package com.quatefen.open;

import android.content.Context;
import android.text.TextUtils;

import com.quatefen.open.calendarset.CloudAccountStore;
import com.quatefen.sdk_common.account.AccountAuthority;
import com.quatefen.sdk_common.account.AccountInfo;
import com.quatefen.sdk_common.account.Carrier;

import java.util.ArrayList;
import java.util.List;

/**
 * Account authority of this device: the cloud account kept by {@link CloudAccountStore}.
 * Its scopes are the signed-in account ids.
 */
public class LocalAccountAuthority implements AccountAuthority {
    private final Context context;

    public LocalAccountAuthority(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @Override
    public boolean isReady() {
        // Reported ready unconditionally; no setup state is kept.
        return true;
    }

    @Override
    public boolean isSupported(Carrier carrier) {
        AccountInfo info = CloudAccountStore.findAccountInfo(context);
        // Supported only when an account exists and its carrier is the very same instance,
        // compared by reference.
        return info != null && carrier != null && carrier == info.carrier;
    }

    @Override
    public List<String> getScopes() {
        List<String> scopes = new ArrayList<>();
        String account = CloudAccountStore.getAccountName(context);
        // With no signed-in name, the list is empty rather than null.
        if (!TextUtils.isEmpty(account)) {
            scopes.add(account);
        }
        return scopes;
    }
}
