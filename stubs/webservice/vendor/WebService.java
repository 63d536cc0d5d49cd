/*
 * Stand-in for the vendor's web service, which can't be had. The app's URLs stay as written: a
 * run maps space.vendor.example and ota.vendor.example to 127.0.0.1 (jdk.net.hosts.file), trusts
 * this server's certificate (javax.net.ssl.trustStore) and gives it its key
 * (javax.net.ssl.keyStore); the build makes all three in target/webservice/.
 * HTTPS on 443 and HTTP on 80 answer the same paths, from the data folder given to start():
 *   /clients/config.json (POST), /jpm/config-*.json (GET): the firmware config, built from the
 *     images in firmware/ (mcu-a-VERSION.bin, mcu-b-VERSION.bin, ble-VERSION.bin; the sizes are
 *     the files' own) and firmware/ota.properties (minVersion, bleMinVersion, changeList); its
 *     URLs point back at the host asked;
 *   /api/register, /api/register/check, /api/unregister: registrations kept per product id;
 *   /api/config: config.json; any other path: the file of that name (manual.pdf, firmware/...).
 */
package vendor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class WebService {
    private static final Map<String, Map<String, String>> sRegistrations = new ConcurrentHashMap<>();
    private static HttpServer[] sServers;
    private static ExecutorService sPool;
    private static File sData;

    /** Serves dataDir (stubs/webservice/data) on 127.0.0.1:443 (HTTPS) and :80 (HTTP). */
    public static synchronized void start(File dataDir) throws Exception {
        if (sServers != null) {
            return;
        }
        sData = dataDir;
        sPool = Executors.newCachedThreadPool();
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        sServers = new HttpServer[] {https, HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0)};
        for (HttpServer server : sServers) {
            server.createContext("/", WebService::handle);
            server.setExecutor(sPool);
            server.start();
        }
    }

    /** Stops both servers and forgets the registrations. */
    public static synchronized void stop() {
        if (sServers == null) {
            return;
        }
        for (HttpServer server : sServers) {
            server.stop(0);
        }
        sPool.shutdownNow();
        sServers = null;
        sRegistrations.clear();
    }

    /** The form fields stored for a product id by /api/register, or null. */
    public static Map<String, String> registration(String productId) {
        return sRegistrations.get(productId);
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.keyStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String productId = form.get("product_id");
        Map<String, String> stored = productId == null ? null : sRegistrations.get(productId);
        int code = 200;
        String json = null;
        File file = null;
        if (path.equals("/clients/config.json") || path.matches("/jpm/config-\\w+\\.json")) {
            String scheme = exchange instanceof HttpsExchange ? "https://" : "http://";
            json = otaConfig(scheme + exchange.getRequestHeaders().getFirst("Host") + "/firmware/");
        } else if (path.equals("/api/register")) {
            sRegistrations.put(productId, form);
            json = "{\"message\":\"Registered.\"}";
        } else if (path.equals("/api/register/check")) {
            json = stored == null ? "{\"isRegistered\":0}" : "{\"isRegistered\":1,\"name\":" + q(stored.get("name"))
                    + ",\"email\":" + q(stored.get("email")) + ",\"phone\":" + q(stored.get("phone"))
                    + ",\"zipcode\":" + q(stored.get("zipcode")) + "}";
        } else if (path.equals("/api/unregister")) {
            sRegistrations.remove(productId);
            json = "{\"message\":\"The product has been unregistered.\"}";
        } else {
            file = new File(sData, path.equals("/api/config") ? "config.json" : path);
        }
        byte[] body;
        String type = "application/json; charset=utf-8";
        if (json != null) {
            body = json.getBytes(StandardCharsets.UTF_8);
        } else if (file.isFile()) {
            body = Files.readAllBytes(file.toPath());
            String guessed = URLConnection.guessContentTypeFromName(file.getName());
            type = file.getName().endsWith(".json") ? type : guessed != null ? guessed : "application/octet-stream";
        } else {
            code = 404;
            body = "{\"errors\":[\"Not found.\"]}".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String otaConfig(String base) throws IOException {
        File dir = new File(sData, "firmware");
        Properties props = new Properties();
        try (Reader in = Files.newBufferedReader(new File(dir, "ota.properties").toPath())) {
            props.load(in);
        }
        Map<String, String> images = new HashMap<>();
        for (String name : dir.list()) {
            if (name.endsWith(".bin")) {
                images.put(name.substring(0, name.lastIndexOf('-')), name);
            }
        }
        String a = images.get("mcu-a");
        String ble = images.get("ble");
        return "{\"firmware\":{\"version\":" + q(version(a)) + ",\"minVersion\":" + q(props.getProperty("minVersion"))
                + ",\"aURL\":" + q(base + a) + ",\"bURL\":" + q(base + images.get("mcu-b"))
                + ",\"fwSize\":" + new File(dir, a).length() + ",\"bleVersion\":" + q(version(ble))
                + ",\"bleMinVersion\":" + q(props.getProperty("bleMinVersion")) + ",\"bleURL\":" + q(base + ble)
                + ",\"bleFwSize\":" + new File(dir, ble).length() + ",\"changeList\":" + q(props.getProperty("changeList")) + "}}";
    }

    private static String version(String image) {
        return image.substring(image.lastIndexOf('-') + 1, image.lastIndexOf('.'));
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                form.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String q(String s) {
        return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
