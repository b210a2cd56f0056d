package com.quatefen.open.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import replacementserver.ReplacementServer;

/**
 * A loopback front for client tests: records each request line and its Authorization header and
 * passes the request on to the replacement server, unless the test has set a status or body to
 * answer with instead (to try refusals the replacement server never gives).
 */
public class RecordingServer {
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** When set, answered instead of forwarding (status 200 when only the body is set). */
    public volatile Integer status;
    public volatile String body;
    private final HttpServer server;
    private final ReplacementServer backend;
    private static RecordingServer shared;

    /**
     * One server for all client tests of a run: the API endpoints take their host from the server
     * setting when first used, so every test must keep pointing at the same server. Each call
     * clears the record and the overrides.
     */
    public static synchronized RecordingServer shared() throws IOException {
        if (shared == null) {
            shared = new RecordingServer();
        }
        shared.requests.clear();
        shared.status = null;
        shared.body = null;
        return shared;
    }

    private RecordingServer() throws IOException {
        backend = ReplacementServer.start(0);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
                        + (auth == null ? "" : " [" + auth + "]"));
                Integer st = status;
                String b = body;
                if (st != null || b != null) {
                    answer(exchange, st == null ? 200 : st, b == null ? new byte[0] : b.getBytes(StandardCharsets.UTF_8));
                } else {
                    forward(exchange);
                }
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    /** The replacement server behind this front: seed it or read back what the app posted. */
    public ReplacementServer backend() {
        return backend;
    }

    private static void answer(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        boolean noBody = bytes.length == 0 || "HEAD".equals(exchange.getRequestMethod()) || status == 204;
        exchange.sendResponseHeaders(status, noBody ? -1 : bytes.length);
        if (!noBody) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
    }

    private void forward(HttpExchange exchange) throws IOException {
        URL url = new URL(backend.baseUrl() + exchange.getRequestURI().toString());
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod(exchange.getRequestMethod());
        for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
            String name = h.getKey();
            if (!name.equalsIgnoreCase("Host") && !name.equalsIgnoreCase("Content-Length")) {
                for (String v : h.getValue()) {
                    c.addRequestProperty(name, v);
                }
            }
        }
        byte[] in = readAll(exchange.getRequestBody());
        if (in.length > 0) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(in);
            }
        }
        int status = c.getResponseCode();
        for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
            String name = h.getKey();
            if (name != null && !name.equalsIgnoreCase("Transfer-encoding") && !name.equalsIgnoreCase("Content-length")) {
                exchange.getResponseHeaders().put(name, h.getValue());
            }
        }
        InputStream stream = status >= 400 ? c.getErrorStream() : c.getInputStream();
        answer(exchange, status, stream == null ? new byte[0] : readAll(stream));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** Base URL for the {@code pasonamypage.server} setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}
