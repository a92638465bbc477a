/*
 * Draws one day as 24 rows of hourHeight, each with a grid line and an "HH:00" label left of
 * labelWidth, then each timed event as a coloured rectangle from its start to its end with its
 * shortened title. Callers set the model and setDayRange first, then setAllDayEvents and
 * onAllDayEventsChanged, which rebuilds the timed list from the model. onDraw and onTouchEvent
 * both map times to y through getTimeY with the same half-hour minimum, so a tap lands on the
 * event drawn there. The view's height is fixed at the full day.
 */
package com.fenbevan.CalendarViewer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.fenbevan.getapp.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One day as 24 hour rows with its timed events drawn over them; the all-day events are listed
 * apart (the adapter puts them in the day's AllDayGridView). Tapping an event reports it.
 */
public class DayView extends View {

    private static final int HOURS = 24;

    /**
     * Package-visible so a pager can scroll its container to an hour as hour times hourHeight.
     */
    final int hourHeight;
    private final int labelWidth;

    private final Paint linePaint = new Paint();
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint eventPaint = new Paint();
    private final Paint eventTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private DayModel model;
    private EventClickListener eventClickListener;
    /**
     * Start and end millis of the shown day; getTimeY clamps event times into this range.
     */
    private long dayStart;
    private long dayEnd;
    private List<DrawingEvent> allDayEvents = new ArrayList<>();

    /**
     * The day's visible events that are not all-day.
     */
    private final List<DrawingEvent> events = new ArrayList<>();

    public DayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources res = context.getResources();
        float density = res.getDisplayMetrics().density;
        // At density 2 this is 96 px per hour, so the whole day is 24 × 96 = 2304 px tall.
        hourHeight = (int) (48 * density);
        labelWidth = (int) (48 * density);
        linePaint.setColor(res.getColor(R.color.full_month_grid_color));
        labelPaint.setColor(res.getColor(R.color.other_month_date_label));
        labelPaint.setTextSize(res.getDimensionPixelSize(R.dimen.cv_day_of_week_text_size));
        eventTextPaint.setColor(res.getColor(R.color.white));
        eventTextPaint.setTextSize(res.getDimensionPixelSize(R.dimen.full_month_event_text_size));
    }

    public void setModel(DayModel model) {
        this.model = model;
    }

    public void setOnEventClickListener(EventClickListener listener) {
        this.eventClickListener = listener;
    }

    /**
     * The first and last millisecond of the day shown.
     */
    public void setDayRange(long start, long end) {
        this.dayStart = start;
        this.dayEnd = end;
    }

    public long getDayStart() {
        return dayStart;
    }

    public long getDayEnd() {
        return dayEnd;
    }

    public List<DrawingEvent> getAllDayEvents() {
        return allDayEvents;
    }

    public void setAllDayEvents(List<DrawingEvent> allDayEvents) {
        this.allDayEvents = allDayEvents;
    }

    /**
     * Called after the all-day events were set: takes the rest of the day's events as the timed ones.
     */
    public void onAllDayEventsChanged() {
        // Cleared first so that repeated calls do not add the same events twice.
        events.clear();
        // The model must already be set; it is asked for the events of the day by its start
        // millis.
        for (DrawingEvent e : model.getEventsForDate(dayStart)) {
            // Events that count as all-day within this range are skipped, since they belong to
            // allDayEvents.
            if (model.isEventVisible(e) && !e.isDrawingAllDay(dayStart, dayEnd)) {
                events.add(e);
            }
        }
        invalidate();
    }

    public void performEventClick(DrawingEvent event) {
        if (eventClickListener != null) {
            eventClickListener.onEventClick(this, event);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height ignores the parent's spec and is always the full day; only the width follows
        // the spec.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), HOURS * hourHeight);
    }

    /**
     * The y of a time of the day, clamped to the day.
     */
    private int getTimeY(long millis) {
        // For example, with hourHeight 96 an event starting 90 minutes after dayStart gives 90 *
        // 96 / 60 = 144; a start before the day clamps to 0 and an end after it clamps to the
        // bottom.
        long minutes = (Math.min(Math.max(millis, dayStart), dayEnd) - dayStart) / 60000;
        return (int) (minutes * hourHeight / 60);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int hour = 0; hour < HOURS; hour++) {
            int y = hour * hourHeight;
            canvas.drawLine(labelWidth, y, getWidth(), y, linePaint);
            // The baseline sits one text size below the line, so each label is drawn just under
            // its hour line.
            canvas.drawText(String.format(Locale.getDefault(), "%02d:00", hour), 0, y + labelPaint.getTextSize(), labelPaint);
        }
        for (DrawingEvent e : events) {
            int top = getTimeY(e.getDrawingStartTime());
            // Short or zero-length events get at least half an hour of height, so they stay
            // visible and tappable.
            int bottom = Math.max(getTimeY(e.getDrawingEndTime()), top + hourHeight / 2);
            eventPaint.setColor(e.getDrawingColor());
            canvas.drawRect(labelWidth, top, getWidth(), bottom, eventPaint);
            // Titles are cut to the width right of the labels, leaving 4 px on each side.
            String title = FullMonthView.ellipsize(e.getDrawingTitle(), eventTextPaint, getWidth() - labelWidth - 8);
            canvas.drawText(title, labelWidth + 4, top + eventTextPaint.getTextSize() + 4, eventTextPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a release right of the label column is tested; taps on the labels select nothing.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && event.getX() >= labelWidth) {
            // The last drawn event on top wins.
            for (int i = events.size() - 1; i >= 0; i--) {
                DrawingEvent e = events.get(i);
                int top = getTimeY(e.getDrawingStartTime());
                // Same top and bottom as onDraw, including the half-hour minimum height.
                if (event.getY() >= top && event.getY() < Math.max(getTimeY(e.getDrawingEndTime()), top + hourHeight / 2)) {
                    performEventClick(e);
                    break;
                }
            }
        }
        // Taking the down gesture lets the up reach this view.
        return true;
    }

    public interface EventClickListener {
        void onEventClick(DayView view, DrawingEvent event);
    }
}
