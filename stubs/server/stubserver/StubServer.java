/*
 * Stand-in for the app's REST API server, the image service (Cloudinary), the places autocomplete
 * service (Google Places) and the SMS texts the server sends. All state is kept in memory. Plain
 * Java 17: com.sun.net.httpserver + org.json. Places come from places.json on the class path, and
 * default.png there is the profile photo of accounts that never uploaded one.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.DateTimeException;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {

    /** A text the server sent. */
    public static class Sms {
        public final String phone;
        public final String body;

        Sms(String phone, String body) {
            this.phone = phone;
            this.body = body;
        }
    }

    public static class Account {
        public final String id;
        public final List<String> phones = new ArrayList<>();
        public String givenName;
        public String familyName;
        public String fullName;
        public String profilePhotoId = "default";
        public final List<String> androidDevices = new ArrayList<>();
        public String timeZone;
        public JSONObject location;
        public boolean confirmed;
        public String accountCreatedAt;
        String password;
        String confirmCode;

        Account(String id) {
            this.id = id;
        }
    }

    /** One invitee's answer to an event. */
    public static class Invite {
        public String rsvp;
        public boolean muted;

        Invite(String rsvp) {
            this.rsvp = rsvp;
        }
    }

    public static class Event {
        public final String id;
        public final String creatorId;
        public String description;
        /** By user id, in invitation order; the creator comes first. */
        public final Map<String, Invite> invitees = new LinkedHashMap<>();
        public String pinnedTime;
        public JSONObject pinnedLocation;
        public volatile boolean inviteAllowed = true;
        public volatile boolean pinLocationAllowed = true;
        public volatile boolean pinTimeAllowed = true;
        /** Epoch milliseconds. */
        public long lastActivity;
        public final List<Message> messages = new CopyOnWriteArrayList<>();

        Event(String id, String creatorId) {
            this.id = id;
            this.creatorId = creatorId;
        }
    }

    public static class Message {
        public final String id;
        public final String userId;
        public final String userFullName;
        public final String message;
        public final String sentAt;
        public final String type;
        public final JSONArray parsedDates;
        public final JSONObject wit;

        Message(String id, String userId, String userFullName, String message, String sentAt,
                String type, JSONArray parsedDates, JSONObject wit) {
            this.id = id;
            this.userId = userId;
            this.userFullName = userFullName;
            this.message = message;
            this.sentAt = sentAt;
            this.type = type;
            this.parsedDates = parsedDates;
            this.wit = wit;
        }

        JSONObject toJson() throws JSONException {
            return new JSONObject().put("id", id).put("userId", userId).put("userFullName", userFullName)
                    .put("message", message).put("sentAt", sentAt).put("type", type)
                    .put("parsedDates", parsedDates).put("wit", wit);
        }
    }

    public static class Ping {
        public final String from;
        public final String to;
        public final boolean isInterested;
        public final boolean isReply;
        public final String activityVerbPhrase;

        Ping(String from, String to, boolean isInterested, boolean isReply, String activityVerbPhrase) {
            this.from = from;
            this.to = to;
            this.isInterested = isInterested;
            this.isReply = isReply;
            this.activityVerbPhrase = activityVerbPhrase;
        }
    }

    /** State tests read. Changes happen under the server's lock. */
    public final List<Sms> texts = new CopyOnWriteArrayList<>();
    /** By account id. */
    public final Map<String, Account> accounts = new ConcurrentHashMap<>();
    /** Api key to account id. */
    public final Map<String, String> apiKeys = new ConcurrentHashMap<>();
    /** By event id. */
    public final Map<String, Event> events = new ConcurrentHashMap<>();
    public final List<Ping> pings = new CopyOnWriteArrayList<>();
    /** Uploaded image bytes by public_id, and the placeholder under profile/default. */
    public final Map<String, byte[]> images = new ConcurrentHashMap<>();

    private static final String IMAGE_API_KEY = "stub-image-key";
    private static final DateTimeFormatter UTC_MILLIS =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String imageSecret = randomToken(20);
    private final List<JSONObject> places = new ArrayList<>();
    private final HttpServer httpServer;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final String endpoint;
    private int lastId;
    private long lastTick;

    private StubServer(int port) throws IOException, JSONException {
        try (InputStream in = StubServer.class.getResourceAsStream("places.json")) {
            JSONArray array = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                places.add(array.getJSONObject(i));
            }
        }
        try (InputStream in = StubServer.class.getResourceAsStream("default.png")) {
            images.put("profile/default", in.readAllBytes());
        }
        httpServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        httpServer.createContext("/", this::handle);
        httpServer.setExecutor(executor);
        endpoint = "http://localhost:" + httpServer.getAddress().getPort() + "/";
    }

    public static StubServer start(int port) {
        try {
            StubServer server = new StubServer(port);
            server.httpServer.start();
            return server;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Could not start the stub server on port " + port, e);
        }
    }

    public void stop() {
        httpServer.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18472;
        StubServer server = start(port);
        System.out.println("Stub server listening on " + server.endpoint);
    }

    /** Creates a confirmed account, as if it had registered earlier, and returns its id. */
    public synchronized String addAccount(String phone, String givenName, String familyName) {
        Account account = newAccount();
        account.phones.add(phone);
        account.givenName = givenName;
        account.familyName = familyName;
        account.fullName = givenName + " " + familyName;
        account.confirmed = true;
        account.accountCreatedAt = UTC_MILLIS.format(Instant.now());
        return account.id;
    }

    // ---- HTTP plumbing ----

    private static class HttpError extends RuntimeException {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private record Reply(int status, String type, byte[] body) { }

    private static class Req {
        final String method;
        final String path;
        final String[] seg;
        final Map<String, String> query = new HashMap<>();
        final byte[] body;
        private JSONObject json;

        Req(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            seg = path.isEmpty() ? new String[0] : path.split("/");
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    String key = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    query.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                            URLDecoder.decode(value, StandardCharsets.UTF_8));
                }
            }
            body = exchange.getRequestBody().readAllBytes();
        }

        JSONObject json() throws JSONException {
            if (json == null) {
                String text = new String(body, StandardCharsets.UTF_8).trim();
                json = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            }
            return json;
        }

        String apikey() throws JSONException {
            return query.containsKey("apikey") ? query.get("apikey") : json().optString("apikey", null);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Req req = new Req(exchange);
            synchronized (this) {
                reply = route(req);
            }
        } catch (HttpError e) {
            reply = error(e.status, e.getMessage());
        } catch (JSONException | NumberFormatException e) {
            reply = error(400, "Bad request: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            reply = error(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type());
        exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body());
        }
    }

    private static Reply json(JSONObject object) {
        return new Reply(200, "application/json; charset=UTF-8", object.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply error(int status, String message) {
        String body = "{\"error\":{\"message\":" + JSONObject.quote(message) + "}}";
        return new Reply(status, "application/json; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private Reply route(Req r) throws JSONException {
        String[] s = r.seg;
        boolean get = r.method.equals("GET");
        if (get && r.path.equals("maps/api/place/autocomplete/json")) {
            return autocomplete(r.query.getOrDefault("input", ""));
        }
        if (r.method.equals("POST") && s.length == 4 && s[0].equals("v1_1") && s[2].equals("image") && s[3].equals("upload")) {
            return uploadImage(r);
        }
        if (get && s.length >= 4 && s[1].equals("image") && s[2].equals("upload")) {
            return deliverImage(Arrays.copyOfRange(s, 3, s.length));
        }
        if (get && s.length == 2 && s[0].equals("c")) {
            return confirm(s[1]);
        }
        switch (r.method + " " + r.path) {
            case "POST login": return login(r.json());
            case "GET logout": return logout(r);
            case "POST api/account/verify": return verify(r.json().optString("phone"));
            case "PUT api/account": return register(r.json().optJSONObject("account"));
            case "POST api/account": return updateAccount(user(r), r.json().optJSONObject("account"));
            case "GET account": return json(accountJson(user(r)));
            case "GET events": return listEvents(user(r), r.query);
            case "PUT event/create": return createEvent(user(r), r.json().optJSONObject("event"));
            case "POST api/photo/sign": return signPhoto(r);
            case "POST api/ping/send": return ping(user(r), r.json());
            default: break;
        }
        if (s.length >= 2 && s[0].equals("event")) {
            Account user = user(r);
            Event event = events.get(s[1]);
            if (event == null) {
                throw new HttpError(404, "No such event");
            }
            if (!event.invitees.containsKey(user.id)) {
                throw new HttpError(403, "Not invited");
            }
            return eventRoute(r, user, event);
        }
        throw new HttpError(404, "Not found: " + r.method + " /" + r.path);
    }

    private Reply eventRoute(Req r, Account user, Event event) throws JSONException {
        String rest = String.join("/", Arrays.copyOfRange(r.seg, 2, r.seg.length));
        switch (r.method + " " + rest) {
            case "GET ": return json(eventJson(event, user.id));
            case "POST ": return updateEvent(user, event, r.json().optJSONObject("event"));
            case "POST invite": return invite(user, event, r.json().optJSONArray("contacts"));
            case "POST rsvp": return rsvp(user, event, r.json());
            case "POST pin/time": return pinTime(user, event, r.json().optString("time"));
            case "POST pin/location": return pinLocation(user, event, r.json().opt("location"));
            case "GET chat/messages": return chatMessages(event);
            case "PUT chat/message": return sendChat(user, event, r.json().optString("message"));
            case "GET castoff": return json(new JSONObject().put("url", endpoint + "e/" + event.id));
            default: break;
        }
        if (r.method.equals("GET") && r.seg.length == 5 && r.seg[2].equals("chat") && r.seg[4].equals("share")) {
            String messageId = r.seg[3];
            for (Message message : event.messages) {
                if (message.id.equals(messageId)) {
                    return json(new JSONObject().put("url", endpoint + "e/" + event.id + "/" + messageId));
                }
            }
            throw new HttpError(404, "No such message");
        }
        throw new HttpError(404, "Not found: " + r.method + " /" + r.path);
    }

    // ---- Helpers ----

    private static String randomToken(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private String nextId(String prefix) {
        return prefix + (++lastId);
    }

    /** The current time in epoch milliseconds, made strictly increasing so activity orders stay distinct. */
    private long tick() {
        lastTick = Math.max(System.currentTimeMillis(), lastTick + 1);
        return lastTick;
    }

    private static String iso(long millis) {
        return UTC_MILLIS.format(Instant.ofEpochMilli(millis));
    }

    private static String sha1Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isPhone(String phone) {
        if (!phone.matches("[+() \\-0-9]+")) {
            return false;
        }
        int digits = phone.replaceAll("\\D", "").length();
        return digits >= 7 && digits <= 15;
    }

    /** Digits only, without a leading country code 1 on an 11-digit number. */
    private static String phoneDigits(String phone) {
        String digits = phone.replaceAll("\\D", "");
        return digits.length() == 11 && digits.startsWith("1") ? digits.substring(1) : digits;
    }

    /** An account holding that number whose confirmed flag is as asked, or null. */
    private Account findByPhone(String phone, boolean confirmed) {
        String digits = phoneDigits(phone);
        for (Account account : accounts.values()) {
            if (account.confirmed == confirmed) {
                for (String own : account.phones) {
                    if (!digits.isEmpty() && phoneDigits(own).equals(digits)) {
                        return account;
                    }
                }
            }
        }
        return null;
    }

    private Account newAccount() {
        Account account = new Account(nextId("u"));
        accounts.put(account.id, account);
        return account;
    }

    private Account user(Req r) throws JSONException {
        String key = r.apikey();
        String id = key == null ? null : apiKeys.get(key);
        if (id == null) {
            throw new HttpError(401, "Unknown apikey");
        }
        return accounts.get(id);
    }

    private void text(String phone, String body) {
        texts.add(new Sms(phone, body));
        System.out.println("SMS to " + phone + ": " + body);
    }

    private static int indexOfIgnoreCase(String text, String part) {
        for (int i = 0; i + part.length() <= text.length(); i++) {
            if (text.regionMatches(true, i, part, 0, part.length())) {
                return i;
            }
        }
        return -1;
    }

    private static JSONObject placeJson(JSONObject place) throws JSONException {
        return new JSONObject().put("name", place.getString("name")).put("vicinity", place.getString("vicinity"))
                .put("id", place.getString("id")).put("shortName", place.getString("name"));
    }

    private JSONObject userJson(Account account) throws JSONException {
        JSONObject user = new JSONObject().put("id", account.id).put("fullName", account.fullName)
                .put("profilePhotoId", account.profilePhotoId);
        if (account.confirmed) {
            user.put("accountCreatedAt", account.accountCreatedAt);
        }
        return user;
    }

    private JSONObject accountJson(Account account) throws JSONException {
        return userJson(account).put("givenName", account.givenName).put("familyName", account.familyName)
                .put("phones", new JSONArray(account.phones)).put("androidDevices", new JSONArray(account.androidDevices))
                .put("timeZone", account.timeZone).put("location", account.location);
    }

    private JSONObject eventJson(Event event, String viewerId) throws JSONException {
        JSONArray invitees = new JSONArray();
        for (Map.Entry<String, Invite> entry : event.invitees.entrySet()) {
            invitees.put(userJson(accounts.get(entry.getKey())).put("rsvp", entry.getValue().rsvp));
        }
        Invite own = event.invitees.get(viewerId);
        JSONObject permissions = new JSONObject().put("invite", event.inviteAllowed).put("pins",
                new JSONObject().put("location", event.pinLocationAllowed).put("time", event.pinTimeAllowed));
        return new JSONObject().put("id", event.id).put("description", event.description)
                .put("creator", event.creatorId).put("invitees", invitees)
                .put("lastActivity", iso(event.lastActivity))
                .put("invite", new JSONObject().put("muted", own != null && own.muted))
                .put("pins", new JSONObject().put("time", event.pinnedTime).put("location", event.pinnedLocation))
                .put("permissions", permissions);
    }

    // ---- Accounts and login ----

    private Reply login(JSONObject body) throws JSONException {
        String phone = body.optString("username");
        String password = body.optString("password");
        Account account = findByPhone(phone, true);
        if (account == null || password.isEmpty() || !password.equals(account.password)) {
            throw new HttpError(401, "Wrong number or password");
        }
        String key = randomToken(16);
        apiKeys.put(key, account.id);
        return json(new JSONObject().put("apikey", key).put("userId", account.id));
    }

    private Reply logout(Req r) throws JSONException {
        user(r);
        apiKeys.remove(r.apikey());
        return json(new JSONObject());
    }

    private Reply verify(String phone) throws JSONException {
        if (!isPhone(phone)) {
            throw new HttpError(422, "Not a phone number");
        }
        Account account = findByPhone(phone, true);
        if (account == null) {
            throw new HttpError(401, "No account with that number");
        }
        account.password = randomToken(12);
        text(phone, "Tap to log in: " + endpoint + "a/" + account.password);
        return json(new JSONObject());
    }

    private Reply register(JSONObject data) throws JSONException {
        if (data == null) {
            throw new HttpError(422, "Missing account");
        }
        JSONArray phones = data.optJSONArray("phones");
        String phone = phones == null ? "" : phones.optString(0, "");
        String givenName = data.optString("givenName").trim();
        String familyName = data.optString("familyName").trim();
        if (!isPhone(phone) || givenName.isEmpty() || familyName.isEmpty()) {
            throw new HttpError(422, "Missing or bad account data");
        }
        // A new registration replaces an earlier unconfirmed one (or an invited person) with that number.
        Account account = findByPhone(phone, false);
        if (account == null) {
            account = newAccount();
        }
        account.phones.clear();
        account.phones.add(phone);
        account.givenName = givenName;
        account.familyName = familyName;
        account.fullName = givenName + " " + familyName;
        String photoId = data.optString("profilePhotoId");
        account.profilePhotoId = photoId.isEmpty() ? "default" : photoId;
        account.confirmCode = randomToken(12);
        text(phone, "Confirm your number: " + endpoint + "c/" + account.confirmCode);
        return json(new JSONObject());
    }

    private Reply confirm(String code) throws JSONException {
        Account account = null;
        for (Account candidate : accounts.values()) {
            if (code.equals(candidate.confirmCode)) {
                account = candidate;
            }
        }
        if (account == null) {
            throw new HttpError(404, "Unknown code");
        }
        for (String phone : account.phones) {
            Account other = findByPhone(phone, true);
            if (other != null && other != account) {
                throw new HttpError(422, "Number already registered");
            }
        }
        if (!account.confirmed) {
            account.confirmed = true;
            account.accountCreatedAt = iso(System.currentTimeMillis());
        }
        account.password = randomToken(12);
        return json(new JSONObject().put("token", account.password));
    }

    private Reply updateAccount(Account account, JSONObject data) throws JSONException {
        if (data == null) {
            throw new HttpError(422, "Missing account");
        }
        JSONArray devices = data.optJSONArray("androidDevices");
        for (int i = 0; devices != null && i < devices.length(); i++) {
            if (!account.androidDevices.contains(devices.getString(i))) {
                account.androidDevices.add(devices.getString(i));
            }
        }
        if (data.has("timeZone")) {
            account.timeZone = data.getString("timeZone");
        }
        if (data.has("location")) {
            account.location = data.getJSONObject("location");
        }
        if (data.has("profilePhotoId")) {
            account.profilePhotoId = data.getString("profilePhotoId");
        }
        return json(new JSONObject());
    }

    // ---- Events ----

    private Reply listEvents(Account user, Map<String, String> query) throws JSONException {
        List<Event> own = new ArrayList<>();
        for (Event event : events.values()) {
            if (event.invitees.containsKey(user.id)) {
                own.add(event);
            }
        }
        own.sort(Comparator.comparingLong((Event e) -> e.lastActivity).reversed());
        int from = query.containsKey("continuationToken") ? Integer.parseInt(query.get("continuationToken")) : 0;
        int max = query.containsKey("maxResults") ? Integer.parseInt(query.get("maxResults")) : own.size();
        int to = Math.min(own.size(), from + max);
        JSONArray page = new JSONArray();
        for (int i = from; i < to; i++) {
            page.put(eventJson(own.get(i), user.id));
        }
        JSONObject result = new JSONObject().put("events", page);
        if (to < own.size()) {
            result.put("continuationToken", String.valueOf(to));
        }
        return json(result);
    }

    private Reply createEvent(Account user, JSONObject data) throws JSONException {
        String description = data == null ? "" : data.optString("description");
        if (description.isEmpty()) {
            throw new HttpError(422, "Missing description");
        }
        Event event = new Event(nextId("e"), user.id);
        event.description = description;
        event.invitees.put(user.id, new Invite("accepted"));
        event.lastActivity = tick();
        events.put(event.id, event);
        return json(new JSONObject().put("event", eventJson(event, user.id)));
    }

    private Reply updateEvent(Account user, Event event, JSONObject data) throws JSONException {
        String description = data == null ? "" : data.optString("description");
        if (description.isEmpty()) {
            throw new HttpError(422, "Missing description");
        }
        event.description = description;
        return json(eventJson(event, user.id));
    }

    private Reply invite(Account user, Event event, JSONArray contacts) throws JSONException {
        if (!event.inviteAllowed && !user.id.equals(event.creatorId)) {
            throw new HttpError(403, "Inviting is locked");
        }
        if (contacts == null) {
            throw new HttpError(422, "Missing contacts");
        }
        for (int i = 0; i < contacts.length(); i++) {
            JSONObject contact = contacts.getJSONObject(i);
            JSONArray phones = contact.optJSONArray("phones");
            Account account = null;
            for (int j = 0; account == null && phones != null && j < phones.length(); j++) {
                account = findByPhone(phones.getString(j), true);
                if (account == null) {
                    account = findByPhone(phones.getString(j), false);
                }
            }
            if (account == null) {
                account = newAccount();
                account.fullName = contact.optString("fullName");
                if (phones != null && phones.length() > 0) {
                    account.phones.add(phones.getString(0));
                }
            }
            event.invitees.putIfAbsent(account.id, new Invite("invited"));
        }
        return json(new JSONObject());
    }

    private Reply rsvp(Account user, Event event, JSONObject body) throws JSONException {
        String rsvp = body.optString("rsvp");
        if (!rsvp.equals("accepted") && !rsvp.equals("declined")) {
            throw new HttpError(422, "rsvp must be accepted or declined");
        }
        Invite invite = event.invitees.get(user.id);
        invite.rsvp = rsvp;
        invite.muted = body.optBoolean("mute", invite.muted);
        return json(new JSONObject());
    }

    private Reply pinTime(Account user, Event event, String time) throws JSONException {
        if (!event.pinTimeAllowed && !user.id.equals(event.creatorId)) {
            throw new HttpError(403, "Pinning the time is locked");
        }
        try {
            UTC_MILLIS.parse(time);
        } catch (DateTimeException e) {
            throw new HttpError(422, "Bad time: " + time);
        }
        event.pinnedTime = time;
        return json(eventJson(event, user.id));
    }

    private Reply pinLocation(Account user, Event event, Object location) throws JSONException {
        if (!event.pinLocationAllowed && !user.id.equals(event.creatorId)) {
            throw new HttpError(403, "Pinning the place is locked");
        }
        JSONObject pinned;
        if (location instanceof JSONObject) {
            pinned = new JSONObject(location.toString());
        } else if (location instanceof String && !((String) location).isEmpty()) {
            String text = (String) location;
            pinned = new JSONObject().put("name", text).put("shortName", text).put("searchTerm", text);
            for (JSONObject place : places) {
                if (place.getString("name").equalsIgnoreCase(text)) {
                    pinned = placeJson(place);
                }
            }
        } else {
            throw new HttpError(422, "Missing location");
        }
        pinned.put("changedBy", user.id).put("changedAt", iso(System.currentTimeMillis()));
        event.pinnedLocation = pinned;
        return json(eventJson(event, user.id));
    }

    // ---- Chat ----

    private Reply chatMessages(Event event) throws JSONException {
        JSONArray messages = new JSONArray();
        for (Message message : event.messages) {
            messages.put(message.toJson());
        }
        return json(new JSONObject().put("messages", messages));
    }

    private Reply sendChat(Account user, Event event, String text) throws JSONException {
        if (text.isEmpty()) {
            throw new HttpError(422, "Missing message");
        }
        boolean image = text.trim().matches("(?i)https?://\\S+\\.(png|jpg|gif)");
        long now = tick();
        Message message = new Message(nextId("m"), user.id, user.fullName, text, iso(now),
                image ? "chat-image" : "chat", parseDates(text, LocalDate.now()), findPlaces(text));
        event.messages.add(message);
        event.lastActivity = now;
        return json(message.toJson());
    }

    /** A time of day: "7pm", "7:30 pm", "at 7pm", "at 8", "at 19:30". */
    private static final String TIME = "(?:at\\s+)?(?:1[0-2]|0?[1-9])(?::[0-5]\\d)?\\s*[ap]m\\b"
            + "|at\\s+(?:[01]?\\d|2[0-3])(?::[0-5]\\d)?\\b";
    private static final String MONTHS = "jan(?:uary)?|feb(?:ruary)?|mar(?:ch)?|apr(?:il)?|may|june?|july?"
            + "|aug(?:ust)?|sep(?:t(?:ember)?)?|oct(?:ober)?|nov(?:ember)?|dec(?:ember)?";
    /** Groups: 1 time before, 2 day, 3 weekday stem, 4 month, 5 day of month, 6 time after. */
    private static final Pattern DATE = Pattern.compile("\\b(?:(" + TIME + ")\\s+)?"
            + "(today|tonight|tomorrow|(mon|tues|wednes|thurs|fri|satur|sun)day"
            + "|(" + MONTHS + ")\\.?\\s+([12]\\d|3[01]|0?[1-9])(?:st|nd|rd|th)?)\\b"
            + "(?:\\s+(" + TIME + "))?", Pattern.CASE_INSENSITIVE);
    private static final Pattern TIME_PARTS = Pattern.compile("(\\d{1,2})(?::(\\d{2}))?\\s*([ap]m)?", Pattern.CASE_INSENSITIVE);
    private static final List<String> WEEKDAYS = List.of("mon", "tue", "wed", "thu", "fri", "sat", "sun");
    private static final List<String> MONTH_KEYS =
            List.of("jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec");

    /**
     * Dates named in the text, relative to today. A weekday is the next such day after today; a
     * month-day already past this year is next year's. Without am/pm an hour is taken as written,
     * except after "tonight", where it is an evening hour.
     */
    static JSONArray parseDates(String text, LocalDate today) throws JSONException {
        JSONArray found = new JSONArray();
        Matcher m = DATE.matcher(text);
        while (m.find()) {
            String day = m.group(2).toLowerCase();
            LocalDate date;
            if (day.equals("today") || day.equals("tonight")) {
                date = today;
            } else if (day.equals("tomorrow")) {
                date = today.plusDays(1);
            } else if (m.group(3) != null) {
                DayOfWeek weekday = DayOfWeek.of(WEEKDAYS.indexOf(m.group(3).substring(0, 3).toLowerCase()) + 1);
                int ahead = (weekday.getValue() - today.getDayOfWeek().getValue() + 7) % 7;
                date = today.plusDays(ahead == 0 ? 7 : ahead);
            } else {
                int month = MONTH_KEYS.indexOf(m.group(4).substring(0, 3).toLowerCase()) + 1;
                try {
                    date = LocalDate.of(today.getYear(), month, Integer.parseInt(m.group(5)));
                } catch (DateTimeException e) {
                    continue;
                }
                if (date.isBefore(today)) {
                    date = date.plusYears(1);
                }
            }
            JSONObject start = new JSONObject().put("year", date.getYear())
                    .put("month", date.getMonthValue() - 1).put("day", date.getDayOfMonth());
            String time = m.group(6) != null ? m.group(6) : m.group(1);
            if (time != null) {
                Matcher t = TIME_PARTS.matcher(time);
                t.find();
                int hour = Integer.parseInt(t.group(1));
                if (t.group(3) != null) {
                    hour = hour % 12 + (t.group(3).equalsIgnoreCase("pm") ? 12 : 0);
                } else if (day.equals("tonight") && hour < 12) {
                    hour += 12;
                }
                start.put("hour", hour).put("minute", t.group(2) == null ? 0 : Integer.parseInt(t.group(2)));
            }
            found.put(new JSONObject().put("text", m.group()).put("index", m.start()).put("start", start));
        }
        return found;
    }

    /** The wit block: each shipped place whose name occurs in the text. */
    private JSONObject findPlaces(String text) throws JSONException {
        JSONArray locations = new JSONArray();
        for (JSONObject place : places) {
            String name = place.getString("name");
            int at = indexOfIgnoreCase(text, name);
            if (at >= 0) {
                locations.put(new JSONObject().put("value", text.substring(at, at + name.length()))
                        .put("parsed", placeJson(place)));
            }
        }
        return new JSONObject().put("outcome", new JSONObject().put("entities",
                new JSONObject().put("location", locations)));
    }

    // ---- Photos, pings ----

    private Reply signPhoto(Req r) throws JSONException {
        if (r.apikey() != null) {
            user(r);
        }
        String id = randomToken(10);
        String publicId = r.json().optString("prefix") + "/" + id;
        String transformation = r.json().optString("transformation");
        long timestamp = Instant.now().getEpochSecond();
        return json(new JSONObject().put("id", id).put("public_id", publicId).put("transformation", transformation)
                .put("api_key", IMAGE_API_KEY).put("timestamp", timestamp)
                .put("signature", signature(publicId, String.valueOf(timestamp), transformation)));
    }

    /**
     * The transformation pair is always part of the signed string, even when empty, while
     * Cloudinary leaves empty parameters out when signing, so a signature made by Cloudinary's
     * rules for an upload without a transformation does not match here.
     */
    private String signature(String publicId, String timestamp, String transformation) {
        return sha1Hex("public_id=" + publicId + "&timestamp=" + timestamp + "&transformation=" + transformation + imageSecret);
    }

    private Reply ping(Account user, JSONObject body) throws JSONException {
        Account target = accounts.get(body.optString("id"));
        if (target == null) {
            throw new HttpError(404, "No such user");
        }
        pings.add(new Ping(user.id, target.id, body.optBoolean("isInterested"), body.optBoolean("isReply"),
                body.optString("activityVerbPhrase")));
        return json(new JSONObject());
    }

    // ---- Image service ----

    private Reply uploadImage(Req r) throws JSONException {
        // Only a non-empty public_id and the signature are checked: unlike Cloudinary, no api_key
        // is required and an old timestamp is not refused as stale. The answer holds just
        // public_id, url and bytes, without secure_url, width, height or format.
        String publicId = r.query.getOrDefault("public_id", "");
        String expected = signature(publicId, r.query.getOrDefault("timestamp", ""),
                r.query.getOrDefault("transformation", ""));
        if (publicId.isEmpty() || !expected.equals(r.query.get("signature"))) {
            throw new HttpError(401, "Invalid Signature");
        }
        images.put(publicId, r.body);
        // The url has no version segment or file extension, unlike the url in Cloudinary's upload
        // answer.
        String url = endpoint + r.seg[1] + "/image/upload/" + publicId;
        return json(new JSONObject().put("public_id", publicId).put("url", url).put("bytes", r.body.length));
    }

    /** Serves {public_id}[.png]; a leading named transformation segment ("t_...") is skipped. */
    private Reply deliverImage(String[] parts) {
        // Cloudinary applies a named transformation, converts to the format the extension asks for
        // and accepts a version segment; here only .png is stripped, one leading t_ segment is
        // dropped only when the full path is unknown, a v-version segment leads to 404, and the
        // stored bytes go out unchanged as image/jpeg.
        String publicId = String.join("/", parts).replaceFirst("\\.png$", "");
        if (!images.containsKey(publicId)) {
            publicId = publicId.replaceFirst("^t_[^/]*/", "");
        }
        byte[] bytes = images.get(publicId);
        if (bytes == null) {
            throw new HttpError(404, "No such image");
        }
        return new Reply(200, "image/jpeg", bytes);
    }

    // ---- Places service ----

    private Reply autocomplete(String input) throws JSONException {
        // The key and every parameter but input are ignored, so no REQUEST_DENIED answer comes
        // back as Google Places gives for a bad key; the predictions are every places.json entry
        // whose "name, vicinity" contains the input anywhere, ignoring case, with no cap, where
        // the service returns at most five.
        JSONArray predictions = new JSONArray();
        for (JSONObject place : places) {
            String name = place.getString("name");
            String description = name + ", " + place.getString("vicinity");
            if (indexOfIgnoreCase(description, input) < 0) {
                continue;
            }
            JSONArray terms = new JSONArray().put(new JSONObject().put("offset", 0).put("value", name));
            int offset = name.length() + 2;
            for (String part : place.getString("vicinity").split(",")) {
                int lead = part.length() - part.stripLeading().length();
                terms.put(new JSONObject().put("offset", offset + lead).put("value", part.trim()));
                offset += part.length() + 1;
            }
            predictions.put(new JSONObject().put("description", description)
                    .put("place_id", place.getString("id")).put("terms", terms));
        }
        return json(new JSONObject().put("status", predictions.length() > 0 ? "OK" : "ZERO_RESULTS")
                .put("predictions", predictions));
    }
}
