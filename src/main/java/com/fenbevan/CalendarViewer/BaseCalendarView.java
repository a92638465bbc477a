/*
 * Draws the shared parts of a calendar grid and turns taps into day callbacks. Construction runs
 * initResources and then initPaints, so every Paint is built from colors and sizes that are
 * already loaded. onTouchEvent stores the latest touch point before the View's own click handling
 * runs. The click and long-click listeners set in initPaints pass that point to the subclass's
 * getDayAt and forward any non-null day to the OnDayClickListener. drawDayLabels and
 * drawDecorations are helpers that subclasses call while drawing.
 */
package com.fenbevan.CalendarViewer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import com.fenbevan.CalendarViewer.CalendarAdapter.CalendarDay;
import com.fenbevan.getapp.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Base class for calendar views.
 */
public abstract class BaseCalendarView extends View {

    /**
     * Indexed by dayIndex in drawDayLabels, so it needs one entry for each column counted by
     * numDays.
     */
    protected static final String[] DAY_LABELS = {"SDD", "DDD", "LDD", "MDD", "MDD", "GDD", "VDD"};
    /**
     * Day-number text, filled once by the static block for indexes 1 to 31; index 0 is never set,
     * so look-ups go by day of month, which starts at 1.
     */
    protected static final String[] NUMBER_LABELS = new String[32];
    private static final String TAG = "BaseCalendarView";

    static {
        for (int n = 1; n < NUMBER_LABELS.length; n++) {
            NUMBER_LABELS[n] = String.valueOf(n);
        }
    }

    protected Paint titlePaint;
    protected Paint highlightPaint;
    protected Paint markerPaint;
    protected Paint selectedCirclePaint;
    protected Paint eventPaint;
    protected Paint eventMarkerPaint;

    protected Paint dayLabelPaint;
    protected Paint dayTextPaint;
    /**
     * Read from a boolean resource; when false, drawDayLabels returns without drawing anything.
     */
    protected boolean drawDayLabels;

    /**
     * Inset applied on both the left and the right; drawDayLabels spreads the columns over
     * viewWidth minus twice this value.
     */
    protected int horizontalPadding = 0;

    protected int dayOfWeekTextSize;
    protected int dayTextSize;
    protected int monthTitleTextSize;

    protected int dayTextActiveColor;
    protected int dayTextInactiveColor;
    protected int dayMarkerColor;
    protected int yellowColor;
    protected int whiteColor;

    protected int eventColor;

    protected int todayTextColor;
    protected int titleColor;

    protected int selectedDayTextColor;
    protected int selectedHighlightColor;

    /**
     * Height of the strip above the rows; the day labels are drawn in it, and setTitleColor
     * redraws only this area.
     */
    protected int monthHeaderHeight;
    protected int monthBottomPadding;
    protected int dayMarkerRadius;

    protected int selectedCircleRadius;
    protected int selectedCircleStrokeWidth;

    protected Typeface normalTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
    protected Typeface boldTypeface = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD);

    /**
     * The width of this view.
     */
    protected int viewWidth;

    /**
     * The height of a single week row.
     */
    protected int rowHeight;

    /**
     * Today, with the time of day cleared.
     */
    protected Calendar calendar;

    /**
     * Columns per row; drawDayLabels divides the usable width by this and wraps label indexes with
     * it.
     */
    protected int numDays = 7;
    protected int numRows = 6;

    protected int firstDayOffset = 0;

    /**
     * The first day of the week.
     */
    protected int weekStart = Calendar.SUNDAY;
    protected int columnOffset;

    //Touch variables
    protected float touchX;
    /**
     * Together with touchX, this is the last position seen by onTouchEvent; the click listeners
     * read it because OnClickListener gets no coordinates.
     */
    protected float touchY;
    protected float pendingX;
    protected float pendingY;

    //listeners
    private OnDayClickListener dayClickListener;

    //decorations
    protected List<DayDecoration> decorations = new ArrayList<>();

    public BaseCalendarView(Context context) {
        super(context);
        init();
    }

    protected void init() {
        initResources();
        initPaints();
    }

    protected void initResources() {
        final Resources res = getContext().getResources();

        // Today at midnight: hour, minute, second and millisecond are cleared, so only the date
        // part carries information.
        calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        dayTextActiveColor = res.getColor(R.color.day_text_active);
        dayTextInactiveColor = res.getColor(R.color.day_text_inactive);
        dayMarkerColor = res.getColor(R.color.day_marker_color);
        whiteColor = res.getColor(R.color.white);
        eventColor = res.getColor(R.color.blue_eventapp);
        yellowColor = res.getColor(R.color.yellow);
        todayTextColor = res.getColor(R.color.day_text_today);
        selectedDayTextColor = res.getColor(R.color.day_text_selected);

        titleColor = res.getColor(R.color.calendar_text_title);
        selectedHighlightColor = res.getColor(R.color.selected_highlight);

        dayTextSize = res.getDimensionPixelSize(R.dimen.cv_day_text_size);
        monthTitleTextSize = res.getDimensionPixelSize(R.dimen.cv_month_title_text_size);
        dayOfWeekTextSize = res.getDimensionPixelSize(R.dimen.cv_day_of_week_text_size);

        monthHeaderHeight = res.getDimensionPixelOffset(R.dimen.cv_month_list_item_header_height);

        selectedCircleRadius = res.getDimensionPixelSize(R.dimen.cv_selected_circle_radius);
        selectedCircleStrokeWidth = res.getDimensionPixelSize(R.dimen.cv_selected_circle_stroke_width);
        monthBottomPadding = res.getDimensionPixelSize(R.dimen.cv_month_bottom_padding);

        // The month view's height less its header, split over six week rows; for example, 300 px
        // with a 60 px header gives 40 px rows. Integer division drops any remainder.
        rowHeight = (res.getDimensionPixelOffset(R.dimen.cv_monthview_height) - monthHeaderHeight) / 6;
        drawDayLabels = res.getBoolean(R.bool.draw_day_labels);
        dayMarkerRadius = res.getDimensionPixelSize(R.dimen.cv_day_marker_radius);
    }

    protected void initPaints() {
        titlePaint = new Paint();
        titlePaint.setAntiAlias(true);
        titlePaint.setTextSize(monthTitleTextSize);
        titlePaint.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD));
        titlePaint.setColor(titleColor);
        titlePaint.setTextAlign(Paint.Align.CENTER);
        titlePaint.setStyle(Paint.Style.FILL);

        highlightPaint = new Paint();
        highlightPaint.setAntiAlias(true);
        highlightPaint.setColor(selectedHighlightColor);
        highlightPaint.setStyle(Paint.Style.FILL);

        dayLabelPaint = new Paint();
        dayLabelPaint.setAntiAlias(true);
        dayLabelPaint.setTextSize(dayOfWeekTextSize);
        dayLabelPaint.setColor(titleColor);
        dayLabelPaint.setStyle(Paint.Style.FILL);
        dayLabelPaint.setTextAlign(Paint.Align.CENTER);

        dayTextPaint = new Paint();
        dayTextPaint.setAntiAlias(true);
        dayTextPaint.setTextSize(dayTextSize);
        dayTextPaint.setStyle(Paint.Style.FILL);
        dayTextPaint.setTextAlign(Paint.Align.CENTER);

        markerPaint = new Paint();
        markerPaint.setAntiAlias(true);
        markerPaint.setColor(dayMarkerColor);
        markerPaint.setStyle(Paint.Style.FILL);
        markerPaint.setStrokeWidth(selectedCircleStrokeWidth);

        selectedCirclePaint = new Paint();
        selectedCirclePaint.setAntiAlias(true);
        selectedCirclePaint.setColor(whiteColor);
        selectedCirclePaint.setStyle(Paint.Style.FILL);
        selectedCirclePaint.setStrokeWidth(selectedCircleStrokeWidth);

        eventPaint = new Paint();
        eventPaint.setAntiAlias(true);
        eventPaint.setColor(eventColor);
        eventPaint.setStyle(Paint.Style.FILL);
        eventPaint.setStrokeWidth(selectedCircleStrokeWidth);

        eventMarkerPaint = new Paint();
        eventMarkerPaint.setAntiAlias(true);
        eventMarkerPaint.setColor(yellowColor);
        eventMarkerPaint.setStyle(Paint.Style.FILL);
        eventMarkerPaint.setStrokeWidth(selectedCircleStrokeWidth);

        // The View calls this after a tap ends; onTouchEvent has already stored the UP position,
        // so getDayAt looks up the point where the finger was lifted.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CalendarDay day = getDayAt(touchX, touchY);
                if (day != null) {
                    notifyDayClicked(day);
                }
            }
        });

        // A long press fires while the finger is still down, so it uses the last DOWN or MOVE
        // position. Returning false when no day is found tells the View that the long press was
        // not consumed.
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                CalendarDay day = getDayAt(touchX, touchY);
                if (day != null) {
                    notifyDayLongClicked(day);
                    return true;
                }
                return false;
            }
        });
    }

    public String getTitle() {
        return "";
    }

    /**
     * Updates the stored color and both header paints, then invalidates only the rectangle from
     * the top of the view down to monthHeaderHeight.
     */
    public void setTitleColor(int color) {
        this.titleColor = color;
        titlePaint.setColor(color);
        dayLabelPaint.setColor(color);
        invalidate(0, 0, viewWidth, monthHeaderHeight);
    }

    /**
     * Maps a point in view coordinates to the day drawn there; a null result makes both touch
     * listeners ignore the touch.
     */
    protected abstract CalendarDay getDayAt(float touchX, float touchY);


    protected void drawDayLabels(Canvas canvas) {
        if (!drawDayLabels) return;
        // The baseline sits half the label text size below the middle of the header, which roughly
        // centers the text vertically.
        int y = monthHeaderHeight / 2 + dayOfWeekTextSize / 2;
        // Half of one column's width; for a 700 px view with no padding and seven days, this is
        // 50.
        final int dayWidthHalf = (viewWidth - horizontalPadding * 2) / (numDays * 2);

        for (int i = 0; i < numDays; i++) {
            // Rotates the labels so that the first column shows the week start, wrapping past the
            // last entry with modulo.
            final int dayIndex = (i + weekStart) % numDays;
            // Column center, since dayLabelPaint aligns text to the center: with a half width of
            // 50, column 0 lands at 50 and column 6 at 650, each shifted by the left padding.
            final int x = (2 * i + 1) * dayWidthHalf + horizontalPadding;
            canvas.drawText(DAY_LABELS[dayIndex], x, y, dayLabelPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the position is recorded here; returning the superclass result keeps the View's
        // click and long-click detection, which the listeners in initPaints depend on.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
                touchX = event.getX();
                touchY = event.getY();
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Sets the listener to call when the user selects a day.
     * @param listener The listener to call.
     */
    public void setOnDayClickListener(OnDayClickListener listener) {
        dayClickListener = listener;
    }

    /**
     * Calls the day click listener, if set.
     * @param day The day that was clicked.
     */
    protected void notifyDayClicked(CalendarDay day) {
        if (dayClickListener != null) {
            dayClickListener.onDayClick(this, day);
        }
    }

    /**
     * Long-press counterpart of notifyDayClicked; it does nothing when no listener is set.
     */
    protected void notifyDayLongClicked(CalendarDay day) {
        if (dayClickListener != null) {
            dayClickListener.onDayLongClick(this, day);
        }
    }

    /**
     * Used to communicate user selection of a day.
     */
    public interface OnDayClickListener {

        /**
         * Called when the user clicks on a day.
         * @param view The view containing the day that was clicked.
         * @param day  The day that was clicked.
         */
        void onDayClick(View view, CalendarDay day);

        void onDayLongClick(View view, CalendarDay day);

    }

    /**
     * Draws the decorations placed at the given position.
     */
    protected void drawDecorations(Canvas canvas, DayDecoration.DecorationPosition position) {
        // Decorations are drawn in list order, so a later decoration at the same position paints
        // over an earlier one.
        for (DayDecoration decoration : decorations) {
            if (decoration.getPosition() == position) {
                decoration.draw(this, canvas);
            }
        }
    }

}
