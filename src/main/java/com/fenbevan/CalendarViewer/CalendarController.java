package com.fenbevan.CalendarViewer;

import com.fenbevan.CalendarViewer.CalendarAdapter.CalendarDay;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Holds the calendar's state (its range, today, the selected and the focused day) and tells its
 * listeners of each change.
 */
public class CalendarController {

    private final List<ControllerListener> listeners = new ArrayList<>();

    private final CalendarDay startDay;
    private final CalendarDay endDay;
    private final CalendarDay currentDay;
    private final int firstDayOfWeek;

    private CalendarDay selectedDay;
    private CalendarDay focusedDay;

    public CalendarController(CalendarControllerConfig config) {
        this.startDay = config.start;
        this.endDay = config.end;
        this.firstDayOfWeek = config.getWeekStart();
        this.currentDay = CalendarDay.fromCalendar(Calendar.getInstance());
        // Today starts both selected and focused.
        this.selectedDay = currentDay;
        this.focusedDay = currentDay;
    }

    /**
     * Today. getToday is the same day.
     */
    public CalendarDay getCurrentDay() {
        return currentDay;
    }

    public CalendarDay getToday() {
        return currentDay;
    }

    /**
     * The first day of the range. getMinDay is the same day.
     */
    public CalendarDay getStartDay() {
        return startDay;
    }

    public CalendarDay getMinDay() {
        return startDay;
    }

    /**
     * The last day of the range. getMaxDay is the same day.
     */
    public CalendarDay getEndDay() {
        return endDay;
    }

    public CalendarDay getMaxDay() {
        return endDay;
    }

    public int getFirstDayOfWeek() {
        return firstDayOfWeek;
    }

    public CalendarDay getSelectedDay() {
        return selectedDay;
    }

    public CalendarDay getFocusedDay() {
        return focusedDay;
    }

    /**
     * Listeners hear "selectedDay" with the new day, only when the day changes.
     */
    public void setSelectedDay(CalendarDay day) {
        if (isSameDay(selectedDay, day)) {
            return;
        }
        selectedDay = day;
        notifyPropertyChanged(day, "selectedDay");
    }

    /**
     * Listeners hear "focusedDay" with the new day, only when the day changes.
     */
    public void setFocusedDay(CalendarDay day) {
        if (isSameDay(focusedDay, day)) {
            return;
        }
        focusedDay = day;
        notifyPropertyChanged(day, "focusedDay");
    }

    /**
     * Selects and focuses the day.
     */
    public void selectDay(CalendarDay day) {
        setSelectedDay(day);
        setFocusedDay(day);
    }

    public void addListener(ControllerListener listener) {
        listeners.add(listener);
    }

    private void notifyPropertyChanged(Object data, String propertyName) {
        for (ControllerListener listener : listeners) {
            listener.onPropertyChanged(this, data, propertyName);
        }
    }

    private static boolean isSameDay(CalendarDay a, CalendarDay b) {
        return !a.isBefore(b) && !a.isAfter(b);
    }

    public interface ControllerListener {
        /**
         * @param data the new value of the property
         */
        void onPropertyChanged(CalendarController controller, Object data, String propertyName);
    }
}
