/*
 * Robolectric test that seeds two device calendars and moves from the profile screen to the
 * calendar choice screen. It unticks the first calendar, then checks that the app's settings keep
 * only the other one, both in memory and in the saved shared preference. Finally, the go button
 * must lead to the timeline.
 */
package com.fenbevan.getapp.ui.registration;

import android.content.ContentValues;
import android.preference.PreferenceManager;
import android.provider.CalendarContract.Calendars;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;

import com.fenbevan.getapp.AppHost;
import com.fenbevan.getapp.R;
import com.fenbevan.getapp.models.AppCalendar;
import com.fenbevan.getapp.ui.profile.ProfileActivity;
import com.fenbevan.getapp.ui.timeline.HomeTimeline;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** After the profile, the device's calendars are listed, the chosen ones kept in the settings. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationCalendarJobTest {
    private AppHost host;

    @Before
    public void start() throws Exception {
        host = new AppHost();
    }

    @After
    public void stop() {
        host.stop();
    }

    private long addCalendar(String name) {
        ContentValues values = new ContentValues();
        values.put(Calendars.CALENDAR_DISPLAY_NAME, name);
        values.put(Calendars.ACCOUNT_NAME, "anna@example.com");
        values.put(Calendars.ACCOUNT_TYPE, "com.google");
        values.put(Calendars.CALENDAR_COLOR, 0xff3366cc);
        values.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
        // The insert answers with the calendar's URI, whose last path segment is the new row id.
        return Long.parseLong(host.app.getContentResolver().insert(Calendars.CONTENT_URI, values).getLastPathSegment());
    }

    @Test
    public void chosenCalendarsAreKeptAndGoOpensTheTimeline() throws Exception {
        addCalendar("Work");
        // The id is narrowed to int to build the expected AppCalendar below.
        int family = (int) addCalendar("Family");
        host.register("Anna", "3331234567");
        ProfileActivity profile = host.launch(ProfileActivity.class);
        profile.findViewById(R.id.button_go).performClick();
        RegistrationCalendarActivity screen = (RegistrationCalendarActivity) host.follow(profile);

        RecyclerView list = (RecyclerView) screen.findViewById(R.id.phone_calendar_recycler_view);
        // Both device calendars are listed, and the first row is Work.
        assertEquals(2, list.getAdapter().getItemCount());
        CheckBox workBox = (CheckBox) list.getChildAt(0).findViewById(R.id.calendar_item_import);
        // Calendars start out ticked, so one click unticks Work.
        assertTrue(workBox.isChecked());
        workBox.performClick();
        // After unticking Work, the chosen list holds only Family, with its provider id and name.
        assertEquals(Collections.singletonList(new AppCalendar(family, "Family")), host.service.getSettings().getCalendars());
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The settings are saved as text under the key settings. The test polls because
                // the write need not be done when the click returns.
                String saved = PreferenceManager.getDefaultSharedPreferences(host.app).getString("settings", "");
                return saved.contains("Family") && !saved.contains("Work");
            }
        });

        screen.findViewById(R.id.button_go).performClick();
        assertEquals(HomeTimeline.class, host.follow(screen).getClass());
    }
}
