package com.fenbevan.getapp;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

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

    public AppHost() throws Exception {
        server = ApiServer.start(Uri.parse(app.getString(R.string.base_url)).getPort());
        DeviceContent.install();
        serviceController = Robolectric.buildService(ServiceMain.class, new Intent(app, ServiceMain.class));
        service = serviceController.create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ServiceMain.class), service.onBind(null));
    }

    /** Destroys the screens and the service, so nothing stays registered on the shared bus. */
    public void stop() {
        for (ActivityController<?> screen : screens) {
            try {
                screen.pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
                // finished screens may refuse a second destroy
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

    /** Launches the screen that the given one started last, waiting for it to be started. */
    public Activity follow(final Activity from) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadowOf(from).getNextStartedActivity();
                return next[0] != null;
            }
        });
        assertNotNull(next[0].getComponent());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next[0].getComponent().getClassName());
        return launch(screen, next[0]);
    }

    /** Runs the main looper until the condition holds; background tasks and the server run meanwhile. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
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
