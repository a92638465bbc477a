package com.fenbevan.getapp.ui.event;

import android.app.Activity;
import android.widget.EditText;

import com.fenbevan.getapp.AppHost;
import com.fenbevan.getapp.OtherUser;
import com.fenbevan.getapp.R;
import com.fenbevan.getapp.ui.HomeActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J13: an event chosen on the timeline opens filled in the edit form; the change is saved and synced. */
@RunWith(RobolectricTestRunner.class)
public class EditEventJobTest {
    private AppHost host;

    @Before
    public void start() throws Exception {
        host = new AppHost();
    }

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void anEditReachesTheGuest() throws Exception {
        final OtherUser bruno = Fixtures.contact(host, "Bruno", "3339876543");
        host.register("Anna", "3331234567");
        Fixtures.createEvent(host, "Pizza", bruno);
        long date = Fixtures.events(bruno).get(0).getAsJsonObject().get("date").getAsLong();
        Activity timeline = host.follow(host.launch(HomeActivity.class));
        Fixtures.row(timeline, "Pizza").cardView.performClick();
        Activity detail = host.follow(timeline);
        shadowOf(detail).clickMenuItem(R.id.action_edit);
        EventEditActivity edit = (EventEditActivity) host.follow(detail);
        EditText title = (EditText) edit.findViewById(R.id.event_title);
        assertEquals("Pizza", title.getText().toString());
        title.setText("Pizza e birra");
        edit.findViewById(R.id.button_salva).performClick();
        AppHost.waitFor(() -> Fixtures.events(bruno).get(0).getAsJsonObject().get("title").getAsString().equals("Pizza e birra"));
        JsonObject event = Fixtures.events(bruno).get(0).getAsJsonObject();
        // the form keeps the date and time to the minute
        assertEquals(date / 60, event.get("date").getAsLong() / 60);
        assertEquals(60, event.get("durationMinutes").getAsInt() - 1);
    }
}
