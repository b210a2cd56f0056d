/*
 * Checks that CloudAccountStore keeps the signed-in account, its token and the carriers of its
 * credentials in the main provider, and reads them back. The token helper builds tokens in the
 * field layout the store reads. The test signs in, adds a second carrier's credential, then signs
 * in again. It expects the newest token, the account's details, and both carriers in the order
 * they were stored.
 */
package com.quatefen.open.calendarset;

import android.content.Context;

import com.quatefen.open.BuildConfig;
import com.quatefen.open.providers.TestProviders;
import com.quatefen.open.OAuthToken;
import com.quatefen.open.providers.MainProvider;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.account.AccountInfo;
import com.quatefen.sdk_common.account.Carrier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * J10/J20: the signed-in cloud account and its service credentials are kept in the main provider
 * and read back from it.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudAccountStoreTest {
    private Context context;

    @Before
    public void setUp() {
        AppBuildConfig.init(BuildConfig.class);
        context = RuntimeEnvironment.getApplication();
        TestProviders.install(context);
    }

    /**
     * The account name goes in accessToken, the carrier's value in refreshToken and the service
     * token in accessToken2; the other fields are derived from those values.
     */
    private static OAuthToken token(String account, Carrier carrier, String access) {
        OAuthToken t = new OAuthToken();
        t.accessToken2 = access;
        t.refreshToken2 = "refresh-" + access;
        t.tokenType = "bearer";
        t.scope = "quatefen";
        t.accessToken = account;
        t.refreshToken = carrier.value();
        t.userName = "user-" + account;
        return t;
    }

    @Test
    public void aSignInIsKeptWithItsCredentialAndServices() throws Exception {
        // Before any sign-in, no account name is stored.
        assertNull(CloudAccountStore.getAccountName(context));

        CloudAccountStore.saveAccount(context, token("acc-1", Carrier.QUATEFEN, "A1"));
        // A credential for a second carrier is added under the same account name.
        CloudAccountStore.saveCredential(context, token("acc-1", Carrier.DOCOMO, "D1"));
        // signing in again replaces the stored token
        CloudAccountStore.saveAccount(context, token("acc-1", Carrier.QUATEFEN, "A2"));

        assertEquals("acc-1", CloudAccountStore.getAccountName(context));
        AccountInfo info = CloudAccountStore.getAccount(context, "acc-1");
        assertEquals(Carrier.QUATEFEN, info.carrier);
        assertEquals("user-acc-1", info.displayName);
        OAuthToken credential = (OAuthToken) info.credential;
        assertEquals("A2", credential.accessToken2);
        assertEquals("acc-1", credential.accessToken);
        // isSameAs compares the stored credential with a freshly built token holding the same
        // values, "A2" included.
        assertTrue(credential.isSameAs(token("acc-1", Carrier.QUATEFEN, "A2")));

        assertEquals(Arrays.asList(Carrier.QUATEFEN, Carrier.DOCOMO),
                CloudAccountStore.loadCarriers(context, CloudAccountStore.getStoredCarriers(context)));
        assertNull(CloudAccountStore.getAccount(context, "someone-else"));
    }
}
