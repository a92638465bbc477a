/*
 * Models an invitation of a receiver to an event and converts it between SQLite rows, calendar
 * attendee rows and Person objects. fromCursor reads the same column names that toContentValues
 * writes, and both use the yyyy-MM-dd HH:mm:ss timestamp format. toContentValues fills in a
 * missing local id on the invite it is given before it builds the values. equals, hashCode and
 * list lookups identify an invite by its event local id plus its receiver, while areDifferent
 * compares a wider set of content fields. whereClause builds the SQL selection for the row with
 * that identity and falls back to the invite's own local id.
 */
package com.fenbevan.getapp.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.CalendarContract;

import com.fenbevan.getapp.utils.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Represents the invitation from one user to another to participate to an Event
 */

public class Invite {
    /**
     * Holds the sender's phone for rows read from the database, but fromCursorAttendees sets it to
     * an empty string.
     */
    private String sender; //phone number

    private String sender_name;
    private String sender_avatarUrl;

    /**
     * fromCursor sets it from the RECEIVER_PHONE column, while fromCursorAttendees sets it from
     * the attendee email; together with event_local_id it decides equality.
     */
    private String receiver; //phone number

    private String id; //global identifier of the Invite
    /**
     * toContentValues fills it with a random UUID when it is null or empty, and whereClause
     * selects by it when no event local id is set.
     */
    private String local_id; //app uid which identifies the invite
    private String event_id; //global identifier of the Event
    private String event_local_id; //app uid which identifies the Event




    private String receiver_name;
    private String receiver_avatarUrl;
    /**
     * fromGoogleToGetappStatus yields 0 to 3 for calendar attendees, while fromCursor copies the
     * stored integer unchanged.
     */
    private int status;
    private String inviteText;
    private boolean silent;
    /**
     * Epoch milliseconds; it stays 0 when fromCursor cannot parse WHEN_CREATED.
     */
    private long createdAt;
    private long updatedAt;

    public Invite() {

    }

    /**
     * Expects the cursor to sit on a row whose columns carry the names that toContentValues
     * writes; it reads only the current row and does not move the cursor.
     */
    public static Invite fromCursor(Cursor cursorEventsGoogleCalendar) {
        Invite invite = new Invite();

        invite.setLocal_id(cursorEventsGoogleCalendar.getString(cursorEventsGoogleCalendar.getColumnIndex("INVITE_LOCAL_UID")));
        invite.setId(cursorEventsGoogleCalendar.getString(cursorEventsGoogleCalendar.getColumnIndex("INVITE_GLOBAL_UID")));

        invite.setEvent_local_id(cursorEventsGoogleCalendar.getString(cursorEventsGoogleCalendar.getColumnIndex("EVENT_LOCAL_UID")));
        invite.setEvent_id(cursorEventsGoogleCalendar.getString(cursorEventsGoogleCalendar.getColumnIndex("EVENT_GLOBAL_UID")));

        invite.setSender(cursorEventsGoogleCalendar.getString(cursorEventsGoogleCalendar.getColumnIndex("SENDER_PHONE")));
        invite.setSender_name(cursorEventsGoogleCalendar.getString(cursorEventsGoogleCalendar.getColumnIndex("SENDER_NICKNAME")));
        invite.setSender_avatarUrl(cursorEventsGoogleCalendar.getString(cursorEventsGoogleCalendar.getColumnIndex("SENDER_AVATAR_URL")));

        invite.setReceiver(cursorEventsGoogleCalendar.getString(cursorEventsGoogleCalendar.getColumnIndex("RECEIVER_PHONE")));
        invite.setReceiver_name(cursorEventsGoogleCalendar.getString(cursorEventsGoogleCalendar.getColumnIndex("RECEIVER_NICKNAME")));
        invite.setReceiver_avatarUrl(cursorEventsGoogleCalendar.getString(cursorEventsGoogleCalendar.getColumnIndex("RECEIVER_AVATAR_URL")));

        invite.setStatus(cursorEventsGoogleCalendar.getInt(cursorEventsGoogleCalendar.getColumnIndex("ACCEPTANCE_STATUS")));
        invite.setInviteText(cursorEventsGoogleCalendar.getString(cursorEventsGoogleCalendar.getColumnIndex("INVITE_TEXT")));
        // The flag is true only when the stored integer is exactly 1.
        invite.setSilent(cursorEventsGoogleCalendar.getInt(cursorEventsGoogleCalendar.getColumnIndex("IS_SILENT")) == 1);

        // Any exception, including a null column value or text that does not parse, is caught and
        // ignored, so the timestamp stays 0 and the rest of the row is still returned. Parsing
        // uses the default time zone, the same one toContentValues formats with.
        try {
            invite.setCreatedAt(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(cursorEventsGoogleCalendar.getString(cursorEventsGoogleCalendar.getColumnIndex("WHEN_CREATED"))).getTime());
        } catch (Exception e) {

        }
        try {
            invite.setUpdatedAt(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(cursorEventsGoogleCalendar.getString(cursorEventsGoogleCalendar.getColumnIndex("WHEN_UPDATED"))).getTime());
        } catch (Exception e) {

        }

        return invite;
    }

    /**
     * Builds an invite from the current row of a calendar attendees cursor for the given event.
     * The invite's own ids stay null until toContentValues assigns a local id. Sender is set to an
     * empty string, which toContentValues keeps because it drops only null values.
     */
    public static Invite fromCursorAttendees(Event parentEvent, Cursor cursorEventAttendees) {
        Invite invite = new Invite();
        invite.setEvent_local_id(parentEvent.getAppID());
        invite.setEvent_id(parentEvent.getId());
        invite.setReceiver(cursorEventAttendees.getString(cursorEventAttendees.getColumnIndex(CalendarContract.Attendees.ATTENDEE_EMAIL)));
        invite.setReceiver_name(cursorEventAttendees.getString(cursorEventAttendees.getColumnIndex(CalendarContract.Attendees.ATTENDEE_NAME)));
        invite.setStatus(fromGoogleToGetappStatus(cursorEventAttendees.getInt(cursorEventAttendees.getColumnIndex(CalendarContract.Attendees.ATTENDEE_STATUS))));
        invite.setSilent(false);
        // Both timestamps are the moment of conversion, not values read from the calendar.
        invite.setCreatedAt(System.currentTimeMillis());
        invite.setUpdatedAt(System.currentTimeMillis());
        invite.setSender("");
        return invite;
    }

    /**
     * Converts the invite into ContentValues to be inserted in the sqlite database
     *
     * @param invite the object to be converted
     * @return the ContentValues
     */
    public static ContentValues toContentValues(Invite invite) {
        // Starts from the shared subset of columns, then puts those keys again and adds the
        // sender, silent flag and timestamp columns; a later put overwrites an earlier one for the
        // same key.
        ContentValues values = toContentValuesFromResponseApiEventInvite(invite);

        // This changes the passed invite, so the caller's object keeps the generated id and a
        // later whereClause call can select by it.
        if (invite.getLocal_id() == null || invite.getLocal_id().isEmpty()) {
            invite.setLocal_id(UUID.randomUUID().toString());
        }

        //local ids
        values.put("INVITE_LOCAL_UID", invite.getLocal_id());

        //global ids
        values.put("INVITE_GLOBAL_UID", invite.getId());

        //local ids
        values.put("EVENT_LOCAL_UID", invite.getEvent_local_id());

        //global ids
        values.put("EVENT_GLOBAL_UID", invite.getEvent_id());

        values.put("SENDER_PHONE", invite.getSender());
        values.put("SENDER_NICKNAME", invite.getSender_name());
        values.put("SENDER_AVATAR_URL", invite.getSender_avatarUrl());

        values.put("RECEIVER_PHONE", invite.getReceiver());
        values.put("RECEIVER_NICKNAME", invite.getReceiver_name());
        values.put("RECEIVER_AVATAR_URL", invite.getReceiver_avatarUrl());

        values.put("ACCEPTANCE_STATUS", invite.getStatus());
        values.put("INVITE_TEXT", invite.getInviteText());
        values.put("IS_SILENT", invite.isSilent());

        // A createdAt of 0 formats as the epoch start in local time; WHEN_UPDATED always gets the
        // current time and ignores updatedAt.
        values.put("WHEN_CREATED", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(invite.getCreatedAt()));
        values.put("WHEN_UPDATED", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

        // Null-valued keys are collected first and removed afterwards, so the entry set is not
        // changed while it is being iterated. Because they are dropped, an update leaves those
        // columns as they were instead of writing NULL. INVITE_LOCAL_UID is never dropped because
        // it was filled just above.
        Set<Map.Entry<String, Object>> s = values.valueSet();

        ArrayList<String> nullColumns = new ArrayList<>();

        for (Map.Entry<String, Object> entry : s) {
            if (values.get(entry.getKey()) == null) {
                nullColumns.add(entry.getKey());
            }
        }

        for (String nullColumn : nullColumns) {
            values.remove(nullColumn);
        }

        return values;
    }

    /**
     * Writes only the identity, receiver, status and text columns, so an update through it leaves
     * the sender, silent flag and timestamp columns untouched. It generates no local id, so a null
     * INVITE_LOCAL_UID is simply removed.
     */
    public static ContentValues toContentValuesFromResponseApiEventInvite(Invite invite) {
        ContentValues values = new ContentValues();

        values.put("INVITE_LOCAL_UID", invite.getLocal_id());
        values.put("INVITE_GLOBAL_UID", invite.getId());

        values.put("EVENT_LOCAL_UID", invite.getEvent_local_id());
        values.put("EVENT_GLOBAL_UID", invite.getEvent_id());

        values.put("RECEIVER_PHONE", invite.getReceiver());
        values.put("RECEIVER_NICKNAME", invite.getReceiver_name());
        values.put("RECEIVER_AVATAR_URL", invite.getReceiver_avatarUrl());

        values.put("ACCEPTANCE_STATUS", invite.getStatus());
        values.put("INVITE_TEXT", invite.getInviteText());

        Set<Map.Entry<String, Object>> s = values.valueSet();

        ArrayList<String> nullColumns = new ArrayList<>();

        for (Map.Entry<String, Object> entry : s) {
            if (values.get(entry.getKey()) == null) {
                nullColumns.add(entry.getKey());
            }
        }

        for (String nullColumn : nullColumns) {
            values.remove(nullColumn);
        }

        return values;
    }

    /**
     * Builds a Person with the receiver's phone and no prefix; because Person equality goes by
     * phone, the result can be looked up in contact lists.
     */
    public static Person getReceiverPerson(Invite invite) {
        Person person = new Person(invite.receiver, invite.receiver_name, null);
        person.setAvatarUrl(invite.receiver_avatarUrl);
        return person;
    }

    public static Person getSenderPerson(Invite invite) {
        Person person = new Person(invite.sender, invite.sender_name, null);
        person.setAvatarUrl(invite.sender_avatarUrl);
        return person;
    }

    /**
     * Returns true when invite2 is null or any compared field differs; invite1 must be non-null.
     * Each string pair goes through AppUtils.emptyIfInvalid on both sides before equals. Sender
     * fields, the receiver phone, the local id and the timestamps are not compared, so a change
     * only there reports the invites as not different.
     */
    public static boolean areDifferent(Invite invite1, Invite invite2){
        if(invite2==null)
            return true;

        return !(AppUtils.emptyIfInvalid(invite1.getInviteText()).equals(AppUtils.emptyIfInvalid(invite2.getInviteText()))
                && invite1.getStatus() == invite2.getStatus()
                && invite1.isReceiverGetappUser() == invite2.isReceiverGetappUser()
                && invite1.isSilent() == invite2.isSilent()
                && AppUtils.emptyIfInvalid(invite1.getEvent_id()).equals(AppUtils.emptyIfInvalid(invite2.getEvent_id()))
                && AppUtils.emptyIfInvalid(invite1.getEvent_local_id()).equals(AppUtils.emptyIfInvalid(invite2.getEvent_local_id()))
                &&  AppUtils.emptyIfInvalid(invite1.getId()).equals(AppUtils.emptyIfInvalid(invite2.getId()))
                && AppUtils.emptyIfInvalid(invite1.getReceiver_avatarUrl()).equals(AppUtils.emptyIfInvalid(invite2.getReceiver_avatarUrl()))
                && AppUtils.emptyIfInvalid(invite1.getReceiver_name()).equals(AppUtils.emptyIfInvalid(invite2.getReceiver_name()))
        );

    }

    public String getLocal_id() {
        return local_id;
    }

    public void setLocal_id(String local_id) {
        this.local_id = local_id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEvent_id() {
        return event_id;
    }

    public void setEvent_id(String event_id) {
        this.event_id = event_id;
    }

    public String getEvent_local_id() {
        return event_local_id;
    }

    public void setEvent_local_id(String event_local_id) {
        this.event_local_id = event_local_id;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getSender_name() {
        return sender_name;
    }

    public void setSender_name(String sender_name) {
        this.sender_name = sender_name;
    }

    public String getSender_avatarUrl() {
        return sender_avatarUrl;
    }

    public void setSender_avatarUrl(String sender_avatarUrl) {
        this.sender_avatarUrl = sender_avatarUrl;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public String getReceiver_name() {
        return receiver_name;
    }

    public void setReceiver_name(String receiver_name) {
        this.receiver_name = receiver_name;
    }

    public String getReceiver_avatarUrl() {
        return receiver_avatarUrl;
    }

    public void setReceiver_avatarUrl(String receiver_avatarUrl) {
        this.receiver_avatarUrl = receiver_avatarUrl;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getInviteText() {
        return inviteText;
    }

    public void setInviteText(String inviteText) {
        this.inviteText = inviteText;
    }

    public boolean isSilent() {
        return silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * True when receiver_name is non-empty; it does not look at the receiver phone, so a calendar
     * attendee with a name also counts.
     */
    public boolean isReceiverGetappUser() {
        return receiver_name != null && !receiver_name.isEmpty();
    }

    /**
     * For app users it prefers the full name of the contact whose phone matches the receiver,
     * since Person.equals compares phones, and otherwise falls back to receiver_name. For anyone
     * else it keeps the first half of the receiver and pads it with asterisks, so the receiver
     * must be non-null there: for a 10-character receiver, the first 5 characters are kept and
     * substring(1, 5) adds 4 asterisks.
     */
    public String visibleReceiverName(ArrayList<Person> contacts) {
        StringBuilder name = new StringBuilder();
        if (isReceiverGetappUser()) {
            int i = contacts.indexOf(new Person(getReceiver(), null, null));
            if (i >= 0) {
                name.append(contacts.get(i).getFullName());
            } else {
                name.append(getReceiver_name());
            }
        } else {
            name.append(getReceiver().substring(0, getReceiver().length() / 2));
            name.append("******************************".substring(1, getReceiver().length() - name.length()));
        }
        return name.toString();
    }

    /**
     * Selects by event local id plus receiver when an event local id exists, which matches equals,
     * and otherwise by invite local id. For event local id abc and receiver o'neil the result is
     * EVENT_LOCAL_UID = 'abc' AND RECEIVER_PHONE = 'o''neil'. String.valueOf turns a null receiver
     * or local id into the text null.
     */
    public String whereClause() {
        StringBuilder whereClause = new StringBuilder();

        // single quotes are doubled so values cannot break out of the SQL literal
        if (getEvent_local_id() != null && !getEvent_local_id().isEmpty()) {
            whereClause.append("EVENT_LOCAL_UID = '");
            whereClause.append(getEvent_local_id().replace("'", "''"));
            whereClause.append("' AND RECEIVER_PHONE = '");
            whereClause.append(String.valueOf(getReceiver()).replace("'", "''"));
            whereClause.append("'");
        } else {
            whereClause.append("INVITE_LOCAL_UID = '");
            whereClause.append(String.valueOf(getLocal_id()).replace("'", "''"));
            whereClause.append("'");
        }

        return whereClause.toString();
    }

    // maps a calendar attendee status to the app's acceptance status
    private static int fromGoogleToGetappStatus(int status) {
        // Accepted maps to 1, declined to 2 and tentative to 3; every other attendee status, such
        // as none or invited, maps to 0.
        switch (status) {
            case CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED:
                return 1;
            case CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED:
                return 2;
            case CalendarContract.Attendees.ATTENDEE_STATUS_TENTATIVE:
                return 3;
            default:
                return 0;
        }
    }

    /**
     * Two invites are equal when their event_local_id and receiver are each equal or both null;
     * ids, status and text are ignored, so contains or indexOf treats a re-fetched invite for the
     * same receiver and event as the same one.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Invite invite = (Invite) o;

        if (event_local_id != null ? !event_local_id.equals(invite.event_local_id) : invite.event_local_id != null)
            return false;
        return receiver != null ? receiver.equals(invite.receiver) : invite.receiver == null;

    }

    /**
     * Combines the same two fields as equals with the usual multiplier of 31, so equal invites
     * hash alike; with both fields null the hash is 0.
     */
    @Override
    public int hashCode() {
        int result = event_local_id != null ? event_local_id.hashCode() : 0;
        result = 31 * result + (receiver != null ? receiver.hashCode() : 0);
        return result;
    }
}
