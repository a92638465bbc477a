/*
 * Notification record kept in SQLite: fromCursor builds one from the current row of a cursor,
 * toContentValues produces the matching columns, and toJson serialises the object with Gson. The
 * read and new flags are stored as 1 and 0, and fromCursor reads them back as true only for 1.
 */
package com.fenbevan.getapp.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Notification {

    private String notificationId;
    private long date;
    private int reason;
    private String title;
    private String text;
    private String eventAppId;
    private String chatAppId;
    private boolean isRead;
    private boolean isNew;

    public Notification (){}

    public Notification(String notificationId, long date, int reason, String title, String text, String eventAppId, String chatAppId, boolean isRead, boolean isNew) {
        this.notificationId = notificationId;
        this.date = date;
        this.reason = reason;
        this.title = title;
        this.text = text;
        this.eventAppId = eventAppId;
        this.chatAppId = chatAppId;
        this.isRead = isRead;
        this.isNew = isNew;
    }

    /**
     * Reads the current row without moving the cursor. Only ParseException is caught around the
     * date, so a bad DATE string is logged and date stays 0, while any other failure propagates to
     * the caller.
     */
    public static Notification fromCursor(Cursor cursor) {
        Notification notification = new Notification();
        notification.setNotificationId(cursor.getString(cursor.getColumnIndex("NOTIFICATION_ID")));
        try {
            cursor.getString(cursor.getColumnIndex("DATE"));
            // getTime gives epoch milliseconds, and the text is parsed in the default time zone.
            notification.setDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(cursor.getString(cursor.getColumnIndex("DATE"))).getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        notification.setReason(cursor.getInt(cursor.getColumnIndex("REASON")));

        notification.setTitle(cursor.getString(cursor.getColumnIndex("TITLE")));
        notification.setText(cursor.getString(cursor.getColumnIndex("BODY")));
        notification.setEventAppId(cursor.getString(cursor.getColumnIndex("EVENT_APP_ID")));
        notification.setChatAppId(cursor.getString(cursor.getColumnIndex("CHAT_APP_ID")));
        notification.setNew(cursor.getInt(cursor.getColumnIndex("IS_NEW")) == 1);
        notification.setRead(cursor.getInt(cursor.getColumnIndex("IS_READ")) == 1);
        return notification;
    }

    public String getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(String notificationId) {
        this.notificationId = notificationId;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public int getReason() {
        return reason;
    }

    public void setReason(int reason) {
        this.reason = reason;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getEventAppId() {
        return eventAppId;
    }

    public void setEventAppId(String eventAppId) {
        this.eventAppId = eventAppId;
    }

    public String getChatAppId() {
        return chatAppId;
    }

    public void setChatAppId(String chatAppId) {
        this.chatAppId = chatAppId;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setRead(boolean read) {
        isRead = read;
    }

    public void setNew(boolean aNew) {
        isNew = aNew;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("NOTIFICATION_ID", notificationId);
        // date is multiplied by 1000 before formatting, so this expects it in seconds; a date of 0
        // formats as the epoch start in the local time zone.
        values.put("DATE", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(this.date * 1000)));
        values.put("REASON", reason);
        // Unlike Invite.toContentValues, null fields are put as they are, so an update through
        // these values writes NULL to those columns.
        values.put("TITLE", title);
        values.put("BODY", text);
        values.put("EVENT_APP_ID", eventAppId);
        values.put("CHAT_APP_ID", chatAppId);
        values.put("IS_NEW", isNew ? 1 : 0);
        values.put("IS_READ", isRead ? 1 : 0);
        return values;
    }

    /**
     * A new Gson instance serialises every non-transient field under its Java name, including
     * isRead and isNew.
     */
    public String toJson () {
        return new Gson().toJson(this);
    }
}
