/*
 * Serves every HTTPS request from a folder tree. start and stop share one static server, and each
 * answer is also added to the shared list that requests() returns. start opens the key store with
 * one fixed password for both the store and its key, so the store must be made with that password.
 * serve drops any port from Host. It answers 404 unless the file is a regular file inside that
 * host's own folder directly under data, and it labels every file it serves as JSON whatever the
 * file holds.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the game's servers, which can't be had: the documents server (agbs.example: privacy,
 * legal notice and terms for com.ixredex.agb.AGBClient), the settings server (settings.example: the
 * AI noise values for util.BackgammonSettings) and the promo server (backgammon-config.example: the
 * configuration and the redeem call of ComputerBildActivity).
 *
 * One HTTPS server on 127.0.0.1:443; the JVM's jdk.net.hosts.file (stubs/server/hosts) points the
 * three names here and javax.net.ssl.trustStore trusts its certificate (stubs/server/make-keystore.sh).
 * A request for https://HOST/PATH is answered with the file data/HOST/PATH, or 404. The one exception
 * is the promo server's redeem path /redeem/CODE (the "redeem-path" of its configuration): every code is
 * answered "INVALID", so nothing is ever unlocked.
 *
 * Settings: stubs.server.keystore (default: javax.net.ssl.trustStore, else target/tls/server.jks),
 * stubs.server.data (default stubs/server/data), stubs.server.port (default 443).
 */
public final class GameServers {

    private static final char[] PASSWORD = "changeit".toCharArray();
    private static HttpsServer server;
    private static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<>());

    private GameServers() {
    }

    /** Starts the server, or keeps the one already running in this JVM. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        final String keyStoreFile = System.getProperty("stubs.server.keystore",
                System.getProperty("javax.net.ssl.trustStore", "target/tls/server.jks"));
        final Path data = Paths.get(System.getProperty("stubs.server.data", "stubs/server/data"))
                .toAbsolutePath().normalize();
        final int port = Integer.getInteger("stubs.server.port", 443);

        final KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, PASSWORD);
        }
        final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        final SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        final HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", exchange -> serve(exchange, data));
        https.start();
        server = https;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The requests served so far, as "HOST PATH", e.g. "agbs.example /api/document/agb/PACKAGE". */
    public static List<String> requests() {
        return REQUESTS;
    }

    private static void serve(final HttpExchange exchange, final Path data) throws IOException {
        final String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        final String path = exchange.getRequestURI().getPath();
        int status = 200;
        byte[] body;
        final boolean redeem = host.equals("backgammon-config.example") && path.startsWith("/redeem/");
        if (redeem) {
            body = "INVALID".getBytes(StandardCharsets.US_ASCII);
        } else {
            final Path root = data.resolve(host).normalize();
            final Path file = root.resolve(path.substring(1)).normalize();
            if (data.equals(root.getParent()) && file.startsWith(root) && Files.isRegularFile(file)) {
                body = Files.readAllBytes(file);
            } else {
                status = 404;
                body = "Not Found".getBytes(StandardCharsets.US_ASCII);
            }
        }
        REQUESTS.add(host + " " + path);
        System.err.println("stand-in server: " + exchange.getRequestMethod() + " https://" + host + path + " -> " + status);
        exchange.getResponseHeaders().set("Content-Type", status == 200 && !redeem
                ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs the stand-in until the process is ended. */
    public static void main(final String[] args) throws Exception {
        start();
        System.err.println("stand-in server on https://127.0.0.1:" + Integer.getInteger("stubs.server.port", 443)
                + " for agbs.example, settings.example, backgammon-config.example");
    }
}
