// Stand-in for the app's remote servers (the event API, Active Passport and Xtify): one HTTPS
// server on the loopback address, port 443, that hands each request to a handler by its Host header.
// The host names resolve here through the copy of stubs/server/hosts that -Djdk.net.hosts.file names, and the certificate
// is trusted through -Djavax.net.ssl.trustStore=stubs/server/keystore.p12 (password changeit).
// The keystore was made with:
// keytool -genkeypair -alias stubserver -keyalg RSA -keysize 2048 -validity 36500 -storetype PKCS12 -keystore stubs/server/keystore.p12 -storepass changeit -keypass changeit -dname "CN=events.example" -ext "SAN=dns:events.example,dns:events-dev.example,dns:events-int.example,dns:events-qa.example,dns:events-stage.example,dns:api-qa.example,dns:mobile-qa.example,dns:api.example,dns:mobile.example,dns:api.xtify.com,dns:sdk.api.xtify.com"
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

    private static final String KEYSTORE = "stubs/server/keystore.p12";
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final int PORT = 443;

    /** System property that makes the server drop every request (JVM-wide, so any class loader sees it). */
    public static final String DOWN = "stubserver.down";

    private static HttpsServer sServer;
    private static EventApiHandler sEvents;

    private StubServer() {
    }

    public static void main(String[] args) throws Exception {
        ensureStarted();
        System.out.println("Stand-in server listening on " + sServer.getAddress());
        Thread.currentThread().join();
    }

    /**
     * Starts the server once per JVM; later calls do nothing.
     */
    public static synchronized void ensureStarted() {
        if (sServer != null) {
            return;
        }
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(KEYSTORE)) {
                keyStore.load(in, PASSWORD);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keyStore, PASSWORD);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keyManagers.getKeyManagers(), null, null);

            final Map<String, HttpHandler> handlers = buildHandlers();
            HttpsServer server = HttpsServer.create(new InetSocketAddress(address(), PORT), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    dispatch(handlers, exchange);
                }
            });
            server.setExecutor(Executors.newFixedThreadPool(8, runnable -> {
                Thread thread = new Thread(runnable, "stub-server");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
            sServer = server;
        } catch (java.net.BindException e) {
            // Already serving: started by the same JVM under another class loader (a test sandbox).
        } catch (Exception e) {
            throw new IllegalStateException("Cannot start the stand-in server on port " + PORT, e);
        }
    }

    /** The loopback address that the hosts file given to this JVM names, else 127.0.0.1. */
    private static InetAddress address() throws IOException {
        String hosts = System.getProperty("jdk.net.hosts.file");
        String first = hosts == null ? "127.0.0.1" : Files.readAllLines(Paths.get(hosts)).stream()
                .filter(line -> line.startsWith("127.")).findFirst().orElse("127.0.0.1").split("\\s+")[0];
        return InetAddress.getByName(first);
    }

    /** The event API's state in this server, for tests; null if another class loader started it. */
    public static EventApiHandler events() {
        return sEvents;
    }

    private static Map<String, HttpHandler> buildHandlers() {
        Map<String, HttpHandler> handlers = new HashMap<>();
        EventApiHandler events = new EventApiHandler();
        sEvents = events;
        for (String host : new String[]{"events.example", "events-dev.example", "events-int.example",
                "events-qa.example", "events-stage.example"}) {
            handlers.put(host, events);
        }
        HttpHandler passport = new PassportHandler();
        for (String host : new String[]{"api-qa.example", "mobile-qa.example", "api.example", "mobile.example"}) {
            handlers.put(host, passport);
        }
        HttpHandler xtify = new XtifyHandler();
        handlers.put("api.xtify.com", xtify);
        handlers.put("sdk.api.xtify.com", xtify);
        return Collections.unmodifiableMap(handlers);
    }

    private static void dispatch(Map<String, HttpHandler> handlers, HttpExchange exchange) throws IOException {
        // While the system property DOWN is "true" (set by a test), every request is dropped
        // unanswered, as by a server that is down.
        if (Boolean.getBoolean(DOWN)) {
            exchange.close();
            return;
        }
        HttpHandler handler = handlers.get(Http.host(exchange));
        try {
            if (handler == null) {
                Http.sendText(exchange, 404, "text/plain; charset=utf-8", "Unknown host " + Http.host(exchange));
            } else {
                handler.handle(exchange);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                Http.sendText(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e));
            } catch (Exception ignored) {
                exchange.close();
            }
        }
    }
}
