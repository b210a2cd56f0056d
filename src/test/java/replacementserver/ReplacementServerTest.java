/*
 * Runs the app's own calendar, file and market clients against a local server started for each
 * test, with two signed-in accounts. Each test makes changes through one client and reads them
 * back through the same or the other account's client, checking ownership, paging, sync tokens,
 * sharing by rule and by link, file bytes, and product search and ratings. Calendar clients are
 * gathered in clients and closed after each test, and the changed fetch limit is put back, so one
 * test's settings do not reach the next.
 */
package replacementserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.google.api.client.http.HttpResponseException;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.http.AccountContext;
import com.quatefen.sdk_common.http.CalendarApiClient;
import com.quatefen.sdk_common.http.FileApiClient;
import com.quatefen.sdk_common.http.MarketClient;
import com.quatefen.sdk_common.http.data.market.SearchResult;
import com.quatefen.sdk_common.http.data.model.AclRule;
import com.quatefen.sdk_common.http.data.model.AclScope;
import com.quatefen.sdk_common.http.data.model.Calendar2;
import com.quatefen.sdk_common.http.data.model.DateTime;
import com.quatefen.sdk_common.http.data.model.Event;
import com.quatefen.sdk_common.http.data.model.Invitation;
import com.quatefen.sdk_common.http.data.model.Notification2;
import com.quatefen.sdk_common.market.ProductTarget;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The replacement server through the app's own API clients, pointed at it by the one setting. */
@RunWith(RobolectricTestRunner.class)
public class ReplacementServerTest {
    /**
     * Two accounts: the first creates and owns, and the second is the outsider or the invited
     * member.
     */
    private static final String HANAKO = "hanako@example.com";
    private static final String TARO = "taro@example.com";

    private ReplacementServer server;
    private Context context;
    private AccountContext accounts;
    private final List<CalendarApiClient> clients = new ArrayList<>();
    /**
     * Saved when the test instance is made, before a test changes it, and put back in tearDown.
     */
    private final int fetchLimit = AppBuildConfig.cloudServiceDefaultFetchLimit;

    @Before
    public void setUp() throws IOException {
        server = TestServer.start();
        context = RuntimeEnvironment.getApplication();
        accounts = TestServer.signedIn(context, HANAKO, TARO);
    }

    @After
    public void tearDown() throws IOException {
        // The fetch limit is a static setting, so it is restored before anything else in tearDown.
        AppBuildConfig.cloudServiceDefaultFetchLimit = fetchLimit;
        for (CalendarApiClient client : clients) {
            client.close();
        }
    }

    /**
     * Every calendar client goes through here, so tearDown closes it even when the test fails
     * midway.
     */
    private CalendarApiClient client(String account) throws IOException {
        CalendarApiClient client = new CalendarApiClient(accounts, account);
        clients.add(client);
        return client;
    }

    /**
     * Reads every item from a paged loader and closes it even if a read fails; the one-element
     * array acts as a second return value.
     */
    private static <E extends com.quatefen.sdk_common.http.data.BaseResource> List<E> all(
            CalendarApiClient.PagedLoader<E> loader, String[] nextSyncToken) throws IOException {
        List<E> list = new ArrayList<>();
        try {
            while (loader.hasNext()) {
                list.add(loader.next());
            }
        } finally {
            loader.close();
        }
        // Read after the last page; the tests use this token as the starting point of the next
        // listing.
        nextSyncToken[0] = loader.getNextPageToken();
        return list;
    }

    private Calendar2 newCalendar(CalendarApiClient client, String name) throws Exception {
        Calendar2 calendar = new Calendar2();
        calendar.name = name;
        // Not a main calendar, so the one-main-per-account rule does not apply to it.
        calendar.isMain = false;
        return client.createCalendar(calendar);
    }

    private static Event event(String title, String begin) {
        Event event = new Event();
        event.title = title;
        event.begin = new DateTime();
        event.begin.datetime = begin;
        event.begin.timezone = "Asia/Tokyo";
        return event;
    }

    /** J10: what the app uploads comes back on its next download. */
    @Test
    public void calendarAndEventCreatedThroughTheClientComeBack() throws Exception {
        CalendarApiClient client = client(HANAKO);
        Calendar2 created = newCalendar(client, "Work");
        Event made = client.createEvent(created.id, event("Meeting", "2024-05-01T10:00:00+09:00"));

        String[] token = new String[1];
        List<Calendar2> calendars = all(client.listCalendars(null), token);
        assertEquals(1, calendars.size());
        assertEquals(created.id, calendars.get(0).id);
        assertEquals("Work", calendars.get(0).name);
        // The creator lists the calendar with owner permission and as its owner account.
        assertEquals("owner", calendars.get(0).permission);
        assertEquals(HANAKO, calendars.get(0).owner.account);

        List<Event> events = all(client.listEvents(created.id, null), token);
        assertEquals(1, events.size());
        assertEquals(made.id, events.get(0).id);
        assertEquals("Meeting", events.get(0).title);
        assertEquals("2024-05-01T10:00:00+09:00", client.getEvent(created.id, made.id).begin.datetime);

        // another account neither lists nor reads it
        assertTrue(all(client(TARO).listCalendars(null), token).isEmpty());
        // An unknown id reads as null, while another account's existing calendar is refused with
        // 403 below, so the two cases are told apart.
        assertNull(client(TARO).getCalendar("no-such-calendar"));
        try {
            client(TARO).getCalendar(created.id);
            fail("a private calendar is not readable by others");
        } catch (HttpResponseException e) {
            assertEquals(403, e.getStatusCode());
        }
    }

    /** J10: pages follow one another, and a sync token brings only the changes, deletions included. */
    @Test
    public void pagesAndSyncTokensCarryOnlyTheChanges() throws Exception {
        // Pages of two items, so the three events take two pages and the loader must follow the
        // page token.
        AppBuildConfig.cloudServiceDefaultFetchLimit = 2;
        CalendarApiClient client = client(HANAKO);
        String calendarId = newCalendar(client, "Home").id;
        List<String> ids = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            ids.add(client.createEvent(calendarId, event("E" + i, "2024-05-0" + i + "T09:00:00+09:00")).id);
        }
        String[] token = new String[1];
        // The token after the full listing marks where the next sync starts.
        assertEquals(3, all(client.listEvents(calendarId, null), token).size());
        String syncToken = token[0];

        client.deleteEvent(calendarId, ids.get(0));
        client.updateEvent(calendarId, ids.get(1), event("E2 moved", "2024-05-04T09:00:00+09:00"));
        // Only the deleted and the updated events come back, in the order the changes were made;
        // the untouched third event is left out.
        List<Event> changes = all(client.listEvents(calendarId, syncToken), token);
        assertEquals(2, changes.size());
        assertEquals(ids.get(0), changes.get(0).id);
        assertTrue(changes.get(0).deleted);
        assertEquals("E2 moved", changes.get(1).title);
        assertFalse(changes.get(1).deleted);
        // Syncing again from the newest token returns nothing, since no change followed it.
        assertTrue(all(client.listEvents(calendarId, token[0]), token).isEmpty());

        // a second main calendar is refused with the first one
        Calendar2 main = new Calendar2();
        // The same object is posted twice; the second create fails with 409, and the error body
        // names the existing main calendar's id.
        main.isMain = true;
        String mainId = client.createCalendar(main).id;
        try {
            client.createCalendar(main);
            fail("one main calendar per account");
        } catch (HttpResponseException e) {
            assertEquals(409, e.getStatusCode());
            assertTrue(e.getContent().contains(mainId));
        }
    }

    /** J11: an account rule invites; accepting shares the calendar; removing the rule takes it back. */
    @Test
    public void sharingGoesThroughInvitationAndAcceptance() throws Exception {
        CalendarApiClient owner = client(HANAKO);
        CalendarApiClient member = client(TARO);
        String calendarId = newCalendar(owner, "Team").id;

        AclRule rule = new AclRule();
        rule.permission = "writer";
        rule.scope = new AclScope();
        rule.scope.type = "account";
        rule.scope.value = TARO;
        // A writer rule for the second account does not share the calendar at once: it leaves a
        // pending invitation with acceptance "none", and the member's calendar list stays empty
        // until it is accepted.
        owner.updateAcl(calendarId, rule);

        String[] token = new String[1];
        List<Invitation> invitations = all(member.listInvitations(null), token);
        assertEquals(1, invitations.size());
        assertEquals("none", invitations.get(0).acceptance);
        assertEquals(calendarId, invitations.get(0).calendar.id);
        assertEquals(HANAKO, invitations.get(0).host.account);
        assertTrue(all(member.listCalendars(null), token).isEmpty());

        member.respondToInvitation(invitations.get(0).id, CalendarApiClient.InvitationResponse.ACCEPT);
        List<Calendar2> shared = all(member.listCalendars(null), token);
        assertEquals(1, shared.size());
        assertEquals("writer", shared.get(0).permission);
        // Taken right after joining, so the later loss of access shows up as a change from this
        // token.
        String memberSync = token[0];
        member.createEvent(calendarId, event("From Taro", "2024-06-01T12:00:00+09:00"));

        List<AclRule> acls = owner.listAcls(calendarId);
        assertEquals(1, acls.size());
        assertEquals(TARO, acls.get(0).person.account);
        owner.deleteAcl(calendarId, acls.get(0).id);
        // After the rule is deleted, the sync returns the calendar with permission "none" instead
        // of leaving it out, and writes are then refused with 403.
        List<Calendar2> lost = all(member.listCalendars(memberSync), token);
        assertEquals(1, lost.size());
        assertEquals("none", lost.get(0).permission);
        try {
            member.createEvent(calendarId, event("Too late", "2024-06-02T12:00:00+09:00"));
            fail("no longer a member");
        } catch (HttpResponseException e) {
            assertEquals(403, e.getStatusCode());
        }

        // a link invitation: its code, accepted by another account, makes a reader
        Notification2 link = new Notification2();
        link.permission = "reader";
        // The code returned for a link invitation works as an invitation id in
        // respondToInvitation, and accepting it gives the permission set on the link.
        String code = owner.createInvitation(calendarId, link);
        member.respondToInvitation(code, CalendarApiClient.InvitationResponse.ACCEPT);
        assertEquals("reader", member.getCalendar(calendarId).permission);
    }

    /** J14/J13: storage and content files share /api/v1/files; the market answers what it holds. */
    @Test
    public void filesAndMarketAnswerFromWhatTheServerHolds() throws Exception {
        byte[] photo = {1, 2, 3, 4};
        File file = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(photo);
        }
        FileApiClient files = new FileApiClient(accounts, HANAKO);
        try {
            FileApiClient.FileMetadata uploaded = files.uploadFile(file, "image/jpeg", "photo.jpg", null, null, false);
            assertEquals("photo.jpg", files.getFileMetadata(uploaded.id).name);
            // The download URL is fetched over a plain connection and must return the uploaded
            // bytes unchanged.
            assertArrayEquals(photo, get(files.getDownloadUrl(uploaded)));
        } finally {
            files.close();
        }
        byte[] icon = {9, 8, 7};
        // Put under eventicon/ in the server's data and fetched as the preset-icon base URL plus
        // the file name, which returns the same bytes.
        server.data().putContentFile("eventicon/star.png", "image/png", icon);
        assertArrayEquals(icon, get(AppBuildConfig.quatefenContentPresetIconBaseUrl + "star.png"));

        MarketClient market = new MarketClient(accounts, HANAKO);
        try {
            // The market holds no products yet, so even the widest search is empty.
            assertTrue(market.getProducts(ProductTarget.ALL, null, null, null, null, null, null).search.isEmpty());
            server.data().addProduct("{\"productId\":\"p1\",\"productTitle\":\"Flower calendar\",\"calendarId\":\"c9\","
                    + "\"productContentType\":70,\"releaseDate\":\"2024/01/01\"}");
            server.data().addProduct("{\"productId\":\"p2\",\"productTitle\":\"Star icons\",\"productContentType\":20,"
                    + "\"releaseDate\":\"2024/02/01\"}");
            // The calendar search for the keyword finds only p1.
            SearchResult found = market.getProducts(ProductTarget.CALENDAR, null, Collections.singletonList("flower"),
                    null, null, null, null);
            assertEquals(1, found.search.size());
            assertEquals("p1", found.search.get(0).productId);

            market.putRating("p1", 4, "nice");
            assertEquals(Integer.valueOf(4), market.getMyRating("p1").rating);
            // In this listing's order p1 is at index 1; with a single rating of 4 its rating is 4,
            // compared within 0.01.
            assertEquals(4f, market.getProducts(ProductTarget.ALL, null, null, null, null, null, null)
                    .search.get(1).rating, 0.01f);
            assertEquals("Flower calendar", market.getProduct("p1", null).productDetail.productTitle);
        } finally {
            market.close();
        }
    }

    /**
     * Returns the whole body; getInputStream throws IOException on an error status, so a missing
     * file fails the test.
     */
    private static byte[] get(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            // The loop ends when read returns -1 at the end of the stream.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            // Runs even when reading fails, so the connection is released either way.
            conn.disconnect();
        }
    }
}
