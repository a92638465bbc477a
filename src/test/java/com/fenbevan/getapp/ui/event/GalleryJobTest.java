/*
 * Robolectric tests of an event's gallery and its attachment viewers, built on ChatScene, whose
 * bruno posts files to eventId before the chat opens. picture makes a small encoded bitmap whose
 * byte count can be checked later. view scrolls the chat to a row, taps its attachment and follows
 * to the viewer. One test goes from the chat to the gallery, the full-screen pager and sharing,
 * then checks where the shared copy lives and that it is gone once the screen is destroyed. The
 * other opens an image, an audio file, a video and a PDF in turn.
 */
package com.fenbevan.getapp.ui.event;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenbevan.getapp.AppHost;
import com.fenbevan.getapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The event's gallery of photos and documents, and the full-screen viewers. */
@RunWith(RobolectricTestRunner.class)
public class GalleryJobTest extends ChatScene {

    static byte[] picture(Bitmap.CompressFormat format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Builds an 80x60 ARGB bitmap. Quality 90 matters only for lossy formats, because PNG
        // ignores it.
        Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(format, 90, out);
        return out.toByteArray();
    }

    @Test
    public void galleryFullScreenSwipeAndShare() throws Exception {
        byte[] photo = picture(Bitmap.CompressFormat.PNG);
        bruno.send(eventId, "beach.png", "image/png", photo);
        // The PDF body is only a header line, which is enough to appear as a document.
        bruno.send(eventId, "plan.pdf", "application/pdf", "%PDF-1.4".getBytes());
        ChatActivity chat = openChat();
        // Waits until the sender's name shows in the chat, so the attachments have arrived before
        // the gallery opens.
        await(() -> shows(chat.findViewById(R.id.chat_message_list), "Bruno"));
        chat.findViewById(R.id.goto_galery_button).performClick();
        Activity gallery = follow(chat);
        GridView photos = (GridView) gallery.findViewById(R.id.chat_photo_gallery);
        GridView documents = (GridView) gallery.findViewById(R.id.chat_documents_gallery);
        // the event's cover comes first
        await(() -> photos.getCount() == 2 && documents.getCount() == 1);
        // Child 1 is the photo that was sent, since the cover takes position 0.
        photos.getChildAt(1).findViewById(R.id.imageView).performClick();
        Activity full = follow(gallery);
        ViewPager pager = (ViewPager) full.findViewById(R.id.gallery_viewpager);
        // The pager opens at the index of the tapped photo.
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        // Swipes away and back, so sharing acts on the sent photo after the pager has paged.
        pager.setCurrentItem(1);
        full.findViewById(R.id.share_full_screen).performClick();
        Intent send = started(full, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared file is as long as the bytes sent, so it is a full copy of the photo.
        assertEquals(photo.length, new File(shared.getPath()).length());
        // the copy stays in the app's own folder, out of other apps' reach
        assertEquals(full.getExternalFilesDir(null), new File(shared.getPath()).getParentFile());
        // the copy made for sharing goes with the screen
        host.leave(full).destroy();
        assertFalse(new File(shared.getPath()).exists());
    }

    /** Taps the attachment of the chat's row at the given position and follows the viewer it opens. */
    Activity view(ChatActivity chat, int row) throws Exception {
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.chat_message_list);
        // The holder exists only once its row is laid out, so the list is scrolled and the looper
        // idled before lookup.
        list.scrollToPosition(row);
        AppHost.idle();
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.chat_image).performClick();
        return follow(chat);
    }

    @Test
    public void theViewerShowsEachKindOfAttachment() throws Exception {
        // Every media source reports a 4000 ms duration and no preparation delay, so the audio and
        // video players can prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        bruno.send(eventId, "beach.png", "image/png", picture(Bitmap.CompressFormat.PNG));
        bruno.send(eventId, "memo.m4a", "audio/mp4", new byte[1500]);
        // The media bytes are all zero. The shadow player supplies the media info, not the file
        // contents.
        bruno.send(eventId, "clip.mp4", "video/mp4", new byte[3000]);
        bruno.send(eventId, "plan.pdf", "application/pdf", "%PDF-1.4".getBytes());
        ChatActivity chat = openChat();
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.chat_message_list);
        // Four rows, which view then takes by position 0 to 3 in the order the files were sent.
        await(() -> list.getAdapter().getItemCount() == 4);
        Activity image = view(chat, 0);
        await(() -> ((ImageView) image.findViewById(R.id.full_screen_image)).getDrawable() != null);
        Activity audio = view(chat, 1);
        // The pause control only shows while playback runs.
        await(() -> audio.findViewById(R.id.pause) != null && audio.findViewById(R.id.pause).isShown());
        // closing the viewer stops the sound: the time left stands still
        TextView left = audio.findViewById(R.id.playback_time);
        host.leave(audio).destroy();
        String shown = left.getText().toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After two seconds of looper time the shown time is unchanged, so no playback tick ran
        // after the destroy.
        assertEquals(shown, left.getText().toString());
        Activity video = view(chat, 2);
        await(() -> video.findViewById(R.id.videoView).isShown());
        Activity document = view(chat, 3);
        // The PDF goes to a WebView, and the last URL it loaded names the file.
        assertTrue(shadowOf((WebView) document.findViewById(R.id.webView)).getLastLoadedUrl().endsWith("plan.pdf"));
    }
}
