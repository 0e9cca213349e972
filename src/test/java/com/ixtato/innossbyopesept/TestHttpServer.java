/*
 * Serves fixed responses on the loopback address from the JDK's HttpServer, with one handler on
 * "/" covering every path. serve() fills the content-type and body maps that the handler reads on
 * the server's own threads, which is why both maps are concurrent. url() reports the port actually
 * bound, so tests that pass 0 still get working URLs. close() stops the server at once.
 */
package com.ixtato.innossbyopesept;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The tests' web server on this machine's loopback: serves fixed bodies by path, 404 otherwise.
 * Port 0 takes a free port; the track arrays name http://localhost:18917/ (PORT).
 */
public final class TestHttpServer implements AutoCloseable {
    public static final int PORT = 18917;

    private final HttpServer server;
    private final Map<String, String> types = new ConcurrentHashMap<>();
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();

    public TestHttpServer(int port) throws IOException {
        // Bound to the loopback address only; a backlog of 0 lets the system choose the queue
        // length.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            // getPath drops any query string, so "/7.html?x" would still find "/7.html".
            String path = exchange.getRequestURI().getPath();
            byte[] body = bodies.get(path);
            if (body == null) {
                // A length of -1 sends a 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", types.get(path));
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            // Closing the exchange ends every response, including the 404 with no stream opened.
            exchange.close();
        });
        server.start();
    }

    public TestHttpServer serve(String path, String contentType, byte[] body) {
        // Serving a path again replaces its body and type, which lets a test swap the page while
        // the server runs.
        types.put(path, contentType);
        bodies.put(path, body);
        return this;
    }

    public TestHttpServer serve(String path, String contentType, String body) {
        return serve(path, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    public String url(String path) {
        // Uses the bound port rather than the requested one, so port 0 yields the port chosen by
        // the system.
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // A delay of 0 stops without waiting for exchanges still in progress.
        server.stop(0);
    }
}
