/*
 * Replacement for the servers the launcher calls (update service, artwork catalog, DWD, Bundesliga
 * data): one HTTPS server on 127.0.0.1:443 that hands each request to the stub of its Host header.
 * The JVM maps the hosts to 127.0.0.1 with -Djdk.net.hosts.file=stubs/hosts and trusts the
 * self-signed certificate in target/stubs.p12 (made by the build), so the app's URLs stay as they are.
 * Start: StubServer.start() from a test, or its main to keep it running.
 */
package eu.ya5.stubs;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    static HttpsServer server;

    public static synchronized void start() throws Exception {
        // Each Robolectric sandbox loads this class anew; the JVM-wide property keeps it to one server.
        if (server != null || System.getProperty("ya5.stubs.running") != null) return;
        Path data = Paths.get(System.getProperty("ya5.stubs.data", "stubs/data"));
        Map<String, HttpHandler> hosts = new HashMap<>();
        HttpHandler updates = new UpdateStub(data.resolve("updates")), dwd = new DwdStub(data.resolve("dwd"));
        hosts.put("spieleabend.example", updates); hosts.put("updates.example", updates);
        hosts.put("art-catalog.example", new ArtworkStub(data.resolve("artwork")));
        hosts.put("opendata.dwd.de", dwd); hosts.put("maps.dwd.de", dwd); hosts.put("www.dwd.de", dwd);
        hosts.put("api.openligadb.de", new BundesligaStub(data.resolve("bundesliga")));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "target/stubs.p12"))) { keys.load(in, password); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("ya5.stubs.port", 443)), 16);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", exchange -> {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            HttpHandler handler = hosts.get(host);
            if (handler != null) handler.handle(exchange);
            else { exchange.sendResponseHeaders(404, -1); exchange.close(); }
        });
        s.start();
        server = s;
        System.setProperty("ya5.stubs.running", "127.0.0.1");
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stubs listening on https://127.0.0.1:" + server.getAddress().getPort());
    }
}
