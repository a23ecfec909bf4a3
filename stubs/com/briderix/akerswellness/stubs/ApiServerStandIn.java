/*
 * Stand-in for the app's web API server, which can't be had here: a small working replacement
 * written from the app's own calls (shared/api.md), for tests and the start example.
 *
 * Keeps accounts (passwords salted and SHA-256 hashed), bearer tokens, clients, ketocheck and
 * oxycheck records and the KETO/OXY configuration in memory; every answer is computed from that
 * state. Seed data: stubs/seed.json (relative to the working directory) or the file named by the
 * system property "akers.stub.seed".
 */
package com.briderix.akerswellness.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.*;

public final class ApiServerStandIn {
    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
    private static final long TOKEN_LIFETIME_SECONDS = 1209599; // about 14 days; tokens are not expired here
    private static final String DENIED = "Authorization has been denied for this request.";

    /** One account; toJson() gives the user object the app reads (every key present). */
    private static final class Account {
        long id, clinicianId = -1;
        boolean clinician, verified, receiveMarketing;
        String userName, firstname, surname, photoUrl, dateOfBirth, phoneNumber, salt, hash;
        JSONObject extraData = new JSONObject();

        JSONObject toJson() throws JSONException {
            JSONObject o = new JSONObject();
            o.put("UserId", id);
            o.put("Roles", new JSONArray().put(clinician ? "Clinician" : "Client"));
            o.put("UserName", orNull(userName));
            o.put("Firstname", orNull(firstname));
            o.put("Surname", orNull(surname));
            o.put("PhotoUrl", orNull(photoUrl));
            o.put("DateOfBirth", orNull(dateOfBirth));
            o.put("PhoneNumber", orNull(phoneNumber));
            o.put("ReceiveMarketing", receiveMarketing);
            o.put("ExtraData", new JSONObject(extraData.toString()));
            return o;
        }
    }

    /** An HTTP error answer: status code and JSON body. */
    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        final String body;

        Fail(int code, String body) {
            super(body, null, false, false);
            this.code = code;
            this.body = body;
        }
    }

    private interface JsonWork<T> {
        T run() throws JSONException;
    }

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<Long, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<String, List<JSONObject>> records = new HashMap<>(); // kind -> in insertion order
    private JSONObject configuration = new JSONObject();
    private long nextUserId = 1, nextRowKey = 1;

    private ApiServerStandIn(int port) throws IOException {
        records.put("ketocheck", new ArrayList<JSONObject>());
        records.put("oxycheck", new ArrayList<JSONObject>());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    // ---------------------------------------------------------------- public API for tests

    /** Starts the server on 127.0.0.1:port (0 = any free port) with the seed data loaded. */
    public static ApiServerStandIn start(int port) {
        String seedPath = System.getProperty("akers.stub.seed", "stubs/seed.json");
        try {
            ApiServerStandIn s = new ApiServerStandIn(port);
            s.loadSeed(new JSONObject(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8)));
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException("Stand-in API server: cannot start or read seed " + seedPath, e);
        } catch (JSONException e) {
            throw new IllegalStateException("Stand-in API server: bad seed " + seedPath, e);
        }
    }

    /** "http://127.0.0.1:PORT/" */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The user object for that user name (case-insensitive), or null. */
    public synchronized JSONObject findUser(String userName) {
        Account a = byName(userName);
        return a == null ? null : unchecked(a::toJson);
    }

    /** The user object with that id, or null (for clients without a user name). */
    public synchronized JSONObject user(long userId) {
        Account a = accounts.get(userId);
        return a == null ? null : unchecked(a::toJson);
    }

    public synchronized boolean passwordMatches(String userName, String password) {
        Account a = byName(userName);
        return a != null && matches(a, password);
    }

    /** Copies of the client's records of that kind ("ketocheck" or "oxycheck"), newest first. */
    public synchronized JSONArray records(final String kind, final long clientId) {
        return unchecked(() -> toArray(sorted(checkKind(kind), clientId)));
    }

    /** Puts a record (upload shape: Data, CalculatedValue, Timestamp, ...) on the server; returns its RowKey. */
    public synchronized String addRecord(final String kind, final long clientId, final JSONObject record) {
        Account a = accounts.get(clientId);
        if (a == null || a.clinician) throw new IllegalArgumentException("no client with id " + clientId);
        return unchecked(() -> store(checkKind(kind), clientId, record).getString("RowKey"));
    }

    /** Sets algorithmVersion of the "KETO" or "OXY" configuration. */
    public synchronized void setAlgorithmVersion(final String listKey, final int version) {
        unchecked(() -> configuration.getJSONObject(listKey).put("algorithmVersion", version));
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String body;
        try {
            String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                body = route(ex.getRequestMethod(), ex.getRequestURI(), ex.getRequestHeaders().getFirst("Authorization"), raw);
            }
        } catch (Fail f) {
            code = f.code;
            body = f.body;
        } catch (JSONException | IllegalArgumentException | DateTimeParseException e) {
            code = 400;
            body = message("The request is invalid.");
        } catch (RuntimeException e) {
            code = 500;
            body = message("An error has occurred.");
        }
        byte[] out = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        if (out.length > 0) ex.getResponseBody().write(out);
        ex.close();
    }

    /** Returns the 200 body (null = empty) or throws Fail. */
    private String route(String method, URI uri, String auth, String body) throws JSONException {
        String path = uri.getRawPath().replaceAll("^/+|/+$", "");
        Map<String, String> query = query(uri.getRawQuery());
        boolean get = "GET".equals(method), post = "POST".equals(method);
        if (path.equalsIgnoreCase("Token")) {
            allow(post);
            return token(body);
        }
        String[] all = path.split("/");
        if (all.length < 2 || !all[0].equalsIgnoreCase("v1")) throw notFound();
        String[] s = Arrays.copyOfRange(all, 1, all.length);
        int n = s.length;
        String s0 = low(s, 0), s1 = low(s, 1), s2 = low(s, 2);

        if (s0.equals("account")) {
            if (n == 1) {
                allow(get);
                return me(auth).toJson().toString();
            }
            if (n == 2 && s1.equals("clients")) {
                allow(get);
                Account me = me(auth);
                JSONArray out = new JSONArray();
                for (Account a : accounts.values()) if (!a.clinician && a.clinicianId == me.id) out.put(a.toJson());
                return out.toString();
            }
            if (n == 2 && s1.equals("register")) {
                allow(post);
                register(me(auth), new JSONObject(body));
                return null;
            }
            if (n == 3 && s1.equals("register") && s2.equals("checkusername")) {
                allow(post);
                return String.valueOf(byName(required(query, "username")) == null);
            }
            if (n == 3 && s1.equals("register") && s2.equals("clinician")) {
                allow(post);
                registerClinician(new JSONObject(body));
                return null;
            }
            if (n == 2 && (s1.equals("reverify") || s1.equals("recover"))) {
                allow(post);
                if (byName(required(query, "username")) == null) throw fail(404, "No account was found for that user name.");
                return null; // the mail itself is out of scope
            }
            if (n == 2 && s1.equals("update")) {
                allow(post);
                update(me(auth), new JSONObject(body));
                return null;
            }
            if (n == 3 && s1.equals("update") && s2.equals("password")) {
                allow(post);
                setPassword(me(auth), required(query, "newPassword"));
                return null;
            }
            if (n == 3 && s1.equals("update")) {
                allow(post);
                update(ownClient(me(auth), s[2]), new JSONObject(body));
                return null;
            }
            if (n == 2) {
                allow(get);
                Account me = me(auth);
                Account a = accounts.get(parseId(s[1]));
                if (a == null || (a.id != me.id && (a.clinician || a.clinicianId != me.id))) throw fail(404, "No account was found with that id.");
                return a.toJson().toString();
            }
        } else if (s0.equals("results") && n >= 3 && records.containsKey(s1)) {
            String kind = s1;
            if (n == 3 && post) {
                Account c = ownClient(me(auth), s[2]);
                return JSONObject.quote(store(kind, c.id, new JSONObject(body)).getString("RowKey"));
            }
            if (n == 3) {
                allow(get);
                List<JSONObject> list = sorted(kind, ownClient(me(auth), s[2]).id);
                if (list.isEmpty()) throw fail(404, "No records were found.");
                return list.get(0).toString();
            }
            if ((n == 4 || n == 5) && s2.equals("list")) {
                allow(get);
                List<JSONObject> list = sorted(kind, ownClient(me(auth), s[3]).id);
                if (n == 5) {
                    int at = -1;
                    for (int i = 0; i < list.size(); i++) if (list.get(i).getString("RowKey").equals(s[4])) at = i;
                    if (at < 0) throw fail(404, "No record was found with that paging token.");
                    list = list.subList(at + 1, list.size());
                }
                return toArray(list).toString();
            }
            if (n == 4 && s2.equals("search")) {
                allow(post);
                List<JSONObject> list = sorted(kind, ownClient(me(auth), s[3]).id);
                JSONObject terms = new JSONObject(body);
                if (terms.isNull("TestTakenAfter")) throw fail(400, "TestTakenAfter is required.");
                String after = TIMESTAMP.format(time(terms.getString("TestTakenAfter")));
                List<JSONObject> out = new ArrayList<>();
                for (JSONObject r : list) if (r.getString("Timestamp").compareTo(after) > 0) out.add(r);
                return toArray(out).toString();
            }
        } else if (s0.equals("system") && n == 2 && s1.equals("algorithms")) {
            allow(get);
            me(auth);
            return configuration.toString();
        }
        throw notFound();
    }

    // ---------------------------------------------------------------- endpoints

    private String token(String body) throws JSONException {
        Map<String, String> form = new HashMap<>();
        for (String part : body.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) form.put(part.substring(0, eq), part.substring(eq + 1));
        }
        if (!"password".equals(form.get("grant_type"))) throw failError("unsupported_grant_type", "The grant type is not supported.");
        Account a = byName(form.get("username"));
        if (a == null || !matches(a, form.get("password"))) throw failError("invalid_grant", "The user name or password is incorrect.");
        if (!a.verified) throw failError("not_verified", "The email address of this account has not been verified yet.");
        byte[] b = new byte[32];
        random.nextBytes(b);
        String accessToken = hex(b);
        tokens.put(accessToken, a.id);
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        JSONObject t = new JSONObject();
        t.put("access_token", accessToken);
        t.put("token_type", "bearer");
        t.put("expires_in", TOKEN_LIFETIME_SECONDS);
        t.put("userName", a.userName);
        t.put(".issued", HTTP_DATE.format(now));
        t.put(".expires", HTTP_DATE.format(now.plusSeconds(TOKEN_LIFETIME_SECONDS)));
        return t.toString();
    }

    private void register(Account me, JSONObject in) throws JSONException {
        if (!me.clinician) throw new Fail(401, message(DENIED));
        String dateOfBirth = dob(str(in, "DateOfBirth"));
        Account a = newAccount(in, false);
        a.clinicianId = me.id;
        a.dateOfBirth = dateOfBirth;
        accounts.put(a.id, a);
    }

    private void registerClinician(JSONObject in) throws JSONException {
        if (str(in, "UserName") == null) throw fail(400, "UserName is required.");
        Account a = newAccount(in, true);
        a.phoneNumber = str(in, "PhoneNumber");
        accounts.put(a.id, a);
    }

    /** A verified account from Firstname, Surname and optional UserName/Password; not yet stored. */
    private Account newAccount(JSONObject in, boolean clinician) throws JSONException {
        String name = str(in, "UserName"), password = str(in, "Password");
        if (str(in, "Firstname") == null || str(in, "Surname") == null) throw fail(400, "Firstname and Surname are required.");
        if (name != null && password == null) throw fail(400, "Password is required.");
        if (name != null && byName(name) != null) throw fail(400, "Name " + name + " is already taken.");
        Account a = new Account();
        a.id = nextUserId++;
        a.clinician = clinician;
        a.verified = true;
        a.userName = name;
        a.firstname = str(in, "Firstname");
        a.surname = str(in, "Surname");
        if (name != null) setPassword(a, password);
        return a;
    }

    /** Applies the keys that are present: Firstname, Surname, PhoneNumber, DateOfBirth, ExtraData. */
    private void update(Account a, JSONObject in) throws JSONException {
        if (str(in, "Firstname") != null) a.firstname = str(in, "Firstname");
        if (str(in, "Surname") != null) a.surname = str(in, "Surname");
        if (in.has("PhoneNumber")) a.phoneNumber = str(in, "PhoneNumber");
        if (str(in, "DateOfBirth") != null) a.dateOfBirth = dob(str(in, "DateOfBirth"));
        if (in.optJSONObject("ExtraData") != null) a.extraData = new JSONObject(in.getJSONObject("ExtraData").toString());
    }

    /** Validates and keeps a record; returns the stored copy (with RowKey and UserId). */
    private JSONObject store(String kind, long clientId, JSONObject in) throws JSONException {
        JSONObject r = new JSONObject();
        r.put("UserId", clientId);
        r.put("Timestamp", TIMESTAMP.format(time(in.getString("Timestamp"))));
        r.put("Data", in.getString("Data"));
        r.put("CalculatedValue", in.getDouble("CalculatedValue"));
        for (String k : new String[]{"AppPlatform", "AppVersion", "HardwareVersion"}) r.put(k, orNull(str(in, k)));
        r.put("AlgorithmVersion", in.getInt("AlgorithmVersion"));
        r.put("RowKey", kind.charAt(0) + "-" + nextRowKey++);
        records.get(kind).add(r);
        return r;
    }

    // ---------------------------------------------------------------- state helpers

    private void loadSeed(JSONObject seed) throws JSONException {
        JSONArray list = seed.getJSONArray("accounts");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            Account a = new Account();
            a.id = o.getLong("UserId");
            a.clinician = "Clinician".equals(o.getString("Role"));
            a.clinicianId = o.optLong("ClinicianId", -1);
            a.verified = o.getBoolean("Verified");
            a.userName = str(o, "UserName");
            a.firstname = str(o, "Firstname");
            a.surname = str(o, "Surname");
            a.photoUrl = str(o, "PhotoUrl");
            a.dateOfBirth = dob(str(o, "DateOfBirth"));
            a.phoneNumber = str(o, "PhoneNumber");
            a.receiveMarketing = o.optBoolean("ReceiveMarketing");
            if (o.optJSONObject("ExtraData") != null) a.extraData = o.getJSONObject("ExtraData");
            if (str(o, "Password") != null) setPassword(a, str(o, "Password"));
            accounts.put(a.id, a);
            nextUserId = Math.max(nextUserId, a.id + 1);
        }
        JSONObject recs = seed.getJSONObject("records");
        for (Iterator<?> kinds = recs.keys(); kinds.hasNext(); ) {
            String kind = checkKind((String) kinds.next());
            JSONArray rs = recs.getJSONArray(kind);
            for (int i = 0; i < rs.length(); i++) store(kind, rs.getJSONObject(i).getLong("UserId"), rs.getJSONObject(i));
        }
        configuration = seed.getJSONObject("configuration");
    }

    private Account me(String authorization) {
        Long id = null;
        if (authorization != null && authorization.regionMatches(true, 0, "bearer ", 0, 7))
            id = tokens.get(authorization.substring(7).trim());
        if (id == null || !accounts.containsKey(id)) throw new Fail(401, message(DENIED));
        return accounts.get(id);
    }

    /** The client with that id if it is the caller or one of the caller's clients; else 404. */
    private Account ownClient(Account me, String idText) {
        Account a = accounts.get(parseId(idText));
        if (a == null || a.clinician || (a.clinicianId != me.id && a.id != me.id)) throw fail(404, "No client was found with that id.");
        return a;
    }

    private Account byName(String userName) {
        if (userName == null) return null;
        for (Account a : accounts.values()) if (userName.equalsIgnoreCase(a.userName)) return a;
        return null;
    }

    private void setPassword(Account a, String password) {
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        a.salt = hex(salt);
        a.hash = sha256(a.salt + password);
    }

    private static boolean matches(Account a, String password) {
        return password != null && a.hash != null
                && MessageDigest.isEqual(a.hash.getBytes(StandardCharsets.UTF_8), sha256(a.salt + password).getBytes(StandardCharsets.UTF_8));
    }

    /** The client's records of that kind, newest first by Timestamp, ties: latest stored first. */
    private List<JSONObject> sorted(String kind, long clientId) throws JSONException {
        List<JSONObject> all = records.get(kind), out = new ArrayList<>();
        for (int i = all.size() - 1; i >= 0; i--) if (all.get(i).getLong("UserId") == clientId) out.add(all.get(i));
        out.sort((x, y) -> y.optString("Timestamp").compareTo(x.optString("Timestamp"))); // stable
        return out;
    }

    // ---------------------------------------------------------------- small helpers

    private static JSONArray toArray(List<JSONObject> list) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject r : list) out.put(new JSONObject(r.toString()));
        return out;
    }

    private String checkKind(String kind) {
        if (!records.containsKey(kind)) throw new IllegalArgumentException("kind must be ketocheck or oxycheck: " + kind);
        return kind;
    }

    private static LocalDateTime time(String text) {
        String t = text.trim();
        if (t.length() == 10) return LocalDate.parse(t).atStartOfDay();
        return LocalDateTime.parse(t.length() > 19 ? t.substring(0, 19) : t);
    }

    private static String dob(String text) {
        if (text == null) return null;
        if (text.length() < 10) throw fail(400, "DateOfBirth must be yyyy-MM-dd.");
        return LocalDate.parse(text.substring(0, 10)).toString();
    }

    private static long parseId(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return Long.MIN_VALUE;
        }
    }

    /** The string value, or null when absent, JSON null or empty. */
    private static String str(JSONObject o, String key) throws JSONException {
        if (o.isNull(key)) return null;
        String v = o.getString(key);
        return v.isEmpty() ? null : v;
    }

    private static Object orNull(String s) {
        return s == null ? JSONObject.NULL : s;
    }

    private static String low(String[] s, int i) {
        return i < s.length ? s[i].toLowerCase(Locale.ROOT) : "";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) out.put(part.substring(0, eq), URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static String required(Map<String, String> query, String key) {
        String v = query.get(key);
        if (v == null || v.isEmpty()) throw fail(400, key + " is required.");
        return v;
    }

    private static void allow(boolean methodMatches) {
        if (!methodMatches) throw fail(405, "The requested resource does not support this http method.");
    }

    private static Fail notFound() {
        return fail(404, "No HTTP resource was found");
    }

    private static Fail fail(int code, String text) {
        return new Fail(code, message(text));
    }

    private static Fail failError(String error, String description) {
        return new Fail(400, "{\"error\":" + JSONObject.quote(error) + ",\"error_description\":" + JSONObject.quote(description) + "}");
    }

    private static String message(String text) {
        return "{\"Message\":" + JSONObject.quote(text) + "}";
    }

    private static String sha256(String text) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static <T> T unchecked(JsonWork<T> work) {
        try {
            return work.run();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
