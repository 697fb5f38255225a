/*
 * Stand-in for the HTTPS servers the app fetches from: the package catalogue (catalog.example),
 * GitHub (github.com, api/codeload/raw hosts, smart-HTTP info/refs, archives, README files), the
 * GitHub proxies, CurseForge, the loader version db and the game version history. It serves the
 * files of a folder, nothing else.
 *
 * It listens on 127.0.0.1:443 inside the test JVM. The build writes target/tls/ (a certificate
 * for every host the app names, a truststore and a hosts file) and surefire's argLine points
 * jdk.net.hosts.file and javax.net.ssl.trustStore there, so the app's own clients reach it
 * unchanged. The server key is read from server.p12 next to that truststore.
 *
 * Mapping (GET, HEAD and POST, whose body is not read; the host name is not part of it):
 * https://any-host/a/b?q is answered from root/a/b?q (a file whose name holds the literal "?" and
 * query) when that file exists, else from root/a/b with the query ignored; anything else (absent,
 * a folder, "..") is a 404. Other methods get 405. Each answer carries Content-Length. A path given
 * to handle() is answered by its handler instead; start() puts back the app store's purchase and
 * delivery handlers (PlayStoreStandIn).
 *
 * Tests: start(root) (in @Before/@BeforeClass), stop() in @After/@AfterClass. When another JVM holds the port, start() waits for it (up to 2 minutes).
 */
package org.zenlavel.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class HttpsStandIn {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static HttpsServer server;
    private static volatile File root;
    private static final Map<String, HttpHandler> handlers = new ConcurrentHashMap<>();

    private HttpsStandIn() {}

    public static synchronized void start(File folder) throws Exception {
        root = folder;
        handlers.clear();
        PlayStoreStandIn.register();
        if (server != null) return;
        HttpsServer s = bind(System.currentTimeMillis() + 120_000);
        s.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        s.createContext("/", HttpsStandIn::serve);
        s.start();
        server = s;
    }

    /** Answers every request to path (without query) with handler. */
    public static void handle(String path, HttpHandler handler) {
        handlers.put(path, handler);
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private static HttpsServer bind(long deadline) throws Exception {
        while (true) {
            try {
                return HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            } catch (BindException e) {
                if (System.currentTimeMillis() > deadline) throw e;
                Thread.sleep(200);
            }
        }
    }

    // The JDK's TLS stack fails its set-up while Conscrypt is the first provider (as under
    // Robolectric): build the context with Conscrypt set aside, then put it back.
    private static SSLContext sslContext() throws Exception {
        File trust = new File(System.getProperty("javax.net.ssl.trustStore", "target/tls/truststore.p12"));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(trust.getParentFile(), "server.p12"))) {
            keys.load(in, PASSWORD);
        }
        Provider[] providers = Security.getProviders();
        Provider first = providers[0];
        boolean moved = first.getName().equals("Conscrypt");
        if (moved) Security.removeProvider(first.getName());
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(keys, PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(kmf.getKeyManagers(), null, null);
            context.createSSLEngine();
            return context;
        } finally {
            if (moved) Security.insertProviderAt(first, 1);
        }
    }

    private static void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            String method = exchange.getRequestMethod();
            HttpHandler handler = handlers.get(exchange.getRequestURI().getPath());
            if (handler != null) {
                handler.handle(exchange);
                return;
            }
            if (!method.equals("GET") && !method.equals("HEAD") && !method.equals("POST")) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            File file = query == null ? null : new File(root, path + "?" + query);
            if (file == null || !file.isFile()) file = new File(root, path);
            if (path.contains("..") || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            String type = URLConnection.guessContentTypeFromName(file.getName());
            exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
            if (method.equals("HEAD")) {
                exchange.getResponseHeaders().set("Content-Length", Long.toString(file.length()));
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            exchange.sendResponseHeaders(200, file.length() == 0 ? -1 : file.length());
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
        }
    }
}
