/*
 * setUp installs the providers and creates the service. It binds with the interface's name, and
 * checks that any other action throws UnsupportedOperationException. remote() wraps that binder so
 * asInterface builds the cross-process proxy, whose calls travel as parcels through transact. The
 * first test compares in-process answers with proxied ones, including how a failure comes back.
 * The second signs in at the recording server and stores an account whose access token has run
 * out. It then uploads, reads and deletes a file, checking that the token was refreshed and
 * stored.
 */
package com.quatefen.open.service;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;

import android.net.Uri;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quatefen.open.BuildConfig;
import com.quatefen.open.OAuthToken;
import com.quatefen.open.api.RecordingServer;
import com.quatefen.open.calendarset.CloudAccountStore;
import com.quatefen.sdk_common.account.Carrier;
import com.quatefen.open.providers.TestProviders;
import com.quatefen.open.providers.MainProvider;
import com.quatefen.open.service.data.storage.Result;
import com.quatefen.sdk_common.AppBuildConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

/**
 * J22: the storage service binds only for its interface; its binder answers in-process and
 * through the parcel proxy used across processes.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageServiceTest {
    /**
     * The binder returned for the interface action; both the local and the proxied interface in
     * each test wrap this one object.
     */
    private IBinder binder;

    @Before
    public void setUp() {
        AppBuildConfig.init(BuildConfig.class);
        TestProviders.install(org.robolectric.RuntimeEnvironment.getApplication());
        StorageService service = Robolectric.buildService(StorageService.class).create().get();
        binder = service.onBind(new Intent(IStorageService.class.getName()));
        // fail() throws AssertionError, which the catch below does not take, so a bind that
        // returns normally still fails the test.
        try {
            service.onBind(new Intent("other"));
            fail();
        } catch (UnsupportedOperationException expected) {
            // expected
        }
    }

    /** The binder as another process sees it: no local interface, calls go through transact. */
    private IStorageService remote() {
        final IBinder local = binder;
        return IStorageService.StorageServiceStub.asInterface(new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                // With no local interface, asInterface cannot hand back the stub itself and builds
                // the proxy instead.
                return null;
            }

            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // The proxy has just written the parcel, leaving its position at the end.
                // Rewinding lets the stub read the arguments from the start, as a real
                // cross-process call would deliver them.
                data.setDataPosition(0);
                return local.transact(code, data, reply, flags);
            }
        });
    }

    @Test
    public void answersInProcessAndThroughTheProxy() throws Exception {
        IStorageService local = IStorageService.StorageServiceStub.asInterface(binder);
        // Getting the same binder back shows asInterface returned the in-process stub, not a
        // proxy.
        assertSame(binder, local.asBinder());
        assertEquals(Process.myPid(), local.getPid());

        IStorageService proxy = remote();
        assertEquals(Process.myPid(), proxy.getPid());
        // a content the store does not know has no metadata
        Result none = proxy.getContentMetadata(1L, 2L, "c-1");
        assertNotNull(none);
        assertNull(none.metadata);

        // a failure comes back as the result's exception in process
        Result failed = local.getFileMetadata("nobody@example.com", "not a storage url");
        // In process the failure is carried inside the Result rather than thrown.
        assertNotNull(failed.exception);
        // and is thrown again by the proxy
        try {
            // fail() is an Error, not a RuntimeException, so it is not swallowed by the catch
            // below if the proxy returns normally.
            proxy.getFileMetadata("nobody@example.com", "not a storage url");
            fail();
        } catch (RuntimeException expected) {
            // expected
        }
    }

    /** Signs in at the server with a password grant: the token pair as JSON. */
    private static JsonNode signIn(RecordingServer server, String account) throws Exception {
        // Posts a form-encoded password grant to the token endpoint and parses the JSON reply with
        // Jackson. HttpURLConnection throws from getInputStream on an error status, so a refused
        // sign-in ends the test.
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/api/v2/oauth2/token").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("grant_type=password&username=" + account + "&password=x").getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new ObjectMapper().readTree(in);
        }
    }

    @Test
    public void filesGoToTheStorageServerWithARefreshedToken() throws Exception {
        RecordingServer server = RecordingServer.shared();
        System.setProperty(AppBuildConfig.SERVER_PROPERTY, server.url());
        try {
            // Re-run after setting the property, since setUp already ran init without it.
            AppBuildConfig.init(BuildConfig.class);
            JsonNode pair = signIn(server, "acc-1");
            // Cleared after sign-in, so index 0 below is the first request of the upload.
            server.requests.clear();
            // the stored access token has run out; the refresh token is still good
            OAuthToken token = new OAuthToken();
            token.accessToken2 = "expired";
            token.refreshToken2 = pair.get("refresh_token").asText();
            token.tokenType = "bearer";
            // Filled as the account store keeps a signed-in account: the account name in
            // accessToken and the carrier value in refreshToken. The server tokens are in the
            // fields ending in 2.
            token.accessToken = "acc-1";
            token.refreshToken = Carrier.QUATEFEN.value();
            token.userName = "acc-1";
            CloudAccountStore.saveAccount(org.robolectric.RuntimeEnvironment.getApplication(), token);

            // Holds the five bytes of "hello", which is why the size checked below is 5.
            File photo = File.createTempFile("photo", ".txt");
            try (OutputStream out = new FileOutputStream(photo)) {
                out.write("hello".getBytes(StandardCharsets.UTF_8));
            }
            IStorageService storage = IStorageService.StorageServiceStub.asInterface(binder);
            Result uploaded = storage.uploadFile("acc-1", Uri.fromFile(photo).toString(), "text/plain", "note.txt", "cal-1", "ev-1");
            // The message shows the exception if one came back, so a failed upload explains
            // itself.
            assertNull(String.valueOf(uploaded.exception), uploaded.exception);
            assertEquals("note.txt", uploaded.metadata.name);
            String url = uploaded.metadata.pathName;
            assertTrue(url, url.startsWith(server.url()));
            // refused once, refreshed, sent again with the new token
            assertTrue(server.requests.toString(), server.requests.get(0).endsWith("[Bearer expired]"));
            assertTrue(server.requests.toString(), server.requests.contains("POST /api/v2/oauth2/token"));
            OAuthToken stored = (OAuthToken) CloudAccountStore.getAccount(
                    org.robolectric.RuntimeEnvironment.getApplication(), "acc-1").credential;
            // The store now holds the refreshed token, not the expired one.
            assertTrue(stored.accessToken2, !"expired".equals(stored.accessToken2));

            Result meta = storage.getFileMetadata("acc-1", url);
            assertEquals(uploaded.metadata.id, meta.metadata.id);
            // size is a Long object, so the expected value is boxed for assertEquals(Object,
            // Object).
            assertEquals(Long.valueOf(5), meta.metadata.size);
            assertNull(storage.deleteFile("acc-1", url).exception);
            // Once deleted, looking the file up again comes back with an exception instead of
            // metadata.
            assertNotNull(storage.getFileMetadata("acc-1", url).exception);
        } finally {
            System.clearProperty(AppBuildConfig.SERVER_PROPERTY);
        }
    }
}
