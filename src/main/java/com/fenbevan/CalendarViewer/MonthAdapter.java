package com.fenbevan.CalendarViewer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import java.util.HashMap;
import java.util.Map;

/**
 * Presents the controller's range as month pages: position 0 is the start day's month, and each
 * position adds one month. getMonth and getYear turn a position into a month and year, getPosition
 * does the reverse, and updateCount sets how many pages there are. bindView gives each BaseDayView
 * its drawing parameters as a map, built from the controller's selected, focused and current days.
 * As a controller listener, the adapter recounts its pages when the range changes and refreshes
 * the views after any property change.
 */
public class MonthAdapter extends CalendarAdapter implements CalendarController.ControllerListener {

    private static final String TAG = "MonthAdapter";

    protected final Context context;

    protected final CalendarController controller;

    protected final DayModel model;

    /**
     * Despite its name, this field holds the number of month pages, not days.
     */
    protected int dayCount;

    public MonthAdapter(Context context, DayModel model, CalendarController controller) {
        this.context = context.getApplicationContext();
        this.controller = controller;
        this.controller.addListener(this);
        this.model = model;
        updateCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BaseDayView v = null;
        if (convertView == null) {
            v = new BaseDayView(context);
            v.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            v.setClickable(true);

            // since we set the listener on the view and not the calendar
            // we need to do this instead
            if (parent instanceof BaseCalendarView.OnDayClickListener) {
                v.setOnDayClickListener((BaseCalendarView.OnDayClickListener)parent);
            }

        } else {
            v = (BaseDayView)convertView;
        }

        bindView(position, v);
        return v;
    }

    @Override
    public int getCount() {
        return dayCount;
    }

    /**
     * Builds the view's parameter map. It marks the selected day and focused day only on the page
     * whose year and month match them, and it always includes the week start and today's year,
     * month and day so the view can highlight today.
     */
    @Override
    public void bindView(int position, View convertView) {
        final BaseDayView v = (BaseDayView) convertView;
        v.setModel(model);

        Map<String, Integer> params = (Map<String, Integer>) v.getTag();
        if (params == null) {
            params = new HashMap<String, Integer>();
        }
        int month = getMonth(position);
        int year = getYear(position);

        int selectedDay = -1;
        if (isSelectedMonth(year, month)) {
            selectedDay = controller.getSelectedDay().day;
        }

        int focusedDay = -1;
        if (isFocusedMonth(year, month)) {
            focusedDay = controller.getFocusedDay().day;
        }

        params.put("position", position);
        params.put("month", month);
        params.put("year", year);
        params.put("selected_day", selectedDay);
        params.put("focused_day", focusedDay);
        params.put("week_start", controller.getFirstDayOfWeek());
        params.put("current_year", controller.getCurrentDay().year);
        params.put("current_month", controller.getCurrentDay().month);
        params.put("current_day_of_month", controller.getCurrentDay().day);
        v.setParams(params);
        v.setHideFocusedWeek(false);
        v.invalidate();
    }

    /**
     * This is the inverse of getMonth and getYear. For example, a start of month 10 of year Y and
     * a day in month 1 of year Y+1 give (1-10) + 12 = 3.
     */
    @Override
    public int getPosition(CalendarAdapter.CalendarDay day) {
        // return -1 if the date is out of bounds
        if (day.isBefore(controller.getStartDay()) || day.isAfter(controller.getEndDay())) {
            return -1;
        }

        // calculate the number of months between the two days
        return (day.month - controller.getStartDay().month)  + (day.year - controller.getStartDay().year) * 12;
    }

    @Override
    public void onDaySelected(CalendarAdapter.CalendarDay day) {
        controller.setSelectedDay(day);
        notifyDataSetChanged();
    }

    /**
     * The selected month returns the selected day itself; any other month returns day 1 of that
     * month.
     */
    @Override
    public CalendarAdapter.CalendarDay getItem(int position) {
        int month = getMonth(position);
        int year = getYear(position);

        if (isSelectedMonth(year, month)) {
            return controller.getSelectedDay();
        }

        // otherwise the first day of the month
        return new CalendarAdapter.CalendarDay(year, month, 1);
    }

    /**
     * Both ends are converted to an absolute month number, and the count is inclusive. For
     * example, (Y, 10) and (Y+1, 1) become 12Y+10 and 12Y+13, giving 4 pages.
     */
    protected void updateCount() {
        int start = controller.getStartDay().year * 12 + controller.getStartDay().month;
        int end = controller.getEndDay().year * 12 + controller.getEndDay().month;
        dayCount = end - start + 1;
    }

    /**
     * For non-negative positions the result is always 0 to 11. For example, with a start month of
     * 10, position 3 gives (3+10) % 12 = 1.
     */
    protected int getMonth(int position) {
        return (position + controller.getStartDay().month) % 12;
    }

    /**
     * The year increases each time the month sum passes a multiple of 12. For example, with a
     * start month of 10, position 3 gives Y + 13/12 = Y + 1.
     */
    protected int getYear(int position) {
        return (position + controller.getStartDay().month) / 12 + controller.getStartDay().year;
    }

    protected boolean isSelectedMonth(int year, int month) {
        return controller.getSelectedDay().year == year && controller.getSelectedDay().month == month;
    }

    protected boolean isFocusedMonth(int year, int month) {
        return controller.getFocusedDay().year == year && controller.getFocusedDay().month == month;
    }

    /**
     * Unlike the day adapter, this one does not react to currentDay changes, apart from the
     * refresh that every property change triggers.
     */
    @Override
    public void onPropertyChanged(CalendarController controller, Object who, String prop) {
        if ("firstDayOfWeek".equals(prop) || "startDay".equals(prop) || "endDay".equals(prop)) {
            updateCount();
        }

        if ("selectedDay".equals(prop)) {
            CalendarDay day = (CalendarDay) who;
            if (day != null) {
                getCalendarView().setCurrentDay(day);
            }
        }

        notifyDataSetChanged();
    }

}
