/*
 * Shows the same month pages as MonthAdapter, but each page is drawn by a FullMonthView, whose day
 * cells are equal-sized tiles, instead of a BaseDayView. getView creates a view, or casts the
 * recycled one, and bindView then puts the month's parameters into a map for the view to draw
 * from.
 */
package com.fenbevan.CalendarViewer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import java.util.HashMap;
import java.util.Map;

/**
 * Month adapter with different view where each day is the same size. Basically this makes
 * the calendar look like tiles.
 */
public class FullMonthAdapter extends MonthAdapter {

    private static final String TAG = "FullMonthAdapter";

    public FullMonthAdapter(Context context, DayModel model, CalendarController controller) {
        super(context, model, controller);
    }

    /**
     * New views fill the list cell and are made clickable. Day taps go to the parent only when the
     * parent implements OnDayClickListener, because the listener is set on each month view.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FullMonthView v = null;
        if (convertView == null) {
            v = new FullMonthView(context);
            v.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            v.setClickable(true);

            // since we set the listener on the view and not the calendar
            // we need to do this instead
            if (parent instanceof BaseCalendarView.OnDayClickListener) {
                v.setOnDayClickListener((BaseCalendarView.OnDayClickListener)parent);
            }

        } else {
            v = (FullMonthView)convertView;
        }

        bindView(position, v);

        return v;
    }

    /**
     * Overrides the parent's bindView only to cast to FullMonthView; the parameters it builds
     * match those of MonthAdapter.
     */
    @Override
    public void bindView(int position, View convertView) {
        final FullMonthView v = (FullMonthView) convertView;
        v.setModel(model);

        Map<String, Integer> params = (Map<String, Integer>) v.getTag();
        if (params == null) {
            params = new HashMap<String, Integer>();
        }
        int month = getMonth(position);
        int year = getYear(position);

        // A value of -1 means that the selected day or focused day does not fall in this page's
        // month and year, so nothing is marked on this page.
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

}
