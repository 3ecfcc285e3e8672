/*
 * Stand-in for the company's web servers (catalogue update, B2B portal, availability,
 * search log, product images), answering from its own data in stubs/data.
 * Used by the app's tests; also runnable alone (main): HTTP on 127.0.0.1:80, HTTPS on 127.0.0.1:443.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CompanyServer {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final Pattern IMAGE = Pattern.compile("/img/(small|medium)/([A-Za-z0-9._-]+)\\.png");
    private static final Pattern AVAILABILITY = Pattern.compile("/availability/([A-Za-z0-9._-]+)\\.png");

    private final File dataDir;
    private final File outDir;

    public CompanyServer(File dataDir, File outDir) {
        this.dataDir = dataDir;
        this.outDir = outDir;
    }

    public void start() throws Exception {
        SSLContext ssl = SSLContext.getInstance("TLS");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dataDir.getParentFile(), "server.p12"))) {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpServer http = HttpServer.create();
        HttpsServer https = HttpsServer.create();
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpHandler handler = this::handle;
        http.createContext("/", handler);
        https.createContext("/", handler);
        http.setExecutor(Executors.newFixedThreadPool(4));
        https.setExecutor(Executors.newFixedThreadPool(4));
        http.bind(new InetSocketAddress("127.0.0.1", 80), 0);
        https.bind(new InetSocketAddress("127.0.0.1", 443), 0);
        http.start();
        https.start();
    }

    public static void main(String[] args) throws Exception {
        new CompanyServer(new File("stubs/data"), new File("target/stub-server")).start();
        System.out.println("CompanyServer listening on 127.0.0.1:80 and 127.0.0.1:443");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            byte[] body = ex.getRequestBody().readAllBytes();
            Matcher img = IMAGE.matcher(path);
            Matcher avail = AVAILABILITY.matcher(path);
            if (method.equals("GET") && path.equals("/app_utility/checkUpdateVersion.php")) {
                if ("1".equals(parseForm(query).get("getDbFile"))) send(ex, 200, "application/zip", zipDatabase());
                else sendText(ex, 200, String.valueOf(dbVersion()));
            } else if (method.equals("GET") && path.equals("/app_utility/checkUpdateSize.php")) {
                sendText(ex, 200, String.valueOf(zipDatabase().length));
            } else if (method.equals("POST") && path.equals("/import_app/b2b.php")) {
                b2bUpload(ex, body);
            } else if (method.equals("POST") && path.equals("/app_utility/availabilityText.php")) {
                availabilityText(ex, parseForm(new String(body, StandardCharsets.UTF_8)));
            } else if (method.equals("POST") && path.equals("/app_utility/logSearch.php")) {
                Map<String, String> f = parseForm(new String(body, StandardCharsets.UTF_8));
                String line = f.getOrDefault("login", "") + ";" + f.getOrDefault("txt", "") + ";"
                        + f.getOrDefault("package", "") + "\n";
                synchronized (this) {
                    outDir.mkdirs();
                    Files.write(new File(outDir, "search.log").toPath(), line.getBytes(StandardCharsets.UTF_8),
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                }
                sendText(ex, 200, "OK");
            } else if (method.equals("GET") && img.matches()) {
                File f = new File(dataDir, "images/" + img.group(2) + ".png");
                if (f.isFile()) send(ex, 200, "image/png", Files.readAllBytes(f.toPath()));
                else sendText(ex, 404, "Not found");
            } else if (method.equals("GET") && avail.matches()) {
                String name = stockOf(avail.group(1)) > 0 ? "green.png" : "red.png";
                send(ex, 200, "image/png", Files.readAllBytes(new File(dataDir, "images/" + name).toPath()));
            } else {
                sendText(ex, 404, "Not found");
            }
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            if (ex.getResponseCode() < 0) sendText(ex, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    /** user_version of the catalogue: 4 big-endian bytes at offset 60 of the SQLite header. */
    private int dbVersion() throws IOException {
        byte[] h = new byte[64];
        try (InputStream in = new FileInputStream(new File(dataDir, "catalogue.db"))) {
            if (in.readNBytes(h, 0, 64) < 64) throw new IOException("catalogue.db too short");
        }
        return ((h[60] & 0xff) << 24) | ((h[61] & 0xff) << 16) | ((h[62] & 0xff) << 8) | (h[63] & 0xff);
    }

    private byte[] zipDatabase() throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(buf)) {
            zip.putNextEntry(new ZipEntry("sambonet.db"));
            zip.write(Files.readAllBytes(new File(dataDir, "catalogue.db").toPath()));
            zip.closeEntry();
        }
        return buf.toByteArray();
    }

    /** Quantity in stock.csv (lines product_code;qta), 0 when the code is missing. */
    private int stockOf(String code) throws IOException {
        for (String line : Files.readAllLines(new File(dataDir, "stock.csv").toPath(), StandardCharsets.UTF_8)) {
            String[] p = line.trim().split(";");
            if (p.length == 2 && p[0].trim().equals(code)) return Integer.parseInt(p[1].trim());
        }
        return 0;
    }

    private void availabilityText(HttpExchange ex, Map<String, String> form) throws IOException {
        int qta = stockOf(form.getOrDefault("product_code", ""));
        String lang = form.getOrDefault("lang", "EN").toUpperCase();
        String text;
        if (qta > 0) text = lang.equals("IT") ? "Disponibile" : lang.equals("DE") ? "Verfügbar" : "Available";
        else text = lang.equals("IT") ? "Non disponibile" : lang.equals("DE") ? "Nicht verfügbar" : "Not available";
        String json = "{\"qta\":\"" + Math.max(qta, 0) + "\",\"text\":\"" + text + "\",\"color\":\""
                + (qta > 0 ? "green" : "red") + "\",\"qtaVisible\":\"1\",\"testoVisible\":\"1\"}";
        send(ex, 200, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private void b2bUpload(HttpExchange ex, byte[] body) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type == null ? "" : type);
        String login = null, fileName = null;
        byte[] file = null;
        if (b.find()) {
            byte[] delim = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            byte[] next = ("\r\n--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 2 > body.length || (body[start] == '-' && body[start + 1] == '-')) break;
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (headEnd < 0) break;
                int end = indexOf(body, next, headEnd + 4);
                if (end < 0) break;
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, end);
                Matcher name = Pattern.compile("(?i)\\bname=\"([^\"]*)\"").matcher(head);
                Matcher fname = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(head);
                String partName = name.find() ? name.group(1) : "";
                if (partName.equals("cart") && fname.find()) {
                    fileName = fname.group(1);
                    file = content;
                } else if (partName.equals("login")) {
                    login = new String(content, StandardCharsets.UTF_8);
                }
                pos = end + 2;
            }
        }
        if (login == null || file == null || fileName == null) {
            sendText(ex, 400, "Missing cart or login");
            return;
        }
        File dir = new File(outDir, "uploads/" + sanitize(login));
        dir.mkdirs();
        Files.write(new File(dir, sanitize(new File(fileName).getName())).toPath(), file);
        sendText(ex, 200, "OK");
    }

    private static String sanitize(String s) {
        String r = s.replaceAll("[^A-Za-z0-9._-]", "_");
        return r.isEmpty() || r.matches("\\.+") ? "_" : r;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static Map<String, String> parseForm(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static void sendText(HttpExchange ex, int status, String text) throws IOException {
        send(ex, status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
