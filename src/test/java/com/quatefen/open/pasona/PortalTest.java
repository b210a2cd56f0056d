/*
 * Drives the portal screens end to end under Robolectric, against a test server started fresh
 * before each test. One test walks My page from the calendar toolbar through its rows, sign-in and
 * logout. Others cover the tokens kept after sign-in, the renewal of an expired token, event
 * search filling CalendarEventCache, and job search input and region choice. A signed-in state is
 * set up by making an SDK user current and then building PasonaLoginActivity. Results from
 * background work are awaited by polling with UiWait.until.
 */
package com.quatefen.open.pasona;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;
import com.pasonatquila.pasonamypage.R;
import com.quatefen.open.BuildConfig;
import com.quatefen.open.MainActivity;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.UiWait;
import com.quatefen.open.pasona.calendar.CalendarEventCache;
import com.quatefen.open.pasona.eventsearch.PasonaEventSearchActivity;
import com.quatefen.open.pasona.jobsearch.PasonaJobSearchActivity;
import com.quatefen.open.pasona.jobsearch.PasonaJobSearchLocationFragment;
import com.quatefen.open.pasona.login.PasonaLoginActivity;
import com.quatefen.open.pasona.session.PasonaSessionHelper;
import com.quatefen.open.pasona.view.activity.PasonaNewsActivity;
import com.quatefen.open.pasona.view.fragment.MyPageMenuFragment;
import com.quatefen.open.prefs.GeneralSettings;
import com.quatefen.open.view.JToolbar;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.PrefsUtil;
import com.quatefen.sdk_common.market.content.kind.MenuItem2;
import com.quatefen.sdk_db.event.EventLink;
import com.salesforce.androidsdk.accounts.UserAccount;
import com.salesforce.androidsdk.app.SalesforceSDKManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import replacementserver.ReplacementServer;
import replacementserver.TestServer;

/**
 * J16: the portal. "My page" opens from the calendar's toolbar and starts the portal's screens.
 * Signing in goes through the sign-in stand-in and keeps the portal's tokens;
 * the event search brings the portal's course events from the server into the calendar.
 */
@RunWith(RobolectricTestRunner.class)
public class PortalTest {
    /**
     * The test server, kept so each test can seed its data before driving the screens.
     */
    private ReplacementServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    @Test
    public void myPageOpensFromTheCalendarsToolbarAndRunsThePortal() {
        // Seeds one banner so the My page slider has a slide to show; its link is checked below.
        server.data().addBanner(server.baseUrl() + "/banner.png", "https://example.com/campaign");
        GeneralSettings.getInstance().putBoolean("consent_of_user", true);
        PrefsUtil.putInt(RuntimeEnvironment.getApplication(), "com.quatefen.open.agreement_version", BuildConfig.AGREEMENT_VERSION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();

        ((JToolbar) main.findViewById(R.id.toolbar)).findButton(MenuItem2.MY_PAGE).performClick();
        // The toolbar click commits the fragment change asynchronously. Running the pending
        // transactions makes MyPageMenuFragment findable in the container right away.
        main.getSupportFragmentManager().executePendingTransactions();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MyPageMenuFragment);
        // While signed out, the login button is shown and carries the login label.
        Button login = (Button) main.findViewById(R.id.login);
        assertTrue(login.isShown());
        assertEquals(main.getString(R.string.PASONA_mypage_login), login.getText().toString());
        assertTrue(((TextView) main.findViewById(R.id.news_detail)).isShown());
        SliderLayout slider = (SliderLayout) main.findViewById(R.id.slider);
        // the slider divides by its slide count, so it is asked only once a banner has come
        assertTrue(UiWait.until(() -> slider.getPagerIndicator().getChildCount() > 0));
        assertEquals("https://example.com/campaign", slider.getCurrentSlider().getBundle().getString("url"));

        // news, job search and event search open their screens
        int[] rows = {R.id.news, R.id.jobsearch, R.id.eventsearch};
        // rows[i] must open screens[i]. Each click is checked against the next intent the shadow
        // recorded, and reading it also takes it off the shadow's list.
        Class<?>[] screens = {PasonaNewsActivity.class, PasonaJobSearchActivity.class, PasonaEventSearchActivity.class};
        for (int i = 0; i < rows.length; i++) {
            main.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }

        // the login button signs in through the sign-in screen, then logs out; My page redraws itself each time
        server.data().putPortalUser("{\"userId\":\"u-1\",\"userStatus\":\"本登録\",\"remainingLeaveDays\":12,\"recommendCount\":3,"
                + "\"PersonalNotification\":[{\"CasesafeID\":\"n-1\",\"title\":\"Payslip ready\",\"noticeOn\":\"2030-05-01\"},"
                + "{\"CasesafeID\":\"n-2\",\"title\":\"Shift change\",\"noticeOn\":\"2030-05-02\"}]}");
        // The user seeded just above has two notifications, 12 leave days and 3 recommendations.
        // The detail texts checked below are these numbers formatted into their strings.
        login.performClick();
        // The click starts PasonaLoginActivity, and the recorded intent is reused below to build
        // that activity.
        Intent signIn = shadowOf(main).getNextStartedActivity();
        assertEquals(PasonaLoginActivity.class.getName(), signIn.getComponent().getClassName());
        // The token is ten digits repeated twelve times, 120 characters, as in the other sign-in
        // tests.
        SalesforceSDKManager.getInstance().getUserAccountManager().switchToUser(new UserAccount("0123456789".repeat(12), "refresh-1"));
        Robolectric.buildActivity(PasonaLoginActivity.class, signIn).setup();
        // Building the sign-in activity with a current SDK user stores the portal access token in
        // PasonaSessionHelper.
        assertTrue(PasonaSessionHelper.getInstance().hasOriginAccessToken());
        TextView leave = (TextView) main.findViewById(R.id.leave_detail);
        // The leave days come from the server after sign-in, so the test polls until the text
        // shows 12. The remaining texts are then checked directly.
        assertTrue(UiWait.until(() -> main.getString(R.string.PASONA_mypage_vacation_detail, 12).equals(leave.getText().toString())));
        assertEquals(main.getString(R.string.PASONA_mypage_logout), login.getText().toString());
        assertEquals(main.getString(R.string.PASONA_mypage_notification_detail, 2), ((TextView) main.findViewById(R.id.news_detail)).getText().toString());
        assertEquals(main.getString(R.string.PASONA_mypage_recommend_detail, 3), ((TextView) main.findViewById(R.id.joblist_detail)).getText().toString());
        // These rows are enabled only while signed in; they are checked again after logout.
        int[] signedInRows = {R.id.leave, R.id.joblist, R.id.news};
        for (int row : signedInRows) {
            assertTrue(main.findViewById(row).isEnabled());
        }
        // The second click, now on the logout label, clears the token at once. The label and leave
        // text redraw later, which is why the next check polls.
        login.performClick();
        assertFalse(PasonaSessionHelper.getInstance().hasOriginAccessToken());
        assertTrue(UiWait.until(() -> main.getString(R.string.PASONA_mypage_login).equals(login.getText().toString())));
        // After logout the leave text shows 0 days.
        assertEquals(main.getString(R.string.PASONA_mypage_vacation_detail, 0), leave.getText().toString());
        for (int row : signedInRows) {
            assertFalse(main.findViewById(row).isEnabled());
        }
    }

    @Test
    public void signInThroughTheStandInKeepsThePortalTokens() {
        // A 120-character token; the single sign-on link below uses only the characters from index
        // 24 on.
        StringBuilder token = new StringBuilder();
        while (token.length() < 120) {
            token.append("0123456789");
        }
        SalesforceSDKManager.getInstance().getUserAccountManager().switchToUser(new UserAccount(token.toString(), "refresh-1"));

        PasonaLoginActivity login = Robolectric.buildActivity(PasonaLoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PasonaLoginActivity.class)).setup().get();

        // Setup completes the sign-in from the current SDK account and finishes the activity
        // straight away.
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
        // The user record holds only an id, which is enough to show that a portal request got
        // through.
        server.data().putPortalUser("{\"userId\":\"u-1\"}");
        StringBuilder token = new StringBuilder();
        while (token.length() < 120) {
            token.append("0123456789");
        }
        // Registers this exact token as expired on the server before it becomes the SDK user's
        // token.
        server.data().expirePortalToken(token.toString());
        SalesforceSDKManager.getInstance().getUserAccountManager().switchToUser(new UserAccount(token.toString(), "refresh-1"));

        Robolectric.buildActivity(PasonaLoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PasonaLoginActivity.class)).setup();

        // the portal answers 401; the app gets a new token with the refresh token and stays signed in
        final QuatefenApplication.LoginState state = QuatefenApplication.getInstance().getLoginState();
        // Seeing the user id shows that a later request succeeded. The stored token must then
        // differ from the expired one, and the SDK must still have a current account.
        assertTrue(UiWait.until(() -> "u-1".equals(state.getUserId())));
        assertNotEquals(token.toString(), PasonaSessionHelper.getInstance().getOriginAccessToken());
        assertNotNull(SalesforceSDKManager.getInstance().getUserAccountManager().getCurrentUser());
    }

    @Test
    public void eventSearchBringsThePortalsCourseEvents() throws Exception {
        // Seeds one portal calendar and keeps its id, which is the key for both the cached
        // calendar names and the subscription below.
        String calendarId = server.data().addPortalCalendar("{\"name\":\"Career events\"}");
        server.data().addEvent(calendarId, "{\"title\":\"Career seminar\",\"location\":\"Tokyo\","
                + "\"begin\":{\"datetime\":\"2030-05-01T10:00:00\"},\"end\":{\"datetime\":\"2030-05-01T12:00:00\"},"
                + "\"extension\":{\"status\":\"open\",\"type\":\"seminar\"},\"decoration\":{\"iconUrl\":\"\"}}");
        // an event with no status, type or icon is listed as well
        server.data().addEvent(calendarId, "{\"title\":\"Open campus\",\"begin\":{\"datetime\":\"2030-05-02T10:00:00\"},\"end\":{\"datetime\":\"2030-05-02T11:00:00\"}}");

        // the first search loads the portal's calendars
        PasonaEventSearchActivity search = Robolectric.buildActivity(PasonaEventSearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PasonaEventSearchActivity.class)).setup().get();
        // Besides the calendar name, the poll waits until no OkHttp thread still carries the
        // call's name. That way the reply is fully handled before the test changes the cache.
        search.findViewById(R.id.search_button).performClick();
        // the reply is handled on OkHttp's thread, which bears the call's name until it is done
        assertTrue(UiWait.until(() -> CalendarEventCache.getCalendarNames().containsKey(calendarId)
                && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("OkHttp http"))));

        // the user picks the calendar (as the calendar choice dialog does) and searches again
        CalendarEventCache.setSubscribed(calendarId, true);
        // A new activity is built so that its search reads the subscription just set.
        search = Robolectric.buildActivity(PasonaEventSearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PasonaEventSearchActivity.class)).setup().get();
        search.findViewById(R.id.search_button).performClick();

        // Turns the first event's begin time, parsed in the default zone, into the Julian day that
        // titles and the cache use as a key.
        final int day = new CalendarTime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse("2030-05-01T10:00:00").getTime()).getJulianDay();
        assertTrue(UiWait.until(() -> titles(day).contains("Career seminar")));
        // Exactly one event lands on that day. This shows the second event is neither merged into
        // it nor repeated there.
        assertEquals(1, titles(day).size());
        // The same conversion for the second event's begin time, one day later.
        final int nextDay = new CalendarTime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse("2030-05-02T10:00:00").getTime()).getJulianDay();
        assertTrue(titles(nextDay).contains("Open campus"));
    }

    @Test
    public void aJobSearchSendsEachTagAsTyped() {
        // The tag holds an ampersand, which separates query parameters. Reading keywords back as
        // "R&D" shows the tag was encoded rather than split.
        PasonaJobSearchActivity jobs = Robolectric.buildActivity(PasonaJobSearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PasonaJobSearchActivity.class)).setup().get();
        ((TextView) jobs.findViewById(R.id.tag_name_input)).setText("R&D");
        jobs.findViewById(R.id.add_button).performClick();
        jobs.findViewById(R.id.search_button).performClick();

        // Search opens a browser intent, and its data URI carries the tags as query parameters.
        Intent browser = shadowOf(jobs).getNextStartedActivity();
        assertEquals("R&D", browser.getData().getQueryParameter("keywords"));
    }

    @Test
    public void theRegionChoiceStillWorksAfterTheScreenTurns() {
        ActivityController<PasonaJobSearchActivity> controller = Robolectric.buildActivity(PasonaJobSearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PasonaJobSearchActivity.class)).setup();
        // Opening the region dialog and running pending transactions puts it in the fragment
        // manager before recreate, so it is restored with the new activity.
        controller.get().findViewById(R.id.location_button).performClick();
        controller.get().getSupportFragmentManager().executePendingTransactions();
        controller.recreate();

        PasonaJobSearchActivity jobs = controller.get();
        // The restored dialog is found by its class-name tag on the recreated activity, which
        // controller.get now returns.
        DialogFragment regions = (DialogFragment) jobs.getSupportFragmentManager().findFragmentByTag(PasonaJobSearchLocationFragment.class.getName());
        ((ViewGroup) regions.getView().findViewById(R.id.list)).getChildAt(1).performClick();
        // A click on list child 1 must set that region's label on the new activity's location
        // button.
        assertEquals(jobs.getString(R.string.PASONA_jobsearch_loc_menu_hokkaido), ((TextView) jobs.findViewById(R.id.location_button)).getText().toString());
    }

    /**
     * Collects the titles of the cached events on one Julian day, in the order the cache returns
     * them. An empty list means nothing is cached for that day.
     */
    private static List<String> titles(int day) {
        List<String> titles = new ArrayList<>();
        for (EventLink link : CalendarEventCache.getEventsForDay(day)) {
            titles.add(link.getTitle());
        }
        return titles;
    }
}
