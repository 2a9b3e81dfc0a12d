// Stand-in for the game's servers (sign-in, billing, upgrade, config, ...), which can't be had: one
// small HTTPS server on this machine. The code's absolute https URLs on *.example hosts reach it
// through settings only: the JVM hosts file and the trust store the build makes (pom.xml, net.props).
package local.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class LocalServer {
    private static HttpsServer server;

    private LocalServer() {
    }

    /**
     * Starts the server on 127.0.0.1:443 (or -Dlocal.server.ip) with the build's certificate (-Dhttps.keystore). Inside
     * Robolectric call it after the sandbox is set up, so that the server's TLS runs on the same
     * provider as the client's.
     */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("https.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(System.getProperty("local.server.ip", "127.0.0.1"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                echo(exchange);
            }
        });
        server.start();
        GameServer.install();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Serves a path (and all below it) with the given handler. */
    public static synchronized void handle(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    /** Answers with what the request carried: "METHOD host path?query" and the body on the next line. */
    static void echo(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String text = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host") + " "
                + exchange.getRequestURI().getPath() + (query == null ? "" : "?" + query) + "\n"
                + new String(readBody(exchange), StandardCharsets.UTF_8);
        int status = exchange.getRequestURI().getPath().startsWith("/status/")
                ? Integer.parseInt(exchange.getRequestURI().getPath().substring(8)) : 200;
        reply(exchange, status, "text/plain", text.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        InputStream in = exchange.getRequestBody();
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** The fields of an url-encoded form (a query or a body); none for null. */
    public static Map<String, String> form(String raw) throws IOException {
        Map<String, String> form = new LinkedHashMap<String, String>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) {
                form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    /** The request's fields: the query's, then the body's. */
    public static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange.getRequestURI().getRawQuery());
        form.putAll(form(new String(readBody(exchange), StandardCharsets.UTF_8)));
        return form;
    }

    public static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
