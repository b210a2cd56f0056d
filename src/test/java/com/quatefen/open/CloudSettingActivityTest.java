/*
 * A Robolectric test that fills in and confirms the sign-in form of CloudSettingActivity against
 * TestServer. It then checks the activity's result, the stored account name, and what
 * QuatefenApplication reports once its caches are cleared.
 */
package com.quatefen.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.pasonatquila.pasonamypage.R;
import com.quatefen.open.calendarset.CloudAccountStore;
import com.quatefen.sdk_common.account.Carrier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import replacementserver.TestServer;

/**
 * J10: signing in on the cloud settings screen stores the cloud account the server answers for,
 * and the app then counts as signed in to its own cloud.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSettingActivityTest {

    /**
     * The server and providers are started before each test, so the screen's sign-in request and
     * the account store both have something to talk to.
     */
    @Before
    public void setUp() throws Exception {
        TestServer.start();
        AppProviders.install();
    }

    @Test
    public void signingInStoresTheCloudAccount() {
        // No account at the start, so the name checked later can only come from this sign-in.
        assertNull(CloudAccountStore.getAccountName(RuntimeEnvironment.getApplication()));

        Activity screen = Robolectric.buildActivity(CloudSettingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CloudSettingActivity.class)).setup().get();
        ((EditText) screen.findViewById(R.id.id)).setText("hanako@example.com");
        ((EditText) screen.findViewById(R.id.pass)).setText("secret");
        screen.findViewById(R.id.ok).performClick();

        // Sign-in completes asynchronously; UiWait polls until the screen is finishing.
        assertTrue(UiWait.until(screen::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("hanako@example.com", CloudAccountStore.getAccountName(RuntimeEnvironment.getApplication()));
        // Clearing the caches makes the carrier and account checks read the newly stored account
        // instead of values cached earlier.
        QuatefenApplication.getInstance().clearCaches();
        assertTrue(QuatefenApplication.getInstance().isCarrierSupported(Carrier.QUATEFEN));
        assertEquals("hanako@example.com", QuatefenApplication.getInstance().getAccountId());
    }
}
