/*
 * Describes one change recorded for syncing: the table name, local and global UIDs of the changed
 * row, the parent's local UID, a deletion flag, a timestamp and a count of failed sync attempts.
 * fromCursor builds one from a row read from the database, and whereClause selects that same row
 * by table name plus local UID. The cursor must be on a row that has every column fromCursor
 * reads.
 */
package com.fenbevan.getapp.models;

import android.database.Cursor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Dirty {

    private String tableName;
    private String rowLocalId;
    private String rowGlobalId;
    private String parentLocalId;
    private boolean deleted;
    private Date date;
    /**
     * Number of failed sync attempts, copied as is from FAILED_SYNC_ATTEMPTS.
     */
    private int failed_sync_attempts;

    public Dirty () {

    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getRowLocalId() {
        return rowLocalId;
    }

    public void setRowLocalId(String rowLocalId) {
        this.rowLocalId = rowLocalId;
    }

    public String getRowGlobalId() {
        return rowGlobalId;
    }

    public void setRowGlobalId(String rowGlobalId) {
        this.rowGlobalId = rowGlobalId;
    }

    public String getParentLocalId() {
        return parentLocalId;
    }

    public void setParentLocalId(String parentLocalId) {
        this.parentLocalId = parentLocalId;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getFailed_sync_attempts() {
        return failed_sync_attempts;
    }

    public void setFailed_sync_attempts(int failed_sync_attempts) {
        this.failed_sync_attempts = failed_sync_attempts;
    }

    /**
     * A null value becomes the text "null"; table chat with local id a'b gives TABLE_NAME = 'chat'
     * AND OBJECT_LOCAL_UID = 'a''b'.
     */
    public String whereClause()
    {
        // Quotes are doubled so the values cannot break out of the SQL literals
        return "TABLE_NAME = '" + String.valueOf(getTableName()).replace("'", "''") + "' AND OBJECT_LOCAL_UID = '" + String.valueOf(getRowLocalId()).replace("'", "''") + "'" ;
    }

    public static Dirty fromCursor (Cursor cursor) {
        Dirty dirty = new Dirty();
        dirty.setTableName(cursor.getString(cursor.getColumnIndex("TABLE_NAME")));
        dirty.setRowLocalId(cursor.getString(cursor.getColumnIndex("OBJECT_LOCAL_UID")));
        dirty.setRowGlobalId(cursor.getString(cursor.getColumnIndex("OBJECT_GLOBAL_UID")));
        dirty.setParentLocalId(cursor.getString(cursor.getColumnIndex("PARENT_LOCAL_UID")));
        // Only 1 means deleted; 0 or any other number gives false.
        dirty.setDeleted(cursor.getInt(cursor.getColumnIndex("IS_DELETED")) == 1);

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Only ParseException is swallowed, which leaves date null.
            dirty.setDate(sdf.parse(cursor.getString(cursor.getColumnIndex("DATE"))));
        } catch (ParseException ignored) {}

        dirty.setFailed_sync_attempts(cursor.getInt(cursor.getColumnIndex("FAILED_SYNC_ATTEMPTS")));
        return dirty;
    }

}
