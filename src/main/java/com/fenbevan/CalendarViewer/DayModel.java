package com.fenbevan.CalendarViewer;

import com.fenbevan.CalendarViewer.CalendarAdapter.CalendarDay;

import java.util.List;

/**
 * The data the calendar views draw: the events of each day and each day's state.
 */
public interface DayModel {

    boolean isEventVisible(DrawingEvent event);

    /**
     * The events of the day that starts at these millis.
     */
    List<? extends DrawingEvent> getEventsForDate(long date);

    /**
     * What the day holds; its name tells the day markers to draw: NONE, EVENT (app events), AGENDA
     * (calendar tasks) or EVENT_AND_AGENDA.
     */
    Object getDayState(CalendarDay day);

    /**
     * The colour of the day's tasks, as an RGB integer in a string; empty for none.
     */
    String getDayColor(CalendarDay day);
}
