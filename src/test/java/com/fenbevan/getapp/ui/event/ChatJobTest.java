/*
 * In the ChatScene setting, Bruno writes first and the badge on the Picnic page of the timeline
 * header appears. The chat is then opened from that page's chat button. Anna's message, with an
 * emoji added from the extra panel, must reach Bruno's server copy, and Bruno's reply must show in
 * the list. The stored event's new-chat count must then be zero.
 */
package com.fenbevan.getapp.ui.event;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.fenbevan.getapp.R;
import com.fenbevan.getapp.backend.CalendarConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Chat with another user of the server, opened from the timeline's header. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobTest extends ChatScene {

    @Test
    public void messagesGoBothWaysAndReadingClearsTheBadge() throws Exception {
        bruno.say(eventId, "Hello Anna");
        Activity timeline = timeline();
        View header = timeline.findViewById(R.id.evedence_viewpager);
        // find picks the badge in the smallest subtree that also shows Picnic, so it belongs to
        // that event's page.
        await(() -> find(header, R.id.badge_notification, "Picnic").isShown());
        find(header, R.id.chat_button, "Picnic").performClick();
        Activity chat = follow(timeline);
        View list = chat.findViewById(R.id.chat_message_list);
        await(() -> shows(list, "Hello Anna"));
        EditText input = (EditText) chat.findViewById(R.id.chat_message);
        input.setText("Ciao ");
        chat.findViewById(R.id.emoji).performClick();
        View panel = chat.findViewById(R.id.ExtraPanel);
        await(panel::isShown);
        GridView emoji = (GridView) find(panel, GridView.class);
        // Clicking the grid's first cell adds an emoji. The test checks only that the text grew,
        // not which character was added.
        emoji.performItemClick(emoji.getChildAt(0), 0, 0);
        String message = input.getText().toString();
        assertTrue(message, message.length() > "Ciao ".length());
        chat.findViewById(R.id.chat_send).performClick();
        // The whole typed text, emoji included, must appear in the chats Bruno reads back from the
        // server.
        await(() -> bruno.chats(eventId).toString().contains(message));
        bruno.say(eventId, "See you");
        await(() -> shows(list, "See you"));
        // The reply arrived while the chat was open, and the stored count is still zero, which
        // shows that reading clears it.
        assertEquals(0, host.service.loadEvent(eventId, CalendarConstants.Scope.GLOBAL).getNewChat());
    }
}
