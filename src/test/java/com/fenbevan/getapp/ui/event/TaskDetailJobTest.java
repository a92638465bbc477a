/*
 * Robolectric tests that add an event to the device calendar provider, register a user, and open
 * that event's task detail screen from the timeline. They then check the reminder alarm, which
 * toolbar actions are visible, and how start and end times are shown. Each test builds a fresh
 * AppHost in start and stops it in stop, so tests share no state. The static deviceEvent helper
 * takes the host as an argument and is visible to the whole package.
 */
package com.fenbevan.getapp.ui.event;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.provider.CalendarContract;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenbevan.getapp.AlarmReceiver;
import com.fenbevan.getapp.AppHost;
import com.fenbevan.getapp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

import static com.fenbevan.getapp.TimelineUser.DAY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An event imported from the device calendar, shown in the task detail, gets a reminder. */
@RunWith(RobolectricTestRunner.class)
public class TaskDetailJobTest {
    private AppHost host;

    @Before
    public void start() throws Exception {
        host = new AppHost();
    }

    @After
    public void stop() {
        host.stop();
    }

    /** A calendar with one event on the device, as its calendar provider holds them. */
    static long deviceEvent(AppHost host, String calendar, String title, long start) {
        // A calendar row is inserted first because the event row must point at that calendar's id.
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, calendar);
        values.put(CalendarContract.Calendars.CALENDAR_COLOR, 0x3F51B5);
        values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        values.put(CalendarContract.Calendars.ACCOUNT_NAME, "anna@example.com");
        values.put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.google");
        // The provider answers with the new calendar's URI, and its last path segment is the row
        // id.
        long calendarId = Long.parseLong(host.app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, values).getLastPathSegment());
        values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DTSTART, start);
        // Every event lasts one hour (3,600,000 ms). The past-midnight test relies on this: a
        // 23:30 start ends at 00:30.
        values.put(CalendarContract.Events.DTEND, start + 3600000);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, "Europe/Rome");
        host.app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
        // The start time is returned unchanged, so a caller can insert and keep the value in one
        // step.
        return start;
    }

    private TaskDetailActivity openImported(long start) throws Exception {
        // The device event is inserted before registering. Then the timeline is opened and its row
        // titled Dentista is followed to a TaskDetailActivity.
        deviceEvent(host, "Lavoro", "Dentista", start);
        host.register("Anna", "3331234567");
        return EventDetailJobTest.open(host, EventDetailJobTest.timeline(host), "Dentista", TaskDetailActivity.class);
    }

    @Test
    public void importedEventGetsAReminder() throws Exception {
        // Rounds now down to a whole minute and adds 1,440 minutes, so the start falls exactly on
        // a minute one day ahead. For example, 90,061,000 ms gives 1,501 minutes; adding 1,440
        // gives 2,941 minutes, which is 176,460,000 ms.
        long start = (System.currentTimeMillis() / 60000 + 24 * 60) * 60000;
        TaskDetailActivity detail = openImported(start);
        assertEquals("Dentista", ((TextView) detail.findViewById(R.id.event_title)).getText().toString());

        // Spinner position 2 is the choice the asserts below read back as 15 minutes before the
        // start.
        EventDetailJobTest.pick((Spinner) detail.findViewById(R.id.reminder_spinner), 2);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // A 15-minute reminder must fire 900,000 ms before the start, with the start taken exactly
        // as inserted.
        assertEquals(start - 15 * 60000, alarm.triggerAtTime);
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(15, host.service.getSelectedEvent().getAlarm());
    }

    /** The menu is addressed by position: an imported event can be muted, not edited or deleted. */
    @Test
    public void importedEventsMenu() throws Exception {
        // Starting one day ahead keeps the event in the future, so the menu reflects an upcoming
        // imported event.
        Menu menu = ((Toolbar) openImported(System.currentTimeMillis() + DAY).findViewById(R.id.tool_bar)).getMenu();
        assertTrue(menu.findItem(R.id.action_disable_notifications).isVisible());
        assertFalse(menu.findItem(R.id.action_enable_notifications).isVisible());
        assertFalse(menu.findItem(R.id.action_edit).isVisible());
        assertFalse(menu.findItem(R.id.action_delete).isVisible());
    }

    @Test
    public void anEventPastMidnightShowsItsStartAndItsEnd() throws Exception {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DATE, 1);
        // Keeps tomorrow's date and sets 23:30:00, but the milliseconds of now remain. With the
        // one-hour length, the end falls at 00:30 on the following day.
        start.set(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DATE), 23, 30, 0);
        TaskDetailActivity detail = openImported(start.getTimeInMillis());
        String end = ((TextView) detail.findViewById(R.id.event_date_end)).getText().toString();
        assertTrue(((TextView) detail.findViewById(R.id.event_time)).getText().toString().endsWith(" - 23:30"));
        // The end row is expected to show the end date text followed by the end time, proving the
        // end is computed across midnight.
        assertEquals(end + " - 00:30", ((TextView) detail.findViewById(R.id.event_time_end)).getText().toString());
    }
}
