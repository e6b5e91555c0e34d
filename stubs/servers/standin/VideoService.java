/*
 * Stand-in for the cloud video service: its account service, stream server and events server (their
 * paths do not collide, so one HTTP server on 127.0.0.1 serves all three from its root) and the map
 * geocoder (GET json?latlng=lat,lng). It answers every call of the app's BasicAPI from the data of
 * video-service-seed.json as the calls change it: accounts with MD5 passwords and sub-users, cameras,
 * tariffs, balances, motion alarms (seeded in seconds relative to the server's start), public
 * cameras, stream URLs on this host (nothing is streamed), ONVIF URLs, PTZ commands (recorded), cloud
 * ids of two-way audio cameras and generated poster images.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * The video service stand-in. Start it with {@link #start(int)}, then {@link #pointAppHere()}.
 */
public class VideoService {

    private static final String[] CAMERA_KEYS = {"devcode", "name", "url", "pzt", "pzt_port", "stream_type", "status", "lat", "lng"};
    /** rtsp://[login:password@]host[:port][/path] */
    private static final Pattern RTSP = Pattern.compile("rtsp://(?:([^:@/]*):([^@/]*)@)?([^:/@\\s]+)(?::(\\d+))?(/\\S*)?");
    private static final String HOST = "127.0.0.1";

    private final HttpServer server;
    private final JsonObject data;
    private final long startSec = System.currentTimeMillis() / 1000;
    private final Map<String, List<Map<String, String>>> ptz = new HashMap<>();
    private int nextCamera = 1;

    /** An answer with an HTTP error code. */
    private static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private VideoService(int port, JsonObject data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(HOST, port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    /** Starts the service on port (0: any free port) with the seed from the class path. */
    public static VideoService start(int port) {
        return start(port, null);
    }

    /** Starts the service on port with the seed read from seedFile (null: from the class path). */
    public static VideoService start(int port, String seedFile) {
        try (InputStream in = seedFile != null ? new FileInputStream(seedFile)
                : VideoService.class.getResourceAsStream("video-service-seed.json")) {
            return new VideoService(port, JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://" + HOST + ":" + port() + "/";
    }

    /** Points the app's service, stream, events and geocoder URLs at this server. */
    public void pointAppHere() {
        for (String key : new String[]{"invideo.service.url", "invideo.api.url", "invideo.newapi.url", "invideo.geocoder.url"}) {
            System.setProperty(key, baseUrl());
        }
    }

    public void stop() {
        server.stop(0);
    }

    /** PTZ commands sent to a camera, oldest first: maps of action, host, port, login, password. */
    public synchronized List<Map<String, String>> ptzCommands(String devcode) {
        List<Map<String, String>> list = ptz.get(devcode);
        return list == null ? new ArrayList<Map<String, String>>() : new ArrayList<>(list);
    }

    /** A copy of the stored camera (name, tariff_id, lat, lng, address, public, ...), or null. */
    public synchronized JsonObject camera(String devcode) {
        JsonObject c = find(devcode);
        return c == null ? null : c.deepCopy();
    }

    /** A copy of the stored account (id, login, password as MD5, email, balance, ...), or null. */
    public synchronized JsonObject account(String login) {
        for (JsonObject a : accounts()) if (login.equals(str(a, "login"))) return a.deepCopy();
        return null;
    }

    public static void main(String[] args) throws InterruptedException {
        VideoService service = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : null);
        System.out.println("Video service at " + service.baseUrl());
        Thread.currentThread().join();
    }

    private synchronized void answer(HttpExchange ex) throws IOException {
        Map<String, String> q = params(ex.getRequestURI().getRawQuery());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        for (int b; (b = in.read()) != -1; ) body.write(b);
        q.putAll(params(body.toString("UTF-8")));
        int code = 200;
        Object out;
        try {
            out = route(ex.getRequestURI().getPath(), q);
        } catch (Fail f) {
            code = f.code;
            out = f.getMessage();
        } catch (RuntimeException e) {
            code = 400;
            out = "Bad request: " + e;
        }
        byte[] bytes = out instanceof byte[] ? (byte[]) out : out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", out instanceof byte[] ? "image/png"
                : out instanceof JsonElement ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        OutputStream os = ex.getResponseBody();
        os.write(bytes);
        os.close();
    }

    private Object route(String path, Map<String, String> q) throws IOException {
        String dc = q.get("devcode");
        switch (path) {
            case "/users/id": return signIn(q.get("login"), q.get("password"));
            case "/users/register": return register(q.get("login"), q.get("password"), q.get("email"));
            case "/users/balance": return balance(user(q));
            case "/cameras": return cameras(user(q), q.get("sub_id"));
            case "/cameras/add": return addDevice(user(q), q.get("url"));
            case "/cameras/tariffs": return tariffs(q);
            case "/cameras/edit": return edit(own(q), q.get("name"), q.get("tariff_id"));
            case "/cameras/coords": return coords(own(q), q.get("lat"), q.get("lng"), q.get("address"), q.get("public"));
            case "/cameras/public": return publicCameras();
            case "/cameras/poster": return image(need(dc), 160 * Math.max(1, Math.min(4, Integer.parseInt(q.get("size")))));
            case "/cameras/thumb": return image(need(dc), 96);
            case "/stream/info": return info(need(dc));
            // Only the HTTP server is started, so the rtmp address returned here names a port that
            // speaks HTTP, not RTMP, and no stream can be pulled from it.
            case "/stream/rtmp": need(dc); return "rtmp://" + HOST + ":" + port() + "/live";
            // The HLS URL returned here points back at this server, and so does the archive URL
            // built below, but route has no hls/ or archive/ case. Fetching either one gives a 404
            // and no playlist, whereas an HLS address serves an .m3u8 playlist.
            case "/stream/hls": return baseUrl() + "hls/" + str(need(dc), "devcode") + "/index.m3u8";
            case "/stream/archive": return archive(need(dc), Long.parseLong(q.get("start")), Integer.parseInt(q.get("duration")));
            case "/ptz": return ptz(q);
            case "/onvif/url": return onvif(q.get("ip"), q.get("port"), q.get("login"), q.get("password"));
            case "/cloud/id": return cloudId(need(dc));
            case "/cloud/server": return cloudServer(q.get("cloud_id"));
            case "/alarms": return alarms(find(dc), Long.parseLong(q.get("start")), Long.parseLong(q.get("end")));
            case "/json": return geocode(q.get("latlng"));
            default: throw new Fail(404, "Not found: " + path);
        }
    }

    // ---- accounts ----

    private String signIn(String login, String password) {
        for (JsonObject a : accounts()) {
            if (matches(a, login, password)) return str(a, "id");
            for (JsonObject sub : list(a, "subs")) {
                if (matches(sub, login, password)) return str(a, "id") + "," + str(sub, "id");
            }
        }
        return "";
    }

    private static boolean matches(JsonObject a, String login, String password) {
        return str(a, "login").equals(login) && str(a, "password").equalsIgnoreCase(password);
    }

    private String register(String login, String password, String email) {
        if (login == null || login.isEmpty() || password == null || password.isEmpty()) return "";
        int id = 0;
        for (JsonObject a : accounts()) {
            if (login.equals(str(a, "login"))) return "";
            for (JsonObject sub : list(a, "subs")) if (login.equals(str(sub, "login"))) return "";
            id = Math.max(id, a.get("id").getAsInt() + 1);
        }
        JsonObject a = JsonParser.parseString("{balance: 0.0, subs: [], cameras: []}").getAsJsonObject();
        a.addProperty("id", id);
        a.addProperty("login", login);
        a.addProperty("password", password.toLowerCase(Locale.US));
        a.addProperty("email", email);
        data.getAsJsonArray("accounts").add(a);
        return String.valueOf(id);
    }

    private JsonObject user(Map<String, String> q) {
        String id = q.get("user_id");
        for (JsonObject a : accounts()) if (str(a, "id").equals(id)) return a;
        throw new Fail(404, "No user " + id);
    }

    private JsonObject balance(JsonObject a) {
        double cost = 0;
        for (JsonObject c : list(a, "cameras")) cost += tariff(str(c, "tariff_id")).get("cost").getAsDouble();
        JsonObject o = new JsonObject();
        o.addProperty("balance", money(a.get("balance").getAsDouble()));
        o.addProperty("allcost", money(cost));
        return o;
    }

    // ---- cameras ----

    private JsonArray cameras(JsonObject a, String subId) {
        List<String> allowed = null;
        if (subId != null) {
            for (JsonObject sub : list(a, "subs")) {
                if (str(sub, "id").equals(subId)) {
                    allowed = new ArrayList<>();
                    for (JsonElement e : sub.getAsJsonArray("cameras")) allowed.add(e.getAsString());
                }
            }
            if (allowed == null) throw new Fail(404, "No sub-user " + subId);
        }
        JsonArray out = new JsonArray();
        for (JsonObject c : list(a, "cameras")) {
            if (allowed != null && !allowed.contains(str(c, "devcode"))) continue;
            JsonObject v = new JsonObject();
            for (String k : CAMERA_KEYS) if (c.has(k)) v.add(k, c.get(k));
            if (str(c, "poster").equals("true")) v.addProperty("poster", baseUrl() + "cameras/poster?devcode=" + str(c, "devcode") + "&size=2");
            out.add(v);
        }
        return out;
    }

    private String addDevice(JsonObject a, String base64) {
        String url = new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8).trim();
        Matcher m = RTSP.matcher(url);
        if (!m.matches()) return "Camera <b>not added</b>: " + url + " is not an RTSP address";
        for (JsonObject c : list(a, "cameras")) {
            if (url.equals(str(c, "url"))) return "Camera <b>already added</b>: " + str(c, "name");
        }
        String devcode;
        do devcode = String.format(Locale.US, "cam%04d", nextCamera++); while (find(devcode) != null);
        JsonObject c = JsonParser.parseString("{pzt: '0', stream_type: '1', status: 1}").getAsJsonObject();
        c.addProperty("devcode", devcode);
        c.addProperty("name", "Camera " + m.group(3));
        c.addProperty("url", url);
        for (JsonObject t : list(data, "tariffs")) {
            if (!c.has("tariff_id") && "1".equals(str(t, "activeu"))) c.addProperty("tariff_id", str(t, "tariff_id"));
        }
        a.getAsJsonArray("cameras").add(c);
        return "Camera <b>added</b>: " + str(c, "name");
    }

    /** The tariffs and the camera's current one; {"danger": message} when it is not the user's. */
    private JsonObject tariffs(Map<String, String> q) {
        JsonObject out = new JsonObject(), success = new JsonObject(), c;
        try {
            c = own(q);
        } catch (Fail f) {
            out.addProperty("danger", f.getMessage());
            return out;
        }
        success.addProperty("current_tariff_id", str(c, "tariff_id"));
        for (JsonObject t : list(data, "tariffs")) {
            JsonObject d = new JsonObject();
            for (String k : new String[]{"tariff_id", "tariff_name", "tariff_desc", "activeu"}) d.add(k, t.get(k));
            d.addProperty("tariff_cost_length", money(t.get("cost").getAsDouble()) + " / day");
            success.add(str(t, "tariff_id"), d);
        }
        out.addProperty("danger", "");
        out.add("success", success);
        return out;
    }

    /** The camera devcode of account user_id, or a 404. */
    private JsonObject own(Map<String, String> q) {
        for (JsonObject c : list(user(q), "cameras")) if (str(c, "devcode").equals(q.get("devcode"))) return c;
        throw new Fail(404, "Camera " + q.get("devcode") + " not found");
    }

    private String edit(JsonObject c, String name, String tariffId) {
        tariff(tariffId);
        if (name != null && !name.trim().isEmpty()) c.addProperty("name", name.trim());
        c.addProperty("tariff_id", tariffId);
        return "Camera saved";
    }

    private String coords(JsonObject c, String lat, String lng, String address, String isPublic) {
        Double.parseDouble(lat);
        Double.parseDouble(lng);
        c.addProperty("lat", lat);
        c.addProperty("lng", lng);
        if (address != null) c.addProperty("address", address); else c.remove("address");
        c.addProperty("public", "1".equals(isPublic) ? 1 : 0);
        return "Camera placed on the map" + (address != null ? ": " + address : "");
    }

    private JsonArray publicCameras() {
        JsonArray out = new JsonArray();
        for (JsonObject c : cameras()) {
            if (!str(c, "public").equals("1") || !c.has("lat") || !c.has("lng")) continue;
            JsonObject v = new JsonObject();
            for (String k : new String[]{"devcode", "name", "url", "lat"}) v.add(k, c.get(k));
            v.add("lon", c.get("lng"));
            v.addProperty("thumb_url", baseUrl() + "cameras/thumb?devcode=" + str(c, "devcode"));
            out.add(v);
        }
        return out;
    }

    /** A width x (width * 9/16) PNG: a sky and ground in the camera's own colour, and a sun. */
    private static byte[] image(JsonObject c, int w) throws IOException {
        int h = w * 9 / 16, rgb = str(c, "devcode").hashCode() & 0xffffff;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int dx = x - w * 3 / 4, dy = y - h / 4;
                img.setRGB(x, y, dx * dx + dy * dy < h * h / 64 ? 0xffee88 : y > h * 2 / 3 ? (rgb >> 1) & 0x7f7f7f : rgb | 0x404040);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---- stream server ----

    /** The main stream at the camera's size ("video", default 1280x720), the second at half of it. */
    private static JsonElement info(JsonObject c) {
        JsonArray size = c.has("video") ? c.getAsJsonArray("video") : (JsonArray) JsonParser.parseString("[1280, 720]");
        int w = size.get(0).getAsInt(), h = size.get(1).getAsInt();
        return JsonParser.parseString(String.format(Locale.US, "{orign: {code: 200, status: %2$s, message: {name: %1$s,"
                + " status: %2$s, codec: {video: {width: %3$d, height: %4$d}}, codec_second: {video: {width: %5$d,"
                + " height: %6$d}%7$s}, clients: {all: 0}}}}", c.get("name"), c.get("status"), w, h, w / 2, h / 2,
                isAudio(c) ? ", audio: {codec: pcm_mulaw}" : ""));
    }

    private String archive(JsonObject c, long start, int duration) {
        if (tariff(str(c, "tariff_id")).has("no_archive")) throw new Fail(403, "The camera's tariff keeps no archive");
        if (duration <= 0 || start >= System.currentTimeMillis() / 1000) return "";
        return baseUrl() + "archive/" + str(c, "devcode") + "/" + start + "/" + duration + "/index.m3u8";
    }

    /** Finds the PTZ camera at host and port, checks the login, and records the command. */
    private String ptz(Map<String, String> q) {
        String action = q.get("action");
        if (!Arrays.asList("up", "down", "left", "right", "zoomin", "zoomout", "stop").contains(action)) {
            throw new Fail(400, "Unknown action " + action);
        }
        for (JsonObject c : cameras()) {
            Matcher m = RTSP.matcher(str(c, "url"));
            if (!"1".equals(str(c, "pzt")) || !m.matches() || !m.group(3).equals(q.get("host"))
                    || !str(c, "pzt_port").equals(q.get("port"))) continue;
            if (!String.valueOf(m.group(1)).equals(q.get("login")) || !String.valueOf(m.group(2)).equals(q.get("password"))) {
                throw new Fail(403, "Wrong login or password");
            }
            Map<String, String> cmd = new HashMap<>(q);
            cmd.keySet().retainAll(Arrays.asList("action", "host", "port", "login", "password"));
            if (!ptz.containsKey(str(c, "devcode"))) ptz.put(str(c, "devcode"), new ArrayList<Map<String, String>>());
            ptz.get(str(c, "devcode")).add(cmd);
            return "OK " + action;
        }
        throw new Fail(404, "No PTZ camera at " + q.get("host") + ":" + q.get("port"));
    }

    private String onvif(String ip, String port, String login, String password) {
        for (String v : new String[]{ip, port, login, password}) {
            if (v == null || v.trim().isEmpty()) return "Error: ip, port, login and password are all needed";
        }
        return "rtsp://" + login + ":" + password + "@" + ip + ":" + port + "/onvif1";
    }

    private String cloudId(JsonObject c) {
        if (!isAudio(c)) return "";
        return UUID.nameUUIDFromBytes(("cloud/" + str(c, "devcode")).getBytes(StandardCharsets.UTF_8)) + "/1";
    }

    private static boolean isAudio(JsonObject c) {
        return str(c, "audio").equals("true");
    }

    private String cloudServer(String cloudId) {
        for (JsonObject c : cameras()) if (!cloudId.isEmpty() && cloudId.equals(cloudId(c))) return HOST;
        throw new Fail(404, "Unknown cloud id " + cloudId);
    }

    // ---- events server ----

    /** Alarm starts ("s": 1 with the share in motion) and ends ("s": 0) between start and end. */
    private JsonElement alarms(JsonObject c, long start, long end) {
        if (c == null) return JsonParser.parseString("{code: 404, message: 'no camera'}");
        TreeMap<Long, JsonElement> events = new TreeMap<>();
        for (JsonElement e : c.has("alarms") ? c.getAsJsonArray("alarms") : new JsonArray()) {
            JsonArray alarm = e.getAsJsonArray();
            long from = startSec + alarm.get(0).getAsLong(), to = startSec + alarm.get(1).getAsLong();
            if (from >= start && from <= end) {
                events.put(from, JsonParser.parseString("{'s': 1, 'p': {'Area': {'ActivePrecent': " + alarm.get(2) + "}}}"));
            }
            if (to >= start && to <= end) events.put(to, JsonParser.parseString("{'s': 0}"));
        }
        JsonObject message = new JsonObject(), out = new JsonObject();
        for (Map.Entry<Long, JsonElement> e : events.entrySet()) message.add(String.valueOf(e.getKey()), e.getValue());
        out.addProperty("code", 200);
        out.add("message", message);
        return out;
    }

    // ---- geocoder ----

    /** "Navoi Street 12, Tashkent (41.3111, 69.2797)": street and number from the coordinates. */
    private static JsonElement geocode(String latlng) {
        double lat, lng;
        try {
            lat = Double.parseDouble(latlng.split(",")[0].trim());
            lng = Double.parseDouble(latlng.split(",")[1].trim());
        } catch (RuntimeException e) {
            return JsonParser.parseString("{results: [], status: INVALID_REQUEST}");
        }
        // The street and house number are not looked up. They come from a hash of the coordinates
        // rounded down to thousandths, so points a few metres apart can get unrelated streets. A
        // point with nothing at it still gets status OK here, while a reverse geocoding service
        // returns the real address of the place, or no result.
        String[] streets = {"Amir Temur", "Navoi", "Shota Rustaveli", "Mustaqillik", "Bunyodkor"};
        long h = Math.abs((long) Math.floor(lat * 1000) * 31 + (long) Math.floor(lng * 1000));
        String city = Math.hypot(lat - 41.31, lng - 69.27) < 0.5 ? ", Tashkent"
                : Math.hypot(lat - 39.65, lng - 66.96) < 0.5 ? ", Samarkand" : "";
        JsonObject out = JsonParser.parseString("{results: [{}], status: OK}").getAsJsonObject();
        out.getAsJsonArray("results").get(0).getAsJsonObject().addProperty("formatted_address", String.format(Locale.US,
                "%s Street %d%s (%.4f, %.4f)", streets[(int) (h % streets.length)], 1 + h % 97, city, lat, lng));
        return out;
    }

    // ---- helpers ----

    private List<JsonObject> accounts() {
        return list(data, "accounts");
    }

    private List<JsonObject> cameras() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject a : accounts()) out.addAll(list(a, "cameras"));
        return out;
    }

    private JsonObject find(String devcode) {
        for (JsonObject c : cameras()) if (str(c, "devcode").equals(devcode)) return c;
        return null;
    }

    private JsonObject need(String devcode) {
        JsonObject c = find(devcode);
        if (c == null) throw new Fail(404, "Camera " + devcode + " not found");
        return c;
    }

    private JsonObject tariff(String id) {
        for (JsonObject t : list(data, "tariffs")) if (str(t, "tariff_id").equals(id)) return t;
        throw new Fail(400, "Unknown tariff " + id);
    }

    private static List<JsonObject> list(JsonObject o, String key) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : o.getAsJsonArray(key)) out.add(e.getAsJsonObject());
        return out;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static String money(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    private static Map<String, String> params(String raw) throws IOException {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            out.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"),
                    i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return out;
    }
}
