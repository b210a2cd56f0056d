/*
 * Runs the portal sign-in screen against a local test server and checks what it loads afterwards.
 * The server is seeded with one portal user, and an account with a 120-character access token is
 * made the Salesforce SDK's current user. Building PasonaLoginActivity then starts the loading.
 * The test polls the shared LoginState until both the news list and the leave days have arrived,
 * because they come in one after the other.
 */
package com.quatefen.open.pasona;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.UiWait;
import com.quatefen.open.pasona.login.PasonaLoginActivity;
import com.quatefen.open.pasona.model.PasonaNews;
import com.salesforce.androidsdk.accounts.UserAccount;
import com.salesforce.androidsdk.app.SalesforceSDKManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import replacementserver.ReplacementServer;
import replacementserver.TestServer;

/**
 * J16: after the portal sign-in the app reads the portal user's record from the server: the news
 * it lists and the days of leave left.
 */
@RunWith(RobolectricTestRunner.class)
public class PortalNewsTest {

    @Test
    public void signedInUserGetsThePortalNews() throws Exception {
        // Starts the test server that answers the portal requests; the seeded user record holds
        // one notification and 7 leave days.
        ReplacementServer server = TestServer.start();
        server.data().putPortalUser("{\"userId\":\"u-1\",\"remainingLeaveDays\":7,"
                + "\"PersonalNotification\":[{\"CasesafeID\":\"n-1\",\"title\":\"Payslip ready\","
                + "\"content\":\"May\",\"noticeOn\":\"2030-05-01\"}]}");
        // Builds a 120-character access token by appending ten digits twelve times.
        StringBuilder token = new StringBuilder();
        while (token.length() < 120) {
            token.append("0123456789");
        }
        // Makes the account with this token and refresh token current before the sign-in screen is
        // built.
        SalesforceSDKManager.getInstance().getUserAccountManager().switchToUser(new UserAccount(token.toString(), "refresh-1"));

        // Setup runs the sign-in screen's lifecycle, which starts the portal requests seen below.
        Robolectric.buildActivity(PasonaLoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PasonaLoginActivity.class)).setup();

        final QuatefenApplication.LoginState state = QuatefenApplication.getInstance().getLoginState();
        // the days of leave are read after the news
        assertTrue(UiWait.until(() -> state.getNewsList() != null && !state.getNewsList().isEmpty()
                && state.getRemainingLeaveDays() == 7));
        // Only the first news item is checked. The user id comes from the same seeded record.
        List<PasonaNews> news = state.getNewsList();
        assertEquals("Payslip ready", news.get(0).title);
        assertEquals("u-1", state.getUserId());
    }
}
