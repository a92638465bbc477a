package com.fenbevan.CalendarViewer;

import android.graphics.Canvas;

/**
 * Interface to indicate event decorations that are to be painted on a particular day.
 */
public interface DayDecoration {

    public enum DecorationPosition{

        BELOW(), INLINE(), TOP()
    }
    /**
     * The position at which this decoration is drawn with respect to its day (top, below or inline)
     */
    DecorationPosition getPosition();
    /**
     * Called by BaseCalendarView.drawDecorations only for decorations whose position matches the
     * pass being drawn.
     */
    void draw(BaseCalendarView view, Canvas canvas);

}
