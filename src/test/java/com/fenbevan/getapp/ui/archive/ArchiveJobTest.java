/*
 * Bruno, a TimelineUser, invites Anna to two events in the past. The test then opens the archive
 * from the timeline's navigation drawer and reads the titles that ArchiveActivity holds.
 * openArchive clicks the drawer's first item and follows the screen that click starts, so it can
 * be called again on the same timeline. The test calls it twice to check that the order holds on
 * every visit.
 */
package com.fenbevan.getapp.ui.archive;

import android.support.v7.widget.RecyclerView;

import com.fenbevan.getapp.AppHost;
import com.fenbevan.getapp.R;
import com.fenbevan.getapp.TimelineUser;
import com.fenbevan.getapp.models.EventHome;
import com.fenbevan.getapp.ui.timeline.HomeTimeline;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.fenbevan.getapp.TimelineUser.DAY;
import static com.fenbevan.getapp.TimelineUser.NOW;
import static org.junit.Assert.assertEquals;

/** The archive of past events not joined, opened from the timeline's drawer. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveJobTest {
    private AppHost host;

    @Before
    public void start() throws Exception {
        host = new AppHost();
        TimelineUser bruno = new TimelineUser(host);
        String phone = host.service.getCurrentUser().getPhone();
        // The dates are NOW minus whole days, so the quiz is three days older than the barbecue.
        // The expected list puts the more recent event first.
        bruno.invite("Quiz night", NOW - 5 * DAY, phone);
        bruno.invite("Barbecue", NOW - 2 * DAY, phone);
    }

    @After
    public void stop() {
        host.stop();
    }

    private List<String> openArchive(HomeTimeline home) throws Exception {
        RecyclerView drawer = (RecyclerView) home.findViewById(R.id.navigation_drawer_recycle_items);
        // The archive is the drawer's first entry. The click goes to the item_menu_layout inside
        // that holder's view.
        drawer.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_menu_layout).performClick();
        ArchiveActivity archive = (ArchiveActivity) host.follow(home);
        List<String> titles = new ArrayList<>();
        // The titles come straight from the activity's events list rather than from the views on
        // screen.
        for (EventHome event : archive.events) {
            titles.add(event.getTitle());
        }
        return titles;
    }

    @Test
    public void listsThePastEventsNotJoinedInTheSameOrderOnEachVisit() throws Exception {
        HomeTimeline home = TimelineUser.openTimeline(host);
        // Anna declines the barbecue; the quiz stays unanswered.
        TimelineUser.answer(host, "Barbecue", 2);
        assertEquals(Arrays.asList("Barbecue", "Quiz night"), openArchive(home));
        assertEquals(Arrays.asList("Barbecue", "Quiz night"), openArchive(home));
    }
}
