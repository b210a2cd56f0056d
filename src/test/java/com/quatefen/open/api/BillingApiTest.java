/*
 * Checks BillingApi.isPremium against the shared RecordingServer. setUp sets the server property
 * to the recorder's URL, reinitialises AppBuildConfig, and builds the API on a credential store in
 * which every lookup finds nothing. The first test sees the premium flag written into a
 * one-element array. The second sets the recorder's status override to turn refusals into
 * exceptions. tearDown removes the property again.
 */
package com.quatefen.open.api;

import android.content.Context;

import com.google.api.client.http.HttpResponseException;
import com.quatefen.open.BuildConfig;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.account.AccountInfo;
import com.quatefen.sdk_common.account.Carrier;
import com.quatefen.sdk_common.account.Credential;
import com.quatefen.sdk_common.account.CredentialStore;
import com.quatefen.sdk_common.http.AccountContext;
import com.quatefen.sdk_common.http.ServiceRuntimeException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * J13: the premium check asks the billing host set by the server setting and reads unpaid unless
 * the server verifies the account; errors come back as the HTTP client's exceptions.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingApiTest {
    private RecordingServer server;
    private BillingApi api;

    @Before
    public void setUp() throws Exception {
        // shared() also clears the recorded requests and any status or body left over from an
        // earlier test.
        server = RecordingServer.shared();
        System.setProperty(AppBuildConfig.SERVER_PROPERTY, server.url());
        // The property is set before init, so the configuration picks up the recorder's URL.
        AppBuildConfig.init(BuildConfig.class);
        Context context = RuntimeEnvironment.getApplication();
        // no stored account: requests go out without a token
        api = new BillingApi(new AccountContext(context, new CredentialStore() {
            public boolean saveCredential(String a, Carrier c, String t, Credential cr) { return false; }
            public String getPassword(String a) { return null; }
            public AccountInfo getAccount(String a) { return null; }
            public Credential getCredential(String a) { return null; }
            public Credential findCredential(Carrier c, String t) { return null; }
            public List<Credential> listAllCredentials() { return Collections.emptyList(); }
            public List<Credential> listCredentials(boolean b) { return Collections.emptyList(); }
        }), "nobody@example.com");
    }

    @After
    public void tearDown() {
        // Clearing the property keeps later tests from inheriting this server address.
        System.clearProperty(AppBuildConfig.SERVER_PROPERTY);
    }

    @Test
    public void premiumIsOnlyWhatTheServerVerifies() throws Exception {
        // The flag starts true, so the test sees isPremium overwrite it with false.
        boolean[] premium = {true};
        // the replacement server never verifies anyone
        assertTrue(api.isPremium(premium));
        assertFalse(premium[0]);
        // The recorder appends " [value]" only when an Authorization header is present, so this
        // exact match also proves that no token was sent.
        assertEquals("GET /api/v1/premium/available", server.requests.get(0));

        // With only the body set, the recorder answers 200 with this body and does not forward the
        // request.
        server.body = "VERIFIED";
        assertTrue(api.isPremium(premium));
        assertTrue(premium[0]);
    }

    @Test
    public void refusalsAreReported() throws Exception {
        // With only the status set, the recorder answers 404 with an empty body.
        server.status = 404;
        try {
            api.isPremium(new boolean[1]);
            fail();
        } catch (HttpResponseException e) {
            // The HTTP status is carried on the exception.
            assertEquals(404, e.getStatusCode());
        }
        // without a token to renew, a 401 is a service error
        server.status = 401;
        try {
            api.isPremium(new boolean[1]);
            fail();
        } catch (ServiceRuntimeException e) {
            // expected
        }
    }
}
