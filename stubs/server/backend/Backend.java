/*
 * Stand-in for every server the app talks to, reached as the JVM's HTTP proxy and routed by host
 * and path: the main backend (/smartmobilityws/... and /service/trip/search on
 * ws.transitdemo.example, mobility.example, api.example, carpool.example and webservice.example,
 * port 8090), ParkingWeb (parking.example:8080), the citybik.es API (api.citybik.es), Google static
 * maps and Facebook profile pictures (a plain PNG) and the ACRA crash report store
 * (crashreports.example:5984). All state is held in memory; see shared/notes/api.md.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Backend implements HttpHandler {
    private static final List<String> MAIN_HOSTS = Arrays.asList("ws.transitdemo.example", "mobility.example",
            "api.example", "carpool.example", "webservice.example");
    private static final String IMAGE_BASE = "http://ws.transitdemo.example:8090/smartmobilityws/images/";
    private static final String STATIONS_FILE = "stubs/server/backend/ciclopi-stations.json";
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR42mO4e/cuAAUyApj98CkjAAAAAElFTkSuQmCC");
    private static final String TIME = "yyyy-MM-dd'T'HH:mm:ss", DAY = "yyyy-MM-dd";
    private static final long MIN = 60000L, HOUR = 60 * MIN;
    private static final int SLOTS = 40, HANDICAP_SLOTS = 4, WELCOME_COINS = 3, FEEDBACK_PAGE = 20;
    private static final int[] WALKS = {0, 500, 1000, 1500, 2000}, WAITS = {0, 5, 15, 30, 45, 60};
    private static final Object[][] CITIES = {{"Pisa", 43.7166, 10.4010}, {"Firenze", 43.7731, 11.2560},
            {"Livorno", 43.5485, 10.3106}, {"Lucca", 43.8429, 10.5027}, {"Pontedera", 43.6631, 10.6327},
            {"Empoli", 43.7196, 10.9466}, {"Prato", 43.8777, 11.1022}, {"Pistoia", 43.9335, 10.9177},
            {"Viareggio", 43.8657, 10.2513}, {"Cascina", 43.6760, 10.5540}, {"San Giuliano Terme", 43.7632, 10.4401},
            {"Massa", 44.0354, 10.1398}, {"Siena", 43.3188, 11.3308}, {"Montecatini Terme", 43.8834, 10.7746}};

    static class Fail extends RuntimeException {
        final int code;
        Fail(int code, String message) { super(message); this.code = code; }
    }

    static class Reply {
        final int code; final String type; final byte[] body;
        Reply(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
    }

    static class U {
        int id; String email, password, socialId, firstname, lastname, phone, address, workplace, imageUrl = "", pushToken;
        Integer gender, smoke, colleagues, neighbors, music; Long dob; boolean mail = true, push = true;
        byte[] image; int imageVersion;
        final List<Map<String, String>> pushes = new ArrayList<>();
    }

    static class P { U user; double[] from, to; long time; double leg; Integer queryId, reminderId; }

    static class T {
        int id, nSeats, length; U driver; long start, arrival; String startAddress, endAddress, reason;
        Integer smoke, music, neighbors, colleagues; boolean sameGender, deleted;
        List<double[]> points = new ArrayList<>(); final List<P> passengers = new ArrayList<>();
    }

    static class Q { int id; U user; double[] start, dest; long time; int walk, wait; }

    static class R {
        int id, type = 1, walk, wait; U user; boolean active = true; double[] start, dest, iStart, iDest;
        String startAddress, destAddress; long time; Integer tripId;
    }

    static class F { U from, to; int tripId; float score; String text; }

    static class M { int id, tripId; U sender; String text; long time; }

    static class Res { int id, slot; U user; long start, end; boolean deleted; }

    /** What a search found on one trip: pick-up and drop-off {lat, lng, position along the route, distance}. */
    static class Match { T trip; double[] a, b; long pick; double timeDiff, smart; }

    private final HttpServer server;
    private final ExecutorService pool;
    private final JsonObject stations;
    private int seq;
    private final Map<Integer, U> users = new LinkedHashMap<>();
    private final Map<String, U> sessions = new HashMap<>();
    private final Map<Integer, T> trips = new LinkedHashMap<>();
    private final Map<Integer, Q> queries = new HashMap<>();
    private final Map<Integer, R> reminders = new LinkedHashMap<>();
    private final List<F> feedbacks = new ArrayList<>();
    private final List<M> messages = new ArrayList<>();
    private final List<Res> reservations = new ArrayList<>();
    private final List<String> reports = new ArrayList<>();

    private Backend(int port) throws IOException {
        stations = new JsonParser().parse(new String(Files.readAllBytes(
                Paths.get(System.getProperty("user.dir"), STATIONS_FILE)), StandardCharsets.UTF_8)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newFixedThreadPool(4);
        server.setExecutor(pool);
        server.createContext("/", this);
    }

    private volatile long clockOffset;

    public static Backend start(int port) throws IOException {
        Backend backend = new Backend(port);
        backend.server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** The pushes sent to this user, oldest first: the GCM data map (all values strings) plus "pushToken". */
    public synchronized List<Map<String, String>> pushesFor(String email) {
        U u = byEmail(email);
        return u == null ? new ArrayList<Map<String, String>>() : new ArrayList<>(u.pushes);
    }

    /** Lets time pass for the server alone, as if its clock ran ahead (trips start, arrive and become past). */
    public synchronized void passTime(long millis) {
        clockOffset += millis;
    }

    private long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    /** The crash report bodies received, as sent. */
    public synchronized List<String> crashReports() {
        return new ArrayList<>(reports);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18090;
        start(port);
        System.out.println("Backend stand-in listening on 127.0.0.1:" + port);
    }

    // ------------------------------------------------------------------ HTTP

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost();
            if (host == null) {
                host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            }
            byte[] body = readAll(ex.getRequestBody());
            synchronized (this) {
                reply = route(host.toLowerCase(Locale.ROOT), ex.getRequestMethod(), uri.getPath(),
                        params(uri.getRawQuery()), body);
            }
        } catch (Fail f) {
            reply = json(f.code, obj("error", f.getMessage()));
        } catch (IllegalStateException | NumberFormatException | com.google.gson.JsonParseException e) {
            reply = json(400, obj("error", "unreadable request: " + e));
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = json(500, obj("error", String.valueOf(e)));
        }
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        if (reply.type != null) {
            ex.getResponseHeaders().set("Content-Type", reply.type);
        }
        ex.sendResponseHeaders(reply.code, reply.body == null ? -1 : reply.body.length);
        if (reply.body != null) {
            OutputStream out = ex.getResponseBody();
            out.write(reply.body);
        }
        ex.close();
    }

    private Reply route(String host, String method, String path, Map<String, String> q, byte[] body) {
        if (MAIN_HOSTS.contains(host) && path.startsWith("/smartmobilityws/")) {
            return main(method, path.substring("/smartmobilityws/".length()).split("/"), q, body);
        }
        if (MAIN_HOSTS.contains(host) && path.equals("/service/trip/search")) {
            return main(method, new String[]{"trip", "search"}, q, body);
        }
        if (host.equals("parking.example") && path.startsWith("/ParkingWeb/")) {
            return parkingWeb(path.substring("/ParkingWeb/".length()), q);
        }
        // Only the ciclopi network answers here; the real citybik.es API serves other networks
        // too.
        if (host.equals("api.citybik.es") && path.equals("/v2/networks/ciclopi")) {
            return bikes(q);
        }
        // Every static map request and every path ending in /picture gets the same fixed PNG,
        // whatever size, centre or user is asked for, unlike the real services.
        if (host.equals("maps.googleapis.com") && path.startsWith("/maps/api/staticmap")
                || host.equals("graph.facebook.com") && path.endsWith("/picture")) {
            return new Reply(200, "image/png", PNG);
        }
        if (host.equals("crashreports.example") && path.startsWith("/acra-gotogether/_design/acra-storage/_update/report")
                && (method.equals("PUT") || method.equals("POST"))) {
            reports.add(new String(body, StandardCharsets.UTF_8));
            return json(201, obj("ok", true, "id", path.substring(path.lastIndexOf('/') + 1)));
        }
        throw new Fail(404, "no such resource: " + host + path);
    }

    private Reply main(String m, String[] s, Map<String, String> q, byte[] body) {
        String a = s.length > 0 ? s[0] : "", b = s.length > 1 ? s[1] : null, c = s.length > 2 ? s[2] : null;
        long now = now();
        switch (a) {
            case "user":
                return user(m, b, c, q, body, now);
            case "trip":
                return trip(m, b, c, q, body, now);
            case "query":
                need(m, "GET");
                U qu = me(q);
                if ("fromReminder".equals(b)) {
                    R r = reminder(qu, c);
                    return ok(query(null, r.start, r.dest, r.time, r.walk, r.wait));
                }
                Q qq = queries.get(id(b));
                if (qq == null || qq.user != qu) {
                    throw new Fail(404, "no such query");
                }
                return ok(query(qq.id, qq.start, qq.dest, qq.time, qq.walk, qq.wait));
            case "reminder":
                return reminder(m, b, c, q, body, now);
            case "stats":
                if ("monthRoutesClusters".equals(b)) {
                    need(m, "GET");
                    return ok(clusters(now));
                }
                break;
            case "images":
                return images(m, b, c, q, body);
            case "message":
                return message(m, b, q, body, now);
            default:
        }
        throw new Fail(404, "no such resource");
    }

    // ------------------------------------------------------------------ users

    private Reply user(String m, String b, String c, Map<String, String> q, byte[] body, long now) {
        if ("email".equals(b) && c != null) {
            need(m, "GET");
            return ok(self(known(byEmail(c))));
        }
        if ("loginNew".equals(b) || "socialLogin".equals(b)) {
            need(m, "PUT", "POST");
            return login(parse(body), "socialLogin".equals(b), now);
        }
        if ("register".equals(b) || "socialRegister".equals(b)) {
            need(m, "POST");
            return register(parse(body), "socialRegister".equals(b));
        }
        if ("dashboard".equals(b)) {
            need(m, "GET");
            return ok(dashboard(me(q), now));
        }
        if ("parkingCoins".equals(b)) {
            need(m, "GET");
            U u = me(q);
            return ok(obj("availableCoins", total(u, now) - spent(u), "totalCoins", total(u, now),
                    "smartParkingAvailable", parkingAllowed(u) ? 1 : 0));
        }
        if ("parkingReservation".equals(b)) {
            need(m, "PUT");
            U u = me(q);
            return ok(reservation(reserve(u, number(q.get("startDate")), number(q.get("endDate")), now), TIME));
        }
        U u = known(users.get(id(b)));
        if (c == null) {
            need(m, "PUT");
            own(me(q), u);
            JsonObject o = parse(body);
            for (String k : new String[]{"firstname", "lastname", "gender", "dob", "address", "workplace"}) {
                if (!o.has(k) || o.get(k).isJsonNull() || o.get(k).getAsString().trim().isEmpty()) {
                    throw new Fail(403, "missing " + k);
                }
            }
            fill(u, o);
            u.phone = str(o, "phone");
            return ok(self(u));
        }
        switch (c) {
            case "trips":
                need(m, "GET");
                return ok(tripList(u, false, now));
            case "acceptedTrips":
                need(m, "GET");
                own(me(q), u);
                return ok(tripList(u, true, now));
            case "unratedTrips":
                need(m, "GET");
                own(me(q), u);
                JsonArray unrated = new JsonArray();
                for (T t : byStart()) {
                    if (!t.deleted && t.arrival < now && passenger(t, u) != null && feedback(u, t) == null) {
                        unrated.add(trip(t));
                    }
                }
                return ok(unrated);
            case "feedback":
                need(m, "POST");
                return ok(addFeedback(me(q), u, parse(body), now));
            case "feedbacks":
                need(m, "GET");
                List<F> list = new ArrayList<>();
                for (F f : feedbacks) {
                    if (f.to == u) {
                        list.add(0, f);
                    }
                }
                JsonArray page = new JsonArray();
                int offset = Math.max(0, number(q.get("offset")) == null ? 0 : number(q.get("offset")).intValue());
                for (F f : list.subList(Math.min(offset, list.size()), Math.min(offset + FEEDBACK_PAGE, list.size()))) {
                    page.add(feedbackJson(f));
                }
                return ok(page);
            case "logout":
                need(m, "DELETE");
                own(me(q), u);
                sessions.remove(q.get("token"));
                return new Reply(204, null, null);
            case "settings":
                if (q.get("token") != null) {
                    own(me(q), u);
                }
                if (!m.equals("GET")) {
                    JsonObject o = body.length == 0 ? new JsonObject() : parse(body);
                    u.mail = flag(o, q, "mailSetting", u.mail);
                    u.push = flag(o, q, "pushSetting", u.push);
                }
                return ok(obj("mailSetting", u.mail, "pushSetting", u.push));
            default:
        }
        throw new Fail(404, "no such resource");
    }

    private Reply login(JsonObject o, boolean social, long now) {
        U u = byEmail(str(o, "email"));
        if (u == null) {
            throw new Fail(401, "unknown user");
        }
        String password = str(o, "password"), socialId = str(o, "socialId");
        if (!social && (password == null || !password.equals(u.password)) // a plain login needs the account's password
                || social && socialId != null && u.socialId != null && !socialId.equals(u.socialId)) {
            throw new Fail(401, "wrong credentials");
        }
        JsonObject device = o.has("loginDevice") && o.get("loginDevice").isJsonObject()
                ? o.getAsJsonObject("loginDevice") : new JsonObject();
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, u);
        if (str(device, "pushToken") != null) {
            u.pushToken = str(device, "pushToken");
        }
        JsonObject r = self(u);
        r.add("loginDevice", obj("deviceType", integer(device, "deviceType") == null ? 1 : integer(device, "deviceType"),
                "accessToken", token, "pushToken", u.pushToken, "userId", u.id, "lastLogin", format(DAY, now),
                "os", str(device, "os") == null ? "android" : str(device, "os")));
        return ok(r);
    }

    private Reply register(JsonObject o, boolean social) {
        U u = new U();
        u.email = str(o, "email") == null ? null : str(o, "email").trim().toLowerCase(Locale.ROOT);
        u.password = social ? null : str(o, "password");
        u.socialId = str(o, "socialId");
        u.phone = str(o, "phone");
        fill(u, o);
        if (u.email == null || !u.email.contains("@") || u.firstname == null || u.lastname == null
                || u.gender == null || u.dob == null || u.address == null || u.workplace == null || u.smoke == null
                || u.music == null || u.neighbors == null || u.colleagues == null || !social && u.password == null) {
            throw new Fail(400, "missing required field");
        }
        if (byEmail(u.email) != null) {
            throw new Fail(409, "e-mail already registered");
        }
        u.id = ++seq;
        users.put(u.id, u);
        return ok(self(u));
    }

    /** Copies the profile fields present in the body; preferences only when 1-5, gender only when 0/1. */
    private static void fill(U u, JsonObject o) {
        for (String k : new String[]{"firstname", "lastname", "address", "workplace", "imageUrl"}) {
            String v = str(o, k);
            if (v != null) {
                switch (k) {
                    case "firstname": u.firstname = v; break;
                    case "lastname": u.lastname = v; break;
                    case "address": u.address = v; break;
                    case "workplace": u.workplace = v; break;
                    default: u.imageUrl = v;
                }
            }
        }
        Integer g = integer(o, "gender");
        if (g != null && (g == 0 || g == 1)) {
            u.gender = g;
        }
        Long dob = str(o, "dob") == null ? null : parse(DAY, str(o, "dob"));
        if (dob != null) {
            u.dob = dob;
        }
        u.smoke = pref(integer(o, "smoke"), u.smoke);
        u.music = pref(integer(o, "music"), u.music);
        u.neighbors = pref(integer(o, "neighbors"), u.neighbors);
        u.colleagues = pref(integer(o, "colleagues"), u.colleagues);
    }

    private static Integer pref(Integer v, Integer old) {
        return v != null && v >= 1 && v <= 5 ? v : old;
    }

    private JsonObject dashboard(U u, long now) {
        float offered = 0, accepted = 0;
        T next = null;
        for (T t : trips.values()) {
            P p = passenger(t, u);
            if (t.deleted || t.driver != u && p == null) {
                continue;
            }
            if (t.arrival < now) {
                offered += t.driver == u && !t.passengers.isEmpty() ? t.length / 1000f : 0;
                accepted += p != null ? (float) (p.leg / 1000) : 0;
            } else if (t.start > now && (next == null || t.start < next.start)) {
                next = t;
            }
        }
        return obj("freeSlots", freeSlots(now), "freeHandicapSlots", HANDICAP_SLOTS, "offeredKm", offered,
                "acceptedKm", accepted, "reputation", reputation(u), "availableCoins", total(u, now) - spent(u),
                "totalCoins", total(u, now), "nextTrip", next == null ? null : trip(next));
    }

    private JsonObject addFeedback(U from, U to, JsonObject o, long now) {
        T t = trips.get(integer(o, "tripId"));
        if (t == null || t.driver != to || passenger(t, from) == null) {
            throw new Fail(400, "not a passenger of a trip driven by that user");
        }
        if (t.arrival >= now) {
            throw new Fail(400, "the trip has not ended yet");
        }
        if (feedback(from, t) != null) {
            throw new Fail(409, "trip already rated");
        }
        Double score = o.has("score") && o.get("score").isJsonPrimitive() ? o.get("score").getAsDouble() : null;
        if (score == null || Math.round(score) < 1 || Math.round(score) > 5) {
            throw new Fail(400, "score must be 1-5");
        }
        F f = new F();
        f.from = from;
        f.to = to;
        f.tripId = t.id;
        f.score = Math.round(score);
        f.text = str(o, "text");
        feedbacks.add(f);
        return feedbackJson(f);
    }

    private JsonObject feedbackJson(F f) {
        return obj("text", f.text, "score", f.score, "from", pub(f.from), "to", pub(f.to), "tripId", f.tripId);
    }

    private F feedback(U from, T t) {
        for (F f : feedbacks) {
            if (f.from == from && f.tripId == t.id) {
                return f;
            }
        }
        return null;
    }

    private float reputation(U u) {
        float sum = 0;
        int n = 0;
        for (F f : feedbacks) {
            if (f.to == u) {
                sum += f.score;
                n++;
            }
        }
        return n == 0 ? 0 : sum / n;
    }

    private JsonObject pub(U u) {
        return obj("userId", u.id, "email", u.email, "firstname", u.firstname, "lastname", u.lastname,
                "gender", u.gender, "dob", u.dob == null ? null : format(DAY, u.dob), "imageUrl", u.imageUrl,
                "reputation", reputation(u), "smoke", u.smoke, "music", u.music, "neighbors", u.neighbors,
                "colleagues", u.colleagues, "workplace", u.workplace, "phone", u.phone, "address", u.address);
    }

    private JsonObject self(U u) {
        JsonObject o = pub(u);
        for (Map.Entry<String, JsonElement> e : obj("socialId", u.socialId, "mailSetting", u.mail, "pushSetting", u.push).entrySet()) {
            o.add(e.getKey(), e.getValue());
        }
        return o;
    }

    private U byEmail(String email) {
        for (U u : users.values()) {
            if (u.email.equalsIgnoreCase(String.valueOf(email).trim())) {
                return u;
            }
        }
        return null;
    }

    private U me(Map<String, String> q) {
        U u = sessions.get(q.get("token"));
        if (u == null) {
            throw new Fail(401, "login required");
        }
        return u;
    }

    private static void own(U me, U u) {
        if (me != u) {
            throw new Fail(403, "not your account");
        }
    }

    private static U known(U u) {
        if (u == null) {
            throw new Fail(404, "no such user");
        }
        return u;
    }

    private void push(U to, Object... keyValues) {
        if (!to.push) {
            return;
        }
        Map<String, String> data = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            if (keyValues[i + 1] != null) {
                data.put((String) keyValues[i], String.valueOf(keyValues[i + 1]));
            }
        }
        data.put("pushToken", to.pushToken == null ? "" : to.pushToken);
        to.pushes.add(data);
    }

    private static String image(U u) {
        return u.imageUrl != null && !u.imageUrl.isEmpty() ? u.imageUrl : String.valueOf(u.gender);
    }

    private static String name(U u) {
        return u.firstname + " " + u.lastname;
    }

    // ------------------------------------------------------------------ trips

    private Reply trip(String m, String b, String c, Map<String, String> q, byte[] body, long now) {
        U me = me(q);
        if (b == null) {
            need(m, "GET");
            JsonArray list = new JsonArray();
            for (String id : String.valueOf(q.get("ids")).split(",")) {
                T t = trips.get(id(id.trim()));
                if (t != null && !t.deleted) {
                    list.add(trip(t));
                }
            }
            return ok(list);
        }
        if ("listoftrips".equals(b)) {
            need(m, "POST");
            return ok(offer(me, new JsonParser().parse(new String(body, StandardCharsets.UTF_8)).getAsJsonArray(), now));
        }
        if ("search".equals(b)) {
            need(m, "PUT", "POST");
            return ok(search(me, parse(body), now));
        }
        T t = trips.get(id(b));
        if (t == null || t.deleted) {
            throw new Fail(404, "no such trip");
        }
        if (c == null && m.equals("GET")) {
            return ok(trip(t));
        }
        if (c == null && m.equals("DELETE")) {
            if (t.driver != me) {
                throw new Fail(403, "not your trip");
            }
            if (t.start - now < 2 * HOUR) {
                throw new Fail(400, "too late to delete the trip");
            }
            t.deleted = true;
            for (P p : t.passengers) {
                push(p.user, "type", 5, "tripId", t.id, "tripTime", t.start, "driver", name(t.driver),
                        "userImageUrl", image(t.driver), "queryId", p.queryId, "reminderId", p.reminderId);
            }
            return new Reply(204, null, null);
        }
        if ("removePassenger".equals(c)) {
            need(m, "DELETE");
            P p = passenger(t, me);
            if (p == null) {
                throw new Fail(400, "not a passenger");
            }
            if (t.start - now < 2 * HOUR) {
                throw new Fail(400, "too late to leave the trip");
            }
            t.passengers.remove(p);
            push(t.driver, "type", 4, "tripId", t.id, "tripTime", t.start, "passenger", name(me), "userImageUrl", image(me));
            return new Reply(204, null, null);
        }
        need(m, "PUT");
        if ("addPassenger".equals(c)) {
            Q query = queries.get(id(q.get("queryId")));
            return ok(join(me, t, point(q, "intersectionStartLat", "intersectionStartLong"),
                    point(q, "intersectionDestLat", "intersectionDestLong"),
                    query != null && query.user == me ? query.id : null, null, now));
        }
        if ("addPassengerFromReminder".equals(c)) {
            R r = reminders.get(id(q.get("reminderId")));
            if (r == null || r.user != me) {
                r = null;
                for (R x : reminders.values()) {
                    r = x.user == me && Objects.equals(x.tripId, t.id) ? x : r;
                }
            }
            return ok(join(me, t, point(q, "intersectionStartLat", "intersectionStartLong"),
                    point(q, "intersectionDestLat", "intersectionDestLong"), null, r == null ? null : r.id, now));
        }
        if ("addPassengerFromCluster".equals(c)) {
            return ok(join(me, t, point(q, "fromLat", "fromLong"), point(q, "toLat", "toLong"), null, null, now));
        }
        throw new Fail(404, "no such resource");
    }

    private JsonArray offer(U driver, JsonArray body, long now) {
        List<T> created = new ArrayList<>();
        for (JsonElement e : body) {
            JsonObject o = e.getAsJsonObject();
            T t = new T();
            Long start = time(o.get("startTime")), arrival = time(o.get("arrivalTime"));
            if (start == null || start <= now) {
                throw new Fail(400, "the start time must be in the future");
            }
            t.start = start;
            t.arrival = arrival == null || arrival < start ? start : arrival;
            JsonObject trajectory = o.has("trajectory") && o.get("trajectory").isJsonObject()
                    ? o.getAsJsonObject("trajectory") : new JsonObject();
            if (trajectory.has("points") && trajectory.get("points").isJsonArray()) {
                for (JsonElement p : trajectory.getAsJsonArray("points")) {
                    t.points.add(new double[]{p.getAsJsonObject().get("latitude").getAsDouble(),
                            p.getAsJsonObject().get("longitude").getAsDouble()});
                }
            }
            Integer seats = integer(o, "nSeats");
            if (t.points.isEmpty() || seats == null || seats < 1) {
                throw new Fail(400, "a trip needs a trajectory and seats");
            }
            t.nSeats = seats;
            t.driver = driver;
            t.length = integer(o, "length") != null ? integer(o, "length") : (int) Math.round(routeLength(t));
            t.smoke = clamp(integer(o, "smoke"), driver.smoke);
            t.music = clamp(integer(o, "music"), driver.music);
            t.neighbors = clamp(integer(o, "neighbors"), driver.neighbors);
            t.colleagues = integer(o, "colleagues") == null ? null : clamp(integer(o, "colleagues"), driver.colleagues);
            t.sameGender = Boolean.parseBoolean(str(o, "driverSameGender"));
            t.startAddress = str(o, "startAddress");
            t.endAddress = str(o, "endAddress");
            t.reason = str(o, "reason");
            created.add(t);
        }
        JsonArray result = new JsonArray();
        for (T t : created) {
            t.id = ++seq;
            trips.put(t.id, t);
            result.add(trip(t));
            for (R r : reminders.values()) {
                Match match = r.active && r.time > now ? match(t, r.user, r.start, r.dest, r.time, r.walk, r.wait, now) : null;
                if (match != null) {
                    r.tripId = t.id;
                    r.iStart = new double[]{match.a[0], match.a[1]};
                    r.iDest = new double[]{match.b[0], match.b[1]};
                    push(r.user, "type", 1, "tripId", t.id, "reminderId", r.id);
                }
            }
        }
        return result;
    }

    private static Integer clamp(Integer v, Integer fallback) {
        if (v == null || v < 1) {
            v = fallback == null ? 1 : fallback;
        }
        return Math.max(1, Math.min(5, v));
    }

    private JsonObject search(U me, JsonObject o, long now) {
        Long time = time(o.get("startTime"));
        if (time == null) {
            throw new Fail(400, "startTime missing");
        }
        if (time < now + 55 * MIN) {
            throw new Fail(400, "search at least one hour ahead");
        }
        Q query = new Q();
        query.id = ++seq;
        query.user = me;
        query.start = point(o, "startPoint");
        query.dest = point(o, "destPoint");
        query.time = time;
        query.walk = integer(o, "maxWalkingDistance") == null ? 0 : integer(o, "maxWalkingDistance");
        query.wait = integer(o, "waitingTime") == null ? 0 : integer(o, "waitingTime");
        queries.put(query.id, query);
        List<Match> found = new ArrayList<>();
        for (T t : trips.values()) {
            Match match = match(t, me, query.start, query.dest, time, query.walk, query.wait, now);
            if (match != null) {
                found.add(match);
            }
        }
        Map<Match, Integer> simple = new HashMap<>();
        Collections.sort(found, new Comparator<Match>() {
            public int compare(Match x, Match y) {
                int c = Long.compare(Math.round(x.a[3] + x.b[3]), Math.round(y.a[3] + y.b[3]));
                return c != 0 ? c : Double.compare(x.timeDiff, y.timeDiff);
            }
        });
        for (Match match : found) {
            simple.put(match, simple.size() + 1);
        }
        Collections.sort(found, new Comparator<Match>() {
            public int compare(Match x, Match y) {
                return Double.compare(x.smart, y.smart);
            }
        });
        JsonArray list = new JsonArray();
        for (Match match : found) {
            JsonObject j = trip(match.trip);
            j.add("intersectionStartPoint", point(match.a));
            j.add("intersectionDestPoint", point(match.b));
            j.addProperty("walkingDistance", Math.round(match.a[3] + match.b[3]));
            j.addProperty("waitingMinutes", (match.pick - match.trip.start) / (float) MIN);
            j.addProperty("simpleRankingPosition", simple.get(match));
            j.addProperty("simpleRankingValue", (float) Math.round(match.a[3] + match.b[3]));
            j.addProperty("smartRankingPosition", list.size() + 1);
            j.addProperty("smartRankingValue", (float) match.smart);
            list.add(j);
        }
        return obj("queryId", query.id, "trips", list);
    }

    /**
     * The ride test of a search or a reminder: the trip is open to the user, a point of the route lies
     * within walking distance of the start and a later one of the destination, and the car passes the
     * pick-up within the waiting time of the requested time.
     */
    private Match match(T t, U who, double[] start, double[] dest, long time, int walk, int wait, long now) {
        if (t.deleted || t.start <= now || t.driver == who || passenger(t, who) != null || free(t) <= 0
                || t.sameGender && !Objects.equals(t.driver.gender, who.gender)) {
            return null;
        }
        double max = walk <= 0 ? 22 : walk;
        double[] a = start == null ? end(t, false) : near(t.points, start, 0);
        if (a[3] > max) {
            return null;
        }
        double[] b = dest == null ? end(t, true) : near(t.points, dest, a[2]);
        if (b[3] > max || b[2] <= a[2]) {
            return null;
        }
        long pick = pickTime(t, a[2]);
        double diff = Math.abs(pick - time) / (double) MIN;
        if (diff > (wait <= 0 ? 5 : wait)) {
            return null;
        }
        Match match = new Match();
        match.trip = t;
        match.a = a;
        match.b = b;
        match.pick = pick;
        match.timeDiff = diff;
        float reputation = reputation(t.driver);
        match.smart = (a[3] + b[3]) / 100 + diff / 5 + Math.abs(t.smoke - nz(who.smoke, t.smoke))
                + Math.abs(t.music - nz(who.music, t.music)) + Math.abs(t.neighbors - nz(who.neighbors, t.neighbors))
                + (t.colleagues == null ? 0 : Math.abs(t.colleagues - nz(who.colleagues, t.colleagues)))
                + (reputation > 0 ? 5 - reputation : 2.5);
        return match;
    }

    private static int nz(Integer v, int fallback) {
        return v == null ? fallback : v;
    }

    private JsonObject join(U me, T t, double[] from, double[] to, Integer queryId, Integer reminderId, long now) {
        if (t.start <= now) {
            throw new Fail(400, "the trip has already started");
        }
        if (t.driver == me) {
            throw new Fail(400, "the driver can't join the trip");
        }
        if (passenger(t, me) != null) {
            throw new Fail(409, "already a passenger");
        }
        if (free(t) <= 0) {
            throw new Fail(409, "no free seats");
        }
        if (t.sameGender && !Objects.equals(t.driver.gender, me.gender)) {
            throw new Fail(400, "the driver takes passengers of the same gender only");
        }
        double[] a = from == null ? end(t, false) : near(t.points, from, 0);
        double[] b = to == null ? end(t, true) : near(t.points, to, a[2]);
        P p = new P();
        p.user = me;
        p.from = new double[]{a[0], a[1]};
        p.to = new double[]{b[0], b[1]};
        p.time = pickTime(t, a[2]);
        p.leg = b[2] - a[2];
        p.queryId = queryId;
        p.reminderId = reminderId;
        t.passengers.add(p);
        push(t.driver, "type", 3, "tripId", t.id, "tripTime", t.start, "passenger", name(me), "userImageUrl", image(me));
        return passengerJson(p);
    }

    private JsonArray tripList(U u, boolean accepted, long now) {
        JsonArray list = new JsonArray();
        for (T t : byStart()) {
            if (!t.deleted && t.arrival > now - 24 * HOUR && (accepted ? passenger(t, u) != null : t.driver == u)) {
                list.add(trip(t));
            }
        }
        return list;
    }

    private List<T> byStart() {
        List<T> list = new ArrayList<>(trips.values());
        Collections.sort(list, new Comparator<T>() {
            public int compare(T x, T y) {
                return Long.compare(x.start, y.start);
            }
        });
        return list;
    }

    private JsonObject trip(T t) {
        JsonArray points = new JsonArray(), passengers = new JsonArray();
        for (double[] p : t.points) {
            points.add(point(p));
        }
        for (P p : t.passengers) {
            passengers.add(passengerJson(p));
        }
        return obj("tripId", t.id, "nSeats", t.nSeats, "freeSeats", free(t), "startTime", t.start,
                "arrivalTime", t.arrival, "startAddress", t.startAddress, "endAddress", t.endAddress,
                "length", t.length, "trajectory", obj("points", points), "driver", pub(t.driver),
                "passengers", passengers, "smoke", t.smoke, "music", t.music, "neighbors", t.neighbors,
                "colleagues", t.colleagues, "driverSameGender", t.sameGender, "reason", t.reason, "selected", false);
    }

    private JsonObject passengerJson(P p) {
        return obj("user", pub(p.user), "intersectionStartPoint", point(p.from), "intersectionDestPoint", point(p.to),
                "intersectionStartTime", p.time);
    }

    private static P passenger(T t, U u) {
        for (P p : t.passengers) {
            if (p.user == u) {
                return p;
            }
        }
        return null;
    }

    private static int free(T t) {
        return t.nSeats - t.passengers.size();
    }

    /** Main routes: this month's upcoming trips grouped by the cities they start and end in. */
    private JsonArray clusters(long now) {
        Calendar today = calendar(now);
        Map<String, JsonObject> groups = new LinkedHashMap<>();
        for (T t : byStart()) {
            Calendar start = calendar(t.start);
            if (t.deleted || t.start <= now || start.get(Calendar.YEAR) != today.get(Calendar.YEAR)
                    || start.get(Calendar.MONTH) != today.get(Calendar.MONTH)) {
                continue;
            }
            String from = place(t.points.get(0)), to = place(t.points.get(t.points.size() - 1));
            JsonObject g = groups.get(from + "\n" + to);
            if (g == null) {
                g = obj("minStart", t.start, "startCity", from, "destCity", to, "numberOfTrips", 0, "tripsIds", new JsonArray());
                groups.put(from + "\n" + to, g);
            }
            g.addProperty("maxStart", t.start);
            g.addProperty("numberOfTrips", g.get("numberOfTrips").getAsInt() + 1);
            g.getAsJsonArray("tripsIds").add(t.id);
        }
        List<JsonObject> list = new ArrayList<>(groups.values());
        Collections.sort(list, new Comparator<JsonObject>() {
            public int compare(JsonObject x, JsonObject y) {
                return y.get("numberOfTrips").getAsInt() - x.get("numberOfTrips").getAsInt();
            }
        });
        JsonArray result = new JsonArray();
        for (JsonObject g : list) {
            result.add(g);
        }
        return result;
    }

    // ------------------------------------------------------------------ geometry

    private static double distance(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /**
     * The point of the route nearest to p, not before minPos metres along it:
     * {latitude, longitude, metres along the route, distance from p}.
     */
    private static double[] near(List<double[]> points, double[] p, double minPos) {
        double[] best = new double[]{points.get(0)[0], points.get(0)[1], 0, distance(p, points.get(0))};
        double pos = 0;
        for (int k = 0; k + 1 < points.size(); k++) {
            double[] a = points.get(k), b = points.get(k + 1);
            double len = distance(a, b), c = Math.cos(Math.toRadians(a[0]));
            double bx = (b[1] - a[1]) * c, by = b[0] - a[0], px = (p[1] - a[1]) * c, py = p[0] - a[0];
            double f = bx * bx + by * by == 0 ? 0 : Math.max(0, Math.min(1, (px * bx + py * by) / (bx * bx + by * by)));
            if (pos + len < minPos) {
                pos += len;
                continue;
            }
            if (pos + f * len < minPos) {
                f = (minPos - pos) / len;
            }
            double[] q = {a[0] + f * (b[0] - a[0]), a[1] + f * (b[1] - a[1])};
            double d = distance(p, q);
            if (best[2] < minPos || d < best[3]) {
                best = new double[]{q[0], q[1], pos + f * len, d};
            }
            pos += len;
        }
        return best;
    }

    private static double[] end(T t, boolean last) {
        double[] p = t.points.get(last ? t.points.size() - 1 : 0);
        return new double[]{p[0], p[1], last ? routeLength(t) : 0, 0};
    }

    private static double routeLength(T t) {
        double sum = 0;
        for (int k = 0; k + 1 < t.points.size(); k++) {
            sum += distance(t.points.get(k), t.points.get(k + 1));
        }
        return sum;
    }

    /** When the car passes the point pos metres along the route, evenly between start and arrival. */
    private static long pickTime(T t, double pos) {
        double total = routeLength(t);
        return t.start + (total == 0 ? 0 : Math.round((t.arrival - t.start) * Math.min(1, pos / total)));
    }

    /** The nearest known town within 20 km, or the coordinates as text. */
    private static String place(double[] p) {
        String best = null;
        double bestDistance = 20000;
        for (Object[] city : CITIES) {
            double d = distance(p, new double[]{(Double) city[1], (Double) city[2]});
            if (d < bestDistance) {
                bestDistance = d;
                best = (String) city[0];
            }
        }
        return best != null ? best : String.format(Locale.US, "%.5f, %.5f", p[0], p[1]);
    }

    // ------------------------------------------------------------------ queries and reminders

    private JsonObject query(Integer id, double[] start, double[] dest, long time, int walk, int wait) {
        return obj("queryId", id, "startPoint", start == null ? null : point(start), "destPoint",
                dest == null ? null : point(dest), "startTime", format(TIME, time),
                "maxWalkingDistance", nearest(WALKS, walk), "waitingTime", nearest(WAITS, wait));
    }

    private static int nearest(int[] options, int v) {
        int best = options[0];
        for (int o : options) {
            best = Math.abs(o - v) < Math.abs(best - v) ? o : best;
        }
        return best;
    }

    private Reply reminder(String m, String b, String c, Map<String, String> q, byte[] body, long now) {
        U me = me(q);
        if (b == null) {
            need(m, "POST");
            JsonObject o = parse(body);
            R r = new R();
            r.start = point(o, "startPoint");
            r.dest = point(o, "destPoint");
            Long time = time(o.get("startTime"));
            if (r.start == null || r.dest == null || time == null) {
                throw new Fail(400, "a reminder needs start, destination and time");
            }
            r.id = ++seq;
            r.user = me;
            r.time = time;
            r.type = integer(o, "type") != null && integer(o, "type") >= 1 && integer(o, "type") <= 3 ? integer(o, "type") : 1;
            r.walk = integer(o, "maxWalkingDistance") == null ? 0 : integer(o, "maxWalkingDistance");
            r.wait = integer(o, "waitingTime") == null ? 0 : integer(o, "waitingTime");
            r.startAddress = str(o, "startAddress") != null ? str(o, "startAddress") : place(r.start);
            r.destAddress = str(o, "destAddress") != null ? str(o, "destAddress") : place(r.dest);
            reminders.put(r.id, r);
            return ok(reminderJson(r));
        }
        if ("user".equals(b)) {
            need(m, "GET");
            own(me, known(users.get(id(c))));
            JsonArray list = new JsonArray();
            List<R> active = new ArrayList<>();
            for (R r : reminders.values()) {
                if (r.user == me && r.active && r.time > now) {
                    active.add(r);
                }
            }
            Collections.sort(active, new Comparator<R>() {
                public int compare(R x, R y) {
                    return Long.compare(x.time, y.time);
                }
            });
            for (R r : active) {
                list.add(reminderJson(r));
            }
            return ok(list);
        }
        R r = reminder(me, b);
        if (c == null && m.equals("GET")) {
            return ok(reminderJson(r));
        }
        if (c == null && m.equals("DELETE")) {
            r.active = false;
            return new Reply(204, null, null);
        }
        if ("activate".equals(c)) {
            need(m, "PUT");
            r.active = true;
            return new Reply(204, null, null);
        }
        throw new Fail(404, "no such resource");
    }

    private R reminder(U me, String id) {
        R r = reminders.get(id(id));
        if (r == null || r.user != me) {
            throw new Fail(404, "no such reminder");
        }
        return r;
    }

    private JsonObject reminderJson(R r) {
        return obj("reminderId", r.id, "type", r.type, "startPoint", point(r.start), "destPoint", point(r.dest),
                "startAddress", r.startAddress, "destAddress", r.destAddress, "startTime", format(TIME, r.time),
                "maxWalkingDistance", r.walk, "waitingTime", r.wait,
                "intersectionStartPoint", r.iStart == null ? null : point(r.iStart),
                "intersectionDestPoint", r.iDest == null ? null : point(r.iDest));
    }

    // ------------------------------------------------------------------ images and chat

    private Reply images(String m, String b, String c, Map<String, String> q, byte[] body) {
        if ("updateUserProfileWithString".equals(b)) {
            need(m, "PUT", "POST");
            U u = known(users.get(id(c)));
            own(me(q), u);
            byte[] png;
            try {
                png = Base64.getMimeDecoder().decode(new String(body, StandardCharsets.US_ASCII).trim());
            } catch (IllegalArgumentException e) {
                throw new Fail(400, "not base64");
            }
            if (png.length == 0) {
                throw new Fail(400, "empty image");
            }
            u.image = png;
            u.imageUrl = IMAGE_BASE + u.id + "/" + (++u.imageVersion) + ".png";
            return new Reply(200, "text/plain; charset=utf-8", u.imageUrl.getBytes(StandardCharsets.UTF_8));
        }
        need(m, "GET");
        U u = users.get(id(b));
        if (u == null || u.image == null || c == null) {
            throw new Fail(404, "no such image");
        }
        return new Reply(200, "image/png", u.image);
    }

    private Reply message(String m, String b, Map<String, String> q, byte[] body, long now) {
        U me = me(q);
        if (b != null) {
            need(m, "GET");
            for (M x : messages) {
                if (x.id == id(b)) {
                    participant(me, trips.get(x.tripId));
                    return ok(messageJson(x));
                }
            }
            throw new Fail(404, "no such message");
        }
        if (m.equals("GET")) {
            T t = participant(me, trips.get(id(q.get("tripId"))));
            JsonArray list = new JsonArray();
            for (M x : messages) {
                if (x.tripId == t.id) {
                    list.add(messageJson(x));
                }
            }
            return ok(list);
        }
        need(m, "POST", "PUT");
        JsonObject o = parse(body);
        T t = participant(me, trips.get(integer(o, "tripId")));
        String text = str(o, "text");
        if (text == null || text.trim().isEmpty()) {
            throw new Fail(400, "empty message");
        }
        M x = new M();
        x.id = ++seq;
        x.tripId = t.id;
        x.sender = me;
        x.text = text;
        x.time = now;
        messages.add(x);
        List<U> others = new ArrayList<>();
        others.add(t.driver);
        for (P p : t.passengers) {
            others.add(p.user);
        }
        others.remove(me);
        for (U u : others) {
            push(u, "type", 2, "tripId", t.id, "messageId", x.id, "userName", name(me),
                    "excerpt", text.length() > 60 ? text.substring(0, 60) + "…" : text, "userImageUrl", image(me));
        }
        return ok(messageJson(x));
    }

    private static T participant(U me, T t) {
        if (t == null) {
            throw new Fail(404, "no such trip");
        }
        if (t.driver != me && passenger(t, me) == null) {
            throw new Fail(400, "not in this trip");
        }
        return t;
    }

    private JsonObject messageJson(M x) {
        return obj("messageId", x.id, "tripId", x.tripId, "messageTime", String.valueOf(x.time), "sender", pub(x.sender),
                "text", x.text);
    }

    // ------------------------------------------------------------------ parking

    private static boolean parkingAllowed(U u) {
        return u.workplace != null && u.workplace.toUpperCase(Locale.ROOT).contains("CNR");
    }

    /** Welcome coins plus one for every completed trip the user drove with passengers. */
    private int total(U u, long now) {
        int coins = WELCOME_COINS;
        for (T t : trips.values()) {
            coins += t.driver == u && !t.deleted && t.arrival < now && !t.passengers.isEmpty() ? 1 : 0;
        }
        return coins;
    }

    /** One coin per reservation; deleting a reservation gives it back. */
    private int spent(U u) {
        int coins = 0;
        for (Res r : reservations) {
            coins += r.user == u && !r.deleted ? 1 : 0;
        }
        return coins;
    }

    private int freeSlots(long now) {
        int free = SLOTS;
        for (Res r : reservations) {
            free -= !r.deleted && r.start <= now && now < r.end ? 1 : 0;
        }
        return free;
    }

    private Res reserve(U u, Long start, Long end, long now) {
        if (start == null || end == null || start >= end) {
            throw new Fail(400, "bad interval");
        }
        Calendar s = calendar(start), e = calendar(end), midnight = calendar(now);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        if (start < midnight.getTimeInMillis() || s.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY
                || s.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY || s.get(Calendar.DAY_OF_YEAR) != e.get(Calendar.DAY_OF_YEAR)
                || (start % MIN) != 0 || (end % MIN) != 0 || s.get(Calendar.MINUTE) != 0 || e.get(Calendar.MINUTE) != 0) {
            throw new Fail(400, "day not available");
        }
        if (!parkingAllowed(u) || total(u, now) - spent(u) <= 0) {
            throw new Fail(403, "not enough coins");
        }
        int slot = 0;
        for (int candidate = SLOTS; candidate >= 1; candidate--) {
            boolean taken = false;
            for (Res r : reservations) {
                boolean overlaps = !r.deleted && r.start < end && start < r.end;
                if (overlaps && r.user == u) {
                    throw new Fail(400, "already booked at that time");
                }
                taken |= overlaps && r.slot == candidate;
            }
            slot = taken ? slot : candidate;
        }
        if (slot == 0) {
            throw new Fail(400, "no free slot");
        }
        Res r = new Res();
        r.id = ++seq;
        r.user = u;
        r.slot = slot;
        r.start = start;
        r.end = end;
        reservations.add(r);
        return r;
    }

    private static JsonObject reservation(Res r, String pattern) {
        return obj("id", r.id, "idSlot", r.slot, "start", format(pattern, r.start), "end", format(pattern, r.end));
    }

    private Reply parkingWeb(String op, Map<String, String> q) {
        long now = now();
        String pattern = "yyyy-MM-dd HH:mm:ss.SSS";
        if (op.equals("getParkingInfo")) {
            return ok(obj("free_slot", freeSlots(now), "free_slot_H", HANDICAP_SLOTS));
        }
        if (!Arrays.asList("getReservationList", "deleteReservation", "postReservation").contains(op)) {
            throw new Fail(404, "no such service");
        }
        U u = byEmail(q.get("userMail"));
        if (u == null) {
            return ok(obj("esito", false, "response", "Utente non riconosciuto"));
        }
        JsonArray list = new JsonArray();
        if (op.equals("deleteReservation")) {
            for (Res r : reservations) {
                if (r.user == u && !r.deleted && r.end > now && String.valueOf(r.id).equals(q.get("reservationId"))) {
                    r.deleted = true;
                    return ok(obj("esito", true, "response", "Prenotazione cancellata"));
                }
            }
            return ok(obj("esito", false, "response", "Prenotazione non trovata"));
        }
        if (op.equals("postReservation")) {
            try {
                list.add(reservation(reserve(u, parse("yyyy-MM-dd HH:mm:ss", q.get("start")),
                        parse("yyyy-MM-dd HH:mm:ss", q.get("end")), now), pattern));
            } catch (Fail f) {
                return ok(obj("esito", false, "response", f.code == 403 ? "Crediti insufficienti" : "non disponibile"));
            }
            return ok(obj("esito", true, "response", "OK", "reservations", list));
        }
        List<Res> mine = new ArrayList<>();
        for (Res r : reservations) {
            if (r.user == u && !r.deleted && r.end > now) {
                mine.add(r);
            }
        }
        Collections.sort(mine, new Comparator<Res>() {
            public int compare(Res x, Res y) {
                return Long.compare(x.start, y.start);
            }
        });
        for (Res r : mine) {
            list.add(reservation(r, pattern));
        }
        return ok(obj("esito", true, "response", "OK", "reservations", list));
    }

    // ------------------------------------------------------------------ bikes

    private Reply bikes(Map<String, String> q) {
        // Station data come from the file loaded at start-up and never change between calls,
        // unlike the live API.
        JsonObject network = stations.getAsJsonObject("network").deepCopy();
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'000Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        String now = utc.format(now());
        for (JsonElement station : network.getAsJsonArray("stations")) {
            // Every station gets the request's time, shifted by passTime, as its timestamp, while
            // the real API reports each station's own update time.
            station.getAsJsonObject().addProperty("timestamp", now);
        }
        if (q.get("fields") != null) {
            JsonObject some = new JsonObject();
            for (String field : q.get("fields").split(",")) {
                if (network.has(field.trim())) {
                    some.add(field.trim(), network.get(field.trim()));
                }
            }
            network = some;
        }
        return ok(obj("network", network));
    }

    // ------------------------------------------------------------------ helpers

    private static void need(String method, String... allowed) {
        if (!Arrays.asList(allowed).contains(method)) {
            throw new Fail(405, method + " not allowed");
        }
    }

    private static Reply ok(JsonElement body) {
        return json(200, body);
    }

    private static Reply json(int code, JsonElement body) {
        return new Reply(code, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject obj(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            Object v = keyValues[i + 1];
            if (v instanceof JsonElement) {
                o.add((String) keyValues[i], (JsonElement) v);
            } else if (v instanceof Number) {
                o.addProperty((String) keyValues[i], (Number) v);
            } else if (v instanceof Boolean) {
                o.addProperty((String) keyValues[i], (Boolean) v);
            } else if (v != null) {
                o.addProperty((String) keyValues[i], v.toString());
            }
        }
        return o;
    }

    private static JsonObject point(double[] p) {
        return obj("latitude", p[0], "longitude", p[1]);
    }

    private static double[] point(JsonObject o, String key) {
        if (!o.has(key) || !o.get(key).isJsonObject()) {
            return null;
        }
        JsonObject p = o.getAsJsonObject(key);
        return new double[]{p.get("latitude").getAsDouble(), p.get("longitude").getAsDouble()};
    }

    /** A point from two query parameters; missing, unreadable or 0,0 gives null. */
    private static double[] point(Map<String, String> q, String lat, String lng) {
        try {
            double[] p = {Double.parseDouble(q.get(lat)), Double.parseDouble(q.get(lng))};
            return p[0] == 0 && p[1] == 0 ? null : p;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static JsonObject parse(byte[] body) {
        JsonElement e = new JsonParser().parse(new String(body, StandardCharsets.UTF_8));
        if (!e.isJsonObject()) {
            throw new Fail(400, "a JSON object is expected");
        }
        return e.getAsJsonObject();
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : null;
    }

    private static Integer integer(JsonObject o, String key) {
        Long v = o.has(key) && o.get(key).isJsonPrimitive() ? number(o.get(key).getAsString()) : null;
        return v == null ? null : v.intValue();
    }

    private static boolean flag(JsonObject o, Map<String, String> q, String key, boolean old) {
        String v = str(o, key) != null ? str(o, key) : q.get(key);
        return v == null ? old : Boolean.parseBoolean(v);
    }

    private static Long number(String s) {
        try {
            return s == null ? null : (long) Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int id(String s) {
        Long v = number(s);
        return v == null ? -1 : v.intValue();
    }

    /** A JSON time: epoch ms (number or numeric string), "yyyy-MM-dd'T'HH:mm:ss" or "yyyy-MM-dd", local time. */
    private static Long time(JsonElement e) {
        if (e == null || !e.isJsonPrimitive()) {
            return null;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isNumber() || p.getAsString().matches("-?\\d+")) {
            return p.getAsLong();
        }
        Long t = parse(TIME, p.getAsString());
        return t != null ? t : parse(DAY, p.getAsString());
    }

    private static Long parse(String pattern, String s) {
        try {
            SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
            f.setTimeZone(TimeZone.getDefault());
            return s == null ? null : f.parse(s.replace('+', ' ')).getTime();
        } catch (ParseException e) {
            return null;
        }
    }

    private static String format(String pattern, long time) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getDefault());
        return f.format(time);
    }

    private static Calendar calendar(long time) {
        Calendar c = Calendar.getInstance(TimeZone.getDefault());
        c.setTimeInMillis(time);
        return c;
    }

    private static Map<String, String> params(String rawQuery) {
        Map<String, String> q = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                try {
                    q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1).replace("+", "%2B"), "UTF-8"));
                } catch (IOException | IllegalArgumentException e) {
                    q.put(pair, "");
                }
            }
        }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
