/*
 * Robolectric tests of the new-event form, opened from the timeline's button or an empty day's
 * card. The form is filled through the picker dialogs and given a camera cover, then saved on to
 * the guests screen. picker taps a field and fetches the dialog fragment by tag, and pickTime sets
 * the radial clock and confirms it. shootCover registers a fake camera, picks it from the bottom
 * sheet and writes the file the form asked for. The tests check the stored event on the server,
 * the default one-hour end, refusal of an empty title and of an end before the start, and an end
 * past midnight.
 */
package com.fenbevan.getapp.ui.event;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenbevan.getapp.AppHost;
import com.fenbevan.getapp.OtherUser;
import com.fenbevan.getapp.R;
import com.fenbevan.getapp.customui.DateFormatter;
import com.fenbevan.getapp.models.EventHome;
import com.fenbevan.getapp.ui.HomeActivity;
import com.fenbevan.getapp.ui.timeline.HomeTimeline;
import com.fenbevan.getapp.ui.timeline.holders.TimelineViewHolder;
import com.google.gson.JsonObject;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A new event from the timeline's button or an empty day, through the form and the guests. */
@RunWith(RobolectricTestRunner.class)
public class NewEventJobTest {
    /**
     * The picker library's OK button, used to confirm both the date and the time dialogs.
     */
    private static final int PICKER_OK = com.wdullaer.materialdatetimepicker.R.id.ok;
    private AppHost host;

    @Before
    public void start() throws Exception {
        host = new AppHost();
    }

    @After
    public void stop() {
        host.stop();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Taps a form field and returns the picker it shows. */
    private static DialogFragment picker(Activity form, int field, String tag) {
        form.findViewById(field).performClick();
        AppHost.idle();
        // The fragment is found by the tag the form shows it under. A wrong tag gives null.
        return (DialogFragment) form.getFragmentManager().findFragmentByTag(tag);
    }

    private static void pickTime(Activity form, int field, String tag, int hour, int minute) {
        DialogFragment picker = picker(form, field, tag);
        RadialPickerLayout clock = picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.time_picker);
        clock.setTime(new Timepoint(hour, minute));
        // The chosen time reaches the form only when OK is pressed.
        picker.getDialog().findViewById(PICKER_OK).performClick();
        AppHost.idle();
    }

    /** The camera chosen for the cover takes a picture where the form asked it to. */
    private void shootCover(Activity form) throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.applicationInfo = new ApplicationInfo();
        camera.activityInfo.packageName = camera.activityInfo.applicationInfo.packageName = "device.camera";
        camera.activityInfo.name = "device.camera.Shoot";
        // Without this resolve entry, no activity would answer ACTION_IMAGE_CAPTURE.
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // Granting storage up front means the form does not stop to request it.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        form.findViewById(R.id.get_app_image_view).performClick();
        AppHost.idle();
        AdapterView<?> sheet = ShadowDialog.getLatestDialog().findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_gridview);
        for (int i = 0; i < sheet.getCount(); i++) {
            // The sheet's items are MenuItems, and only the one with the phone_camera id is
            // clicked.
            if (((android.view.MenuItem) sheet.getItemAtPosition(i)).getItemId() == R.id.phone_camera) {
                sheet.performItemClick(null, i, i);
            }
        }
        Intent shot = shadowOf(form).getNextStartedActivity();
        // The form names the output file in EXTRA_OUTPUT. The picture is written under the
        // external Pictures folder using that URI's last path segment.
        Uri target = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream photo = new FileOutputStream(new File(host.app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), target.getLastPathSegment()))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, photo);
        }
        final ImageView cover = form.findViewById(R.id.get_app_image_view);
        // Keeps the current drawable, so the poll below can see it replaced by identity.
        final Object shown = cover.getDrawable();
        // Delivers RESULT_OK for the capture intent, as a camera would on success.
        shadowOf(form).receiveResult(shot, Activity.RESULT_OK, null);
        AppHost.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return cover.getDrawable() != shown;
        });
    }

    @Test
    public void eventFromTheButtonReachesTheTimelineAndTheGuest() throws Exception {
        final OtherUser bruno = Fixtures.contact(host, "Bruno", "3339876543");
        host.register("Anna", "3331234567");
        AppHost.waitFor(() -> host.service.getContacts().size() == 1);
        Activity timeline = host.follow(host.launch(HomeActivity.class));
        timeline.findViewById(R.id.new_event_button).performClick();
        NewEventActivity form = (NewEventActivity) host.follow(timeline);
        ((EditText) form.findViewById(R.id.event_title)).setText("Pizza");
        ((EditText) form.findViewById(R.id.event_description)).setText("Da Mario");
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DATE, 1);
        // Tomorrow at 20:30:00, the start the date and time pickers then enter.
        start.set(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DATE), 20, 30, 0);
        DialogFragment day = picker(form, R.id.start_date_edit_text, "StartDatePicker");
        ((DatePickerDialog) day).onDayOfMonthSelected(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DATE));
        day.getDialog().findViewById(PICKER_OK).performClick();
        pickTime(form, R.id.start_hour_edit_text, "StartTimerPicker", 20, 30);
        // The end defaults to one hour after the start: 20:30 gives 21:30.
        assertEquals("21:30", text(form, R.id.end_hour_spinner));
        shootCover(form);
        form.findViewById(R.id.button_salva).performClick();

        GuestsActivity guests = (GuestsActivity) host.follow(form);
        // The first row is the only contact, so that contact becomes the guest.
        Fixtures.tapRow((RecyclerView) guests.findViewById(R.id.friends_recycler_view), 0);
        shadowOf(guests).clickMenuItem(R.id.action_save);
        // After the guests are saved, the screen started next is the timeline.
        Activity back = host.follow(form);
        assertEquals(HomeTimeline.class, back.getClass());
        assertNotNull(Fixtures.row(back, "Pizza"));

        AppHost.waitFor(() -> Fixtures.events(bruno).size() == 1);
        JsonObject event = Fixtures.events(bruno).get(0).getAsJsonObject();
        assertEquals("Da Mario", event.get("summary").getAsString());
        // The server date is in seconds and equals tomorrow at 20:30:00, with the milliseconds
        // dropped by the division.
        assertEquals(start.getTimeInMillis() / 1000, event.get("date").getAsLong());
        // The server holds an http URL for the cover, not a local path.
        assertTrue(event.get("coverUrl").getAsString().startsWith("http"));
    }

    @Test
    public void formFromAnEmptyDayRefusesAnEmptyTitleAndAnEndBeforeTheStart() throws Exception {
        host.register("Anna", "3331234567");
        Activity timeline = host.follow(host.launch(HomeActivity.class));
        int row = 40;
        // Reads the first entry of the day at this row, and the form's dates are then compared
        // against it.
        EventHome emptyDay = host.service.getHomeList().getConfirmedEvents().get(row).getEvents().get(0);
        RecyclerView list = ((UltimateRecyclerView) timeline.findViewById(R.id.ultimate_recycler_view)).mRecyclerView;
        list.scrollToPosition(row);
        AppHost.idle();
        ((TimelineViewHolder) list.findViewHolderForAdapterPosition(row)).noEventsCard.performClick();
        Activity form = host.follow(timeline);
        String date = DateFormatter.formatDate(emptyDay.getEventDate());
        assertEquals(date, text(form, R.id.start_date_edit_text));
        // Both the start and the end date fields are preset to the tapped day.
        assertEquals(date, text(form, R.id.end_date_edit_text));

        form.findViewById(R.id.button_salva).performClick();
        assertEquals(form.getString(R.string.event_creation_title_empty_error),
                ((TextInputLayout) form.findViewById(R.id.event_title_layout)).getError().toString());
        ((EditText) form.findViewById(R.id.event_title)).setText("Cena");
        pickTime(form, R.id.start_hour_edit_text, "StartTimerPicker", 20, 0);
        pickTime(form, R.id.end_hour_linear, "EndTimerPicker", 19, 0);
        form.findViewById(R.id.button_salva).performClick();
        // With the end at 19:00 before a 20:00 start, saving starts nothing. peek leaves the queue
        // as it is.
        assertNull(shadowOf(form).peekNextStartedActivity());

        pickTime(form, R.id.end_hour_linear, "EndTimerPicker", 21, 0);
        form.findViewById(R.id.button_salva).performClick();
        assertEquals(GuestsActivity.class, host.follow(form).getClass());
        // The selected event keeps the day that was tapped.
        assertEquals(date, DateFormatter.formatDate(host.service.getSelectedEvent().getEventDate()));
    }

    @Test
    public void aLateStartEndsAnHourLaterOnTheNextDay() throws Exception {
        host.register("Anna", "3331234567");
        Activity timeline = host.follow(host.launch(HomeActivity.class));
        timeline.findViewById(R.id.new_event_button).performClick();
        Activity form = host.follow(timeline);
        ((EditText) form.findViewById(R.id.event_title)).setText("Festa");
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 1);
        DialogFragment picker = picker(form, R.id.start_date_edit_text, "StartDatePicker");
        ((DatePickerDialog) picker).onDayOfMonthSelected(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
        picker.getDialog().findViewById(PICKER_OK).performClick();
        pickTime(form, R.id.start_hour_edit_text, "StartTimerPicker", 23, 30);
        // A 23:30 start gives a default end of 00:30, on the next day.
        assertEquals("00:30", text(form, R.id.end_hour_spinner));
        form.findViewById(R.id.button_salva).performClick();
        // Saving goes on to the next screen, so an end past midnight is accepted.
        assertNotNull(shadowOf(form).peekNextStartedActivity());
        // The stored duration is exactly 60 minutes, from 23:30 to 00:30.
        assertEquals(60, host.service.getSelectedEvent().getDurationMinutes());
    }
}
