package com.fenbevan.getapp;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.net.Uri;

import com.fenbevan.getapp.models.EventHome;
import com.fenbevan.getapp.models.Invite;
import com.fenbevan.getapp.ui.HomeActivity;
import com.fenbevan.getapp.ui.timeline.HomeTimeline;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.shadows.ShadowDialog;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;

/**
 * The timeline jobs' user, Anna, confirmed through the stand-in, with an event in a device
 * calendar and invited by another user, Bruno, who registers and makes his events by posting to
 * the stand-in as the app does ({masterKey, payload} to base_url + path).
 */
public final class TimelineUser {
    public static final long DAY = 24 * 3600 * 1000L;
    public static final long NOW = System.currentTimeMillis();
    private final String base;
    private final String phone;
    private final String token;

    /** Anna's device calendar holds "Dentist" in two days; Bruno invites her to his events. */
    public TimelineUser(AppHost host) throws Exception {
        ContentValues values = new ContentValues();
        values.put("calendar_displayName", "Work");
        values.put("calendar_access_level", 700);
        Uri calendar = host.app.getContentResolver().insert(Uri.parse("content://com.android.calendar/calendars"), values);
        values = new ContentValues();
        values.put("calendar_id", Long.parseLong(calendar.getLastPathSegment()));
        values.put("title", "Dentist");
        values.put("dtstart", NOW + 2 * DAY);
        values.put("dtend", NOW + 2 * DAY + 3600000);
        host.app.getContentResolver().insert(Uri.parse("content://com.android.calendar/events"), values);
        host.register("Anna", "3331234567");

        base = host.app.getString(R.string.base_url);
        JsonObject person = new JsonObject();
        person.addProperty("name", "Bruno");
        person.addProperty("phone", "3337654321");
        person.addProperty("prefix", "+39");
        phone = post("/register/request", person).getAsJsonObject().get("phone").getAsString();
        JsonObject confirm = new JsonObject();
        confirm.addProperty("phone", phone);
        confirm.addProperty("token", host.server.smsCode(phone));
        token = post("/register/confirm", confirm).getAsJsonObject().get("token").getAsString();
        String anna = host.service.getCurrentUser().getPhone();
        invite("Dinner at Bruno's", NOW + DAY, anna);
        invite("Football", NOW + 3 * DAY, anna);
    }

    /** Bruno makes an event of an hour from start (ms) and invites the given phones. */
    public void invite(String title, long start, String... receivers) throws Exception {
        JsonObject event = new JsonObject();
        event.addProperty("appID", UUID.randomUUID().toString());
        event.addProperty("creator", phone);
        event.addProperty("title", title);
        event.addProperty("date", start / 1000);
        event.addProperty("durationMinutes", 60);
        event.addProperty("shared", true);
        JsonObject call = auth();
        call.add("appID", event.get("appID"));
        call.add("event", event);
        JsonArray to = new JsonArray();
        for (String receiver : receivers) {
            to.add(receiver);
        }
        call.add("receivers", to);
        post("/event/upsert", call);
    }

    /** The answer (invite status) the given phone has on the server to Bruno's event of that title. */
    public int answerOnServer(String receiver, String title) throws Exception {
        JsonObject sync = sync();
        String id = eventId(sync, title);
        for (JsonElement invite : sync.getAsJsonArray("invites")) {
            JsonObject i = invite.getAsJsonObject();
            if (i.get("event_id").getAsString().equals(id) && i.get("receiver").getAsString().equals(receiver)) {
                return i.get("status").getAsInt();
            }
        }
        return -1;
    }

    /** Bruno writes in the chat of his event of that title. */
    public void say(String title, String text) throws Exception {
        JsonObject call = auth();
        call.addProperty("appID", UUID.randomUUID().toString());
        call.addProperty("event_id", eventId(sync(), title));
        call.addProperty("text", text);
        post("/chat/create", call);
    }

    private JsonObject sync() throws Exception {
        JsonObject call = auth();
        call.addProperty("date", 1);
        return post("/sync/all", call).getAsJsonObject();
    }

    private static String eventId(JsonObject sync, String title) {
        for (JsonElement event : sync.getAsJsonArray("events")) {
            if (title.equals(event.getAsJsonObject().get("title").getAsString())) {
                return event.getAsJsonObject().get("id").getAsString();
            }
        }
        return null;
    }

    /** Anna answers the event of that title with the app's own call, as a row's swipe does. */
    public static void answer(AppHost host, String title, int status) {
        for (EventHome event : host.service.getHomeList()) {
            for (Invite invite : host.service.getEventInvites(event)) {
                if (event.getTitle().equals(title) && invite.getReceiver().equals(host.service.getCurrentUser().getPhone())) {
                    invite.setStatus(status);
                    host.service.saveEvent(event, false, invite, null);
                }
            }
        }
    }

    /** Opens the app as a user would and waits for the timeline's first sync to end. */
    public static HomeTimeline openTimeline(AppHost host) throws Exception {
        HomeTimeline home = (HomeTimeline) host.follow(host.launch(HomeActivity.class));
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                    if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                        return false;
                    }
                }
                return true;
            }
        });
        return home;
    }

    private JsonObject auth() {
        JsonObject call = new JsonObject();
        call.addProperty("phone", phone);
        call.addProperty("token", token);
        return call;
    }

    private JsonElement post(String path, JsonObject payload) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("masterKey", "YOUR_CLIENT_SECRET");
        body.add("payload", payload);
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        JsonObject reply = new JsonParser().parse(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
        assertTrue(reply.toString(), reply.get("ok").getAsBoolean());
        return reply.get("payload");
    }
}
