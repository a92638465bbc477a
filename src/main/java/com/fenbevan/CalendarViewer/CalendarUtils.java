/*
 * Calendar helpers shared by the adapters: the number of days in a 0-based month, and the
 * seven-day span around a date that begins on a Calendar's first day of week.
 */
package com.fenbevan.CalendarViewer;

import java.util.Calendar;

/**
 * Internal class to collect and manage utility functions to be used in several adapters, views and helpers.
 */
public class CalendarUtils {
    private static final String TAG = "CalendarUtils";

    private CalendarUtils() {
        // utility class
    }

    /**
     * Months are 0-based to match java.util.Calendar constants. Any value outside 0 to 11 throws.
     */
    public static int getDaysInMonth(int month, int year) {
        // Handle leap years
        switch (month) {
            case 0:
            case 2:
            case 4:
            case 6:
            case 7:
            case 9:
            case 11:
                return 31;
            case 1:
                // Gregorian leap rule: for example, 2000 gives 29 days but 1900 gives 28.
                if ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0) {
                    return 29;
                }

                return 28;
            case 3:
            case 5:
            case 8:
            case 10:
                return 30;
            default:
                throw new IllegalArgumentException("Invalid Month");
        }
    }

    public static WeekView.WeekRange getWeekRange(Calendar calendar, CalendarAdapter.CalendarDay date) {
        if (calendar == null) {
            calendar = Calendar.getInstance();
        }
        calendar.set(Calendar.YEAR, date.year);
        calendar.set(Calendar.MONTH, date.month);
        calendar.set(Calendar.DAY_OF_MONTH, date.day);

        // Roll to previous week start
        int startDayOfWeek = calendar.getFirstDayOfWeek();
        // The passed calendar is moved in place. With Monday (2) as the first day of the week and
        // a Sunday (1) date, diff is -1, which becomes 6, so the range starts six days earlier on
        // Monday and ends on Sunday.
        int diff = calendar.get(Calendar.DAY_OF_WEEK) - startDayOfWeek;
        if (diff < 0) {
            diff += 7;
        }
        calendar.add(Calendar.DAY_OF_YEAR, -diff);

        CalendarAdapter.CalendarDay start = CalendarAdapter.CalendarDay.fromCalendar(calendar);
        calendar.add(Calendar.DAY_OF_YEAR, 6);
        CalendarAdapter.CalendarDay end = CalendarAdapter.CalendarDay.fromCalendar(calendar);

        return new WeekView.WeekRange(start, end);
    }
}
