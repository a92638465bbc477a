package com.fenbevan.getapp.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * Builds the FenbeVan tree under external storage. mkdirs also creates missing parents and
     * returns false when a folder already exists, so calling this again leaves existing folders as
     * they are.
     */
    public static void createAppDirectories() {
        File filesDir = new File(Environment.getExternalStorageDirectory(), File.separator+"FenbeVan");
        filesDir.mkdirs();

        filesDir = new File(Environment.getExternalStorageDirectory(), File.separator + "FenbeVan/Compressed Videos/");
        filesDir.mkdirs();

        filesDir = new File(Environment.getExternalStorageDirectory(), File.separator + "FenbeVan/Compressed Images/");
        filesDir.mkdirs();

        filesDir = new File(Environment.getExternalStorageDirectory(), File.separator + "FenbeVan/Temp/");
        filesDir.mkdirs();

        filesDir = new File(Environment.getExternalStorageDirectory(), File.separator + "FenbeVan/Audio/");
        filesDir.mkdirs();
    }

    /**
     * Deletes the files left in the Temp folder: copies made by saveUriToTempFile and downloaded
     * attachments.
     */
    public static void cleanUp() {
        File[] files = new File(Environment.getExternalStorageDirectory(), "FenbeVan/Temp").listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /**
     * Returns null if opening the URI, reading it or writing the copy fails; a partly written copy
     * is deleted.
     */
    public static File saveUriToTempFile(String filename, Context context, Uri uri) {
        ContentResolver resolver = context.getContentResolver();
        InputStream is = null;
        FileOutputStream fout = null;
        File tempFile = null;
        try {
            is = resolver.openInputStream(uri);
            tempFile = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "FenbeVan/Temp/", filename);
            // The target folder is the Temp directory made by createAppDirectories. Append is
            // false, so an existing file with the same name is overwritten.
            fout = new FileOutputStream(tempFile, false);
            byte[] buf = new byte[1024];
            int bytesRead;
            while ((bytesRead = is.read(buf)) != -1) {
                fout.write(buf, 0, bytesRead);
            }
            fout.flush();
        } catch (IOException e) {
            Log.e("FileUtils", "", e);
            if (tempFile != null) {
                tempFile.delete();
                tempFile = null;
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e("FileUtils", "", e);
                }
            }
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException e) {
                    Log.e("FileUtils", "", e);
                }
            }
        }
        return tempFile;
    }

    /**
     * A file path for a picked file: a file URI's own path, a content URI's DATA column where the
     * provider has one, or else a copy of the content in the app's cache folder, under the last
     * part of the provider's display name. Null when the content can't be read.
     */
    public static String getFilePathFromUri(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String name = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int data = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (data >= 0 && cursor.getString(data) != null && new File(cursor.getString(data)).canRead()) {
                    return cursor.getString(data);
                }
                int displayName = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (displayName >= 0) {
                    name = cursor.getString(displayName) != null ? new File(cursor.getString(displayName)).getName() : null;
                }
            }
        } catch (Exception e) {
            Log.e("FileUtils", "query " + uri, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (name == null) {
            name = uri.getLastPathSegment() != null ? new File(uri.getLastPathSegment()).getName() : "picked";
        }
        File copy = new File(context.getCacheDir(), name);
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            OutputStream out = null;
            try {
                out = new FileOutputStream(copy);
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                in.close();
                if (out != null) {
                    out.close();
                }
            }
            return copy.getPath();
        } catch (Exception e) {
            Log.e("FileUtils", "copy " + uri, e);
            return null;
        }
    }
}
