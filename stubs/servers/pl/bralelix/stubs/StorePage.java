// Stands in for the app store's web page of an app, which the update check (CheckLatestVersionAT)
// fetches over HTTPS to read the published version. The code's address stays as it is: the JVM
// reaches this stand-in through jdk.net.hosts.file (set in the pom; this class writes the file)
// mapping the store host to a loopback address of its own, where it listens on port 443, the
// port of the code's URL. Its certificate, made with keytool for that host, is trusted through
// StubTls (storeKeystore). The host is read from the compiled update check: no name is written here.
package pl.bralelix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;

/** GET /store/apps/details?id=APP answers a page with the version published for APP, else 404. */
public final class StorePage {

    private static StorePage running;

    private final Map<String, String> versions = new ConcurrentHashMap<>();

    private StorePage(String host) throws Exception {
        SSLContext context = StubTls.serverContext(StubTls.storeKeystore());

        // a loopback address of its own, so parallel runs don't meet on port 443
        Random random = new Random();
        InetAddress address = InetAddress.getByAddress(host,
                new byte[] {127, (byte) (1 + random.nextInt(250)), (byte) random.nextInt(250), (byte) (1 + random.nextInt(250))});
        HttpsServer server = HttpsServer.create(new InetSocketAddress(address, 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/store/apps/details", this::page);
        server.start();
        Files.write(new File(System.getProperty("jdk.net.hosts.file")).toPath(),
                (address.getHostAddress() + " " + host + "\n127.0.0.1 localhost\n").getBytes(StandardCharsets.US_ASCII));
    }

    /** Starts it once per class loader; needs -Djdk.net.hosts.file (the pom sets it) and port 443. */
    public static synchronized StorePage start() throws Exception {
        if (running == null) {
            running = new StorePage(storeHost());
        }
        return running;
    }

    /** The host of the https:// address in the compiled update check. */
    static String storeHost() throws IOException {
        try (InputStream in = StorePage.class.getClassLoader()
                .getResourceAsStream("pl/bralelix/gxcontrol/features/start/at/CheckLatestVersionAT.class")) {
            Matcher matcher = Pattern.compile("https://([a-z0-9.-]+)/")
                    .matcher(new String(IOUtils.toByteArray(in), StandardCharsets.ISO_8859_1));
            if (!matcher.find()) {
                throw new IOException("no https address in the update check");
            }
            return matcher.group(1);
        }
    }

    /** Publishes a version of an app; null withdraws the app's page. */
    public void publish(String appId, String version) {
        if (version == null) {
            versions.remove(appId);
        } else {
            versions.put(appId, version);
        }
    }

    private void page(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        // Only a query starting with id= is read, and all after it is taken as the app id, so
        // id=APP&hl=en looks up "APP&hl=en"; the real page takes its parameters in any order.
        String appId = query == null || !query.startsWith("id=") ? null
                : URLDecoder.decode(query.substring(3), "UTF-8");
        String version = appId == null ? null : versions.get(appId);
        byte[] body = (version == null ? "<html><body>Not found</body></html>"
                : "<html><body><h1>" + appId + "</h1><div>Current version</div>"
                + "<div itemprop=\"softwareVersion\"> " + version + " </div></body></html>")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(version == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
