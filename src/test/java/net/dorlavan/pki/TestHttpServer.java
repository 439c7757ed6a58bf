/*
 * Serves byte documents keyed by URL path from an HTTP server on a loopback ephemeral port. Tests
 * publish bodies, may protect a path with a basic authentication user and password, and read back
 * per-path hit counts and client ports. The handler checks credentials first, then whether a body
 * exists, answering 401, 404 or 200.
 */
package net.dorlavan.pki;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpServer;

/**
 * Test helper: an HTTP server on 127.0.0.1 and an ephemeral port serving published documents,
 * optionally behind HTTP basic authentication.
 */
public final class TestHttpServer implements AutoCloseable {
    /**
     * Shared by all instances, so each URL from newUrl is distinct within the JVM run.
     */
    private static final AtomicInteger COUNTER = new AtomicInteger();

    private final HttpServer m_server;
    private final Map<String, byte[]> m_documents = new ConcurrentHashMap<>();
    private final Map<String, String> m_credentials = new ConcurrentHashMap<>();
    public final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    /** The client port of the last request for each path: one port for several paths means one reused connection. */
    public final Map<String, Integer> clientPorts = new ConcurrentHashMap<>();

    public TestHttpServer() throws Exception {
        // Port 0 lets the system choose a free port; address() and newUrl report it.
        m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        m_server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            // Counting and port recording happen before the credential check, so rejected requests
            // are counted too.
            hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            clientPorts.put(path, exchange.getRemoteAddress().getPort());
            final String credentials = m_credentials.get(path);
            final String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            final byte[] body = m_documents.get(path);
            // A path with credentials needs the exact header "Basic " plus the stored Base64
            // value, checked before the body lookup, so an unpublished protected path answers 401,
            // not 404.
            if (credentials != null && !("Basic " + credentials).equals(authorization)) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"test\"");
                exchange.sendResponseHeaders(401, -1);
            } else if (body == null) {
                // A length of -1 sends the status with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        m_server.start();
    }

    /** A URL of this server that no test has used yet (the CRL cache is keyed by URL). */
    public String newUrl(final String p_name) {
        // With the counter at 2, newUrl("root.crl") gives a URL with the path /3/root.crl on this
        // server's host and port.
        return "http://127.0.0.1:" + m_server.getAddress().getPort() + "/" + COUNTER.incrementAndGet() + "/" + p_name;
    }

    public InetSocketAddress address() {
        return m_server.getAddress();
    }

    public void publish(final String p_url, final byte[] p_body) {
        // Only the path is kept, matching the key the handler looks up.
        m_documents.put(java.net.URI.create(p_url).getPath(), p_body);
    }

    public void protect(final String p_url, final String p_user, final String p_password) {
        m_credentials.put(java.net.URI.create(p_url).getPath(),
                Base64.getEncoder().encodeToString((p_user + ":" + p_password).getBytes()));
    }

    @Override
    public void close() {
        // A delay of 0 stops the server at once.
        m_server.stop(0);
    }
}
