package com.fenbevan.getapp.ui.event;

import com.fenbevan.getapp.AppHost;
import com.fenbevan.getapp.OtherUser;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.URL;
import java.util.Base64;

/** A second user of the server stand-in, posting {masterKey, payload} to base_url + path as the app does. */
final class Peer {
    private final OtherUser user;

    Peer(AppHost host, String name, String number) throws Exception {
        user = new OtherUser(host, name, number);
    }

    /** Makes an event now under way and invites the given phone; returns the server's event id. */
    String createEvent(String title, String guest) throws Exception {
        JsonObject event = json("appID", title, "title", title);
        event.addProperty("date", System.currentTimeMillis() / 1000 - 3600);
        event.addProperty("durationMinutes", 180);
        event.addProperty("allowSocialSharing", true);
        JsonObject p = json("appID", title);
        p.add("event", event);
        p.add("receivers", new JsonParser().parse("[\"" + guest + "\"]"));
        return user.post("/event/upsert", p).getAsJsonObject().getAsJsonObject("event").get("id").getAsString();
    }

    void say(String eventId, String text) throws Exception {
        user.post("/chat/create", json("appID", "peer-" + text, "event_id", eventId, "text", text));
    }

    /** Sends a file into the event's chat as the app's upload does. */
    void send(String eventId, String name, String type, byte[] data) throws Exception {
        user.post("/chat/create", json("appID", "peer-" + name, "event_id", eventId, "attachmentFilename", name,
                "attachmentMimeType", type, "attachmentData", Base64.getEncoder().encodeToString(data)));
    }

    /** The chats of the event as /sync/chats returns them. */
    JsonElement chats(String eventId) throws Exception {
        JsonObject p = json("event_id", eventId);
        p.addProperty("nr", 0);
        return user.post("/sync/chats", p).getAsJsonObject().get("chats");
    }

    /** Opens a file the server serves, as a user opening an attachment. */
    static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    private static JsonObject json(String... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) o.addProperty(pairs[i], pairs[i + 1]);
        return o;
    }
}
