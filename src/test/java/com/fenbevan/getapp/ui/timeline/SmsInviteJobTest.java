/*
 * Checks the offer to text invitees who don't use the app. Three device contacts are inserted, a
 * user registers and the timeline opens, and creating an event with contacts as guests must raise
 * the SMS dialog once for the numbers not yet offered. smsOffer finds that dialog by its title;
 * assertNotOfferedAgain runs two quick syncs and expects no offer after either, so both answers,
 * send and don't send, must be remembered.
 */
package com.fenbevan.getapp.ui.timeline;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.fenbevan.getapp.AppHost;
import com.fenbevan.getapp.R;
import com.fenbevan.getapp.backend.CalendarConstants;
import com.fenbevan.getapp.ui.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** After a sync, the timeline offers an SMS to the invitees who don't use the app. */
@RunWith(RobolectricTestRunner.class)
public class SmsInviteJobTest {
    private AppHost host;

    @Before
    public void start() throws Exception {
        host = new AppHost();
    }

    @After
    public void stop() {
        host.stop();
    }

    /** The SMS offer on show, or null. */
    private AlertDialog smsOffer() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Only a showing dialog whose title equals dialog_sms_title counts, so any other alert
        // dialog, or an offer already dismissed, reads as null.
        return d != null && d.isShowing() && host.app.getString(R.string.dialog_sms_title).equals(shadowOf(d).getTitle().toString()) ? d : null;
    }

    /** The next syncs offer no SMS again. */
    private void assertNotOfferedAgain() throws Exception {
        for (int i = 0; i < 2; i++) {
            host.service.requestSync(CalendarConstants.ReminderLevel.QUICK);
            host.waitForSyncs();
            assertNull(smsOffer());
        }
    }

    @Test
    public void invitingNonUsersOffersOneSmsToThem() throws Exception {
        for (String number : new String[]{"333 000 0001", "333 000 0002", "333 000 0003"}) {
            ContentValues contact = new ContentValues();
            contact.put(Phone.CONTACT_ID, number.hashCode());
            contact.put(Phone.DISPLAY_NAME, "Guest " + number);
            contact.put(Phone.NUMBER, number);
            host.app.getContentResolver().insert(Phone.CONTENT_URI, contact);
        }
        host.register("Anna", "3331234567");
        HomeTimeline timeline = (HomeTimeline) host.follow(host.launch(HomeActivity.class));
        // Waits until the service has read all three contacts, then for the syncs started by the
        // launch.
        AppHost.waitFor(() -> host.service.getContacts() != null && host.service.getContacts().size() == 3);
        host.waitForSyncs();
        // Two of the three contacts are invited; the SMS intent must address both after an smsto:
        // scheme, in international form and joined by a semicolon, with a body naming the user and
        // quoting the event's title.
        host.createEvent("Picnic", host.service.getContacts().get(0).getPhone(), host.service.getContacts().get(1).getPhone());
        AppHost.waitFor(() -> smsOffer() != null);
        smsOffer().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        Intent sms = shadowOf(timeline).getNextStartedActivity();
        assertEquals("smsto:+393330000001;+393330000002", sms.getDataString());
        assertEquals("Anna invites you to \"Picnic\"", sms.getStringExtra("sms_body"));
        assertNotOfferedAgain();
        // a number invited afterwards is offered, and "Don't send" lasts too
        host.createEvent("Dinner", host.service.getContacts().get(2).getPhone());
        AppHost.waitFor(() -> smsOffer() != null);
        assertEquals(host.app.getString(R.string.dialog_sms_message1) + " 1 " + host.app.getString(R.string.dialog_sms_message2), shadowOf(smsOffer()).getMessage().toString());
        smsOffer().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNotOfferedAgain();
    }
}
