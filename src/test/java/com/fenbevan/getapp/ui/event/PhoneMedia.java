/*
 * An in-memory SQLite table served as a content provider under the MediaStore authority, so that
 * image queries in Robolectric tests reach real rows. install() registers the provider, and it
 * must run before addPhoto(), whose insert through the content resolver should land in this
 * provider's table. addPhoto() writes a small JPEG under external storage and inserts a row
 * pointing at it. The Uri it gets back ends with the new row id, and query() narrows a Uri like
 * that to the one row.
 */
package com.fenbevan.getapp.ui.event;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The device's media store, which Robolectric lacks: the images table with the columns the app
 * reads (_id, _data, title, date_modified), and pictures saved as real files on the phone.
 */
public class PhoneMedia extends ContentProvider {
    /**
     * Created in onCreate(), so each provider instance starts with an empty table.
     */
    private SQLiteDatabase db;

    public static void install() {
        Robolectric.setupContentProvider(PhoneMedia.class, MediaStore.AUTHORITY);
    }

    /** Saves a JPEG in the phone's camera folder and lists it; returns its content Uri. */
    public static Uri addPhoto(android.content.Context context, String name) throws Exception {
        // mkdirs() makes the folder so the FileOutputStream can create the file inside it.
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The 80-pixel width is what PickerJobTest checks on the picture the chat receives.
            Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, file.getPath());
        row.put(MediaStore.Images.Media.TITLE, name);
        // The column holds seconds: a lastModified of 5432 ms is stored as 5.
        row.put(MediaStore.Images.Media.DATE_MODIFIED, file.lastModified() / 1000);
        // The resolver routes this to insert() below, which returns EXTERNAL_CONTENT_URI with the
        // new row id appended.
        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        // An INTEGER PRIMARY KEY lets SQLite number the rows 1, 2, … in insert order.
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, date_modified INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // A last segment made only of digits marks a single-item Uri such as …/media/2, and the
        // caller's selection is then replaced by that id.
        if (uri.getLastPathSegment().matches("\\d+")) {
            selection = "_id = " + ContentUris.parseId(uri);
        }
        return db.query("images", projection, selection, args, null, null, sort);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // db.insert returns the new row id, or -1 if the insert fails, and that value is appended
        // to the Uri the caller passed.
        return ContentUris.withAppendedId(uri, db.insert("images", null, values));
    }

    /**
     * Nothing is changed and zero rows are reported.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    /**
     * Every Uri reports image/jpeg, the format addPhoto writes.
     */
    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }
}
