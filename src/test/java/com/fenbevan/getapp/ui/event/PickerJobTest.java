/*
 * Robolectric tests that drive the chat's attach menu into each picture picker, then check what
 * the other user, bruno, sees on the server. The first test picks a stock picture from the app
 * gallery. The second test picks from the phone gallery, which is fed by PhoneMedia. sent() reads
 * the first chat that the server returns for the event, so each test first waits until exactly one
 * chat exists.
 */
package com.fenbevan.getapp.ui.event;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.widget.GridView;

import com.fenbevan.getapp.R;
import com.fenbevan.getapp.ui.event.gallery.GetAppGallery;
import com.fenbevan.getapp.ui.event.gallery.MyPhoneGalleryActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The pickers of the server's stock pictures and of the phone's pictures, used from the chat. */
@RunWith(RobolectricTestRunner.class)
public class PickerJobTest extends ChatScene {

    /**
     * This only means something once the await has seen exactly one chat.
     */
    JsonObject sent() throws Exception {
        return bruno.chats(eventId).getAsJsonArray().get(0).getAsJsonObject();
    }

    @Test
    public void theAppGalleryHandsTheChosenStockPictureToTheChat() throws Exception {
        ChatActivity chat = openChat();
        attach(chat, R.id.getapp_gallery);
        Activity gallery = follow(chat);
        assertEquals(GetAppGallery.class, gallery.getClass());
        GridView pictures = (GridView) gallery.findViewById(R.id.getapp_gallery);
        // The test waits until the grid shows all three stock pictures, since a click before that
        // would find no child.
        await(() -> pictures.getChildCount() == 3);
        // The second of the three is chosen, and the test expects it to be cover-2.png.
        pictures.getChildAt(1).performClick();
        await(() -> bruno.chats(eventId).getAsJsonArray().size() == 1);
        String url = sent().get("attachmentUrl").getAsString();
        assertTrue(url, url.endsWith("/gallery/cover-2.png"));
        // Fetching the URL shows that the server really serves the file, and decoding it gives its
        // width of 64.
        byte[] picture = Peer.fetch(url);
        assertEquals(64, BitmapFactory.decodeByteArray(picture, 0, picture.length).getWidth());
    }

    @Test
    public void thePhoneGalleryListsThePhonesPicturesForTheChat() throws Exception {
        // The provider is installed before the photos are added, so the two rows land in the table
        // the phone gallery reads.
        PhoneMedia.install();
        PhoneMedia.addPhoto(host.app, "IMG_1.jpg");
        PhoneMedia.addPhoto(host.app, "IMG_2.jpg");
        ChatActivity chat = openChat();
        attach(chat, R.id.phone_gallery);
        Activity phone = follow(chat);
        assertEquals(MyPhoneGalleryActivity.class, phone.getClass());
        GridView pictures = (GridView) phone.findViewById(R.id.imageGridView);
        await(() -> pictures.getChildCount() == 2);
        // performItemClick at position 0 goes through the grid's item-click listener, which a
        // plain view click would bypass.
        pictures.performItemClick(pictures.getChildAt(0), 0, 0);
        await(() -> bruno.chats(eventId).getAsJsonArray().size() == 1);
        // The photo was written as a JPEG, yet the test expects it to reach the chat as PNG with
        // addPhoto's width of 80.
        assertEquals("image/png", sent().get("attachmentMimeType").getAsString());
        byte[] picture = Peer.fetch(sent().get("attachmentUrl").getAsString());
        assertEquals(80, BitmapFactory.decodeByteArray(picture, 0, picture.length).getWidth());
    }
}
