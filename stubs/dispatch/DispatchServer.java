/*
 * Replacement for the company's dispatch server (HTTP + WebSocket on 127.0.0.1), used by the
 * README's start command (main) and by the tests (start/stop). It serves the driver app's calls,
 * the driver socket and the operator entries, keeps everything in memory and starts from the
 * accounts in accounts.json.
 */
package dispatch;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

public class DispatchServer {

    static final String[] REGISTER_FIELDS = {"email", "password", "rtaxi", "firstName", "lastName", "phone", "plate", "brandCompany", "model"};
    static final String[] OPTIONS = {"luggage", "smoker", "messaging", "airConditioning", "pet", "specialAssistant", "airport", "invoice", "vip"};
    static final Map<String, String> TRIP_STATUS = Map.of(
            "driver/AcceptTrip", "ASSIGNEDTAXI", "driver/AssignTrip", "ASSIGNEDTAXI",
            "driver/HoldingUser", "HOLDINGUSER", "driver/RingUser", "HOLDINGUSER",
            "driver/InTransactionTrip", "INTRANSACTION", "driver/FinishTrip", "FINISHED",
            "driver/CancelTrip", "CANCELED", "driver/SetAmount", "COMPLETED");
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final int PAGE = 10;

    /** Any user of a radio taxi; drivers also have settings, a balance and a last position. */
    static class User {
        int id;
        String rtaxi, email, password, firstName, lastName, phone, plate, brandCompany, model;
        @SerializedName("type_user") String type;
        double corporate, debt;
        JsonObject settings;
        transient JsonObject position;
    }

    static class Message {
        int id, sender, type, typeMessage;
        Integer receiver;
        String rtaxi, bytes, filename, createdAt;
        List<Integer> recipients = new ArrayList<>();
    }

    /** One-to-one chat; sender is who sent its first message. */
    static class Conversation {
        int id, sender, receiver;
        String updatedAt;
    }

    static class Trip {
        int id;
        String status = "PENDING", additionals;
        Double amount;
        Integer driver;
        List<String> history = new ArrayList<>();
        JsonObject operation;
    }

    /** A refused call: HTTP code plus the reason sent as {"error":reason}. */
    static class Refusal extends RuntimeException {
        final int code;
        Refusal(int code, String reason) {
            super(reason);
            this.code = code;
        }
    }

    private final Map<String, JsonObject> companies = new HashMap<>();   // rtaxi -> radio taxi
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> sessions = new HashMap<>();       // token -> user id
    private final Map<Integer, WebSocket> sockets = new HashMap<>();     // driver id -> socket
    private final List<Message> messages = new ArrayList<>();             // oldest first, id = index + 1
    private final List<Conversation> conversations = new ArrayList<>();   // newest first
    private final Map<Integer, Trip> trips = new HashMap<>();
    private JsonObject defaults;
    private HttpServer http;
    private Socket ws;
    private int httpPort, wsPort;

    /** Loads /dispatch/accounts.json and listens on 127.0.0.1; returns once both ports are bound. */
    public static DispatchServer start(int httpPort, int wsPort) {
        DispatchServer d = new DispatchServer();
        d.httpPort = httpPort;
        d.wsPort = wsPort;
        d.load();
        try {
            d.http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        } catch (IOException e) {
            throw new IllegalStateException("HTTP port " + httpPort + " busy", e);
        }
        d.http.createContext("/", d::handle);
        d.http.start();
        d.ws = d.new Socket(wsPort);
        d.ws.start();
        try {
            d.ws.started.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (d.ws.failure != null) {
            d.http.stop(0);
            throw new IllegalStateException("WebSocket port " + wsPort + " busy", d.ws.failure);
        }
        return d;
    }

    /** Stops both servers and waits until their ports can be bound again. */
    public void stop() {
        http.stop(0);
        try {
            ws.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        waitFree(httpPort);
        waitFree(wsPort);
    }

    /** Starts on the app's default ports (CommonSettings: 18080 HTTP, 18081 socket). */
    public static void main(String[] args) {
        start(18080, 18081);
        System.out.println("Dispatch server listening on http://127.0.0.1:18080 and ws://127.0.0.1:18081");
    }

    private void load() {
        try (InputStream in = DispatchServer.class.getResourceAsStream("/dispatch/accounts.json")) {
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement c : root.getAsJsonArray("radioTaxis")) {
                companies.put(c.getAsJsonObject().get("rtaxi").getAsString(), c.getAsJsonObject());
            }
            defaults = root.getAsJsonObject("defaults");
            Gson gson = new Gson();
            for (JsonElement u : root.getAsJsonArray("users")) {
                User user = gson.fromJson(u, User.class);
                users.put(user.id, user);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read accounts.json", e);
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        JsonElement answer;
        try {
            Map<String, String> p = form(ex.getRequestURI().getRawQuery());
            p.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            answer = route(ex.getRequestURI().getPath(), p);
        } catch (Refusal r) {
            code = r.code;
            answer = json("error", r.getMessage());
        } catch (RuntimeException e) {
            code = 400;
            answer = json("error", "Bad request: " + e);
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized JsonElement route(String path, Map<String, String> p) {
        switch (path) {
            case "/driver/login": return login(p);
            case "/driver/register": return register(p);
            case "/operator/dispatch": return dispatch(p);
            case "/operator/trip": return tripReport(p);
            case "/operator/driver": return driverReport(p);
        }
        User me = users.get(sessions.get(p.get("token")));
        if (me == null) throw new Refusal(401, "Invalid token");
        int page = p.containsKey("page") ? Integer.parseInt(p.get("page")) : 0;
        switch (path) {
            case "/chat/conversations": {
                JsonArray data = new JsonArray();
                List<Conversation> mine = new ArrayList<>();
                for (Conversation c : conversations) if (c.sender == me.id || c.receiver == me.id) mine.add(c);
                for (Conversation c : page(mine, page)) {
                    data.add(json("id", String.valueOf(c.id), "in_conversation", c.sender == me.id, "updated_at", c.updatedAt,
                            "sender", userJson(users.get(c.sender)), "receiver", userJson(users.get(c.receiver))));
                }
                return json("data", data);
            }
            case "/chat/messages": {
                int other = number(p, "receiver_id");
                return messagePage(m -> m.type == 1 && (m.sender == me.id && m.receiver == other
                        || m.sender == other && m.receiver == me.id), page);
            }
            case "/chat/irc": return messagePage(m -> m.type == 0 && m.rtaxi.equals(me.rtaxi), page);
            case "/chat/contacts": {
                String query = p.getOrDefault("query", "").toLowerCase(), type = p.getOrDefault("type", "");
                List<User> found = new ArrayList<>();
                for (User u : users.values()) {
                    if (u.rtaxi.equals(me.rtaxi) && u.id != me.id && (type.isEmpty() || type.equals(u.type))
                            && (query.isEmpty() || (u.firstName + "\n" + u.lastName + "\n" + u.email).toLowerCase().contains(query))) {
                        found.add(u);
                    }
                }
                JsonArray rows = new JsonArray();
                for (User u : page(found, page)) rows.add(userJson(u));
                return json("rows", rows);
            }
            case "/chat/audio": {
                String id = p.getOrDefault("id", "");
                for (Message m : messages) {
                    if (String.valueOf(m.id).equals(id)) return json("data", json("bytes", m.bytes, "filename", m.filename));
                }
                throw new Refusal(404, "Unknown message");
            }
            case "/driver/balance": return balance(me);
            case "/driver/pay":
                if (me.debt <= 0) throw new Refusal(409, "Nothing to pay");
                if (me.corporate < me.debt) throw new Refusal(409, "Credit below debt");
                me.corporate -= me.debt;
                me.debt = 0;
                return balance(me);
            case "/driver/createTrip": {
                // The passenger is the driver's company desk; there is no destination.
                JsonObject company = companies.getOrDefault(me.rtaxi, new JsonObject());
                String name = company.has("name") ? company.get("name").getAsString() : me.rtaxi;
                String phone = company.has("phone") ? company.get("phone").getAsString() : "";
                JsonObject from = place(p.get("street"), p.get("streetNumber"), decimal(p, "lat"), decimal(p, "lng"));
                Trip t = openTrip(json("firstName", name, "lastName", "Desk", "companyName", name, "phone", phone),
                        "", null, false, options(null), from, place("", "", 0, 0));
                return json("operation", t.operation);
            }
            default: throw new Refusal(404, "Unknown path " + path);
        }
    }

    private JsonElement login(Map<String, String> p) {
        User u = null;
        for (User x : users.values()) if ("TAXISTA".equals(x.type) && x.email.equals(p.get("email"))) u = x;
        if (u == null) throw new Refusal(401, "Unknown email");
        if (!u.password.equals(p.get("password"))) throw new Refusal(401, "Wrong password");
        if (!u.rtaxi.equals(p.get("rtaxi"))) throw new Refusal(401, "Wrong company");
        String token = UUID.randomUUID().toString();
        sessions.put(token, u.id);
        JsonObject company = companies.get(u.rtaxi);
        JsonObject driver = json("id", String.valueOf(u.id), "rtaxiId", company == null ? "" : company.get("rtaxiId").getAsString(),
                "firstName", u.firstName, "lastName", u.lastName, "plate", u.plate, "brandCompany", u.brandCompany,
                "model", u.model, "phone", u.phone);
        for (Map.Entry<String, JsonElement> e : u.settings.entrySet()) driver.add(e.getKey(), e.getValue().deepCopy());
        return json("token", token, "driver", driver);
    }

    private JsonElement register(Map<String, String> p) {
        for (String field : REGISTER_FIELDS) {
            if (p.getOrDefault(field, "").isBlank()) throw new Refusal(400, "Missing " + field);
        }
        int id = 1;
        for (User x : users.values()) {
            if (x.email.equalsIgnoreCase(p.get("email"))) throw new Refusal(409, "Email already registered");
            id = Math.max(id, x.id + 1);
        }
        User u = new User();
        u.id = id;
        u.type = "TAXISTA";
        u.email = p.get("email");
        u.password = p.get("password");
        u.rtaxi = p.get("rtaxi");
        u.firstName = p.get("firstName");
        u.lastName = p.get("lastName");
        u.phone = p.get("phone");
        u.plate = p.get("plate");
        u.brandCompany = p.get("brandCompany");
        u.model = p.get("model");
        u.settings = defaults.deepCopy();
        users.put(id, u);
        return json("id", String.valueOf(id));
    }

    private JsonElement dispatch(Map<String, String> p) {
        String rtaxi = p.getOrDefault("rtaxi", "");
        JsonObject from = place(p.get("fromStreet"), p.get("fromNumber"), decimal(p, "fromLat"), decimal(p, "fromLng"));
        JsonObject to = place(p.get("toStreet"), p.get("toNumber"), decimal(p, "toLat"), decimal(p, "toLng"));
        Double amount = p.getOrDefault("amount", "").isEmpty() ? null : Double.valueOf(p.get("amount"));
        Trip t = openTrip(json("firstName", p.getOrDefault("firstName", ""), "lastName", p.getOrDefault("lastName", ""),
                        "companyName", "", "phone", p.getOrDefault("phone", "")),
                p.getOrDefault("comments", ""), amount, Boolean.parseBoolean(p.get("corporate")),
                options(p.get("options")), from, to);
        JsonObject push = json("action", "newTrip", "operation", t.operation);
        String only = p.getOrDefault("driver", "");
        for (User u : users.values()) {
            if (u.rtaxi.equals(rtaxi) && (only.isEmpty() || only.equals(String.valueOf(u.id)))) send(u.id, push);
        }
        return json("id", t.id);
    }

    private JsonElement tripReport(Map<String, String> p) {
        Trip t = trips.get(number(p, "id"));
        if (t == null) throw new Refusal(404, "Unknown trip");
        JsonArray history = new JsonArray();
        for (String h : t.history) history.add(h);
        return json("id", t.id, "status", t.status, "amount", t.amount, "additionals", t.additionals,
                "driver", t.driver, "history", history);
    }

    private JsonElement driverReport(Map<String, String> p) {
        User u = users.get(number(p, "id"));
        if (u == null || u.position == null) throw new Refusal(404, "No position");
        return u.position;
    }

    private Trip openTrip(JsonObject user, String comments, Double amount, boolean corporate,
                          JsonObject options, JsonObject from, JsonObject to) {
        Trip t = new Trip();
        t.id = trips.size() + 1;
        t.amount = amount;
        t.operation = json("id", t.id, "status", "PENDING", "comments", comments, "lat", from.get("lat"),
                "lng", from.get("lng"), "isCC", corporate, "options", options, "user", user, "placeFrom", from, "placeTo", to);
        if (amount != null) t.operation.addProperty("amount", amount);
        trips.put(t.id, t);
        return t;
    }

    private JsonObject messagePage(Predicate<Message> which, int page) {
        List<Message> found = new ArrayList<>();
        for (int i = messages.size() - 1; i >= 0; i--) if (which.test(messages.get(i))) found.add(messages.get(i));
        JsonArray data = new JsonArray();
        for (Message m : page(found, page)) {
            JsonArray recipients = new JsonArray();
            for (Integer r : m.recipients) recipients.add(r);
            data.add(json("id", String.valueOf(m.id), "bytes", m.typeMessage == 0 ? "" : m.bytes, "type", m.type,
                    "type_message", m.typeMessage, "filename", m.filename, "created_at", m.createdAt,
                    "recipients_ack", new JsonArray(), "recipients", recipients, "sender", userJson(users.get(m.sender))));
        }
        return json("data", data);
    }

    // ---- WebSocket ----

    private class Socket extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);
        volatile Exception failure;

        Socket(int port) {
            super(new InetSocketAddress("127.0.0.1", port));
            setReuseAddr(true);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            String uri = handshake.getResourceDescriptor();
            opened(conn, form(uri.contains("?") ? uri.substring(uri.indexOf('?') + 1) : ""));
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            closed(conn);
        }

        @Override
        public void onMessage(WebSocket conn, String text) {
            received(conn, JsonParser.parseString(text).getAsJsonObject());
        }

        @Override
        public void onError(WebSocket conn, Exception e) {
            if (conn == null) {
                failure = e;
                started.countDown();
            } else {
                e.printStackTrace();
            }
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }

    private synchronized void opened(WebSocket conn, Map<String, String> q) {
        Integer id = sessions.get(q.get("token"));
        if (id == null || !String.valueOf(id).equals(q.get("id"))) {
            conn.close(CloseFrame.POLICY_VALIDATION, "Invalid token");
            return;
        }
        conn.setAttachment(id);
        sockets.put(id, conn);
        if (q.containsKey("lat") && q.containsKey("lng")) {
            users.get(id).position = position(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lng")), false, null);
        }
    }

    private synchronized void closed(WebSocket conn) {
        Integer id = conn.getAttachment();
        if (id != null && sockets.get(id) == conn) sockets.remove(id);
    }

    private synchronized void received(WebSocket conn, JsonObject m) {
        Integer id = conn.getAttachment();
        if (id == null) return;
        User me = users.get(id);
        String action = m.has("action") ? m.get("action").getAsString() : "";
        if (action.equals("driver/Location")) {
            // Without a fix the app sends only the travel flag; there is no position to keep then.
            if (m.has("lat")) me.position = position(m.get("lat").getAsDouble(), m.get("lng").getAsDouble(),
                    m.has("travel") && m.get("travel").getAsBoolean(), m.has("opid") ? m.get("opid").getAsLong() : null);
        } else if (action.equals("SendMessage")) {
            chat(me, m);
        } else if (TRIP_STATUS.containsKey(action)) {
            Trip t = trips.get((int) m.get("opid").getAsLong());
            if (t == null) return;
            t.status = TRIP_STATUS.get(action);
            if (action.equals("driver/AcceptTrip") || action.equals("driver/AssignTrip")) t.driver = me.id;
            if (action.equals("driver/SetAmount")) {
                t.amount = Double.valueOf(m.get("amount").getAsString());
                t.additionals = m.has("additionals") ? m.get("additionals").getAsString() : "";
            }
            t.history.add(action);
        }
    }

    /** Stores a chat message and forwards it to the connected receiver or radio taxi drivers. */
    private void chat(User me, JsonObject m) {
        Message msg = new Message();
        msg.id = messages.size() + 1;
        msg.sender = me.id;
        msg.type = m.get("type").getAsInt();
        msg.typeMessage = m.get("type_message").getAsInt();
        msg.rtaxi = me.rtaxi;
        msg.bytes = m.has("bytes") ? m.get("bytes").getAsString() : "";
        msg.filename = m.has("filename") ? m.get("filename").getAsString() : "";
        msg.createdAt = LocalDateTime.now().format(TIME);
        if (msg.type == 1) {
            msg.receiver = m.get("receiver_id").getAsInt();
            if (!users.containsKey(msg.receiver)) return;
            msg.recipients.add(msg.receiver);
            Conversation c = null;
            for (Conversation x : conversations) {
                if (x.sender == me.id && x.receiver == msg.receiver || x.sender == msg.receiver && x.receiver == me.id) c = x;
            }
            if (c == null) {
                c = new Conversation();
                c.id = conversations.size() + 1;
                c.sender = me.id;
                c.receiver = msg.receiver;
            }
            conversations.remove(c);
            c.updatedAt = msg.createdAt;
            conversations.add(0, c);
        } else {
            for (User u : users.values()) {
                if ("TAXISTA".equals(u.type) && u.rtaxi.equals(me.rtaxi) && u.id != me.id) msg.recipients.add(u.id);
            }
        }
        messages.add(msg);
        JsonObject push = json("action", "pushNewMessage", "message_id", String.valueOf(msg.id), "sender_id", me.id,
                "sender_name", me.firstName, "type", msg.type, "type_message", msg.typeMessage,
                "bytes", msg.bytes, "filename", msg.filename, "created_at", msg.createdAt, "receiver_id", msg.receiver);
        for (Integer r : msg.recipients) send(r, push);
    }

    private void send(int userId, JsonObject message) {
        WebSocket s = sockets.get(userId);
        if (s != null && s.isOpen()) s.send(message.toString());
    }

    // ---- helpers ----

    /** Builds a JSON object from key, value pairs; a null value becomes JSON null. */
    static JsonObject json(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            String key = (String) pairs[i];
            Object v = pairs[i + 1];
            if (v instanceof JsonElement) o.add(key, (JsonElement) v);
            else if (v instanceof Number) o.addProperty(key, (Number) v);
            else if (v instanceof Boolean) o.addProperty(key, (Boolean) v);
            else o.addProperty(key, (String) v);
        }
        return o;
    }

    static JsonObject userJson(User u) {
        return json("id", u.id, "first_name", u.firstName, "last_name", u.lastName, "phone", u.phone,
                "email", u.email, "type_user", u.type);
    }

    static JsonObject balance(User u) {
        return json("corporate", u.corporate, "debt", u.debt);
    }

    static JsonObject position(double lat, double lng, boolean travel, Long opid) {
        return json("lat", lat, "lng", lng, "travel", travel, "opid", opid);
    }

    static JsonObject place(String street, String number, double lat, double lng) {
        return json("street", street == null ? "" : street, "streetNumber", number == null ? "" : number,
                "floor", "", "appartment", "", "lat", lat, "lng", lng);
    }

    /** The nine trip options, false unless the given JSON string sets them. */
    static JsonObject options(String json) {
        JsonObject given = json == null || json.isBlank() ? new JsonObject() : JsonParser.parseString(json).getAsJsonObject();
        JsonObject o = new JsonObject();
        for (String key : OPTIONS) o.addProperty(key, given.has(key) && given.get(key).getAsBoolean());
        return o;
    }

    static <T> List<T> page(List<T> newestFirst, int page) {
        int from = Math.min(Math.max(page, 0) * PAGE, newestFirst.size());
        return newestFirst.subList(from, Math.min(from + PAGE, newestFirst.size()));
    }

    static int number(Map<String, String> p, String key) {
        if (p.getOrDefault(key, "").isEmpty()) throw new Refusal(400, "Missing " + key);
        return Integer.parseInt(p.get(key));
    }

    static double decimal(Map<String, String> p, String key) {
        return p.getOrDefault(key, "").isEmpty() ? 0 : Double.parseDouble(p.get(key));
    }

    /** Parses "a=1&b=2" (query string or form body), URL-decoded. */
    static Map<String, String> form(String text) {
        Map<String, String> p = new HashMap<>();
        if (text == null || text.isEmpty()) return p;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return p;
    }

    static void waitFree(int port) {
        for (int i = 0; i < 100; i++) {
            try (ServerSocket s = new ServerSocket()) {
                s.setReuseAddress(true);
                s.bind(new InetSocketAddress("127.0.0.1", port));
                return;
            } catch (IOException busy) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }
}
