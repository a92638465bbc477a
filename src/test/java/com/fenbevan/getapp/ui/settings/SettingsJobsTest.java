package com.fenbevan.getapp.ui.settings;

import android.app.Activity;
import android.content.ContentValues;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.fenbevan.getapp.AppHost;
import com.fenbevan.getapp.R;
import com.fenbevan.getapp.models.Group;
import com.fenbevan.getapp.ui.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    private AppHost host;
    private Activity timeline;

    @Before
    public void start() throws Exception {
        host = new AppHost();
        contact(1, "Bea Rossi", "3330000001");
        contact(2, "Carlo Bianchi", "3330000002");
        host.register("Anna", "3331234567");
        timeline = host.follow(host.launch(HomeActivity.class));
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.service.getContacts().size() == 2;
            }
        });
    }

    @After
    public void stop() {
        host.stop();
    }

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
        RecyclerView rows = (RecyclerView) timeline.findViewById(R.id.navigation_drawer_recycle_items);
        row(rows, position).findViewById(R.id.item_menu_layout).performClick();
        return host.follow(timeline);
    }

    static View row(RecyclerView list, int position) {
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
        for (int member : members) {
            tap((RecyclerView) edit.findViewById(R.id.list_contacts), member);
        }
        edit.findViewById(R.id.group_picture).performClick();
        ((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_gridview)).performItemClick(null, 0, 0);
        GridView gallery = (GridView) host.follow(edit).findViewById(R.id.getapp_gallery);
        gallery.getAdapter().getView(0, null, gallery).performClick();
        final ImageView picture = (ImageView) edit.findViewById(R.id.group_picture);
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return picture.getDrawable() != null && picture.getDrawable().getCurrent() instanceof GlideBitmapDrawable;
            }
        });
        edit.findViewById(R.id.group_save_button).performClick();
        return edit;
    }

    @Test
    public void groupIsCreatedEditedAndDeleted() throws Exception {
        assertTrue(newGroup("Friends", 0, 1).isFinishing());
        Group group = host.service.loadGroups().get(0);
        assertEquals("Friends", group.getName());
        assertEquals(2, group.getMembers().size());
        assertEquals(0xFF8A65, group.getImage().getPixel(8, 8) & 0xFFFFFF, 4); // the gallery's first group picture

        // a new process starts with no positions remembered
        SettingsNewGroupActivity.selectedPositions.clear();
        GroupsActivity groups = (GroupsActivity) drawer(1);
        View row = row((RecyclerView) groups.findViewById(R.id.groupRecyclerView), 0);
        ((View) row.findViewById(R.id.group_name).getParent()).performClick();
        SettingsNewGroupActivity edit = (SettingsNewGroupActivity) host.follow(groups);
        ((EditText) edit.findViewById(R.id.group_name_edit)).setText("Old friends");
        tap((RecyclerView) edit.findViewById(R.id.list_checked_contacts), 1);
        edit.findViewById(R.id.group_save_button).performClick();
        group = host.service.loadGroups().get(0);
        assertEquals("Old friends", group.getName());
        assertEquals("Bea Rossi", group.getMembers().get(0).getFullName());
        assertEquals(1, group.getMembers().size());

        row.findViewById(R.id.delete_group_action).performClick();
        assertTrue(host.service.loadGroups().isEmpty());
    }

    @Test
    public void groupWithATakenNameOrNoMembersIsRefused() throws Exception {
        newGroup("Friends", 0);
        assertTrue(newGroup("FRIENDS", 1).isFinishing() == false);
        assertEquals(host.app.getString(R.string.existent_group), ShadowToast.getTextOfLatestToast());
        assertFalse(newGroup("Family").isFinishing());
        assertEquals(host.app.getString(R.string.setting_group_create_new_group_mandatory_field), ShadowToast.getTextOfLatestToast());
        assertEquals(1, host.service.loadGroups().size());
    }

    /** Taps a list row as a finger would, through the list's touch listeners. */
    static void tap(RecyclerView list, int position) {
        View v = row(list, position);
        float x = v.getLeft() + 5, y = v.getTop() + 5;
        long t = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppHost.idle();
    }
}
