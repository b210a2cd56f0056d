/*
 * Checks under Robolectric that billing has nothing to sell, and that premium status stays false
 * for a signed-in account even after the billing server is asked. setUp points the app's
 * configuration at a shared recording server and installs the test content providers. tearDown
 * clears the server property afterwards. The second test stores an account with a server-issued
 * token, then asserts on the exact request sent and on each premium check, first with a normal
 * answer and then with an error status.
 */
package com.quatefen.open.billing;

import android.content.Context;
import android.util.Pair;

import com.quatefen.open.BuildConfig;
import com.quatefen.open.providers.TestProviders;
import com.quatefen.open.OAuthToken;
import com.quatefen.open.api.RecordingServer;
import com.quatefen.open.billing2.BillingHolder;
import com.quatefen.open.billing2.BillingManager;
import com.quatefen.open.billing2.BillingManagerFactory;
import com.quatefen.open.calendarset.CloudAccountStore;
import com.quatefen.open.providers.InternalProvider;
import com.quatefen.open.providers.MainProvider;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.account.Carrier;
import com.quatefen.sdk_db.auth.AccountData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * J13: with no store key the billing stand-in sells nothing, and premium reads unpaid unless the
 * billing server verifies the signed-in account.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumBillingTest {
    private Context context;
    private RecordingServer server;

    @Before
    public void setUp() throws Exception {
        server = RecordingServer.shared();
        // The recording server's URL is set as a system property before AppBuildConfig.init is
        // called, so it is in place when the configuration is set up.
        System.setProperty(AppBuildConfig.SERVER_PROPERTY, server.url());
        AppBuildConfig.init(BuildConfig.class);
        context = RuntimeEnvironment.getApplication();
        TestProviders.install(context);
    }

    @After
    public void tearDown() {
        // Removing the property keeps the server URL from reaching tests that run after this
        // class.
        System.clearProperty(AppBuildConfig.SERVER_PROPERTY);
    }

    @Test
    public void theStoreSellsNothing() {
        BillingManager manager = BillingHolder.getManager(context);
        assertFalse(manager.isAvailable(context));
        assertFalse(manager.isActive(context));
        // A purchase request answers 0 here, with a product pair of 0 and 1 and a null last
        // argument.
        assertEquals(0, manager.purchase(context, Pair.create(0, 1), null));
        assertNull(BillingManagerFactory.getInstance(context));
        assertTrue(ProductManager.getInstance().getPurchasedProducts(context).isEmpty());
        assertFalse(PremiumBilling.getInstance().isPremiumActive(context));
    }

    @Test
    public void premiumStaysUnpaidUnlessTheServerVerifies() throws Exception {
        OAuthToken token = new OAuthToken();
        // The backend issues a real token for "acc-1"; the request assertion below expects exactly
        // this value as the Bearer credential.
        token.accessToken2 = server.backend().data().issueToken("acc-1");
        token.refreshToken2 = "R1";
        token.tokenType = "bearer";
        token.accessToken = "acc-1";
        // The carrier's value goes in refreshToken and the account name in accessToken, the layout
        // that CloudAccountStore reads back.
        token.refreshToken = Carrier.QUATEFEN.value();
        token.userName = "user-1";
        CloudAccountStore.saveAccount(context, token);
        AccountData account = new AccountData();
        account.name = "acc-1";
        account.type = Carrier.QUATEFEN.value();

        assertFalse(PremiumBilling.getInstance().checkAccountPremium(context, account));
        // Exactly one request is recorded, so the check asked the server once; premium is still
        // false, so its answer did not verify the account.
        assertEquals(1, server.requests.size());
        assertEquals("GET /api/v1/premium/available [Bearer " + token.accessToken2 + "]", server.requests.get(0));
        assertFalse(PremiumBilling.getInstance().isPremiumActive(context));

        // a refusing server changes nothing either
        server.status = 500;
        assertFalse(PremiumBilling.getInstance().checkAccountPremium(context, account));
        assertFalse(PremiumBilling.getInstance().checkAccountsPremium(context));
        assertFalse(PremiumBilling.getInstance().isPremiumActive(context));
    }
}
