// A stand-in for the app's outside servers on this machine: the app's site (app.example), its web
// pages (policy, terms, terms-legacy, jobs; revoked and unreachable for the OCSP paths), the image
// host, the push server (service/staging), the OCSP responder and the analytics hosts. One HTTPS
// server on 127.0.0.1:443 and one HTTP server on 127.0.0.1:80 serve them all, routed by the Host
// header; stubs/hosts maps the names here.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.*;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

/** Starts the stand-in servers and gives tests what they received. */
public final class StandIn {
    /** The names the main server certificate is made for. */
    private static final List<String> HTTPS_HOSTS = List.of("app.example", "service.example", "staging.example",
            "policy.example", "terms.example", "terms-legacy.example", "jobs.example", "img.example",
            "dev.dcm-analytics.com", "sy.dcm-analytics.com", "localhost");
    /** Read relative to the working directory at each request. */
    private static final String INIT_JSON_FILE = "stubs/host/standin/init.json";
    private static final String INIT_JSON_PATH = "/static/version/v1/app/init.json";

    private static final Map<String, List<String>> PUSH_REQUIRED = Map.of(
            "/apl-push/1/1.0/regist_push_key",
            List.of("service_id", "platform", "package_name", "registration_id", "permission_flag"),
            "/apl-push/2/1.0/get_concent_info",
            List.of("service_id", "platform", "package_name", "registration_id"),
            "/apl-push/3/1.0/regist_opening_result",
            List.of("service_id", "platform", "package_name", "xAPL_msg_id", "registration_id"));
    private static final String PUSH_ERROR_BODY = "{\"errorLevel\":\"ERROR\",\"framework\":{\"systemErrorCode\":\"\"},"
            + "\"business\":{\"businessErrorInfo\":\"\",\"responseErrorCode\":\"RA0400001\",\"embeddedString\":[]}}";

    /**
     * All state lives in one map of JDK types kept in the system properties, so that a copy of this
     * class in another class loader (e.g. a second Robolectric sandbox) sees the one running server
     * and what it received instead of trying to bind the ports again.
     */
    @SuppressWarnings("unchecked")
    private static final Map<String, Object> STATE = (Map<String, Object>) System.getProperties()
            .computeIfAbsent("standin.state", k -> new ConcurrentHashMap<String, Object>());

    private StandIn() {
    }

    /** A request the stand-in received (any host, HTTPS or HTTP). */
    public static final class Request {
        public final String scheme;
        public final String host;
        public final String method;
        /** Path and query as sent. */
        public final String path;
        public final Map<String, List<String>> headers;
        public final String body;

        private Request(Map<String, Object> r) {
            scheme = (String) r.get("scheme");
            host = (String) r.get("host");
            method = (String) r.get("method");
            path = (String) r.get("path");
            @SuppressWarnings("unchecked")
            Map<String, List<String>> h = (Map<String, List<String>>) r.get("headers");
            headers = h;
            body = (String) r.get("body");
        }

        /** The first value of a header, whatever its case; null when absent. */
        public String header(String name) {
            return headers.entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty())
                    .map(e -> e.getValue().get(0)).findFirst().orElse(null);
        }

        @Override
        public String toString() {
            return method + " " + scheme + "://" + host + path;
        }
    }

    /** Starts both servers once per JVM; later calls return at once. */
    public static void start() {
        synchronized (STATE) {
            if (STATE.containsKey("started")) {
                return;
            }
            // No stateless resumption: a session can only be resumed from the server's cache, which
            // useRevokedCertificate empties, so the next handshake presents the certificate anew.
            System.setProperty("jdk.tls.server.enableSessionTicketExtension", "false");
            try {
                Pki pki = new Pki(HTTPS_HOSTS);
                STATE.put("ca", pki.ca);
                STATE.put("clientContext", pki.trustCa());
                SSLContext serverContext = pki.serverContext(revokedHosts());
                STATE.put("serverContext", serverContext);
                byte[] icon = pngIcon();

                HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
                https.setHttpsConfigurator(new HttpsConfigurator(serverContext));
                HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
                AtomicInteger threads = new AtomicInteger();
                ExecutorService pool = Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "standin-" + threads.incrementAndGet());
                    t.setDaemon(true);
                    return t;
                });
                for (HttpServer server : List.of(http, https)) {
                    server.createContext("/", exchange -> handle(exchange, pki, icon));
                    server.setExecutor(pool);
                }
                // The servers' dispatcher threads take their daemon status from the thread starting them.
                Thread starter = new Thread(() -> {
                    http.start();
                    https.start();
                });
                starter.setDaemon(true);
                starter.start();
                starter.join();
            } catch (Exception e) {
                throw new IllegalStateException("stand-in servers could not start", e);
            }
            STATE.put("started", Boolean.TRUE);
        }
    }

    /** Every request received so far, oldest first. */
    public static List<Request> received() {
        return receivedRaw().stream().map(Request::new).collect(Collectors.toList());
    }

    /** The requests received for one host name. */
    public static List<Request> received(String host) {
        return received().stream().filter(r -> r.host.equals(host)).collect(Collectors.toList());
    }

    /** Forgets the received requests. */
    public static void clear() {
        receivedRaw().clear();
    }

    /** Forgets everything: received requests, push records, opening reports and test settings. */
    public static void reset() {
        clear();
        pushRecords().clear();
        openingReports().clear();
        revokedHosts().clear();
        STATE.remove("initJson");
    }

    /** Serves this body as init.json; null serves the file again. */
    public static void setInitJson(String json) {
        if (json == null) {
            STATE.remove("initJson");
        } else {
            STATE.put("initJson", json);
        }
    }

    /**
     * Makes the HTTPS handshakes for a host present the revoked certificate (or not). Cached TLS
     * sessions are dropped so that the next connection does a full handshake.
     */
    public static void useRevokedCertificate(String host, boolean on) {
        if (on) {
            revokedHosts().add(host.toLowerCase(Locale.ROOT));
        } else {
            revokedHosts().remove(host.toLowerCase(Locale.ROOT));
        }
        for (String key : List.of("clientContext", "serverContext")) {
            SSLContext context = (SSLContext) STATE.get(key);
            if (context != null) {
                invalidate(context.getClientSessionContext());
                invalidate(context.getServerSessionContext());
            }
        }
    }

    /** The push server's permission flag for a registration id, or null. */
    public static String permissionFlag(String registrationId) {
        return pushRecordField(registrationId, 3);
    }

    /** The data_id the push server gave a registration id, or null. */
    public static String dataId(String registrationId) {
        return pushRecordField(registrationId, 2);
    }

    /** The opening reports (request fields) the push server recorded. */
    public static List<Map<String, String>> openingReports() {
        return shared("openings", CopyOnWriteArrayList::new);
    }

    /** The throwaway CA of this run (null before start). */
    public static X509Certificate caCertificate() {
        return (X509Certificate) STATE.get("ca");
    }

    // ---- state ----

    @SuppressWarnings("unchecked")
    private static <T> T shared(String key, Supplier<T> make) {
        return (T) STATE.computeIfAbsent(key, k -> make.get());
    }

    private static List<Map<String, Object>> receivedRaw() {
        return shared("received", CopyOnWriteArrayList::new);
    }

    private static Set<String> revokedHosts() {
        return shared("revokedHosts", ConcurrentHashMap::newKeySet);
    }

    /** service_id + "\n" + registration_id -> {service_id, registration_id, data_id, permission_flag}. */
    private static Map<String, String[]> pushRecords() {
        return shared("pushRecords", ConcurrentHashMap::new);
    }

    private static String pushRecordField(String registrationId, int field) {
        return pushRecords().values().stream().filter(r -> r[1].equals(registrationId))
                .map(r -> r[field]).findFirst().orElse(null);
    }

    private static void invalidate(SSLSessionContext sessions) {
        for (Enumeration<byte[]> ids = sessions.getIds(); ids.hasMoreElements(); ) {
            SSLSession session = sessions.getSession(ids.nextElement());
            if (session != null) {
                session.invalidate();
            }
        }
    }

    // ---- serving ----

    private static void handle(HttpExchange exchange, Pki pki, byte[] icon) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            Map<String, Object> record = new ConcurrentHashMap<>();
            record.put("scheme", exchange instanceof HttpsExchange ? "https" : "http");
            record.put("host", host);
            record.put("method", method);
            record.put("path", exchange.getRequestURI().getRawPath()
                    + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery()));
            record.put("headers", Collections.unmodifiableMap(new LinkedHashMap<>(exchange.getRequestHeaders())));
            record.put("body", new String(body, StandardCharsets.UTF_8));
            receivedRaw().add(record);
            // One request per connection, so every request makes a new handshake (see useRevokedCertificate).
            exchange.getResponseHeaders().set("Connection", "close");

            switch (host) {
                case "app.example":
                    if (path.equals(INIT_JSON_PATH)) {
                        initJson(exchange);
                    } else {
                        send(exchange, 200, "text/html; charset=utf-8", page("app.example", "Top page"));
                    }
                    break;
                case "policy.example":
                case "terms.example":
                case "terms-legacy.example":
                case "jobs.example":
                case "revoked.example":
                case "unreachable.example":
                    send(exchange, 200, "text/html; charset=utf-8", page(host, "Page " + path));
                    break;
                case "img.example":
                    if (path.equals("/icon.png")) {
                        send(exchange, 200, "image/png", icon);
                    } else {
                        text(exchange, 404, "not found");
                    }
                    break;
                case "service.example":
                case "staging.example":
                    push(exchange, method, path, body);
                    break;
                case "ocsp.example":
                    if (method.equals("POST")) {
                        send(exchange, 200, "application/ocsp-response", pki.ocspResponse(body));
                    } else {
                        text(exchange, 405, "POST an OCSP request");
                    }
                    break;
                case "dev.dcm-analytics.com":
                case "sy.dcm-analytics.com":
                    send(exchange, method.equals("GET") ? 200 : 405, null, null);
                    break;
                default:
                    text(exchange, 404, "no such host: " + host);
            }
        } catch (Exception e) {
            try {
                text(exchange, 500, String.valueOf(e));
            } catch (IOException alreadySent) {
                // the response had begun; closing the exchange ends it
            }
        } finally {
            exchange.close();
        }
    }

    private static void initJson(HttpExchange exchange) throws IOException {
        String override = (String) STATE.get("initJson");
        byte[] body;
        try {
            body = override != null ? override.getBytes(StandardCharsets.UTF_8) : Files.readAllBytes(Path.of(INIT_JSON_FILE));
        } catch (IOException e) {
            text(exchange, 404, "no " + INIT_JSON_FILE);
            return;
        }
        send(exchange, 200, "application/json; charset=utf-8", body);
    }

    /** The push server: register push key, inquire permission, register opening result. */
    private static void push(HttpExchange exchange, String method, String path, byte[] body) throws IOException {
        List<String> required = PUSH_REQUIRED.get(path);
        if (!method.equals("POST") || required == null) {
            text(exchange, 404, "not found");
            return;
        }
        if (!basicAuthorization(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, null, null);
            return;
        }
        Map<String, String> in = jsonFields(body);
        for (String field : required) {
            if (empty(in.get(field))) {
                exchange.getResponseHeaders().set("X-Framework-Response-Mode", "X21ERROR");
                send(exchange, 400, "application/json; charset=utf-8", PUSH_ERROR_BODY.getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        JsonObject out = new JsonObject();
        Map<String, String[]> records = pushRecords();
        synchronized (records) {
            String sentDataId = in.get("data_id");
            boolean knownDataId = records.values().stream().anyMatch(r -> r[2].equals(sentDataId));
            if (!empty(sentDataId) && !knownDataId) {
                out.addProperty("result", "999999999");
                sendJson(exchange, out);
                return;
            }
            String registrationId = in.get("registration_id");
            String key = in.get("service_id") + "\n" + registrationId;
            String[] record = records.get(key);
            if (path.startsWith("/apl-push/1/")) {
                String flag = in.get("permission_flag");
                if (record == null) {
                    String dataId = empty(sentDataId) ? "D" + shared("dataIds", AtomicInteger::new).incrementAndGet() : sentDataId;
                    record = new String[] {in.get("service_id"), registrationId, dataId, flag};
                    out.addProperty("result", "000000000");
                } else if (!record[3].equals(flag)) {
                    record = new String[] {record[0], record[1], record[2], flag};
                    out.addProperty("result", "000000001");
                } else {
                    out.addProperty("result", "000000003");
                }
                records.put(key, record);
                out.addProperty("data_id", record[2]);
                out.addProperty("registration_id", registrationId);
                out.addProperty("permission_flag", record[3]);
            } else if (path.startsWith("/apl-push/2/")) {
                if (record == null) {
                    out.addProperty("result", "100000000");
                } else {
                    out.addProperty("result", "000000000");
                    out.addProperty("data_id", record[2]);
                    out.addProperty("permission_flag", record[3]);
                }
            } else {
                openingReports().add(Collections.unmodifiableMap(in));
                out.addProperty("result", "000000000");
            }
        }
        sendJson(exchange, out);
    }

    /** "Basic " + base64 of something holding a ':'. */
    private static boolean basicAuthorization(String value) {
        if (value == null || !value.startsWith("Basic ")) {
            return false;
        }
        try {
            // Any decoded text holding a colon passes here, so every user and password is
            // accepted; only the form of the Basic header is checked, unlike a real server, which
            // rejects credentials it does not know.
            return new String(Base64.getDecoder().decode(value.substring(6).trim()), StandardCharsets.UTF_8).contains(":");
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** The plain fields of a JSON object; no fields when the body is not one. */
    private static Map<String, String> jsonFields(byte[] body) {
        Map<String, String> fields = new LinkedHashMap<>();
        try {
            JsonObject object = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : object.entrySet()) {
                if (e.getValue().isJsonPrimitive()) {
                    fields.put(e.getKey(), e.getValue().getAsString());
                }
            }
        } catch (RuntimeException e) {
            // not a JSON object: every field counts as missing
        }
        return fields;
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static byte[] page(String title, String text) {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title) + "</title></head>"
                + "<body><h1>" + escape(title) + "</h1><p>" + escape(text) + "</p></body></html>";
        return html.getBytes(StandardCharsets.UTF_8);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] pngIcon() throws IOException {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[96 * 96];
        Arrays.fill(pixels, 0x2E7D32);
        image.setRGB(0, 0, 96, 96, pixels, 0, 96);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void sendJson(HttpExchange exchange, JsonObject json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void text(HttpExchange exchange, int status, String message) throws IOException {
        send(exchange, status, "text/plain; charset=utf-8", message.getBytes(StandardCharsets.UTF_8));
    }

    /** Sends a whole response with its Content-Length; a null body sends none. */
    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            exchange.getResponseBody().write(body);
        }
    }
}
