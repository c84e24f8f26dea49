/*
 * Stands in for the Digivents event server, which cannot be had: a small HTTP server (the JDK's
 * com.sun.net.httpserver, no framework) on 127.0.0.1 that answers every call the app makes. Its
 * state is held in memory, loaded at start from stubs/seed/seed.json, stubs/seed/content-<id>.json
 * and stubs/seed/files/, and every answer is computed from that state and the request.
 */
package com.raltalix.digivents.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The Digivents server stand-in. Start: {@link #shared()} (once per JVM, for tests) or {@link #main}.
 * Settings (system properties): {@code digivents.server} (its address, default
 * http://127.0.0.1:8780), {@code digivents.seed} (default stubs/seed), {@code digivents.stub.keystore}
 * plus {@code digivents.stub.tlsPort} (default 443) for the TLS listener of the fixed
 * {@code <id>gamification.sample.example} hosts.
 * <p>
 * "envelope" = {@code {status: "ok"|"error", error, result}} (ServiceResponse); "cookie" = the
 * {@code Cookie} header holding the {@code DigiventsAuth=<token>} that login set, else 401;
 * "basic" = {@code Authorization: Basic base64(DigiventsAppKey:DigiventsClientKey)} of an event, which
 * also names the event, else 401 {@code {Message}}. Dates are "yyyy-MM-dd'T'HH:mm:ss".
 * <ul>
 * <li>POST /api/auth/login, form user, password (service user or event user) → envelope, result = token,
 *     header Set-Cookie DigiventsAuth=token; wrong credentials → status "error", no cookie.</li>
 * <li>POST /api/auth/jwt, form user, password, eventCode → envelope, result = a JWT (HS256; claims sub,
 *     IdEvtUser, IdEvento, exp = now + 1 h); wrong credentials → status "error".</li>
 * <li>GET /api/events[?client=C] (cookie, no code) → envelope, result = [Evento], client C's only when given.</li>
 * <li>GET /api/events?code=C (cookie) → envelope, result = Evento; unknown code → "error" "event not found".</li>
 * <li>GET /api/events/{ev} (cookie) → envelope, result = Evento ({Id, IdCliente, Codice, Nome, Password, ...}).</li>
 * <li>GET /api/events/{ev}/parameters (cookie) → envelope, result = {ConfigConstants field name: value}.</li>
 * <li>GET /api/events/{ev}/content (cookie) → stubs/seed/content-{ev}.json verbatim; 404 when there is none.</li>
 * <li>GET /api/events/{ev}/me (cookie of an event user) → envelope, result = EvtUser (no Password).</li>
 * <li>POST /api/events/{ev}/users/find (cookie), JSON {QrCode} or {Id} → envelope, result = [EvtUserMinimal
 *     {Id, FullName, Nome, Cognome, Azienda, PictureUrl}] of that event's users with that code or id.</li>
 * <li>POST /api/events/{ev}/bookmarks (cookie), JSON {IdUser, add, items: [{tipo, id}]} → envelope,
 *     result = the user's bookmarks [{tipo, id}] after the change.</li>
 * <li>POST /api/events/{ev}/socialwall/audio (cookie), JSON {IdUser, Url} → envelope, result = the
 *     event's number of audios.</li>
 * <li>POST /api/contacts (cookie), JSON {ID_E, ID_UR, ID_UO, QR} → envelope, result = {evtUser:
 *     EvtUserMinimal, contact: ScambioBiglietti {Id, IdEvento, IdUtente, IdUtenteLetto, QrCode, Data}}; the same
 *     pair again → "error" "contact already added"; an unknown ID_UO → "error" "user not found".</li>
 * <li>POST /api/myagenda (cookie), JSON EvtUserAgenda {IdAgenda, IdEvtUser, IdTipoMyAgenda, Note} →
 *     the stored EvtUserAgenda (plus Id); a row of my_agenda_view.</li>
 * <li>DELETE /api/myagenda/{sessionId}?idUser=U (cookie) → envelope, result = rows removed.</li>
 * <li>POST /api/query (cookie), JSON {fields, table: "my_agenda_view", where: "col = v and ..."} →
 *     envelope, result = rows (columns id, id_object, id_evt_user, id_tipo_my_agenda, note), or
 *     [{count: n}] for fields "count(*) as count".</li>
 * <li>POST /api/stats, JSON {stats: [Statistica], rates: [Valutazione]} → envelope, result = {stats, rates}
 *     totals received so far.</li>
 * <li>GET /api/{ev}/QRRead.ashx?IdEvento&amp;IdUser&amp;QR → {result: {VOTE}} or {result: {URL}} from the
 *     event's qrCodes; a second vote by the same user, or an unknown code → {error}.</li>
 * <li>GET /api/gamification/target.ashx?QR&amp;IdUser&amp;IdEvento (QR_GAMIFICATION_URL) → {success: true,
 *     data: url} for a code in the event's gamificationTargets, else {success: false, error: "invalid_qr_code"}.</li>
 * <li>GET https://{ev}gamification.sample.example/QRRead.ashx?IdUser&amp;IdEvento&amp;QR&amp;DIGIVENTS_LOGGED_USER
 *     (TLS listener, by Host) → "1" for the user's first scan of one of the event's gamificationCodes, else "0".</li>
 * <li>GET|POST /api/checkin/checkin.ashx?m=setMovimentoQrCode&amp;IdEvento&amp;qr&amp;idSessione → a check-in:
 *     {error: null, result: {EvtUser: "EvtUser as a JSON string", CheckInSessione}} or {error: text};
 *     missing parameters or a "closed" session → empty body.</li>
 * <li>POST /webapi/CheckIn/setMovement (basic), JSON CarriedOutCheckIn {IdSessione, QrCode, Source, CheckIn, Data} →
 *     {EvtUser, Session: {Id, Nome, CheckinPostMessage, CheckoutPostMessage}}; errors {Message}: 404
 *     "user not found" (QrCode, or GOAPP_CHECKIN_x_y_z_{id}), 404 "session not found", 403 "unauthorized
 *     user for the session" (a session with a users list), 409 "movement already registered" (same
 *     direction as the last one; a check-out needs a check-in); no QrCode or IdSessione → 400 text/plain,
 *     a "closed" session → 500 text/plain (both: the app's _010).</li>
 * <li>POST /webapi/Logging/logException (basic), JSON {Message, StackTrace, Timestamp} → {Id}.</li>
 * <li>POST /webapi/Mediolanum/traceWowButton (basic), JSON {IdEvento, Pass, Timestamp} → {Id, NextTimestamp:
 *     the next UTC midnight, epoch seconds}.</li>
 * <li>POST /webapi/Mediolanum/getWowMedia (basic) → {Url} = the event's wowMedia; none → 404 {Message}.</li>
 * <li>GET /live/stream, header Authorization: Bearer JWT (from /api/auth/jwt) → text/event-stream held open,
 *     one "data: RoomMessage" line per message to a room of that user; a bad or expired token → 401.</li>
 * <li>POST /live/rooms/{a_b}/messages (Bearer JWT of user a or b), JSON {text} → {delivered: open streams
 *     reached}; the message {roomKey, sender {userKey, idEvtUser, fullName, chat}, text, date} goes to a and b.</li>
 * <li>POST /parse/1/push, headers X-Parse-Application-Id and X-Parse-Master-Key of an event, any body →
 *     {result: true, pushes: n}; other keys → 401.</li>
 * <li>GET /public/{name} → a seed file; a private one (sito.zip) needs the cookie, else 401; unknown → 404.</li>
 * </ul>
 */
public class StubServer {

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final Pattern COOKIE = Pattern.compile("DigiventsAuth=([^;\\s]+)");

    private final String base;
    private final Map<Long, JsonObject> events = new LinkedHashMap<>();
    private final Map<Long, String> contents = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Set<String> privateFiles = new HashSet<>();
    private final Map<String, JsonObject> tokens = new HashMap<>();
    private final JsonArray serviceUsers, users, checkins, contacts, myAgenda, bookmarks;
    private final JsonArray stats = new JsonArray(), rates = new JsonArray(), audios = new JsonArray();
    private final JsonArray exceptions = new JsonArray(), traces = new JsonArray(), pushes = new JsonArray();
    private final Set<String> votes = new HashSet<>(), scans = new HashSet<>();
    private final byte[] jwtKey = new byte[32];
    private long nextId = 1000;
    private final Map<Long, java.util.List<OutputStream>> liveStreams = new java.util.concurrent.ConcurrentHashMap<>();

    private StubServer(String base, File seedDir) throws IOException {
        this.base = base;
        String text = new String(Files.readAllBytes(new File(seedDir, "seed.json").toPath()), StandardCharsets.UTF_8);
        JsonObject seed = JsonParser.parseString(text.replace("{server}", base)).getAsJsonObject();
        for (JsonElement e : seed.getAsJsonArray("events")) {
            long id = e.getAsJsonObject().getAsJsonObject("evento").get("Id").getAsLong();
            events.put(id, e.getAsJsonObject());
            File content = new File(seedDir, "content-" + id + ".json");
            if (content.exists()) {
                contents.put(id, new String(Files.readAllBytes(content.toPath()), StandardCharsets.UTF_8));
            }
        }
        for (JsonElement e : seed.getAsJsonArray("files")) {
            String name = e.getAsJsonObject().get("name").getAsString();
            files.put(name, Files.readAllBytes(new File(seedDir, "files/" + name).toPath()));
            if (e.getAsJsonObject().has("private") && e.getAsJsonObject().get("private").getAsBoolean()) {
                privateFiles.add(name);
            }
        }
        serviceUsers = seed.getAsJsonArray("serviceUsers");
        users = seed.getAsJsonArray("users");
        checkins = seed.getAsJsonArray("checkins");
        contacts = seed.getAsJsonArray("contacts");
        myAgenda = seed.getAsJsonArray("myAgenda");
        bookmarks = seed.getAsJsonArray("bookmarks");
        new SecureRandom().nextBytes(jwtKey);
    }

    /** The JVM's one instance (started on first call, also across Robolectric sandboxes); returns its address. */
    public static String shared() throws IOException {
        synchronized (System.getProperties()) {
            String running = System.getProperty("digivents.stubserver.running");
            if (running == null) {
                running = start().base;
                System.setProperty("digivents.stubserver.running", running);
            }
            return running;
        }
    }

    /** Starts a stand-in at the {@code digivents.server} address, plus its TLS listener when a keystore is set. */
    public static StubServer start() throws IOException {
        URI uri = URI.create(System.getProperty("digivents.server", "http://127.0.0.1:8780"));
        String base = "http://127.0.0.1:" + uri.getPort();
        StubServer stub = new StubServer(base, new File(System.getProperty("digivents.seed", "stubs/seed")));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", uri.getPort()), 0);
        stub.serve(http);
        String keystore = System.getProperty("digivents.stub.keystore");
        if (keystore != null && new File(keystore).exists()) {
            try {
                char[] pass = System.getProperty("digivents.stub.storepass", "changeit").toCharArray();
                KeyStore ks = KeyStore.getInstance("PKCS12");
                try (FileInputStream in = new FileInputStream(keystore)) {
                    ks.load(in, pass);
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, pass);
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(kmf.getKeyManagers(), null, null);
                HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1",
                        Integer.getInteger("digivents.stub.tlsPort", 443)), 0);
                https.setHttpsConfigurator(new HttpsConfigurator(ssl));
                stub.serve(https);
            } catch (Exception e) {
                System.err.println("Digivents stand-in: no TLS listener: " + e);
            }
        }
        return stub;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Digivents server stand-in listening at " + System.getProperty("digivents.server", "http://127.0.0.1:8780"));
        Thread.currentThread().join();
    }

    private void serve(HttpServer server) {
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "digivents-stub");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    // ---- HTTP plumbing ----

    /** One request: method, path, parameters (query and form), body and headers. */
    private static final class Req {
        final HttpExchange ex;
        final String method, path, body;
        final Map<String, String> params = new HashMap<>();

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            parse(ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parse(body);
            }
        }

        private void parse(String raw) {
            if (raw == null) return;
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) params.put(decode(pair.substring(0, i)), decode(pair.substring(i + 1)));
            }
        }

        String header(String name) { return ex.getRequestHeaders().getFirst(name); }

        String param(String name) { return params.get(name); }

        JsonObject json() {
            try {
                return JsonParser.parseString(body).getAsJsonObject();
            } catch (Exception e) {
                return null;
            }
        }
    }

    /** One answer. */
    private static final class Reply {
        final int code;
        final String type;
        final byte[] bytes;
        String cookie;

        Reply(int code, String type, byte[] bytes) {
            this.code = code;
            this.type = type;
            this.bytes = bytes;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        if (ex.getRequestURI().getPath().equals("/live/stream")) {
            liveStream(ex);
            return;
        }
        Reply reply;
        try {
            Req req = new Req(ex);
            synchronized (this) {
                reply = route(req);
            }
        } catch (Exception e) {
            reply = text(500, e.toString());
        }
        if (reply.cookie != null) {
            ex.getResponseHeaders().add("Set-Cookie", reply.cookie);
        }
        ex.getResponseHeaders().add("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.code, reply.bytes.length == 0 ? -1 : reply.bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.bytes);
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static Reply text(int code, String s) {
        return new Reply(code, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply json(int code, JsonElement e) {
        return new Reply(code, "application/json; charset=utf-8", GSON.toJson(e).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply ok(JsonElement result) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "ok");
        o.add("error", JsonNull.INSTANCE);
        o.add("result", result == null ? JsonNull.INSTANCE : result);
        return json(200, o);
    }

    private static Reply error(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "error");
        o.addProperty("error", message);
        o.add("result", JsonNull.INSTANCE);
        return json(code, o);
    }

    private static Reply message(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("Message", message);
        return json(code, o);
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static long num(JsonObject o, String key) {
        try {
            return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsLong() : 0;
        } catch (Exception e) {
            return -1;
        }
    }

    private static long num(String s) {
        try {
            return s == null ? 0 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
    }

    // ---- routes ----

    private Reply route(Req r) throws Exception {
        String p = r.path;
        String host = r.header("Host");
        Matcher m;
        if (host != null && (m = match("(\\d+)gamification\\..*", host)) != null) {
            return gamificationScan(num(m.group(1)), r);
        }
        if (p.startsWith("/public/")) return file(r, p.substring("/public/".length()));
        if (p.equals("/api/auth/login")) return login(r);
        if (p.equals("/api/auth/jwt")) return jwt(r);
        if (p.equals("/api/stats")) return stats(r);
        if (p.equalsIgnoreCase("/api/checkin/checkin.ashx")) return legacyCheckin(r);
        if (p.equals("/api/gamification/target.ashx")) return gamificationTarget(r);
        if (p.equals("/parse/1/push")) return parsePush(r);
        if (p.startsWith("/webapi/")) return webApi(r, p.substring("/webapi/".length()));
        if ((m = match("/api/(\\d+)/QRRead\\.ashx", p)) != null) return qrRead(r, num(m.group(1)));
        if ((m = match("/live/rooms/(\\d+)_(\\d+)/messages", p)) != null) return liveMessage(r, num(m.group(1)), num(m.group(2)));

        JsonObject who = loggedIn(r);
        if (who == null) return error(401, "not logged in");
        if (p.equals("/api/events") && r.param("code") == null) {
            JsonArray list = new JsonArray();
            for (JsonObject ev : events.values()) {
                long client = num(r.param("client"));
                if (client <= 0 || num(ev.getAsJsonObject("evento"), "IdCliente") == client) list.add(ev.get("evento"));
            }
            return ok(list);
        }
        if (p.equals("/api/events")) {
            for (JsonObject ev : events.values()) {
                if (ev.getAsJsonObject("evento").get("Codice").getAsString().equalsIgnoreCase(String.valueOf(r.param("code")).trim())) {
                    return ok(ev.get("evento"));
                }
            }
            return error(200, "event not found");
        }
        if ((m = match("/api/events/(\\d+)(/[a-z/]+)?", p)) != null) return event(r, num(m.group(1)), m.group(2), who);
        if (p.equals("/api/contacts")) return contact(r.json());
        if (p.equals("/api/myagenda")) return addToAgenda(r.json());
        if ((m = match("/api/myagenda/(\\d+)", p)) != null && r.method.equals("DELETE")) {
            long session = num(m.group(1)), user = num(r.param("idUser"));
            int before = myAgenda.size();
            myAgenda.asList().removeIf(e -> num(e.getAsJsonObject(), "id_object") == session
                    && num(e.getAsJsonObject(), "id_evt_user") == user);
            return ok(GSON.toJsonTree(before - myAgenda.size()));
        }
        if (p.equals("/api/query")) return query(r.json());
        return error(404, "not found: " + p);
    }

    private JsonObject loggedIn(Req r) {
        String cookie = r.header("Cookie");
        Matcher m = cookie == null ? null : COOKIE.matcher(cookie);
        return m != null && m.find() ? tokens.get(m.group(1)) : null;
    }

    private Reply file(Req r, String name) {
        name = decode(name);
        byte[] bytes = files.get(name);
        if (bytes == null) return text(404, "not found");
        if (privateFiles.contains(name) && loggedIn(r) == null) return text(401, "not logged in");
        String type = name.endsWith(".pdf") ? "application/pdf" : name.endsWith(".jpg") ? "image/jpeg"
                : name.endsWith(".zip") ? "application/zip" : name.endsWith(".mp4") ? "video/mp4" : "text/html; charset=utf-8";
        return new Reply(200, type, bytes);
    }

    /** The service user or event user with these credentials, or null. */
    private JsonObject credentials(String user, String password) {
        for (JsonElement e : serviceUsers) {
            JsonObject u = e.getAsJsonObject();
            if (u.get("user").getAsString().equals(user) && u.get("password").getAsString().equals(password)) return u;
        }
        for (JsonElement e : users) {
            JsonObject u = e.getAsJsonObject();
            if (u.get("User").getAsString().equalsIgnoreCase(String.valueOf(user)) && u.get("Password").getAsString().equals(password)) return u;
        }
        return null;
    }

    private Reply login(Req r) {
        JsonObject u = credentials(r.param("user"), r.param("password"));
        if (u == null) return error(200, "wrong credentials");
        String token = UUID.randomUUID().toString();
        tokens.put(token, u);
        Reply reply = ok(GSON.toJsonTree(token));
        reply.cookie = "DigiventsAuth=" + token + "; Path=/; HttpOnly";
        return reply;
    }

    private Reply jwt(Req r) throws Exception {
        JsonObject u = credentials(r.param("user"), r.param("password"));
        JsonObject ev = eventByCode(r.param("eventCode"));
        if (u == null || ev == null || !u.has("IdEvento") || num(u, "IdEvento") != num(ev.getAsJsonObject("evento"), "Id")) {
            return error(200, "wrong credentials");
        }
        JsonObject claims = new JsonObject();
        claims.addProperty("sub", u.get("User").getAsString());
        claims.addProperty("IdEvtUser", num(u, "Id"));
        claims.addProperty("IdEvento", num(u, "IdEvento"));
        claims.addProperty("exp", System.currentTimeMillis() / 1000 + 3600);
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String unsigned = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + b64.encodeToString(GSON.toJson(claims).getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(jwtKey, "HmacSHA256"));
        return ok(GSON.toJsonTree(unsigned + "." + b64.encodeToString(mac.doFinal(unsigned.getBytes(StandardCharsets.UTF_8)))));
    }

    private JsonObject eventByCode(String code) {
        for (JsonObject ev : events.values()) {
            if (ev.getAsJsonObject("evento").get("Codice").getAsString().equalsIgnoreCase(String.valueOf(code).trim())) return ev;
        }
        return null;
    }

    private static JsonObject publicUser(JsonObject u) {
        JsonObject copy = u.deepCopy();
        copy.remove("Password");
        return copy;
    }

    private static JsonObject minimalUser(JsonObject u) {
        JsonObject o = new JsonObject();
        for (String key : new String[]{"Id", "FullName", "Nome", "Cognome", "Azienda", "PictureUrl"}) o.add(key, u.get(key));
        return o;
    }

    private JsonObject user(long idEvento, long id) {
        for (JsonElement e : users) {
            if (num(e.getAsJsonObject(), "Id") == id && num(e.getAsJsonObject(), "IdEvento") == idEvento) return e.getAsJsonObject();
        }
        return null;
    }

    private Reply event(Req r, long id, String sub, JsonObject who) {
        JsonObject ev = events.get(id);
        if (ev == null) return error(200, "event not found");
        if (sub == null) return ok(ev.get("evento"));
        switch (sub) {
            case "/parameters":
                return ok(ev.get("parameters"));
            case "/content":
                return contents.containsKey(id) ? new Reply(200, "application/json; charset=utf-8",
                        contents.get(id).getBytes(StandardCharsets.UTF_8)) : text(404, "no content for event " + id);
            case "/me":
                return who.has("Id") && num(who, "IdEvento") == id ? ok(publicUser(who)) : error(200, "not an event user");
            case "/users/find": {
                String qr = str(r.json(), "QrCode");
                long idUser = num(r.json(), "Id");
                JsonArray found = new JsonArray();
                for (JsonElement e : users) {
                    JsonObject u = e.getAsJsonObject();
                    if (num(u, "IdEvento") == id && (qr != null ? u.get("QrCode").getAsString().equalsIgnoreCase(qr) : num(u, "Id") == idUser)) found.add(minimalUser(u));
                }
                return ok(found);
            }
            case "/bookmarks": {
                JsonObject body = r.json();
                long user = num(body, "IdUser");
                if (body != null && body.has("items")) {
                    boolean add = body.has("add") && body.get("add").getAsBoolean();
                    for (JsonElement item : body.getAsJsonArray("items")) {
                        String tipo = str(item.getAsJsonObject(), "tipo"), itemId = str(item.getAsJsonObject(), "id");
                        bookmarks.asList().removeIf(b -> num(b.getAsJsonObject(), "IdEvento") == id && num(b.getAsJsonObject(), "IdUser") == user
                                && tipo.equals(str(b.getAsJsonObject(), "tipo")) && itemId.equals(str(b.getAsJsonObject(), "id")));
                        if (add) {
                            JsonObject b = new JsonObject();
                            b.addProperty("IdEvento", id);
                            b.addProperty("IdUser", user);
                            b.addProperty("tipo", tipo);
                            b.addProperty("id", itemId);
                            bookmarks.add(b);
                        }
                    }
                }
                JsonArray mine = new JsonArray();
                for (JsonElement b : bookmarks) {
                    JsonObject o = b.getAsJsonObject();
                    if (num(o, "IdEvento") == id && num(o, "IdUser") == user) {
                        JsonObject item = new JsonObject();
                        item.add("tipo", o.get("tipo"));
                        item.add("id", o.get("id"));
                        mine.add(item);
                    }
                }
                return ok(mine);
            }
            case "/socialwall/audio": {
                JsonObject body = r.json();
                if (str(body, "Url") == null) return error(200, "no audio url");
                body.addProperty("IdEvento", id);
                audios.add(body);
                long count = audios.asList().stream().filter(a -> num(a.getAsJsonObject(), "IdEvento") == id).count();
                return ok(GSON.toJsonTree(count));
            }
            default:
                return error(404, "not found: " + sub);
        }
    }

    private Reply contact(JsonObject body) {
        long ev = num(body, "ID_E"), reader = num(body, "ID_UR"), read = num(body, "ID_UO");
        JsonObject other = user(ev, read);
        if (other == null) return error(200, "user not found");
        for (JsonElement e : contacts) {
            JsonObject c = e.getAsJsonObject();
            if (num(c, "IdEvento") == ev && num(c, "IdUtente") == reader && num(c, "IdUtenteLetto") == read) {
                return error(200, "contact already added");
            }
        }
        JsonObject c = new JsonObject();
        c.addProperty("Id", ++nextId);
        c.addProperty("IdEvento", ev);
        c.addProperty("IdUtente", reader);
        c.addProperty("IdUtenteLetto", read);
        c.addProperty("QrCode", str(body, "QR"));
        c.addProperty("Data", now());
        contacts.add(c);
        JsonObject result = new JsonObject();
        result.add("evtUser", minimalUser(other));
        result.add("contact", c);
        return ok(result);
    }

    private Reply addToAgenda(JsonObject body) {
        if (body == null) return error(400, "no body");
        long idObject = num(body, "IdAgenda"), idUser = num(body, "IdEvtUser");
        JsonObject row = null;
        for (JsonElement e : myAgenda) {
            if (num(e.getAsJsonObject(), "id_object") == idObject && num(e.getAsJsonObject(), "id_evt_user") == idUser) row = e.getAsJsonObject();
        }
        if (row == null) {
            row = new JsonObject();
            row.addProperty("id", ++nextId);
            row.addProperty("id_object", idObject);
            row.addProperty("id_evt_user", idUser);
            row.addProperty("id_tipo_my_agenda", num(body, "IdTipoMyAgenda"));
            row.addProperty("note", str(body, "Note"));
            myAgenda.add(row);
        }
        JsonObject out = body.deepCopy();
        out.add("Id", row.get("id"));
        return json(200, out);
    }

    private Reply query(JsonObject q) {
        if (!"my_agenda_view".equalsIgnoreCase(str(q, "table"))) return error(200, "unknown table");
        JsonArray rows = new JsonArray();
        outer:
        for (JsonElement e : myAgenda) {
            String where = str(q, "where");
            for (String cond : where == null || where.isBlank() ? new String[0] : where.split("(?i)\\s+and\\s+")) {
                String[] kv = cond.split("=", 2);
                if (kv.length != 2) return error(200, "bad where: " + cond);
                JsonElement v = e.getAsJsonObject().get(kv[0].trim().toLowerCase());
                if (v == null || v.isJsonNull() || !v.getAsString().equals(kv[1].trim().replace("'", ""))) continue outer;
            }
            rows.add(e);
        }
        Matcher count = match("(?i)\\s*count\\(\\*\\)(?:\\s+as\\s+(\\w+))?\\s*", String.valueOf(str(q, "fields")));
        if (count == null) return ok(rows);
        JsonObject c = new JsonObject();
        c.addProperty(count.group(1) != null ? count.group(1) : "count", rows.size());
        JsonArray result = new JsonArray();
        result.add(c);
        return ok(result);
    }

    private Reply stats(Req r) {
        JsonObject body = r.json();
        if (body == null) return error(400, "no body");
        if (body.has("stats")) stats.addAll(body.getAsJsonArray("stats"));
        if (body.has("rates")) rates.addAll(body.getAsJsonArray("rates"));
        JsonObject totals = new JsonObject();
        totals.addProperty("stats", stats.size());
        totals.addProperty("rates", rates.size());
        return ok(totals);
    }

    private Reply qrRead(Req r, long idEvento) {
        JsonObject ev = events.get(idEvento);
        String qr = String.valueOf(r.param("QR"));
        JsonObject o = new JsonObject();
        JsonObject entry = ev == null || !ev.getAsJsonObject("qrCodes").has(qr) ? null : ev.getAsJsonObject("qrCodes").getAsJsonObject(qr);
        if (entry == null) {
            o.addProperty("error", "QR code non valido");
        } else if (entry.has("VOTE") && !votes.add(idEvento + ":" + r.param("IdUser"))) {
            o.addProperty("error", "Hai già votato");
        } else {
            o.add("result", entry);
        }
        return json(200, o);
    }

    private Reply gamificationScan(long idEvento, Req r) {
        JsonObject ev = events.get(idEvento);
        String qr = String.valueOf(r.param("QR"));
        boolean valid = ev != null && ev.getAsJsonArray("gamificationCodes").asList().stream().anyMatch(c -> c.getAsString().equalsIgnoreCase(qr));
        return text(200, valid && scans.add(idEvento + ":" + r.param("IdUser") + ":" + qr.toUpperCase()) ? "1" : "0");
    }

    private Reply gamificationTarget(Req r) {
        JsonObject ev = events.get(num(r.param("IdEvento")));
        String qr = String.valueOf(r.param("QR"));
        JsonObject o = new JsonObject();
        boolean known = ev != null && ev.getAsJsonObject("gamificationTargets").has(qr);
        o.addProperty("success", known);
        if (known) o.add("data", ev.getAsJsonObject("gamificationTargets").get(qr));
        else o.addProperty("error", "invalid_qr_code");
        return json(200, o);
    }

    private Reply parsePush(Req r) {
        for (JsonObject ev : events.values()) {
            JsonObject e = ev.getAsJsonObject("evento");
            if (e.get("ParseAppKey").getAsString().equals(r.header("X-Parse-Application-Id"))
                    && e.get("ParseMasterKey").getAsString().equals(r.header("X-Parse-Master-Key"))) {
                pushes.add(r.body);
                JsonObject o = new JsonObject();
                o.addProperty("result", true);
                o.addProperty("pushes", pushes.size());
                return json(200, o);
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("error", "unauthorized");
        // Keys that match no event get 401 here, whereas Parse Server turns away a request with
        // unknown keys with 403 and this same error body.
        return json(401, o);
    }

    /** Records a movement; returns the error text, {EvtUser, Session}, or null for a closed session. */
    private Object movement(long idEvento, long idSessione, String qr, boolean isCheckIn) {
        JsonObject ev = events.get(idEvento);
        if (ev == null) return "session not found";
        JsonObject user = null;
        String[] bits = qr.split("_");
        for (JsonElement e : users) {
            JsonObject u = e.getAsJsonObject();
            boolean byId = qr.startsWith("GOAPP_CHECKIN") && bits.length > 4 && num(bits[4]) == num(u, "Id");
            if (num(u, "IdEvento") == idEvento && (byId || u.get("QrCode").getAsString().equalsIgnoreCase(qr))) user = u;
        }
        if (user == null) return "user not found";
        JsonObject session = null;
        for (JsonElement e : ev.getAsJsonArray("checkinSessions")) {
            if (num(e.getAsJsonObject(), "Id") == idSessione) session = e.getAsJsonObject();
        }
        if (session == null) return "session not found";
        if (session.has("closed") && session.get("closed").getAsBoolean()) return null;
        JsonArray allowed = session.getAsJsonArray("users");
        if (allowed.size() > 0 && !allowed.contains(user.get("Id"))) return "unauthorized user for the session";
        boolean lastIn = false;
        for (JsonElement e : checkins) {
            JsonObject c = e.getAsJsonObject();
            if (num(c, "IdSessione") == idSessione && num(c, "IdUtente") == num(user, "Id")) lastIn = c.get("IsCheckIn").getAsBoolean();
        }
        if (lastIn == isCheckIn) return "movement already registered";
        JsonObject c = new JsonObject();
        c.addProperty("IdSessione", idSessione);
        c.addProperty("IdUtente", num(user, "Id"));
        c.addProperty("IsCheckIn", isCheckIn);
        c.addProperty("Data", now());
        checkins.add(c);
        JsonObject s = session.deepCopy();
        s.remove("users");
        JsonObject result = new JsonObject();
        result.add("EvtUser", publicUser(user));
        result.add("Session", s);
        return result;
    }

    private Reply legacyCheckin(Req r) {
        if (!"setMovimentoQrCode".equals(r.param("m")) || r.param("qr") == null || r.param("idSessione") == null) {
            return new Reply(200, "application/json", new byte[0]);
        }
        Object done = movement(num(r.param("IdEvento")), num(r.param("idSessione")), r.param("qr"), true);
        if (done == null) return new Reply(200, "application/json", new byte[0]);
        JsonObject o = new JsonObject();
        if (done instanceof String) {
            o.addProperty("error", (String) done);
        } else {
            o.add("error", JsonNull.INSTANCE);
            JsonObject result = new JsonObject();
            result.addProperty("EvtUser", GSON.toJson(((JsonObject) done).get("EvtUser")));
            result.add("CheckInSessione", ((JsonObject) done).get("Session"));
            o.add("result", result);
        }
        return json(200, o);
    }

    /** The claims of a valid, unexpired "Bearer" JWT issued by jwt(), else null. */
    private JsonObject jwtClaims(String authorization) {
        try {
            String[] parts = authorization.substring("Bearer ".length()).split("\\.");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(jwtKey, "HmacSHA256"));
            String signature = Base64.getUrlEncoder().withoutPadding().encodeToString(
                    mac.doFinal((parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8)));
            JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
            return signature.equals(parts[2]) && num(claims, "exp") > System.currentTimeMillis() / 1000 ? claims : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Holds the exchange open as the user's live stream (answered outside the route lock). */
    private void liveStream(HttpExchange ex) throws IOException {
        JsonObject claims = jwtClaims(ex.getRequestHeaders().getFirst("Authorization"));
        synchronized (this) {
            if (claims == null) {
                ex.sendResponseHeaders(401, -1);
                ex.close();
                return;
            }
            ex.getResponseHeaders().add("Content-Type", "text/event-stream");
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().flush();
            liveStreams.computeIfAbsent(num(claims, "IdEvtUser"), k -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(ex.getResponseBody());
        }
    }

    private Reply liveMessage(Req r, long a, long b) {
        JsonObject claims = jwtClaims(r.header("Authorization"));
        long from = claims == null ? 0 : num(claims, "IdEvtUser");
        if (from != a && from != b) return message(claims == null ? 401 : 403, "unauthorized");
        JsonObject u = user(num(claims, "IdEvento"), from);
        JsonObject sender = new JsonObject();
        sender.add("userKey", u.get("UserKey"));
        sender.add("idEvtUser", u.get("Id"));
        sender.add("fullName", u.get("FullName"));
        sender.add("chat", u.get("Chat"));
        JsonObject msg = new JsonObject();
        msg.addProperty("roomKey", a + "_" + b);
        msg.add("sender", sender);
        msg.addProperty("text", str(r.json(), "text"));
        msg.addProperty("date", now());
        byte[] event = ("data: " + GSON.toJson(msg) + "\n\n").getBytes(StandardCharsets.UTF_8);
        int delivered = 0;
        for (long id : a == b ? new long[]{a} : new long[]{a, b}) {
            java.util.List<OutputStream> outs = liveStreams.getOrDefault(id, java.util.Collections.emptyList());
            for (OutputStream out : outs) {
                try {
                    out.write(event);
                    out.flush();
                    delivered++;
                } catch (IOException closed) {
                    outs.remove(out);
                }
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("delivered", delivered);
        return json(200, o);
    }

    private Reply webApi(Req r, String path) {
        JsonObject ev = null;
        String auth = r.header("Authorization");
        for (JsonObject e : events.values()) {
            JsonObject evento = e.getAsJsonObject("evento");
            String key = evento.get("DigiventsAppKey").getAsString() + ":" + evento.get("DigiventsClientKey").getAsString();
            if (("Basic " + Base64.getEncoder().encodeToString(key.getBytes(StandardCharsets.UTF_8))).equals(auth)) ev = evento;
        }
        if (ev == null) return message(401, "unauthorized");
        JsonObject body = r.json();
        switch (path) {
            case "CheckIn/setMovement": {
                if (str(body, "QrCode") == null || !body.has("IdSessione")) {
                    return text(400, "bad request");
                }
                boolean in = !body.has("CheckIn") || body.get("CheckIn").getAsBoolean();
                Object done = movement(num(ev, "Id"), num(body, "IdSessione"), str(body, "QrCode"), in);
                if (done == null) return text(500, "session closed");
                if (done instanceof JsonObject) return json(200, (JsonObject) done);
                String error = (String) done;
                return message(error.startsWith("unauthorized") ? 403 : error.startsWith("movement") ? 409 : 404, error);
            }
            case "Logging/logException":
            case "Mediolanum/traceWowButton": {
                if (body == null) return text(400, "bad request");
                body.addProperty("Id", ++nextId);
                body.addProperty("IdEvento", num(ev, "Id"));
                (path.startsWith("Logging") ? exceptions : traces).add(body);
                JsonObject o = new JsonObject();
                o.add("Id", body.get("Id"));
                if (path.startsWith("Mediolanum")) o.addProperty("NextTimestamp", (System.currentTimeMillis() / 86400000 + 1) * 86400);
                return json(200, o);
            }
            case "Mediolanum/getWowMedia": {
                JsonElement url = events.get(num(ev, "Id")).get("wowMedia");
                if (url == null) return message(404, "no wow media");
                JsonObject o = new JsonObject();
                o.add("Url", url);
                return json(200, o);
            }
            default:
                return message(404, "not found: " + path);
        }
    }
}
