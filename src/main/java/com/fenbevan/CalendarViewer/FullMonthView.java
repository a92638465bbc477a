package com.fenbevan.CalendarViewer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.fenbevan.getapp.R;

import java.util.Calendar;
import java.util.List;

/**
 * Month view that draws every day as an equally sized cell together with its events.
 */
public class FullMonthView extends BaseDayView {

    private static final String TAG = "FullMonthView";

    // The number of days (and weeks) in each month view
    protected static final int DAYS_IN_MONTHVIEW = 42;
    protected static final int WEEKS_IN_MONTHVIEW = 6;

    private Paint eventTextPaint;
    private Paint eventColorPaint;
    private Paint currentMonthPaint;
    private Paint selectedCellPaint;
    private Paint moreEventsPaint;

    private Paint dateLabelPaint;
    private Paint gridPaint;
    private Paint highlightPaint;
    private Paint todayCirclePaint;

    private Rect textBounds = new Rect();
    private Point point = new Point();

    // Cache things to ease drawing.
    private int dateLabelSize;
    private int eventTextSize;
    private int datePadding;
    private int eventPadding;
    private int eventColorWidth;

    private int todayRadius;

    // Colors.
    private int accentColor;
    private int otherMonthLabelColor;
    private int whiteColor;
    private int selectedColor;

    // Touch tracking for the pressed cell feedback.
    private int touchSlop;
    private int longPressDelay;
    private long touchDownTime;

    // The day that the user is currently intentionally interacting with.
    private boolean pressed = false;
    private int pressedDay = -1;

    // Scratch objects used to compute the date of each cell.
    private Calendar calendar = Calendar.getInstance();
    private CalendarAdapter.CalendarDay day = CalendarAdapter.CalendarDay.fromCalendar(calendar);
    /**
     * Same indexing as cellLeft, cellTop and dayNumbers.
     */
    private long dayMillis[] = new long[DAYS_IN_MONTHVIEW];  // start millis of each cell, used to look up its events

    public FullMonthView(Context context) {
        super(context);
    }

    @Override
    protected void init() {
        super.init();

        final Resources res = getContext().getResources();
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        longPressDelay = 20;
        accentColor = res.getColor(R.color.accent_blue);
        otherMonthLabelColor = res.getColor(R.color.other_month_date_label);
        whiteColor = res.getColor(android.R.color.white);
        selectedColor = accentColor;
        dateLabelSize = res.getDimensionPixelSize(R.dimen.full_month_date_label_size);
        datePadding = res.getDimensionPixelSize(R.dimen.date_cell_padding);
        eventPadding = res.getDimensionPixelSize(R.dimen.date_cell_event_padding);
        eventTextSize = res.getDimensionPixelSize(R.dimen.full_month_event_text_size);
        eventColorWidth = res.getDimensionPixelSize(R.dimen.date_cell_event_color_width);
        todayRadius = res.getDimensionPixelSize(R.dimen.today_circle_radius);

        gridPaint = new Paint();
        gridPaint.setColor(res.getColor(R.color.full_month_grid_color));
        gridPaint.setStrokeWidth(res.getDimensionPixelSize(R.dimen.full_month_grid_thickness));
        gridPaint.setStyle(Paint.Style.FILL);

        todayCirclePaint = new Paint();
        todayCirclePaint.setAntiAlias(true);
        todayCirclePaint.setColor(accentColor);
        todayCirclePaint.setStyle(Paint.Style.FILL);

        highlightPaint = new Paint();
        highlightPaint.setColor(res.getColor(R.color.accent_blue_highlight));
        highlightPaint.setStyle(Paint.Style.FILL);

        currentMonthPaint = new Paint();
        currentMonthPaint.setStyle(Paint.Style.FILL);
        currentMonthPaint.setColor(res.getColor(R.color.full_month_current_month_cell_color));

        selectedCellPaint = new Paint();
        selectedCellPaint.setStyle(Paint.Style.FILL);
        selectedCellPaint.setColor(res.getColor(R.color.accent_blue_highlight));

        dateLabelPaint = new Paint();
        dateLabelPaint.setTypeface(normalTypeface);
        dateLabelPaint.setColor(accentColor);
        dateLabelPaint.setTextSize(dateLabelSize);
        dateLabelPaint.setAntiAlias(true);
        dateLabelPaint.setStyle(Paint.Style.FILL);

        eventTextPaint = new Paint();
        eventTextPaint.setColor(res.getColor(R.color.full_month_event_text_color));
        eventTextPaint.setTextSize(eventTextSize);
        eventTextPaint.setAntiAlias(true);
        eventTextPaint.setStyle(Paint.Style.FILL);
        eventTextPaint.setTextAlign(Paint.Align.LEFT);

        moreEventsPaint = new Paint();
        moreEventsPaint.setColor(res.getColor(R.color.full_month_event_text_color));
        moreEventsPaint.setTextSize(eventTextSize);
        moreEventsPaint.setAntiAlias(true);
        moreEventsPaint.setStyle(Paint.Style.FILL);
        moreEventsPaint.setTextAlign(Paint.Align.RIGHT);

        eventColorPaint = new Paint();
        eventColorPaint.setStyle(Paint.Style.FILL);
        eventColorPaint.setAntiAlias(true);
    }

    /**
     * Interface method for canvas draws, it's what's called when the view is drawn
     * onto the screen.
     */
    @Override
    public void onDraw(Canvas canvas) {
        // Recomputed on every draw so the cells follow the current size and params.
        updateDayLayout();

        final Rect eventBounds = new Rect();

        for (int i = 0; i < DAYS_IN_MONTHVIEW; i++) {
            int x = cellLeft[i];
            int y = cellTop[i];
            // Integer division. For example, a width of 1000 gives cells 142 px wide and leaves 6
            // px at the right edge.
            int rectRight = x + getWidth() / 7;
            int rectBottom = y + getHeight() / WEEKS_IN_MONTHVIEW;

            // True for the cell being pressed, not for the controller's selected day.
            boolean isSelected = isSelectedDay(i);
            boolean isToday = isToday(i);
            boolean isCurrentMonth = isCurrentMonth(i);

            // draw selection or current month highlight
            if (isSelected) {
                canvas.drawRect(x, y, rectRight, rectBottom, selectedCellPaint);
            } else if (isCurrentMonth) {
                canvas.drawRect(x, y, rectRight, rectBottom, currentMonthPaint);
            }

            // cache the date label where the events start drawing
            Point date = drawDayNumber(canvas, i, x, y, isSelected, isToday, isCurrentMonth, eventBounds);

            eventBounds.left = x + datePadding;
            eventBounds.top = date.y + eventPadding;
            eventBounds.right = rectRight;
            eventBounds.bottom = rectBottom - datePadding;

            if (isToday) {
                int cx = rectRight - todayRadius - datePadding;

                // place the circle around the height of the date label
                int cy = y + datePadding / 2 + dateLabelSize - dateLabelSize / 3;

                canvas.drawCircle(cx, cy, todayRadius, todayCirclePaint);
            }

            drawEvents(canvas, i, eventBounds);
        }

        // Drawn last so the lines sit above the cell fills.
        drawGrid(canvas);
    }

    /**
     * Draws the lines to create the frame around the days.
     */
    private void drawGrid(Canvas canvas) {
        int height = getHeight();
        int width = getWidth();

        int yincrement = height / WEEKS_IN_MONTHVIEW;
        int xincrement = width / 7;

        // draw horizontal grid lines except for the first one
        int y = yincrement;
        // Draws 5 lines at 1/6 to 5/6 of the height. The top and bottom edges get none.
        for (int x = 1; x < WEEKS_IN_MONTHVIEW; x++, y += yincrement) {
            canvas.drawLine(0.0f, y, getWidth(), y, gridPaint);
        }

        // draws vertical days lines
        int x = xincrement;
        for (int i = 1; i < 7; i++, x += xincrement) {
            canvas.drawLine(x, 0.0f, x, height, gridPaint);
        }
    }

    private Point drawDayNumber(Canvas canvas, int i, int x, int y, boolean isSelected, boolean isToday, boolean isCurrentMonth, Rect textBounds) {
        // selectedColor equals accentColor, so only labels of other months that are neither
        // selected nor today get a different color.
        int color = isSelected ? accentColor : (isToday ? selectedColor : !isCurrentMonth ? otherMonthLabelColor : accentColor);
        Typeface typeface = isToday ? boldTypeface : normalTypeface;

        dateLabelPaint.setTypeface(typeface);
        dateLabelPaint.setColor(color);
        x += datePadding;
        y += datePadding / 2 + dateLabelSize;

        String numberLabel = String.valueOf(dayNumbers[i]);
        dateLabelPaint.getTextBounds(numberLabel, 0, numberLabel.length(), textBounds);
        canvas.drawText(numberLabel, x, y, dateLabelPaint);

        // The right edge of the label text and its baseline plus descent.
        point.set(x + textBounds.right - textBounds.left, y + textBounds.bottom);
        return point;
    }

    protected void drawEvents(Canvas canvas, int i, Rect rect) {
        long millis = dayMillis[i];
        List<? extends DrawingEvent> events = model.getEventsForDate(millis);

        int shownEventsCount = 0;
        int eventsCount = (events != null) ? events.size() : 0;

        if (eventsCount == 0) {
            return;
        }

        int startPos = rect.top;
        for (int j = 0; j < eventsCount; j++) {
            // Stops once the next line would start at or below the cell bottom.
            if (startPos >= rect.bottom) {
                break;
            }

            DrawingEvent e = events.get(j);

            // Hidden events take no space.
            if (!model.isEventVisible(e)) {
                continue;
            }

            int eventDrawLeft = rect.left;
            int eventColorRight = eventDrawLeft + eventColorWidth;

            int eventTextLeft = eventColorRight + eventPadding;
            String eventTitle = ellipsize(e.getDrawingTitle(), eventTextPaint, rect.right - eventTextLeft);

            eventTextPaint.getTextBounds(eventTitle, 0, eventTitle.length(), textBounds);
            int eventTextHeight = textBounds.bottom - textBounds.top;
            int eventTextLineBottom = startPos + eventTextSize;
            int eventTextTop = eventTextLineBottom + eventPadding;
            // Centers the measured text height inside a line of eventTextSize pixels.
            int eventTextBaseline = startPos + eventTextHeight + (eventTextSize - eventTextHeight) / 2;
            int eventColorTop = startPos + eventPadding / 2;
            int eventColorBottom = eventTextLineBottom - eventPadding / 2;

            // Visible events not yet drawn, so the count includes the current event.
            int nextEventsCount = 0;
            for (int k = j; k < eventsCount; k++) {
                if (model.isEventVisible(events.get(k))) {
                    nextEventsCount++;
                }
            }

            // If we have a lot of events for that day and we can't fit one more on the
            // view, then we want to say how many hidden events we have to the user,
            // instead of showing one that might get cut off.
            int maxEvents = 2;
            // With more than 2 events still undrawn and no room left above the bottom strip, a
            // "+N" label replaces them. For example, 5 events with 2 drawn shows "+3".
            if (nextEventsCount > maxEvents &&
                    eventTextTop >= rect.bottom - eventPadding - eventTextSize) {
                String hiddenEventText = "+" + String.valueOf(nextEventsCount);
                int hiddenEventX = rect.right - eventPadding * 2;
                int hiddenEventY = rect.bottom - eventPadding - eventTextSize / 2;
                canvas.drawText(hiddenEventText, hiddenEventX, hiddenEventY, moreEventsPaint);
                break;
            }

            // Make sure we will fit all of our event's text in our rect before drawing.
            // Take into consideration the padding that goes below the dateNumber.
            if (eventTextTop < rect.bottom) {
                eventColorPaint.setColor(e.getDrawingColor());
                canvas.drawRect(eventDrawLeft, eventColorTop, eventColorRight, eventColorBottom, eventColorPaint);
                canvas.drawText(eventTitle, eventTextLeft, eventTextBaseline, eventTextPaint);
                startPos = eventTextTop;
                shownEventsCount++;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the spec sizes as given whatever the mode. The adapters give this view
        // MATCH_PARENT layout params.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(width, height);
    }

    /**
     * Indicates whether the specified day cell is the pressed one.
     *
     * @param day The day cell to check, in the range [0-DAYS_IN_MONTHVIEW).
     * @return True if the specified day cell is pressed, false otherwise.
     */
    protected boolean isSelectedDay(int day) {
        return (day != -1 && pressedDay == day);
    }

    /**
     * Recalculates the bounds for each day number in the month.
     */
    @Override
    protected void updateDayLayout() {
        clearDayMillis(); // reset current day millis

        int xincrement = getWidth() / 7;
        int yincrement = getHeight() / WEEKS_IN_MONTHVIEW;
        for (int i = 0; i < DAYS_IN_MONTHVIEW; i++) {
            // Column i % 7, row i / 7. For example, i=9 is column 2, row 1.
            cellLeft[i] = (i % 7) * xincrement;
            cellTop[i] = (i / 7) * yincrement;

            // work out the date shown in this cell
            if (isPreviousMonth(i)) {
                // Cells before the first day count back from the end of the previous month. For
                // example, with prevMonthDayCount 30 and firstDayIndex 3, i=0 gives 28 and i=2
                // gives 30.
                day.day = (prevMonthDayCount - (firstDayIndex - i) + 1);
                day.month = prevMonth;
                day.year = prevYear;
            } else if (isNextMonth(i)) {
                // Example: i = lastDayIndex + 1 gives day 1 of the next month.
                day.day = (i - lastDayIndex);
                day.month = nextMonth;
                day.year = nextYear;
            } else {
                // Example: i = firstDayIndex gives day 1.
                day.day = ((i - firstDayIndex) + 1);
                day.month = month;
                day.year = year;
            }

            // `day` and `calendar` are scratch objects reused for every cell. Each cell's fields
            // are set before this copy.
            day.copyTo(this.calendar);

            dayNumbers[i] = day.day;
            dayMillis[i] = calendar.getTimeInMillis();
        }
    }

    /**
     * Calculates the day at the given position.
     *
     * @param x The x position of the touch event.
     * @param y The y position of the touch event.
     * @return The day, or null if the position wasn't in a day.
     */
    @Override
    public CalendarAdapter.CalendarDay getDayAtPoint(float x, float y) {
        int dayIndex = getDayIndex(x, y);

        if (dayIndex == -1) {
            return null;
        }

        CalendarAdapter.CalendarDay day = new CalendarAdapter.CalendarDay();
        if (isPreviousMonth(dayIndex)) {
            day.year = prevYear;
            day.month = prevMonth;
        } else if (isNextMonth(dayIndex)) {
            day.year = nextYear;
            day.month = nextMonth;
        } else {
            day.year = year;
            day.month = month;
        }

        day.day = dayNumbers[dayIndex];

        return day;
    }

    protected int getDayIndex(float x, float y) {
        int width = getWidth();
        int height = getHeight();

        // Points outside the view throw instead of returning -1.
        if (x < 0 || x > width || y < 0 || y > height) {
            throw new IllegalStateException("Invalid (x,y) position (" + x + "," + y + ")");
        }

        // Example: height 600 gives rows 100 px tall, so y=250 is row 2. Width 700 with x=350 is
        // column 3, which gives index 17. The right leftover strip and the far edges count as
        // the last column and row.
        int yDay = Math.min((int) y / (height / WEEKS_IN_MONTHVIEW), WEEKS_IN_MONTHVIEW - 1);
        return Math.min((int) x / (width / 7), 6) + yDay * 7;
    }

    /**
     * Truncates the event text so that it fits the width, ending cut text with a dot.
     * @param text Event text to ellipsize.
     * @param paint Paint to paint the text with.
     * @param width The width the text has to fit into.
     * @return Truncated text.
     */
    protected static String ellipsize(String text, Paint paint, int width) {
        if (text == null) return "";
        int textLength = text.length();
        // breakText returns how many characters fit in the width.
        width = paint.breakText(text, true, width, null);
        if (textLength <= width) return text;

        if (width == 1) return ".";

        if (width == 0) return "";

        if (width < text.length()) {
            // Example: if 10 of 15 characters fit, the result is those 10 plus ".".
            return text.substring(0, width).concat(".");
        }

        return text;
    }

    /**
     * Clears the cached day millis.
     */
    @Override
    protected void clearDayMillis() {
        super.clearDayMillis();

        // 0 marks a cell whose millis have not been computed.
        for (int i = 0; i < DAYS_IN_MONTHVIEW; i++) {
            dayMillis[i] = 0L;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE: {
                // Measures from the down point to the last point recorded within the slop, not to
                // this event's point.
                int dragMotion = distance(downX, lastX, downY, lastY);
                // A drag beyond the slop turns into a synthetic cancel that clears the pressed
                // cell. Super receives the cancel instead of the real event.
                if (dragMotion > touchSlop) {
                    MotionEvent cancelEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
                    handleTouch(cancelEvent);
                    return super.onTouchEvent(cancelEvent);
                }
                // Updated only while the touch stays within the slop.
                lastX = event.getX();
                lastY = event.getY();
                break;
            }
            default:
                break;
        }

        handleTouch(event);

        return super.onTouchEvent(event);
    }

    private int distance(float x1, float x2, float y1, float y2) {
        return (int) Math.sqrt(Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2));
    }

    private boolean handleTouch(MotionEvent event) {

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                int day = getDayIndex(event.getX(), event.getY());
                if (day >= 0) {
                    pressed = true;
                    touchDownTime = System.currentTimeMillis();
                    // The highlight is delayed. SetPressedRunnable checks `pressed`, so a cancel
                    // that runs before it prevents the highlight.
                    postDelayed(new SetPressedRunnable(day), longPressDelay);
                    return true;
                } else {
                    return false;
                }
            }

            case MotionEvent.ACTION_MOVE:
                break;

            case MotionEvent.ACTION_CANCEL:
                pressedDay = -1;
                pressed = false;
                invalidate();
                return true;

            case MotionEvent.ACTION_UP:
                int day = getDayIndex(event.getX(), event.getY());
                // check for a click
                if (day >= 0) {
                    long millisSinceTouchDown = System.currentTimeMillis() - touchDownTime;
                    // The highlight stays until at least longPressDelay + 50 ms after touch down.
                    // For example, lifting at 30 ms clears it 40 ms later.
                    long timeLeftToRun = longPressDelay + 50 - millisSinceTouchDown;

                    if (timeLeftToRun > 0) {
                        postDelayed(new ClearPressedRunnable(day), timeLeftToRun);
                    } else {
                        post(new ClearPressedRunnable(day));
                    }

                    return true;
                }
        }

        return false;
    }

    private class SetPressedRunnable implements Runnable {
        private int dayPosition;

        public SetPressedRunnable(int dayPosition) {
            this.dayPosition = dayPosition;
        }

        @Override
        public void run() {
            if (pressed) {
                pressedDay = dayPosition;
                invalidate();
            }
        }
    }

    private class ClearPressedRunnable implements Runnable {
        public ClearPressedRunnable(int day) {
        }

        @Override
        public void run() {
            // Clears whichever cell is pressed. The day passed in is not used.
            pressedDay = -1;
            invalidate();
        }
    }

}
