package com.fenbevan.getapp;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.fenbevan.getapp.backend.BusProvider;
import com.fenbevan.getapp.models.CallbackEvent;
import com.fenbevan.getapp.models.Event;
import com.fenbevan.getapp.models.Invite;
import com.squareup.otto.Subscribe;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.ApiServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric as Android would: the server stand-in on the port that base_url
 * names, the device's calendar and contacts providers, ServiceMain created and started once and handed to every bindService, and each screen
 * launched from the intent the previous one started.
 */
public final class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final ApiServer server;
    public final ServiceMain service;
    private final ServiceController<ServiceMain> serviceController;
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private int syncsEnded;

    public AppHost() throws Exception {
        server = ApiServer.start(Uri.parse(app.getString(R.string.base_url)).getPort());
        DeviceContent.install();
        BusProvider.getBus().register(this);
        serviceController = Robolectric.buildService(ServiceMain.class, new Intent(app, ServiceMain.class));
        service = serviceController.create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ServiceMain.class), service.onBind(null));
        // as on a device, unbindService is not followed by onServiceDisconnected
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /** Destroys the screens and the service, so nothing stays registered on the shared bus. */
    public void stop() {
        BusProvider.getBus().unregister(this);
        for (ActivityController<?> screen : screens) {
            // each step on its own, so a screen that refuses one is still destroyed
            try {
                screen.pause();
            } catch (RuntimeException alreadyPaused) {
            }
            try {
                screen.stop();
            } catch (RuntimeException alreadyStopped) {
            }
            try {
                screen.destroy();
            } catch (RuntimeException alreadyGone) {
            }
        }
        try {
            serviceController.destroy();
        } catch (RuntimeException lateSync) {
            // a sync that ends after onDestroy finds the database closed
        } finally {
            server.stop();
        }
    }

    public <T extends Activity> T launch(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        idle();
        return controller.get();
    }

    public <T extends Activity> T launch(Class<T> screen) {
        return launch(screen, new Intent(app, screen));
    }

    /** Leaves a screen for another: paused and stopped; restart().resume() brings it back. */
    public ActivityController<?> leave(Activity screen) {
        for (ActivityController<?> controller : screens) {
            if (controller.get() == screen) {
                controller.pause().stop();
                idle();
                return controller;
            }
        }
        throw new IllegalArgumentException("not launched here: " + screen);
    }

    /** The host's permission dialog, which the splash screen starts over itself and which is no screen of the app. */
    public static final String PERMISSION_REQUEST = "android.content.pm.action.REQUEST_PERMISSIONS";

    /** Launches the screen that the given one started last, waiting for it to be started. */
    public Activity follow(final Activity from) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                do {
                    next[0] = shadowOf(from).getNextStartedActivity();
                } while (next[0] != null && PERMISSION_REQUEST.equals(next[0].getAction()));
                return next[0] != null;
            }
        });
        assertNotNull(next[0].getComponent());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next[0].getComponent().getClassName());
        return launch(screen, next[0]);
    }

    /** Hands each intent the app started ServiceMain with to the running service, as Android would. */
    public void deliverServiceStarts() {
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(ServiceMain.class.getName())) {
                service.onStartCommand(started, 0, 2);
            }
        }
    }

    /** The app user makes an event a day from now with guests, as the new-event and guests screens save it. */
    public Event createEvent(String title, String... guests) {
        Event event = new Event();
        event.setTitle(title);
        event.setCreator(service.getCurrentUser().getPhone());
        event.setEventDate(System.currentTimeMillis() + TimelineUser.DAY);
        event.setDurationMinutes(60);
        ArrayList<Invite> invites = new ArrayList<>();
        for (String guest : guests) {
            Invite invite = new Invite();
            invite.setSender(service.getCurrentUser().getPhone());
            invite.setReceiver(guest);
            invites.add(invite);
        }
        service.saveEvent(event, true, null, invites);
        return event;
    }

    /** Counts the ends of syncs (SYNC_COMPLETED on the bus). */
    @Subscribe
    public void onSyncCompleted(CallbackEvent event) {
        if (event.getRequestType() == CallbackEvent.RequestTypes.SYNC_COMPLETED) syncsEnded++;
    }

    /** Waits until a sync has run and every sync started (SyncHelper logs each start) has ended. */
    public void waitForSyncs() throws Exception {
        waitFor(() -> {
            int started = 0;
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SYNC")) {
                if (item.msg.startsWith("Started sync") && item.msg.endsWith(" 2")) started++;
            }
            return started > 0 && started == syncsEnded;
        });
    }

    /**
     * Runs the main looper until the condition holds, for up to 30 s; background tasks and the server
     * run meanwhile. Counted in real sleeps: the sandbox's clock stands still while the looper idles.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1500; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not reached in time");
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Registers and confirms a user through the app's own calls, typing the code the server sent. */
    public void register(String name, String phone) throws Exception {
        service.registerUser(name, phone, "+39");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.smsCode(phone) != null;
            }
        });
        service.setAuthToken(server.smsCode(phone));
        service.confirmRegistration();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return service.isUserConfirmed();
            }
        });
    }
}
