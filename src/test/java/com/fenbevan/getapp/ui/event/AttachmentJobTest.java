/*
 * Runs in the ChatScene setting, with DeviceRecorder standing in for MediaRecorder. It checks what
 * the chat uploads for each kind of attachment by reading Bruno's copy of the chat from the
 * server. capture() answers the chat's camera requests: it writes the test's bytes to the file
 * named in the request and returns RESULT_OK. touch() presses and releases the microphone view to
 * record voice notes. await lets the main looper's clock run, so recording timers and posted work
 * advance while the test waits. The fetched uploads are then checked: a photo scaled down, the
 * clip's bytes unchanged, and the 1024 bytes that DeviceRecorder writes on stop.
 */
package com.fenbevan.getapp.ui.event;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.fenbevan.getapp.R;
import com.fenbevan.getapp.backend.CalendarConstants;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pictures, clips and voice notes sent in the event's chat reach the other user. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceRecorder.class)
public class AttachmentJobTest extends ChatScene {

    /** The chat Bruno reads with an attachment of the given kind, or null. */
    JsonObject attachment(String kind) throws Exception {
        // Returns the first chat whose MIME type starts with the kind, so image matches
        // image/jpeg. Chats without that field give null from get and are skipped.
        for (JsonElement c : bruno.chats(eventId).getAsJsonArray()) {
            JsonElement type = c.getAsJsonObject().get("attachmentMimeType");
            if (type != null && type.getAsString().startsWith(kind)) return c.getAsJsonObject();
        }
        return null;
    }

    /** The camera app answers the chat's capture request, leaving the bytes in the file it was given. */
    static void capture(Activity chat, String action, byte[] data) throws Exception {
        ShadowActivity.IntentForResult shot;
        // Requests with another action, such as earlier captures, are passed over until one with
        // the wanted action is found.
        do {
            shot = shadowOf(chat).getNextStartedActivityForResult();
        } while (!action.equals(shot.intent.getAction()));
        Uri out = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The file is looked up by the output URI's last path segment in the app's external
        // Pictures folder, where the chat's capture file is expected.
        File file = new File(chat.getExternalFilesDir(Environment.DIRECTORY_PICTURES), out.getLastPathSegment());
        Files.write(file.toPath(), data);
        // what the host's media extractor reads from a clip: one video track
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), MediaFormat.createVideoFormat("video/avc", 320, 240), data);
        // The result carries no data intent. The chat must read the file it named in EXTRA_OUTPUT,
        // as it would with a real camera.
        shadowOf(chat).receiveResult(shot.intent, Activity.RESULT_OK, null);
    }

    static void touch(View v, int action) {
        // Each call sends one event at 0,0 with no meta state. Down and up are separate calls, so
        // time can pass between them.
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 0, 0, 0));
    }

    @Test
    public void photoClipAndVoiceNoteReachTheOtherUser() throws Exception {
        ComponentName camera = new ComponentName("com.example.camera", "Camera");
        // Registering one activity with a default-category filter for both capture actions lets
        // the chat's capture intents resolve, so the chat can start them.
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(camera);
        for (String action : new String[]{MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE}) {
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(camera, filter);
        }
        ChatActivity chat = openChat();
        attach(chat, R.id.phone_camera);
        // a landscape photo larger than the chat's 800 x 800 limits
        ByteArrayOutputStream shot = new ByteArrayOutputStream();
        // Fitting 1600 x 1200 into 800 x 800 halves both sides, since width is the larger, which
        // gives the 800 x 600 asserted below.
        Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, shot);
        capture(chat, MediaStore.ACTION_IMAGE_CAPTURE, shot.toByteArray());
        await(() -> attachment("image") != null);
        attach(chat, R.id.phone_video);
        // The clip is 2048 zero bytes; reading back the same length shows the video is sent as
        // captured.
        capture(chat, MediaStore.ACTION_VIDEO_CAPTURE, new byte[2048]);
        await(() -> attachment("video") != null);
        View mic = chat.findViewById(R.id.audio_chat);
        TextView time = (TextView) chat.findViewById(R.id.recording_time_text);
        touch(mic, MotionEvent.ACTION_DOWN);
        // a take under two seconds is dropped
        await(() -> !time.getText().toString().matches("00:0[01]"));
        touch(mic, MotionEvent.ACTION_UP);
        await(() -> attachment("audio") != null);
        // Peer.fetch downloads the upload by its URL, so the checks see the bytes Bruno would
        // receive.
        byte[] photo = Peer.fetch(attachment("image").get("attachmentUrl").getAsString());
        Bitmap sent = BitmapFactory.decodeByteArray(photo, 0, photo.length);
        assertEquals("800x600", sent.getWidth() + "x" + sent.getHeight());
        assertEquals(2048, Peer.fetch(attachment("video").get("attachmentUrl").getAsString()).length);
        // 1024 is the size DeviceRecorder writes to the output file when the recorder is stopped.
        assertEquals(1024, Peer.fetch(attachment("audio").get("attachmentUrl").getAsString()).length);
    }

    @Test
    public void anUnsentMessageCanBeDeleted() throws Exception {
        ChatActivity chat = openChat();
        View list = chat.findViewById(R.id.chat_message_list);
        // With the server stopped, the send cannot complete and the message stays unsent.
        host.server.stop();
        ((TextView) chat.findViewById(R.id.chat_message)).setText("Lost");
        chat.findViewById(R.id.chat_send).performClick();
        // Waits until the row showing Lost has its myclock view shown, the mark this test takes
        // for an unsent message, before tapping that row's delete control.
        await(() -> find(list, R.id.myclock, "Lost") != null && find(list, R.id.myclock, "Lost").isShown());
        find(list, R.id.delete_layout, "Lost").performClick();
        await(() -> !shows(list, "Lost"));
        // The message must be gone from the stored event's chats, not only from the list.
        assertTrue(host.service.getChats(host.service.loadEvent(eventId, CalendarConstants.Scope.GLOBAL)).isEmpty());
    }

    @Test
    public void aVoiceNoteWithoutItsFolderRecordsNothing() throws Exception {
        ChatActivity chat = openChat();
        // File.delete removes only an empty directory. Once the Audio folder is gone,
        // DeviceRecorder's prepare throws IOException for the note's output path.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "FenbeVan/Audio").delete());
        View mic = chat.findViewById(R.id.audio_chat);
        touch(mic, MotionEvent.ACTION_DOWN);
        // A press released at once, with a second idled afterwards, must store no chat.
        touch(mic, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(host.service.getChats(host.service.loadEvent(eventId, CalendarConstants.Scope.GLOBAL)).isEmpty());
        // nor does a take held past two seconds
        TextView time = (TextView) chat.findViewById(R.id.recording_time_text);
        touch(mic, MotionEvent.ACTION_DOWN);
        // The timer has passed 00:01, so the take is long enough, but prepare failed, so nothing
        // is stored.
        await(() -> !time.getText().toString().matches("00:0[01]"));
        touch(mic, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(host.service.getChats(host.service.loadEvent(eventId, CalendarConstants.Scope.GLOBAL)).isEmpty());
    }
}
