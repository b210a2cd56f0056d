package com.quatefen.open.api;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A loopback HTTP server for client tests: records each request line and its Authorization
 * header, and answers with the status and body set by the test.
 */
public class RecordingServer {
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    public volatile int status = 200;
    public volatile String body = "";
    private final HttpServer server;
    private static RecordingServer shared;

    /**
     * One server for all client tests of a run: the API endpoints take their host from the server
     * setting when first used, so every test must keep pointing at the same server.
     */
    public static synchronized RecordingServer shared() throws IOException {
        if (shared == null) {
            shared = new RecordingServer();
        }
        shared.requests.clear();
        shared.status = 200;
        shared.body = "";
        return shared;
    }

    public RecordingServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
                    + (auth == null ? "" : " [" + auth + "]"));
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
            exchange.close();
        });
        server.start();
    }

    /** Base URL for the {@code pasonamypage.server} setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
