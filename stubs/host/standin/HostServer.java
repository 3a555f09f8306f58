// Stands in for the app's outside hosts: the walled-garden check (clients3.google.com), catalog,
// gazetteer and map storage (catalog-storage / storage / tile-assets / overview-data.example), the
// receipt check (receipts.example, shop.example), which always refuses, and the newsletter signup
// (www.mapshop.example). One server on this machine's ports 80 and 443 (TLS with the key made at
// build time) answers for every name of stubs/host/data/hosts; the payloads are built at start
// from the data files beside it (catalog.tsv, gazetteer.tsv).
package standin;

import android.database.sqlite.SQLiteDatabase;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class HostServer {
    /** JVM-wide marks (system properties), so every Robolectric sandbox sees one server. */
    private static final String RUNNING = "standin.server.running";
    private static final String WITHDRAWN = "standin.server.withdrawn";

    private static final String CATALOG_PATH = "/assets-secured/resources/product_catalog_live.json";
    private static final String GAZETTEER_PATH = "/assets-secured/resources/os_gazetteer.zip";
    private static final String OVERVIEW_PATH = "/data/cs-ov-310113.ostiles";
    private static final String RECEIPT_PATH = "/mobile/downloadmap/gplay/receipt";
    private static final String NEWSLETTER_PATH = "/shop/newsletter/subscriber/new/";
    private static final int OVERVIEW_SIZE = 8192;

    private static byte[] sCatalog;
    private static byte[] sCatalogMd5;
    private static byte[] sGazetteer;
    private static final Map<String, byte[]> sMaps = new HashMap<>();

    private HostServer() {
    }

    public static File dataDir() {
        return new File(System.getProperty("standin.data", "stubs/host/data"));
    }

    public static File workDir() {
        File dir = new File(System.getProperty("standin.dir", "target/standin"));
        dir.mkdirs();
        return dir;
    }

    /** Builds the payloads and starts listening, once per JVM. Needs a Robolectric sandbox (SQLite). */
    public static synchronized void start() throws Exception {
        if (System.getProperty(RUNNING) != null) {
            return;
        }
        new File(workDir(), "newsletter.txt").delete();
        new File(workDir(), "requests.log").delete();
        buildCatalogAndMaps();
        sGazetteer = buildGazetteerZip();

        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", HostServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "standin-host");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        }
        System.setProperty(RUNNING, "80,443");
    }

    /** Makes a path answer 404 ("taken down") until {@link #restoreAll()}; for error-path tests. */
    public static void withdraw(String path) {
        System.setProperty(WITHDRAWN, System.getProperty(WITHDRAWN, "") + "|" + path);
    }

    public static void restoreAll() {
        System.clearProperty(WITHDRAWN);
    }

    /** Addresses the newsletter signup has received, oldest first. */
    public static List<String> subscribers() {
        File file = new File(workDir(), "newsletter.txt");
        try {
            return file.exists() ? Files.readAllLines(file.toPath()) : new ArrayList<>();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static List<String[]> rows(String fileName) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(new File(dataDir(), fileName).toPath())) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                rows.add(line.split("\t"));
            }
        }
        return rows;
    }

    private static void buildCatalogAndMaps() throws Exception {
        JsonArray skus = new JsonArray();
        for (String[] r : rows("catalog.tsv")) {
            JsonObject sku = new JsonObject();
            sku.addProperty("productId", r[0]);
            sku.addProperty("scale", r[1]);
            sku.addProperty("type", r[2]);
            sku.addProperty("minX", Long.parseLong(r[3]));
            sku.addProperty("minY", Long.parseLong(r[4]));
            sku.addProperty("maxX", Long.parseLong(r[5]));
            sku.addProperty("maxY", Long.parseLong(r[6]));
            sku.addProperty("displayName", r[7]);
            sku.addProperty("description", r[8]);
            sku.addProperty("tier", r[9]);
            sku.addProperty("downloadSizeBytes", Long.parseLong(r[10]));
            skus.add(sku);
            if (r[11].equals("free")) {
                // ...v1.MOB25K_10SX99 is served as SX99E.ostiles, ...MOB50K_10SX99 as SX99L.ostiles
                String code = r[0].substring(r[0].lastIndexOf('.') + 1);
                String sheet = code.substring(code.indexOf('_') + 3) + (code.startsWith("MOB25K") ? "E" : "L");
                sMaps.put("/assets-secured/resources/" + sheet + ".ostiles", tiles(r[0], Integer.parseInt(r[10])));
            }
        }
        sMaps.put(OVERVIEW_PATH, tiles("cs-ov-310113", OVERVIEW_SIZE));
        JsonObject catalog = new JsonObject();
        catalog.addProperty("edition", "stand-in " + new File(dataDir(), "catalog.tsv").lastModified());
        catalog.add("skus", skus);
        sCatalog = catalog.toString().getBytes(StandardCharsets.UTF_8);
        sCatalogMd5 = MessageDigest.getInstance("MD5").digest(sCatalog);
    }

    /** A map file's bytes: a line naming it, padded to its size (the app reads only name and length). */
    private static byte[] tiles(String name, int size) {
        byte[] head = ("OSTILES stand-in " + name + "\n").getBytes(StandardCharsets.US_ASCII);
        return Arrays.copyOf(head, Math.max(size, head.length));
    }

    private static byte[] buildGazetteerZip() throws IOException {
        File db = File.createTempFile("os_gazetteer", ".sqlite", workDir());
        db.delete();
        SQLiteDatabase sql = SQLiteDatabase.openOrCreateDatabase(db, null);
        String columns = " (name TEXT, easting INTEGER, northing INTEGER, weight INTEGER,"
                + " minx INTEGER, miny INTEGER, maxx INTEGER, maxy INTEGER)";
        sql.execSQL("CREATE TABLE os_gazetteer_base" + columns);
        sql.execSQL("CREATE TABLE os_gazetteer_postcode" + columns);
        for (String[] r : rows("gazetteer.tsv")) {
            sql.execSQL("INSERT INTO os_gazetteer_" + (r[0].equals("postcode") ? "postcode" : "base")
                    + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)", Arrays.copyOfRange(r, 1, 9));
        }
        sql.close();
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("os_gazetteer.sqlite"));
            out.write(Files.readAllBytes(db.toPath()));
            out.closeEntry();
        }
        for (File f : workDir().listFiles((dir, name) -> name.startsWith(db.getName()))) {
            f.delete();
        }
        return zip.toByteArray();
    }

    /** TLS from the JVM's default providers (Conscrypt inside Robolectric's sandbox, else the JDK's). */
    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("standin.keystore.password", "standin").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/standin/host.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    private static void handle(HttpExchange ex) throws IOException {
        String host = host(ex);
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        boolean post = ex.getRequestMethod().equals("POST");
        byte[] body = ex.getRequestBody().readAllBytes();

        if (Arrays.asList(System.getProperty(WITHDRAWN, "").split("\\|")).contains(path)) {
            send(ex, 404, "text/plain", "Not found\n".getBytes());
        } else if (host.equals("clients3.google.com") && path.equals("/generate_204")) {
            send(ex, 204, null, null);
        } else if (host.equals("catalog-storage.example") && path.equals(CATALOG_PATH)) {
            if (query != null && query.endsWith(".md5")) {
                StringBuilder hex = new StringBuilder();
                for (byte b : sCatalogMd5) {
                    hex.append(String.format("%02x", b));
                }
                send(ex, 200, "text/plain",
                        ("MD5 (product_catalog_live.json) = " + hex + "\n").getBytes(StandardCharsets.US_ASCII));
            } else {
                ex.getResponseHeaders().set("Content-MD5", Base64.getEncoder().encodeToString(sCatalogMd5));
                send(ex, 200, "application/json", sCatalog);
            }
        } else if (host.equals("storage.example") && path.equals(GAZETTEER_PATH)) {
            send(ex, 200, "application/zip", sGazetteer);
        } else if ((host.equals("tile-assets.example") || host.equals("overview-data.example"))
                && sMaps.containsKey(path)) {
            send(ex, 200, "application/octet-stream", sMaps.get(path));
        } else if ((host.equals("receipts.example") || host.equals("shop.example")) && path.equals(RECEIPT_PATH) && post) {
            // No receipt is ever accepted: no map package URL is handed out.
            send(ex, 403, "application/json", "{\"error\":\"receipt not accepted\"}".getBytes());
        } else if (host.equals("www.mapshop.example") && path.equals(NEWSLETTER_PATH) && post) {
            String email = null;
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                if (pair.startsWith("email=")) {
                    email = URLDecoder.decode(pair.substring(6), "UTF-8");
                }
            }
            if (email == null || email.isEmpty()) {
                send(ex, 400, "text/plain", "No email\n".getBytes());
            } else {
                Files.write(new File(workDir(), "newsletter.txt").toPath(), (email + "\n").getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                send(ex, 200, "text/html", "<html><body>Thank you for subscribing.</body></html>".getBytes());
            }
        } else {
            send(ex, 404, "text/plain", "Not found\n".getBytes());
        }
    }

    private static String host(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
    }

    /** Logs the request (before answering, so a client that got the answer finds it logged) and answers it. */
    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        String line = ex.getRequestMethod() + " " + (ex instanceof HttpsExchange ? "https" : "http") + "://" + host(ex)
                + ex.getRequestURI() + " -> " + status + "\n";
        Files.write(new File(workDir(), "requests.log").toPath(), line.getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        if (body == null) {
            ex.sendResponseHeaders(status, -1);
        } else if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }
}
