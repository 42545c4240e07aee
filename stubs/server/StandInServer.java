// Stand-in for the remote services the widget's UpdateWidgetService talks to: the airline's mobile
// booking page and its booking config script, the booking API (airportMessages, flightSearch), the app
// status page and the geo-IP lookup. Answers are computed from the request and the data files in stubs/
// (schedule.txt, status.txt, geoip.txt; lines starting with "#" are skipped). The config script is gzipped
// when the request accepts gzip. While stubs/outage.txt (not kept in git) holds a count above 0, that many
// booking page requests are refused with 503.
//
// Run from the project root (Java 17, no build):  java stubs/server/StandInServer.java [stubsDir]
// com.sun.net.httpserver sends header names as "Set-cookie", and a desktop JDK client's getHeaderFields()
// is case-sensitive, so to send the exact "Set-Cookie" name start it with
//   java --add-opens jdk.httpserver/com.sun.net.httpserver=ALL-UNNAMED stubs/server/StandInServer.java
// HTTPS on 127.0.0.1:443, HTTP on 127.0.0.1:80. Clients use stubs/hosts and stubs/trust.p12.
//
// Keystores (in stubs/, password "changeit") were made with:
//   keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=www.westjet.com" \
//     -ext "SAN=dns:www.westjet.com,dns:api.booking.p.api.westjet.com" \
//     -keystore server.p12 -storetype PKCS12 -storepass changeit -keypass changeit
//   keytool -exportcert -alias standin -keystore server.p12 -storetype PKCS12 -storepass changeit -file /tmp/standin.cer
//   keytool -importcert -noprompt -alias standin -file /tmp/standin.cer -keystore trust.p12 -storetype PKCS12 -storepass changeit

import com.sun.net.httpserver.*;
import java.io.*;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;
import java.util.zip.GZIPOutputStream;
import javax.net.ssl.*;

public class StandInServer {
    static Path dir;
    static final SecureRandom RANDOM = new SecureRandom();
    // Derived per start: a new build name and appId every time the server starts.
    static final String BUILD = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
    static final String APP_ID = "standin-" + randomHex(8);
    static final Field HEADER_MAP = exactHeaderMap();

    record Resp(int status, String type, String body, boolean gzip, Map<String, String> headers) {
        Resp(int status, String type, String body) { this(status, type, body, false, Map.of()); }
    }

    public static void main(String[] args) throws Exception {
        dir = Paths.get(args.length > 0 ? args[0] : "stubs");
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve("server.p12"))) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", ex -> handle(ex, true));
        https.setExecutor(Executors.newCachedThreadPool());
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        http.createContext("/", ex -> handle(ex, false));
        http.setExecutor(Executors.newCachedThreadPool());
        https.start();
        http.start();
        System.out.println("stand-in ready (https 127.0.0.1:443, http 127.0.0.1:80, appId " + APP_ID + ", build " + BUILD
                + (HEADER_MAP == null ? ", header names normalized (no --add-opens)" : ", exact header names") + ")");
    }

    static void handle(HttpExchange ex, boolean secure) throws IOException {
        Resp r;
        try {
            r = route(ex, secure);
        } catch (Exception e) {
            r = new Resp(500, "text/plain", "error: " + e + "\n");
        }
        byte[] body = r.body().getBytes(StandardCharsets.UTF_8);
        if (r.gzip()) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(bos)) { gz.write(body); }
            body = bos.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        ex.getResponseHeaders().set("Content-Type", r.type());
        r.headers().forEach((k, v) -> addExact(ex.getResponseHeaders(), k, v));
        System.out.println(Instant.now() + " " + ex.getRemoteAddress().getAddress().getHostAddress() + " "
                + (secure ? "https " : "http ") + ex.getRequestHeaders().getFirst("Host") + " "
                + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + r.status() + (r.gzip() ? " gzip" : ""));
        ex.sendResponseHeaders(r.status(), body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    static Resp route(HttpExchange ex, boolean secure) throws IOException {
        if (!ex.getRequestMethod().equals("GET")) return new Resp(405, "text/plain", "GET only\n");
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        if (secure) {
            if (path.equals("/mobilebook/booking/Booking.html"))
                return refused() ? new Resp(503, "text/plain", "service unavailable\n") : bookingPage();
            if (path.equals("/mobilebook/js/booking/config/prod-booking-config-" + BUILD + ".js"))
                return new Resp(200, "application/javascript",
                        "// booking configuration\nvar bookingConfig = {\n    env : \"prod\",\n    build : \"" + BUILD
                                + "\",\n    appId : \"" + APP_ID + "\",\n    apiHost : \"api.booking.p.api.westjet.com\"\n};\n",
                        String.valueOf(ex.getRequestHeaders().getFirst("Accept-Encoding")).contains("gzip"), Map.of());
            if (path.equals("/bookingservices/airportdata/airportMessages")) return airportMessages(q);
            if (path.equals("/bookingservices/flightSearch")) return flightSearch(q);
        } else {
            if (path.equals("/WEST_status.htm")) {
                List<String> lines = data("status.txt");
                return lines.isEmpty() ? new Resp(404, "text/plain", "no status\n") : new Resp(200, "text/html", lines.get(0) + "\n");
            }
            if (path.equals("/json/")) return geo(ex.getRemoteAddress().getAddress().getHostAddress());
        }
        return new Resp(404, "text/plain", "not found: " + path + "\n");
    }

    static Resp bookingPage() {
        String html = "<!DOCTYPE html>\n<html>\n<head>\n<title>Booking</title>\n"
                + "<script src=\"../js/lib/base.js\"></script>\n"
                + "<script src=\"../js/booking/config/prod-booking-config-" + BUILD + ".js\"></script>\n"
                + "</head>\n<body><div id=\"booking\"></div></body>\n</html>\n";
        String cookie = "JSESSIONID=" + randomHex(16) + "; Path=/; Secure; HttpOnly";
        return new Resp(200, "text/html; charset=UTF-8", html, true, Map.of("Set-Cookie", cookie));
    }

    // An outage: while stubs/outage.txt holds a count above 0, a booking page request is refused and counts it down.
    static synchronized boolean refused() throws IOException {
        Path file = dir.resolve("outage.txt");
        int left = Files.exists(file) ? Integer.parseInt(Files.readString(file).trim()) : 0;
        if (left > 0) Files.writeString(file, (left - 1) + "\n");
        return left > 0;
    }

    static Resp airportMessages(Map<String, String> q) throws IOException {
        if (!APP_ID.equals(q.get("appId"))) return json(401, "{\"error\":\"invalid appId\"}");
        Matcher m = Pattern.compile("\"originCity\"\\s*:\\s*\"(\\w+)\"\\s*,\\s*\"destinationCity\"\\s*:\\s*\"(\\w+)\"")
                .matcher(q.getOrDefault("originDestinationList", ""));
        if (!m.find()) return json(400, "{\"error\":\"missing originDestinationList\"}");
        Set<String> airports = new HashSet<>();
        for (String[] f : schedule()) { airports.add(f[0]); airports.add(f[1]); }
        for (String code : List.of(m.group(1), m.group(2)))
            if (!airports.contains(code)) return json(400, "{\"error\":\"unknown airport " + code + "\"}");
        return json(200, "{\"airportMessages\":[{\"originCity\":\"" + m.group(1) + "\",\"destinationCity\":\""
                + m.group(2) + "\",\"messages\":[]}]}");
    }

    static Resp flightSearch(Map<String, String> q) throws IOException {
        if (!APP_ID.equals(q.get("appId"))) return json(401, "{\"error\":\"invalid appId\"}");
        Matcher g = Pattern.compile("\"type\"\\s*:\\s*\"adult\"\\s*,\\s*\"count\"\\s*:\\s*(\\d+)").matcher(q.getOrDefault("guests", ""));
        if (!g.find() || Integer.parseInt(g.group(1)) < 1) return json(400, "{\"error\":\"at least one adult guest needed\"}");
        Matcher m = Pattern.compile("\\{\\s*\"order\"\\s*:\\s*(\\d+)\\s*,\\s*\"departure\"\\s*:\\s*\"(\\w+)\"\\s*,\\s*\"arrival\"\\s*:\\s*\"(\\w+)\"\\s*,\\s*\"departureDate\"\\s*:\\s*\"([^\"]*)\"\\s*\\}")
                .matcher(q.getOrDefault("trips", ""));
        TreeMap<Integer, String[]> trips = new TreeMap<>();
        while (m.find()) trips.put(Integer.parseInt(m.group(1)), new String[] {m.group(2), m.group(3), m.group(4)});
        if (trips.isEmpty()) return json(400, "{\"error\":\"no trips\"}");
        List<String[]> schedule = schedule();
        StringBuilder out = new StringBuilder("{\"flights\":[");
        for (Map.Entry<Integer, String[]> t : trips.entrySet()) {
            String[] trip = t.getValue();
            LocalDate date;
            try { date = LocalDate.parse(trip[2]); } catch (Exception e) { return json(400, "{\"error\":\"bad departureDate " + trip[2] + "\"}"); }
            if (date.isBefore(LocalDate.now())) return json(400, "{\"error\":\"departureDate " + date + " is in the past\"}");
            if (out.charAt(out.length() - 1) != '[') out.append(',');
            out.append("{\"order\":").append(t.getKey()).append(",\"departure\":\"").append(trip[0]).append("\",\"arrival\":\"")
                    .append(trip[1]).append("\",\"departureDate\":\"").append(date).append("\",\"flightOptions\":[");
            boolean first = true;
            for (String[] f : schedule) {
                if (!f[0].equals(trip[0]) || !f[1].equals(trip[1])) continue;
                if (!first) out.append(',');
                first = false;
                out.append(option(f));
            }
            out.append("]}");
        }
        return new Resp(200, "application/json", out.append("]}").toString(), true, Map.of());
    }

    // One flight option from a schedule line: FROM TO depart arrive minutes via econo flex plus
    static String option(String[] f) {
        StringBuilder p = new StringBuilder();
        String[] types = {"Econo", "Flex", "Plus"};
        for (int i = 0; i < 3; i++) {
            if (f[6 + i].equals("-")) continue;
            if (p.length() > 0) p.append(',');
            p.append("{\"fareType\":\"").append(types[i]).append("\",\"totalFareAmount\":\"$")
                    .append(new BigDecimal(f[6 + i]).setScale(2)).append("\"}");
        }
        List<String> stops = new ArrayList<>();
        stops.add(f[0]);
        if (!f[5].equals("-")) stops.addAll(Arrays.asList(f[5].split(",")));
        stops.add(f[1]);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i + 1 < stops.size(); i++)
            s.append(i > 0 ? "," : "").append("{\"departureAirport\":\"").append(stops.get(i))
                    .append("\",\"arrivalAirport\":\"").append(stops.get(i + 1)).append("\"}");
        int minutes = Integer.parseInt(f[4]);
        return "{\"adultFare\":{\"priceDetails\":[" + p + "]},\"flightDetails\":{\"flightSummaryDeparture\":\"" + f[2]
                + " Depart\",\"flightSummaryArrival\":\"" + f[3] + " Arrive\",\"flightSegments\":[" + s
                + "],\"totalTravelDuration\":{\"hrs\":\"" + minutes / 60 + "\",\"mins\":\"" + minutes % 60 + "\"}}}";
    }

    static Resp geo(String ip) throws IOException {
        String lat = "0", lng = "0", country = "", city = "";
        for (String line : data("geoip.txt")) {
            String[] f = line.split("\\s+", 5);
            if (f.length >= 3 && f[0].equals(ip)) {
                lat = f[1]; lng = f[2];
                country = f.length > 3 ? f[3] : "";
                city = f.length > 4 ? f[4] : "";
                break;
            }
        }
        return json(200, "{\"ip\":\"" + ip + "\",\"country_code\":\"" + country + "\",\"city\":\"" + city
                + "\",\"latitude\":" + lat + ",\"longitude\":" + lng + ",\"metro_code\":0}");
    }

    static List<String[]> schedule() throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : data("schedule.txt")) {
            String[] f = line.split("\\s+");
            if (f.length == 9) rows.add(f);
        }
        rows.sort(Comparator.comparing(f -> f[2]));
        return rows;
    }

    // Non-blank lines of a data file, skipping "#" comment lines; re-read on every request.
    static List<String> data(String name) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(dir.resolve(name), StandardCharsets.UTF_8))
            if (!line.isBlank() && !line.trim().startsWith("#")) lines.add(line.trim());
        return lines;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    // Headers normalizes names ("Set-cookie"); with --add-opens the name is stored exactly as given.
    static Field exactHeaderMap() {
        try {
            Field f = Headers.class.getDeclaredField("map");
            f.setAccessible(true);
            return f;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    static void addExact(Headers h, String name, String value) {
        try {
            if (HEADER_MAP != null) {
                ((Map<String, List<String>>) HEADER_MAP.get(h)).computeIfAbsent(name, k -> new ArrayList<>()).add(value);
                return;
            }
        } catch (ReflectiveOperationException e) { /* fall back below */ }
        h.add(name, value);
    }

    static Resp json(int status, String body) { return new Resp(status, "application/json", body + "\n"); }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }
}
