/*
 * Robolectric tests of the guest picker, reached by saving a titled new-event form. list shows a
 * pager tab and returns a recycler from its fragment's view. guests joins the receiver names of
 * the current invites, so "" means none is selected. The first test narrows the contacts by a
 * search, picks one, saves the selection as a group, clears it, adds it back through the group and
 * saves, then checks on the server that only that contact got the event. The second opens the form
 * from yesterday's empty day and checks that a contact tap selects no one.
 */
package com.fenbevan.getapp.ui.event;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.fenbevan.getapp.AppHost;
import com.fenbevan.getapp.OtherUser;
import com.fenbevan.getapp.R;
import com.fenbevan.getapp.models.Invite;
import com.fenbevan.getapp.ui.HomeActivity;
import com.fenbevan.getapp.ui.timeline.holders.TimelineViewHolder;
import com.fenbevan.getapp.utils.AppUtils;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Guests picked from the searched contacts, kept as a group, removed from the selection and added by the group. */
@RunWith(RobolectricTestRunner.class)
public class GuestsJobTest {
    private AppHost host;

    @Before
    public void start() throws Exception {
        host = new AppHost();
    }

    @After
    public void stop() {
        host.stop();
    }

    /** The list of the tab at this position, the tab shown. */
    private static RecyclerView list(GuestsActivity guests, int tab, int id) {
        ((ViewPager) guests.findViewById(R.id.guestspager)).setCurrentItem(tab);
        AppHost.idle();
        // The view is read straight after the tab is shown and idled, when the fragment has built
        // it.
        return (RecyclerView) guests.pagerAdapter.getItem(tab).getView().findViewById(id);
    }

    private static String guests(GuestsActivity guests) {
        StringBuilder names = new StringBuilder();
        for (Invite invite : guests.invites) {
            // Names are joined with no separator, so "Carla" and "Bruno" would give "CarlaBruno".
            names.append(invite.getReceiver_name());
        }
        return names.toString();
    }

    @Test
    public void guestsFromContactsSelectionAndGroup() throws Exception {
        final OtherUser bruno = Fixtures.contact(host, "Bruno", "3339876543");
        final OtherUser carla = Fixtures.contact(host, "Carla", "3331112222");
        host.register("Anna", "3331234567");
        // Waits for both contacts to be imported before the form is opened.
        AppHost.waitFor(() -> host.service.getContacts().size() == 2);
        Activity timeline = host.follow(host.launch(HomeActivity.class));
        timeline.findViewById(R.id.new_event_button).performClick();
        Activity form = host.follow(timeline);
        ((EditText) form.findViewById(R.id.event_title)).setText("Pizza");
        form.findViewById(R.id.button_salva).performClick();
        GuestsActivity guests = (GuestsActivity) host.follow(form);

        RecyclerView contacts = list(guests, 0, R.id.friends_recycler_view);
        // Both contacts are listed before any search.
        assertEquals(2, contacts.getAdapter().getItemCount());
        Fragment friends = guests.pagerAdapter.friendsFragment;
        ((EditText) friends.getView().findViewById(R.id.edit_text_search)).setText("car");
        AppHost.idle();
        // The search text "car" leaves one row, so lowercase input matches the capitalised name.
        assertEquals(1, contacts.getAdapter().getItemCount());
        Fixtures.tapRow(contacts, 0);
        assertEquals("Carla", guests(guests));

        // the selection saved as a group; back on the guests, the selection stays
        list(guests, 2, R.id.friends_recycler_view);
        guests.pagerAdapter.selectedFragment.getView().findViewById(R.id.saveText).performClick();
        Activity newGroup = host.follow(guests);
        ((EditText) newGroup.findViewById(R.id.group_name_edit)).setText("Amici");
        newGroup.findViewById(R.id.group_save_button).performClick();
        host.leave(guests).restart().resume();
        // After the return, a second of looper time lets the screen rebuild before the selection
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Carla", guests(guests));

        Fixtures.tapRow(list(guests, 2, R.id.friends_recycler_view), 0);
        // Tapping the selected contact in the selection tab removes it again.
        assertEquals("", guests(guests));
        // Tapping the saved group in the groups tab brings its member back into the selection.
        Fixtures.tapRow(list(guests, 1, R.id.groupRecyclerView), 0);
        assertEquals("Carla", guests(guests));

        shadowOf(guests).clickMenuItem(R.id.action_save);
        AppHost.waitFor(() -> Fixtures.events(carla).size() == 1);
        // Only the selected contact receives the event, and the other contact has none.
        assertEquals(0, Fixtures.events(bruno).size());
    }

    @Test
    public void aContactTheEventRefusesStaysUnchecked() throws Exception {
        Fixtures.contact(host, "Bruno", "3339876543");
        host.register("Anna", "3331234567");
        AppHost.waitFor(() -> host.service.getContacts().size() == 1);
        Activity timeline = host.follow(host.launch(HomeActivity.class));
        // yesterday's empty day: an event that is over takes no more guests
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        int row = 0;
        // Walks the days from row 0 until the first one that does not start before yesterday's
        // start. If the list began three days ago, rows 0 and 1 are skipped and row 2 is
        // yesterday.
        while (host.service.getHomeList().getConfirmedEvents().get(row).getDate().before(AppUtils.toStartOfDayCalendar(yesterday.getTime()).getTime())) {
            row++;
        }
        RecyclerView days = ((UltimateRecyclerView) timeline.findViewById(R.id.ultimate_recycler_view)).mRecyclerView;
        days.scrollToPosition(row);
        AppHost.idle();
        ((TimelineViewHolder) days.findViewHolderForAdapterPosition(row)).noEventsCard.performClick();
        Activity form = host.follow(timeline);
        ((EditText) form.findViewById(R.id.event_title)).setText("Pranzo");
        // The event is made all day on the past date.
        form.findViewById(R.id.switch_status_all_day).performClick();
        form.findViewById(R.id.button_salva).performClick();
        GuestsActivity guests = (GuestsActivity) host.follow(form);

        RecyclerView contacts = list(guests, 0, R.id.friends_recycler_view);
        Fixtures.tapRow(contacts, 0);
        assertEquals("", guests(guests));
        // The tap adds no invite, and the row's checkbox stays unchecked.
        assertFalse(((CheckBox) contacts.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.itemCheckBox)).isChecked());
        // Pending syncs finish before the test ends and the host is stopped.
        host.waitForSyncs();
    }
}
