// Stand-in for the app's HTTP servers: what the replacement server holds (in memory) and the
// answers it builds from it, in the JSON shapes the app's API clients parse.
package replacementserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.ToLongFunction;

import replacementserver.Http.Call;
import replacementserver.Http.Fail;
import replacementserver.Http.Reply;

/**
 * The server's store and its answers. Everything starts empty; what the app posts is kept, and the
 * catalogues the app only reads (market products, holiday / weather / portal calendars, fonts,
 * banners, content files) are filled through the public add and put methods.
 */
public final class ServerData {

    /** carrier path name -> the app scheme its sign-in and billing pages return to */
    static final Map<String, String> CARRIER_SCHEMES = new LinkedHashMap<>();

    static {
        CARRIER_SCHEMES.put("auone", "jopen-au");
        CARRIER_SCHEMES.put("docomo", "jopen-dcm");
        CARRIER_SCHEMES.put("softbank", "jopen-sb");
    }

    /** Owner of the calendars the server publishes itself (holidays, weather, portal). */
    public static final String SYSTEM_ACCOUNT = "system";

    private static final int SEARCH_PAGE = 100;
    private static final Set<String> CALENDAR_SERVER_FIELDS = fields("id", "owner", "creator", "created",
            "lastModified", "lastModifier", "deleted", "permission", "isMine", "isShared", "subscribing", "invited", "referred",
            "canModify", "canDelete", "canCreateEvents", "canManageAcl", "isMain");
    private static final Set<String> EVENT_SERVER_FIELDS = fields("id", "created", "creator", "owner",
            "lastModified", "lastModifier", "deleted", "canModify", "canDelete", "canCreateComments");
    private static final Set<String> CANCELLED_SERVER_FIELDS = fields("id", "recurringEventId", "created",
            "creator", "lastModified", "lastModifier", "deleted");
    private static final Set<String> COMMENT_SERVER_FIELDS = fields("id", "user", "canModify", "canDelete");
    /** product keys that only the server reads (how it groups and sells a product) */
    private static final Set<String> PRODUCT_SERVER_FIELDS = fields("groupId", "groupTitle", "servicePrices",
            "viewType", "categoryName");

    private static final class User {
        String account;
        String authnId;
        String quatefenId;
        String nickname;
        String icon;
    }

    private static final class Cal {
        String id;
        String owner;
        String modifier;
        ObjectNode data;
        boolean main;
        boolean deleted;
        long rev;
        long created;
        long modified;
        final Map<String, ObjectNode> rules = new LinkedHashMap<>();
        /** account-scope rule id -> the invitation that rule sent */
        final Map<String, String> ruleInvites = new HashMap<>();
        /** subscriber -> when subscribed */
        final Map<String, Long> subscribers = new LinkedHashMap<>();
        /** accounts that were sent this calendar in a list: they hear of its loss */
        final Set<String> seenBy = new HashSet<>();
        String holidayLanguage;
        String holidayCountry;
        String weatherArea;
        Double latitude;
        Double longitude;
        boolean portal;
    }

    /** An event, a cancelled occurrence or a comment. */
    private static final class Item {
        String id;
        String calendarId;
        String eventId;
        String creator;
        String modifier;
        ObjectNode data;
        boolean deleted;
        long rev;
        long created;
        long modified;
    }

    private static final class Invite {
        String id;
        String calendarId;
        /** null for a link invitation (its id is the code anyone can accept) */
        String invitee;
        String host;
        String permission;
        String acceptance = "none";
        long answered;
        String message;
        String label;
        boolean deleted;
        long rev;
    }

    private static final class StoredFile {
        String id;
        String owner;
        String name;
        String type;
        String calendarId;
        String eventId;
        Boolean reduceImage;
        byte[] bytes;
        long created;
        long modified;
    }

    private long rev;
    private long seq;

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> accessTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();

    private final Map<String, Cal> calendars = new LinkedHashMap<>();
    private final Map<String, Item> events = new LinkedHashMap<>();
    private final Map<String, Item> cancelledEvents = new LinkedHashMap<>();
    private final Map<String, Item> comments = new LinkedHashMap<>();
    private final Map<String, Invite> invitations = new LinkedHashMap<>();
    private final Set<String> devices = new HashSet<>();
    private final List<ObjectNode> fonts = new ArrayList<>();
    private final List<ObjectNode> weatherAreas = new ArrayList<>();

    private final Map<String, ObjectNode> products = new LinkedHashMap<>();
    /** product id -> rater -> rating */
    private final Map<String, Map<String, ObjectNode>> ratings = new HashMap<>();
    private final Set<String> marketDevices = new HashSet<>();
    /** calendar id -> market notifications */
    private final Map<String, List<ObjectNode>> notifications = new HashMap<>();

    private final Map<String, StoredFile> files = new LinkedHashMap<>();
    /** path under /api/v1/files/ on the content host, e.g. "eventicon/a.png" */
    private final Map<String, StoredFile> contentFiles = new HashMap<>();
    private final Map<String, ObjectNode> contentMetadata = new HashMap<>();
    private final Map<String, StoredFile> contentPackages = new HashMap<>();

    private final List<Map<String, List<String>>> inquiries = new ArrayList<>();
    private final List<ObjectNode> banners = new ArrayList<>();
    private String bannersUpdated = "";
    /** The portal's record of its signed-in user (PASONA_mypage_quatefen_path). */
    private ObjectNode portalUser;
    /** Portal access tokens whose session has ended: the portal answers 401 to them. */
    private final Set<String> expiredPortalTokens = new HashSet<>();

    ServerData() {
    }

    // ------------------------------------------------------------------------------------------
    // seeding and reading back (tests, start-up)
    // ------------------------------------------------------------------------------------------

    /** Forgets everything. */
    public synchronized void reset() {
        users.clear();
        accessTokens.clear();
        refreshTokens.clear();
        codes.clear();
        calendars.clear();
        events.clear();
        cancelledEvents.clear();
        comments.clear();
        invitations.clear();
        devices.clear();
        fonts.clear();
        weatherAreas.clear();
        products.clear();
        ratings.clear();
        marketDevices.clear();
        notifications.clear();
        files.clear();
        contentFiles.clear();
        contentMetadata.clear();
        contentPackages.clear();
        inquiries.clear();
        banners.clear();
        bannersUpdated = "";
        portalUser = null;
        expiredPortalTokens.clear();
    }

    /** Signs the account in: returns an access token for "Authorization: Bearer". */
    public synchronized String issueToken(String account) {
        return tokenResponse(account, "").get("access_token").asText();
    }

    /** A calendar of the account, as POST /v1/calendars makes it; returns its id. */
    public synchronized String addCalendar(String owner, String json) {
        userOf(owner);
        return newCalendar(owner, parse(json), false).id;
    }

    /** An event in a calendar, as POST .../events makes it; returns its id. */
    public synchronized String addEvent(String calendarId, String json) {
        Cal cal = calendar(calendarId);
        return newItem("ev-", events, cal.id, null, cal.owner, parse(json), EVENT_SERVER_FIELDS).id;
    }

    /** A public national-holiday calendar (GET /v1/national-holidays lists it); returns its id. */
    public synchronized String addHolidayCalendar(String language, String country, String json) {
        Cal cal = newPublicCalendar(json);
        cal.holidayLanguage = language;
        cal.holidayCountry = country;
        return cal.id;
    }

    public synchronized void addWeatherArea(String pcid, String name) {
        ObjectNode area = Http.obj();
        area.put("pcid", pcid);
        area.put("name", name);
        weatherAreas.add(area);
    }

    /** A public weather calendar of an area at a place; returns its id. */
    public synchronized String addWeatherCalendar(String pcid, double latitude, double longitude, String json) {
        Cal cal = newPublicCalendar(json);
        cal.weatherArea = pcid;
        cal.latitude = latitude;
        cal.longitude = longitude;
        return cal.id;
    }

    /** A public calendar of the portal's course events (PASONA_EVENT_CALENDAR_URL lists it). */
    public synchronized String addPortalCalendar(String json) {
        Cal cal = newPublicCalendar(json);
        cal.portal = true;
        return cal.id;
    }

    public synchronized void addBanner(String imagePath, String url) {
        ObjectNode b = Http.obj();
        b.put("image_path", imagePath);
        b.put("url", url);
        banners.add(b);
        bannersUpdated = format("yyyy/MM/dd HH:mm:ss", now());
    }

    /**
     * The portal's record of its user, as the app reads it after the portal sign-in: userId,
     * news (personal / important), community, remainingLeaveDays, recommendCount, workingCondition...
     */
    public synchronized void putPortalUser(String json) {
        portalUser = parse(json);
    }

    /** Ends the portal session of an access token (as the portal's session timeout does). */
    public synchronized void expirePortalToken(String accessToken) {
        expiredPortalTokens.add(accessToken);
    }

    /**
     * A market product, in the product-detail shape (productId, productTitle, productContentType,
     * providerId, calendarId, categoryName, ...); the server also reads viewType ("calendar" or
     * "design"), groupId / groupTitle and servicePrices.
     */
    public synchronized void addProduct(String json) {
        ObjectNode p = parse(json);
        if (!p.hasNonNull("productId")) {
            throw new IllegalArgumentException("productId is required");
        }
        products.put(p.get("productId").asText(), p);
    }

    /** A market notification of a product calendar. */
    public synchronized void addNotification(String calendarId, String json) {
        notifications.computeIfAbsent(calendarId, k -> new ArrayList<>()).add(0, parse(json));
    }

    public synchronized void addFont(String json) {
        fonts.add(parse(json));
    }

    /** A file on the content host under /api/v1/files/ (e.g. "eventicon/a.png"). */
    public synchronized void putContentFile(String path, String contentType, byte[] bytes) {
        contentFiles.put(path, storedFile(null, path, contentType, bytes));
    }

    /** A content product: its metadata (GET /product/metadata) and package (GET /product/content/present). */
    public synchronized void addContentProduct(String productId, String metadataJson, String contentType, byte[] bytes) {
        contentMetadata.put(productId, parse(metadataJson));
        contentPackages.put(productId, storedFile(null, productId, contentType, bytes));
    }

    /** The inquiry forms posted so far, oldest first. */
    public synchronized List<Map<String, List<String>>> inquiries() {
        return new ArrayList<>(inquiries);
    }

    // ------------------------------------------------------------------------------------------
    // sign-in
    // ------------------------------------------------------------------------------------------

    String accountOfToken(String token) {
        return accessTokens.get(token);
    }

    /** POST /api/v2/oauth2/token: password, refresh_token and authorization_code grants. */
    Reply token(Call c) {
        Map<String, List<String>> form = c.form();
        String grant = first(form, "grant_type");
        String scope = first(form, "scope");
        String account;
        if ("password".equals(grant)) {
            // any user and password signs in
            account = first(form, "username");
            if (isEmpty(account)) {
                throw new Fail(400, "invalid_request");
            }
        } else if ("refresh_token".equals(grant)) {
            account = refreshTokens.remove(first(form, "refresh_token"));
            if (account == null) {
                throw new Fail(401, "invalid_grant");
            }
        } else if ("authorization_code".equals(grant)) {
            account = codes.remove(first(form, "code"));
            if (account == null) {
                throw new Fail(400, "invalid_grant");
            }
        } else {
            throw new Fail(400, "unsupported_grant_type");
        }
        return Reply.json(tokenResponse(account, scope));
    }

    /** GET /api/v2/oauth2/{carrier}/authorize: signs in at once and returns a code to redirect_uri. */
    Reply authorize(Call c, String carrier) {
        String redirect = c.q("redirect_uri");
        if (isEmpty(redirect)) {
            throw new Fail(400, "invalid_request");
        }
        String account = isEmpty(c.q("login_hint")) ? carrier + ".user" : c.q("login_hint");
        userOf(account);
        String code = "code-" + UUID.randomUUID();
        codes.put(code, account);
        String location = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + Http.encode(code);
        if (!isEmpty(c.q("state"))) {
            location += "&state=" + Http.encode(c.q("state"));
        }
        return Reply.redirect(location);
    }

    /** GET /api/account: the signed-in user's profile. */
    Reply account(Call c) {
        User u = userOf(c.requireUser());
        ObjectNode o = Http.obj();
        o.put("account", u.account);
        o.put("authnId", u.authnId);
        o.put("quatefenId", u.quatefenId);
        o.put("nickname", u.nickname);
        if (u.icon != null) {
            o.put("icon", u.icon);
        }
        return Reply.json(o);
    }

    private ObjectNode tokenResponse(String account, String scope) {
        userOf(account);
        String access = "at-" + UUID.randomUUID();
        String refresh = "rt-" + UUID.randomUUID();
        accessTokens.put(access, account);
        refreshTokens.put(refresh, account);
        ObjectNode o = Http.obj();
        o.put("access_token", access);
        o.put("token_type", "Bearer");
        o.put("expires_in", 3600);
        o.put("refresh_token", refresh);
        o.put("scope", scope == null ? "" : scope);
        return o;
    }

    private User userOf(String account) {
        User u = users.get(account);
        if (u == null) {
            u = new User();
            u.account = account;
            u.authnId = account;
            u.quatefenId = account;
            int at = account.indexOf('@');
            u.nickname = at > 0 ? account.substring(0, at) : account;
            users.put(account, u);
        }
        return u;
    }

    private JsonNode person(String account) {
        if (account == null) {
            return null;
        }
        User u = userOf(account);
        ObjectNode o = Http.obj();
        o.put("account", u.account);
        o.put("authnId", u.authnId);
        o.put("name", u.nickname);
        if (u.icon != null) {
            o.put("avatar", u.icon);
        }
        return o;
    }

    /** GET /api/v1/user/by-account/{account} and /by-jorteid/{id} */
    Reply user(Call c, boolean byQuatefenId) {
        String key = c.p(0);
        for (User u : users.values()) {
            if (key.equals(byQuatefenId ? u.quatefenId : u.account)) {
                return Reply.json(person(u.account));
            }
        }
        throw new Fail(404, "USER_NOT_FOUND");
    }

    // ------------------------------------------------------------------------------------------
    // calendars
    // ------------------------------------------------------------------------------------------

    private Cal newCalendar(String owner, ObjectNode body, boolean main) {
        Cal cal = new Cal();
        cal.id = "cal-" + (++seq);
        cal.owner = owner;
        cal.modifier = owner;
        cal.main = main;
        cal.data = strip(body, CALENDAR_SERVER_FIELDS);
        cal.created = cal.modified = now();
        cal.rev = ++rev;
        calendars.put(cal.id, cal);
        return cal;
    }

    private Cal newPublicCalendar(String json) {
        ObjectNode body = parse(json);
        body.put("isOpen", true);
        return newCalendar(SYSTEM_ACCOUNT, body, false);
    }

    private Cal calendar(String id) {
        Cal cal = calendars.get(id);
        if (cal == null || cal.deleted) {
            throw new Fail(404, "NOT_FOUND");
        }
        return cal;
    }

    private boolean isPublic(Cal cal) {
        if (cal.data.path("isOpen").asBoolean(false)) {
            return true;
        }
        for (ObjectNode rule : cal.rules.values()) {
            if ("public".equals(rule.path("scope").path("type").asText())) {
                return true;
            }
        }
        return false;
    }

    /** The rule that gives the account a share it has accepted, or null. */
    private ObjectNode acceptedRule(Cal cal, String account) {
        if (account == null) {
            return null;
        }
        for (ObjectNode rule : cal.rules.values()) {
            JsonNode scope = rule.path("scope");
            if ("account".equals(scope.path("type").asText()) && account.equals(scope.path("value").asText())) {
                Invite inv = invitations.get(cal.ruleInvites.get(rule.get("id").asText()));
                if (inv != null && !inv.deleted && "sharing".equals(inv.acceptance)) {
                    return rule;
                }
            }
        }
        return null;
    }

    /** owner, manager, writer or reader; null for no access. */
    private String permission(Cal cal, String account) {
        if (account != null && account.equals(cal.owner)) {
            return "owner";
        }
        ObjectNode rule = acceptedRule(cal, account);
        if (rule != null) {
            return rule.path("permission").asText("reader");
        }
        return isPublic(cal) ? "reader" : null;
    }

    private static boolean canWrite(String permission) {
        return "owner".equals(permission) || "manager".equals(permission) || "writer".equals(permission);
    }

    private static boolean canManage(String permission) {
        return "owner".equals(permission) || "manager".equals(permission);
    }

    /** Listed for the account: its own, shared with it (accepted) or subscribed. */
    private boolean listedFor(Cal cal, String account) {
        return !cal.deleted && (account.equals(cal.owner) || acceptedRule(cal, account) != null
                || cal.subscribers.containsKey(account));
    }

    private Cal readable(Call c) {
        Cal cal = calendar(c.p(0));
        if (permission(cal, c.user) == null) {
            throw new Fail(403, "FORBIDDEN");
        }
        return cal;
    }

    private Cal writable(Call c) {
        Cal cal = calendar(c.p(0));
        if (!canWrite(permission(cal, c.requireUser()))) {
            throw new Fail(403, "FORBIDDEN");
        }
        return cal;
    }

    private Cal managed(Call c) {
        Cal cal = calendar(c.p(0));
        if (!canManage(permission(cal, c.requireUser()))) {
            throw new Fail(403, "FORBIDDEN");
        }
        return cal;
    }

    private void touch(Cal cal, String account) {
        cal.rev = ++rev;
        cal.modified = now();
        if (account != null) {
            cal.modifier = account;
        }
    }

    private ObjectNode calendarView(Cal cal, String account) {
        ObjectNode v = cal.data.deepCopy();
        String perm = permission(cal, account);
        boolean shared = false;
        for (String inviteId : cal.ruleInvites.values()) {
            Invite inv = invitations.get(inviteId);
            shared |= inv != null && !inv.deleted && "sharing".equals(inv.acceptance);
        }
        v.put("id", cal.id);
        v.set("owner", person(cal.owner));
        v.set("creator", person(cal.owner));
        v.put("created", cal.created);
        v.put("lastModified", cal.modified);
        v.set("lastModifier", person(cal.modifier));
        v.put("deleted", false);
        v.put("isMain", cal.main);
        v.put("isOpen", isPublic(cal));
        v.put("permission", perm == null ? "none" : perm);
        v.put("isMine", "owner".equals(perm));
        v.put("isShared", shared);
        v.put("subscribing", account != null && cal.subscribers.containsKey(account));
        // when the calendar came to the user: made, accepted or subscribed
        ObjectNode rule = acceptedRule(cal, account);
        Invite invite = rule == null ? null : invitations.get(cal.ruleInvites.get(rule.get("id").asText()));
        v.put("invited", invite != null);
        v.put("referred", invite != null ? invite.answered
                : account != null && cal.subscribers.containsKey(account) ? cal.subscribers.get(account) : cal.created);
        v.put("canModify", canManage(perm));
        v.put("canDelete", "owner".equals(perm));
        v.put("canCreateEvents", canWrite(perm));
        v.put("canManageAcl", canManage(perm));
        return v;
    }

    /** POST /api/v1/calendars[?main=true]: a second main calendar answers 409 with the first. */
    Reply createCalendar(Call c) {
        String user = c.requireUser();
        ObjectNode body = c.json();
        boolean main = "true".equals(c.q("main"));
        if (main) {
            for (Cal cal : calendars.values()) {
                if (cal.main && !cal.deleted && user.equals(cal.owner)) {
                    throw new Fail(409, calendarView(cal, user));
                }
            }
        }
        return Reply.json(calendarView(newCalendar(user, body, main), user));
    }

    Reply getCalendar(Call c) {
        return Reply.json(calendarView(readable(c), c.user));
    }

    Reply updateCalendar(Call c) {
        Cal cal = managed(c);
        cal.data = strip(c.json(), CALENDAR_SERVER_FIELDS);
        touch(cal, c.user);
        return Reply.json(calendarView(cal, c.user));
    }

    Reply deleteCalendar(Call c) {
        Cal cal = calendar(c.p(0));
        if (!"owner".equals(permission(cal, c.requireUser()))) {
            throw new Fail(403, "FORBIDDEN");
        }
        cal.deleted = true;
        touch(cal, c.user);
        for (Invite inv : invitations.values()) {
            if (inv.calendarId.equals(cal.id)) {
                inv.rev = ++rev;
            }
        }
        return Reply.empty(204);
    }

    /** GET /api/v1/calendars: the user's calendars; with a sync token, what changed since. */
    Reply listCalendars(Call c) {
        String user = c.requireUser();
        return syncPage(c, calendars.values(), cal -> cal.rev, cal -> {
            if (!listedFor(cal, user)) {
                return null;
            }
            cal.seenBy.add(user);
            return calendarView(cal, user);
        }, cal -> {
            if (!cal.seenBy.contains(user)) {
                return null;
            }
            ObjectNode gone = Http.obj();
            gone.put("id", cal.id);
            if (cal.deleted) {
                gone.put("deleted", true);
            } else {
                gone.put("permission", "none");
            }
            return gone;
        });
    }

    /** PUT /api/v1/calendars/{cid}/icon-image (cover-image, background-image): kept as a storage file. */
    Reply putCalendarImage(Call c, String styleKey) {
        Cal cal = managed(c);
        StoredFile f = storedFile(cal.owner, styleKey, c.header("content-type"), c.body);
        files.put(f.id, f);
        child(child(cal.data, "extension"), "style").put(styleKey, fileUrl(c, f.id));
        touch(cal, c.user);
        return Reply.json(calendarView(cal, c.user));
    }

    // ------------------------------------------------------------------------------------------
    // acl and invitations
    // ------------------------------------------------------------------------------------------

    private ObjectNode ruleView(ObjectNode rule) {
        ObjectNode v = rule.deepCopy();
        JsonNode scope = rule.path("scope");
        if ("account".equals(scope.path("type").asText())) {
            v.set("person", person(scope.path("value").asText()));
        }
        return v;
    }

    Reply listAcl(Call c) {
        Cal cal = calendar(c.p(0));
        if (permission(cal, c.requireUser()) == null) {
            throw new Fail(403, "FORBIDDEN");
        }
        ArrayNode list = Http.arr();
        for (ObjectNode rule : cal.rules.values()) {
            list.add(ruleView(rule));
        }
        return Reply.json(list);
    }

    /** PUT /api/v1/calendars/{cid}/acl: adds or changes a rule; an account rule invites that account. */
    Reply putAcl(Call c) {
        Cal cal = managed(c);
        ObjectNode body = c.json();
        String type = body.path("scope").path("type").asText("");
        String value = body.path("scope").path("value").asText("");
        String permission = body.path("permission").asText("");
        if (type.isEmpty() || permission.isEmpty() || ("account".equals(type) && value.isEmpty())) {
            throw new Fail(400, "INVALID_ACL");
        }
        if ("account".equals(type) && value.equals(cal.owner)) {
            throw new Fail(400, "OWNER_ACL");
        }
        ObjectNode rule = body.hasNonNull("id") ? cal.rules.get(body.get("id").asText()) : null;
        if (rule == null) {
            for (ObjectNode r : cal.rules.values()) {
                if (type.equals(r.path("scope").path("type").asText()) && value.equals(r.path("scope").path("value").asText())) {
                    rule = r;
                }
            }
        }
        if (rule == null) {
            rule = Http.obj();
            rule.put("id", "acl-" + (++seq));
            cal.rules.put(rule.get("id").asText(), rule);
            if ("account".equals(type)) {
                Invite inv = newInvite(cal, value, c.user, permission, body.path("label").asText(null), body.path("message").asText(null));
                cal.ruleInvites.put(rule.get("id").asText(), inv.id);
            }
        }
        ObjectNode scope = child(rule, "scope");
        scope.put("type", type);
        scope.put("value", value);
        rule.put("permission", permission);
        copyText(body, rule, "label");
        copyText(body, rule, "message");
        Invite inv = invitations.get(cal.ruleInvites.get(rule.get("id").asText()));
        if (inv != null && !permission.equals(inv.permission)) {
            inv.permission = permission;
            inv.rev = ++rev;
        }
        touch(cal, c.user);
        return Reply.json(ruleView(rule));
    }

    Reply deleteAcl(Call c) {
        Cal cal = managed(c);
        ObjectNode rule = cal.rules.remove(c.p(1));
        if (rule == null) {
            throw new Fail(404, "NOT_FOUND");
        }
        Invite inv = invitations.get(cal.ruleInvites.remove(c.p(1)));
        if (inv != null) {
            inv.deleted = true;
            inv.rev = ++rev;
        }
        touch(cal, c.user);
        return Reply.empty(204);
    }

    private Invite newInvite(Cal cal, String invitee, String host, String permission, String label, String message) {
        Invite inv = new Invite();
        inv.id = invitee == null ? "code-" + UUID.randomUUID().toString().replace("-", "").substring(0, 16) : "inv-" + (++seq);
        inv.calendarId = cal.id;
        inv.invitee = invitee;
        inv.host = host;
        inv.permission = permission;
        inv.label = label;
        inv.message = message;
        inv.rev = ++rev;
        invitations.put(inv.id, inv);
        if (invitee != null) {
            userOf(invitee);
        }
        return inv;
    }

    /** POST /api/v1/calendars/{cid}/invitations: a link invitation; answers its code as text. */
    Reply createInvitation(Call c) {
        Cal cal = managed(c);
        ObjectNode body = c.json();
        Invite inv = newInvite(cal, null, c.user, body.path("permission").asText("reader"),
                body.path("label").asText(null), body.path("message").asText(null));
        return Reply.text(200, inv.id);
    }

    private ObjectNode inviteView(Invite inv) {
        Cal cal = calendars.get(inv.calendarId);
        ObjectNode calendar = cal.data.deepCopy();
        calendar.put("id", cal.id);
        calendar.set("owner", person(cal.owner));
        ObjectNode v = Http.obj();
        v.put("id", inv.id);
        v.set("calendar", calendar);
        v.put("permission", inv.permission);
        v.set("host", person(inv.host));
        v.put("acceptance", inv.acceptance);
        if (inv.message != null) {
            v.put("message", inv.message);
        }
        v.put("token", inv.id);
        v.put("deleted", false);
        return v;
    }

    /** GET /api/v1/invitations: the invitations sent to the user. */
    Reply listInvitations(Call c) {
        String user = c.requireUser();
        List<Invite> mine = new ArrayList<>();
        for (Invite inv : invitations.values()) {
            if (user.equals(inv.invitee)) {
                mine.add(inv);
            }
        }
        return syncPage(c, mine, inv -> inv.rev, inv -> inv.deleted || calendars.get(inv.calendarId).deleted ? null : inviteView(inv), inv -> {
            ObjectNode gone = Http.obj();
            gone.put("id", inv.id);
            gone.put("deleted", true);
            return gone;
        });
    }

    /** PUT /api/v1/invitations/-/{id}/acceptances with "accept" or "refuse" as plain text. */
    Reply respondInvitation(Call c) {
        String user = c.requireUser();
        String answer = c.text().trim();
        if (!"accept".equals(answer) && !"refuse".equals(answer)) {
            throw new Fail(400, "INVALID_ACCEPTANCE");
        }
        Invite inv = invitations.get(c.p(0));
        Cal cal = inv == null || inv.deleted ? null : calendars.get(inv.calendarId);
        if (cal == null || cal.deleted) {
            throw new Fail(404, "NOT_FOUND");
        }
        if (inv.invitee == null) {
            // a link: accepting makes the user a member with the link's permission
            if ("accept".equals(answer) && !user.equals(cal.owner)) {
                String ruleId = null;
                for (ObjectNode r : cal.rules.values()) {
                    if ("account".equals(r.path("scope").path("type").asText()) && user.equals(r.path("scope").path("value").asText())) {
                        ruleId = r.get("id").asText();
                    }
                }
                if (ruleId == null) {
                    ObjectNode rule = Http.obj();
                    ruleId = "acl-" + (++seq);
                    rule.put("id", ruleId);
                    child(rule, "scope").put("type", "account").put("value", user);
                    rule.put("permission", inv.permission);
                    if (inv.label != null) {
                        rule.put("label", inv.label);
                    }
                    cal.rules.put(ruleId, rule);
                    cal.ruleInvites.put(ruleId, newInvite(cal, user, inv.host, inv.permission, inv.label, inv.message).id);
                }
                Invite member = invitations.get(cal.ruleInvites.get(ruleId));
                member.acceptance = "sharing";
                member.answered = now();
                member.rev = ++rev;
                touch(cal, null);
            }
        } else if (user.equals(inv.invitee)) {
            inv.acceptance = "accept".equals(answer) ? "sharing" : "refused";
            inv.answered = now();
            inv.rev = ++rev;
            touch(cal, null);
        } else {
            throw new Fail(404, "NOT_FOUND");
        }
        return Reply.empty(204);
    }

    /** POST /api/v1/devices: a device id, as text. */
    Reply registerDevice(Call c) {
        String id = "dev-" + UUID.randomUUID();
        devices.add(id);
        return Reply.text(200, id);
    }

    /** DELETE /api/v1/devices/{id}: the device is let go (done after a sign-in). */
    Reply deleteDevice(Call c) {
        devices.remove(c.p(0));
        return Reply.empty(204);
    }

    /** PUT /api/v1/subscriptions/calendars/{cid}: 201 when newly subscribed. */
    Reply subscribe(Call c) {
        String user = c.requireUser();
        Cal cal = calendar(c.p(0));
        if (!isPublic(cal)) {
            throw new Fail(403, "FORBIDDEN");
        }
        if (cal.subscribers.containsKey(user)) {
            return Reply.empty(200);
        }
        cal.subscribers.put(user, now());
        touch(cal, null);
        return Reply.empty(201);
    }

    Reply unsubscribe(Call c) {
        String user = c.requireUser();
        Cal cal = calendar(c.p(0));
        if (cal.subscribers.remove(user) == null) {
            throw new Fail(404, "NOT_SUBSCRIBED");
        }
        touch(cal, null);
        return Reply.empty(204);
    }

    // ------------------------------------------------------------------------------------------
    // events, cancelled events, comments
    // ------------------------------------------------------------------------------------------

    private Item newItem(String prefix, Map<String, Item> into, String calendarId, String eventId, String creator,
                         ObjectNode body, Set<String> serverFields) {
        Item item = new Item();
        item.id = prefix + (++seq);
        item.calendarId = calendarId;
        item.eventId = eventId;
        item.creator = creator;
        item.modifier = creator;
        item.data = strip(body, serverFields);
        item.created = item.modified = now();
        item.rev = ++rev;
        into.put(item.id, item);
        return item;
    }

    private Item item(Map<String, Item> from, String id, String calendarId, String eventId) {
        Item item = from.get(id);
        if (item == null || item.deleted || !item.calendarId.equals(calendarId)
                || (eventId != null && !eventId.equals(item.eventId))) {
            throw new Fail(404, "NOT_FOUND");
        }
        return item;
    }

    private void change(Item item, ObjectNode body, Set<String> serverFields, String account) {
        if (body != null) {
            item.data = strip(body, serverFields);
        } else {
            item.deleted = true;
        }
        item.modifier = account;
        item.modified = now();
        item.rev = ++rev;
    }

    private ObjectNode eventView(Item ev, String account) {
        Cal cal = calendars.get(ev.calendarId);
        String perm = permission(cal, account);
        ObjectNode v = ev.data.deepCopy();
        v.put("id", ev.id);
        v.put("created", ev.created);
        v.set("creator", person(ev.creator));
        v.set("owner", person(cal.owner));
        v.put("lastModified", ev.modified);
        v.set("lastModifier", person(ev.modifier));
        v.put("deleted", false);
        v.put("canModify", canWrite(perm));
        v.put("canDelete", canWrite(perm));
        v.put("canCreateComments", account != null && perm != null);
        return v;
    }

    private static ObjectNode tombstone(String id) {
        ObjectNode gone = Http.obj();
        gone.put("id", id);
        gone.put("deleted", true);
        return gone;
    }

    Reply createEvent(Call c) {
        Cal cal = writable(c);
        return Reply.json(eventView(newItem("ev-", events, cal.id, null, c.user, c.json(), EVENT_SERVER_FIELDS), c.user));
    }

    Reply getEvent(Call c) {
        Cal cal = readable(c);
        return Reply.json(eventView(item(events, c.p(1), cal.id, null), c.user));
    }

    Reply updateEvent(Call c) {
        Cal cal = writable(c);
        Item ev = item(events, c.p(1), cal.id, null);
        change(ev, c.json(), EVENT_SERVER_FIELDS, c.user);
        return Reply.json(eventView(ev, c.user));
    }

    Reply deleteEvent(Call c) {
        Cal cal = writable(c);
        change(item(events, c.p(1), cal.id, null), null, null, c.user);
        return Reply.empty(204);
    }

    /** GET /api/v1/calendars/{cid}/events: its events; with a sync token, what changed since. */
    Reply listEvents(Call c) {
        Cal cal = readable(c);
        return syncPage(c, itemsOf(events, cal.id, null), ev -> ev.rev,
                ev -> ev.deleted ? null : eventView(ev, c.user), ev -> tombstone(ev.id));
    }

    private ObjectNode cancelledView(Item o) {
        ObjectNode v = o.data.deepCopy();
        v.put("id", o.id);
        v.put("recurringEventId", o.eventId);
        v.put("created", o.created);
        v.set("creator", person(o.creator));
        v.put("lastModified", o.modified);
        v.set("lastModifier", person(o.modifier));
        v.put("deleted", false);
        return v;
    }

    Reply createCancelledEvent(Call c) {
        Cal cal = writable(c);
        Item ev = item(events, c.p(1), cal.id, null);
        return Reply.json(cancelledView(newItem("co-", cancelledEvents, cal.id, ev.id, c.user, c.json(), CANCELLED_SERVER_FIELDS)));
    }

    Reply deleteCancelledEvent(Call c) {
        Cal cal = writable(c);
        change(item(cancelledEvents, c.p(2), cal.id, c.p(1)), null, null, c.user);
        return Reply.empty(204);
    }

    Reply listCancelledEvents(Call c) {
        Cal cal = readable(c);
        return syncPage(c, itemsOf(cancelledEvents, cal.id, null), o -> o.rev,
                o -> o.deleted ? null : cancelledView(o), o -> tombstone(o.id));
    }

    private ObjectNode commentView(Item m, String account) {
        Cal cal = calendars.get(m.calendarId);
        ObjectNode v = m.data.deepCopy();
        v.put("id", m.id);
        v.set("user", person(m.creator));
        if (!v.hasNonNull("date")) {
            ObjectNode date = v.putObject("date");
            date.put("datetime", format("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", m.created));
            date.put("timezone", "UTC");
        }
        v.put("canModify", m.creator.equals(account));
        v.put("canDelete", m.creator.equals(account) || cal.owner.equals(account));
        return v;
    }

    Reply createComment(Call c) {
        String user = c.requireUser();
        Cal cal = readable(c);
        Item ev = item(events, c.p(1), cal.id, null);
        return Reply.json(commentView(newItem("cm-", comments, cal.id, ev.id, user, c.json(), COMMENT_SERVER_FIELDS), user));
    }

    Reply listComments(Call c) {
        Cal cal = readable(c);
        Item ev = item(events, c.p(1), cal.id, null);
        List<ObjectNode> list = new ArrayList<>();
        for (Item m : itemsOf(comments, cal.id, ev.id)) {
            if (!m.deleted) {
                list.add(commentView(m, c.user));
            }
        }
        return offsetPage(c, list, 500);
    }

    Reply updateComment(Call c) {
        String user = c.requireUser();
        Cal cal = readable(c);
        Item m = item(comments, c.p(2), cal.id, c.p(1));
        if (!m.creator.equals(user)) {
            throw new Fail(403, "FORBIDDEN");
        }
        change(m, c.json(), COMMENT_SERVER_FIELDS, user);
        return Reply.json(commentView(m, user));
    }

    Reply deleteComment(Call c) {
        String user = c.requireUser();
        Cal cal = readable(c);
        Item m = item(comments, c.p(2), cal.id, c.p(1));
        if (!m.creator.equals(user) && !cal.owner.equals(user)) {
            throw new Fail(403, "FORBIDDEN");
        }
        change(m, null, null, user);
        return Reply.empty(204);
    }

    private static List<Item> itemsOf(Map<String, Item> from, String calendarId, String eventId) {
        List<Item> list = new ArrayList<>();
        for (Item item : from.values()) {
            if (item.calendarId.equals(calendarId) && (eventId == null || eventId.equals(item.eventId))) {
                list.add(item);
            }
        }
        return list;
    }

    // ------------------------------------------------------------------------------------------
    // holidays, fonts, weather, search, inquiry
    // ------------------------------------------------------------------------------------------

    /** GET /api/v1/national-holidays: the holiday calendars held, as a plain list. */
    Reply nationalHolidays(Call c) {
        ArrayNode list = Http.arr();
        for (Cal cal : calendars.values()) {
            if (cal.holidayLanguage != null && !cal.deleted) {
                ObjectNode meta = list.addObject();
                meta.put("calendarId", cal.id);
                meta.put("calendarName", cal.data.path("name").asText(null));
                meta.put("language", cal.holidayLanguage);
                meta.put("country", cal.holidayCountry);
            }
        }
        return Reply.json(list);
    }

    Reply presetFonts(Call c) {
        return offsetPage(c, fonts, 500);
    }

    Reply weatherAreas(Call c) {
        return offsetPage(c, weatherAreas, 500);
    }

    /** GET /api/v1/search/weather/calendars?pcid: the weather calendars of an area, nearest first. */
    Reply weatherCalendars(Call c) {
        return offsetPage(c, weatherCalendarList(c, c.q("pcid")), 500);
    }

    /** GET /api/v1/search/geo/weather-calendars: the weather calendars nearest the place first. */
    Reply geoWeatherCalendars(Call c) {
        return offsetPage(c, weatherCalendarList(c, null), 500);
    }

    private List<ObjectNode> weatherCalendarList(Call c, String pcid) {
        Double lat = c.qDouble("latitude");
        Double lon = c.qDouble("longitude");
        List<Cal> found = new ArrayList<>();
        for (Cal cal : calendars.values()) {
            if (cal.weatherArea != null && !cal.deleted && (isEmpty(pcid) || pcid.equals(cal.weatherArea))) {
                found.add(cal);
            }
        }
        if (lat != null && lon != null) {
            found.sort(Comparator.comparingDouble(cal -> Math.hypot(cal.latitude - lat, cal.longitude - lon)));
        }
        List<ObjectNode> list = new ArrayList<>();
        for (Cal cal : found) {
            list.add(calendarView(cal, c.user));
        }
        return list;
    }

    /** GET /api/v1/search/events?calendarIds=..&tags=..: events of readable calendars, by tag. */
    Reply searchEvents(Call c) {
        List<String> tags = c.qs("tags");
        List<ObjectNode> found = new ArrayList<>();
        for (String calendarId : new LinkedHashSet<>(c.qs("calendarIds"))) {
            Cal cal = calendars.get(calendarId);
            if (cal == null || cal.deleted || permission(cal, c.user) == null) {
                continue;
            }
            for (Item ev : itemsOf(events, cal.id, null)) {
                if (!ev.deleted && (tags.isEmpty() || hasAnyTag(ev.data, tags))) {
                    ObjectNode v = eventView(ev, c.user);
                    v.put("calendarId", cal.id);
                    found.add(v);
                }
            }
        }
        found.sort(Comparator.comparing((ObjectNode v) -> v.path("begin").path("datetime").asText(v.path("begin").path("date").asText(""))));
        int offset = parseOffset(c.q("nextPageToken"));
        ObjectNode page = Http.obj();
        page.set("items", Http.arr().addAll(found.subList(Math.min(offset, found.size()), Math.min(offset + SEARCH_PAGE, found.size()))));
        if (offset + SEARCH_PAGE < found.size()) {
            page.put("nextPageToken", String.valueOf(offset + SEARCH_PAGE));
        }
        return Reply.json(page);
    }

    private static boolean hasAnyTag(ObjectNode event, List<String> tags) {
        for (String key : new String[]{"tags", "hashTags"}) {
            for (JsonNode t : event.path(key)) {
                if (tags.contains(t.asText())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** POST /api/v1/inquiry.php (form): kept; answers status "success". */
    Reply inquiry(Call c) {
        Map<String, List<String>> form = c.form();
        inquiries.add(form);
        ObjectNode o = Http.obj();
        o.put("inquiry_id", "inq-" + inquiries.size());
        o.put("status", "success");
        o.put("message", "");
        return Reply.json(o);
    }

    // ------------------------------------------------------------------------------------------
    // market
    // ------------------------------------------------------------------------------------------

    Reply marketDeviceId(Call c) {
        String id = "md-" + UUID.randomUUID();
        marketDevices.add(id);
        ObjectNode o = Http.obj();
        o.putObject("response").put("deviceId", id);
        return Reply.json(o);
    }

    private static String category(ObjectNode p) {
        if (p.hasNonNull("viewType")) {
            return p.get("viewType").asText();
        }
        return p.hasNonNull("calendarId") && !p.get("calendarId").asText().isEmpty() ? "calendar" : "design";
    }

    /** Products of a view type ("top" and "all" take every one) and content type, newest first. */
    private List<ObjectNode> productList(String viewType, String contentType) {
        List<ObjectNode> list = new ArrayList<>();
        for (ObjectNode p : products.values()) {
            boolean typeOk = isEmpty(viewType) || "top".equals(viewType) || "all".equals(viewType) || viewType.equals(category(p));
            boolean contentOk = isEmpty(contentType) || contentType.equals(p.path("productContentType").asText());
            if (typeOk && contentOk) {
                list.add(p);
            }
        }
        list.sort(Comparator.comparing((ObjectNode p) -> p.path("releaseDate").asText("")).reversed());
        return list;
    }

    private Float averageRating(String productId) {
        Map<String, ObjectNode> r = ratings.get(productId);
        if (r == null || r.isEmpty()) {
            return null;
        }
        float sum = 0;
        for (ObjectNode v : r.values()) {
            sum += v.path("rating").asInt();
        }
        return sum / r.size();
    }

    private static final String[] LIST_FIELDS = {"productId", "productTitle", "productIcon", "releaseDate", "cid",
            "subscriptionCnt", "providerId", "providerName", "copyright", "billinginfo", "providerIcon",
            "productContentType", "premiumFlg", "newFlg", "expirationDate", "calendarId"};

    private ObjectNode listValue(ObjectNode p) {
        ObjectNode v = Http.obj();
        for (String f : LIST_FIELDS) {
            if (p.has(f)) {
                v.set(f, p.get(f));
            }
        }
        Float rating = averageRating(p.path("productId").asText());
        if (rating != null) {
            v.put("rating", rating);
        }
        return v;
    }

    private ObjectNode marketPage(Call c, List<ObjectNode> items, String key, int defaultLimit) {
        int offset = parseOffset(c.q("nextPageParm"));
        int limit = Math.max(1, c.qInt("limit", defaultLimit));
        ObjectNode page = Http.obj();
        page.set(key, Http.arr().addAll(items.subList(Math.min(offset, items.size()), Math.min(offset + limit, items.size()))));
        page.putArray("banners");
        boolean more = offset + limit < items.size();
        page.put("nextPage", more);
        if (more) {
            page.put("nextPageParm", String.valueOf(offset + limit));
        }
        return page;
    }

    /** GET /api/v1/recommendations?viewType: the products of the view type. */
    Reply recommendations(Call c) {
        ArrayNode list = Http.arr();
        for (ObjectNode p : productList(c.q("viewType"), null)) {
            ObjectNode v = listValue(p);
            ObjectNode r = list.addObject();
            r.set("recommendationId", p.get("productId"));
            r.set("recommendationTitle", p.get("productTitle"));
            r.set("iconImage", p.get("productIcon"));
            if (p.path("productImg").size() > 0) {
                r.set("bannerImage", p.path("productImg").get(0));
            }
            r.set("itemCount", p.get("subscriptionCnt"));
            r.set("rating", v.get("rating"));
            r.set("itemUpdate", p.get("releaseDate"));
            for (String f : new String[]{"price", "providerId", "providerName", "providerIcon", "productContentType",
                    "premiumFlg", "newFlg", "cid", "calendarId"}) {
                r.set(f, p.get(f));
            }
            r.putObject("action").put("type", "item").set("value", p.get("productId"));
            r.remove(nullFields(r));
        }
        ObjectNode o = Http.obj();
        o.putArray("banners");
        o.set("recommendations", list);
        return Reply.json(o);
    }

    /** GET /api/v1/rankings: by subscriptions, then rating. */
    Reply rankings(Call c) {
        List<ObjectNode> list = new ArrayList<>();
        for (ObjectNode p : productList(c.q("viewType"), c.q("productContentType"))) {
            list.add(listValue(p));
        }
        list.sort(Comparator.comparingInt((ObjectNode v) -> v.path("subscriptionCnt").asInt())
                .thenComparingDouble(v -> v.path("rating").asDouble()).reversed());
        return Reply.json(marketPage(c, list, "rank", 20));
    }

    /** GET /api/v1/groups[?groupId]: the groups, or the products of one group. */
    Reply groups(Call c) {
        String groupId = c.q("groupId");
        ArrayNode list = Http.arr();
        Set<String> done = new HashSet<>();
        for (ObjectNode p : productList(null, null)) {
            String g = p.path("groupId").asText(null);
            if (g == null || (groupId != null && !groupId.equals(g)) || (groupId == null && !done.add(g))) {
                continue;
            }
            ObjectNode v = list.addObject();
            if (groupId == null) {
                v.put("groupsId", g);
                v.put("groupsTitle", p.path("groupTitle").asText(g));
                v.put("itemCount", countGroup(g));
                v.putObject("action").put("type", "group").put("value", g);
            } else {
                v.put("groupsId", g);
                v.set("groupsTitle", p.get("productTitle"));
                v.set("iconImage", p.get("productIcon"));
                for (String f : new String[]{"providerId", "providerName", "providerIcon", "price", "calendarId",
                        "productContentType", "premiumFlg", "newFlg"}) {
                    v.set(f, p.get(f));
                }
                v.set("itemUpdate", p.get("releaseDate"));
                v.set("rating", listValue(p).get("rating"));
                v.putObject("action").put("type", "item").set("value", p.get("productId"));
                v.remove(nullFields(v));
            }
        }
        ObjectNode o = Http.obj();
        o.putArray("banners");
        o.set("groups", list);
        return Reply.json(o);
    }

    private int countGroup(String groupId) {
        int n = 0;
        for (ObjectNode p : products.values()) {
            n += groupId.equals(p.path("groupId").asText(null)) ? 1 : 0;
        }
        return n;
    }

    /** GET /api/v1/products: search by view type, content type and words; order 2 = oldest first. */
    Reply products(Call c) {
        List<ObjectNode> found = new ArrayList<>();
        Set<String> categories = new LinkedHashSet<>();
        for (ObjectNode p : productList(c.q("searchType"), c.q("productContentType"))) {
            String text = (p.path("productTitle").asText("") + " " + p.path("productDescription").asText("") + " "
                    + p.path("categoryName").toString()).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String w : c.qs("searchWord")) {
                all &= text.contains(w.toLowerCase(Locale.ROOT));
            }
            if (all) {
                found.add(listValue(p));
                for (JsonNode cat : p.path("categoryName")) {
                    categories.add(cat.asText());
                }
            }
        }
        if ("2".equals(c.q("order"))) {
            java.util.Collections.reverse(found);
        }
        ObjectNode page = marketPage(c, found, "search", 20);
        ArrayNode cats = page.putArray("categoryName");
        for (String cat : categories) {
            cats.add(cat);
        }
        return Reply.json(page);
    }

    private ObjectNode product(String productId) {
        ObjectNode p = products.get(productId);
        if (p == null) {
            throw new Fail(404, "NOT_FOUND");
        }
        return p;
    }

    /** GET /api/v1/products/{id}: the detail, with its rating counts. */
    Reply product(Call c) {
        ObjectNode p = product(c.p(0));
        ObjectNode detail = strip(p, PRODUCT_SERVER_FIELDS);
        Map<String, ObjectNode> r = ratings.getOrDefault(c.p(0), new HashMap<>());
        if (!r.isEmpty()) {
            ObjectNode rating = detail.putObject("rating");
            String[] names = {"One", "Two", "Three", "Four", "Five"};
            float sum = 0;
            for (int star = 1; star <= 5; star++) {
                int n = 0;
                for (ObjectNode v : r.values()) {
                    n += v.path("rating").asInt() == star ? 1 : 0;
                }
                rating.put("rate" + names[star - 1] + "Cnt", (float) n);
                rating.put("rate" + names[star - 1] + "Total", (float) n * star);
                sum += n * star;
            }
            rating.put("rateCnt", (float) r.size());
            rating.put("rateTotal", sum / r.size());
            rating.put("rateValue", sum / r.size());
        }
        if (!detail.has("allowRating")) {
            detail.put("allowRating", true);
        }
        ObjectNode o = Http.obj();
        o.set("productDetail", detail);
        o.set("categoryName", p.has("categoryName") ? p.get("categoryName") : Http.arr());
        return Reply.json(o);
    }

    /** GET /api/v1/products/-/providers/{providerId}: the provider's other products. */
    Reply provider(Call c) {
        String except = c.q("productId");
        int limit = c.qInt("limit", Integer.MAX_VALUE);
        ArrayNode list = Http.arr();
        for (ObjectNode p : productList(null, null)) {
            if (list.size() < limit && c.p(0).equals(p.path("providerId").asText()) && !p.path("productId").asText().equals(except)) {
                ObjectNode v = list.addObject();
                for (String f : new String[]{"productId", "productTitle", "productIcon", "productContentType"}) {
                    v.set(f, p.get(f));
                }
                v.set("rating", listValue(p).get("rating"));
                v.remove(nullFields(v));
            }
        }
        ObjectNode o = Http.obj();
        o.set("providers", list);
        return Reply.json(o);
    }

    /** The one who rates: the signed-in account, else the market device. */
    private static String rater(Call c) {
        if (c.user != null) {
            return c.user;
        }
        if (isEmpty(c.q("deviceId"))) {
            throw new Fail(400, "NO_DEVICE");
        }
        return "device:" + c.q("deviceId");
    }

    private static String requiredProductId(Call c) {
        if (isEmpty(c.q("productId"))) {
            throw new Fail(400, "NO_PRODUCT");
        }
        return c.q("productId");
    }

    Reply ratings(Call c) {
        List<ObjectNode> list = new ArrayList<>(ratings.getOrDefault(requiredProductId(c), new HashMap<>()).values());
        list.sort(Comparator.comparing((ObjectNode v) -> v.path("updateDate").asText("")).reversed());
        return Reply.json(marketPage(c, list, "ratings", 20));
    }

    Reply myRating(Call c) {
        ObjectNode mine = ratings.getOrDefault(requiredProductId(c), new HashMap<>()).get(rater(c));
        return Reply.json(mine == null ? Http.obj() : mine);
    }

    /** PUT /api/v1/ratings?productId with {rating 1-5, comment}. */
    Reply putRating(Call c) {
        String productId = requiredProductId(c);
        product(productId);
        ObjectNode body = c.json();
        int stars = body.path("rating").asInt(0);
        if (stars < 1 || stars > 5) {
            throw new Fail(400, "INVALID_RATING");
        }
        ObjectNode v = Http.obj();
        v.put("rating", stars);
        if (body.hasNonNull("comment")) {
            v.put("comment", body.get("comment").asText());
        }
        v.put("nickname", c.user != null ? userOf(c.user).nickname : "guest");
        v.put("updateDate", format("yyyy/MM/dd HH:mm:ss", now()));
        ratings.computeIfAbsent(productId, k -> new LinkedHashMap<>()).put(rater(c), v);
        return Reply.empty(204);
    }

    Reply deleteRating(Call c) {
        Map<String, ObjectNode> r = ratings.get(requiredProductId(c));
        if (r == null || r.remove(rater(c)) == null) {
            throw new Fail(404, "NOT_FOUND");
        }
        return Reply.empty(204);
    }

    /** GET /api/v1/notifications?calendarId: the notifications of a product calendar. */
    Reply notifications(Call c) {
        List<ObjectNode> list = notifications.getOrDefault(c.q("calendarId"), new ArrayList<>());
        ObjectNode page = marketPage(c, list, "notification", 20);
        page.remove("banners");
        return Reply.json(page);
    }

    // ------------------------------------------------------------------------------------------
    // billing: nothing is ever paid
    // ------------------------------------------------------------------------------------------

    /** GET /api/v1/premium/available: never "VERIFIED". */
    Reply premium(Call c) {
        return Reply.text(200, "NOT_VERIFIED");
    }

    /** GET /api/v1/billing/histories: no purchase is ever made here, so no orders. */
    Reply billingHistories(Call c) {
        ObjectNode page = Http.obj();
        page.putArray("items");
        return Reply.json(page);
    }

    /** GET /api/v1/billing/products/{productId}: the services that sell it (product's servicePrices). */
    Reply sellingProducts(Call c) {
        ObjectNode p = product(c.p(0));
        ObjectNode o = Http.obj();
        o.set("items", p.has("servicePrices") ? p.get("servicePrices") : Http.arr());
        return Reply.json(o);
    }

    /** The carrier's billing page: returns to the app at once, unpaid. */
    Reply carrierBilling(Call c, String carrier) {
        String back = isEmpty(c.q("resultUri")) ? CARRIER_SCHEMES.get(carrier) + "://cb-billing" : c.q("resultUri");
        return Reply.redirect(back + (back.contains("?") ? "&" : "?") + "result=ng&errorCode=UNPAID");
    }

    /** The carrier's cancellation page: there is no paid order to cancel. */
    Reply carrierCancellation(Call c, String carrier) {
        String back = isEmpty(c.q("resultUri")) ? CARRIER_SCHEMES.get(carrier) + "://cb-cancel" : c.q("resultUri");
        return Reply.redirect(back + (back.contains("?") ? "&" : "?") + "result=ng&errorCode=NO_ORDER");
    }

    // ------------------------------------------------------------------------------------------
    // storage and content files
    // ------------------------------------------------------------------------------------------

    private StoredFile storedFile(String owner, String name, String type, byte[] bytes) {
        StoredFile f = new StoredFile();
        f.id = "f-" + UUID.randomUUID().toString().replace("-", "");
        f.owner = owner;
        f.name = name;
        f.type = type;
        f.bytes = bytes;
        f.created = f.modified = now();
        return f;
    }

    private static String fileUrl(Call c, String id) {
        return "http://" + c.header("host") + "/api/v1/files/" + id;
    }

    private ObjectNode metadata(StoredFile f) {
        ObjectNode o = Http.obj();
        o.put("id", f.id);
        o.put("name", f.name);
        if (f.type != null) {
            o.put("contentType", f.type);
        }
        o.put("size", (long) f.bytes.length);
        o.put("etag", Integer.toHexString(Arrays.hashCode(f.bytes)));
        o.put("created", f.created);
        o.put("lastModified", f.modified);
        if (f.reduceImage != null) {
            o.put("reduceImage", f.reduceImage);
        }
        ArrayNode tags = o.putArray("tags");
        if (f.calendarId != null) {
            tags.add("calendar:" + f.calendarId);
        }
        if (f.eventId != null) {
            tags.add("event:" + f.eventId);
        }
        return o;
    }

    private void fill(StoredFile f, Call c) {
        if (isEmpty(c.q("name"))) {
            throw new Fail(400, "NO_NAME");
        }
        f.name = c.q("name");
        f.calendarId = c.q("calendarId");
        f.eventId = c.q("eventId");
        f.reduceImage = c.q("thumbnail") == null ? null : Boolean.valueOf(c.q("thumbnail"));
    }

    private StoredFile file(Call c) {
        StoredFile f = files.get(c.p(0));
        if (f == null) {
            throw new Fail(404, "NOT_FOUND");
        }
        return f;
    }

    private StoredFile ownFile(Call c) {
        String user = c.requireUser();
        StoredFile f = file(c);
        if (!user.equals(f.owner)) {
            throw new Fail(403, "FORBIDDEN");
        }
        return f;
    }

    /** POST /api/v1/files?name[&calendarId][&eventId][&thumbnail]: the body is the file. */
    Reply uploadFile(Call c) {
        StoredFile f = storedFile(c.requireUser(), null, c.header("content-type"), c.body);
        fill(f, c);
        files.put(f.id, f);
        return Reply.json(metadata(f));
    }

    Reply updateFile(Call c) {
        StoredFile f = ownFile(c);
        fill(f, c);
        f.bytes = c.body;
        f.type = c.header("content-type");
        f.modified = now();
        return Reply.json(metadata(f));
    }

    Reply deleteFile(Call c) {
        files.remove(ownFile(c).id);
        return Reply.empty(204);
    }

    /** HEAD /api/v1/files/{id}: the metadata in the FileMetadata header, URL-encoded JSON. */
    Reply fileMetadata(Call c) {
        return Reply.empty(200).header("FileMetadata", Http.encode(metadata(file(c)).toString()));
    }

    Reply downloadFile(Call c) {
        StoredFile f = file(c);
        return Reply.bytes(f.type, f.bytes);
    }

    /** GET /api/v1/files/{dir}/{name} on the content host, e.g. the preset event icons (eventicon/). */
    Reply contentFile(Call c) {
        StoredFile f = contentFiles.get(c.p(0) + "/" + c.p(1));
        if (f == null) {
            throw new Fail(404, "NOT_FOUND");
        }
        return Reply.bytes(f.type, f.bytes);
    }

    Reply contentMetadata(Call c) {
        ObjectNode meta = contentMetadata.get(c.q("productid"));
        if (meta == null) {
            throw new Fail(404, "NOT_FOUND");
        }
        return Reply.json(meta);
    }

    Reply presentContent(Call c) {
        StoredFile f = contentPackages.get(c.q("productid"));
        if (f == null) {
            throw new Fail(404, "NOT_FOUND");
        }
        return Reply.bytes(f.type, f.bytes);
    }

    // ------------------------------------------------------------------------------------------
    // portal
    // ------------------------------------------------------------------------------------------

    /** PASONA_EVENT_CALENDAR_URL: {"calendars": [{calendarId, name}]} */
    Reply portalCalendars(Call c) {
        ObjectNode o = Http.obj();
        ArrayNode list = o.putArray("calendars");
        for (Cal cal : calendars.values()) {
            if (cal.portal && !cal.deleted) {
                list.addObject().put("calendarId", cal.id).put("name", cal.data.path("name").asText(""));
            }
        }
        return Reply.json(o);
    }

    /** PASONA_mypage_quatefen_path: the signed-in portal user's record (Bearer token of the portal sign-in). */
    Reply portalUser(Call c) {
        String auth = c.header("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")
                || expiredPortalTokens.contains(auth.substring("Bearer ".length()).trim())) {
            throw new Fail(401, "INVALID_SESSION_ID");
        }
        if (portalUser == null) {
            throw new Fail(404, "NOT_FOUND");
        }
        return Reply.json(portalUser);
    }

    /**
     * POST /services/oauth2/token: the portal's refresh_token grant. The portal's sign-in is a
     * stand-in that issues its own tokens, so any refresh token of it is good (and stays good);
     * the answer is a new session id as long as the portal's.
     */
    Reply portalToken(Call c) {
        Map<String, List<String>> form = c.form();
        if (!"refresh_token".equals(first(form, "grant_type"))) {
            throw new Fail(400, "unsupported_grant_type");
        }
        if (isEmpty(first(form, "client_id"))) {
            throw new Fail(400, "invalid_client_id");
        }
        if (isEmpty(first(form, "refresh_token"))) {
            throw new Fail(400, "invalid_grant");
        }
        ObjectNode o = Http.obj();
        o.put("access_token", "sid-" + UUID.randomUUID() + UUID.randomUUID() + UUID.randomUUID());
        return Reply.json(o);
    }

    /** PASONA_BANNER: {"version", "update_date", "banners": [{image_path, url}]} */
    Reply portalBanners(Call c) {
        ObjectNode o = Http.obj();
        o.put("version", String.valueOf(banners.size()));
        o.put("update_date", bannersUpdated);
        o.putArray("banners").addAll(banners);
        return Reply.json(o);
    }

    // ------------------------------------------------------------------------------------------
    // lists
    // ------------------------------------------------------------------------------------------

    /**
     * A list page of {"items", "nextSyncToken", "nextPageToken"}. Without a sync token: what the
     * view gives; with one: what changed since, where the gone view tells of what is no longer
     * there. The page token carries the sync base, the snapshot and the offset.
     */
    private <T> Reply syncPage(Call c, Collection<T> all, ToLongFunction<T> revOf,
                               Function<T, ObjectNode> view, Function<T, ObjectNode> gone) {
        long base;
        long snapshot;
        int offset;
        try {
            String pageToken = c.q("nextPageToken");
            if (!isEmpty(pageToken)) {
                String[] p = pageToken.split(":");
                base = Long.parseLong(p[0]);
                snapshot = Long.parseLong(p[1]);
                offset = Integer.parseInt(p[2]);
            } else {
                String syncToken = c.q("nextSyncToken");
                base = isEmpty(syncToken) ? -1 : Long.parseLong(syncToken);
                snapshot = rev;
                offset = 0;
            }
        } catch (RuntimeException e) {
            throw new Fail(400, "INVALID_TOKEN_PARAMETER");
        }
        int limit = Math.max(1, c.qInt("limit", 500));
        List<T> window = new ArrayList<>();
        for (T t : all) {
            long r = revOf.applyAsLong(t);
            if (r > base && r <= snapshot) {
                window.add(t);
            }
        }
        window.sort(Comparator.comparingLong(revOf));
        List<ObjectNode> items = new ArrayList<>();
        for (T t : window) {
            ObjectNode v = view.apply(t);
            if (v == null && base >= 0) {
                v = gone.apply(t);
            }
            if (v != null) {
                items.add(v);
            }
        }
        ObjectNode page = Http.obj();
        page.set("items", Http.arr().addAll(items.subList(Math.min(offset, items.size()), Math.min(offset + limit, items.size()))));
        page.put("nextSyncToken", String.valueOf(snapshot));
        if (offset + limit < items.size()) {
            page.put("nextPageToken", base + ":" + snapshot + ":" + (offset + limit));
        }
        return Reply.json(page);
    }

    /** A list page of {"items", "nextPageToken"} over a fixed list. */
    private Reply offsetPage(Call c, List<ObjectNode> items, int defaultLimit) {
        int offset = parseOffset(c.q("nextPageToken"));
        int limit = Math.max(1, c.qInt("limit", defaultLimit));
        ObjectNode page = Http.obj();
        page.set("items", Http.arr().addAll(items.subList(Math.min(offset, items.size()), Math.min(offset + limit, items.size()))));
        if (offset + limit < items.size()) {
            page.put("nextPageToken", String.valueOf(offset + limit));
        }
        return Reply.json(page);
    }

    // ------------------------------------------------------------------------------------------
    // helpers
    // ------------------------------------------------------------------------------------------

    private static Set<String> fields(String... names) {
        return new HashSet<>(Arrays.asList(names));
    }

    private static ObjectNode strip(ObjectNode body, Set<String> serverFields) {
        ObjectNode copy = body.deepCopy();
        copy.remove(serverFields);
        return copy;
    }

    /** The object under the key, made when missing. */
    private static ObjectNode child(ObjectNode parent, String key) {
        JsonNode node = parent.get(key);
        if (node instanceof ObjectNode) {
            return (ObjectNode) node;
        }
        return parent.putObject(key);
    }

    private static List<String> nullFields(ObjectNode o) {
        List<String> names = new ArrayList<>();
        o.properties().forEach(e -> {
            if (e.getValue() == null || e.getValue().isNull()) {
                names.add(e.getKey());
            }
        });
        return names;
    }

    private static void copyText(ObjectNode from, ObjectNode to, String key) {
        if (from.hasNonNull(key)) {
            to.put(key, from.get(key).asText());
        }
    }

    private static ObjectNode parse(String json) {
        try {
            JsonNode node = Http.JSON.readTree(json);
            if (node == null || !node.isObject()) {
                throw new IllegalArgumentException("not a JSON object: " + json);
            }
            return (ObjectNode) node;
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static int parseOffset(String token) {
        try {
            return isEmpty(token) ? 0 : Math.max(0, Integer.parseInt(token));
        } catch (NumberFormatException e) {
            throw new Fail(400, "INVALID_PAGE");
        }
    }

    private static String first(Map<String, List<String>> form, String key) {
        List<String> v = form.get(key);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    private static String format(String pattern, long time) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(time));
    }
}
