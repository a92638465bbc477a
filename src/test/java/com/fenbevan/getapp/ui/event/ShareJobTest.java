/*
 * Robolectric tests of FileSharingActivity receiving ACTION_SEND from another app. It lists
 * events, and picking one opens that event's chat with the shared item. share() sends a stream
 * Uri, and note() writes a text file under external storage to serve as one. The tests check the
 * chat screen that opens, that the event list reaches back to an old event, and that the item
 * arrives in the chat as bruno sees it on the server.
 */
package com.fenbevan.getapp.ui.event;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.fenbevan.getapp.R;
import com.fenbevan.getapp.models.Event;
import com.fenbevan.getapp.models.EventHome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static com.fenbevan.getapp.TimelineUser.DAY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Another app shares into the app, which lists the events and sends the item into the chosen chat. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobTest extends ChatScene {

    Activity share(Uri item, String type) {
        Intent send = new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, item);
        // Setting the class makes the intent explicit, so host.launch starts FileSharingActivity
        // with it as though another app had shared.
        return host.launch(FileSharingActivity.class, send.setClass(host.app, FileSharingActivity.class));
    }

    /** A note saved on the phone, shared as a file. */
    static Uri note() throws Exception {
        File note = new File(Environment.getExternalStorageDirectory(), "Download/notes.txt");
        // The Download folder is created first so that Files.write can create the file.
        note.getParentFile().mkdirs();
        Files.write(note.toPath(), "Bring drinks".getBytes());
        return Uri.fromFile(note);
    }

    @Test
    public void aGalleryPictureGoesIntoTheChosenChat() throws Exception {
        PhoneMedia.install();
        // The photo is a content Uri served by PhoneMedia, which is installed just before.
        Uri photo = PhoneMedia.addPhoto(host.app, "IMG_2.jpg");
        timeline();
        Activity share = share(photo, "image/jpeg");
        assertEquals(ChatActivity.class, open(share, R.id.getapp_cardview, "Picnic").getClass());
        // The shared JPEG should reach the chat as image/png, so the test waits until bruno's
        // chats mention that type.
        await(() -> bruno.chats(eventId).toString().contains("image/png"));
    }

    @Test
    public void theListReachesAMonthBeforeThePastEventsSetting() throws Exception {
        timeline();
        Event old = new Event();
        old.setTitle("Old party");
        old.setCreator(host.service.getCurrentUser().getPhone());
        // The event is 55 days old, and the share list is still expected to include it.
        old.setEventDate(System.currentTimeMillis() - 55 * DAY);
        old.setDurationMinutes(60);
        host.service.saveEvent(old, true, null, null);
        // The home list is reloaded on each check, until the saved old event shows up in it.
        await(() -> {
            host.service.getHomeList().reLoad();
            for (EventHome e : host.service.getHomeList()) if ("Old party".equals(e.getTitle())) return true;
            return false;
        });
        Activity share = share(note(), "text/plain");
        // Waiting for Picnic first ensures the list has loaded before the test asserts on Old
        // party.
        await(() -> shows(share.getWindow().getDecorView(), "Picnic"));
        assertTrue(shows(share.getWindow().getDecorView(), "Old party"));
    }

    @Test
    public void anEventOpenedAgainGetsItsChatWithoutTheShare() throws Exception {
        timeline();
        Activity share = share(note(), "text/plain");
        // Picnic is opened twice from the same share screen, and the second open must still reach
        // ChatActivity.
        open(share, R.id.getapp_cardview, "Picnic");
        assertEquals(ChatActivity.class, open(share, R.id.getapp_cardview, "Picnic").getClass());
    }

    @Test
    public void aSharedTextOpensTheChosenChat() throws Exception {
        timeline();
        // The share carries plain text in EXTRA_TEXT instead of a stream Uri. The chat that opens
        // must not be finishing.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Bring drinks");
        Activity share = host.launch(FileSharingActivity.class, send.setClass(host.app, FileSharingActivity.class));
        Activity chat = open(share, R.id.getapp_cardview, "Picnic");
        assertEquals(ChatActivity.class, chat.getClass());
        assertFalse(chat.isFinishing());
    }
}
