/*
 * A Robolectric test of the screen that lists an event's guests in tabs by their answer. Three
 * contacts become server users, the app's user invites them to a new event, and each answers
 * differently. The test then reaches the status screen through the timeline and the detail. tab
 * switches the pager and returns the list from that tab's fragment, and row finds a guest's holder
 * by name. The test checks the counts per tab, the avatar's full-screen intent, the lists after a
 * restart, and a guest's removal both locally and on the server.
 */
package com.fenbevan.getapp.ui.event;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import com.fenbevan.getapp.AppHost;
import com.fenbevan.getapp.OtherUser;
import com.fenbevan.getapp.R;
import com.fenbevan.getapp.ui.HomeActivity;
import com.fenbevan.getapp.ui.event.fullscreen.FullScreenAvatarActivity;
import com.fenbevan.getapp.ui.event.guests.adapters.GuestStatusAdapter.GuestStatusViewHolder;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The guests of an event in four tabs by their answer; the avatar full screen; a guest removed. */
@RunWith(RobolectricTestRunner.class)
public class GuestStatusJobTest {
    private AppHost host;

    @Before
    public void start() throws Exception {
        host = new AppHost();
    }

    @After
    public void stop() {
        host.stop();
    }

    /** The tab's list, the tab shown. */
    private static RecyclerView tab(Activity screen, int tab) {
        ViewPager pager = (ViewPager) screen.findViewById(R.id.guestspager);
        pager.setCurrentItem(tab);
        // Switching tabs and idling gives the fragment time to build its view before it is
        // searched.
        AppHost.idle();
        return ((UltimateRecyclerView) ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab).getView()
                .findViewById(R.id.ultimate_recycler_view)).mRecyclerView;
    }

    private static GuestStatusViewHolder row(RecyclerView list, String name) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Looks up each adapter position's holder and matches the name exactly, and throws if
            // no guest has it.
            GuestStatusViewHolder row = (GuestStatusViewHolder) list.findViewHolderForAdapterPosition(i);
            if (row.nameText.getText().toString().equals(name)) {
                return row;
            }
        }
        throw new AssertionError("no guest " + name);
    }

    @Test
    public void guestsByAnswerAvatarAndRemoval() throws Exception {
        final OtherUser bruno = Fixtures.contact(host, "Bruno", "3339876543");
        OtherUser carla = Fixtures.contact(host, "Carla", "3331112222");
        OtherUser dario = Fixtures.contact(host, "Dario", "3333334444");
        host.register("Anna", "3331234567");
        // Waits until all three contacts are imported, so each one can be invited.
        AppHost.waitFor(() -> host.service.getContacts().size() == 3);
        String id = Fixtures.createEvent(host, "Pizza", bruno, carla, dario);
        // Answer codes follow Fixtures.answer: 1 joins, 2 declines, 3 maybe.
        Fixtures.answer(bruno, id, 1);
        Fixtures.answer(carla, id, 2);
        Fixtures.answer(dario, id, 3);
        Activity timeline = host.follow(host.launch(HomeActivity.class));
        Fixtures.row(timeline, "Pizza").cardView.performClick();
        Activity detail = host.follow(timeline);
        detail.findViewById(R.id.last_guest_answer_layout).performClick();
        Activity status = host.follow(detail);
        // all (Anna, the creator, too), joined, maybe, declined
        int[] counts = {4, 2, 1, 1};
        for (int t = 3; t >= 0; t--) {
            assertEquals(counts[t], tab(status, t).getAdapter().getItemCount());
        }

        row(tab(status, 0), "Bruno").avatar.performClick();
        Intent avatar = shadowOf(status).getNextStartedActivity();
        // The avatar tap starts the full-screen avatar screen and passes the guest's name as the
        // "name" extra.
        assertEquals(FullScreenAvatarActivity.class.getName(), avatar.getComponent().getClassName());
        assertEquals("Bruno", avatar.getStringExtra("name"));
        host.leave(status).restart().resume();
        // Returning to the screen after a restart keeps all four guests in the first tab.
        assertEquals(4, tab(status, 0).getAdapter().getItemCount());

        row(tab(status, 0), "Bruno").removeLayout.performClick();
        // The removal shows at once: the first tab drops from 4 to 3.
        assertEquals(3, tab(status, 0).getAdapter().getItemCount());
        host.leave(status);
        // The removal reaches the server only after the screen is left. The test then polls until
        // the removed guest has no events.
        AppHost.waitFor(() -> Fixtures.events(bruno).size() == 0);
        // A remaining guest's sync lists three invites, one fewer than the four shown before the
        // removal.
        assertEquals(3, dario.sync().getAsJsonArray("invites").size());
    }
}
