package com.fenbevan.CalendarViewer;

import android.content.Context;
import android.graphics.Canvas;

import com.fenbevan.CalendarViewer.CalendarAdapter.CalendarDay;

import org.joda.time.LocalDate;

import java.util.Map;

/**
 * One week: a header strip, then a row of seven days from the week's start day, laid out like a row
 * of the month view so the two line up while the panel changes height.
 */
public class WeekView extends BaseCalendarView {

    public static final String PARAM_START_YEAR = "start_year";
    public static final String PARAM_START_MONTH = "start_month";
    public static final String PARAM_START_DAY = "start_day";
    public static final String PARAM_END_YEAR = "end_year";
    public static final String PARAM_END_MONTH = "end_month";
    public static final String PARAM_END_DAY = "end_day";
    public static final String PARAM_SELECTED_YEAR = "selected_year";
    public static final String PARAM_SELECTED_MONTH = "selected_month";
    public static final String PARAM_SELECTED_DAY = "selected_day";

    private DayModel model;
    private final CalendarDay[] days = new CalendarDay[7];
    private CalendarDay selectedDay;
    private CalendarDay today;

    public WeekView(Context context) {
        super(context);
    }

    public void setModel(DayModel model) {
        this.model = model;
    }

    /**
     * Takes the week and the days to mark. The map is kept as the view's tag for the next bind.
     */
    public void setParams(Map<String, Object> params) {
        setTag(params);
        weekStart = (Integer) params.get("week_start");
        LocalDate start = getDay(params, PARAM_START_YEAR, PARAM_START_MONTH, PARAM_START_DAY).toLocalDate();
        for (int i = 0; i < days.length; i++) {
            LocalDate date = start.plusDays(i);
            days[i] = new CalendarDay(date.getYear(), date.getMonthOfYear() - 1, date.getDayOfMonth());
        }
        selectedDay = getDay(params, PARAM_SELECTED_YEAR, PARAM_SELECTED_MONTH, PARAM_SELECTED_DAY);
        today = getDay(params, "current_year", "current_month", "current_day_of_month");
    }

    private static CalendarDay getDay(Map<String, Object> params, String year, String month, String day) {
        return new CalendarDay((Integer) params.get(year), (Integer) params.get(month), (Integer) params.get(day));
    }

    /**
     * The month and year of the week's first day.
     */
    @Override
    public String getTitle() {
        return BaseDayView.monthTitle(days[0].year, days[0].month);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        BaseDayView.drawHeader(this, canvas);
        for (int i = 0; i < days.length; i++) {
            CalendarDay day = days[i];
            boolean selected = isSameDay(day, selectedDay);
            int color = selected ? selectedDayTextColor : isSameDay(day, today) ? todayTextColor : dayTextActiveColor;
            BaseDayView.drawDay(this, canvas, model, day, (2 * i + 1) * getWidth() / 14, monthHeaderHeight, color, selected);
        }
    }

    @Override
    protected CalendarDay getDayAt(float touchX, float touchY) {
        int column = (int) (touchX * 7 / getWidth());
        if (column < 0 || column >= days.length) {
            return null;
        }
        CalendarDay day = days[column];
        return new CalendarDay(day.year, day.month, day.day);
    }

    private static boolean isSameDay(CalendarDay a, CalendarDay b) {
        return !a.isBefore(b) && !a.isAfter(b);
    }

    /**
     * The first and last day of a week.
     */
    public static class WeekRange {
        public final CalendarDay start;
        public final CalendarDay end;

        public WeekRange(CalendarDay start, CalendarDay end) {
            this.start = start;
            this.end = end;
        }
    }
}
