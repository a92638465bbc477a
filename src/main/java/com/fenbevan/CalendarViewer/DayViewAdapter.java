/*
 * Supplies one page per calendar day to a paged day view, where position 0 is the controller's
 * start day and each later position is one day further on. getView inflates or reuses a day
 * layout, and bindView fills its DayView with the model, the day's millisecond range and the day's
 * all-day events, which are shown in a separate grid. A single Calendar, today, is shared by the
 * position methods. Each of them first resets it to the start day through syncCalendar and then
 * adds the position in days. As a controller listener, the adapter recounts its days when the
 * range changes, and it refreshes the views after any property change.
 */
package com.fenbevan.CalendarViewer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenbevan.getapp.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.Days;

/**
 * Adapter for a DayView.
 */
public class DayViewAdapter extends CalendarAdapter implements CalendarController.ControllerListener {

    private static final String TAG = "DayViewAdapter";

    /**
     * The application context from the constructor, used to inflate day layouts and to build the
     * all-day grid adapters.
     */
    private Context context;
    private LayoutInflater inflater;
    private final DayModel model;
    private CalendarController controller;
    private DayView.EventClickListener eventClickListener;

    private int dayCount;

    private DayTitleListener titleListener;

    private long todayMillis;  // the number of milliseconds since January 1, 1970, 00:00:00 GMT for today

    /**
     * Scratch calendar that getItem, getDayStartMillis and getDayEndMillis each overwrite, so no
     * caller may keep state in it between calls.
     */
    private final Calendar today = Calendar.getInstance();  // used for calculations only

    /**
     * The controller must be assigned before syncCalendar and updateCount run, because both read
     * its start day and end day.
     */
    public DayViewAdapter(Context context, DayModel model, CalendarController controller) {
        this.context = context.getApplicationContext();
        inflater = LayoutInflater.from(this.context);
        this.controller = controller;
        this.controller.addListener(this);

        todayMillis = this.controller.getCurrentDay().toCalendar().getTimeInMillis();
        this.model = model;
        syncCalendar();
        updateCount();
    }

    public void setEventClickListener(DayView.EventClickListener eventClickListener) {
        this.eventClickListener = eventClickListener;
    }

    /**
     * Binding order matters: the day range must be set on the DayView before bindAllDayEvents,
     * because that method reads getDayStart and getDayEnd back from the view.
     */
    @Override
    public void bindView(int position, final View view) {
        final DayView dayView = (DayView) view;
        dayView.setModel(model);
        dayView.setOnEventClickListener(eventClickListener);

        // A recycled view keeps its tag map, so only its position entry is overwritten rather than
        // a new map being allocated for each bind.
        Map<String, Integer> params = (Map<String, Integer>) dayView.getTag();
        if (params == null) {
            params = new HashMap<String, Integer>();
        }
        params.put("position", position);
        dayView.setTag(params);

        long dayStart = getDayStartMillis(position);
        long dayEnd = getDayEndMillis(position);
        dayView.setDayRange(dayStart, dayEnd);

        bindAllDayEvents(position, dayView);

        if (titleListener != null) {
            TextView title, titleSecondary;
            ImageView titleIcon;
            // The title widgets are not inside the DayView; they are looked up from the view three
            // parents above it, so the layout nesting must keep that depth.
            final View v = (View)dayView.getParent().getParent().getParent();
            final ViewGroup titleContainer = (ViewGroup)v.findViewById(R.id.day_title_container);
            title = (TextView)titleContainer.findViewById(R.id.day_title);
            titleSecondary = (TextView)titleContainer.findViewById(R.id.day_title_secondary);
            titleIcon = (ImageView)titleContainer.findViewById(R.id.day_title_icon);
            titleListener.updateTitle(dayStart, title, titleSecondary, titleIcon);
        }

        dayView.invalidate();
    }

    /**
     * Rebuilds the all-day list in place: the DayView's own list is cleared, refilled and handed
     * back, and the same list object goes to the grid adapter.
     */
    private void bindAllDayEvents(int position, final DayView dayView) {
        final List<DrawingEvent> allDayEvents = dayView.getAllDayEvents();
        allDayEvents.clear();

        final long startMillis = dayView.getDayStart();
        long endMillis = dayView.getDayEnd();

        // Only events the model returns for the day's start millis are checked, and each one must
        // both draw as all day within this day's range and be visible.
        List<? extends DrawingEvent> events = model.getEventsForDate(startMillis);
        for (DrawingEvent e : events) {
            if (e.isDrawingAllDay(startMillis, endMillis)) {
                if (model.isEventVisible(e)) {
                    allDayEvents.add(e);
                }
            }
        }

        dayView.setAllDayEvents(allDayEvents);
        dayView.onAllDayEventsChanged();

        final AllDayGridView allDayListView = (AllDayGridView)getAllDayContainer(dayView).findViewById(R.id.all_day_list);

        // The grid adapter and click listener are created on the first bind only; later binds pass
        // the refreshed list to the existing adapter, and a tapped grid item is forwarded to the
        // DayView as an event click.
        AllDayGridView.EventAdapter adapter = (AllDayGridView.EventAdapter)allDayListView.getAdapter();
        if (adapter == null) {
            allDayListView.setAdapter(new AllDayGridView.EventAdapter(context, allDayEvents));
            allDayListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    DrawingEvent event = (DrawingEvent)adapterView.getAdapter().getItem(i);
                    dayView.performEventClick(event);
                }
            });
        } else {
            adapter.setEvents(allDayEvents);
        }
    }

    private LinearLayout getAllDayContainer(final DayView dayView) {
        final View v = (View)dayView.getParent().getParent().getParent();
        return (LinearLayout)v.findViewById(R.id.all_day_list_container);
    }

    /**
     * Counts whole days from the start day. For example, a start day on the 1st and a requested
     * day on the 4th of the same month give position 3. Days outside the controller's range give
     * -1.
     */
    @Override
    public int getPosition(CalendarDay day) {
        // return -1 if the date is out of bounds
        if (day.isBefore(controller.getStartDay()) || day.isAfter(controller.getEndDay())) {
            return -1;
        }

        Days days = Days.daysBetween(controller.getStartDay().toJodaDate(), day.toJodaDate());
        return days.getDays();
    }

    @Override
    public void onDaySelected(CalendarDay day) {
        controller.setSelectedDay(day);

        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.day_view, parent, false);
        }

        DayView dayView = (DayView) convertView.findViewById(R.id.day);

        bindView(position, dayView);

        final AllDayGridView allDayListView = (AllDayGridView)convertView.findViewById(R.id.all_day_list);
        // The grid is laid out again after each bind, because its event list may have changed
        // size.
        allDayListView.requestLayout();

        return convertView;
    }

    @Override
    public int getCount() {
        return dayCount;
    }

    /**
     * Day at a given position.
     */
    @Override
    public CalendarDay getItem(int position) {
        // Returns the start day moved forward by position days.
        syncCalendar();
        today.add(Calendar.DAY_OF_YEAR, position);
        return CalendarDay.fromCalendar(today);
    }

    /**
     * The count is inclusive of both ends. For example, a start on the 1st and an end on the 31st
     * of the same month are 30 days apart, so the count is 31.
     */
    private void updateCount() {
        Days days = Days.daysBetween(controller.getStartDay().toJodaDate(), controller.getEndDay().toJodaDate());
        dayCount = days.getDays() + 1;
    }

    /**
     * Get the start millis of the day at this position.
     */
    public long getDayStartMillis(int position) {
        syncCalendar();
        today.add(Calendar.DAY_OF_YEAR, position);
        return today.getTimeInMillis();
    }

    /**
     * Get the end millis of the day at this position.
     */
    public long getDayEndMillis(int position) {
        // Adds the position the same way getDayStartMillis does and then moves to 23:59:59. For
        // example, position 2 gives the start day plus two days, at 23:59:59.
        syncCalendar();
        today.add(Calendar.DAY_OF_YEAR, position);

        // move to the last second of the day
        today.set(Calendar.SECOND, 59);
        today.set(Calendar.MINUTE, 59);
        today.set(Calendar.HOUR_OF_DAY, 23);

        return today.getTimeInMillis();
    }

    /**
     * Must run before each offset is added; otherwise the add would build on the date left by the
     * previous call.
     */
    private void syncCalendar() {
        controller.getStartDay().copyTo(today);
    }

    /**
     * Changes to the first weekday or to the range bounds recount the days. A new selected day,
     * passed in as who, moves the calendar view to that day. A new current day refreshes
     * todayMillis. Every property change ends with a refresh.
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

        if ("currentDay".equals(prop)) {
            todayMillis = this.controller.getCurrentDay().toCalendar().getTimeInMillis();
        }

        notifyDataSetChanged();
    }

    public interface DayTitleListener {
        public void updateTitle(long date, TextView title, TextView titleSecondary, ImageView titleIcon);
    }
}
