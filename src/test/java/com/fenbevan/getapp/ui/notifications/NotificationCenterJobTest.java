/*
 * Robolectric test of the notification centre. The user answers an invitation and another timeline
 * user writes in that event's chat. The centre, opened from the timeline's menu, is then checked
 * for its three rows, the mark-all-read action, where each row leads, and how rows group under day
 * headers. The row helper matches a notification by its event's title in the local store and by
 * whether it carries a chat id. It returns the view holder at that adapter position.
 */
package com.fenbevan.getapp.ui.notifications;

import android.content.Intent;
import android.graphics.Color;

import com.fenbevan.getapp.AppHost;
import com.fenbevan.getapp.R;
import com.fenbevan.getapp.TimelineUser;
import com.fenbevan.getapp.backend.CalendarConstants;
import com.fenbevan.getapp.models.Notification;
import com.fenbevan.getapp.ui.event.EventDetailActivity;
import com.fenbevan.getapp.ui.timeline.HomeTimeline;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The notification centre opened from the timeline's menu. */
@RunWith(RobolectricTestRunner.class)
public class NotificationCenterJobTest {
    private AppHost host;
    private TimelineUser bruno;

    @Before
    public void start() throws Exception {
        host = new AppHost();
        bruno = new TimelineUser(host);
    }

    @After
    public void stop() {
        host.stop();
    }

    /**
     * Returns the first match in list order, or null when no notification matches; the title plus
     * chat flag must therefore single out one row.
     */
    private NotificationViewHolder row(NotificationCenterActivity center, String title, boolean chat) {
        for (int i = 0; i < center.notifications.size(); i++) {
            Notification n = center.notifications.get(i);
            if (title.equals(host.service.loadEvent(n.getEventAppId(), CalendarConstants.Scope.LOCAL).getTitle())
                    && chat == (n.getChatAppId() != null)) {
                // findViewHolderForAdapterPosition gives null for a position that is not laid out,
                // so the row must be on screen.
                return (NotificationViewHolder) center.recyclerView.mRecyclerView.findViewHolderForAdapterPosition(i);
            }
        }
        return null;
    }

    @Test
    public void listsMarksReadAndOpensTheEventOrItsChat() throws Exception {
        HomeTimeline home = TimelineUser.openTimeline(host);
        // Anna joins the dinner, and Bruno writes in its chat.
        TimelineUser.answer(host, "Dinner at Bruno's", 1);
        // Waits until the other user, asking the server, sees this user's answer to the dinner as
        // 1.
        AppHost.waitFor(() -> bruno.answerOnServer(host.service.getCurrentUser().getPhone(), "Dinner at Bruno's") == 1);
        bruno.say("Dinner at Bruno's", "See you at eight");

        shadowOf(home).clickMenuItem(R.id.action_notifications);
        NotificationCenterActivity center = (NotificationCenterActivity) host.follow(home);
        // the two invitations, and the chat message once a sync has fetched it
        host.service.requestSync(CalendarConstants.ReminderLevel.QUICK);
        // Three rows are expected: the two invitations and the chat message.
        AppHost.waitFor(() -> center.adapter.getAdapterItemCount() == 3);
        // Rows 0 and 2 share a header id, which means they sit under the same day header.
        assertEquals(center.adapter.generateHeaderId(0), center.adapter.generateHeaderId(2));

        shadowOf(center).clickMenuItem(R.id.action_read);
        AppHost.idle();
        // every row is shown as read
        for (int i = 0; i < 3; i++) {
            NotificationViewHolder row = (NotificationViewHolder) center.recyclerView.mRecyclerView.findViewHolderForAdapterPosition(i);
            // A read row draws its description in this grey.
            assertEquals(Color.parseColor("#a0a5ab"), row.descriptionText.getCurrentTextColor());
        }

        // A plain notification for Football leads to the timeline, while the dinner's plain
        // notification opens its detail with is_chat false.
        row(center, "Football", false).container.performClick();
        assertEquals(HomeTimeline.class.getName(), shadowOf(center).getNextStartedActivity().getComponent().getClassName());
        row(center, "Dinner at Bruno's", false).container.performClick();
        Intent detail = shadowOf(center).getNextStartedActivity();
        assertEquals(EventDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertFalse(detail.getBooleanExtra("is_chat", false));
        row(center, "Dinner at Bruno's", true).container.performClick();
        // The dinner's chat notification opens the same detail screen with is_chat set to true.
        assertTrue(shadowOf(center).getNextStartedActivity().getBooleanExtra("is_chat", false));

        // Notifications of 11 February and of 1 December go under different day headers.
        center.notifications.get(0).setDate(new GregorianCalendar(2020, Calendar.FEBRUARY, 11, 12, 0).getTimeInMillis());
        center.notifications.get(1).setDate(new GregorianCalendar(2020, Calendar.DECEMBER, 1, 12, 0).getTimeInMillis());
        assertNotEquals(center.adapter.generateHeaderId(0), center.adapter.generateHeaderId(1));
    }
}
