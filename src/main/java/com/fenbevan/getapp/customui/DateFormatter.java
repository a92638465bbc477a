package com.fenbevan.getapp.customui;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats instants (epoch milliseconds) for display, in the device's time zone and language.
 */
public class DateFormatter {

    /**
     * The time of day as HH:mm, e.g. "14:30": the event form parses its hour fields back with
     * that pattern.
     */
    public static String formatTime(long time, Context context) {
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(time));
    }

    /**
     * A medium date, e.g. "Mar 5, 2024" in English.
     */
    public static String formatDate(long time) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(time));
    }

    /**
     * Weekday, day and month, e.g. "Tuesday 5 March", for day headers.
     */
    public static String formatDay(long time) {
        return new SimpleDateFormat("EEEE d MMMM", Locale.getDefault()).format(new Date(time));
    }

    /**
     * Whether the user has chosen a 24-hour clock (or the locale uses one).
     */
    public static boolean is24HourFormat(Context context) {
        return android.text.format.DateFormat.is24HourFormat(context);
    }
}
