/*
 * Drives the actions on timeline rows as the fixture user: join, decline and maybe on an
 * invitation, blocking and unblocking an organizer, the invite, chat and card taps, and the card
 * of an empty day. Each test gets a fresh AppHost with the fixture and an open timeline. row finds
 * a day by the title of its first entry, scrolls to it and retries through AppHost.waitFor until
 * its holder is laid out; it is called again after every action, since syncs reload the rows and
 * can replace the holders. answerReachesServer polls the fixture until the server holds the
 * expected answer, then waits out the syncs.
 */
package com.fenbevan.getapp.ui.timeline;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.fenbevan.getapp.AppHost;
import com.fenbevan.getapp.TimelineUser;
import com.fenbevan.getapp.ui.event.ChatActivity;
import com.fenbevan.getapp.ui.event.EventDetailActivity;
import com.fenbevan.getapp.ui.event.GuestsActivity;
import com.fenbevan.getapp.ui.event.NewEventActivity;
import com.fenbevan.getapp.ui.timeline.holders.TimelineViewHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The actions on the timeline's rows. */
@RunWith(RobolectricTestRunner.class)
public class RowActionsJobTest {
    private AppHost host;
    private TimelineUser bruno;
    private HomeTimeline home;

    @Before
    public void start() throws Exception {
        host = new AppHost();
        bruno = new TimelineUser(host);
        home = TimelineUser.openTimeline(host);
    }

    @After
    public void stop() {
        host.stop();
    }

    /** The row of the first day whose first entry has the title (null: an empty day), on screen. */
    private TimelineViewHolder row(String title) throws Exception {
        // A one-element array lets the lambda hand the found holder out, since a lambda can only
        // capture effectively final locals.
        TimelineViewHolder[] row = new TimelineViewHolder[1];
        AppHost.waitFor(() -> {
            int position = -1;
            // Scanning from the end down keeps overwriting position, so the lowest matching index
            // wins; with no match it stays -1, no holder is found and the lambda returns false, so
            // waitFor tries again.
            for (int i = home.eventsList.size() - 1; i >= 0; i--) {
                String t = home.eventsList.get(i).getEvents().get(0).getTitle();
                if (title == null ? t == null : title.equals(t)) position = i;
            }
            RecyclerView list = home.timelineRecycler.mRecyclerView;
            ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(position, 0);
            // Lets the scroll's layout pass run before the holder is looked up.
            shadowOf(home.getMainLooper()).idleFor(Duration.ofMillis(100));
            row[0] = (TimelineViewHolder) list.findViewHolderForAdapterPosition(position);
            return row[0] != null;
        });
        return row[0];
    }

    /** Waits for the next sync to bring Anna's answer to the server. */
    private void answerReachesServer(int status, String title) throws Exception {
        // The answer codes expected here are 1 after join, 2 after decline and 3 after maybe.
        AppHost.waitFor(() -> bruno.answerOnServer(host.service.getCurrentUser().getPhone(), title) == status);
        host.waitForSyncs();
    }

    /**
     * Returns the class of the activity the timeline started last, read from the queued intent's
     * component; if nothing was started the intent is null and the call fails with a
     * NullPointerException.
     */
    private Class<?> opened() throws Exception {
        Intent next = shadowOf(home).getNextStartedActivity();
        return Class.forName(next.getComponent().getClassName());
    }

    @Test
    public void swipeActionsAndTaps() throws Exception {
        row("Dinner at Bruno's").joinLayout.performClick();
        answerReachesServer(1, "Dinner at Bruno's");
        row("Dinner at Bruno's").declineLayout.performClick();
        answerReachesServer(2, "Dinner at Bruno's");
        row("Dinner at Bruno's").maybeLayout.performClick();
        answerReachesServer(3, "Dinner at Bruno's");

        row("Football").blockedLayout.performClick();
        // Blocking asks for confirmation first; after the positive button and idling, the
        // organizer is the first blocked user.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals("+393337654321", host.service.getBlockedUsers().get(0).getPhone());
        // A second tap on the same action unblocks with no dialog, emptying the list at once.
        row("Football").blockedLayout.performClick();
        assertEquals(0, host.service.getBlockedUsers().size());
        // blocking and unblocking each run a complete sync, which reloads the rows
        host.waitForSyncs();

        row("Football").inviteLayout.performClick();
        assertEquals(GuestsActivity.class, opened());
        row("Football").chatLayout.performClick();
        assertEquals(ChatActivity.class, opened());
        Thread.sleep(600); // the card drops a tap within 500 ms of its row holder's creation
        row("Football").cardView.performClick();
        assertEquals(EventDetailActivity.class, opened());

        // row(null) finds the first day whose first entry has a null title; its card must start
        // NewEventActivity with that day's date, formatted as yyyy-MM-dd HH:mm:ss, in the
        // dateEventNew extra.
        TimelineViewHolder empty = row(null);
        empty.noEventsCard.performClick();
        Intent newEvent = shadowOf(home).getNextStartedActivity();
        assertEquals(NewEventActivity.class.getName(), newEvent.getComponent().getClassName());
        Date emptyDay = home.eventsList.get(empty.getAdapterPosition()).getDate();
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(emptyDay), newEvent.getStringExtra("dateEventNew"));
    }
}
