/*
 * Feeds GCM-style data messages to PushNotificationService in an AppHost where Anna is registered,
 * and reads what gets posted through Robolectric's shadow NotificationManager. push() builds the
 * message intent, starts the service with it, and then has the host deliver the pending service
 * starts, which is how the push reaches ServiceMain. One test follows a visible chat push from its
 * notification's content intent through the timeline to ChatActivity. The other checks that a push
 * without the visible flag posts nothing.
 */
package com.fenbevan.getapp.backend;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.fenbevan.getapp.AppHost;
import com.fenbevan.getapp.OtherUser;
import com.fenbevan.getapp.ui.event.ChatActivity;
import com.fenbevan.getapp.ui.timeline.HomeTimeline;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A push reaches ServiceMain through PushNotificationService; its notification opens the event's chat. */
@RunWith(RobolectricTestRunner.class)
public class PushJobTest {
    private AppHost host;
    private ShadowNotificationManager notifications;

    @Before
    public void start() throws Exception {
        host = new AppHost();
        host.register("Anna", "3331234567");
        // The registration's syncs are waited out first, so their work does not overlap the pushes
        // under test.
        host.waitForSyncs();
        notifications = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void stop() {
        host.stop();
    }

    /** A GCM data message (all values strings) as GcmReceiver hands it to the app's listener service. */
    private void push(String... keysAndValues) {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
        message.putExtra("from", "sender");
        // Keys and values alternate, so an odd count would read past the end of the array.
        for (int i = 0; i < keysAndValues.length; i += 2) message.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        // The service is created with the message and given one start command with start id 1.
        Robolectric.buildService(PushNotificationService.class, message).create().startCommand(0, 1);
        host.deliverServiceStarts();
    }

    @Test
    public void aChatPushOpensTheChat() throws Exception {
        OtherUser bruno = new OtherUser(host, "Bruno", "3339876543");
        String id = bruno.createEvent("Dinner", host.service.getCurrentUser().getPhone());
        // The event id is the one Bruno just created, so the notification's intent can lead to a
        // chat that exists.
        push("visible", "true", "notify_title", "Dinner", "notify_body", "Bruno: hi", "event_id", id, "reason", "3");
        AppHost.waitFor(() -> notifications.size() == 1);
        host.waitForSyncs();
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("Bruno: hi", shadowOf(shown).getContentText().toString());
        // The saved intent inside the notification's PendingIntent is what a tap would start.
        // Launching HomeTimeline with it and following two started screens ends in the chat.
        Activity timeline = host.launch(HomeTimeline.class, shadowOf(shown.contentIntent).getSavedIntent());
        assertEquals(ChatActivity.class, host.follow(host.follow(timeline)).getClass());
    }

    @Test
    public void aPushNotMarkedVisibleOnlySyncs() throws Exception {
        push("notify_title", "Dinner", "notify_body", "Bruno changed the event", "event_id", "1", "reason", "1");
        host.waitForSyncs();
        // Without visible set to true, the push leads only to a sync, so no notification exists
        // once the syncs end.
        assertEquals(0, notifications.size());
    }
}
