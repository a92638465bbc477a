/*
 * Checks, against a real SQLite database opened through CalendarDatabaseHelper under Robolectric,
 * that changes to the EVENT and INVITE tables queue rows in the DIRTY table. Each test gets a
 * writable database in open() and closes the helper in close(). insertEvent writes one EVENT row,
 * and dirty() renders the DIRTY table as one string of sorted, space-separated
 * TABLE:object:parent:deleted entries, so each assertion compares a single value. The tests empty
 * DIRTY between steps, so each assertion sees only what the latest change queued.
 */
package com.fenbevan.getapp.backend;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** The schema's DIRTY triggers queue each local change for the next sync. */
@RunWith(RobolectricTestRunner.class)
public class CalendarDatabaseHelperTest {
    private CalendarDatabaseHelper helper;
    private SQLiteDatabase db;

    @Before
    public void open() {
        helper = new CalendarDatabaseHelper(RuntimeEnvironment.getApplication());
        // Asking for the writable database runs the helper's schema creation on the fresh test
        // database, so the tables and triggers exist before any test inserts.
        db = helper.getWritableDatabase();
    }

    @After
    public void close() {
        helper.close();
    }

    /**
     * insertOrThrow makes a constraint failure fail the test, where insert would only return -1.
     */
    private void insertEvent(String uid) {
        ContentValues v = new ContentValues();
        v.put("EVENT_LOCAL_UID", uid);
        v.put("EVENT_TYPE", 0);
        v.put("CREATOR_PHONE", "3331234567");
        v.put("TITLE", "Dinner");
        v.put("DATE", 1700000000);
        v.put("DURATION", 60);
        db.insertOrThrow("EVENT", null, v);
    }

    private String dirty() {
        StringBuilder rows = new StringBuilder();
        // Ordering by table and then object uid keeps the string stable when one change queues
        // rows in more than one table.
        Cursor c = db.rawQuery("SELECT TABLE_NAME, OBJECT_LOCAL_UID, PARENT_LOCAL_UID, IS_DELETED FROM DIRTY"
                + " ORDER BY TABLE_NAME, OBJECT_LOCAL_UID", null);
        while (c.moveToNext()) {
            // A NULL PARENT_LOCAL_UID comes back from getString as null, and StringBuilder appends
            // it as the text null, which is why event entries read EVENT:e1:null:0.
            rows.append(c.getString(0)).append(':').append(c.getString(1)).append(':')
                    .append(c.getString(2)).append(':').append(c.getInt(3)).append(' ');
        }
        c.close();
        // trim drops the space after the last entry, so an empty DIRTY table gives the empty
        // string.
        return rows.toString().trim();
    }

    @Test
    public void eventChangesAreQueuedOnceAndDeletionMarksTheRow() {
        insertEvent("e1");
        assertEquals("EVENT:e1:null:0", dirty());

        ContentValues title = new ContentValues();
        title.put("TITLE", "Lunch");
        // Changing the title of an event that is already queued must not add a second row for the
        // same uid.
        db.update("EVENT", title, "EVENT_LOCAL_UID = ?", new String[]{"e1"});
        assertEquals("EVENT:e1:null:0", dirty());

        db.delete("EVENT", "EVENT_LOCAL_UID = ?", new String[]{"e1"});
        // The delete keeps the queued row and sets its IS_DELETED to 1.
        assertEquals("EVENT:e1:null:1", dirty());
    }

    @Test
    public void bookkeepingColumnsDoNotQueueAnEvent() {
        insertEvent("e1");
        db.delete("DIRTY", null, null);
        ContentValues v = new ContentValues();
        v.put("SYNC_STATUS", 1);
        v.put("UNREAD", 1);
        db.update("EVENT", v, "EVENT_LOCAL_UID = ?", new String[]{"e1"});
        // Updating only SYNC_STATUS and UNREAD must leave DIRTY empty.
        assertEquals("", dirty());
    }

    @Test
    public void inviteChangesQueueTheInviteAndItsEvent() {
        insertEvent("e1");
        db.delete("DIRTY", null, null);
        ContentValues v = new ContentValues();
        v.put("INVITE_LOCAL_UID", "i1");
        v.put("EVENT_LOCAL_UID", "e1");
        v.put("SENDER_PHONE", "3331234567");
        v.put("RECEIVER_PHONE", "3337654321");
        db.insertOrThrow("INVITE", null, v);
        // The invite is queued with its event's uid as parent, and its event is queued again as
        // well.
        assertEquals("EVENT:e1:null:0 INVITE:i1:e1:0", dirty());

        db.delete("DIRTY", null, null);
        db.delete("INVITE", "INVITE_LOCAL_UID = ?", new String[]{"i1"});
        // Deleting the invite marks its row deleted and queues the event once more.
        assertEquals("EVENT:e1:null:0 INVITE:i1:e1:1", dirty());
    }
}
