package com.fenbevan.getapp.ui.event;

import com.fenbevan.getapp.AppHost;
import com.fenbevan.getapp.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** A second user on the same server stand-in, posting as the app posts. */
final class Organiser {
    final String phone;
    private final String token;
    private final String base;

    Organiser(AppHost host, String name, String number) throws Exception {
        base = host.app.getString(R.string.base_url);
        JsonObject person = new JsonObject();
        person.addProperty("phone", number);
        person.addProperty("name", name);
        person.addProperty("prefix", "+39");
        phone = post("/register/request", person).get("phone").getAsString();
        JsonObject confirm = new JsonObject();
        confirm.addProperty("phone", phone);
        confirm.addProperty("token", host.server.smsCode(phone));
        token = post("/register/confirm", confirm).get("token").getAsString();
    }

    /** The app's own user, posting from another device. */
    Organiser(AppHost host) {
        base = host.app.getString(R.string.base_url);
        phone = host.service.getCurrentUser().getPhone();
        token = host.service.getAuthToken();
    }

    /** Creates the event with the given fields, inviting the given phone; returns the server's id. */
    String invite(JsonObject event, String guest) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("appID", UUID.randomUUID().toString());
        body.add("event", event);
        JsonArray receivers = new JsonArray();
        receivers.add(guest);
        body.add("receivers", receivers);
        return post("/event/upsert", body).getAsJsonObject("event").get("id").getAsString();
    }

    /** The guest's answer to the event as the server holds it. */
    int answer(String eventId, String guest) throws Exception {
        for (JsonElement i : sync().getAsJsonArray("invites")) {
            JsonObject invite = i.getAsJsonObject();
            if (invite.get("event_id").getAsString().equals(eventId) && invite.get("receiver").getAsString().equals(guest)) {
                return invite.get("status").getAsInt();
            }
        }
        return -1;
    }

    /** All that the server holds for this user: its events and their invites. */
    JsonObject sync() throws Exception {
        JsonObject since = new JsonObject();
        since.addProperty("date", 1);
        return post("/sync/all", since);
    }

    JsonObject post(String path, JsonObject payload) throws Exception {
        if (token != null) {
            payload.addProperty("phone", phone);
            payload.addProperty("token", token);
        }
        JsonObject request = new JsonObject();
        request.addProperty("masterKey", "YOUR_CLIENT_SECRET");
        request.add("payload", payload);
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = c.getOutputStream()) {
            out.write(request.toString().getBytes(StandardCharsets.UTF_8));
        }
        JsonObject reply = new JsonParser().parse(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
        return reply.getAsJsonObject("payload");
    }
}
