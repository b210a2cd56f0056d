// Stand-in for the app's HTTP servers: the request and reply plumbing of the replacement server.
package replacementserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One request as the handlers see it, one reply, and the failure that becomes an error reply. */
final class Http {
    static final ObjectMapper JSON = new ObjectMapper();

    private Http() {
    }

    static ObjectNode obj() {
        return JSON.createObjectNode();
    }

    static ArrayNode arr() {
        return JSON.createArrayNode();
    }

    static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A path or path segment: %XX decoded, '+' kept. */
    static String decodePath(String s) {
        return decode(s.replace("+", "%2B"));
    }

    /** key=value&key=value, each key may repeat. */
    static Map<String, List<String>> parseForm(String raw) {
        Map<String, List<String>> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            map.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
        return map;
    }

    /** A request: method, path parameters, query, headers, body, and the signed-in account. */
    static final class Call {
        final String method;
        final String path;
        final List<String> params;
        final Map<String, List<String>> query;
        final Map<String, String> headers;
        final byte[] body;
        /** account of the bearer token, or null for an anonymous request */
        final String user;

        Call(String method, String path, List<String> params, Map<String, List<String>> query,
             Map<String, String> headers, byte[] body, String user) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.query = query;
            this.headers = headers;
            this.body = body;
            this.user = user;
        }

        String p(int i) {
            return params.get(i);
        }

        String q(String key) {
            List<String> v = query.get(key);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        List<String> qs(String key) {
            List<String> v = query.get(key);
            return v == null ? Collections.<String>emptyList() : v;
        }

        int qInt(String key, int def) {
            String v = q(key);
            try {
                return v == null || v.isEmpty() ? def : Integer.parseInt(v);
            } catch (NumberFormatException e) {
                throw new Fail(400, "INVALID_PARAMETER");
            }
        }

        Double qDouble(String key) {
            String v = q(key);
            try {
                return v == null || v.isEmpty() ? null : Double.valueOf(v);
            } catch (NumberFormatException e) {
                throw new Fail(400, "INVALID_PARAMETER");
            }
        }

        String header(String name) {
            return headers.get(name.toLowerCase());
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        ObjectNode json() {
            try {
                JsonNode node = body.length == 0 ? null : JSON.readTree(body);
                if (node == null || !node.isObject()) {
                    throw new Fail(400, "INVALID_JSON");
                }
                return (ObjectNode) node;
            } catch (IOException e) {
                throw new Fail(400, "INVALID_JSON");
            }
        }

        Map<String, List<String>> form() {
            return parseForm(text());
        }

        /** The signed-in account; an anonymous request fails with 401. */
        String requireUser() {
            if (user == null) {
                throw new Fail(401, "UNAUTHORIZED");
            }
            return user;
        }
    }

    /** A reply: status, content type, body and extra headers. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(JsonNode node) {
            try {
                return new Reply(200, "application/json; charset=utf-8", JSON.writeValueAsBytes(node));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        static Reply json(int status, JsonNode node) {
            Reply ok = json(node);
            return new Reply(status, ok.type, ok.body);
        }

        static Reply text(int status, String text) {
            return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        static Reply empty(int status) {
            return new Reply(status, null, new byte[0]);
        }

        static Reply bytes(String type, byte[] body) {
            return new Reply(200, type == null ? "application/octet-stream" : type, body);
        }

        static Reply redirect(String location) {
            Reply r = empty(302);
            r.headers.put("Location", location);
            return r;
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    /** Thrown by a handler: answered with the status and the code as plain text. */
    static final class Fail extends RuntimeException {
        final int status;
        final JsonNode body;

        Fail(int status, String code) {
            super(code);
            this.status = status;
            this.body = null;
        }

        /** A failure whose reply carries a JSON body (e.g. 409 with the existing resource). */
        Fail(int status, JsonNode body) {
            super(String.valueOf(status));
            this.status = status;
            this.body = body;
        }

        Reply reply() {
            return body != null ? Reply.json(status, body) : Reply.text(status, getMessage());
        }
    }
}
