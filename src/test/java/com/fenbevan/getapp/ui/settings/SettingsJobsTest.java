/*
 * Robolectric tests of the screens reached from the timeline's navigation drawer: groups, blocked
 * contacts, notification switches, device calendar import and export, profile editing, account
 * deletion and the about page. start seeds two device contacts, registers a user, opens the
 * timeline and waits until the app holds both contacts, so every test begins from that state.
 * Drawer rows are picked by position. row forces a measure and layout before looking up any list
 * row, and tap sends a real down and up touch pair. Server-side effects are checked by polling the
 * host server's user record.
 */
package com.fenbevan.getapp.ui.settings;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.fenbevan.getapp.AppHost;
import com.fenbevan.getapp.R;
import com.fenbevan.getapp.backend.BusProvider;
import com.fenbevan.getapp.models.CallbackEvent;
import com.fenbevan.getapp.models.Event;
import com.fenbevan.getapp.models.Group;
import com.fenbevan.getapp.ui.HomeActivity;
import com.fenbevan.getapp.ui.profile.ChooseAvatarActivity;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.fenbevan.getapp.TimelineUser.DAY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screens from the timeline's drawer, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * The registered number with the +39 prefix; the server's user records are looked up by this
     * key.
     */
    private static final String ANNA = "+393331234567";
    private AppHost host;
    private Activity timeline;

    @Before
    public void start() throws Exception {
        host = new AppHost();
        contact(1, "Bea Rossi", "3330000001");
        contact(2, "Carlo Bianchi", "3330000002");
        host.register("Anna", "3331234567");
        // HomeActivity hands over to the timeline, which follow returns.
        timeline = host.follow(host.launch(HomeActivity.class));
        // Both seeded contacts must be loaded before any test taps them by position.
        AppHost.waitFor(() -> host.service.getContacts().size() == 2);
    }

    @After
    public void stop() {
        host.stop();
    }

    /**
     * A single Data row carries each contact's id, name, mobile number and phone type together.
     */
    private void contact(int id, String name, String phone) {
        ContentValues v = new ContentValues();
        v.put(ContactsContract.Data.CONTACT_ID, id);
        v.put(ContactsContract.Data.DISPLAY_NAME, name);
        v.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone);
        v.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        host.app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
    }

    /** Taps the drawer's row at the position and opens the screen it starts. */
    private Activity drawer(int position) throws Exception {
        // Positions used by the tests: 1 groups, 2 blocked contacts, 3 notifications, 4 calendars,
        // 6 about.
        RecyclerView rows = (RecyclerView) timeline.findViewById(R.id.navigation_drawer_recycle_items);
        row(rows, position).findViewById(R.id.item_menu_layout).performClick();
        return host.follow(timeline);
    }

    static View row(RecyclerView list, int position) {
        // A list that was never laid out has no bound rows, so it is measured to exactly 1080 by
        // 4000 and laid out first. Without this, the holder lookup gives null and the call fails.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Fills in a new group from the drawer's groups: name, members tapped, a picture from the app gallery. */
    private SettingsNewGroupActivity newGroup(String name, int... members) throws Exception {
        GroupsActivity groups = (GroupsActivity) drawer(1);
        groups.findViewById(R.id.group_add_button).performClick();
        SettingsNewGroupActivity edit = (SettingsNewGroupActivity) host.follow(groups);
        ((EditText) edit.findViewById(R.id.group_name_edit)).setText(name);
        // Members are positions in the contact list, and each one is tapped through touch events.
        for (int member : members) {
            tap((RecyclerView) edit.findViewById(R.id.list_contacts), member);
        }
        edit.findViewById(R.id.group_picture).performClick();
        ((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_gridview)).performItemClick(null, 0, 0);
        GridView gallery = (GridView) host.follow(edit).findViewById(R.id.getapp_gallery);
        gallery.getAdapter().getView(0, null, gallery).performClick();
        final ImageView picture = (ImageView) edit.findViewById(R.id.group_picture);
        // Waits until the loaded bitmap is in the view; getCurrent unwraps a layered or transition
        // drawable.
        AppHost.waitFor(() -> picture.getDrawable() != null && picture.getDrawable().getCurrent() instanceof GlideBitmapDrawable);
        // The editor is returned so a caller can tell whether saving was accepted by whether it is
        // finishing.
        edit.findViewById(R.id.group_save_button).performClick();
        return edit;
    }

    @Test
    public void groupIsCreatedEditedAndDeleted() throws Exception {
        assertTrue(newGroup("Friends", 0, 1).isFinishing());
        Group group = host.service.loadGroups().get(0);
        assertEquals("Friends", group.getName());
        assertEquals(2, group.getMembers().size());
        // The alpha byte is masked off, and the packed value may differ by up to 4, since the
        // longs are compared as doubles with a delta.
        assertEquals(0xFF8A65, group.getImage().getPixel(8, 8) & 0xFFFFFF, 4); // the gallery's first group picture

        // a new process starts with no positions remembered
        SettingsNewGroupActivity.selectedPositions.clear();
        GroupsActivity groups = (GroupsActivity) drawer(1);
        View row = row((RecyclerView) groups.findViewById(R.id.groupRecyclerView), 0);
        ((View) row.findViewById(R.id.group_name).getParent()).performClick();
        SettingsNewGroupActivity edit = (SettingsNewGroupActivity) host.follow(groups);
        ((EditText) edit.findViewById(R.id.group_name_edit)).setText("Old friends");
        // Tapping the second checked contact removes it, leaving Bea Rossi as the only member.
        tap((RecyclerView) edit.findViewById(R.id.list_checked_contacts), 1);
        edit.findViewById(R.id.group_save_button).performClick();
        group = host.service.loadGroups().get(0);
        assertEquals("Old friends", group.getName());
        assertEquals("Bea Rossi", group.getMembers().get(0).getFullName());
        assertEquals(1, group.getMembers().size());

        // The row view bound earlier is reused here to delete the group.
        row.findViewById(R.id.delete_group_action).performClick();
        assertTrue(host.service.loadGroups().isEmpty());
    }

    @Test
    public void groupWithATakenNameOrNoMembersIsRefused() throws Exception {
        newGroup("Friends", 0);
        // Names are compared without case, so FRIENDS clashes with the existing Friends and the
        // editor stays open.
        assertFalse(newGroup("FRIENDS", 1).isFinishing());
        assertEquals(host.app.getString(R.string.existent_group), ShadowToast.getTextOfLatestToast());
        // A group with a name but no members is refused with the mandatory-field toast.
        assertFalse(newGroup("Family").isFinishing());
        assertEquals(host.app.getString(R.string.setting_group_create_new_group_mandatory_field), ShadowToast.getTextOfLatestToast());
        // Neither refused attempt added a group.
        assertEquals(1, host.service.loadGroups().size());
    }

    @Test
    public void contactSearchWithNoMatchShowsNoContacts() throws Exception {
        GroupsActivity groups = (GroupsActivity) drawer(1);
        groups.findViewById(R.id.group_add_button).performClick();
        SettingsNewGroupActivity edit = (SettingsNewGroupActivity) host.follow(groups);
        EditText search = (EditText) edit.findViewById(R.id.edit_text_search);
        RecyclerView contacts = (RecyclerView) edit.findViewById(R.id.list_contacts);
        search.setText("Bea");
        // Searching for Bea keeps one contact, and a name nobody has leaves the list empty.
        AppHost.waitFor(() -> contacts.getAdapter().getItemCount() == 1);
        search.setText("Zeta");
        AppHost.waitFor(() -> contacts.getAdapter().getItemCount() == 0);
    }

    /** Waits until the server holds the value (as JSON) under the key for Anna. */
    private void serverHas(String key, String json) throws Exception {
        // String.valueOf prints a JSON element as its JSON text, for example an array of one
        // number prints with brackets and quotes. A missing key gives the text null.
        AppHost.waitFor(() -> String.valueOf(host.server.user(ANNA).get(key)).equals(json));
    }

    @Test
    public void blockedContactIsListedAndUnblocked() throws Exception {
        // Blocks the first loaded contact, which is Bea Rossi.
        host.service.setUserBlocked(host.service.getContacts().get(0), true);
        serverHas("blocked", "[\"+393330000001\"]");
        BlockedContactsActivity blocked = (BlockedContactsActivity) drawer(2);
        View row = row((RecyclerView) blocked.findViewById(R.id.blocked_contacts_list), 0);
        assertEquals("Bea Rossi", ((TextView) row.findViewById(R.id.first_name)).getText().toString());
        // Tapping the row's delete area unblocks the contact, both on the server and in the app.
        row.findViewById(R.id.delete_layout).performClick();
        serverHas("blocked", "[]");
        assertTrue(host.service.getBlockedUsers().isEmpty());
    }

    /** The settings as the server last answered /user/updatesettings, once the app has taken them. */
    private volatile JsonObject answered;

    @Subscribe
    public void settingsAnswered(CallbackEvent event) {
        // Only successful answers to a settings change are kept; other bus events pass by.
        if (event.getRequestType() == CallbackEvent.RequestTypes.SETTINGS_SET && event.isOk()) {
            // The result is turned into a JSON tree so each flag can be read by name.
            answered = new Gson().toJsonTree(event.getResult()).getAsJsonObject();
        }
    }

    @Test
    public void notificationSwitchesReachTheServer() throws Exception {
        NotificationsActivity notifications = (NotificationsActivity) drawer(3);
        // Switch i controls server flag i, so the two arrays must keep the same order and length.
        int[] switches = {R.id.switch_status_each_new_invite, R.id.switch_status_each_changed_event,
                R.id.switch_status_each_new_message_media, R.id.switch_status_my_guest_respond,
                R.id.switch_status_my_new_message_chat_media};
        String[] flags = {"notifyNewInvites", "notifyEventsChange", "notifyChatMessages",
                "notifyOrganizedEventsGuestsResponses", "notifyOrganizedEventsChatMessages"};
        // Registering before the first click lets every settings answer reach settingsAnswered;
        // the object is unregistered once all answers have been taken.
        BusProvider.getBus().register(this);
        for (int i = 0; i < switches.length; i++) {
            notifications.findViewById(switches[i]).performClick();
            final String flag = flags[i];
            // one switch at a time, as the answer to each change is taken before the next
            AppHost.waitFor(() -> answered != null && !answered.get(flag).getAsBoolean());
        }
        BusProvider.getBus().unregister(this);
        for (String flag : flags) {
            // Every flag ends false on the server, because each single tap turned one switch off.
            assertFalse(host.server.user(ANNA).getAsJsonObject("settings").get(flag).getAsBoolean());
        }
    }

    @Test
    public void deviceCalendarIsImportedAndAppEventsExported() throws Exception {
        long tomorrow = System.currentTimeMillis() + DAY;
        ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Work");
        calendar.put(CalendarContract.Calendars.ACCOUNT_NAME, "anna@example.com");
        calendar.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        long calendarId = ContentUris.parseId(host.app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, calendar));
        ContentValues meeting = new ContentValues();
        meeting.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        meeting.put(CalendarContract.Events.TITLE, "Standup");
        meeting.put(CalendarContract.Events.DTSTART, tomorrow);
        // The device event lasts 15 minutes (900,000 ms).
        meeting.put(CalendarContract.Events.DTEND, tomorrow + 900000);
        host.app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, meeting);
        Event dinner = new Event();
        dinner.setTitle("Dinner");
        dinner.setEventDate(tomorrow);
        dinner.setCreator(ANNA);
        // An app event owned by this user is saved for tomorrow, ready to be exported.
        host.service.saveEvent(dinner, true, null, new ArrayList<>());

        SettingsCalendarActivity calendars = (SettingsCalendarActivity) drawer(4);
        View row = row((RecyclerView) calendars.findViewById(R.id.phone_calendar_recycler_view), 0);
        row.findViewById(R.id.calendar_item_import).performClick();
        // Import is confirmed by the device event's title appearing among the app's local events.
        AppHost.waitFor(() -> titles(host.service.localDatabase.getAllEvents(host.app)).contains("Standup"));
        // an earlier install's export is still in Work
        host.service.exportAllEvents((int) calendarId);
        row.findViewById(R.id.calendar_item_export).performClick();
        // The export calendar id must match before the exported row is searched for.
        AppHost.waitFor(() -> host.service.getExportCalendarId() == calendarId);
        AppHost.waitFor(() -> {
            Cursor c = host.app.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                    new String[]{CalendarContract.Events.DTSTART}, "title = 'Dinner' AND calendar_id = " + calendarId, null, null);
            try {
                // The exported start is expected in whole seconds: 1,700,000,123,456 becomes
                // 1,700,000,123,000.
                return c.moveToFirst() && c.getLong(0) == tomorrow / 1000 * 1000;
            } finally {
                // The cursor is closed even when it holds no row.
                c.close();
            }
        });
        Cursor c = host.app.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                null, "title = 'Dinner' AND calendar_id = " + calendarId, null, null);
        // Exactly one Dinner row in Work shows that the second export did not add a copy.
        assertEquals(1, c.getCount());
        c.close();
    }

    /** Opens the profile from the drawer's avatar. */
    private SettingsProfileActivity profile() throws Exception {
        // The drawer's avatar opens the settings profile screen, not a drawer row.
        timeline.findViewById(R.id.userAvatarImage).performClick();
        return (SettingsProfileActivity) host.follow(timeline);
    }

    @Test
    public void profileNameAndAvatarAreSent() throws Exception {
        SettingsProfileActivity profile = profile();
        EditText name = (EditText) profile.findViewById(R.id.mNameEdit);
        assertEquals("Anna", name.getText().toString());
        name.setText("Anna Verdi");
        profile.findViewById(R.id.profile_picture).performClick();
        // The chooser is only started, never run; the picture it would hand on is posted on the
        // bus instead.
        assertEquals(ChooseAvatarActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        // the picture as ChooseAvatarActivity hands it on when confirmed
        CallbackEvent picture = new CallbackEvent(CallbackEvent.RequestTypes.FRONTEND_USER_IMAGE, CallbackEvent.ResultClass.BITMAP);
        // A 64 by 64 bitmap built from a zeroed array, so every pixel is fully transparent.
        picture.setResult(Bitmap.createBitmap(new int[64 * 64], 64, 64, Bitmap.Config.ARGB_8888));
        picture.setOk(true);
        BusProvider.getBus().post(picture);
        profile.findViewById(R.id.saveButton).performClick();
        serverHas("name", "\"Anna Verdi\"");
        // The avatar URL turns non-null on the server once the picture upload has been taken.
        AppHost.waitFor(() -> !host.server.user(ANNA).get("avatarUrl").isJsonNull());
        assertTrue(profile.isFinishing());
    }

    @Test
    public void accountIsDeletedOnlyWithTheServersToken() throws Exception {
        SettingsProfileActivity profile = profile();
        profile.findViewById(R.id.deleteAccountButton).performClick();
        DeleteAccountActivity deletion = (DeleteAccountActivity) host.follow(profile);
        // The deletion screen shows its token, which the user must type back to confirm.
        String token = ((EditText) deletion.findViewById(R.id.token_code)).getText().toString();
        EditText typed = (EditText) deletion.findViewById(R.id.token_verificcation_code);
        typed.setText("000000");
        deletion.findViewById(R.id.delete_confirm_button).performClick();
        AppHost.idle();
        // A wrong code starts no screen and leaves the account on the server.
        assertNull(shadowOf(deletion).getNextStartedActivity());
        assertNotNull(host.server.user(ANNA));

        typed.setText(token);
        deletion.findViewById(R.id.delete_confirm_button).performClick();
        // The right token deletes the server record, clears the current user and returns to
        // HomeActivity.
        assertEquals(HomeActivity.class, host.follow(deletion).getClass());
        assertNull(host.server.user(ANNA));
        assertNull(host.service.getCurrentUser());
        assertFalse(host.service.isUserConfirmed());
    }

    @Test
    public void aboutSendsMailAndShowsTheDocuments() throws Exception {
        AboutActivity about = (AboutActivity) drawer(6);
        about.findViewById(R.id.about_contact_us).performClick();
        // The mail intent arrives wrapped in a chooser, inside its EXTRA_INTENT extra.
        Intent send = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("support@example.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        int[] entries = {R.id.about_terms_and_conditions, R.id.about_privacy_policy};
        for (int i = 0; i < 2; i++) {
            about.findViewById(entries[i]).performClick();
            // Entry 0 must show the terms and entry 1 the privacy policy, each checked by its
            // heading.
            final String heading = i == 0 ? "Terms of use" : "Privacy policy";
            // Polls because the dialog and its text may appear after the click returns.
            AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text) != null
                    && ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text)).getText().toString().contains(heading));
        }
    }

    private static List<String> titles(List<Event> events) {
        List<String> titles = new ArrayList<>();
        for (Event e : events) titles.add(e.getTitle());
        return titles;
    }

    /** Taps a list row as a finger would, through the list's touch listeners. */
    static void tap(RecyclerView list, int position) {
        View v = row(list, position);
        // Aims 5 px inside the row's top-left corner; the row's left and top are in the list's own
        // coordinates.
        float x = v.getLeft() + 5, y = v.getTop() + 5;
        long t = android.os.SystemClock.uptimeMillis();
        // A down then an up 50 ms later at the same point, with no meta keys, reads as a tap to
        // the list's touch listeners.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Lets the main looper run whatever the tap triggered before the caller checks the result.
        AppHost.idle();
    }
}
