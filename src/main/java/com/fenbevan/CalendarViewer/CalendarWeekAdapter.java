/*
 * Pages whole weeks between the controller's min and max days, one WeekView per position. Position
 * 0 is the week that holds the min day, aligned to the controller's first day of week, and each
 * later position adds seven days. One Calendar instance is reused as scratch space by the week
 * range, selection and start/end helpers, so each call overwrites the date left by the previous
 * one. The adapter registers with the controller and recomputes firstDay and weekCount when the
 * range or week start changes.
 */
package com.fenbevan.CalendarViewer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTimeConstants;
import org.joda.time.Weeks;

public class CalendarWeekAdapter extends CalendarAdapter implements CalendarController.ControllerListener {
  private static final String TAG = "CalendarWeekAdapter";

  private final CalendarController model;

  private CalendarDay firstDay;
  private int weekCount;
  private final DayModel config;
  private final Calendar calendar;
  private final Context context;
  private Map<Integer, Object> tags = new HashMap<>();

  public CalendarWeekAdapter(Context context, DayModel config, CalendarController controller) {
    this.context = context.getApplicationContext();

    this.model = controller;
    this.model.addListener(this);

    this.config = config;

    // The time fields are zeroed so only the date moves when the scratch calendar is later set and
    // added to.
    calendar = Calendar.getInstance();
    calendar.set(Calendar.MILLISECOND, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.HOUR, 0);

    // updateWeekCount reads firstDay, so it must run after updateFirstDay.
    updateFirstDay(controller);
    updateWeekCount();
  }

  private void updateFirstDay(CalendarController controller) {
    this.calendar.setFirstDayOfWeek(controller.getFirstDayOfWeek());
    this.firstDay = CalendarUtils.getWeekRange(this.calendar, controller.getMinDay()).start;
  }

  @Override
  public void bindView(int position, View view) {
    WeekView weekView = (WeekView) view;
    weekView.setModel(config);

    // The map stored as the view's tag is reused when present, and keys are overwritten per bind.
    Map<String, Object> params = (Map<String, Object>) weekView.getTag();
    if (params == null) {
      params = new HashMap<String, Object>();
    }

    CalendarDay minDateOfWeek = getWeekStart(position);
    CalendarDay maxDateOfWeek = getWeekEnd(position);

    params.put("position", position);
    params.put("week_start", this.model.getFirstDayOfWeek());
    params.put(WeekView.PARAM_START_YEAR, minDateOfWeek.year);
    params.put(WeekView.PARAM_START_MONTH, minDateOfWeek.month);
    params.put(WeekView.PARAM_START_DAY, minDateOfWeek.day);
    params.put(WeekView.PARAM_END_YEAR, maxDateOfWeek.year);
    params.put(WeekView.PARAM_END_MONTH, maxDateOfWeek.month);
    params.put(WeekView.PARAM_END_DAY, maxDateOfWeek.day);
    params.put(WeekView.PARAM_SELECTED_YEAR, this.model.getSelectedDay().year);
    params.put(WeekView.PARAM_SELECTED_MONTH, this.model.getSelectedDay().month);
    params.put(WeekView.PARAM_SELECTED_DAY, this.model.getSelectedDay().day);
    params.put("current_year", this.model.getToday().year);
    params.put("current_month", this.model.getToday().month);
    params.put("current_day_of_month", this.model.getToday().day);

    weekView.setParams(params);
    weekView.invalidate();
  }

  @Override
  public int getWeekIndex(CalendarDay date) {
    if (date.isBefore(model.getMinDay()) || date.isAfter(model.getMaxDay())) {
      return -1;
    }

    // Whole weeks are truncated. For example, with firstDay on the 1st and a date on the 10th, 9
    // days gives index 1. Dates outside the min and max range give -1.
    return Weeks.weeksBetween(firstDay.toLocalDate(), date.toLocalDate()).getWeeks();
  }

  @Override
  public void setSelectedDay(CalendarDay selectedDay) {
    model.selectDay(selectedDay);
    refresh();
  }

  @Override
  public CalendarDay getSelectableDay(int position) {
    CalendarDay weekStart = getWeekStart(position);
    CalendarDay selected = model.getSelectedDay();
    weekStart.copyTo(calendar);
    boolean foundIt = false;
    // Walks the seven days from the week start. It returns the selected day if it falls inside
    // that week, otherwise the week's first day.
    for (int ii = 0; ii < DateTimeConstants.DAYS_PER_WEEK; ii++) {
      int year = calendar.get(Calendar.YEAR);
      int month = calendar.get(Calendar.MONTH);
      int day = calendar.get(Calendar.DAY_OF_MONTH);
      if (year == selected.year && month == selected.month && day == selected.day) {
        foundIt = true;
        break;
      }

      calendar.add(Calendar.DAY_OF_MONTH, 1);
    }

    if (foundIt) {
      return selected;
    }

    return weekStart;
  }

  private void updateWeekCount() {
    // The +1 counts the partial week holding the max day. For example, 20 days from firstDay gives
    // 2 whole weeks, so 3 pages.
    weekCount = Weeks.weeksBetween(firstDay.toLocalDate(), model.getMaxDay().toLocalDate()).getWeeks() + 1;
  }

  private CalendarDay getWeekStart(int position) {
    calendar.set(Calendar.YEAR, firstDay.year);
    calendar.set(Calendar.MONTH, firstDay.month);
    calendar.set(Calendar.DAY_OF_MONTH, firstDay.day);
    // For example, position 3 adds 21 days to firstDay.
    calendar.add(Calendar.DAY_OF_YEAR, position * DateTimeConstants.DAYS_PER_WEEK);

    return CalendarDay.fromCalendar(calendar);
  }

  private CalendarDay getWeekEnd(int position) {
    calendar.set(Calendar.YEAR, firstDay.year);
    calendar.set(Calendar.MONTH, firstDay.month);
    calendar.set(Calendar.DAY_OF_MONTH, firstDay.day);
    // The end is the start plus 6 days, so the range covers seven days inclusive.
    calendar.add(Calendar.DAY_OF_YEAR, (position * DateTimeConstants.DAYS_PER_WEEK) + 6);
    return CalendarDay.fromCalendar(calendar);
  }

  @Override
  public View getView(int position, View view, ViewGroup parent) {
    WeekView v;
    if (view == null) {
      v = new WeekView(context);
      v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
      v.setClickable(true);
      // A parent that implements the day click listener receives day taps from new views.
      if (parent instanceof BaseCalendarView.OnDayClickListener) {
        v.setOnDayClickListener((BaseCalendarView.OnDayClickListener) parent);
      }
    } else {
      v = (WeekView) view;
    }

    bindView(position, v);

    return v;
  }

  @Override
  public int getCount() {
    return weekCount;
  }

  @Override
  public void onPropertyChanged(CalendarController controller, Object data, String propertyName) {
    // A change to the week start or to either range bound can shift position 0 and the page count.
    if ("firstDayOfWeek".equals(propertyName) || "startDay".equals(propertyName) || "endDay".equals(propertyName)) {
      updateFirstDay(controller);
      updateWeekCount();
    }

    if ("selectedDay".equals(propertyName)) {
      CalendarDay selectedDay = (CalendarDay) data;
      if (selectedDay != null) {
        getCalendarView().setCurrentDay(selectedDay);
      }
    }

    // Every property change triggers a refresh, including ones not handled above.
    refresh();
  }

}
