/*
 * Holds one chat message and maps it to and from a database row keyed by the local message UID.
 * toContentValues fills in a random local UID and sets the global id to "-" when they are missing,
 * then writes each field to its column; fromCursor reads the same columns back. The date is kept
 * as Unix seconds in the object and as "yyyy-MM-dd HH:mm:ss" text in the row, attachment bytes as
 * Base64 text, the send status as an enum ordinal and the read flag as 0 or 1. Equality and
 * hashCode use only the local UID, ignoring case, and whereClause selects the row by that same
 * UID.
 */
package com.fenbevan.getapp.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.annotations.Expose;
import com.fenbevan.getapp.backend.CalendarConstants;
import com.fenbevan.getapp.utils.AppUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Chat {

    /**
     * Global UID of the event the message belongs to, stored in EVENT_GLOBAL_UID.
     */
    @Expose
    private String event_id;
    /**
     * Seconds since the epoch; toContentValues multiplies by 1000 to build a Date and fromCursor
     * divides by 1000, so any millisecond part is dropped.
     */
    private long date;
    private int type;
    private int nr;
    private String user;
    private String user_name;
    private String user_avatarUrl;
    //Text
    @Expose
    private String text;
    //Attachment
    private byte [] attachmentData;
    /**
     * Kept raw; getAttachmentPreviewUrl returns it percent-encoded.
     */
    private String attachmentPreviewUrl;
    @Expose
    private String attachmentFilename;
    private int attachmentSize;
    @Expose
    private String attachmentMimeType;
    @Expose
    private String attachmentUrl;
    //Chat
    private String id; //messageUID
    @Expose
    private String appID;  // local message UID
    /**
     * Stored by ordinal, so reordering the SendStatus constants would change what existing rows
     * decode to.
     */
    private CalendarConstants.SendStatus chatStatus;
    private long updatedAt;

    public Chat () {

    }

    /**
     * Changes the chat passed in as well as building the values: a missing appID or id is assigned
     * on the object itself. chatStatus must be set, since its ordinal is read without a null
     * check.
     */
    public static ContentValues toContentValues (Chat chat) {
        ContentValues cv = new ContentValues();

        if (chat.getAppID() == null || chat.appID.isEmpty()) {
            chat.setAppID(UUID.randomUUID().toString());
        }

        // Keeps MESSAGE_GLOBAL_UID non-null, so the null-dropping loop below never removes it.
        if (chat.getId() == null) {
            chat.setId("-");
        }

        cv.put("MESSAGE_LOCAL_UID", chat.getAppID());
        cv.put("MESSAGE_GLOBAL_UID", chat.getId());
        cv.put("EVENT_GLOBAL_UID", chat.getEvent_id());
        // Formatted in the default time zone; for example, date 1 becomes new Date(1000), one
        // second after the epoch, shown in local time.
        cv.put("DATE", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(chat.getDate() * 1000)));
        cv.put("MESSAGE_TYPE", chat.getType());
        cv.put("MESSAGE_NUMBER", chat.getNr());
        cv.put("USER_PHONE", chat.getUser());
        cv.put("USER_NICKNAME", chat.getUser_name());
        cv.put("USER_AVATAR_URL", chat.getUser_avatarUrl());
        cv.put("TEXT", chat.getText());
        cv.put("TRANSMISSION_STATUS", chat.getChatStatus().ordinal());
        cv.put("WHEN_UPDATED", chat.getUpdatedAt());
        // fromCursor reverses this with AppUtils.decodeBase64Bytes.
        cv.put("ATTACHMENT_DATA", AppUtils.encodeBytesToBase64(chat.getAttachmentData()));
        cv.put("ATTACHMENT_URL", chat.getAttachmentUrl());
        // The getter's encoded form is what gets stored, and fromCursor puts it back in the raw
        // field. A second encode leaves it unchanged because '%' is in the allowed set: "a b" is
        // stored as "a%20b" and reads back as "a%20b".
        cv.put("ATTACHMENT_PREVIEW_URL", chat.getAttachmentPreviewUrl());
        cv.put("ATTACHMENT_MIME_TYPE", chat.getAttachmentMimeType());
        cv.put("ATTACHMENT_FILENAME", chat.getAttachmentFilename());
        cv.put("ATTACHMENT_SIZE", chat.getAttachmentSize());
        cv.put("IS_READ", chat.isRead() ? 1 : 0);

        // Drop null values, except the image columns
        Set<Map.Entry<String, Object>> set = cv.valueSet();
        // Keys are collected first and removed after the loop, so the map is not changed while its
        // entry set is being iterated.
        ArrayList<String> toRemove = new ArrayList<String>();
        for (Iterator<Map.Entry<String, Object>> iterator = set.iterator(); iterator.hasNext(); ) {
            Map.Entry<String, Object> me = iterator.next();
            // A removed null column is left out of the statement entirely: an update keeps that
            // column's old value, and an insert gives it the column default.
            if (cv.get(me.getKey()) == null && !me.getKey().equalsIgnoreCase("IMAGE_URL")
                    && !me.getKey().equalsIgnoreCase("IMAGE_DATA"))
                toRemove.add(me.getKey());
        }
        for (String key : toRemove)
            cv.remove(key);

        return cv;
    }

    /**
     * The cursor must be on a row that has every column named here; getColumnIndex gives -1 for a
     * missing one.
     */
    public static Chat fromCursor (Cursor cursor) {
        Chat chat = new Chat();
        chat.setAppID(cursor.getString(cursor.getColumnIndex("MESSAGE_LOCAL_UID")));
        chat.setId(cursor.getString(cursor.getColumnIndex("MESSAGE_GLOBAL_UID")));
        chat.setEvent_id(cursor.getString(cursor.getColumnIndex("EVENT_GLOBAL_UID")));
        chat.setType(cursor.getInt(cursor.getColumnIndex("MESSAGE_TYPE")));
        chat.setNr(cursor.getInt(cursor.getColumnIndex("MESSAGE_NUMBER")));
        chat.setUser(cursor.getString(cursor.getColumnIndex("USER_PHONE")));
        chat.setUser_name(cursor.getString(cursor.getColumnIndex("USER_NICKNAME")));
        chat.setUser_avatarUrl(cursor.getString(cursor.getColumnIndex("USER_AVATAR_URL")));
        chat.setText(cursor.getString(cursor.getColumnIndex("TEXT")));
        // The stored ordinal indexes SendStatus.values(); a number outside its range throws
        // ArrayIndexOutOfBoundsException.
        chat.setChatStatus(CalendarConstants.SendStatus.values()[cursor.getInt(cursor.getColumnIndex("TRANSMISSION_STATUS"))]);

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Parses with the same pattern and time zone used by toContentValues, then divides by
            // 1000 to get back to seconds; only ParseException is swallowed, which leaves date at
            // 0.
            chat.setDate(sdf.parse(cursor.getString(cursor.getColumnIndex("DATE"))).getTime() / 1000);
        } catch (ParseException ignored) {}

        chat.setAttachmentFilename(cursor.getString(cursor.getColumnIndex("ATTACHMENT_FILENAME")));
        chat.setAttachmentUrl(cursor.getString(cursor.getColumnIndex("ATTACHMENT_URL")));
        chat.setAttachmentPreviewUrl(cursor.getString(cursor.getColumnIndex("ATTACHMENT_PREVIEW_URL")));
        chat.setAttachmentSize(cursor.getInt(cursor.getColumnIndex("ATTACHMENT_SIZE")));
        chat.setAttachmentMimeType(cursor.getString(cursor.getColumnIndex("ATTACHMENT_MIME_TYPE")));
        chat.setAttachmentData(AppUtils.decodeBase64Bytes(cursor.getString(cursor.getColumnIndex("ATTACHMENT_DATA"))));

        try {
            // A null value leaves updatedAt at 0. The value is read back as the stored number.
            chat.setUpdatedAt(cursor.getLong(cursor.getColumnIndex("WHEN_UPDATED")));
        } catch (Exception ignored) {}

        // Only the value 1 means read; 0 or any other number gives false.
        chat.setRead(cursor.getInt(cursor.getColumnIndex("IS_READ")) == 1);

        return chat;
    }

    //Chat
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAppID() {
        return appID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public int getNr() {
        return nr;
    }

    public void setNr(int nr) {
        this.nr = nr;
    }

    public String getEvent_id() {
        return event_id;
    }

    public void setEvent_id(String event_id) {
        this.event_id = event_id;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public String getUser_avatarUrl() { return user_avatarUrl; }

    public void setUser_avatarUrl(String user_avatarUrl) { this.user_avatarUrl = user_avatarUrl; }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getAttachmentUrl() {
        return attachmentUrl;
    }

    public void setAttachmentUrl(String attachmentUrl) {
        this.attachmentUrl = attachmentUrl;
    }

    /**
     * Uri.encode keeps letters, digits and the listed characters and percent-encodes everything
     * else; a space, for example, becomes %20.
     */
    public String getAttachmentPreviewUrl() {
        return Uri.encode(attachmentPreviewUrl, "@#&=*+-_.,:!?()/~'%");
    }

    public void setAttachmentPreviewUrl(String attachmentPreviewUrl) {
        this.attachmentPreviewUrl = attachmentPreviewUrl;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public byte[] getAttachmentData() {
        return attachmentData;
    }

    public void setAttachmentData(byte[] attachmentData) {
        this.attachmentData = attachmentData;
    }

    public String getAttachmentFilename() {
        return attachmentFilename;
    }

    public void setAttachmentFilename(String attachmentFilename) {
        this.attachmentFilename = attachmentFilename;
    }

    public int getAttachmentSize() {
        return attachmentSize;
    }

    public void setAttachmentSize(int attachmentSize) {
        this.attachmentSize = attachmentSize;
    }

    public String getAttachmentMimeType() {
        return attachmentMimeType;
    }

    public void setAttachmentMimeType(String attachmentMimeType) {
        this.attachmentMimeType = attachmentMimeType;
    }

    public CalendarConstants.SendStatus getChatStatus() {
        return chatStatus;
    }

    public void setChatStatus(CalendarConstants.SendStatus chatStatus) {
        this.chatStatus = chatStatus;
    }

    private boolean read;

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    /**
     * String.valueOf turns a null appID into the text "null"; an id a'b gives MESSAGE_LOCAL_UID =
     * 'a''b'.
     */
    public String whereClause()
    {
        // Quotes are doubled so the id cannot break out of the SQL literal
        return "MESSAGE_LOCAL_UID = '" + String.valueOf(getAppID()).replace("'", "''") + "'";
    }

    /**
     * Decided by the file name alone, not by attachment bytes or URLs.
     */
    public boolean hasAttachment () {
        return getAttachmentFilename() != null && !getAttachmentFilename().isEmpty();
    }

    /**
     * Matches on appID ignoring case; the other chat's appID is dereferenced, so it must be
     * non-null, while a null appID on this side gives false.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null)
            return false;
        if (!(o instanceof Chat))
            return false;
        Chat otherMyClass = (Chat) o;
        return otherMyClass.getAppID().equalsIgnoreCase(this.getAppID());
    }

    /**
     * Each char goes through toUpperCase and then toLowerCase so that strings equalsIgnoreCase
     * treats as equal hash alike: "Ab" and "aB" both hash as "ab", 31*97+98 = 3105. A null appID
     * hashes to 0.
     */
    @Override
    public int hashCode() {
        String appID = getAppID();
        if (appID == null)
            return 0;
        int h = 0;
        for (int i = 0; i < appID.length(); i++) {
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(appID.charAt(i)));
        }
        return h;
    }
}
