/*
 * HTTP server on the loopback interface at a free port. It records each request's method, URI,
 * Ocp-Apim-Subscription-Key header and body, then answers with a fixed status and body once
 * release has been counted down. The constructor publishes the server's address in the
 * translator.url system property and close clears it, so only one instance should be open at a
 * time; close also releases any held requests before stopping.
 */
package com.calnodor.speech.translator;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/** A server on 127.0.0.1 that answers every request with one status and body and records what it got. */
public class RecordingServer implements AutoCloseable {
    public static class Recorded {
        public String method, uri, key, body;
    }

    public final List<Recorded> requests = new CopyOnWriteArrayList<>();
    /** Answers wait for this latch, so a test can keep a request pending. */
    public final CountDownLatch release = new CountDownLatch(1);
    private final HttpServer server;

    /**
     * With held true, every handler blocks in release.await until the test or close counts down.
     * Otherwise the latch is opened before the server starts.
     */
    public RecordingServer(final int status, final String reply, boolean held) throws IOException {
        if (!held) {
            release.countDown();
        }
        // Port 0 lets the system choose a free port, which is read back from getAddress when the
        // URL is published.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            Recorded r = new Recorded();
            r.method = exchange.getRequestMethod();
            r.uri = exchange.getRequestURI().toString();
            r.key = exchange.getRequestHeaders().getFirst("Ocp-Apim-Subscription-Key");
            // The body is read and the request recorded before waiting, so a test can inspect a
            // held request while it is still pending.
            r.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(r);
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the character count, so replies with
            // non-ASCII text are framed correctly.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.setProperty("translator.url", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @Override
    public void close() {
        // Counting down first lets blocked handlers finish; stop(0) then closes the server without
        // a grace period.
        release.countDown();
        server.stop(0);
        System.clearProperty("translator.url");
    }
}
