package com.fenbevan.getapp.ui.event;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.fenbevan.getapp.AppHost;
import com.fenbevan.getapp.R;
import com.fenbevan.getapp.ui.HomeActivity;
import com.fenbevan.getapp.ui.timeline.HomeTimeline;

import org.junit.After;
import org.junit.Before;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's user (Anna) and a second user of the server (Bruno), who has made an event under way
 * and invited her; helpers to reach the event's chat from the timeline and to drive its screens.
 * Bitmaps are the host's real ones, so pictures are really decoded and compressed.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class ChatScene {
    protected AppHost host;
    protected Peer bruno;
    protected String eventId;

    @Before
    public void start() throws Exception {
        host = new AppHost();
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        host.register("Anna", "3331234567");
        bruno = new Peer(host, "Bruno", "3337654321");
        eventId = bruno.createEvent("Picnic", host.service.getCurrentUser().getPhone());
    }

    @After
    public void stop() {
        host.stop();
    }

    /** Opens the timeline from the start and waits for the event's page in the header. */
    protected Activity timeline() throws Exception {
        final Activity timeline = host.follow(host.launch(HomeActivity.class));
        await(() -> find(timeline.findViewById(R.id.evedence_viewpager), R.id.chat_button, "Picnic") != null);
        return timeline;
    }

    /** Opens the event's chat from the header's chat button. */
    protected ChatActivity openChat() throws Exception {
        Activity timeline = timeline();
        find(timeline.findViewById(R.id.evedence_viewpager), R.id.chat_button, "Picnic").performClick();
        return (ChatActivity) follow(timeline);
    }

    /**
     * The next screen started, or null; the timeline that the splash screen opens once for each
     * bind under the host is passed over.
     */
    private static Intent next(Activity from) {
        Intent next;
        do {
            next = shadowOf(from).getNextStartedActivity();
        } while (next != null && HomeTimeline.class.getName().equals(next.getComponent().getClassName()));
        return next;
    }

    @SuppressWarnings("unchecked")
    private Activity launch(Intent intent) throws Exception {
        return host.launch((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    /** Follows the screen the given one starts, letting posted delays pass meanwhile. */
    protected Activity follow(final Activity from) throws Exception {
        final Intent[] started = new Intent[1];
        await(() -> (started[0] = next(from)) != null);
        return launch(started[0]);
    }

    /** Taps the view until the screen starts another (cards take no tap in their first half second). */
    protected Activity open(final Activity screen, final int id, final String text) throws Exception {
        final Intent[] started = new Intent[1];
        await(() -> {
            View view = find(screen.getWindow().getDecorView(), id, text);
            if (view != null) view.performClick();
            return (started[0] = next(screen)) != null;
        });
        return launch(started[0]);
    }

    /** Waits for the screen to start an intent with the given action (others started meanwhile are passed over). */
    static Intent started(final Activity screen, final String action) throws Exception {
        final Intent[] found = new Intent[1];
        await(() -> {
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null && action.equals(next.getAction())) found[0] = next;
            return found[0] != null;
        });
        return found[0];
    }

    /** Taps the chat's attach button and the given item of the sheet it opens. */
    static void attach(Activity chat, int item) {
        chat.findViewById(R.id.attach_chat).performClick();
        AppHost.idle();
        GridView sheet = (GridView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridView.class);
        for (int i = 0; i < sheet.getAdapter().getCount(); i++) {
            if (((MenuItem) sheet.getAdapter().getItem(i)).getItemId() == item) sheet.performItemClick(null, i, i);
        }
        AppHost.idle();
    }

    /** Waits as AppHost.waitFor does, letting the main looper's clock run on meanwhile, so posted delays pass. */
    static void await(final Callable<Boolean> condition) throws Exception {
        AppHost.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.call();
        });
    }

    static View find(View root, Class<?> type) {
        if (type.isInstance(root)) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View v = find(((ViewGroup) root).getChildAt(i), type);
            if (v != null) return v;
        }
        return null;
    }

    /** The view with the given id in the smallest part of the tree that also shows the text. */
    static View find(View root, int id, String text) {
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), id, text);
                if (v != null) return v;
            }
            if (root.findViewById(id) != null && shows(root, text)) return root.findViewById(id);
        }
        return null;
    }

    static boolean shows(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }
}
