package com.fenbevan.CalendarViewer;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;

import com.fenbevan.CalendarViewer.CalendarAdapter.CalendarDay;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

/**
 * Month view: a header strip, then six week rows of rowHeight with the days of the month and the
 * neighbouring months' days that fill its first and last week.
 */
public class BaseDayView extends BaseCalendarView {

    private static final int CELLS = 42;

    protected DayModel model;

    /**
     * Per cell, in week-row order: left and top edge and day of month.
     */
    protected int[] cellLeft = new int[CELLS];
    protected int[] cellTop = new int[CELLS];
    protected int[] dayNumbers = new int[CELLS];

    protected int year;
    protected int month;
    protected int prevYear;
    protected int prevMonth;
    protected int nextYear;
    protected int nextMonth;
    protected int prevMonthDayCount;

    /**
     * The cells of the 1st and of the last day of the month.
     */
    protected int firstDayIndex;
    protected int lastDayIndex;

    protected float downX;
    protected float downY;
    protected float lastX;
    protected float lastY;

    /**
     * -1 when the day is not in this month.
     */
    private int selectedDay = -1;
    private int focusedDay = -1;

    private int currentYear;
    private int currentMonth;
    private int currentDayOfMonth;

    private boolean hideFocusedWeek;

    public BaseDayView(Context context) {
        super(context);
    }

    public void setModel(DayModel model) {
        this.model = model;
    }

    /**
     * Takes the month and the days to mark. The map is kept as the view's tag for the next bind.
     */
    public void setParams(Map<String, Integer> params) {
        setTag(params);
        year = params.get("year");
        month = params.get("month");
        selectedDay = params.get("selected_day");
        focusedDay = params.get("focused_day");
        weekStart = params.get("week_start");
        currentYear = params.get("current_year");
        currentMonth = params.get("current_month");
        currentDayOfMonth = params.get("current_day_of_month");

        // The 1st goes in the column of its weekday, counted from the week start.
        int firstDayOfWeek = new CalendarDay(year, month, 1).toCalendar().get(Calendar.DAY_OF_WEEK);
        firstDayIndex = (firstDayOfWeek - weekStart + 7) % 7;
        lastDayIndex = firstDayIndex + CalendarUtils.getDaysInMonth(month, year) - 1;
        prevMonth = (month + 11) % 12;
        prevYear = month == 0 ? year - 1 : year;
        nextMonth = (month + 1) % 12;
        nextYear = month == 11 ? year + 1 : year;
        prevMonthDayCount = CalendarUtils.getDaysInMonth(prevMonth, prevYear);
        // Laid out now too, so a tap finds its day before the next draw.
        updateDayLayout();
    }

    /**
     * While the panel is between week and month height the focused week row is left out, so the
     * week pager beneath shows through it.
     */
    public void setHideFocusedWeek(boolean hideFocusedWeek) {
        this.hideFocusedWeek = hideFocusedWeek;
        invalidate();
    }

    /**
     * How far below the first row the day's week row is; 0 for a day of another month.
     */
    public int getWeekOffset(CalendarDay day) {
        if (day.year != year || day.month != month) {
            return 0;
        }
        return (firstDayIndex + day.day - 1) / 7 * rowHeight;
    }

    @Override
    public String getTitle() {
        return monthTitle(year, month);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        updateDayLayout();
        drawHeader(this, canvas);

        int focusedRow = focusedDay > 0 ? (firstDayIndex + focusedDay - 1) / 7 : -1;
        int halfColumn = getWidth() / 14;
        for (int i = 0; i < CELLS; i++) {
            if (hideFocusedWeek && i / 7 == focusedRow) {
                continue;
            }
            boolean selected = isCurrentMonth(i) && dayNumbers[i] == selectedDay;
            int color = selected ? selectedDayTextColor : isToday(i) ? todayTextColor
                    : isCurrentMonth(i) ? dayTextActiveColor : dayTextInactiveColor;
            drawDay(this, canvas, model, getCellDay(i), cellLeft[i] + halfColumn, cellTop[i], color, selected);
        }
    }

    /**
     * Computes each cell's edges and day of month.
     */
    protected void updateDayLayout() {
        clearDayMillis();
        for (int i = 0; i < CELLS; i++) {
            cellLeft[i] = (i % 7) * getWidth() / 7;
            cellTop[i] = monthHeaderHeight + (i / 7) * rowHeight;
            dayNumbers[i] = getCellDay(i).day;
        }
    }

    /**
     * Resets the per-cell days before they are computed again.
     */
    protected void clearDayMillis() {
        Arrays.fill(dayNumbers, 0);
    }

    protected boolean isPreviousMonth(int i) {
        return i < firstDayIndex;
    }

    protected boolean isNextMonth(int i) {
        return i > lastDayIndex;
    }

    protected boolean isCurrentMonth(int i) {
        return !isPreviousMonth(i) && !isNextMonth(i);
    }

    protected boolean isToday(int i) {
        CalendarDay day = getCellDay(i);
        return day.year == currentYear && day.month == currentMonth && day.day == currentDayOfMonth;
    }

    private CalendarDay getCellDay(int i) {
        if (isPreviousMonth(i)) {
            return new CalendarDay(prevYear, prevMonth, prevMonthDayCount - firstDayIndex + i + 1);
        } else if (isNextMonth(i)) {
            return new CalendarDay(nextYear, nextMonth, i - lastDayIndex);
        }
        return new CalendarDay(year, month, i - firstDayIndex + 1);
    }

    /**
     * The day drawn at this point, or null above the rows or outside the view.
     */
    public CalendarDay getDayAtPoint(float x, float y) {
        int column = (int) (x * 7 / getWidth());
        if (y < monthHeaderHeight || y >= monthHeaderHeight + numRows * rowHeight || column < 0 || column >= 7) {
            return null;
        }
        return getCellDay(((int) y - monthHeaderHeight) / rowHeight * 7 + column);
    }

    @Override
    protected CalendarDay getDayAt(float touchX, float touchY) {
        return getDayAtPoint(touchX, touchY);
    }

    /**
     * Draws the header strip: the day labels when draw_day_labels is set, the title otherwise.
     */
    static void drawHeader(BaseCalendarView view, Canvas canvas) {
        if (view.drawDayLabels) {
            view.drawDayLabels(canvas);
        } else {
            canvas.drawText(view.getTitle(), view.getWidth() / 2, (view.monthHeaderHeight + view.monthTitleTextSize) / 2, view.titlePaint);
        }
    }

    /**
     * Draws a day centred on x in the row starting at top: a circle behind the selected day, its
     * number, and below it a marker for app events and one in the tasks' colour.
     */
    static void drawDay(BaseCalendarView view, Canvas canvas, DayModel model, CalendarDay day, int x, int top, int color, boolean selected) {
        int y = top + view.rowHeight / 2;
        if (selected) {
            canvas.drawCircle(x, y, view.selectedCircleRadius, view.selectedCirclePaint);
        }
        view.dayTextPaint.setColor(color);
        canvas.drawText(NUMBER_LABELS[day.day], x, y + view.dayTextSize / 3, view.dayTextPaint);
        if (model == null) {
            return;
        }

        String state = String.valueOf(model.getDayState(day));
        boolean events = state.contains("EVENT");
        boolean tasks = state.contains("AGENDA");
        int radius = view.dayMarkerRadius;
        int markerY = top + view.rowHeight - 2 * radius;
        // With both kinds the two markers sit side by side.
        int shift = events && tasks ? 2 * radius : 0;
        if (events) {
            canvas.drawCircle(x - shift, markerY, radius, view.eventMarkerPaint);
        }
        if (tasks) {
            String taskColor = model.getDayColor(day);
            view.markerPaint.setColor(TextUtils.isEmpty(taskColor) ? view.dayMarkerColor : 0xff000000 | Integer.parseInt(taskColor));
            canvas.drawCircle(x + shift, markerY, radius, view.markerPaint);
        }
    }

    static String monthTitle(int year, int month) {
        return new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(new CalendarDay(year, month, 1).toCalendar().getTime());
    }
}
