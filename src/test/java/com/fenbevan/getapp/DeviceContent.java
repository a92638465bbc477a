/*
 * Stands in for the device's calendar and contacts providers with in-memory SQLite tables. Each
 * URI is mapped to a table by its first path segment and turned into a WHERE clause by its
 * remaining segments. Queries on events are read through a view that joins each event to its
 * calendar.
 */
package com.fenbevan.getapp;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.List;

/**
 * The device's calendar and contacts providers, which Robolectric lacks: the tables and columns
 * that the app reads and writes, in an in-memory database per authority.
 */
public class DeviceContent extends ContentProvider {
    private SQLiteDatabase db;

    public static void install() {
        Robolectric.setupContentProvider(DeviceContent.class, "com.android.calendar");
        Robolectric.setupContentProvider(DeviceContent.class, "com.android.contacts");
    }

    @Override
    public boolean onCreate() {
        // Each provider instance gets its own in-memory database, and install registers one
        // instance per authority, so calendar rows and contact rows live in separate databases
        // even though both databases create every table.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, calendar_displayName TEXT, account_name TEXT,"
                + " account_type TEXT, calendar_color INTEGER, calendar_access_level INTEGER, visible INTEGER DEFAULT 1)");
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, description TEXT,"
                + " dtstart INTEGER, dtend INTEGER, eventTimezone TEXT, eventLocation TEXT, eventStatus INTEGER,"
                + " allDay INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, customAppPackage TEXT, customAppUri TEXT)");
        db.execSQL("CREATE VIEW events_view AS SELECT e.*, c.calendar_displayName, c.calendar_color,"
                + " c.calendar_access_level, c.visible FROM events e LEFT JOIN calendars c ON c._id = e.calendar_id");
        // Renames columns to the instance names the app queries; event_id repeats the event's own
        // _id, so each event counts as exactly one instance.
        db.execSQL("CREATE VIEW instances AS SELECT *, _id AS event_id, dtstart AS begin, dtend AS end FROM events_view");
        db.execSQL("CREATE TABLE attendees (_id INTEGER PRIMARY KEY, event_id INTEGER, attendeeName TEXT,"
                + " attendeeEmail TEXT, attendeeType INTEGER, attendeeRelationship INTEGER, attendeeStatus INTEGER)");
        db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, display_name TEXT,"
                + " data1 TEXT, data2 INTEGER)");
        return true;
    }

    private static String table(Uri uri) {
        List<String> path = uri.getPathSegments();
        // Phone.CONTENT_URI has the path data/phones, so the "data" segment is sent to the phones
        // table.
        return path.get(0).equals("data") ? "phones" : path.get(0);
    }

    private static String where(Uri uri, String selection) {
        List<String> path = uri.getPathSegments();
        String clause = null;
        if (path.get(0).equals("instances")) {
            // An instances URI has the form instances/when/begin/end; instances/when/1000/2000
            // gives "begin < 2000 AND end > 1000", which picks every event that overlaps that
            // window.
            clause = "begin < " + Long.parseLong(path.get(3)) + " AND end > " + Long.parseLong(path.get(2));
        } else if (path.size() == 2 && !path.get(0).equals("data")) {
            clause = "_id = " + ContentUris.parseId(uri);
        }
        if (clause == null) {
            return selection;
        }
        // The caller's selection is parenthesised so that an OR inside it cannot escape the AND
        // with the id or window clause.
        return selection == null ? clause : "(" + selection + ") AND " + clause;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // Reads go through the view so calendar columns are present, while insert, update and
        // delete write to the events table itself.
        String table = table(uri).equals("events") ? "events_view" : table(uri);
        // As a provider's cursor reaches another process: its column lookup ignores case.
        return new MergeCursor(new Cursor[]{db.query(table, projection, where(uri, selection), args, null, null, sort)});
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(table(uri), values, where(uri, selection), args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete(table(uri), where(uri, selection), args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
