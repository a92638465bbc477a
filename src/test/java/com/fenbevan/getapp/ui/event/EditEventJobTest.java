package com.fenbevan.getapp.ui.event;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.widget.EditText;
import android.widget.Spinner;

import com.fenbevan.getapp.AppHost;
import com.fenbevan.getapp.OtherUser;
import com.fenbevan.getapp.R;
import com.fenbevan.getapp.backend.CalendarConstants;
import com.fenbevan.getapp.models.Event;
import com.fenbevan.getapp.ui.HomeActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An event chosen on the timeline opens filled in the edit form, its reminder included; the change is saved and synced. */
@RunWith(RobolectricTestRunner.class)
public class EditEventJobTest {
    private AppHost host;

    @Before
    public void start() throws Exception {
        host = new AppHost();
    }

    @After
    public void stop() {
        host.stop();
    }

    /** The edit form of the event with this title, opened from the timeline through its detail. */
    private EventEditActivity edit(Activity timeline, String title) throws Exception {
        Fixtures.row(timeline, title).cardView.performClick();
        Activity detail = host.follow(timeline);
        shadowOf(detail).clickMenuItem(R.id.action_edit);
        return (EventEditActivity) host.follow(detail);
    }

    /** Whether a reminder is scheduled at this time. */
    private boolean alarmAt(long time) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (alarm.triggerAtTime == time) return true;
        }
        return false;
    }

    @Test
    public void anEditReachesTheGuestAndKeepsOrSetsTheReminder() throws Exception {
        final OtherUser bruno = Fixtures.contact(host, "Bruno", "3339876543");
        host.register("Anna", "3331234567");
        String id = Fixtures.createEvent(host, "Pizza", bruno);
        host.waitForSyncs();
        Event made = host.service.loadEvent(id, CalendarConstants.Scope.GLOBAL);
        made.setAlarm(120); // 2 hours before, as the form saves it
        host.service.saveEvent(made, true, null, null);
        host.waitForSyncs();
        long date = Fixtures.events(bruno).get(0).getAsJsonObject().get("date").getAsLong();
        EventEditActivity edit = edit(host.follow(host.launch(HomeActivity.class)), "Pizza");
        EditText title = (EditText) edit.findViewById(R.id.event_title);
        assertEquals("Pizza", title.getText().toString());
        title.setText("Pizza e birra");
        edit.findViewById(R.id.button_salva).performClick();
        AppHost.waitFor(() -> Fixtures.events(bruno).get(0).getAsJsonObject().get("title").getAsString().equals("Pizza e birra"));
        JsonObject event = Fixtures.events(bruno).get(0).getAsJsonObject();
        // the form keeps the date and time to the minute, and the reminder untouched
        assertEquals(date / 60, event.get("date").getAsLong() / 60);
        assertEquals(60, event.get("durationMinutes").getAsInt() - 1);
        Event saved = host.service.loadEvent(id, CalendarConstants.Scope.GLOBAL);
        assertEquals(120, saved.getAlarm());
        assertTrue(alarmAt(saved.getEventDate() - 7200000));

        // "At start time" is stored, shown on the detail and rings at the start; the timeline
        // is opened once the save's syncs have ended
        host.waitForSyncs();
        final EventEditActivity again = edit(host.follow(edit), "Pizza e birra");
        EventDetailJobTest.pick((Spinner) again.findViewById(R.id.reminder_spinner), 1);
        again.findViewById(R.id.button_salva).performClick();
        AppHost.waitFor(again::isFinishing);
        assertEquals(1, host.service.loadEvent(id, CalendarConstants.Scope.GLOBAL).getAlarm());
        assertTrue(alarmAt(saved.getEventDate()));
        host.waitForSyncs();
        Activity timeline = host.follow(again);
        Fixtures.row(timeline, "Pizza e birra").cardView.performClick();
        Spinner shown = (Spinner) host.follow(timeline).findViewById(R.id.reminder_spinner);
        assertEquals("At start time", shown.getSelectedItem().toString());
    }
}
