/*
 * Stands in for the app's own server, which can't be had here: registration by SMS code, profile,
 * avatar, settings, blacklist, account deletion, contact checks, events with their invites, the
 * chat per event, notifications, sync, the stock gallery, and the terms and privacy documents.
 * Everything is kept in memory. The contract is shared/notes/server-api.md, as models/APIHttp.java
 * uses it: POST <base_url><path> with {masterKey, payload}, answered by {ok, payload, error}.
 * An SMS can't be sent here, so each SMS code is printed to stdout (and read by tests via smsCode).
 * Stored files, avatars and gallery images are served under /files/, the documents under /docs/.
 *
 * Start: java -cp <gson jar>:<classes> stubserver.ApiServer [port]   (port defaults to 8089)
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApiServer {

    static final String NOT_AUTHORIZED = "Not authorized";
    static final String JSON = "application/json; charset=utf-8";

    /**
     * Notification reasons: the ordinals of CalendarConstants.NotificationType.
     */
    static final int INVITE = 0, EVENT_UPDATE = 1, EVENT_DELETE = 2, EVENT_CHAT = 3, INVITE_STATUS = 4,
            INVITE_DELETED = 5;

    /**
     * Event fields the server sets; the client's copies of them are ignored.
     */
    static final Set<String> SERVER_FIELDS = new HashSet<>(Arrays.asList("id", "appID", "creator",
            "creator_name", "creator_avatarUrl", "createdAt", "updatedAt", "coverImageData", "coverImageType"));

    /**
     * GET /docs/terms returns this fixed page inside a {content} object, and PRIVACY does the same
     * for /docs/privacy. This stub does not hold the real documents, so the same placeholder text
     * is returned on every request.
     */
    static final String TERMS = "<html><body><h1>Terms of use</h1><p>This is the local stand-in for the"
            + " terms document. The real terms are not available on this machine.</p></body></html>";
    static final String PRIVACY = "<html><body><h1>Privacy policy</h1><p>This is the local stand-in for"
            + " the privacy policy. The real policy is not available on this machine.</p></body></html>";

    /**
     * A registered phone. token is null until the SMS code is confirmed.
     */
    static class User {
        String phone, prefix, name, langCode, avatarUrl, token, deviceId, deletionToken;
        JsonElement settings;
        List<String> blocked = new ArrayList<>();
    }

    /**
     * An event as the client sent it (data, minus the cover bytes), with its invites and chats.
     */
    static class Ev {
        JsonObject data = new JsonObject();
        List<Invite> invites = new ArrayList<>();
        List<Chat> chats = new ArrayList<>();
        long updatedAt;

        String id() {
            return data.get("id").getAsString();
        }
    }

    /**
     * Field names as in the app's models; Gson writes them as they are. Times in ms.
     */
    static class Invite {
        String id, event_id, sender, sender_name, sender_avatarUrl, receiver, receiver_name, receiver_avatarUrl,
                inviteText;
        int status;
        boolean silent;
        long createdAt, updatedAt;
    }

    /**
     * date in seconds, updatedAt in ms.
     */
    static class Chat {
        String id, appID, event_id, user, user_name, user_avatarUrl, text, attachmentUrl, attachmentPreviewUrl,
                attachmentFilename, attachmentMimeType;
        int nr, type, attachmentSize;
        long date, updatedAt;
        boolean read;
    }

    /**
     * date in seconds. phone (the receiver) is not sent.
     */
    static class Note {
        String notificationId, title, text, eventAppId, chatAppId;
        long date;
        int reason;
        transient String phone;
    }

    /**
     * A deleted event or invite, reported by sync/all to the phones in seenBy.
     */
    static class Gone {
        boolean event;
        String id;
        long at;
        Set<String> seenBy;

        Gone(boolean event, String id, long at, Set<String> seenBy) {
            this.event = event;
            this.id = id;
            this.at = at;
            this.seenBy = seenBy;
        }
    }

    /**
     * A refused call: ok=false with this message as error.
     */
    static class Refused extends RuntimeException {
        Refused(String error) {
            super(error);
        }
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, Ev> events = new LinkedHashMap<>();
    private final List<Gone> gone = new ArrayList<>();
    private final List<Note> notes = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> fileTypes = new HashMap<>();
    private final Map<String, List<String>> gallery = new LinkedHashMap<>();
    private int seq;

    private HttpServer server;
    private ExecutorService executor;

    public static void main(String[] args) throws IOException {
        ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Server stand-in listening on http://localhost:" + s.port() + "/api");
    }

    /**
     * Starts a fresh server on the loopback interface; port 0 picks a free one.
     */
    public static ApiServer start(int port) throws IOException {
        ApiServer s = new ApiServer();
        s.makeGallery();
        // This stub listens on the loopback address only, so only clients on the same machine can
        // reach it. The app's own server, by contrast, must be reachable over the network by the
        // phones that register with it.
        s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.executor = Executors.newCachedThreadPool();
        s.server.setExecutor(s.executor);
        s.server.createContext("/", s::handle);
        s.server.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * The SMS code last made for a phone, as /register/request returned it ("+393331234567"), or
     * for the number typed without its prefix; null if none is pending.
     */
    public synchronized String smsCode(String phone) {
        if (smsCodes.containsKey(phone)) return smsCodes.get(phone);
        for (Map.Entry<String, String> e : smsCodes.entrySet()) {
            if (e.getKey().endsWith(phone)) return e.getValue();
        }
        return null;
    }

    /**
     * What the server holds for a phone ("+393331234567"): the profile, the settings last sent and
     * the blocked numbers; null if no such user.
     */
    public synchronized JsonObject user(String phone) {
        User u = users.get(phone);
        if (u == null) return null;
        JsonObject o = person(u);
        o.add("settings", u.settings);
        o.add("blocked", gson.toJsonTree(u.blocked));
        return o;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "localhost:" + port());
            if ("GET".equals(ex.getRequestMethod())) {
                if (path.equals("/docs/terms") || path.equals("/docs/privacy")) {
                    JsonObject doc = new JsonObject();
                    doc.addProperty("content", path.endsWith("terms") ? TERMS : PRIVACY);
                    send(ex, 200, JSON, gson.toJson(doc).getBytes(StandardCharsets.UTF_8));
                    return;
                }
                byte[] data = null;
                String type = null;
                if (path.startsWith("/files/")) {
                    synchronized (this) {
                        data = files.get(path.substring(7));
                        type = fileTypes.get(path.substring(7));
                    }
                }
                if (data != null) send(ex, 200, type, data);
                else send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (!"POST".equals(ex.getRequestMethod()) || !path.startsWith("/api/")) {
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            JsonElement body = new JsonParser().parse(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8));
            JsonObject p = body.isJsonObject() ? obj(body.getAsJsonObject(), "payload") : null;
            JsonObject reply = new JsonObject();
            synchronized (this) {
                try {
                    JsonElement payload = call(path.substring(4), p != null ? p : new JsonObject(), base);
                    reply.addProperty("ok", true);
                    reply.add("payload", payload);
                } catch (Refused r) {
                    reply.addProperty("ok", false);
                    reply.addProperty("error", r.getMessage());
                }
            }
            send(ex, 200, JSON, gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException | NumberFormatException e) {
            send(ex, 400, "text/plain", ("Bad request: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private JsonElement call(String op, JsonObject p, String base) {
        long now = System.currentTimeMillis();
        switch (op) {
            case "/register/request":
            case "/register/sendtoken":
                return register(p, op.endsWith("request"));
            case "/register/confirm":
                return confirm(p);
            case "/gallery/get":
                return gallery(p, base);
        }
        User u = auth(p);
        switch (op) {
            case "/register/phones":
                // No numbering plan is known here; an empty list lets the app take every number.
                return new JsonArray();
            case "/user/updateprofile":
                if (str(p, "name") != null) u.name = str(p, "name");
                if (str(p, "langCode") != null) u.langCode = str(p, "langCode");
                return person(u);
            case "/user/updateavatar":
                if (bool(p, "delete")) u.avatarUrl = null;
                else if (notEmpty(str(p, "imageData")))
                    u.avatarUrl = store("avatar.png", str(p, "imageType"), decode(str(p, "imageData")), base);
                else u.avatarUrl = str(p, "imageUrl");
                return person(u);
            case "/user/updatesettings":
                JsonObject settings = p.deepCopy();
                settings.remove("phone");
                settings.remove("token");
                u.settings = settings;
                return settings;
            case "/user/setblacklist":
                u.blocked = new ArrayList<>();
                for (JsonElement b : arr(p, "blocked")) u.blocked.add(b.getAsString());
                return new JsonArray();
            case "/user/setdeviceid":
                u.deviceId = str(p, "deviceId");
                return new JsonPrimitive("ok");
            case "/user/deleterequest": {
                // A number; the app reads it with getAsString, so it shows and sends back the bare digits.
                int token = 100000 + random.nextInt(900000);
                u.deletionToken = String.valueOf(token);
                JsonObject r = new JsonObject();
                r.addProperty("deletionToken", token);
                return r;
            }
            case "/user/deleteconfirm":
                deleteUser(u, p, now);
                return JsonNull.INSTANCE;
            case "/user/getnotifications": {
                long since = p.has("timestamp") ? p.get("timestamp").getAsLong() : 0;
                JsonArray list = new JsonArray();
                for (Note n : notes) {
                    if (n.phone.equals(u.phone) && n.date >= since) list.add(gson.toJsonTree(n));
                }
                JsonObject r = new JsonObject();
                r.add("notifications", list);
                return r;
            }
            case "/users/check": {
                JsonArray r = new JsonArray();
                for (JsonElement n : arr(p, "numbers")) {
                    String phone = normalize(n.getAsString(), u.prefix);
                    User o = users.get(phone);
                    JsonObject c = new JsonObject();
                    c.addProperty("original", n.getAsString());
                    c.addProperty("phone", phone);
                    c.addProperty("registered", registered(o));
                    if (registered(o)) {
                        c.addProperty("name", o.name);
                        c.addProperty("avatarUrl", o.avatarUrl);
                    }
                    r.add(c);
                }
                return r;
            }
            case "/event/upsert":
                return upsert(u, p, now, base);
            case "/event/delete": {
                Ev ev = events.get(str(p, "id"));
                if (ev != null) {
                    if (!u.phone.equals(str(ev.data, "creator"))) throw new Refused(NOT_AUTHORIZED);
                    deleteEvent(ev, u, now);
                }
                return new JsonPrimitive("deleted");
            }
            case "/chat/create":
                return chat(u, p, now, base);
            case "/sync/chats": {
                Ev ev = participantEvent(u, str(p, "event_id"));
                int nr = p.has("nr") ? p.get("nr").getAsInt() : 0;
                JsonArray list = new JsonArray();
                for (Chat c : ev.chats) {
                    if (c.nr > nr) list.add(gson.toJsonTree(c));
                }
                JsonObject r = new JsonObject();
                r.add("chats", list);
                return r;
            }
            case "/sync/all":
                return syncAll(u, p.has("date") ? p.get("date").getAsLong() * 1000 : 0, now);
            default:
                throw new Refused("Unknown call " + op);
        }
    }

    /**
     * /register/request makes a code for the phone (its prefix put in front) and records a new
     * user; /register/sendtoken sends the pending code again. Either way the "SMS" is printed.
     */
    private JsonElement register(JsonObject p, boolean request) {
        String raw = str(p, "phone");
        if (!notEmpty(raw)) throw new Refused("Missing phone");
        String phone = normalize(raw, str(p, "prefix"));
        User u = users.get(phone);
        if (request) {
            if (u == null) {
                u = new User();
                u.phone = phone;
                u.prefix = str(p, "prefix");
                u.name = str(p, "name");
                u.langCode = str(p, "langCode");
                users.put(phone, u);
            }
            smsCodes.put(phone, String.format("%06d", random.nextInt(1000000)));
        } else if (u == null || !smsCodes.containsKey(phone)) {
            throw new Refused("No registration pending for " + phone);
        }
        System.out.println("SMS to " + phone + ": your code is " + smsCodes.get(phone));
        JsonObject r = request ? person(u) : new JsonObject();
        r.addProperty("smsSent", true);
        if (request) r.addProperty("hasTempToken", false);
        return r;
    }

    /**
     * Accepts only the code made for the phone (sent as "token") and returns a new auth token.
     */
    private JsonElement confirm(JsonObject p) {
        String phone = str(p, "phone");
        String code = phone == null ? null : smsCodes.get(phone);
        User u = phone == null ? null : users.get(phone);
        if (code == null || u == null || !code.equals(str(p, "token"))) throw new Refused("Wrong code");
        smsCodes.remove(phone);
        u.token = UUID.randomUUID().toString();
        u.deviceId = str(p, "deviceId");
        JsonObject r = person(u);
        r.addProperty("token", u.token);
        return r;
    }

    private JsonElement gallery(JsonObject p, String base) {
        String token = str(p, "token");
        boolean known = false;
        for (User u : users.values()) known |= token != null && token.equals(u.token);
        if (!known) throw new Refused(NOT_AUTHORIZED);
        JsonObject r = new JsonObject();
        for (Map.Entry<String, List<String>> kind : gallery.entrySet()) {
            JsonArray list = new JsonArray();
            for (String name : kind.getValue()) {
                JsonObject image = new JsonObject();
                image.addProperty("baseUrl", base + "/files/" + name);
                list.add(image);
            }
            r.add(kind.getKey(), list);
        }
        return r;
    }

    /**
     * Creates or updates the event, adds invites for receivers, removes deletedInvites and sets
     * the caller's answer. Replies with the event, the caller's invite and all the event's invites.
     */
    private JsonElement upsert(User u, JsonObject p, long now, String base) {
        boolean silent = bool(p, "silent");
        JsonObject data = obj(p, "event");
        String id = str(p, "id");
        Ev ev = notEmpty(id) ? events.get(id) : null;
        if (ev == null && !notEmpty(id)) {
            // a retried first upsert finds the event it made by the client's appID
            for (Ev e : events.values()) {
                if (e.data.get("appID").getAsString().equals(str(p, "appID"))) ev = e;
            }
        }
        boolean isNew = ev == null;
        if (isNew) {
            if (data == null || notEmpty(id) || !notEmpty(str(p, "appID"))) throw new Refused("Event not found");
            ev = new Ev();
            ev.data.addProperty("id", String.valueOf(++seq));
            ev.data.addProperty("appID", str(p, "appID"));
            ev.data.addProperty("creator", u.phone);
            ev.data.addProperty("createdAt", now);
        } else if (!participant(ev, u.phone)) {
            throw new Refused(NOT_AUTHORIZED);
        } else if (data != null && !u.phone.equals(str(ev.data, "creator")) && !bool(ev.data, "public")) {
            throw new Refused(NOT_AUTHORIZED);
        }
        if (data != null) {
            for (Map.Entry<String, JsonElement> e : data.entrySet()) {
                // the reminder ("alarm") is the device's own: a copy without one keeps it there
                if (!SERVER_FIELDS.contains(e.getKey()) && !e.getKey().equals("alarm")) ev.data.add(e.getKey(), e.getValue());
            }
            if (notEmpty(str(data, "coverImageData"))) {
                ev.data.addProperty("coverUrl", store("cover.png", str(data, "coverImageType"),
                        decode(str(data, "coverImageData")), base));
            }
            ev.data.addProperty("updatedAt", now);
            ev.updatedAt = now;
        }
        if (isNew) {
            events.put(ev.id(), ev);
            invite(ev, u, u.phone, 1, silent, now);
        } else {
            // the caller's own mute, as last sent
            Invite own = inviteOf(ev, u.phone);
            if (own != null) own.silent = silent;
            if (data != null) notifyGuests(ev, u, EVENT_UPDATE, u.name + " changed the event", null, now);
        }
        for (JsonElement r : arr(p, "receivers")) {
            String phone = normalize(r.getAsString(), u.prefix);
            if (inviteOf(ev, phone) == null) {
                invite(ev, u, phone, 0, false, now);
                note(phone, INVITE, ev, u.name + " invited you", null, now);
            }
        }
        for (JsonElement d : arr(p, "deletedInvites")) {
            for (Invite i : new ArrayList<>(ev.invites)) {
                if (i.id.equals(d.getAsString()) && (u.phone.equals(str(ev.data, "creator")) || u.phone.equals(i.sender))) {
                    ev.invites.remove(i);
                    Set<String> seenBy = participants(ev);
                    seenBy.add(i.receiver);
                    gone.add(new Gone(false, i.id, now, seenBy));
                    gone.add(new Gone(true, ev.id(), now, new HashSet<>(Arrays.asList(i.receiver))));
                    note(i.receiver, INVITE_DELETED, ev, u.name + " removed you from the event", null, now);
                }
            }
        }
        if (p.has("rsvp") && !p.get("rsvp").isJsonNull()) {
            Invite mine = inviteOf(ev, u.phone);
            if (mine == null) mine = invite(ev, u, u.phone, 0, silent, now);
            int status = p.get("rsvp").getAsInt();
            if (mine.status != status) {
                mine.status = status;
                mine.updatedAt = now;
                String[] answers = {"has not answered", "joins", "declined", "may join"};
                notifyGuests(ev, u, INVITE_STATUS, u.name + " " + answers[status & 3], null, now);
            }
        }
        JsonObject r = new JsonObject();
        r.add("event", eventOut(ev, u.phone));
        Invite mine = inviteOf(ev, u.phone);
        if (mine != null) r.add("creatorInvite", inviteOut(mine));
        JsonArray invites = new JsonArray();
        for (Invite i : ev.invites) invites.add(inviteOut(i));
        r.add("invites", invites);
        return r;
    }

    private Invite invite(Ev ev, User sender, String receiver, int status, boolean silent, long now) {
        Invite i = new Invite();
        i.id = String.valueOf(++seq);
        i.event_id = ev.id();
        i.sender = sender.phone;
        i.receiver = receiver;
        i.status = status;
        i.silent = silent;
        i.createdAt = now;
        i.updatedAt = now;
        // a text for the SMS the app offers to send to a number that does not use the app
        i.inviteText = registered(users.get(receiver)) ? ""
                : sender.name + " invites you to \"" + str(ev.data, "title") + "\"";
        ev.invites.add(i);
        for (Gone g : gone) {
            if (g.event && g.id.equals(ev.id())) g.seenBy.remove(receiver);
        }
        return i;
    }

    private JsonElement chat(User u, JsonObject p, long now, String base) {
        Ev ev = participantEvent(u, str(p, "event_id"));
        String appID = str(p, "appID");
        for (Chat c : ev.chats) {
            // a resent message is answered with the one already stored
            if (c.appID != null && c.appID.equals(appID)) return gson.toJsonTree(c);
        }
        Chat c = new Chat();
        c.id = String.valueOf(++seq);
        c.appID = appID;
        c.event_id = ev.id();
        c.nr = ev.chats.size() + 1;
        c.date = now / 1000;
        c.updatedAt = now;
        c.user = u.phone;
        c.user_name = u.name;
        c.user_avatarUrl = u.avatarUrl;
        c.text = str(p, "text");
        c.attachmentFilename = str(p, "attachmentFilename");
        c.attachmentMimeType = str(p, "attachmentMimeType");
        if (notEmpty(str(p, "attachmentData"))) {
            byte[] data = decode(str(p, "attachmentData"));
            c.attachmentSize = data.length;
            c.attachmentUrl = store(c.attachmentFilename != null ? c.attachmentFilename : "attachment",
                    c.attachmentMimeType, data, base);
        } else {
            c.attachmentUrl = str(p, "attachmentUrl");
        }
        if (c.attachmentUrl != null && c.attachmentMimeType != null && c.attachmentMimeType.startsWith("image")) {
            c.attachmentPreviewUrl = c.attachmentUrl;
        }
        ev.chats.add(c);
        String said = c.text != null && !c.text.isEmpty() ? c.text : c.attachmentFilename;
        notifyGuests(ev, u, EVENT_CHAT, u.name + ": " + said, c.appID, now);
        return gson.toJsonTree(c);
    }

    /**
     * What changed since the given time (ms) in the events the user takes part in.
     */
    private JsonElement syncAll(User u, long since, long now) {
        JsonArray evs = new JsonArray(), invites = new JsonArray(), newChats = new JsonArray();
        JsonArray deletedEvents = new JsonArray(), deletedInvites = new JsonArray();
        for (Ev ev : events.values()) {
            if (!participant(ev, u.phone)) continue;
            boolean changed = ev.updatedAt >= since;
            for (Invite i : ev.invites) {
                if (i.updatedAt >= since) {
                    invites.add(inviteOut(i));
                    changed = true;
                }
            }
            if (changed) evs.add(eventOut(ev, u.phone));
            int last = 0;
            for (Chat c : ev.chats) {
                if (c.updatedAt >= since) last = Math.max(last, c.nr);
            }
            if (last > 0) {
                JsonObject c = new JsonObject();
                c.addProperty("event_id", ev.id());
                c.addProperty("nr", last);
                newChats.add(c);
            }
        }
        for (Gone g : gone) {
            if (g.at >= since && g.seenBy.contains(u.phone)) {
                JsonObject id = new JsonObject();
                id.addProperty("id", g.id);
                (g.event ? deletedEvents : deletedInvites).add(id);
            }
        }
        JsonObject r = new JsonObject();
        r.addProperty("timestamp", (int) (now / 1000));
        r.add("events", evs);
        r.add("invites", invites);
        r.add("deletedEvents", deletedEvents);
        r.add("deletedInvites", deletedInvites);
        r.add("eventsWithNewChats", newChats);
        r.add("updatedChats", new JsonArray());
        r.add("deletedChats", new JsonArray());
        return r;
    }

    private void deleteEvent(Ev ev, User by, long now) {
        events.remove(ev.id());
        gone.add(new Gone(true, ev.id(), now, participants(ev)));
        notifyGuests(ev, by, EVENT_DELETE, by.name + " cancelled the event", null, now);
    }

    /**
     * Checks the deletion token, then removes the user, the events they made and their invites.
     */
    private void deleteUser(User u, JsonObject p, long now) {
        String sent = str(p, "deletionToken");
        if (sent != null) sent = sent.replace("\"", "").trim();
        if (u.deletionToken == null || !u.deletionToken.equals(sent)) throw new Refused("Wrong deletion token");
        for (Ev ev : new ArrayList<>(events.values())) {
            if (u.phone.equals(str(ev.data, "creator"))) {
                deleteEvent(ev, u, now);
                continue;
            }
            Invite mine = inviteOf(ev, u.phone);
            if (mine != null) {
                ev.invites.remove(mine);
                gone.add(new Gone(false, mine.id, now, participants(ev)));
            }
        }
        List<Note> kept = new ArrayList<>();
        for (Note n : notes) {
            if (!n.phone.equals(u.phone)) kept.add(n);
        }
        notes.clear();
        notes.addAll(kept);
        smsCodes.remove(u.phone);
        users.remove(u.phone);
    }

    private User auth(JsonObject p) {
        String phone = str(p, "phone");
        User u = phone == null ? null : users.get(phone);
        if (!registered(u) || !u.token.equals(str(p, "token"))) throw new Refused(NOT_AUTHORIZED);
        return u;
    }

    private Ev participantEvent(User u, String id) {
        Ev ev = id == null ? null : events.get(id);
        if (ev == null) throw new Refused("Event not found");
        if (!participant(ev, u.phone)) throw new Refused(NOT_AUTHORIZED);
        return ev;
    }

    private static boolean registered(User u) {
        return u != null && u.token != null;
    }

    private static boolean participant(Ev ev, String phone) {
        return phone.equals(str(ev.data, "creator")) || inviteOf(ev, phone) != null;
    }

    private static Set<String> participants(Ev ev) {
        Set<String> phones = new HashSet<>();
        phones.add(str(ev.data, "creator"));
        for (Invite i : ev.invites) phones.add(i.receiver);
        return phones;
    }

    private static Invite inviteOf(Ev ev, String phone) {
        for (Invite i : ev.invites) {
            if (i.receiver.equals(phone)) return i;
        }
        return null;
    }

    /**
     * A notification for every guest of the event except the one who acted.
     */
    private void notifyGuests(Ev ev, User by, int reason, String text, String chatAppId, long now) {
        for (String phone : participants(ev)) {
            if (!phone.equals(by.phone)) note(phone, reason, ev, text, chatAppId, now);
        }
    }

    private void note(String phone, int reason, Ev ev, String text, String chatAppId, long now) {
        Invite muted = inviteOf(ev, phone);
        if (muted != null && muted.silent) return;
        Note n = new Note();
        n.notificationId = String.valueOf(++seq);
        n.phone = phone;
        n.date = now / 1000;
        n.reason = reason;
        n.title = str(ev.data, "title");
        n.text = text;
        n.eventAppId = str(ev.data, "appID");
        n.chatAppId = chatAppId;
        notes.add(n);
    }

    /**
     * The event with its creator's current name and avatar, and the mute ("silent") of the user
     * it is for.
     */
    private JsonObject eventOut(Ev ev, String phone) {
        JsonObject o = ev.data.deepCopy();
        Invite mine = inviteOf(ev, phone);
        o.addProperty("silent", mine != null && mine.silent);
        User c = users.get(str(ev.data, "creator"));
        if (c != null) {
            o.addProperty("creator_name", c.name);
            o.addProperty("creator_avatarUrl", c.avatarUrl);
        }
        return o;
    }

    /**
     * The invite with the current names and avatars; receiver_name stays empty for a number that
     * does not use the app.
     */
    private JsonElement inviteOut(Invite i) {
        User s = users.get(i.sender), r = users.get(i.receiver);
        i.sender_name = s != null ? s.name : null;
        i.sender_avatarUrl = s != null ? s.avatarUrl : null;
        i.receiver_name = registered(r) && r.name != null ? r.name : "";
        i.receiver_avatarUrl = registered(r) ? r.avatarUrl : null;
        return gson.toJsonTree(i);
    }

    private JsonObject person(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("phone", u.phone);
        o.addProperty("name", u.name);
        o.addProperty("prefix", u.prefix);
        o.addProperty("langCode", u.langCode);
        o.addProperty("avatarUrl", u.avatarUrl);
        o.addProperty("avatarPrevieUrl", u.avatarUrl);
        return o;
    }

    /**
     * Keeps the bytes and returns the URL they are served at.
     */
    private String store(String name, String type, byte[] data, String base) {
        String key = (++seq) + "-" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        files.put(key, data);
        fileTypes.put(key, type != null ? type : "application/octet-stream");
        return base + "/files/" + key;
    }

    /**
     * Three plain PNGs of one colour each for every gallery section.
     */
    private void makeGallery() throws IOException {
        int[] colours = {0xE57373, 0x64B5F6, 0x81C784, 0xFFD54F, 0xBA68C8, 0x4DB6AC, 0xFF8A65, 0x90A4AE,
                0xF06292, 0x7986CB, 0xAED581, 0xA1887F};
        int c = 0;
        for (String kind : new String[]{"cover", "task", "group", "avatar"}) {
            List<String> names = new ArrayList<>();
            for (int n = 1; n <= 3; n++) {
                BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
                java.awt.Graphics g = image.getGraphics();
                g.setColor(new Color(colours[c++]));
                g.fillRect(0, 0, 64, 64);
                g.dispose();
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                String name = "gallery/" + kind + "-" + n + ".png";
                files.put(name, png.toByteArray());
                fileTypes.put(name, "image/png");
                names.add(name);
            }
            gallery.put(kind, names);
        }
    }

    /**
     * Makes a number comparable: separators go, a leading "00" becomes "+", and a number
     * without "+" gets the given country prefix.
     */
    static String normalize(String raw, String prefix) {
        String phone = raw.replaceAll("[\\s/_\\-().]", "");
        if (phone.startsWith("00")) phone = "+" + phone.substring(2);
        if (!phone.startsWith("+") && prefix != null) phone = prefix + phone;
        return phone;
    }

    /**
     * Base64 with or without line breaks.
     */
    private static byte[] decode(String base64) {
        try {
            return Base64.getMimeDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            throw new Refused("Bad file data");
        }
    }

    private static boolean notEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    private static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    private static JsonArray arr(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }
}
