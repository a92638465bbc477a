/*
 * Launches the splash screen in a fresh AppHost and follows the screen it starts, checking the
 * route for three states: a first start, a finished tutorial, and a registered user.
 * routeFromStart also checks that the splash finishes itself. It keeps the splash in a field so
 * that the first test can read the permission request the splash made.
 */
package com.fenbevan.getapp.ui;

import android.Manifest;
import android.app.Activity;

import com.fenbevan.getapp.AppHost;
import com.fenbevan.getapp.ui.registration.RegistrationActivity;
import com.fenbevan.getapp.ui.timeline.HomeTimeline;
import com.fenbevan.getapp.ui.tutorial.TermsDisclosureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The splash screen binds ServiceMain and, after its delay, routes as the user's state says. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private AppHost host;
    private HomeActivity splash;

    @Before
    public void start() throws Exception {
        host = new AppHost();
    }

    @After
    public void stop() {
        host.stop();
    }

    private Class<?> routeFromStart() throws Exception {
        splash = host.launch(HomeActivity.class);
        Activity next = host.follow(splash);
        // This check runs after follow returns, so the delayed routing has already happened.
        assertTrue(splash.isFinishing());
        return next.getClass();
    }

    @Test
    public void firstStartAsksForThePermissionsNotHeldAndOpensTheTerms() throws Exception {
        // CAMERA is granted up front so the test can check that the request leaves it out while
        // asking for the others.
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(TermsDisclosureActivity.class, routeFromStart());
        List<String> asked = Arrays.asList(shadowOf(splash).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.contains(Manifest.permission.READ_CONTACTS));
        assertTrue(asked.contains(Manifest.permission.RECORD_AUDIO));
        assertFalse(asked.contains(Manifest.permission.CAMERA));
    }

    @Test
    public void afterTheTutorialRegistrationOpens() throws Exception {
        // commit writes synchronously, so tutorial_shown is false in the app's preferences before
        // the splash reads them.
        host.app.getSharedPreferences("com.fenbevan.getapp", 0).edit().putBoolean("tutorial_shown", false).commit();
        assertEquals(RegistrationActivity.class, routeFromStart());
    }

    @Test
    public void confirmedUserGoesToTheTimeline() throws Exception {
        // Registering first gives the confirmed state, which routes straight to the timeline.
        host.register("Anna", "3331234567");
        assertEquals(HomeTimeline.class, routeFromStart());
    }
}
