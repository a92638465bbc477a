package com.fenbevan.CalendarViewer;

import android.view.View;

import org.joda.time.LocalDate;

import java.util.Calendar;

/**
 * Base of the pager adapters: one page per week, month or day, bound to the {@link CalendarViewPager}
 * that shows it. Three pairs of methods are two names for one thing (getPosition and getWeekIndex,
 * onDaySelected and setSelectedDay, getItem and getSelectableDay): each pair calls the other, so a
 * subclass overrides one of each.
 */
public abstract class CalendarAdapter extends RecyclingPagerAdapter {

    /**
     * Set by {@link CalendarViewPager#setAdapter}.
     */
    CalendarViewPager calendarView;

    public abstract void bindView(int position, View view);

    /**
     * The page that shows the day, or -1 when the day is out of range.
     */
    public int getPosition(CalendarDay day) {
        return getWeekIndex(day);
    }

    public int getWeekIndex(CalendarDay day) {
        return getPosition(day);
    }

    /**
     * Called by the pager when a day is tapped in one of its pages.
     */
    public void onDaySelected(CalendarDay day) {
        setSelectedDay(day);
    }

    public void setSelectedDay(CalendarDay day) {
        onDaySelected(day);
    }

    public CalendarDay getItem(int position) {
        return getSelectableDay(position);
    }

    public CalendarDay getSelectableDay(int position) {
        return getItem(position);
    }

    /**
     * The day that the page at this position stands for; the controller focuses it when the page is
     * selected.
     */
    public CalendarDay getDay(int position) {
        return getSelectableDay(position);
    }

    /**
     * Rebinds every page shown, see {@link #getItemPosition}.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    public CalendarViewPager getCalendarView() {
        return calendarView;
    }

    /**
     * Pages are rebuilt (from the recycler) on every data change, so they show the new selection,
     * focus and events.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * A date without time; month is 0-based, as in Calendar.MONTH.
     */
    public static class CalendarDay {
        public int year;
        public int month;
        public int day;

        public CalendarDay() {
        }

        public CalendarDay(int year, int month, int day) {
            this.year = year;
            this.month = month;
            this.day = day;
        }

        public static CalendarDay fromCalendar(Calendar calendar) {
            return new CalendarDay(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        }

        /**
         * A new calendar at the start of this day.
         */
        public Calendar toCalendar() {
            Calendar calendar = Calendar.getInstance();
            copyTo(calendar);
            return calendar;
        }

        /**
         * Moves the calendar to the start of this day, so its millis are the day's start millis.
         */
        public void copyTo(Calendar calendar) {
            calendar.set(year, month, day, 0, 0, 0);
            calendar.set(Calendar.MILLISECOND, 0);
        }

        public LocalDate toLocalDate() {
            return new LocalDate(year, month + 1, day);
        }

        public LocalDate toJodaDate() {
            return toLocalDate();
        }

        public boolean isBefore(CalendarDay other) {
            return compareTo(other) < 0;
        }

        public boolean isAfter(CalendarDay other) {
            return compareTo(other) > 0;
        }

        private int compareTo(CalendarDay other) {
            // A month never has more than 31 days, so this orders dates like year, month, day.
            return ((year - other.year) * 12 + month - other.month) * 32 + day - other.day;
        }
    }
}
