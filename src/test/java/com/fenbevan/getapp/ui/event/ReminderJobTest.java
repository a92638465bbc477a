/*
 * Robolectric tests of the reminder chosen on the edit screen. A reminder one hour before start
 * schedules an alarm, and when the alarm fires it posts a notification that opens the event. The
 * "none" choice, or a reminder time already past, schedules nothing. editWithReminder() registers
 * Anna, and Anna on another device creates the event on the server with Bruno invited. It then
 * opens the event from the timeline, lets the detail screen's background saves finish, edits the
 * reminder spinner and saves. It returns the start time in milliseconds, and the tests then
 * inspect Robolectric's alarm manager shadow.
 */
package com.fenbevan.getapp.ui.event;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenbevan.getapp.AppHost;
import com.fenbevan.getapp.R;
import com.fenbevan.getapp.ui.timeline.HomeTimeline;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The reminder an edited event schedules shows a notification that opens the event. */
@RunWith(RobolectricTestRunner.class)
public class ReminderJobTest {
    private AppHost host;

    @Before
    public void start() throws Exception {
        host = new AppHost();
    }

    @After
    public void stop() {
        host.stop();
    }

    /** Anna's event, edited with the given reminder (a position of reminder_array) and saved. */
    private long editWithReminder(int position) throws Exception {
        return editWithReminder(position, 86400);
    }

    /** The same, for the event starting the given seconds from now. */
    private long editWithReminder(int position, long startIn) throws Exception {
        // A new Organiser(host) with no name is Anna herself posting from another device, so the
        // event is created with her as its organiser.
        host.register("Anna", "3331234567");
        Organiser bruno = new Organiser(host, "Bruno", "3337654321");
        JsonObject event = new JsonObject();
        event.addProperty("title", "Gita");
        // The start is rounded down to whole minutes and kept in seconds. For example, 125000 ms
        // gives 2 minutes, which is 120 s, plus 86400 makes 86520.
        long start = System.currentTimeMillis() / 60000 * 60 + startIn;
        event.addProperty("date", start);
        event.addProperty("durationMinutes", 60);
        new Organiser(host).invite(event, bruno.phone);

        Activity detail = EventDetailJobTest.open(host, EventDetailJobTest.timeline(host), "Gita", EventDetailActivity.class);
        // The edit screen takes any saved event for its own: let the detail's saves (one per
        // bindService under Robolectric) end first.
        final CountDownLatch saved = new CountDownLatch(1);
        // A no-op on AsyncTask's serial executor runs only after every task queued before it, so
        // the latch opens once the detail's saves are done. The wait is capped at 15 s.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                saved.countDown();
            }
        });
        saved.await(15, TimeUnit.SECONDS);
        // Idling then runs any main-thread work those tasks posted.
        AppHost.idle();
        shadowOf(detail).clickMenuItem(R.id.action_edit);
        final Activity edit = EventDetailJobTest.follow(host, EventEditActivity.class);
        // The position indexes reminder_array; the tests use 0 for none, 1 for at start time and 4
        // for one hour before.
        EventDetailJobTest.pick((Spinner) edit.findViewById(R.id.reminder_spinner), position);
        edit.findViewById(R.id.button_salva).performClick();
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return edit.isFinishing(); // once the saved event is back
            }
        });
        // The start is converted to milliseconds, the unit of the alarm's trigger time.
        return start * 1000;
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void reminderOpensTheEvent() throws Exception {
        long start = editWithReminder(4); // 1 hour before
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        // The alarm should trigger one hour, 3600000 ms, before the start. With a start of
        // 86520000 ms it fires at 82920000.
        assertEquals(start - 3600000, alarm.triggerAtTime);
        // Sending the PendingIntent stands for the alarm firing, and idling lets the notification
        // be posted.
        alarm.operation.send();
        AppHost.idle();
        Notification shown = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Gita", shadowOf(shown).getContentTitle().toString());
        // The home timeline is launched with the notification's content intent, and the event
        // detail must follow from it.
        host.launch(HomeTimeline.class, shadowOf(shown.contentIntent).getSavedIntent());
        Activity detail = EventDetailJobTest.follow(host, EventDetailActivity.class);
        assertEquals("Gita", ((TextView) detail.findViewById(R.id.event_title)).getText().toString());
    }

    @Test
    public void noReminderSchedulesNone() throws Exception {
        editWithReminder(0);
        assertNull(alarms().getNextScheduledAlarm());
    }

    @Test
    public void anEventAlreadyStartedGetsNoReminder() throws Exception {
        // The event started 1800 s ago and the reminder is at start time, so the trigger is
        // already past and no alarm is expected.
        editWithReminder(1, -1800); // at start time, half an hour ago
        assertNull(alarms().getNextScheduledAlarm());
    }
}
