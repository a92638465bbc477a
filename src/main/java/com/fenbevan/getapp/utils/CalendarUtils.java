package com.fenbevan.getapp.utils;

import android.content.Context;

import com.fenbevan.CalendarViewer.CalendarAdapter.CalendarDay;
import com.fenbevan.CalendarViewer.CalendarViewController;
import com.fenbevan.CalendarViewer.DayModel;
import com.fenbevan.CalendarViewer.DrawingEvent;

import java.util.Collections;
import java.util.List;

/**
 * How the timeline sets up its calendar widget: the mode it opens in, the day model of its
 * config, and whether a day view replaces the agenda.
 */
public class CalendarUtils {

    /**
     * The calendar opens on one week; the user drags it open to the month.
     */
    public static CalendarViewController.ExpandState getCalendarTheme(Context context) {
        return CalendarViewController.ExpandState.WEEK;
    }

    /**
     * A model without events, until the timeline hands the controller its own data source.
     */
    public static DayModel getDayModel(Context context) {
        return new DayModel() {
            @Override
            public boolean isEventVisible(DrawingEvent event) {
                return true;
            }

            @Override
            public List<? extends DrawingEvent> getEventsForDate(long date) {
                return Collections.emptyList();
            }

            @Override
            public Object getDayState(CalendarDay day) {
                return null;
            }

            @Override
            public String getDayColor(CalendarDay day) {
                return "";
            }
        };
    }

    /**
     * The timeline shows its agenda below the calendar; no day view is offered.
     */
    public static boolean isDayViewEnabled(Context context) {
        return false;
    }
}
