/*
 * Runs CalendarApiClient against a local JDK HttpServer that gives fixed answers by method and
 * path, checking how status codes become results, nulls, retries and exceptions. setUp starts the
 * server on a free loopback port and points the server system property at it. Only then does it
 * initialise AppBuildConfig and build a client whose account store holds no credentials. The
 * handler records each request line in order, and putCount makes the first PUT fail before later
 * ones succeed. tearDown closes the client, stops the server and clears the property.
 */
package com.quatefen.sdk_common.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.quatefen.open.BuildConfig;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.http.data.model.Calendar2;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CalendarApiClientTest {

    private HttpServer server;
    /**
     * Synchronised because the server's handler thread adds entries while the test thread reads
     * them.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Counts PUTs to c1; the handler increments it and the test reads it after the call returns.
     */
    private int putCount;
    private CalendarApiClient client;

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Bodies starting with a brace are labelled as UTF-8 JSON, and all others, such as the
        // error codes, as plain text.
        ex.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json; charset=utf-8" : "text/plain");
        // Declares the length in bytes, not in characters, before the body is written.
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS pick a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/v1/calendars", ex -> {
            // Requests are matched on method and path only, so query strings play no part.
            String line = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
            requests.add(line);
            if (line.equals("GET /api/v1/calendars/c1")) {
                // The body carries a field the model lacks, yet the test still expects the name to
                // parse.
                reply(ex, 200, "{\"id\":\"c1\",\"name\":\"Work\",\"unknown\":1}");
            } else if (line.equals("PUT /api/v1/calendars/c1")) {
                // The post-increment means the first PUT sees 0 and gets 412, while every later
                // PUT gets 200.
                if (putCount++ == 0) {
                    reply(ex, 412, "EXCLUSION_FAILED");
                } else {
                    reply(ex, 200, "{\"id\":\"c1\",\"name\":\"Renamed\"}");
                }
            } else if (line.equals("GET /api/v1/calendars/c1/events/e1/comments")) {
                // An empty JSON object is a page with no items field.
                reply(ex, 200, "{}");
            } else if (line.equals("POST /api/v1/calendars")) {
                reply(ex, 403, "BOOK_COUNT_LIMITATION");
            } else {
                // Any other request, such as the GET of calendar gone, gets 404.
                reply(ex, 404, "NOT_FOUND");
            }
        });
        server.start();
        // Set before init so the configuration can pick up the local server's address.
        System.setProperty(AppBuildConfig.SERVER_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        AppBuildConfig.init(BuildConfig.class);
        // The account context is built on NoAccountStore, so requests carry no stored credential.
        client = new CalendarApiClient(new AccountContext(RuntimeEnvironment.getApplication(), new NoAccountStore()), "nobody");
    }

    @After
    public void tearDown() throws IOException {
        // The client is closed before the server stops.
        client.close();
        server.stop(0);
        System.clearProperty(AppBuildConfig.SERVER_PROPERTY);
    }

    @Test
    public void responsesAreMappedToResultsAndErrors() throws Exception {
        // This GET of c1 is the first request, which the last assertion in this test relies on.
        assertEquals("Work", client.getCalendar("c1").name);
        // a calendar that is not there is null, not an error
        assertNull(client.getCalendar("gone"));

        Calendar2 update = new Calendar2();
        update.name = "Renamed";
        // an exclusion failure (412) is tried again
        assertEquals("Renamed", client.updateCalendar("c1", update).name);
        // Two PUTs were made: the one answered with 412 and the retry answered with 200.
        assertEquals(2, putCount);

        Calendar2 created = new Calendar2();
        created.isMain = false;
        try {
            client.createCalendar(created);
            // Reached only if createCalendar returns instead of throwing.
            fail("book limit must be reported");
        } catch (ApiException e) {
            // The 403 status is read from the HTTP exception that ApiException carries.
            assertEquals(403, e.getHttpResponseException().getStatusCode());
        }
        assertEquals("GET /api/v1/calendars/c1", requests.get(0));
    }

    @Test
    public void aPageWithoutItemsIsEmpty() throws Exception {
        // The comments endpoint answers {} for this event, and the resulting iterator has nothing
        // to yield.
        assertFalse(client.listComments("c1", "e1", null).hasNext());
    }
}
