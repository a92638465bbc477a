package com.fenbevan.getapp;

import android.content.ContentUris;
import android.content.ContentValues;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.fenbevan.getapp.backend.CalendarConstants;
import com.fenbevan.getapp.models.Event;
import com.fenbevan.getapp.models.EventHome;
import com.fenbevan.getapp.models.Group;
import com.fenbevan.getapp.models.Invite;
import com.fenbevan.getapp.models.Person;
import com.fenbevan.getapp.ui.HomeActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** ServiceMain's syncs push the user's changes, pull the server's, import calendars and check the contacts. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobTest {
    private AppHost host;
    /**
     * Set only by registerBoth, so it is null in tests that don't call it.
     */
    private OtherUser bruno;

    @Before
    public void start() throws Exception {
        // A new host per test means a fresh server, fresh providers and a newly started service.
        host = new AppHost();
    }

    @After
    public void stop() {
        // Tears the host down after every test, even a failed one, so no registration on the
        // shared bus reaches the next test.
        host.stop();
    }

    private void registerBoth() throws Exception {
        host.register("Anna", "3331234567");
        bruno = new OtherUser(host, "Bruno", "3339876543");
    }

    private EventHome event(String title) {
        // Iterates a copy, so the loop reads a snapshot of the home list while syncs may change it
        // in the background; returns null when no title matches.
        for (EventHome e : new ArrayList<>(host.service.getHomeList())) {
            if (title.equals(e.getTitle())) return e;
        }
        return null;
    }

    /** The first element of Bruno's sync list whose field has the given value, or null. */
    private JsonObject brunoSees(String list, String field, String value) throws Exception {
        // Each call runs a full /sync/all as Bruno, so every check sees the server's current
        // state.
        for (JsonElement e : bruno.sync().getAsJsonArray(list)) {
            if (value.equals(e.getAsJsonObject().get(field).getAsString())) return e.getAsJsonObject();
        }
        return null;
    }

    @Test
    public void twoUsersSeeEachOthersChanges() throws Exception {
        registerBoth();
        final String anna = host.service.getCurrentUser().getPhone();
        // Bruno invites Anna before the app opens, so the first sync after launch must pull the
        // event.
        bruno.createEvent("Dinner", anna);
        host.follow(host.launch(HomeActivity.class));
        AppHost.waitFor(() -> event("Dinner") != null);
        // Lets every started sync end before Anna answers, so a pull cannot overwrite her local
        // answer.
        host.waitForSyncs();
        EventHome dinner = event("Dinner");
        for (Invite i : host.service.getEventInvites(dinner)) {
            if (i.getReceiver().equals(anna)) {
                i.setStatus(1);
                host.service.saveEvent(dinner, false, i, null);
            }
        }
        // Anna's invite already exists on the server from Bruno's event, so brunoSees returns it
        // and the wait only depends on its status reaching 1.
        AppHost.waitFor(() -> brunoSees("invites", "receiver", anna).get("status").getAsInt() == 1);
        host.waitForSyncs();
        // Checks the opposite direction: an event made in the app must be pushed to where Bruno
        // can see it.
        host.createEvent("Picnic", bruno.phone);
        AppHost.waitFor(() -> brunoSees("events", "title", "Picnic") != null);
    }

    @Test
    public void aDeletedEventLeavesNothingToPush() throws Exception {
        registerBoth();
        host.waitForSyncs();
        Event picnic = host.createEvent("Picnic", bruno.phone);
        AppHost.waitFor(() -> brunoSees("events", "title", "Picnic") != null);
        // The server id is read again here because waitFor returns nothing, and deletedEvents is
        // matched by this id.
        final String id = brunoSees("events", "title", "Picnic").get("id").getAsString();
        host.waitForSyncs();
        host.service.deleteEvent(picnic);
        // Passes only once the server lists the event as deleted and the local database has no
        // dirty items waiting to be pushed.
        AppHost.waitFor(() -> brunoSees("deletedEvents", "id", id) != null
                && host.service.localDatabase.getDirtyItems().isEmpty());
    }

    @Test
    public void theLastGoodSyncIsKeptInMillisecondsAsTheTimelineReadsIt() throws Exception {
        registerBoth();
        host.waitForSyncs();
        // A missing key gives 0, and an age measured against 0 is far beyond any timeout, so the
        // bound also fails if nothing was stored. A value kept in seconds would fail the same way;
        // with a timeout of 60 s the age must fall between 0 and 60000 ms.
        long age = System.currentTimeMillis() - host.service.prefs.getLong("last_sync_ok", 0);
        assertTrue(age > 0 && age < host.app.getResources().getInteger(R.integer.timeoutSyncInSeconds) * 1000);
    }

    @Test
    public void theDeviceCalendarsEventsAndAttendeesAreImported() throws Exception {
        ContentValues values = new ContentValues();
        values.put(Calendars.CALENDAR_DISPLAY_NAME, "Personal");
        values.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
        // The calendar, event and attendee are inserted before registration, so the sync that
        // follows registration finds them.
        long calendar = ContentUris.parseId(host.app.getContentResolver().insert(Calendars.CONTENT_URI, values));
        values = new ContentValues();
        values.put(Events.CALENDAR_ID, calendar);
        values.put(Events.TITLE, "Dentist");
        values.put(Events.DTSTART, System.currentTimeMillis() + 7200000L);
        values.put(Events.DTEND, System.currentTimeMillis() + 10800000L);
        long dentist = ContentUris.parseId(host.app.getContentResolver().insert(Events.CONTENT_URI, values));
        values = new ContentValues();
        values.put(Attendees.EVENT_ID, dentist);
        // The attendee's email is expected to become the receiver of the imported event's first
        // invite.
        values.put(Attendees.ATTENDEE_EMAIL, "rossi@example.com");
        host.app.getContentResolver().insert(Attendees.CONTENT_URI, values);
        host.register("Anna", "3331234567");
        AppHost.waitFor(() -> event("Dentist") != null);
        assertEquals("rossi@example.com", host.service.getEventInvites(event("Dentist")).get(0).getReceiver());

        // Deleted in its calendar, the dentist leaves the app at the next sync.
        values = new ContentValues();
        // Marks the row with the DELETED flag instead of removing it, as a device calendar does;
        // the id URI turns into an _id clause in the provider.
        values.put(Events.DELETED, 1);
        host.app.getContentResolver().update(ContentUris.withAppendedId(Events.CONTENT_URI, dentist), values, null, null);
        host.service.requestSync(CalendarConstants.ReminderLevel.QUICK);
        AppHost.waitFor(() -> event("Dentist") == null);
        // Waits for the requested sync to end too, so no sync is still running when the host is
        // stopped.
        host.waitForSyncs();
    }

    private int contactChecksEnded() {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SYNC")) {
            // The log keeps growing through the test, so the count is cumulative: 1 after
            // registration, then 2 and 3 after each requested check.
            if (item.msg.equals("Sync /rubrica -> END")) n++;
        }
        return n;
    }

    @Test
    public void aGroupMemberWhoLeftTheAddressBookIsDroppedWithoutACrash() throws Exception {
        registerBoth();
        ContentValues dora = new ContentValues();
        dora.put(Phone.CONTACT_ID, 1);
        dora.put(Phone.DISPLAY_NAME, "Dora");
        dora.put(Phone.NUMBER, "333 000 0004");
        // Waits for the first contact check before Dora is added, so only the requested check can
        // pick her up.
        AppHost.waitFor(() -> contactChecksEnded() == 1);
        host.app.getContentResolver().insert(Phone.CONTENT_URI, dora);
        host.service.requestSync(CalendarConstants.ReminderLevel.COMPLETE);
        AppHost.waitFor(() -> contactChecksEnded() == 2);
        Group friends = new Group();
        friends.setName("Friends");
        // The group takes every contact the service knows, which here is Dora alone.
        friends.setMembers(new ArrayList<Person>(host.service.getContacts()));
        host.service.saveGroup(friends);
        // With no selection, this removes every row of the phones table, so Dora leaves the
        // address book.
        host.app.getContentResolver().delete(Phone.CONTENT_URI, null, null);
        final Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // A crash on a background thread reaches the default handler rather than the test, so it
        // is captured here and the previous handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            host.service.requestSync(CalendarConstants.ReminderLevel.COMPLETE);
            // A crash also ends the wait, so a failure doesn't use up the whole 30 s limit.
            AppHost.waitFor(() -> crash[0] != null || contactChecksEnded() == 3);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertNull(crash[0]);
        // Friends is the only group saved, so it is the first one loaded; Dora must have been
        // dropped from its members.
        assertTrue(host.service.loadGroups().get(0).getMembers().isEmpty());
    }
}
