/*
 * Each test creates one TestServer, which binds to a free loopback port and sets the system
 * properties fik.marketplace.url and fik.webhook.url to its own paths. Tests then register answers
 * with serve, build catalogue JSON with app, poll background work with waitFor, and close the
 * server afterwards.
 */
package cz.jalrato.fikupdater;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

// The catalogue and webhook server of a test, on this machine: answers each path as served, 404 otherwise, and keeps the bodies POSTed to it
class TestServer implements AutoCloseable {
    /**
     * Answers are keyed by path without the query string; tests may change them while the server
     * thread reads them, hence concurrent maps.
     */
    private final Map<String, Integer> statuses = new ConcurrentHashMap<>();
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    /**
     * Bodies of all POSTs in arrival order, decoded as UTF-8; the server thread appends while the
     * test thread reads.
     */
    final List<String> posts = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    TestServer() throws IOException {
        // Port 0 lets the system choose a free port, which url reads back; backlog 0 means the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestMethod().equals("POST")) {
                // A POST is recorded whatever its path, then answered like any other request.
                posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            }
            final String path = exchange.getRequestURI().getPath();
            final byte[] body = bodies.getOrDefault(path, new byte[0]);
            // An unserved path gets 404 with an empty body; -1 tells HttpServer that no body
            // follows, since 0 would mean a chunked body.
            exchange.sendResponseHeaders(statuses.getOrDefault(path, 404), body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The webhook answers 200 by default, so tests that ignore it still see success.
        serve("/hook", 200, "");
        // Set after start, so the URLs carry the port actually bound.
        System.setProperty("fik.marketplace.url", url("/marketplace.json"));
        System.setProperty("fik.webhook.url", url("/hook"));
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void serve(String path, int status, String body) {
        serve(path, status, body.getBytes(StandardCharsets.UTF_8));
    }

    void serve(String path, int status, byte[] body) {
        statuses.put(path, status);
        bodies.put(path, body);
    }

    // A catalogue entry; extra is more JSON members, each with a leading comma
    String app(String name, String packageName, int version, String extra) {
        // version_name is the version plus ".0", and apk_url and image point at /name.apk and
        // /name.png here; e.g. app("Pos", "com.example.pos", 5, "") gives version_name "5.0" and
        // an apk_url ending in /Pos.apk.
        return String.format("{\"name\":\"%s\",\"package_name\":\"%s\",\"version\":%d,\"version_name\":\"%d.0\",\"company\":\"Jalrato\","
                + "\"apk_url\":\"%s\",\"image\":\"%s\"%s}", name, packageName, version, version, url("/" + name + ".apk"), url("/" + name + ".png"), extra);
    }

    // Runs the main looper and lets the app's background threads work until the condition holds
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 300 rounds, each advancing the main looper by 50 ms and sleeping 50 ms of real
        // time for background threads: about 15 s of each before giving up.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // Checks once more so that a timeout fails the test instead of returning quietly.
        assertTrue(condition.getAsBoolean());
    }

    @Override
    public void close() {
        // Delay 0 stops at once without waiting for open exchanges to finish.
        server.stop(0);
    }
}
