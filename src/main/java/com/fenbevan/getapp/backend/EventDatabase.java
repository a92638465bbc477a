/*
 * Stores and queries the app's local data in one SQLite database: events, invites, notifications,
 * DIRTY rows that track pending sync work, persons, groups and chat messages. The constructor only
 * builds the helper, and open() must run before any other method because every query uses the
 * connection that open() assigns. Events link to invites through EVENT_LOCAL_UID and to chat
 * messages through EVENT_GLOBAL_UID, so removing an event removes its chats and invites first, and
 * removing invites also clears their DIRTY rows. The update methods read the stored row, compare
 * it with the incoming object and write only on a change. Model classes convert between rows and
 * objects through their fromCursor and toContentValues methods.
 */
package com.fenbevan.getapp.backend;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.fenbevan.getapp.models.Chat;
import com.fenbevan.getapp.models.Dirty;
import com.fenbevan.getapp.models.Event;
import com.fenbevan.getapp.models.EventHome;
import com.fenbevan.getapp.models.Group;
import com.fenbevan.getapp.models.Invite;
import com.fenbevan.getapp.models.Notification;
import com.fenbevan.getapp.models.Person;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One instance holds a single helper and at most one open connection, and every method runs its
 * SQL directly on that connection.
 */
public class EventDatabase {

    /**
     * Assigned only by open(), so it stays null before the first open() and any query made then
     * throws a NullPointerException.
     */
    private SQLiteDatabase database;
    /**
     * Built once in the constructor and kept for the object's life. It supplies the writable
     * connection in open() and is what close() shuts.
     */
    private CalendarDatabaseHelper dbHelper;

    public EventDatabase(Context context) {
        dbHelper = new CalendarDatabaseHelper(context);
    }

    /**
     * Has no body, so the connection is released only through close().
     */
    public void release() {
    }

    /**
     * Opens only when there is no handle yet or the old one is closed, so repeated calls reuse one
     * connection, and a call after close() gets a new one.
     */
    public void open() {
        if ((database == null) || (!database.isOpen())) {
            database = dbHelper.getWritableDatabase();
        }
    }

    public void close() {
        // tries counts failed attempts, and a successful close sets it to 100, which both ends the
        // loop and marks success. Each failure sleeps 200 ms, so 27 failures give up after about
        // 27 × 200 = 5400 ms of waiting.
        int tries = 0;
        do {
            try {
                dbHelper.close();
                tries=100;
            } catch (Exception e) {
                e.printStackTrace();
                tries++;
                SystemClock.sleep(200L);
            }

        } while (tries<27);

        // tries is exactly 100 only after a successful close, since the failure path leaves the
        // loop at 27.
        if (tries != 100)
            System.out.println("non riesco a chiudere il db");

    }

    // una modifica da qui non genera una trasmissione dell'evento (non si imposta toBeSynced a true)

    public int updateEventByEkUid(Event event, Context context ) {

        // Matches on the external EVENT_EK_UID. The method returns -1 when no row has that key and
        // 0 when the row exists, whether or not anything was written.
        String whereClause = "EVENT_EK_UID" + " = ?";
        String[] whereArgs = new String[] { String.valueOf(event.getEkUid()) };
        int retVal = -1;

        Cursor eventToUpdate = database.query("EVENT", null, whereClause, whereArgs, null, null, null);
        // A missing row is neither inserted nor changed here, so the caller has to insert it
        // separately.
        if (eventToUpdate.getCount() <= 0 ) {
            eventToUpdate.close();
            return retVal;                  // evento inesistente
        }
        eventToUpdate.moveToFirst();
        Event dbEvent = Event.fromCursor(eventToUpdate, context);
        eventToUpdate.close();

        // Only these eight fields are compared and copied. Because dbEvent was read from the
        // stored row, writing it back leaves every other stored column as it was.
        if (event.isAllDay()!= dbEvent.isAllDay() ||
                !TextUtils.equals(event.getAddress(), dbEvent.getAddress()) ||
                event.getDate() != dbEvent.getDate() ||
                event.getDurationMinutes() != dbEvent.getDurationMinutes() ||
                !TextUtils.equals(event.getSummary(), dbEvent.getSummary()) ||
                !TextUtils.equals(event.getTitle(), dbEvent.getTitle()) ||
                !TextUtils.equals(event.getCalendarName(), dbEvent.getCalendarName()) ||
                !TextUtils.equals(event.getCalendarColor(), dbEvent.getCalendarColor()) )
                {

                    dbEvent.setAllDay(event.isAllDay());
                    dbEvent.setAddress(event.getAddress());
                    dbEvent.setDate(event.getDate());
                    dbEvent.setDurationMinutes(event.getDurationMinutes());
                    dbEvent.setSummary(event.getSummary());
                    dbEvent.setTitle(event.getTitle());
                    dbEvent.setCalendarColor(event.getCalendarColor());
                    dbEvent.setCalendarName(event.getCalendarName());

                    // The write reuses the EK_UID clause and arguments, so only the row that was
                    // read is changed.
                    ContentValues contentValue = Event.toContentValues(dbEvent);
                    database.update("EVENT", contentValue, whereClause, whereArgs);
                }


        // Copies the stored global id and local app id into the caller's object. Later calls keyed
        // on those ids, such as getInvitesForEvent or deleteDirtyFor, can then use it even if it
        // came without them.
        event.setId(dbEvent.getId());
        event.setAppID(dbEvent.getAppID());
        retVal = 0;                 // evento aggiornato

        return retVal;

    }

    public void deleteEventByEkUid(Event event) {
        String whereClause = "EVENT_EK_UID" + " = ?";
        database.delete("EVENT", whereClause, new String[] { String.valueOf(event.getEkUid()) });
    }


    // il flag isToBeSynced viene settato a true se uno dei campi condivisi viene modificato,
    // perciò questo intervento è una modifica che si trasmette.

    public int updateEventByAppId(Event event, Context context) {

        // The event must already exist locally. With no row for this app id, dbEvent is null and
        // the comparison below throws.
        Event dbEvent = getEventByUid(event.getAppID(), CalendarConstants.Scope.LOCAL, context);
        // Read before the update, so it reflects only the DIRTY rows that existed when the call
        // began.
        boolean hasInvites = hasDirtyEntries(event);

        if (dbEvent.isDifferentForOthers(event))
            event.setToBeSynced(true);

        // An incoming alarm of 0 counts as not given, so the stored alarm is kept. For example, if
        // the stored alarm is 15, an incoming 0 still writes 15.
        if (event.getAlarm()==0)
            event.setAlarm(dbEvent.getAlarm());

        ContentValues eventContent = Event.toContentValues(event);
        // The row is selected by the clause the event builds for itself, with no bound arguments,
        // and all of its columns come from the incoming object.
        int updatedRows = database.update("EVENT", eventContent, event.whereClause(), null);

        // DIRTY rows are removed only if none existed before the call, at least one row was
        // written and the event is not flagged for sync. Entries that were already there are
        // always left in place.
        if (hasInvites == false && updatedRows > 0 && ! event.isToBeSynced())
            deleteDirtyFor((Object)event);

        return updatedRows;

    }

    /**
     * Sets UNREAD to 0 for the event with this local UID. UNREAD is outside the update trigger, so
     * nothing is queued for sync.
     */
    public void markEventRead(String eventAppId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("UNREAD", 0);
        database.update("EVENT", contentValues, "EVENT_LOCAL_UID = ?", new String[] { eventAppId });
    }

    /**
     * Counts the rows matching the event's own where clause, so any number of matches above zero
     * gives true.
     */
    public boolean eventExists(Event event) {

        Cursor eventCur = database.query("EVENT", null, event.whereClause(), null, null, null, null);
        int nRec = eventCur.getCount();
        eventCur.close();
        return (nRec > 0);
    }


    /**
     * The flag is set on the object before conversion so the stored row carries it. The value is
     * -1 when SQLite rejects the insert.
     */
    public long insertEvent(Event event, boolean isToBeSynced) {
        event.setToBeSynced(isToBeSynced);
        ContentValues values = Event.toContentValues(event);
        long rowid = database.insert("EVENT", null, values);
        if (rowid >= 0) {
            // The app id is taken from the converted values, so the caller's object ends up with
            // the same EVENT_LOCAL_UID that was stored.
            event.setAppID(values.getAsString("EVENT_LOCAL_UID"));
        }
        return rowid;
    }

    public long insertInvite(Invite dbInvite, Context context) {

        // An invite without a local event id gets one by looking up its event through the global
        // id. If no such event exists, the invite is stored without it.
        if ((dbInvite.getEvent_local_id() == null) || (dbInvite.getEvent_local_id().isEmpty())) {
            Event event = getEventByUid(dbInvite.getEvent_id(), CalendarConstants.Scope.GLOBAL, context);
            if (event != null)
                dbInvite.setEvent_local_id(event.getAppID());
            }

        return database.insert("INVITE", null, Invite.toContentValues(dbInvite));
    }

    public long insertNotification(Notification notif, Context context) {

        // The notification's own conversion supplies every column. The result is the new row id,
        // or -1 on failure.
        Log.i("SQLMANAGER", "Inserting a new notification in center.");
        return database.insert("NOTIFICATION_CENTER", null, notif.toContentValues());
    }

    /**
     * Only notifications of this event that are already read are removed, so unread ones stay
     * visible.
     */
    public void deleteReadNotificationsForEvent(String eventAppId){
        Log.i("SQLMANAGER", "Deleting a notification where event id is " + eventAppId + " and the notification is not new");
        String clause = "EVENT_APP_ID" + " = ?";
        clause += " AND " + "IS_READ" + " = 1";
        database.delete("NOTIFICATION_CENTER", clause, new String[] { String.valueOf(eventAppId) });
    }

    public List<Notification> getNotifications(){

        List<Notification> notifList = new ArrayList<>();

        // Returns every stored notification, newest DATE first.
        Cursor notifCursor = database.query(true, "NOTIFICATION_CENTER", null, null, null, null, null, "DATE"+" DESC", null);
        // On an empty cursor moveToFirst fails harmlessly, and the count check then skips the
        // loop, so the result is an empty list.
        notifCursor.moveToFirst();

        if (notifCursor.getCount() > 0) {
            do {
                notifList.add(Notification.fromCursor(notifCursor));
            } while (notifCursor.moveToNext());
        }

        notifCursor.close();
        return notifList;
    }

    public List<Notification> getUnreadNotifications(){
        List<Notification> notifList = new ArrayList<>();

        // Reads every notification and filters out the read ones in Java, so the newest-first
        // order is kept in the result.
        Cursor notifCursor = database.query(true, "NOTIFICATION_CENTER", null, null, null, null, null, "DATE"+" DESC", null);
        notifCursor.moveToFirst();

        if (notifCursor.getCount() > 0) {
            do {
                if (Notification.fromCursor(notifCursor).isRead()==false)
                    notifList.add(Notification.fromCursor(notifCursor));
            } while (notifCursor.moveToNext());
        }

        notifCursor.close();
        return notifList;
    }

    public void markNotificationRead(String notificationId) {
        String whereClause = "NOTIFICATION_ID" + " = ?";
        String[] whereArgs = new String[] { String.valueOf(notificationId) };
        // The row is checked before writing, so nothing is written when no notification has this
        // id.
        Cursor notifToUpdate = database.query("NOTIFICATION_CENTER", null, whereClause, whereArgs, null, null, null);
        notifToUpdate.moveToFirst();
        if (notifToUpdate.getCount() > 0) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("IS_READ", 1);
            database.update("NOTIFICATION_CENTER", contentValues, whereClause, whereArgs);
        }
        notifToUpdate.close();
    }

    public void markEventNotificationsRead(String eventAppId) {
        // Event-level notifications are the ones with no CHAT_APP_ID. markChatNotificationsRead
        // handles the complementary set, where CHAT_APP_ID is present.
        String whereClause = "EVENT_APP_ID" + " = ?" + " AND " + "CHAT_APP_ID" + " IS NULL";
        String[] whereArgs = new String[] { String.valueOf(eventAppId) };
        Cursor notifToUpdate = database.query("NOTIFICATION_CENTER", null, whereClause, whereArgs, null, null, null);

        if (notifToUpdate.getCount() > 0) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("IS_READ", 1);
            database.update("NOTIFICATION_CENTER", contentValues, whereClause, whereArgs);
        }
        notifToUpdate.close();
    }

    public void markChatNotificationsRead(String eventAppId) {
        // Marks only the chat notifications of the event, which are the rows with a CHAT_APP_ID,
        // and leaves the event-level ones untouched.
        String whereClause = "EVENT_APP_ID" + " = ?" + " AND " + "CHAT_APP_ID" + " IS NOT NULL";
        String[] whereArgs = new String[] { String.valueOf(eventAppId) };
        Cursor notifToUpdate = database.query("NOTIFICATION_CENTER", null, whereClause, whereArgs, null, null, null);

        if (notifToUpdate.getCount() > 0) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("IS_READ", 1);
            database.update("NOTIFICATION_CENTER", contentValues, whereClause, whereArgs);
        }
        notifToUpdate.close();
    }
    // Without stored notifications the date falls back to 30 days ago
    public Date getLastNotificationDate()
    {
        // Sorted newest first, so the first row is the latest notification and its DATE is used as
        // epoch milliseconds.
        Cursor cursor = database.query("NOTIFICATION_CENTER", null, null, null, null, null, "DATE" + " DESC");
        cursor.moveToFirst();
        if (cursor.getCount() > 0)
        {
            Notification notif = Notification.fromCursor(cursor);
            cursor.close();
            return new Date(notif.getDate());
        }
        else
        {
            cursor.close();
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_MONTH, -30);
            return cal.getTime();
        }
    }

    public boolean notificationExists(String notificationId) {

        // True when at least one row has this notification id.
        Cursor cursor = database.query("NOTIFICATION_CENTER", null, "NOTIFICATION_ID" + " = ?", new String[] { String.valueOf(notificationId) }, null, null, null);
        cursor.moveToFirst();
        boolean retValue = false;
        if (cursor.getCount()>0) {
            retValue = true;
        }
        cursor.close();
        return retValue;
    }

    public ArrayList<Dirty> getDirtyItems(){

        ArrayList<Dirty> dirtyList = new ArrayList<>();
        // Sorted by table name, then by failed attempts, then by date. For example, within INVITE
        // an entry with 0 failures comes before one with 2, whatever their dates.
        Cursor cur = database.query(true, "DIRTY", null, null, null, null, null, "TABLE_NAME" +", "+"FAILED_SYNC_ATTEMPTS" +", "+"DATE", null);
        cur.moveToFirst();
        if (cur.getCount() > 0) {
            do {
                dirtyList.add(Dirty.fromCursor(cur));
            } while (cur.moveToNext());
        }
        cur.close();
        return dirtyList;
    }

    /**
     * Gives the invite both ids of the event, then looks for the stored row by event local uid and
     * receiver phone. It returns -1 when nothing differs, or otherwise the number of rows the
     * update changed.
     */
    public int updateInviteForPerson(Event event,Invite dbInvite ,  Person person) {
        dbInvite.setEvent_local_id(event.getAppID());
        dbInvite.setEvent_id(event.getId());
        String whereClause = "EVENT_LOCAL_UID" + " = ? and " +
                "RECEIVER_PHONE" + " = ?";
        String[] whereArgs = new String[] { String.valueOf(dbInvite.getEvent_local_id()), String.valueOf(person.getPhone()) };
        Cursor inviteCur = database.query("INVITE", null, whereClause, whereArgs, null, null, null);
        inviteCur.moveToFirst();
        Invite curInvite = null;
        if (inviteCur.getCount() > 0) {
            curInvite = Invite.fromCursor(inviteCur);
        }
        inviteCur.close();

        // The update uses the same event-and-phone clause, so when no stored row exists it changes
        // nothing and returns 0 rather than inserting.
        if (Invite.areDifferent(dbInvite, curInvite)) {
            ContentValues values = Invite.toContentValues(dbInvite);
            return database.update("INVITE", values, whereClause, whereArgs);
        }
        else
            return -1;          // nessuna modifica effettuata
    }

    /**
     * Same compare-then-write pattern as updateInviteForPerson, keyed by the invite's own where
     * clause. It returns -1 when nothing differs, or otherwise the count of rows updated.
     */
    public int updateInviteIfChanged(Invite invite) {
        String whereClause = invite.whereClause();
        Cursor inviteCur = database.query("INVITE", null, whereClause, null, null, null, null);
        inviteCur.moveToFirst();
        Invite curInvite=null;
        if (inviteCur.getCount() > 0) {
            curInvite = Invite.fromCursor(inviteCur);
        }
        inviteCur.close();

        if (Invite.areDifferent(invite, curInvite)) {
            // a server invite carries no local id: the stored row keeps its own
            if (curInvite != null && (invite.getLocal_id() == null || invite.getLocal_id().isEmpty())) invite.setLocal_id(curInvite.getLocal_id());
            ContentValues values = Invite.toContentValues(invite);
            return database.update("INVITE", values, invite.whereClause(), null);
        }
        else
            return -1;          // nessuna modifica effettuata
    }

    /**
     * True when the invite's where clause matches any stored row.
     */
    public boolean inviteExists(Invite invite) {

        Cursor inviteCur = database.query("INVITE", null, invite.whereClause(), null, null, null, null);
        int nRec = inviteCur.getCount();
        inviteCur.close();
        return (nRec>0);
    }

    /**
     * First collects the local uids of the event's invites, then deletes the invites, and only
     * then deletes their DIRTY rows. The uids have to be gathered first because the invite rows
     * are gone after the delete.
     */
    public void deleteInvitesForEvent(Event event) {

        String whereClause = "EVENT_LOCAL_UID" + " = ?";
        String[] whereArgs = new String[] { String.valueOf(event.getAppID()) };
        Cursor inviteCur = null;
        ArrayList<Dirty> dirties = new ArrayList<>();
        try {
            inviteCur = database.query("INVITE", null, whereClause, whereArgs, null, null, null);
            if (inviteCur != null && inviteCur.getCount() > 0) {        // cancello eventuali link dirty
                // A fresh cursor sits before the first row, so this loop visits every row,
                // including the first.
                while (inviteCur.moveToNext()) {
                    Dirty dirtyItem = new Dirty();
                    // Each Dirty is built only to carry the invite's local uid and table name into
                    // deleteDirtyFor.
                    dirtyItem.setRowLocalId(inviteCur.getString(inviteCur.getColumnIndex("INVITE_LOCAL_UID")));
                    dirtyItem.setTableName("INVITE");
                    dirties.add(dirtyItem);
                }
            }
        } finally {
            if (inviteCur != null) {
                inviteCur.close();
            }
        }

        // eseguo la delete delle invite
        database.delete("INVITE", whereClause, whereArgs);

        // elimino eventuali dirties collegati alle invite cancellate
        for (Dirty d: dirties) {
            deleteDirtyFor((Object)d);
        }
    }

    /**
     * Matches DIRTY rows where the event is the parent or the object by local uid, or the object
     * by global uid. This is the same clause the Event branch of deleteDirtyFor deletes with.
     */
    public boolean hasDirtyEntries(Event event) {
        String whereClause = "PARENT_LOCAL_UID" + " = ? OR " +
                "OBJECT_LOCAL_UID" + " = ? OR " +
                "OBJECT_GLOBAL_UID" + " = ?";
        // String.valueOf turns a missing id into the text "null", so the argument array never
        // holds a null element.
        String[] whereArgs = new String[] { String.valueOf(event.getAppID()), String.valueOf(event.getAppID()), String.valueOf(event.getId()) };
        Cursor dirtyCur = database.query("DIRTY", null, whereClause, whereArgs, null, null, null);
        int nRec = dirtyCur.getCount();
        dirtyCur.close();
        return (nRec > 0);
    }


    /**
     * Chooses the delete by runtime type. A Dirty uses its own clause, while an Event or Invite
     * uses id-based clauses, and any other type deletes nothing.
     */
    public void deleteDirtyFor(Object obj) {                // cancella il dirty collegato al parametro

        if (obj instanceof Dirty) {
            String whereClause = ((Dirty) obj).whereClause();
            database.delete("DIRTY", whereClause, null);
        }
        if (obj instanceof Event) {
            Event event = (Event) obj;
            String whereClause = "PARENT_LOCAL_UID" + " = ? OR " +
                    "OBJECT_LOCAL_UID" + " = ? OR " +
                    "OBJECT_GLOBAL_UID" + " = ?";
            String[] whereArgs = new String[] { String.valueOf(event.getAppID()), String.valueOf(event.getAppID()), String.valueOf(event.getId()) };
            database.delete("DIRTY", whereClause, whereArgs);
        }
        if (obj instanceof Invite) {
            Invite i = (Invite) obj;
            String l_invite_id = i.getLocal_id();
            String g_invite_id = i.getId();
            String l_event_id = i.getEvent_local_id();
            String g_event_id = i.getEvent_id();
            // Matches the invite's own local and global ids and also its event's ids. Deleting for
            // an invite therefore also removes DIRTY rows whose object is the parent event.
            String whereClause = "OBJECT_LOCAL_UID" + " = ? OR " +
                    "OBJECT_GLOBAL_UID" + " = ? OR " +
                    "OBJECT_LOCAL_UID" + " = ? OR " +
                    "OBJECT_GLOBAL_UID" + " = ?";
            String[] whereArgs = new String[] { String.valueOf(l_invite_id), String.valueOf(g_invite_id), String.valueOf(l_event_id), String.valueOf(g_event_id) };
            database.delete("DIRTY", whereClause, whereArgs);
        }
    }

    public void incrementFailedSync(Dirty dirty) {
        ContentValues contentValues = new ContentValues();
        // The new count is computed from the in-memory value. A Dirty read with 2 failed attempts
        // writes 3, whatever the row holds at that moment.
        contentValues.put("FAILED_SYNC_ATTEMPTS", dirty.getFailed_sync_attempts()+1);
        database.update("DIRTY", contentValues, dirty.whereClause(), null);
    }

    /**
     * The scope picks the local or global uid column. The method returns the first matching event,
     * or null when none matches.
     */
    public Event getEventByUid(String uid, CalendarConstants.Scope scope, Context context) {

        StringBuilder sb = new StringBuilder();

        switch (scope) {
            case LOCAL:
                sb.append("EVENT_LOCAL_UID");
                sb.append(" = ?");
                break;

            case GLOBAL:
                sb.append("EVENT_GLOBAL_UID");
                sb.append(" = ?");
                break;
        }

        Cursor eventCur = database.query("EVENT", null, sb.toString(), new String[] { String.valueOf(uid) }, null, null, null);
        eventCur.moveToFirst();
        if (eventCur.getCount()<= 0) {
            eventCur.close();
            return null;
        }

        Event event = Event.fromCursor(eventCur, context);
        eventCur.close();
        return event;
    }

    /**
     * The event is resolved first because chats are keyed by its global id and invites by its
     * local id. Children are deleted before the event row, and with no matching event only the
     * final delete runs, which removes nothing.
     */
    public void deleteEventByUid(String uid, CalendarConstants.Scope scope, Context context) {

        // delete all chats and invites for the event
        Event event = getEventByUid(uid, scope, context);
        if (event != null) {
            deleteChatsForEvent(event);
            deleteInvitesForEvent(event);
        }

        StringBuilder sb = new StringBuilder();
        // Any scope other than LOCAL matches on the global uid column.
        if (scope == CalendarConstants.Scope.LOCAL) {
            sb.append("EVENT_LOCAL_UID");
            sb.append(" = ?");
        }
        else {
            sb.append("EVENT_GLOBAL_UID");
            sb.append(" = ?");
        }
        database.delete("EVENT", sb.toString(), new String[] { String.valueOf(uid) });
    }

    /**
     * The join only adds invite rows, and DISTINCT over the event columns folds them back, so each
     * event appears once. Every event is also logged as JSON.
     */
    @SuppressWarnings("unused")
    public List<Event> getAllEvents(Context context) {
        List<Event> events = new ArrayList<>();
        String query = "SELECT DISTINCT e.* FROM " + "EVENT" + " AS e "
                + "LEFT JOIN " + "INVITE" + " AS i "
                + "ON e.EVENT_LOCAL_UID = i.EVENT_LOCAL_UID ";

        Cursor eventCursor = database.rawQuery(query, null);

        if (eventCursor.getCount() > 0) {
            eventCursor.moveToFirst();
            do {
                Event event = Event.fromCursor(eventCursor, context);
                events.add(event);

                // per debug:
                final Gson gson = new Gson();
                final String strEvent = gson.toJson(event);
                Log.i("EVENTS", strEvent);
            }
            while (eventCursor.moveToNext());
        }

        eventCursor.close();

        return events;
    }

    /*
      ritorna gli eventi che possono essere sincronizzati
      la regola è: è un mio evento (event_type=0) ed io non ho declinato (i.acceptance_status!=2)
     */
    @SuppressWarnings("unused")
    public Set<Event> getEventsToSync(Context context) {
        // Collected in a HashSet, so duplicates are dropped according to Event's equals and
        // hashCode.
        Set<Event> eventsToSync = new HashSet<>();
        String query = "SELECT DISTINCT e.* FROM " + "EVENT" + " AS e "
                + "LEFT JOIN " + "INVITE" + " AS i "
                + "ON e.EVENT_LOCAL_UID = i.EVENT_LOCAL_UID "
                + "WHERE e.EVENT_TYPE = 0 AND i.ACCEPTANCE_STATUS != 2 ";

        Cursor eventCursor = database.rawQuery(query, null);

        if (eventCursor.getCount() > 0) {
            eventCursor.moveToFirst();
            do {
                Event event = Event.fromCursor(eventCursor, context);
                eventsToSync.add(event);
                final Gson gson = new Gson();
                final String strEvent = gson.toJson(event);
                Log.i("EVENTS", strEvent);
            }
            while (eventCursor.moveToNext());
        }

        eventCursor.close();

        return eventsToSync;
    }

    public Event getSyncableEventByLocalUid(String eventLocalUid, Context context) {
        // Same selection as getEventsToSync, restricted to one local uid. It returns the first
        // match, or null.
        String query = "SELECT DISTINCT e.* FROM " + "EVENT" + " AS e "
                + "LEFT JOIN " + "INVITE" + " AS i "
                + "ON e.EVENT_LOCAL_UID = i.EVENT_LOCAL_UID "
                + "WHERE e.EVENT_TYPE = 0 AND i.ACCEPTANCE_STATUS != 2 "
                + "AND e.EVENT_LOCAL_UID = ?";

        Cursor eventCursor = database.rawQuery(query, new String[] { String.valueOf(eventLocalUid) });

        if (eventCursor.getCount() > 0) {

            eventCursor.moveToFirst();
            Event event = Event.fromCursor(eventCursor, context);

            final Gson gson = new Gson();
            final String strEvent = gson.toJson(event);
            Log.i("SqlManager", strEvent);

            eventCursor.close();
            return event;
        }
        eventCursor.close();
        return null;
    }


    public ArrayList<EventHome> getEventHomes(CalendarConstants.AttendanceFilter applyFilter, Person person, Date viewDateBeg, Date viewDateEnd, String searchQuery, Context context) {

        // Builds a WHERE clause for the outer query of a flattened event-invite join, so columns
        // are named without table prefixes. Only the receiver phone is a bound argument, and the
        // dates, search text and filter values are written into the SQL.
        StringBuilder whereConditions = new StringBuilder();

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // A missing start means now, and a missing end is set at a fixed 31449600000 ms after the
        // start.
        if (viewDateBeg==null) {
                viewDateBeg = new Date();
        }
        if (viewDateEnd==null) {
            viewDateEnd = new Date(viewDateBeg.getTime()+ 31449600000L);
        }

        Date begDate = viewDateBeg;
        Date endDate = viewDateEnd;

        whereConditions.append("WHERE ");
        whereConditions.append("RECEIVER_PHONE = ? AND ");

        // Bounds are formatted as yyyy-MM-dd and passed through SQLite's Datetime(), so each bound
        // is the start of its day.
        whereConditions.append("DATE >= Datetime('");
        whereConditions.append(dateFormat.format(begDate));
        whereConditions.append("') AND DATE <= Datetime('");
        whereConditions.append(dateFormat.format(endDate));
        whereConditions.append("') ");

        // Whitespace-only text adds no condition. Single quotes are doubled so the literal stays
        // closed, for example O'Neil becomes O''Neil, and NOCASE makes the title match ignore
        // ASCII case.
        if (searchQuery != null && searchQuery.trim().length() > 0) {
            whereConditions.append(" AND ");
            whereConditions.append("TITLE LIKE  '%");
            whereConditions.append(searchQuery.replace("'", "''"));
            whereConditions.append("%' COLLATE NOCASE");
        }

        // Each filter adds conditions to the AND chain on ACCEPTANCE_STATUS and EVENT_TYPE, and
        // the default adds none. For example, CONFIRMED admits rows with status 1 or 3, or with
        // event type 1.
        switch (applyFilter) {
            case CONFIRMED:     // accettati: sono i miei eventi (legacy) od eventi per cui io sono accepted

                whereConditions.append(" AND (");
                whereConditions.append("ACCEPTANCE_STATUS = ");
                whereConditions.append(1);
                whereConditions.append(" OR ACCEPTANCE_STATUS = ");
                whereConditions.append(3);
                whereConditions.append(" OR EVENT_TYPE = ");
                whereConditions.append(1);
                whereConditions.append(")");
                break;


            case TO_BE_CONFIRMED: // solo miei eventi da confermare

                whereConditions.append(" AND ");
                whereConditions.append("EVENT_TYPE = ");
                whereConditions.append(0);
                whereConditions.append(" AND ACCEPTANCE_STATUS = ");
                whereConditions.append(0);
                break;

            case NOT_DECLINED:       // eventi da poter accettare/declinare/da confermare

                whereConditions.append(" AND ACCEPTANCE_STATUS != ");
                whereConditions.append(2);
                break;

            case DECLINED:           // eventi declinati da me

                whereConditions.append(" AND ");
                whereConditions.append("EVENT_TYPE = ");
                whereConditions.append(0);
                whereConditions.append(" AND ACCEPTANCE_STATUS = ");
                whereConditions.append(2);
                break;

            default:
                break; // nessun filtro

        }

        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("SELECT * FROM ");
        queryBuilder.append('(');        // aperta query interna
        queryBuilder.append("SELECT ");
        // Selecting both e.* and i.* exposes the invite columns, such as RECEIVER_PHONE and
        // ACCEPTANCE_STATUS, to the outer WHERE by plain name.
        queryBuilder.append("e.*, i.* ");    // tutte le colonne del join
        queryBuilder.append("FROM ");
        queryBuilder.append("EVENT");
        queryBuilder.append(" AS e ");
        queryBuilder.append("LEFT JOIN ");
        queryBuilder.append("INVITE");
        queryBuilder.append(" as i ");
        queryBuilder.append("ON e.EVENT_LOCAL_UID=i.EVENT_LOCAL_UID ");
        queryBuilder.append(") ");        // chiusa query interna
        queryBuilder.append(whereConditions.toString());
        // There is no GROUP BY here, unlike getEventHomesForPerson, so every matching joined row
        // becomes its own EventHome, ordered by DATE.
        queryBuilder.append(" ORDER BY DATE ");

        ArrayList<EventHome> eventHomes = new ArrayList<>();
        Cursor eventCursor = database.rawQuery(queryBuilder.toString(), new String[] { String.valueOf(person.getPhone()) });

        if (eventCursor.getCount() > 0) {
            eventCursor.moveToFirst();
            do {
                EventHome eventHome = EventHome.fromCursor(eventCursor, context);
                eventHomes.add(eventHome);
            }
            while (eventCursor.moveToNext());
        }

        eventCursor.close();
        return eventHomes;
    }

    // recupera tutti gli eventi in base al filtro di ricerca
    // la query SQL è di questo tipo:
    //
    // SELECT * FROM (
    //    SELECT <colonne evento>, <colonne invite>
    //    FROM EVENT as e
    //    LEFT JOIN INVITE as i
    //    ON e.EVENT_LOCAL_UID = i.EVENT_LOCAL_UID
    // )
    //    WHERE ((DATE >= inizio AND DATE <= fine) OR UNREAD <> 0)
    //           AND (RECEIVER_PHONE = '...' or EVENT_TYPE > 0)
    // GROUP BY EVENT_LOCAL_UID
    // ORDER BY DATE
    //

    public ArrayList<EventHome> getEventHomesForPerson(Person person, Date viewDateBeg, Date viewDateEnd, String searchQuery, Context context) {

        // Unlike getEventHomes, this query takes no attendance filter and keeps one row per event.
        StringBuilder whereConditions = new StringBuilder();

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        if (viewDateBeg==null) {
            viewDateBeg = new Date();
        }
        if (viewDateEnd==null) {
            viewDateEnd = new Date(viewDateBeg.getTime()+ 31449600000L);
        }

        Date begDate = viewDateBeg;
        Date endDate = viewDateEnd;

        // The date range and the search are grouped together and ORed with UNREAD. An unread event
        // is therefore listed whatever its date and whatever the search text.
        whereConditions.append("WHERE ");
        whereConditions.append("(");
        whereConditions.append("(DATE >= Datetime('");
        whereConditions.append(dateFormat.format(begDate));
        whereConditions.append("') AND DATE <= Datetime('");
        whereConditions.append(dateFormat.format(endDate));
        whereConditions.append("') ");

        if (searchQuery != null && searchQuery.trim().length() > 0) {
            whereConditions.append(" AND ");
            whereConditions.append("TITLE LIKE  '%");
            whereConditions.append(searchQuery.replace("'", "''"));
            whereConditions.append("%' COLLATE NOCASE");
        }

        whereConditions.append(")");

        whereConditions.append(" OR UNREAD <> 0");  // lo mostro subito se è unread
        whereConditions.append(")");

        // gli eventi con EVENT_TYPE > 0 li mostro anche se non ho invites

        whereConditions.append(" AND (RECEIVER_PHONE = ?");
        whereConditions.append(" or EVENT_TYPE > 0)");

        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("SELECT * FROM ");
        queryBuilder.append('(');        // aperta query interna
        queryBuilder.append("SELECT ");
        queryBuilder.append("e.*, i.* ");    // tutte le colonne del join
        queryBuilder.append("FROM ");
        queryBuilder.append("EVENT");
        queryBuilder.append(" AS e ");
        queryBuilder.append("LEFT JOIN ");
        queryBuilder.append("INVITE");
        queryBuilder.append(" as i ");
        queryBuilder.append("ON e.EVENT_LOCAL_UID=i.EVENT_LOCAL_UID");
        queryBuilder.append(") ");        // chiusa query interna
        queryBuilder.append(whereConditions.toString());
        // Folds the join to one row per event. For columns that are not aggregated, SQLite takes
        // the values from one row of the group.
        queryBuilder.append(" GROUP BY EVENT_LOCAL_UID ");
        queryBuilder.append(" ORDER BY DATE ");

        ArrayList<EventHome> eventHomes = new ArrayList<>();
        // The only placeholder is the RECEIVER_PHONE one, bound to the person's phone.
        Cursor eventCursor = database.rawQuery(queryBuilder.toString(), new String[] { String.valueOf(person.getPhone()) });

        if (eventCursor.getCount() > 0) {
            eventCursor.moveToFirst();
            do {
                EventHome eventHome = EventHome.fromCursor(eventCursor, context);
                eventHomes.add(eventHome);
            }
            while (eventCursor.moveToNext());
        }

        eventCursor.close();
        return eventHomes;
    }

    // recupera le righe dell'invite tramite uid

    public Invite getInvite(String uid, CalendarConstants.Scope scope) {

        // The scope picks the local or global invite uid column. The method returns the first
        // matching invite, or null.
        StringBuilder sb = new StringBuilder();

        switch (scope) {
            case LOCAL:
                sb.append("INVITE_LOCAL_UID");
                sb.append(" = ?");
                break;

            case GLOBAL:
                sb.append("INVITE_GLOBAL_UID");
                sb.append(" = ?");
                break;
        }

        Cursor inviteCur = database.query("INVITE", null, sb.toString(), new String[] { String.valueOf(uid) }, null, null, null);
        inviteCur.moveToFirst();
        if (inviteCur.getCount()<= 0) {
            inviteCur.close();
            return null;
        }

        Invite invite = Invite.fromCursor(inviteCur);
        inviteCur.close();
        return invite;
    }

    // recupera tutte le row delle invites per un certo evento

    public ArrayList<Invite> getInvitesForEvent(Event event) {

        // Invites are matched by the event's local app id and returned with the most recently
        // updated first.
        String eventLocalUid= event.getAppID();
        ArrayList<Invite> invites = new ArrayList<>();

        StringBuilder sb = new StringBuilder();
        sb.append("EVENT_LOCAL_UID");
        sb.append(" = ?");

        Cursor inviteCur = database.query("INVITE", null, sb.toString(), new String[] { String.valueOf(eventLocalUid) }, null, null, "WHEN_UPDATED" + " DESC" );
        inviteCur.moveToFirst();
        if (inviteCur.getCount()> 0) {
            inviteCur.moveToFirst();
            do {
                Invite invite = Invite.fromCursor(inviteCur);
                invites.add(invite);
            }
            while(inviteCur.moveToNext());
        }

        inviteCur.close();
        return invites;
    }

    public ArrayList<Invite> getPendingInvitesWithText() {

        // Today's date is written as a yyyy-MM-dd literal and compared with DATE, so only events
        // dated today or later qualify.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());       // today daily format
        ArrayList<Invite> invites = new ArrayList<>();

        // Selects invites with non-empty text and ACCEPTANCE_STATUS 0. Sorting by event global uid
        // and then text puts an event's invites with equal text next to each other.
        String sb = "SELECT * FROM " +
                "INVITE" + " LEFT JOIN " +
                "EVENT" +
                " ON " +
                "INVITE" + "." + "EVENT_LOCAL_UID" + " = " +
                "EVENT" + "." + "EVENT_LOCAL_UID" + " WHERE " +
                "INVITE_TEXT" + " <> \'\' AND " +
                "ACCEPTANCE_STATUS" + " = " + 0 + " AND " +
                "DATE" + " >= \'" + today + "\'" + " ORDER BY " +
                "EVENT_GLOBAL_UID" + ", " +
                "INVITE_TEXT";

        Cursor inviteCur = database.rawQuery(sb, null);
        inviteCur.moveToFirst();
        if (inviteCur.getCount()> 0) {
            inviteCur.moveToFirst();
            do {
                Invite invite = Invite.fromCursor(inviteCur);
                invites.add(invite);
            }
            while(inviteCur.moveToNext());
        }

        inviteCur.close();
        return invites;

    }
    public void deleteInvite(Invite invite) {

        StringBuilder sb = new StringBuilder();
        sb.append("INVITE_LOCAL_UID");
        sb.append(" = ?");

        try {
            // Deletes by local uid only. Any exception is printed and swallowed, so callers never
            // see a failure.
            database.delete("INVITE", sb.toString(), new String[] { String.valueOf(invite.getLocal_id()) });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public long insertPerson(Person person) {

        // Inserts only when no person has this phone. The return value is -1 both when the phone
        // already exists and when SQLite rejects the insert.
        Person personFromDb = getPersonByPhone(person.getPhone());
        if (personFromDb == null) {
            return database.insert("PERSON", null, Person.toContentValues(person));
        }

        return -1L;

    }

    public ArrayList<Person> getAllPersons() {

        ArrayList<Person> persons = new ArrayList<>();
        Cursor personCursor = database.query(true, "PERSON", null, null, null, null, null, null, null);

        if (personCursor.getCount() > 0) {
            personCursor.moveToFirst();
            do {
                // Rows that fail to convert are logged and skipped, so the list can be shorter
                // than the row count.
                try {
                    Person person = Person.fromCursor(personCursor);
                    persons.add(person);
                } catch (Exception ex) {
                    Log.d("Getapp", "Error in adding Person", ex);
                }
            }
            while (personCursor.moveToNext());
        }

        personCursor.close();
        return persons;
    }

    public int updatePerson(Person person) {

        StringBuilder sb = new StringBuilder();
        // The key is the int idLocale written into the clause, matched against PERSON_AB_UID.
        sb.append("PERSON_AB_UID");
        sb.append(" = ");
        sb.append(person.getIdLocale());

        int updatedRows = -1;
        // Exceptions are swallowed, so -1 comes back both on an error and when the update never
        // ran.
        try {
            updatedRows = database.update("PERSON", Person.toContentValues(person), sb.toString(), null);
        } catch (Exception ex) {}

        return updatedRows;
    }

    public void deletePerson(Person person) {
        int idLocale = person.getIdLocale();
        // Uses the same PERSON_AB_UID key as updatePerson.
        database.delete("PERSON", "PERSON_AB_UID" + " = "+idLocale, null);
    }

    public Person getPersonByPhone(String phone) {

        // Returns the first person with this phone, or null when there is none.
        Cursor pCursor = database.query("PERSON", null, "PHONE" + " = ?", new String[] { String.valueOf(phone) }, null, null, null);
        Person p = null;
        if (pCursor.getCount()>0) {
            pCursor.moveToFirst();
            p = Person.fromCursor(pCursor);
        }
        pCursor.close();
        return p;
    }

    public Bitmap getPersonImageByPhone(String phone) {

        // Looks up the same row as getPersonByPhone but decodes only the image, giving null when
        // no person matches.
        Cursor pCursor = database.query("PERSON", null, "PHONE" + " = ?", new String[] { String.valueOf(phone) }, null, null, null);
        Bitmap image = null;
        if (pCursor.getCount()>0) {
            pCursor.moveToFirst();
            image = Person.imageFromCursor(pCursor);
        }
        pCursor.close();
        return image;
    }

    public long insertGroup(Group group) {

        return database.insert("GROUP_HEADER", null, Group.toContentValues(group));
    }

    public void updateGroup(Group group) {
        // The model supplies both the row values and the clause that selects its own row.
        String whereWhere = group.whereClause();
        database.update("GROUP_HEADER", Group.toContentValues(group), whereWhere, null);
    }

    public void deleteGroup(String groupId) {

        StringBuilder sb = new StringBuilder();
        sb.append("GROUP_LOCAL_UID");
        sb.append(" = ?");
        String[] whereArgs = new String[] { String.valueOf(groupId) };

        // Members are deleted before the header, and both deletes use the same GROUP_LOCAL_UID
        // argument.
        database.delete("GROUP_MEMBER", sb.toString(), whereArgs);
        database.delete("GROUP_HEADER", sb.toString(), whereArgs);
    }

    public void deleteGroupMembers(String groupId) {

        StringBuilder sb = new StringBuilder();
        sb.append("GROUP_LOCAL_UID");
        sb.append(" = ?");
        database.delete("GROUP_MEMBER", sb.toString(), new String[] { String.valueOf(groupId) });
    }

    public ArrayList<Group> getAllGroups(Context context) {

        ArrayList<Group> groups = new ArrayList<>();
        Cursor groupCursor = database.query(true, "GROUP_HEADER", null, null, null, null, null, null, null);

        if (groupCursor.getCount() > 0) {
            groupCursor.moveToFirst();
            do {
                Group group = Group.fromCursor(groupCursor, context);
                groups.add(group);

            }
            while (groupCursor.moveToNext());
        }

        groupCursor.close();
        return groups;
    }

    public long addGroupMember(Group group, String phone) {

        // Returns -100 for a null group or a blank phone, which is distinct from the -1 SQLite
        // gives on a failed insert.
        if ( (group == null) || !( (phone != null) && (phone.trim().length() > 0) ) )
            return -100L;

        ContentValues values = new ContentValues();
        values.put("GROUP_LOCAL_UID", group.getId());
        values.put("PHONE", phone);
        return database.insert("GROUP_MEMBER", null, values);
    }


    public ArrayList<String> getGroupMembers(Group group) {

        ArrayList<String> values = new ArrayList<>();

        String gid = group.getId();
        // Returns only the PHONE column of each member row of the group, in the order the rows are
        // stored.
        Cursor gmCursor = database.query(true, "GROUP_MEMBER", null, "GROUP_LOCAL_UID" + " = ?", new String[] { String.valueOf(gid) }, null, null, null, null);

        if (gmCursor.getCount() > 0) {
            gmCursor.moveToFirst();
            do {
                values.add(gmCursor.getString(gmCursor.getColumnIndex("PHONE")));
            }
            while (gmCursor.moveToNext());
        }
            gmCursor.close();

        return values;
    }


    public long insertChat(Chat msg) {
        return database.insert("CHAT_MESSAGE", null, Chat.toContentValues(msg));
    }

    public int updateChat(Chat msg) {

        // The message's own where clause selects the row to overwrite, and the result is the
        // number of rows changed.
        return database.update("CHAT_MESSAGE", Chat.toContentValues(msg), msg.whereClause(), null);
    }

    public boolean chatExists(Chat msg) {

        // True when the message's where clause matches any row.
        Cursor msgCursor = database.query("CHAT_MESSAGE", null, msg.whereClause(), null, null, null, null);
        int nRec = msgCursor.getCount();
        msgCursor.close();
        return (nRec > 0);
    }

    public Chat getChat(Chat msg) {

        // Returns the first stored row matching the message's clause as a new Chat, or null when
        // there is none.
        Cursor msgCursor = database.query("CHAT_MESSAGE", null, msg.whereClause(), null, null, null, null);
        msgCursor.moveToFirst();
        Chat chatMsg = null;

        if (msgCursor.getCount() > 0) {
            msgCursor.moveToFirst();
            chatMsg = Chat.fromCursor(msgCursor);
        }

        msgCursor.close();
        return chatMsg;
    }
    /**
     * Looks up the event by global uid and reads its chat flag. It gives false when no event
     * matches.
     */
    @SuppressWarnings("unused")
    public boolean eventHasChat(String eventId, Context context) {

        Cursor eventCursor = null;
        boolean retValue = false;

        try {
            eventCursor = database.query("EVENT", null, "EVENT_GLOBAL_UID" + " = ?", new String[] { String.valueOf(eventId) }, null, null, null);
            if (eventCursor != null && eventCursor.getCount() > 0) {
                // The cursor starts before the first row, so moveToNext lands on the first row.
                eventCursor.moveToNext ();

                Event event = Event.fromCursor(eventCursor, context);
                retValue = event.isHasChat();
            }
       } finally {
            if (eventCursor != null)
                eventCursor.close();
        }
        return retValue;
    }

    @SuppressWarnings("unused")
    public Chat getChatByGlobalUid(int msgUid) {

        // The int id is written into the clause as a quoted text literal.
        Cursor msgCursor = database.query("CHAT_MESSAGE", null, "MESSAGE_GLOBAL_UID" + " = " +"'" + msgUid + "'", null, null, null, null);
        msgCursor.moveToFirst();
        Chat chatMsg = null;

        if (msgCursor.getCount() > 0) {
            msgCursor.moveToFirst();
            chatMsg = Chat.fromCursor(msgCursor);
        }

        msgCursor.close();
        return chatMsg;
    }

    /**
     * A null event gives an empty list. The SQL order by MESSAGE_NUMBER is then replaced by the
     * Java sort below.
     */
    public ArrayList<Chat> getChatsForEvent(Event event) {

        ArrayList<Chat> msgs = new ArrayList<>();
        if (event != null) {
            String globalUid = event.getId();

            Cursor msgCursor = database.query("CHAT_MESSAGE", null, "EVENT_GLOBAL_UID" + " = ?", new String[] { String.valueOf(globalUid) }, null, null, "MESSAGE_NUMBER");
            msgCursor.moveToFirst();

            if (msgCursor.getCount() > 0) {
                msgCursor.moveToFirst();
                do {
                    Chat chat = Chat.fromCursor(msgCursor);
                    msgs.add(chat);
                }
                while (msgCursor.moveToNext());
            }

            msgCursor.close();
        }

        // riordino in base a msg_number (i messaggi senza numero in coda), a parità per data

        Collections.sort(msgs, new Comparator<Object>() {
            @Override
            public int compare(final Object object1, final Object object2){
                return compareChats((Chat) object1, (Chat) object2);
            }

            public int compareChats(final Chat pte1, final Chat pte2) {
                // A message number of 0 becomes Integer.MAX_VALUE so unnumbered messages sort
                // last. For example, numbers 3, 0, 1 come out as 1, 3, 0, and equal numbers fall
                // back to ascending date.
                int chat1number = pte1.getNr()==0 ? Integer.MAX_VALUE : pte1.getNr();
                int chat2number = pte2.getNr()==0 ? Integer.MAX_VALUE : pte2.getNr();

                if (chat1number != chat2number)
                    return (chat1number - chat2number);

                return (int) (pte1.getDate() - pte2.getDate());
            }
        });

        return msgs;
    }

    public ArrayList<Chat> getChatsToTransmit()
    {
        StringBuilder sb = new StringBuilder();
        // Selects messages whose TRANSMISSION_STATUS is 1 or 3, grouped by event and in date order
        // within each event.
        sb.append("TRANSMISSION_STATUS IN (1,3)");

        ArrayList<Chat> msgs = new ArrayList<>();
        Cursor msgCursor = database.query("CHAT_MESSAGE", null, sb.toString(), null, null, null, "EVENT_GLOBAL_UID" + ", " + "DATE");
        msgCursor.moveToFirst();

        if (msgCursor.getCount() > 0) {
            msgCursor.moveToFirst();
            do {
                Chat chat = Chat.fromCursor(msgCursor);
                msgs.add(chat);
            }
            while (msgCursor.moveToNext());
        }

        msgCursor.close();
        return msgs;
    }

    public void deleteChat(Chat chat) {
        try {
            database.delete("CHAT_MESSAGE", chat.whereClause(), null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void deleteChatsForEvent(Event event) {

        String eventId = event.getId();
        // Chats are keyed by the event's global id, not its local app id.
        database.delete("CHAT_MESSAGE", "EVENT_GLOBAL_UID" + " = ?", new String[] { String.valueOf(eventId) });
    }

    /**
     * Walks the sorted chats and keeps the number of each leading RECEIVED chat. It stops at the
     * first chat that is not received, or after a received one with no id.
     */
    public int getLastReceivedChatNr(Event event) {

        int nr = 0;

        try {
            ArrayList<Chat> chats = getChatsForEvent(event);
            for (Chat c : chats) {
                // Example: RECEIVED 1 with an id, RECEIVED 2 with an id, then a chat that is not
                // received, gives 2. A RECEIVED 3 without an id sets 3 and then stops.
                if (c.getChatStatus() == CalendarConstants.SendStatus.RECEIVED) {
                    nr = c.getNr();
                    if (c.getId() != null && !c.getId().isEmpty())
                        continue;
                }
                break;
            }
        } catch (Exception ex) {}               // in caso di errore ritorno l'ultimo nr trovato

        return nr;
    }

    // conto gli inviti dell'evento in cui mittente e destinatario sono diversi
    public int countOtherInvites(EventHome eventHome) {

        // Counts the event's invites whose sender and receiver phones differ. The result is 0 when
        // there are none.
        String eventUid = eventHome.getAppID();
        int nRec = 0;

        StringBuilder sb = new StringBuilder();
        sb.append("EVENT_LOCAL_UID");
        sb.append(" = ?");
        sb.append(" AND SENDER_PHONE <> RECEIVER_PHONE");

        Cursor inviteCur = database.query("INVITE", null, sb.toString(), new String[] { String.valueOf(eventUid) }, null, null, null);
        inviteCur.moveToFirst();
        if (inviteCur.getCount()> 0) {
            nRec = inviteCur.getCount();
        }

        inviteCur.close();
        return nRec;
    }


    public void clearAllTables() {

        // Empties every table, removing chats and invites before events, and group members before
        // group headers.
        database.delete("CHAT_MESSAGE", null, null);
        database.delete("INVITE", null, null);
        database.delete("EVENT", null, null);
        database.delete("GROUP_MEMBER", null, null);
        database.delete("GROUP_HEADER", null, null);
        database.delete("PERSON", null, null);
        database.delete("DIRTY", null, null);
        database.delete("NOTIFICATION_CENTER", null, null);


    }
}
