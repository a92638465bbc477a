package com.fenbevan.getapp.ui.event;

import com.fenbevan.getapp.AppHost;
import com.fenbevan.getapp.OtherUser;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.UUID;

/** A second user on the same server stand-in, posting as the app posts. */
final class Organiser {
    final String phone;
    private final OtherUser user;

    Organiser(AppHost host, String name, String number) throws Exception {
        user = new OtherUser(host, name, number);
        phone = user.phone;
    }

    /** The app's own user, posting from another device. */
    Organiser(AppHost host) {
        user = new OtherUser(host);
        phone = user.phone;
    }

    /** Creates the event with the given fields, inviting the given phone; returns the server's id. */
    String invite(JsonObject event, String guest) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("appID", UUID.randomUUID().toString());
        body.add("event", event);
        JsonArray receivers = new JsonArray();
        receivers.add(guest);
        body.add("receivers", receivers);
        return user.post("/event/upsert", body).getAsJsonObject().getAsJsonObject("event").get("id").getAsString();
    }

    /** Changes the fields given, as the event's organiser. */
    void change(String eventId, JsonObject fields) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("id", eventId);
        body.add("event", fields);
        user.post("/event/upsert", body);
    }

    /** The notifications that the server holds for this user, as JSON. */
    String notifications() throws Exception {
        return user.post("/user/getnotifications", new JsonObject()).toString();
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
        return user.sync();
    }
}
