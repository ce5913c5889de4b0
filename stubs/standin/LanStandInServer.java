// Stand-in for the SDK's server (not reachable here): an HTTPS server on this machine's loopback that
// issues access tokens (POST /lanSdkAccessTokens), answers 401 to a bearer token it did not issue, and
// accepts telemetry (POST /lanSdkTelemetryEvents) and tracking events (POST /event), printing what it
// got. The acceptance answer spans several lines, as pretty-printed JSON does. Its key pair is the
// keystore that javax.net.ssl.trustStore names (made by android-build.sh).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class LanStandInServer implements AutoCloseable {

    /** A request the server got. */
    public static final class Received {
        public final String path;
        /** The query as sent, still percent-encoded. */
        public final String query;
        public final String authorization;
        public final String body;

        Received(String path, String query, String authorization, String body) {
            this.path = path;
            this.query = query;
            this.authorization = authorization;
            this.body = body;
        }
    }

    /** The body of the answer to accepted telemetry and tracking events. */
    public static final String ACCEPTED = "{\n  \"value\": {\"accepted\": true}\n}\n";

    private final HttpsServer server;
    private final Set<String> issuedTokens = ConcurrentHashMap.newKeySet();
    private final AtomicInteger tokenCount = new AtomicInteger();
    public final List<Received> received = new CopyOnWriteArrayList<>();

    public LanStandInServer() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "target/stub.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    /** host:port to give the SDK as its host. */
    public String authority() {
        return "localhost:" + server.getAddress().getPort();
    }

    /** Forgets every token issued so far, as a server does when they are revoked. */
    public void forgetTokens() {
        issuedTokens.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        received.add(new Received(path, exchange.getRequestURI().getRawQuery(), authorization, body));
        System.out.println("[stand-in server] " + exchange.getRequestMethod() + " " + exchange.getRequestURI()
                + (authorization != null ? " (" + authorization + ")" : "") + " " + body);
        if (authorization != null && !issuedTokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
            respond(exchange, 401, "{\"message\":\"unknown token\"}");
        } else if (path.equals("/lanSdkAccessTokens") && body.contains("client_credentials")) {
            String token = "stand-in-token-" + tokenCount.incrementAndGet();
            issuedTokens.add(token);
            respond(exchange, 200, "{\"token\":\"" + token + "\",\"expiresInSeconds\":3600}");
        } else if (path.equals("/lanSdkTelemetryEvents") || path.equals("/event")) {
            respond(exchange, 200, ACCEPTED);
        } else {
            respond(exchange, 404, "{}");
        }
    }

    private static void respond(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
