package com.fenbevan.getapp.ui.event;

import com.fenbevan.getapp.AppHost;
import com.fenbevan.getapp.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** A second user of the server stand-in, posting {masterKey, payload} to base_url + path as the app does. */
final class Peer {
    private final String base;
    final String phone, token;

    Peer(AppHost host, String name, String number) throws Exception {
        base = host.app.getString(R.string.base_url);
        phone = post("/register/request", json("phone", number, "name", name, "prefix", "+39", "langCode", "it"))
                .getAsJsonObject().get("phone").getAsString();
        token = post("/register/confirm", json("phone", phone, "token", host.server.smsCode(phone), "deviceId", "peer"))
                .getAsJsonObject().get("token").getAsString();
    }

    /** Makes an event now under way and invites the given phone; returns the server's event id. */
    String createEvent(String title, String guest) throws Exception {
        JsonObject event = json("appID", title, "title", title);
        event.addProperty("date", System.currentTimeMillis() / 1000 - 3600);
        event.addProperty("durationMinutes", 180);
        event.addProperty("allowSocialSharing", true);
        JsonObject p = auth("appID", title);
        p.add("event", event);
        p.add("receivers", new JsonParser().parse("[\"" + guest + "\"]"));
        return post("/event/upsert", p).getAsJsonObject().getAsJsonObject("event").get("id").getAsString();
    }

    void say(String eventId, String text) throws Exception {
        post("/chat/create", auth("appID", "peer-" + text, "event_id", eventId, "text", text));
    }

    /** Sends a file into the event's chat as the app's upload does. */
    void send(String eventId, String name, String type, byte[] data) throws Exception {
        post("/chat/create", auth("appID", "peer-" + name, "event_id", eventId, "attachmentFilename", name,
                "attachmentMimeType", type, "attachmentData", Base64.getEncoder().encodeToString(data)));
    }

    /** The chats of the event as /sync/chats returns them. */
    JsonElement chats(String eventId) throws Exception {
        JsonObject p = auth("event_id", eventId);
        p.addProperty("nr", 0);
        return post("/sync/chats", p).getAsJsonObject().get("chats");
    }

    /** Opens a file the server serves, as a user opening an attachment. */
    static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    JsonObject auth(String... pairs) {
        JsonObject p = json(pairs);
        p.addProperty("phone", phone);
        p.addProperty("token", token);
        return p;
    }

    private static JsonObject json(String... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) o.addProperty(pairs[i], pairs[i + 1]);
        return o;
    }

    JsonElement post(String path, JsonObject payload) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("masterKey", "YOUR_CLIENT_SECRET");
        body.add("payload", payload);
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        JsonObject reply = new JsonParser().parse(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
        if (!reply.get("ok").getAsBoolean()) throw new IllegalStateException(reply.get("error").getAsString());
        return reply.get("payload");
    }
}
