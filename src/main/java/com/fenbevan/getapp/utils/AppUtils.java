/*
 * Static helpers for a few jobs: Base64 conversion of bitmaps and byte arrays, shrinking bitmaps
 * by side length or by pixel-memory size, building and truncating Calendar times in the device's
 * default time zone, copying content or URLs into files, and keeping a JSON list of notification
 * entries whose size drives the launcher badge. The methods keep no state of their own. The one
 * shared value is the "NotificationArray" entry in the default shared preferences:
 * addNotificationEntry reads and rewrites it, and clearNotificationEntries resets it to an empty
 * string. writeUriToBase64File and downloadToFile report failure by returning false, while
 * copyFileToDirectory returns null or throws.
 */
package com.fenbevan.getapp.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Base64OutputStream;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.OkHttpClient;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import me.leolin.shortcutbadger.ShortcutBadger;

public class AppUtils {

    private static final String TAG = AppUtils.class.getSimpleName();

    /**
     * True only for a non-null string with at least one character, so a string of spaces counts as
     * not empty.
     */
    public static boolean isNotEmpty(String str) {
        return (str != null) && (str.length() > 0);
    }

    public static String emptyIfInvalid(String str) {
        return (isNotEmpty(str)) ? str : "";
    }

    /**
     * Null or empty input gives null. Otherwise the DEFAULT flags accept line-broken Base64, and
     * BitmapFactory returns null when the decoded bytes are not an image format it knows.
     * Malformed Base64 makes Base64.decode throw IllegalArgumentException, which is not caught
     * here.
     */
    public static Bitmap decodeBase64Bitmap(String str) {
        if ((str == null) || (str.isEmpty())) {
            return null;
        }
        byte[] image = Base64.decode(str, Base64.DEFAULT);
        return BitmapFactory.decodeStream(new ByteArrayInputStream(image));
    }

    public static byte[] decodeBase64Bytes(String str) {
        if ((str == null) || (str.isEmpty())) {
            return null;
        }
        return Base64.decode(str, Base64.DEFAULT);
    }

    /**
     * PNG is lossless, so the quality argument of 100 has no effect. DEFAULT flags wrap the Base64
     * text in lines of 76 characters, which decodeBase64Bitmap accepts again.
     */
    public static String encodeBitmapToBase64(Bitmap bitmap) {
        if (bitmap != null) {
            ByteArrayOutputStream bytArray = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytArray);
            byte[] imgbytes = bytArray.toByteArray();
            return Base64.encodeToString(imgbytes, Base64.DEFAULT);
        }
        else {
            return null;
        }
    }

    public static String encodeBytesToBase64(byte[] bytes) {
        if (bytes != null) {
            return Base64.encodeToString(bytes, Base64.DEFAULT);
        }
        else {
            return null;
        }
    }

    /**
     * Shrinks the bitmap so its longer side is at most max, keeping the aspect ratio with integer
     * math. For example, 4000x3000 with max 1000 gives width 1000 and height 3000*1000/4000 = 750.
     * A square image takes the height branch. A bitmap already within the limit still goes through
     * createScaledBitmap at its own size. A null bitmap gives null.
     */
    public static Bitmap scaleToMaxSide(Bitmap bitmap, int max) {
        Bitmap newBitmap = null;
        if (bitmap != null) {
            int nHeight;
            int nWidth;
            int originalHeight = bitmap.getHeight();
            int originalWidth = bitmap.getWidth();
            nHeight = bitmap.getHeight();
            nWidth = bitmap.getWidth();

            if (originalWidth > originalHeight) {
                if (originalWidth > max) {
                    // Multiplying before dividing keeps precision, because dividing first would
                    // truncate the ratio to 0 for every width above max.
                    nHeight = originalHeight * max / originalWidth;
                    nWidth = max;
                }
            }
            else {
                if (originalHeight > max) {
                    nWidth = originalWidth * max / originalHeight;
                    nHeight = max;
                }
            }

            newBitmap = Bitmap.createScaledBitmap(bitmap, nWidth, nHeight, false);
        }
        return newBitmap;
    }

    /**
     * getByteCount grows with width times height, so scaling each side by the square root of
     * limit/count brings the byte count close to the limit. For example, a 2000x2000 ARGB_8888
     * bitmap is 16,000,000 bytes; with maxKb 1000 the limit is 1,024,000, the factor is
     * sqrt(0.064) ≈ 0.253, and the result is 505x505, or 1,020,100 bytes. A bitmap under the limit
     * is returned as the same instance.
     */
    public static Bitmap scaleToByteLimit(Bitmap bitmap, int maxKb) {
        Bitmap newBitmap = bitmap;
        if (bitmap != null) {
            int byteCount = bitmap.getByteCount();
            int byteLimit = maxKb * 1024;
            if (byteCount > byteLimit) {
                double ham = Math.sqrt(byteLimit / (double) bitmap.getByteCount());
                newBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * ham),
                        (int) (bitmap.getHeight() * ham), false);
            }
        }
        return newBitmap;
    }

    /**
     * month is the zero-based Calendar month (January is 0) and day is the day of the month. The
     * fields are set in the default time zone, and seconds and milliseconds are zeroed so that the
     * same inputs always give the same millisecond value.
     */
    public static long toEpochMillis(int year, int month, int day, int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DATE, day);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * Gives midnight at the start of the date's day in the default time zone. truncateToDay does
     * the same but returns a Date instead of the Calendar.
     */
    public static Calendar toStartOfDayCalendar(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    public static Date truncateToDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    public static OkHttpClient createClient(String sourceUrl) {
        // Plain and secure URLs both use the default client, which verifies certificates and host names
        return new OkHttpClient();
    }

    /**
     * Compares raw offsets only, so daylight saving is ignored. An ID that TimeZone does not
     * recognise falls back to GMT. For a negative offset such as -3:30, toHours gives -3 and the
     * minute remainder is -30, so the minutes are made absolute while the hours keep their sign.
     * For example, an offset of 19,800,000 ms gives 5 hours and 330 - 300 = 30 minutes.
     */
    public static boolean isSameUtcOffset(String timeZoneStr) {
        TimeZone tzForServer = TimeZone.getTimeZone(timeZoneStr);
        TimeZone tzForDeviceRaw =  Calendar.getInstance().getTimeZone();
        long hours = TimeUnit.MILLISECONDS.toHours(tzForDeviceRaw.getRawOffset());
        long minutes = TimeUnit.MILLISECONDS.toMinutes(tzForDeviceRaw.getRawOffset()) - TimeUnit.HOURS.toMinutes(hours);
        long spinHours = TimeUnit.MILLISECONDS.toHours(tzForServer.getRawOffset());
        long spinMinutes = TimeUnit.MILLISECONDS.toMinutes(tzForServer.getRawOffset()) - TimeUnit.HOURS.toMinutes(spinHours);
        minutes = Math.abs(minutes);
        spinMinutes = Math.abs(spinMinutes);
        return (hours == spinHours) && (minutes == spinMinutes);
    }

    /**
     * Writes openTag, then the content behind uri Base64-encoded on one line with NO_WRAP, then
     * closeTag. Only the openTag writer truncates the file; everything after it appends. With a
     * null openTag, any old content stays in front. A failed createNewFile is only printed; the
     * open that follows then fails and the method returns false. Any exception gives false.
     */
    public static boolean writeUriToBase64File(Context context, Uri uri, File file, String openTag, String closeTag) {
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            if (openTag != null) {
                BufferedWriter bf = new BufferedWriter(new FileWriter(file, false));
                bf.append(openTag);
                bf.close();
            }
            InputStream in = context.getContentResolver().openInputStream(uri);
            byte[] input = new byte[8192];
            int read = 0;
            Base64OutputStream out = null;
            try {
                out = new Base64OutputStream(new FileOutputStream(file, true), Base64.NO_WRAP);
                while ((read = in.read(input)) != -1) {
                    out.write(input, 0, read);
                }
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } finally {
                    if (out != null) {
                        out.close();
                    }
                }
            }
            // Append suffix
            if (closeTag != null) {
                BufferedWriter bf = new BufferedWriter(new FileWriter(file, true));
                bf.append(closeTag);
                bf.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Reads the whole body into one array, sized from Content-Length when the server sends one and
     * read to the end otherwise, then writes it out. readFully throws EOFException if the stream
     * ends early, and that is caught as an IOException, so this returns false.
     */
    public static boolean downloadToFile(String urlString, File file) {
        boolean result = false;
        try {
            final URL url = new URL(urlString);
            URLConnection urlConnection = url.openConnection();
            // getContentLength returns -1 when the header is missing or the length does not fit in
            // an int, which selects the read-to-end branch below.
            int fileLength = urlConnection.getContentLength();
            // download the file
            DataInputStream input = new DataInputStream(url.openStream());
            byte[] buffer;
            try {
                if (fileLength < 0) {
                    // No Content-Length: read until the stream ends
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] chunk = new byte[8192];
                    int read;
                    while ((read = input.read(chunk)) != -1) {
                        body.write(chunk, 0, read);
                    }
                    buffer = body.toByteArray();
                } else {
                    buffer = new byte[fileLength];
                    input.readFully(buffer);
                }
            } finally {
                input.close();
            }
            // save the buffered file on local disk
            DataOutputStream output = new DataOutputStream(new FileOutputStream(file));
            try {
                output.write(buffer);
                output.flush();
            } finally {
                output.close();
            }
            // result becomes true only after the whole buffer has been written and the file
            // closed.
            result = true;
        } catch (final MalformedURLException e) {
            // Do nothing
        } catch (final IOException e) {
            // Do nothing
        }
        return result;
    }

    // Method to copy a file to a different directory
    public static File copyFileToDirectory(File srcFile, File destDir) throws IOException {
        // destDir is created with mkdir, one level only, so a missing parent makes this return
        // null. A file of the same name already in destDir is overwritten.
        if (!destDir.exists()) {
            boolean product = destDir.mkdir();
            if (!product) {
                return null;
            }
        }
        File destination = new File(destDir.getPath()+File.separator+srcFile.getName());
        FileChannel source = null;
        FileChannel desti = null;
        try {
            FileInputStream fis= new FileInputStream(srcFile);
            source = fis.getChannel();
            FileOutputStream fos = new FileOutputStream(destination);
            desti = fos.getChannel();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            if (source != null) {
                source.close();
            }
            throw e;
        }
        try {
            source.transferTo(0, source.size(), desti);
        }
        finally {
            if (source != null) {
                source.close();
            }
            if (desti != null) {
                desti.close();
            }
        }
        return destination;
    }

    public static void deleteFile(File file) {
        // Whether the delete succeeded is not reported.
        file.delete();
    }

    /**
     * Adds entry to a JSON string array kept in default shared preferences, skipping duplicates,
     * and sets the launcher badge to the list size. Gson returns null for the empty string that
     * clearNotificationEntries stores, and the null check below turns that into an empty list.
     */
    public static void addNotificationEntry(Context context, String entry) {
        SharedPreferences notificationPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = notificationPreferences.edit();
        Gson gson = new Gson();
        String storedList = notificationPreferences.getString("NotificationArray", "");
        java.lang.reflect.Type  arrayListStringType = new TypeToken<ArrayList<String>>(){}.getType();
        ArrayList<String> notificationList = gson.fromJson(storedList, arrayListStringType);
        if (notificationList == null) {
            notificationList = new ArrayList<>();
        }
        if (!notificationList.contains(entry)) {
            notificationList.add(entry);
            String justifiedListString = gson.toJson(notificationList);
            editor.putString("NotificationArray", justifiedListString);
            // apply writes to disk in the background, while the in-memory value is visible to the
            // next read straight away.
            editor.apply();
            ShortcutBadger.applyCount(context, notificationList.size());
        }
    }

    /**
     * Stores "" rather than removing the key; addNotificationEntry reads that back as an empty
     * list, so the next entry restarts the badge count at 1.
     */
    public static void clearNotificationEntries(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        ShortcutBadger.removeCount(context);
        editor.putString("NotificationArray", "");
        editor.apply();
    }
}
