package com.quatefen.open.pasona;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.pasonatquila.pasonamypage.R;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.UiWait;
import com.quatefen.open.pasona.calendar.CalendarEventCache;
import com.quatefen.open.pasona.eventsearch.PasonaEventSearchActivity;
import com.quatefen.open.pasona.login.PasonaLoginActivity;
import com.quatefen.open.pasona.session.PasonaSessionHelper;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_db.event.EventLink;
import com.salesforce.androidsdk.accounts.UserAccount;
import com.salesforce.androidsdk.app.SalesforceSDKManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import replacementserver.ReplacementServer;
import replacementserver.TestServer;

/**
 * J16: the portal. Signing in goes through the sign-in stand-in and keeps the portal's tokens;
 * the event search brings the portal's course events from the server into the calendar.
 */
@RunWith(RobolectricTestRunner.class)
public class PortalTest {
    private ReplacementServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    @Test
    public void signInThroughTheStandInKeepsThePortalTokens() {
        StringBuilder token = new StringBuilder();
        while (token.length() < 120) {
            token.append("0123456789");
        }
        SalesforceSDKManager.getInstance().getUserAccountManager().switchToUser(new UserAccount(token.toString(), "refresh-1"));

        PasonaLoginActivity login = Robolectric.buildActivity(PasonaLoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PasonaLoginActivity.class)).setup().get();

        assertTrue(login.isFinishing());
        PasonaSessionHelper session = PasonaSessionHelper.getInstance();
        assertTrue(session.hasOriginAccessToken());
        assertEquals(token.toString(), session.getOriginAccessToken());
        assertEquals("refresh-1", session.getRefreshToken());
        // portal pages open through the single sign-on with the last 96 characters of the token
        String page = session.buildUrl(login, session.getMypageDomain(login) + "/s/news");
        assertTrue(page, page.endsWith("/secur/frontdoor.jsp?sid=" + token.substring(24) + "&retURL=/s/news"));
    }

    @Test
    public void anEndedPortalSessionIsRenewedWithTheRefreshToken() {
        server.data().putPortalUser("{\"userId\":\"u-1\"}");
        StringBuilder token = new StringBuilder();
        while (token.length() < 120) {
            token.append("0123456789");
        }
        server.data().expirePortalToken(token.toString());
        SalesforceSDKManager.getInstance().getUserAccountManager().switchToUser(new UserAccount(token.toString(), "refresh-1"));

        Robolectric.buildActivity(PasonaLoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PasonaLoginActivity.class)).setup();

        // the portal answers 401; the app gets a new token with the refresh token and stays signed in
        final QuatefenApplication.LoginState state = QuatefenApplication.getInstance().getLoginState();
        assertTrue(UiWait.until(() -> "u-1".equals(state.getUserId())));
        assertNotEquals(token.toString(), PasonaSessionHelper.getInstance().getOriginAccessToken());
        assertNotNull(SalesforceSDKManager.getInstance().getUserAccountManager().getCurrentUser());
    }

    @Test
    public void eventSearchBringsThePortalsCourseEvents() throws Exception {
        String calendarId = server.data().addPortalCalendar("{\"name\":\"Career events\"}");
        server.data().addEvent(calendarId, "{\"title\":\"Career seminar\",\"location\":\"Tokyo\","
                + "\"begin\":{\"datetime\":\"2030-05-01T10:00:00\"},\"end\":{\"datetime\":\"2030-05-01T12:00:00\"},"
                + "\"extension\":{\"status\":\"open\",\"type\":\"seminar\"},\"decoration\":{\"iconUrl\":\"\"}}");

        // the first search loads the portal's calendars
        PasonaEventSearchActivity search = Robolectric.buildActivity(PasonaEventSearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PasonaEventSearchActivity.class)).setup().get();
        search.findViewById(R.id.search_button).performClick();
        assertTrue(UiWait.until(() -> CalendarEventCache.getCalendarNames().containsKey(calendarId)));

        // the user picks the calendar (as the calendar choice dialog does) and searches again
        CalendarEventCache.setSubscribed(calendarId, true);
        search = Robolectric.buildActivity(PasonaEventSearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PasonaEventSearchActivity.class)).setup().get();
        search.findViewById(R.id.search_button).performClick();

        final int day = new CalendarTime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse("2030-05-01T10:00:00").getTime()).getJulianDay();
        assertTrue(UiWait.until(() -> titles(day).contains("Career seminar")));
        assertEquals(1, titles(day).size());
    }

    private static List<String> titles(int day) {
        List<String> titles = new ArrayList<>();
        for (EventLink link : CalendarEventCache.getEventsForDay(day)) {
            titles.add(link.getTitle());
        }
        return titles;
    }
}
