/*
 * Stands in for the app's backend, which cannot be had: the config bootstrap, OAuth2 (MAC tokens),
 * users, devices and their alerts, favourite destinations, observations, purchases, traffic
 * reports, rush hour, drive predictions and the analytics labels call.
 * A small HTTP server on 127.0.0.1 with a free port that keeps its state in memory; tests start it,
 * point the app at it through the system properties read in ConfigAPI and AnalyticsManager, and
 * stop it.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The backend stand-in. {@link #start()} binds it, {@link #getBaseUrl()} is the API base URL (for
 * the config property), {@link #getLabelsUrl()} the labels base URL, {@link #stop()} ends it.
 */
public class BackendServer {

    /** The path under which the API is served; the config points the app's API base URL here. */
    private static final String API_PATH = "/api/v1/";
    /** The path under which the labels call is served. */
    private static final String LABELS_PATH = "/xl/";
    private static final long TOKEN_LIFETIME = 3600L; // s
    private static final String MAC_ALGORITHM = "hmac-sha-256";
    private static final Pattern MAC_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private final ReportData data;
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private ExecutorService executor;

    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> resetHashes = new HashMap<>();
    private final Map<String, Token> tokens = new HashMap<>(); // by kid
    private final Map<String, String> refreshTokens = new HashMap<>(); // refresh token to uid
    private final Map<String, JsonObject> devices = new LinkedHashMap<>();
    private final Map<String, Map<String, JsonObject>> notifications = new HashMap<>(); // by did, nid
    private final Map<String, Map<String, JsonObject>> destinations = new HashMap<>(); // by uid, fdid
    private final Map<String, List<JsonObject>> observations = new HashMap<>(); // by uid
    private final Map<String, List<JsonObject>> purchases = new HashMap<>(); // by uid
    private final Map<String, JsonArray> routes = new HashMap<>(); // route coordinates by rid

    private static class Token {
        String uid;
        String accessToken;
        String kid;
        String macKey;
        long expires;
    }

    /**
     * A reply other than a plain 200, thrown from the handlers: an error, or a 200 with a
     * Poll-Interval header.
     */
    private static class Reply extends RuntimeException {
        final int status;
        final String body;
        final Integer pollInterval;

        Reply(int status, JsonElement body, Integer pollInterval) {
            super(null, null, false, false);
            this.status = status;
            this.body = body.toString();
            this.pollInterval = pollInterval;
        }
    }

    /**
     * Reads the reports from stubs/backend/data.json, relative to the working directory (the
     * project folder, as under Maven).
     */
    public BackendServer() throws IOException {
        this(new File("stubs/backend/data.json"));
    }

    public BackendServer(File dataFile) throws IOException {
        data = new ReportData(dataFile);
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "BackendServer");
                thread.setDaemon(true);
                return thread;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                respond(exchange);
            }
        });
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** For example "http://127.0.0.1:41234/api/v1/". */
    public synchronized String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + API_PATH;
    }

    /** For example "http://127.0.0.1:41234/xl/". */
    public synchronized String getLabelsUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + LABELS_PATH;
    }

    // region test hooks
    /**
     * Records an active android purchase of the product for the user with this e-mail, as the
     * store would after a payment; returns its pid.
     */
    public synchronized String addPurchase(String email, String productId) {
        String uid = findUid(email);
        if (uid == null) {
            throw new IllegalArgumentException("No user " + email);
        }
        JsonObject purchase = new JsonObject();
        purchase.addProperty("pid", newId());
        purchase.addProperty("platform", "android");
        purchase.addProperty("prid", productId);
        purchase.addProperty("status", "active");
        purchase.addProperty("purchase_timestamp", ReportData.formatDate(new Date()));
        purchases.get(uid).add(purchase);
        return purchase.get("pid").getAsString();
    }

    /**
     * The hash that a password request would have mailed to this e-mail address, or null.
     */
    public synchronized String getResetHash(String email) {
        String uid = findUid(email);
        return uid != null ? resetHashes.get(uid) : null;
    }

    /**
     * The observations stored for the user with this e-mail, oldest first.
     */
    public synchronized List<JsonObject> getObservations(String email) {
        return new ArrayList<JsonObject>(observations.get(findUid(email)));
    }

    /**
     * A copy of the report with this rid as this server keeps it (with its confirm and flag
     * counts), or null.
     */
    public synchronized JsonObject getReport(String rid) {
        JsonObject report = data.find(rid);
        return report != null ? report.deepCopy() : null;
    }

    /**
     * A copy of the user with this e-mail as this server keeps it, or null when there is none.
     */
    public synchronized JsonObject getUser(String email) {
        String uid = findUid(email);
        return uid != null ? users.get(uid).deepCopy() : null;
    }

    /**
     * Whether the user with this e-mail holds an access or refresh token that this server accepts.
     */
    public synchronized boolean hasTokens(String email) {
        String uid = findUid(email);
        return tokens.values().stream().anyMatch(token -> token.uid.equals(uid)) || refreshTokens.containsValue(uid);
    }

    /**
     * Forgets every access and refresh token of the user with this e-mail, as an expired session.
     */
    public synchronized void revokeTokens(String email) {
        String uid = findUid(email);
        tokens.values().removeIf(token -> token.uid.equals(uid));
        refreshTokens.values().removeIf(owner -> owner.equals(uid));
    }

    /**
     * A copy of the device registered with this push token (did, os, token, uid), or null.
     */
    public synchronized JsonObject getDevice(String token) {
        for (JsonObject device : devices.values()) {
            if (token.equals(ReportData.string(device, "token"))) {
                return device.deepCopy();
            }
        }
        return null;
    }

    /**
     * The favourite destinations stored for the user with this e-mail address.
     */
    public synchronized List<JsonObject> getDestinations(String email) {
        return new ArrayList<>(destinations.get(findUid(email)).values());
    }
    // endregion

    // region HTTP
    private void respond(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            synchronized (this) {
                JsonElement body = route(exchange);
                reply = new Reply(200, body, null);
            }
        } catch (Reply r) {
            reply = r;
        } catch (RuntimeException e) {
            // malformed JSON or numbers in the request
            reply = error(400, "invalid_request");
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if (reply.pollInterval != null) {
            exchange.getResponseHeaders().set("Poll-Interval", String.valueOf(reply.pollInterval));
        }
        exchange.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonElement route(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        Map<String, String> query = parseForm(uri.getRawQuery());
        if (path.startsWith(LABELS_PATH) && path.contains("fun=labels")) {
            JsonObject labels = new JsonObject();
            labels.add("labels", data.getLabels());
            return labels;
        }
        if (!path.startsWith(API_PATH)) {
            throw error(404, "not_found");
        }
        String[] parts = path.substring(API_PATH.length()).split("/");
        String call = method + " " + parts[0] + "/" + parts.length;
        if ("GET spits/2".equals(call) && "GetVerwachting".equals(parts[1])) {
            throw poll(data.rushhour(new Date()), 300);
        }
        switch (call) {
            case "GET configs/1":
                return config(query);
            case "POST oauth2/2":
                return oauth2(parts[1], parseForm(readBody(exchange)));
            case "POST users/1":
                return createUser(readJson(exchange));
            case "POST devices/1":
                return registerDevice(readJson(exchange));
            case "GET reports/1":
                return reports(query);
            case "POST reports/3":
                macUser(exchange);
                return feedback(parts[1], parts[2], readJson(exchange));
            case "POST drive/2":
                return drive(basicUser(exchange), parts[1], readJson(exchange));
        }
        if ("POST users/3".equals(call) && "request-password".equals(parts[2])) {
            return requestPassword(readJson(exchange));
        }
        if ("POST users/3".equals(call) && "reset-password".equals(parts[2])) {
            return resetPassword(parts[1], readJson(exchange));
        }
        if ("users".equals(parts[0]) && parts.length >= 2) {
            String uid = self(macUser(exchange), parts[1]);
            if (parts.length == 2) {
                return user(method, uid, exchange);
            }
            switch (parts[2]) {
                case "destinations":
                    return destinations(method, uid, parts.length > 3 ? parts[3] : null, exchange);
                case "observations":
                    return observations(method, uid, exchange);
                case "purchases":
                    return purchases(method, uid, query, exchange);
            }
        }
        if ("devices".equals(parts[0]) && parts.length >= 3 && "notifications".equals(parts[2])) {
            return notifications(method, parts[1], parts.length > 3 ? parts[3] : null, exchange);
        }
        throw error(404, "not_found");
    }
    // endregion

    // region config and oauth2
    private JsonElement config(Map<String, String> query) {
        JsonObject config = new JsonObject();
        config.addProperty("app_id", query.get("app_id"));
        config.addProperty("platform", query.get("platform"));
        config.addProperty("version", query.get("version"));
        config.addProperty("api_base_url", getBaseUrl());
        JsonArray configs = new JsonArray();
        configs.add(config);
        return configs;
    }

    private JsonElement oauth2(String call, Map<String, String> form) {
        if ("revoke".equals(call)) {
            String token = form.get("token");
            if ("refresh_token".equals(form.get("token_type_hint"))) {
                refreshTokens.remove(token);
            } else {
                tokens.values().removeIf(t -> t.accessToken.equals(token));
            }
            return new JsonObject();
        }
        if (!"token".equals(call)) {
            throw error(404, "not_found");
        }
        String grant = form.get("grant_type");
        if ("password".equals(grant)) {
            String uid = findUid(form.get("username"));
            if (uid == null || !passwords.get(uid).equals(form.get("password"))) {
                throw error(400, "invalid_grant");
            }
            String refreshToken = newSecret();
            refreshTokens.put(refreshToken, uid);
            return issueToken(uid, refreshToken);
        }
        if ("refresh_token".equals(grant)) {
            String uid = refreshTokens.get(form.get("refresh_token"));
            if (uid == null) {
                throw error(400, "invalid_grant");
            }
            return issueToken(uid, form.get("refresh_token"));
        }
        throw error(400, "unsupported_grant_type");
    }

    private JsonElement issueToken(String uid, String refreshToken) {
        Token token = new Token();
        token.uid = uid;
        token.accessToken = newSecret();
        token.kid = newSecret();
        token.macKey = newSecret();
        token.expires = System.currentTimeMillis() + TOKEN_LIFETIME * 1000L;
        tokens.put(token.kid, token);
        JsonObject json = new JsonObject();
        json.addProperty("access_token", token.accessToken);
        json.addProperty("token_type", "mac");
        json.addProperty("expires_in", TOKEN_LIFETIME);
        json.addProperty("refresh_token", refreshToken);
        json.addProperty("kid", token.kid);
        json.addProperty("mac_key", token.macKey);
        json.addProperty("mac_algorithm", MAC_ALGORITHM);
        return json;
    }

    /**
     * The user of a request signed as OAuth2Token.calculateMac signs: HMAC-SHA-256 with the
     * token's mac_key over "METHOD path[?query] HTTP/1.1\nhost[:port]\nts\n". The path is tried
     * as sent and without the API path prefix. Refused with 401 otherwise.
     */
    private String macUser(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        Map<String, String> params = new HashMap<>();
        Matcher matcher = MAC_PARAM.matcher(header != null && header.startsWith("MAC ") ? header : "");
        while (matcher.find()) {
            params.put(matcher.group(1), matcher.group(2));
        }
        Token token = tokens.get(params.get("kid"));
        if (token == null || token.expires < System.currentTimeMillis() || params.get("mac") == null) {
            throw error(401, "invalid_token");
        }
        URI uri = exchange.getRequestURI();
        String query = uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "";
        String host = exchange.getRequestHeaders().getFirst("Host").toLowerCase(Locale.ENGLISH);
        String rawPath = uri.getRawPath();
        for (String path : new String[] {rawPath, rawPath.substring(API_PATH.length() - 1)}) {
            String text = exchange.getRequestMethod().toUpperCase(Locale.ENGLISH) + ' ' + path + query + " HTTP/1.1\n"
                    + host + '\n' + params.get("ts") + '\n';
            if (MessageDigest.isEqual(mac(token.macKey, text).getBytes(StandardCharsets.US_ASCII),
                    params.get("mac").getBytes(StandardCharsets.US_ASCII))) {
                return token.uid;
            }
        }
        throw error(401, "invalid_mac");
    }

    private static String mac(String key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The user of a request with "Basic base64(uid:uid)", as the drive calls send; else 401.
     */
    private String basicUser(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("Basic ")) {
            String[] pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            if (pair.length == 2 && pair[0].equals(pair[1]) && users.containsKey(pair[0])) {
                return pair[0];
            }
        }
        throw error(401, "invalid_credentials");
    }

    /** The uid in a users/{uid} path: "self" or the signed-in user's own uid, else 403. */
    private static String self(String signedIn, String uid) {
        if (!"self".equals(uid) && !signedIn.equals(uid)) {
            throw error(403, "forbidden");
        }
        return signedIn;
    }
    // endregion

    // region users
    private JsonElement createUser(JsonObject body) {
        String email = ReportData.string(body, "email");
        String password = ReportData.string(body, "password");
        if (email == null || password == null || password.isEmpty()) {
            throw error(400, "invalid_request");
        }
        String uid = newId();
        checkUnique(uid, email, ReportData.string(body, "nickname"));
        JsonObject user = new JsonObject();
        user.addProperty("uid", uid);
        user.addProperty("status", "active");
        users.put(uid, user);
        passwords.put(uid, password);
        copyUser(body, user);
        destinations.put(uid, new LinkedHashMap<String, JsonObject>());
        observations.put(uid, new ArrayList<JsonObject>());
        purchases.put(uid, new ArrayList<JsonObject>());
        return user;
    }

    private JsonElement user(String method, String uid, HttpExchange exchange) throws IOException {
        JsonObject user = users.get(uid);
        if ("PUT".equals(method)) {
            JsonObject body = readJson(exchange);
            checkUnique(uid, ReportData.string(body, "email"), ReportData.string(body, "nickname"));
            copyUser(body, user);
            String password = ReportData.string(body, "password");
            if (password != null && !password.isEmpty()) {
                passwords.put(uid, password);
            }
        } else if ("DELETE".equals(method)) {
            users.remove(uid);
            passwords.remove(uid);
            resetHashes.remove(uid);
            destinations.remove(uid);
            observations.remove(uid);
            purchases.remove(uid);
            tokens.values().removeIf(token -> token.uid.equals(uid));
            refreshTokens.values().removeIf(owner -> owner.equals(uid));
        } else if (!"GET".equals(method)) {
            throw error(405, "method_not_allowed");
        }
        return user;
    }

    /** Copies the writable fields of the User model that the body holds; never the password. */
    private static void copyUser(JsonObject body, JsonObject user) {
        for (String key : new String[] {"email", "nickname", "is_anonymous", "accepted_agreement_timestamp"}) {
            if (body.has(key) && !body.get(key).isJsonNull()) {
                user.add(key, body.get(key));
            }
        }
    }

    /** A 409 with the ServerInfo body the app reads: id 40010 e-mail in use, 40020 nickname in use. */
    private void checkUnique(String uid, String email, String nickname) {
        for (JsonObject other : users.values()) {
            if (uid.equals(ReportData.string(other, "uid"))) {
                continue;
            }
            if (email != null && email.equalsIgnoreCase(ReportData.string(other, "email"))) {
                throw serverInfo(40010, "email_exists");
            }
            if (nickname != null && nickname.equalsIgnoreCase(ReportData.string(other, "nickname"))) {
                throw serverInfo(40020, "nickname_exists");
            }
        }
    }

    /**
     * Keeps a reset hash for the user of the e-mail in the body (the mail itself is not sent; tests
     * read the hash with getResetHash).
     */
    private JsonElement requestPassword(JsonObject body) {
        String uid = findUid(ReportData.string(body, "email"));
        if (uid == null) {
            throw error(404, "not_found");
        }
        resetHashes.put(uid, newSecret());
        return new JsonObject();
    }

    private JsonElement resetPassword(String pathUid, JsonObject body) {
        String uid = "self".equals(pathUid) ? ReportData.string(body, "uid") : pathUid;
        String hash = ReportData.string(body, "hash");
        String password = ReportData.string(body, "password");
        if (uid == null || hash == null || !hash.equals(resetHashes.get(uid)) || password == null || password.isEmpty()) {
            throw error(400, "invalid_hash");
        }
        passwords.put(uid, password);
        resetHashes.remove(uid);
        return new JsonObject();
    }

    private String findUid(String email) {
        for (JsonObject user : users.values()) {
            if (email != null && email.equalsIgnoreCase(ReportData.string(user, "email"))) {
                return ReportData.string(user, "uid");
            }
        }
        return null;
    }
    // endregion

    // region devices and their notifications (alerts)
    /** One device per push token: a known token updates that device. */
    private JsonElement registerDevice(JsonObject body) {
        String token = ReportData.string(body, "token");
        JsonObject device = null;
        for (JsonObject known : devices.values()) {
            if (token != null && token.equals(ReportData.string(known, "token"))) {
                device = known;
            }
        }
        if (device == null) {
            device = new JsonObject();
            device.addProperty("did", newId());
            devices.put(device.get("did").getAsString(), device);
            notifications.put(device.get("did").getAsString(), new LinkedHashMap<String, JsonObject>());
        }
        for (String key : new String[] {"os", "token", "uid"}) {
            if (body.has(key)) {
                device.add(key, body.get(key));
            }
        }
        return device;
    }

    private JsonElement notifications(String method, String did, String nid, HttpExchange exchange) throws IOException {
        Map<String, JsonObject> list = notifications.get(did);
        if (list == null) {
            throw error(404, "not_found");
        }
        return items(list, "nid", method, nid, exchange);
    }

    private JsonElement destinations(String method, String uid, String fdid, HttpExchange exchange) throws IOException {
        return items(destinations.get(uid), "fdid", method, fdid, exchange);
    }

    /**
     * The list calls of alerts and favourites: GET the list, POST a new item (gets an id), PUT and
     * DELETE an item by id.
     */
    private JsonElement items(Map<String, JsonObject> list, String idKey, String method, String id, HttpExchange exchange) throws IOException {
        if (id == null && "GET".equals(method)) {
            JsonArray result = new JsonArray();
            for (JsonObject item : list.values()) {
                result.add(item);
            }
            return result;
        }
        if (id == null && "POST".equals(method)) {
            JsonObject item = readJson(exchange);
            item.addProperty(idKey, newId());
            list.put(item.get(idKey).getAsString(), item);
            return item;
        }
        if (id == null || !list.containsKey(id)) {
            throw error(404, "not_found");
        }
        if ("PUT".equals(method)) {
            JsonObject item = readJson(exchange);
            item.addProperty(idKey, id);
            list.put(id, item);
            return item;
        }
        if ("DELETE".equals(method)) {
            return list.remove(id);
        }
        throw error(405, "method_not_allowed");
    }
    // endregion

    // region observations and purchases
    /**
     * Stores an observation under a new id ("uid" in the Observation model). A jam, speed check or
     * danger with a location becomes a user report on the road there, returned in "report".
     */
    private JsonElement observations(String method, String uid, HttpExchange exchange) throws IOException {
        List<JsonObject> list = observations.get(uid);
        if ("GET".equals(method)) {
            JsonArray result = new JsonArray();
            for (JsonObject observation : list) {
                result.add(observation);
            }
            return result;
        }
        if (!"POST".equals(method)) {
            throw error(405, "method_not_allowed");
        }
        JsonObject observation = readJson(exchange);
        observation.addProperty("uid", newId());
        String type = ReportData.string(observation, "type");
        JsonObject context = observation.getAsJsonObject("context");
        if (("jam".equals(type) || "speedcontrol".equals(type) || "danger".equals(type))
                && context != null && ReportData.point(context.get("location")) != null) {
            String now = ReportData.formatDate(new Date());
            JsonObject report = new JsonObject();
            report.addProperty("rid", newId());
            report.addProperty("area_type", "road");
            report.addProperty("type", type);
            if ("speedcontrol".equals(type)) {
                report.add("subtype", observation.get("subtype"));
            }
            report.addProperty("timestamp", now);
            report.addProperty("start_datetime", now);
            report.addProperty("reported_by", ReportData.string(users.get(uid), "nickname"));
            report.addProperty("confirm_count", 0);
            report.addProperty("flag_count", 0);
            report.add("point", context.get("location"));
            report.addProperty("ugc", true);
            data.add(report);
            observation.add("report", report);
        }
        list.add(observation);
        return observation;
    }

    /**
     * GET lists the user's purchases matching the query (platform, status). POST records the
     * store purchase in the body as active, under a new pid; this server has no store to check
     * its receipt with.
     */
    private JsonElement purchases(String method, String uid, Map<String, String> query, HttpExchange exchange) throws IOException {
        if ("POST".equals(method)) {
            JsonObject purchase = readJson(exchange);
            purchase.addProperty("pid", newId());
            purchase.addProperty("status", "active");
            purchases.get(uid).add(purchase);
            return purchase;
        }
        if (!"GET".equals(method)) {
            throw error(405, "method_not_allowed");
        }
        JsonArray result = new JsonArray();
        for (JsonObject purchase : purchases.get(uid)) {
            boolean matches = true;
            for (String key : new String[] {"platform", "status"}) {
                matches &= query.get(key) == null || query.get(key).equals(ReportData.string(purchase, key));
            }
            if (matches) {
                result.add(purchase);
            }
        }
        return result;
    }
    // endregion

    // region reports, rush hour and drive
    private JsonElement reports(Map<String, String> query) {
        String type = query.get("query_type");
        Date moment = new Date();
        if (query.get("timestamp") != null) {
            moment = ReportData.parseDate(query.get("timestamp"));
            if (moment == null) {
                throw error(400, "invalid_timestamp");
            }
        }
        if ("tile".equals(type)) {
            List<JsonObject> tile = data.inTile(Integer.parseInt(query.get("level")), Integer.parseInt(query.get("x")),
                    Integer.parseInt(query.get("y")), moment);
            throw poll(array(tile), 60);
        }
        if ("overview".equals(type)) {
            throw poll(array(data.at(moment)), 120);
        }
        if ("count".equals(type)) {
            throw poll(data.count(moment), 120);
        }
        throw error(400, "invalid_query_type");
    }

    /** reports/{rid}/confirm with {"set":true} and reports/{rid}/flag, counted on the report. */
    private JsonElement feedback(String rid, String call, JsonObject body) {
        JsonObject report = data.find(rid);
        if (report == null) {
            throw error(404, "not_found");
        }
        if ("confirm".equals(call)) {
            if (body.has("set") && body.get("set").getAsBoolean()) {
                report.addProperty("confirm_count", (report.has("confirm_count") ? report.get("confirm_count").getAsInt() : 0) + 1);
                report.addProperty("confirm_timestamp", ReportData.formatDate(new Date()));
            }
        } else if ("flag".equals(call)) {
            report.addProperty("flag_count", (report.has("flag_count") ? report.get("flag_count").getAsInt() : 0) + 1);
        } else {
            throw error(404, "not_found");
        }
        return new JsonObject();
    }

    private JsonElement drive(String uid, String call, JsonObject body) {
        if ("setcalculatedroute".equals(call)) {
            JsonObject geometry = body.getAsJsonObject("geometry");
            if (geometry == null || !"LineString".equals(ReportData.string(geometry, "type"))
                    || geometry.getAsJsonArray("coordinates").size() < 2) {
                throw error(400, "invalid_geometry");
            }
            JsonObject ids = new JsonObject();
            ids.addProperty("rgid", newId());
            ids.addProperty("rid", newId());
            routes.put(ids.get("rid").getAsString(), geometry.getAsJsonArray("coordinates"));
            return ids;
        }
        if (!"predict".equals(call)) {
            throw error(404, "not_found");
        }
        JsonObject context = body.getAsJsonObject("context");
        double[] location = context != null ? ReportData.point(context.get("location")) : null;
        if (location == null) {
            throw error(400, "invalid_context");
        }
        String rid = ReportData.string(body, "rid");
        Float heading = context.has("heading") ? context.get("heading").getAsFloat() : null;
        int limit = body.has("limit") ? body.get("limit").getAsInt() : 10;
        JsonObject response = data.predict(location[0], location[1], heading, rid != null ? routes.get(rid) : null, limit, new Date());
        if (rid != null && routes.containsKey(rid)) {
            response.addProperty("active_rid", rid);
        }
        // the state is opaque to the app: a request counter, echoed back on the next call
        JsonObject state = new JsonObject();
        JsonObject previous = body.getAsJsonObject("state");
        state.addProperty("count", previous != null && previous.has("count") ? previous.get("count").getAsLong() + 1 : 1L);
        response.add("state", state);
        throw poll(response, 30);
    }
    // endregion

    // region helpers
    private static Reply poll(JsonElement body, int seconds) {
        return new Reply(200, body, seconds);
    }

    private static Reply error(int status, String error) {
        JsonObject body = new JsonObject();
        body.addProperty("error", error);
        return new Reply(status, body, null);
    }

    private static Reply serverInfo(int id, String name) {
        JsonObject body = new JsonObject();
        body.addProperty("type_code", 409);
        body.addProperty("id", id);
        body.addProperty("name", name);
        return new Reply(409, body, null);
    }

    private static JsonArray array(List<JsonObject> items) {
        JsonArray array = new JsonArray();
        for (JsonObject item : items) {
            array.add(item);
        }
        return array;
    }

    private String newId() {
        return UUID.randomUUID().toString();
    }

    private String newSecret() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static JsonObject readJson(HttpExchange exchange) throws IOException {
        return JsonParser.parseString(readBody(exchange)).getAsJsonObject();
    }

    private static Map<String, String> parseForm(String text) throws UnsupportedEncodingException {
        Map<String, String> form = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                form.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }
    // endregion
}
