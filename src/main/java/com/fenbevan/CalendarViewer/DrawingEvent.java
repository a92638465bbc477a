package com.fenbevan.CalendarViewer;

/**
 * An interface that your custom event classes should implement
 * for event drawing to work in the month and day views.
 */
public interface DrawingEvent {
    /** Should return the color of the event in the calendar. */
    int getDrawingColor();

    /** Should return the title of the event in the calendar. */
    String getDrawingTitle();

    /** Should return the owner of the event in the calendar. */
    String getDrawingOwner();

    /** Should return the location of the event in the calendar. */
    String getDrawingLocation();

    /** Should return whether the event is drawn as all day between the given millis. */
    boolean isDrawingAllDay(long startMillis, long endMillis);

    /** Should return the start time of the event in the calendar. */
    long getDrawingStartTime();

    /** Should return the end time of the event in the calendar. */
    long getDrawingEndTime();

    /** Should return the number of lines of text to display. */
    int getTextLinesCount();

}
