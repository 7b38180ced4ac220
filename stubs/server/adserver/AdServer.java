package adserver;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the ad-monitoring servers (report-oppo.example, report-vivo.example): an HTTPS
 * server on 127.0.0.1:443 that answers every GET with the body it was started with and prints
 * each query. Its certificate is target/adserver.p12, which the build makes with keytool.
 * Run: java stubs/server/adserver/AdServer.java 1
 */
public class AdServer {
    public final List<String> queries = new CopyOnWriteArrayList<>();
    private final HttpsServer server;

    public AdServer(String body) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/adserver.p12")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        // The first security provider: Conscrypt inside Robolectric, SunJSSE elsewhere
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            queries.add(query);
            System.out.println("AdServer got " + exchange.getRequestHeaders().getFirst("Host") + " ?" + query);
            byte[] answer = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        new AdServer(args.length > 0 ? args[0] : "1");
        System.out.println("AdServer answering \"" + (args.length > 0 ? args[0] : "1") + "\" on https://127.0.0.1:443");
    }
}
