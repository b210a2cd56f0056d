// Stand-in for the app's HTTP servers (cloud calendar API, market, billing, storage and content
// files, weather and event search, inquiry, OAuth sign-in, and the portal's event and banner lists):
// one loopback server that keeps what is posted in memory and answers from what it holds.
package replacementserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The replacement server. All the app's API hosts point at it through the one setting, the system
 * property {@code pasonamypage.server} (its {@link #baseUrl()}); requests are routed by path and
 * method only. Sign-in issues a token for any user; billing answers unpaid.
 * <p>
 * Start: {@code java -cp <classes and Jackson> replacementserver.ReplacementServer [port]} (port 0
 * or none: any free port; the base URL is printed). Tests: {@link #start(int)} and {@link #stop()};
 * {@link #data()} seeds the catalogues and reads back what the app posted.
 */
public final class ReplacementServer {

    private interface Handler {
        Http.Reply handle(Http.Call call) throws IOException;
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, String template, Handler handler) {
            this.method = method;
            // "{name}" stands for one path segment
            this.pattern = Pattern.compile("^" + template.replaceAll("\\{[^}]+\\}", "([^/]+)") + "$");
            this.handler = handler;
        }
    }

    private final HttpServer http;
    private final ExecutorService executor;
    private final ServerData data = new ServerData();
    private final List<Route> routes = new ArrayList<>();

    private ReplacementServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "replacement-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::dispatch);
        addRoutes();
    }

    /** Starts a server on loopback; port 0 takes any free port. */
    public static ReplacementServer start(int port) throws IOException {
        ReplacementServer server = new ReplacementServer(port);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The value for the {@code pasonamypage.server} setting. */
    public String baseUrl() {
        return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + port();
    }

    /** What the server holds: seed it, read back what the app posted, or reset it. */
    public ServerData data() {
        return data;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        ReplacementServer server = start(port);
        System.out.println("replacement server at " + server.baseUrl()
                + " (run the app with -D" + "pasonamypage.server=" + server.baseUrl() + ")");
    }

    private void addRoutes() {
        ServerData d = data;
        // OAuth sign-in (account host; /api + API_AUTH_PATH_GRANT) and the signed-in account
        route("POST", "/api/v2/oauth2/token", d::token);
        for (String carrier : ServerData.CARRIER_SCHEMES.keySet()) {
            route("GET", "/api/v2/oauth2/" + carrier + "/authorize", c -> d.authorize(c, carrier));
        }
        route("GET", "/api/account", d::account);

        // cloud calendar API (/api prefix)
        route("POST", "/api/v1/calendars", d::createCalendar);
        route("GET", "/api/v1/calendars", d::listCalendars);
        route("GET", "/api/v1/calendars/{cid}", d::getCalendar);
        route("PUT", "/api/v1/calendars/{cid}", d::updateCalendar);
        route("DELETE", "/api/v1/calendars/{cid}", d::deleteCalendar);
        route("PUT", "/api/v1/calendars/{cid}/icon-image", c -> d.putCalendarImage(c, "icon"));
        route("PUT", "/api/v1/calendars/{cid}/cover-image", c -> d.putCalendarImage(c, "coverImage"));
        route("PUT", "/api/v1/calendars/{cid}/background-image", c -> d.putCalendarImage(c, "backgroundImage"));
        route("GET", "/api/v1/calendars/{cid}/acl", d::listAcl);
        route("PUT", "/api/v1/calendars/{cid}/acl", d::putAcl);
        route("DELETE", "/api/v1/calendars/{cid}/acl/{aclId}", d::deleteAcl);
        route("POST", "/api/v1/calendars/{cid}/invitations", d::createInvitation);
        route("GET", "/api/v1/invitations", d::listInvitations);
        route("PUT", "/api/v1/invitations/-/{id}/acceptances", d::respondInvitation);
        route("POST", "/api/v1/devices", d::registerDevice);
        route("DELETE", "/api/v1/devices/{deviceId}", d::deleteDevice);
        route("POST", "/api/v1/calendars/{cid}/events", d::createEvent);
        route("GET", "/api/v1/calendars/{cid}/events", d::listEvents);
        route("GET", "/api/v1/calendars/{cid}/events/{eid}", d::getEvent);
        route("PUT", "/api/v1/calendars/{cid}/events/{eid}", d::updateEvent);
        route("DELETE", "/api/v1/calendars/{cid}/events/{eid}", d::deleteEvent);
        route("POST", "/api/v1/calendars/{cid}/events/{eid}/cancelled-events", d::createCancelledEvent);
        route("DELETE", "/api/v1/calendars/{cid}/events/{eid}/cancelled-events/{oid}", d::deleteCancelledEvent);
        route("GET", "/api/v1/calendars/{cid}/cancelled-events", d::listCancelledEvents);
        route("POST", "/api/v1/calendars/{cid}/events/{eid}/comments", d::createComment);
        route("GET", "/api/v1/calendars/{cid}/events/{eid}/comments", d::listComments);
        route("PUT", "/api/v1/calendars/{cid}/events/{eid}/comments/{mid}", d::updateComment);
        route("DELETE", "/api/v1/calendars/{cid}/events/{eid}/comments/{mid}", d::deleteComment);
        route("PUT", "/api/v1/subscriptions/calendars/{cid}", d::subscribe);
        route("DELETE", "/api/v1/subscriptions/calendars/{cid}", d::unsubscribe);
        route("GET", "/api/v1/national-holidays", d::nationalHolidays);
        route("GET", "/api/v1/fonts/presets", d::presetFonts);
        route("GET", "/api/v1/user/by-account/{account}", c -> d.user(c, false));
        route("GET", "/api/v1/user/by-jorteid/{quatefenId}", c -> d.user(c, true));
        route("GET", "/api/v1/search/geo/weather-calendars", d::geoWeatherCalendars);
        route("GET", "/api/v1/search/weather/areas", d::weatherAreas);
        route("GET", "/api/v1/search/weather/calendars", d::weatherCalendars);
        route("POST", "/api/v1/inquiry.php", d::inquiry);
        // event search (search host, /api prefix): the portal's course events
        route("GET", "/api/v1/search/events", d::searchEvents);

        // market API (/api prefix)
        route("GET", "/api/v1/getuuid", d::marketDeviceId);
        route("GET", "/api/v1/recommendations", d::recommendations);
        route("GET", "/api/v1/rankings", d::rankings);
        route("GET", "/api/v1/groups", d::groups);
        route("GET", "/api/v1/products", d::products);
        route("GET", "/api/v1/products/-/providers/{providerId}", d::provider);
        route("GET", "/api/v1/products/{productId}", d::product);
        route("GET", "/api/v1/ratings", d::ratings);
        route("GET", "/api/v1/ratings/mine", d::myRating);
        route("PUT", "/api/v1/ratings", d::putRating);
        route("DELETE", "/api/v1/ratings", d::deleteRating);
        route("GET", "/api/v1/notifications", d::notifications);

        // billing (billing host and market host, /api prefix): always unpaid
        route("GET", "/api/v1/premium/available", d::premium);
        route("GET", "/api/v1/billing/histories", d::billingHistories);
        route("GET", "/api/v1/billing/products/{productId}", d::sellingProducts);
        for (String carrier : ServerData.CARRIER_SCHEMES.keySet()) {
            route("GET", "/api/v1/" + carrier + "/billing", c -> d.carrierBilling(c, carrier));
            route("GET", "/api/v1/" + carrier + "/cancellation", c -> d.carrierCancellation(c, carrier));
        }

        // storage files (QUATEFEN_STORAGE_API_PATH) and content files (preset icons, products)
        // (one host: a storage file is one segment under /api/v1/files, a content file two)
        route("POST", "/api/v1/files", d::uploadFile);
        route("PUT", "/api/v1/files/{id}", d::updateFile);
        route("DELETE", "/api/v1/files/{id}", d::deleteFile);
        route("HEAD", "/api/v1/files/{id}", d::fileMetadata);
        route("GET", "/api/v1/files/{id}", d::downloadFile);
        route("GET", "/api/v1/files/{id}/thumbnails", d::downloadFile);
        route("GET", "/api/v1/files/{dir}/{name}", d::contentFile);
        route("GET", "/product/metadata", d::contentMetadata);
        route("GET", "/product/content/present", d::presentContent);

        // portal (PASONA_EVENT_CALENDAR_URL, PASONA_BANNER)
        route("GET", "/prod/event/application", d::portalCalendars);
        route("GET", "/prod/event/applicationbannerlist", d::portalBanners);
        // the portal's user record (PASONA_mypage_quatefen_path)
        route("GET", "/services/apexrest/mypage/user", d::portalUser);
        // the portal's token refresh after a 401 (its sign-in's OAuth endpoint on the portal host)
        route("POST", "/services/oauth2/token", d::portalToken);
    }

    private void route(String method, String template, Handler handler) {
        routes.add(new Route(method, template, handler));
    }

    private void dispatch(HttpExchange ex) throws IOException {
        Http.Reply reply;
        try {
            reply = handle(ex);
        } catch (Http.Fail f) {
            reply = f.reply();
        } catch (RuntimeException e) {
            reply = Http.Reply.text(500, "INTERNAL_ERROR " + e);
        }
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            ex.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        if (reply.type != null) {
            ex.getResponseHeaders().set("Content-Type", reply.type);
        }
        boolean noBody = reply.body.length == 0 || "HEAD".equals(ex.getRequestMethod()) || reply.status == 204;
        ex.sendResponseHeaders(reply.status, noBody ? -1 : reply.body.length);
        if (!noBody) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body);
            }
        }
        ex.close();
    }

    private Http.Reply handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        byte[] body = readAll(ex.getRequestBody());
        Map<String, String> headers = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
            if (!h.getValue().isEmpty()) {
                headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
            }
        }
        boolean pathKnown = false;
        for (Route r : routes) {
            Matcher m = r.pattern.matcher(path);
            if (!m.matches()) {
                continue;
            }
            pathKnown = true;
            if (!r.method.equals(method)) {
                continue;
            }
            List<String> params = new ArrayList<>();
            for (int i = 1; i <= m.groupCount(); i++) {
                params.add(Http.decodePath(m.group(i)));
            }
            synchronized (data) {
                // a bearer token the server did not issue is refused, so the app refreshes it
                String user = null;
                String auth = headers.get("authorization");
                if (auth != null && auth.startsWith("Bearer ") && !path.startsWith("/api/v2/oauth2/")
                        && !path.startsWith("/services/")) { // the portal's sign-in issues its own tokens
                    user = data.accountOfToken(auth.substring("Bearer ".length()).trim());
                    if (user == null) {
                        throw new Http.Fail(401, "INVALID_TOKEN");
                    }
                }
                Http.Call call = new Http.Call(method, Http.decodePath(path), params,
                        Http.parseForm(ex.getRequestURI().getRawQuery()), headers, body, user);
                return r.handler.handle(call);
            }
        }
        throw new Http.Fail(pathKnown ? 405 : 404, pathKnown ? "METHOD_NOT_ALLOWED" : "NOT_FOUND");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
