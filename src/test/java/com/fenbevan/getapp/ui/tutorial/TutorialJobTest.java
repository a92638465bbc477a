/*
 * Walks a new install through its first start: launching HomeActivity shows the terms screen,
 * whose terms link opens a dialog with the terms text, and accepting leads to the four-page
 * tutorial and then to registration. A later launch of HomeActivity goes straight to registration,
 * and a registered user who leaves the tutorial lands on the timeline. Each test gets a fresh
 * AppHost, and skip presses the tutorial's toolbar action by calling onOptionsItemSelected
 * directly.
 */
package com.fenbevan.getapp.ui.tutorial;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.fenbevan.getapp.AppHost;
import com.fenbevan.getapp.R;
import com.fenbevan.getapp.ui.HomeActivity;
import com.fenbevan.getapp.ui.registration.RegistrationActivity;
import com.fenbevan.getapp.ui.timeline.HomeTimeline;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A new user's terms, then the tutorial, then registration; the next start skips both. */
@RunWith(RobolectricTestRunner.class)
public class TutorialJobTest {
    private AppHost host;

    @Before
    public void start() throws Exception {
        host = new AppHost();
    }

    @After
    public void stop() {
        host.stop();
    }

    /** Taps the tutorial's menu item as the toolbar shows it. */
    private static void skip(Tutorial tutorial) {
        Toolbar toolbar = (Toolbar) tutorial.findViewById(R.id.toolbar);
        // The item is taken by index 0, so another item placed before it would change what this
        // taps.
        tutorial.onOptionsItemSelected(toolbar.getMenu().getItem(0));
    }

    @Test
    public void termsThenTutorialThenRegistration() throws Exception {
        Activity terms = host.follow(host.launch(HomeActivity.class));
        assertEquals(TermsDisclosureActivity.class, terms.getClass());
        terms.findViewById(R.id.terms).performClick();
        // The dialog can appear after posted work, so the test polls until one exists.
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null;
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.dialog_text)).getText().toString().contains("Terms of use"));
        dialog.dismiss();
        terms.findViewById(R.id.accept_terms).performClick();

        Tutorial tutorial = (Tutorial) host.follow(terms);
        ViewPager pager = (ViewPager) tutorial.findViewById(R.id.tutorial_pager);
        assertEquals(4, pager.getAdapter().getCount());
        int[] images = {R.id.image_tutorial_one, R.id.image_tutorial_two, R.id.image_tutorial_three, R.id.image_tutorial_four};
        // Each page is set without smooth scrolling and the looper idled, then that page's own
        // image must be shown, which checks that the pages follow the order of the images array.
        for (int page = 0; page < 4; page++) {
            pager.setCurrentItem(page, false);
            AppHost.idle();
            assertTrue(pager.findViewById(images[page]).isShown());
        }
        skip(tutorial);
        assertEquals(RegistrationActivity.class, host.follow(tutorial).getClass());

        // A second launch skips the terms and the tutorial and, with no one registered yet, goes
        // straight to registration.
        assertEquals(RegistrationActivity.class, host.follow(host.launch(HomeActivity.class)).getClass());
    }

    @Test
    public void confirmedUserGoesFromTheTutorialToTheTimeline() throws Exception {
        host.register("Anna", "3331234567");
        Tutorial tutorial = host.launch(Tutorial.class);
        skip(tutorial);
        assertEquals(HomeTimeline.class, host.follow(tutorial).getClass());
        // Waits for the syncs the timeline starts, so they finish before stop shuts the host down.
        host.waitForSyncs();
    }
}
