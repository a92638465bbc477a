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

import org.robolectric.shadows.ShadowDialog;

import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * The timeline jobs' user, Anna, confirmed through the stand-in, with an event in a device
 * calendar and invited by another user, Bruno, who registers and makes his events by posting to
 * the stand-in as the app does ({masterKey, payload} to base_url + path).
 */
public final class TimelineUser {
    public static final long DAY = 24 * 3600 * 1000L;
    public static final long NOW = System.currentTimeMillis();
    private final OtherUser bruno;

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

        bruno = new OtherUser(host, "Bruno", "3337654321");
        String anna = host.service.getCurrentUser().getPhone();
        invite("Dinner at Bruno's", NOW + DAY, anna);
        invite("Football", NOW + 3 * DAY, anna);
    }

    /** Bruno makes an event of an hour from start (ms) and invites the given phones. */
    public void invite(String title, long start, String... receivers) throws Exception {
        JsonObject event = new JsonObject();
        event.addProperty("appID", UUID.randomUUID().toString());
        event.addProperty("creator", bruno.phone);
        event.addProperty("title", title);
        event.addProperty("date", start / 1000);
        event.addProperty("durationMinutes", 60);
        event.addProperty("shared", true);
        JsonObject call = new JsonObject();
        call.add("appID", event.get("appID"));
        call.add("event", event);
        JsonArray to = new JsonArray();
        for (String receiver : receivers) {
            to.add(receiver);
        }
        call.add("receivers", to);
        bruno.post("/event/upsert", call);
    }

    /** The answer (invite status) the given phone has on the server to Bruno's event of that title. */
    public int answerOnServer(String receiver, String title) throws Exception {
        JsonObject sync = bruno.sync();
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
        JsonObject call = new JsonObject();
        call.addProperty("appID", UUID.randomUUID().toString());
        call.addProperty("event_id", eventId(bruno.sync(), title));
        call.addProperty("text", text);
        bruno.post("/chat/create", call);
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
        // a sync that pulls from the server while an answer is written locally would overwrite it
        host.waitForSyncs();
        return home;
    }
}
