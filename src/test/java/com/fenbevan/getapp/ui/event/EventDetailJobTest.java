/*
 * Robolectric tests that drive the event detail screen from end to end, each against a new AppHost
 * that is built before the test and stopped after it. Each test registers the app's user. All but
 * one have an Organiser put an event on the server, and that one adds a device calendar event
 * instead. The static helpers chain together: timeline launches the home screen and follows it to
 * the timeline, open polls the timeline's laid-out rows for a title and taps that row's card, and
 * follow drains the started intents until one targets the wanted screen. Assertions read TextViews
 * by id through text.
 */
package com.fenbevan.getapp.ui.event;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenbevan.getapp.AppHost;
import com.fenbevan.getapp.R;
import com.fenbevan.getapp.backend.CalendarConstants;
import com.fenbevan.getapp.ui.HomeActivity;
import com.fenbevan.getapp.ui.timeline.HomeTimeline;
import com.google.gson.JsonObject;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static com.fenbevan.getapp.TimelineUser.DAY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The event detail, opened from the timeline and from its header (a reminder's notification opens it too). */
@RunWith(RobolectricTestRunner.class)
public class EventDetailJobTest {
    /**
     * Replaced before every test and stopped after it, so no test reuses another's host instance.
     * The helpers take it as a parameter rather than reading this field.
     */
    private AppHost host;

    @Before
    public void start() throws Exception {
        host = new AppHost();
    }

    @After
    public void stop() {
        // JUnit runs this even when the test fails, so the host is always stopped.
        host.stop();
    }

    @Test
    public void guestSeesAnswersMutesSharesAndCopies() throws Exception {
        // The user registers first: the invite further down is sent to the phone that the service
        // reports for the current user.
        host.register("Anna", "3331234567");
        final Organiser bruno = new Organiser(host, "Bruno", "3337654321");
        JsonObject event = new JsonObject();
        event.addProperty("title", "Cena");
        event.addProperty("summary", "Pizza per tutti");
        // The date is in seconds since the epoch: now / 1000 + 86400 puts the start one day ahead,
        // so the event is still open to answers.
        event.addProperty("date", System.currentTimeMillis() / 1000 + 86400);
        event.addProperty("durationMinutes", 120);
        event.addProperty("allowSocialSharing", true);
        // The cover path is built from the API base URL by replacing "/api" with the gallery path,
        // so the image comes from the same host as the API.
        event.addProperty("coverUrl", host.app.getString(R.string.base_url).replace("/api", "/files/gallery/cover-1.png"));
        // The placemark goes in as a JSON string, not a nested object. The screen is expected to
        // show its subtitle as the place.
        event.addProperty("placemark", "{\"title\":\"Da Mario\",\"subtitle\":\"Via Roma 1\",\"coordinate\":{\"latitude\":45.0,\"longitude\":9.0}}");
        // The server id returned here is used later to read the guest's answer and to change the
        // event.
        final String id = bruno.invite(event, host.service.getCurrentUser().getPhone());

        final EventDetailActivity detail = open(host, timeline(host), "Cena", EventDetailActivity.class);
        assertEquals("Pizza per tutti", text(detail, R.id.event_desciption));
        assertEquals("Via Roma 1", text(detail, R.id.event_place));
        assertEquals("Bruno", text(detail, R.id.event_from));
        assertTrue(text(detail, R.id.event_time).contains(" - "));
        assertEquals("1", text(detail, R.id.join_number_partecipant)); // the organiser
        // The invited user has not answered yet, so one person counts as giving no response.
        assertEquals("1", text(detail, R.id.noresponse_number_partecipant));
        // The cover may not be set when the screen first shows, so the test polls until the
        // ImageView has a drawable.
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ImageView) detail.findViewById(R.id.event_detail_image)).getDrawable() != null;
            }
        });

        // muted before answering: the organiser is still told of the answer
        shadowOf(detail).clickMenuItem(R.id.action_disable_notifications);
        // Lets the menu action's queued work run before the selected event is checked.
        AppHost.idle();
        assertTrue(host.service.getSelectedEvent().isSilent());
        // the answer sheet opens for an unanswered invite
        GridView answers = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_gridview);
        // Clicks the sheet's first entry and passes the accept action's id as the item id that the
        // listener receives.
        answers.performItemClick(null, 0, R.id.action_accept);
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Passes once the server has the guest's answer as 1 (joins) and the detail counts
                // two joined: the organiser and the guest.
                return bruno.answer(id, host.service.getCurrentUser().getPhone()) == 1
                        && "2".equals(text(detail, R.id.join_number_partecipant));
            }
        });
        // the mute lasts through later syncs, and the organiser's change tells the muted guest nothing
        JsonObject change = new JsonObject();
        // Only the summary is sent in the change. The server copy then differs from the local one
        // until a sync runs.
        change.addProperty("summary", "Pizza e birra");
        bruno.change(id, change);
        host.service.requestSync(CalendarConstants.ReminderLevel.QUICK);
        // Waits for the requested sync to finish, so the stored event reflects the change before
        // the checks.
        host.waitForSyncs();
        // Reads the stored copy in GLOBAL scope, not the selected event, to show that the silent
        // flag survived the sync.
        assertTrue(host.service.loadEvent(id, CalendarConstants.Scope.GLOBAL).isSilent());
        // The answer was given while muted, yet the organiser is still notified of it.
        assertTrue(bruno.notifications().contains("Anna joins"));
        assertFalse(new Organiser(host).notifications().contains("changed the event"));
        shadowOf(detail).clickMenuItem(R.id.action_enable_notifications);
        AppHost.idle();
        // Unmuting clears the flag on the same selected event.
        assertFalse(host.service.getSelectedEvent().isSilent());

        shadowOf(detail).clickMenuItem(R.id.action_share);
        // The share action starts a chooser, and the actual send intent is carried inside it as
        // EXTRA_INTENT.
        Intent send = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text opens with the title and then the organiser's name, each followed by a
        // newline.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Cena\nBruno\n"));

        shadowOf(detail).clickMenuItem(R.id.action_copy);
        // Copying opens the new-event form with the title already filled in.
        assertEquals("Cena", text(follow(host, NewEventActivity.class), R.id.event_title));
    }

    @Test
    public void organiserDeletesTheEvent() throws Exception {
        host.register("Anna", "3331234567");
        final Organiser bruno = new Organiser(host, "Bruno", "3337654321");
        JsonObject event = new JsonObject();
        event.addProperty("title", "Gita");
        event.addProperty("date", System.currentTimeMillis() / 1000 + 86400);
        // The event is made by an Organiser built on the host alone, and the other user's phone is
        // the one invited.
        new Organiser(host).invite(event, bruno.phone);

        final EventDetailActivity detail = open(host, timeline(host), "Gita", EventDetailActivity.class);
        shadowOf(detail).clickMenuItem(R.id.action_delete);
        // Deletion first asks for confirmation in an alert. The positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Three conditions must all hold: the screen is closing, the local home list is
                // empty, and the title no longer appears anywhere in the other user's sync JSON.
                return detail.isFinishing() && host.service.getHomeList().isEmpty() && !bruno.sync().toString().contains("Gita");
            }
        });
    }

    @Test
    public void headerOpensAnImportedEventOfAOneLetterCalendar() throws Exception {
        // The device calendar event is added before the user registers. It starts one DAY after
        // now, and its calendar name is "X".
        TaskDetailJobTest.deviceEvent(host, "X", "Palestra", System.currentTimeMillis() + DAY);
        host.register("Anna", "3331234567");
        final Activity timeline = timeline(host);
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The header view may not exist yet, so it is null-checked before its text is
                // compared.
                View name = timeline.findViewById(R.id.header_event_name);
                return name != null && "Palestra".equals(((TextView) name).getText().toString());
            }
        });
        // Tapping the header's image opens the detail of the event shown there.
        timeline.findViewById(R.id.header_cardview_event_image).performClick();
        assertEquals("X", text(follow(host, EventDetailActivity.class), R.id.task_calendar_name));
    }

    @Test
    public void anEventPastMidnightShowsItsStartAndItsEnd() throws Exception {
        host.register("Anna", "3331234567");
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DATE, 1);
        // Sets tomorrow's date at 23:30:00. Milliseconds are left as they were, but the division
        // by 1000 below drops them.
        start.set(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DATE), 23, 30, 0);
        JsonObject event = new JsonObject();
        event.addProperty("title", "Festa");
        event.addProperty("date", start.getTimeInMillis() / 1000);
        event.addProperty("durationMinutes", 61); // an hour, as the app sends it (one minute over)
        new Organiser(host, "Bruno", "3337654321").invite(event, host.service.getCurrentUser().getPhone());

        EventDetailActivity detail = open(host, timeline(host), "Festa", EventDetailActivity.class);
        // The start time closes the first time field.
        assertTrue(text(detail, R.id.event_time).endsWith(" - 23:30"));
        // The end is shown on its own date line. The test expects 00:30, one minute less than
        // 23:30 plus 61 minutes (00:31).
        assertEquals(text(detail, R.id.event_date_end) + " - 00:30", text(detail, R.id.event_time_end));
    }

    /** The timeline, as the app opens it for a registered user. */
    static HomeTimeline timeline(AppHost host) throws Exception {
        host.launch(HomeActivity.class);
        // follow skips any other screens started on the way, for example the repeated starts of
        // the timeline.
        return follow(host, HomeTimeline.class);
    }

    /** Taps the event's row in the timeline once it shows, and launches the screen it opens. */
    static <T extends Activity> T open(AppHost host, final Activity timeline, final String title, Class<T> screen) throws Exception {
        // A one-slot array, so the anonymous Callable can hand back the row it finds.
        final View[] card = new View[1];
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // the timeline scrolls to today after 500 ms
                // Only the children laid out at that moment are searched. A row that is off screen
                // matches only after the list scrolls it in.
                RecyclerView list = ((UltimateRecyclerView) timeline.findViewById(R.id.ultimate_recycler_view)).mRecyclerView;
                for (int i = 0; i < list.getChildCount(); i++) {
                    View row = list.getChildAt(i);
                    if (title.equals(((TextView) row.findViewById(R.id.getapp_event_title)).getText().toString())) {
                        card[0] = row.findViewById(R.id.getapp_cardview);
                        // Each row holds both an event card and a task card. When the event card
                        // is hidden, the task card is the one to tap.
                        if (card[0].getVisibility() != View.VISIBLE) {
                            card[0] = row.findViewById(R.id.task_cardview);
                        }
                    }
                }
                // If several rows share the title, the last of them is kept.
                return card[0] != null;
            }
        });
        Thread.sleep(600); // the row drops taps within 500 ms of its creation
        // The card is tapped only after the sleep, and open then follows to the screen this tap
        // starts.
        card[0].performClick();
        return follow(host, screen);
    }

    /**
     * Launches the screen of the given class once one is started, passing over the others: under
     * Robolectric every bindService of a screen calls onServiceBound, so the splash starts the
     * timeline more than once, and host.follow takes the oldest start.
     */
    static <T extends Activity> T follow(AppHost host, final Class<T> screen) throws Exception {
        final ShadowApplication app = shadowOf(host.app);
        final Intent[] next = new Intent[1];
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Consumes the started intents in order and stops at the first match. Intents
                // before the match are dropped, while those after it stay queued for later calls.
                for (Intent i = app.getNextStartedActivity(); i != null && next[0] == null; i = app.getNextStartedActivity()) {
                    // Permission-request intents are never taken, even when their component
                    // matches.
                    next[0] = !AppHost.PERMISSION_REQUEST.equals(i.getAction()) && screen.getName().equals(i.getComponent().getClassName()) ? i : null;
                }
                // With no match yet, waitFor calls again, so intents started later are still seen.
                return next[0] != null;
            }
        });
        // Launches the screen with the matched intent, so its extras reach the screen.
        return host.launch(screen, next[0]);
    }

    /** Picks a spinner entry; the spinner reports it after its next layout. */
    static void pick(Spinner spinner, int position) {
        spinner.setSelection(position);
        // Running 100 ms of the main looper lets the selection reach the spinner's listener.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private static String text(Activity screen, int id) {
        // Fails with a ClassCastException if the view is not a TextView, and with a
        // NullPointerException if no view has that id.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
