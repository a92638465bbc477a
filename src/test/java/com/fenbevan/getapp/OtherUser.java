package com.fenbevan.getapp;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** A second user of the server stand-in, registered and acting by plain posts as the app sends them. */
public final class OtherUser {
    public final String phone;
    private final String base;
    private String token;

    public OtherUser(AppHost host, String name, String number) throws Exception {
        base = host.app.getString(R.string.base_url);
        JsonObject person = new JsonObject();
        person.addProperty("phone", number);
        person.addProperty("name", name);
        person.addProperty("prefix", "+39");
        phone = post("/register/request", person).getAsJsonObject().get("phone").getAsString();
        token = host.server.smsCode(phone);
        token = post("/register/confirm", new JsonObject()).getAsJsonObject().get("token").getAsString();
    }

    /** The app's own user, posting from another device. */
    public OtherUser(AppHost host) {
        base = host.app.getString(R.string.base_url);
        phone = host.service.getCurrentUser().getPhone();
        token = host.service.getAuthToken();
    }

    /** Posts {masterKey, payload} with this user's phone and token; returns the reply's payload. */
    public JsonElement post(String path, JsonObject payload) throws Exception {
        if (phone != null) payload.addProperty("phone", phone);
        payload.addProperty("token", token);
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
        if (!reply.get("ok").getAsBoolean()) throw new AssertionError(path + ": " + reply.get("error"));
        return reply.get("payload");
    }

    /** Creates an event a day from now inviting the given phones; returns its server id. */
    public String createEvent(String title, String... receivers) throws Exception {
        JsonObject event = new JsonObject();
        String appId = UUID.randomUUID().toString();
        event.addProperty("appID", appId);
        event.addProperty("title", title);
        event.addProperty("date", System.currentTimeMillis() / 1000 + 86400);
        event.addProperty("durationMinutes", 60);
        JsonObject p = new JsonObject();
        p.addProperty("appID", appId);
        p.add("event", event);
        p.add("receivers", new Gson().toJsonTree(receivers));
        return post("/event/upsert", p).getAsJsonObject().getAsJsonObject("event").get("id").getAsString();
    }

    /** All that /sync/all reports to this user, as to an app's first sync. */
    public JsonObject sync() throws Exception {
        JsonObject p = new JsonObject();
        p.addProperty("date", 1);
        return post("/sync/all", p).getAsJsonObject();
    }
}
