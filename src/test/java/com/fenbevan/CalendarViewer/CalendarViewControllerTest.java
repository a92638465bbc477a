/*
 * Robolectric tests drive CalendarViewController inside a FrameLayout of a real Activity, with a
 * UK locale, a config from 1 January 2024 to 1 December 2027 opening in week mode, and a DayModel
 * backed by the eventsByDay map. A Recorder listener appends each tap, mark, mode change and
 * view-type change to heard, and the tests compare that list with what they expect. layout()
 * drains the main looper and lays the parent out at 480x800; it runs before heights or a pager's
 * current view are read. The full-month test draws into a RecordingCanvas and maps each recorded
 * text position back to a day with getDayAtPoint.
 */
package com.fenbevan.CalendarViewer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.fenbevan.CalendarViewer.CalendarAdapter.CalendarDay;
import com.fenbevan.CalendarViewer.CalendarViewController.ExpandState;
import com.fenbevan.CalendarViewer.CalendarViewController.ViewType;
import com.fenbevan.getapp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The calendar widget as HomeTimeline builds it: a parent, a day model and a config. Native graphics,
 * so the full month measures its text as on a device.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class CalendarViewControllerTest {
    /**
     * Kept so restoreLocale can undo the Locale.UK set in setUp; without it later tests in the
     * same process would inherit the UK locale.
     */
    private final Locale defaultLocale = Locale.getDefault();
    /**
     * Keyed by the start-of-day millis from CalendarDay.toCalendar; addEvent, getEventsForDate and
     * getDayState all use that key, so an event shows only on the day whose millis match exactly.
     */
    private final Map<Long, List<DrawingEvent>> eventsByDay = new HashMap<>();
    /**
     * Strings for day taps and marks, enum values for mode and view-type changes, in the order the
     * listener heard them.
     */
    private final List<Object> heard = new ArrayList<>();
    private FrameLayout parent;
    private CalendarViewController calendar;

    private final DayModel model = new DayModel() {
        @Override
        public boolean isEventVisible(DrawingEvent event) {
            return true;
        }

        @Override
        public List<? extends DrawingEvent> getEventsForDate(long date) {
            List<DrawingEvent> events = eventsByDay.get(date);
            return events != null ? events : Collections.<DrawingEvent>emptyList();
        }

        @Override
        public Object getDayState(CalendarDay day) {
            // "EVENT" for a day with any entry in the map, "NONE" for every other day.
            return eventsByDay.containsKey(day.toCalendar().getTimeInMillis()) ? "EVENT" : "NONE";
        }

        @Override
        public String getDayColor(CalendarDay day) {
            return "";
        }
    };

    @Before
    public void setUp() {
        // Weeks start on Monday in this locale.
        Locale.setDefault(Locale.UK);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        parent = new FrameLayout(activity);
        activity.setContentView(parent);
        // Months are zero-based here: 0 is January and 11 is December, the same numbering format()
        // shifts by one.
        CalendarControllerConfig config = CalendarControllerConfig.newBuilder()
                .setStart(new CalendarDay(2024, 0, 1))
                .setEnd(new CalendarDay(2027, 11, 1))
                .setMode(ExpandState.WEEK)
                .setDayModel(model)
                .build();
        calendar = new CalendarViewController(activity, parent, model, config);
        calendar.setListener(new Recorder());
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(defaultLocale);
    }

    @Test
    public void switchesBetweenWeekMonthFullMonthAndDayViews() {
        // Wednesday 12 March 2025; month 2 is March.
        calendar.selectDay(new CalendarDay(2025, 2, 12));
        calendar.setMode(ExpandState.WEEK);
        layout();
        assertEquals(View.VISIBLE, pager(R.id.week_pager).getVisibility());
        assertEquals(View.GONE, pager(R.id.month_pager).getVisibility());
        // Read after layout(), so the container height reflects the mode just set.
        assertEquals(calendar.getHeightForMode(ExpandState.WEEK), calendar.getWeekMonthContainer().getHeight());

        calendar.setMode(ExpandState.MONTH);
        layout();
        assertEquals(View.GONE, pager(R.id.week_pager).getVisibility());
        assertEquals(View.VISIBLE, pager(R.id.month_pager).getVisibility());
        assertEquals(calendar.getHeightForMode(ExpandState.MONTH), calendar.getWeekMonthContainer().getHeight());
        assertTrue(calendar.getHeightForMode(ExpandState.MONTH) > calendar.getHeightForMode(ExpandState.WEEK));
        assertEquals("March 2025", calendar.getCurrentTitle());

        // The full month shows until another view takes its place.
        assertEquals(View.VISIBLE, pager(R.id.full_month_pager).getVisibility());
        calendar.showDayView();
        // Advances the main looper clock by a second so work the switch posts with a delay has run
        // before visibility is read.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, pager(R.id.full_month_pager).getVisibility());
        assertEquals(View.VISIBLE, pager(R.id.day_pager).getVisibility());
        // The day view follows the selected day: 20 March 2025 is 444 days after the range's start.
        calendar.selectDay(new CalendarDay(2025, 2, 20));
        // 366 days of 2024 plus 59 for January and February 2025 plus 19 into March gives 444.
        assertEquals(444, pager(R.id.day_pager).getCurrentItem());
        calendar.showAgendaView();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, pager(R.id.day_pager).getVisibility());

        // The first setMode(WEEK) matches the configured mode and adds nothing; only the switch to
        // MONTH and the two view switches are heard.
        assertEquals(Arrays.<Object>asList(ExpandState.MONTH, ViewType.DAY, ViewType.AGENDA), heard);
    }

    @Test
    public void tappedDayReachesTheListener() {
        calendar.selectDay(new CalendarDay(2025, 2, 12));
        calendar.setMode(ExpandState.WEEK);
        layout();
        // Drops callbacks from setup and selection, so only the tap's callback is compared.
        heard.clear();

        // Wednesday 12 March: the week runs from Monday 10, so Friday 14 is the fifth column.
        View week = pager(R.id.week_pager).getCurrentView();
        // 4.5 sevenths of the width is the centre of column index 4, clear of the cell edges.
        tap(week, 4.5f * week.getWidth() / 7, week.getHeight() / 2f);
        assertEquals(Arrays.<Object>asList("click 2025-3-14"), heard);

        // A tap in the full month marks the day.
        heard.clear();
        layout();
        View month = pager(R.id.full_month_pager).getCurrentView();
        // Monday 3 March opens the second row of March's grid.
        tap(month, 0.5f * month.getWidth() / 7, 1.5f * month.getHeight() / 6);
        assertEquals(Arrays.<Object>asList("marked 2025-3-3"), heard);

        // The bottom-right corner belongs to the grid's last cell, Sunday 6 April.
        heard.clear();
        // Six rows of seven cells from Monday 24 February end at cell 41: 5 February days, 31
        // March days, then 1 to 6 April; a tap on the far edge still lands in that cell.
        tap(month, month.getWidth(), month.getHeight());
        assertEquals(Arrays.<Object>asList("marked 2025-4-6"), heard);
    }

    @Test
    public void fullMonthDrawsTitlesOnTheirDayAndCountsTheOverflow() {
        CalendarDay dinnerDay = new CalendarDay(2025, 2, 5);
        CalendarDay busyDay = new CalendarDay(2025, 2, 20);
        addEvent(dinnerDay, "Dinner");
        // Twenty titles are more than one cell lists, so the day has to fall back on a "+N" label.
        for (int i = 1; i <= 20; i++) {
            addEvent(busyDay, "Busy " + i);
        }
        calendar.selectDay(new CalendarDay(2025, 2, 12));
        layout();

        FullMonthView month = (FullMonthView) pager(R.id.full_month_pager).getCurrentView();
        RecordingCanvas canvas = new RecordingCanvas();
        // onDraw is called directly so every drawText call lands in the recording canvas.
        month.onDraw(canvas);

        int busyTitles = 0;
        int hidden = 0;
        boolean dinnerDrawn = false;
        for (int i = 0; i < canvas.texts.size(); i++) {
            String text = canvas.texts.get(i);
            boolean dinner = text.equals("Dinner");
            boolean busy = text.startsWith("Busy ");
            boolean more = text.startsWith("+");
            // Day numbers and other labels are skipped; only event titles and overflow counts are
            // checked.
            if (dinner || busy || more) {
                // Each text sits in the cell of its day.
                CalendarDay at = month.getDayAtPoint(canvas.xs.get(i), canvas.ys.get(i));
                // A "+N" label is checked against busyDay, the only day with too many titles to
                // list.
                assertEquals(text, format(dinner ? dinnerDay : busyDay), format(at));
            }
            if (dinner) {
                dinnerDrawn = true;
            } else if (busy) {
                busyTitles++;
            } else if (more) {
                // The number after "+" counts the titles left out of the cell.
                hidden = Integer.parseInt(text.substring(1));
            }
        }
        assertTrue(dinnerDrawn);
        assertTrue(busyTitles > 0 && hidden > 0);
        // Shown and hidden titles together must account for all twenty events on the busy day.
        assertEquals(20, busyTitles + hidden);
    }

    @Test
    public void weekPagingCrossesMonthAndYear() {
        // Wednesday 24 December 2025, so the week shown runs Monday 22 to Sunday 28.
        calendar.selectDay(new CalendarDay(2025, 11, 24));
        calendar.setMode(ExpandState.WEEK);
        layout();
        CalendarViewPager weeks = pager(R.id.week_pager);
        assertEquals("2025-12-22 .. 2025-12-28", shownWeek(weeks));

        weeks.setCurrentItem(weeks.getCurrentItem() + 1);
        layout();
        assertEquals("2025-12-29 .. 2026-1-4", shownWeek(weeks));
        // The week that straddles the year still carries December's title; the next week, wholly
        // in January, carries January's.
        assertEquals("December 2025", calendar.getCurrentTitle());

        weeks.setCurrentItem(weeks.getCurrentItem() + 1);
        layout();
        assertEquals("2026-1-5 .. 2026-1-11", shownWeek(weeks));
        assertEquals("January 2026", calendar.getCurrentTitle());

        weeks.setCurrentItem(weeks.getCurrentItem() - 2);
        layout();
        // Two pages back returns to the starting week, so paging back and forth lands on the same
        // weeks.
        assertEquals("2025-12-22 .. 2025-12-28", shownWeek(weeks));
    }

    @Test
    public void lastWeekIsReachedWhenTheRangeStartsOnASunday() {
        // From Sunday 7 January 2024 to Monday 27 December 2027: the last page is the week of the 27th.
        parent.removeAllViews();
        calendar = new CalendarViewController(parent.getContext(), parent, model, CalendarControllerConfig.newBuilder()
                .setStart(new CalendarDay(2024, 0, 7))
                .setEnd(new CalendarDay(2027, 11, 27))
                .setMode(ExpandState.WEEK)
                .setDayModel(model)
                .build());
        calendar.selectDay(new CalendarDay(2027, 11, 27));
        layout();
        // Whole weeks are shown, so the last page runs past the range end to Sunday 2 January
        // 2028.
        assertEquals("2027-12-27 .. 2028-1-2", shownWeek(pager(R.id.week_pager)));
    }

    private CalendarViewPager pager(int id) {
        // Pagers are looked up by layout id under the controller's root view.
        return (CalendarViewPager) calendar.getRootView().findViewById(id);
    }

    private void layout() {
        // Drains posted work first, such as pager updates after a selection, so the measure sees
        // the current state.
        shadowOf(Looper.getMainLooper()).idle();
        // The same 480x800 as RecordingCanvas's bitmap, so drawn positions and tap points share
        // one coordinate space.
        parent.measure(makeMeasureSpec(480, EXACTLY), makeMeasureSpec(800, EXACTLY));
        parent.layout(0, 0, 480, 800);
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point 10 ms apart, with no move between them, form a tap
        // rather than a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the work the view posts on touch, such as its click, before the caller checks
        // heard.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    }

    private static String shownWeek(CalendarViewPager weeks) {
        WeekView week = (WeekView) weeks.getCurrentView();
        // x of 1 and width minus 1 hit the first and last column, a pixel inside the view's edges.
        return format(week.getDayAt(1, 1)) + " .. " + format(week.getDayAt(week.getWidth() - 1, 1));
    }

    private static String format(CalendarDay day) {
        // month + 1 turns the zero-based month into the usual number, so 2025-3-14 is 14 March.
        return day.year + "-" + (day.month + 1) + "-" + day.day;
    }

    private void addEvent(CalendarDay day, String title) {
        // The start of the day is the map key, so these events are found by the same lookup the
        // model uses.
        long start = day.toCalendar().getTimeInMillis();
        List<DrawingEvent> events = eventsByDay.get(start);
        if (events == null) {
            events = new ArrayList<>();
            eventsByDay.put(start, events);
        }
        // Each event starts ten hours after midnight of its day.
        events.add(new TestEvent(title, start + TimeUnit.HOURS.toMillis(10)));
    }

    private class Recorder implements CalendarViewController.ControllerListener {
        @Override
        public void onDayClick(View view, CalendarDay day) {
            heard.add("click " + format(day));
        }

        @Override
        public void onDayLongClick(View view, CalendarDay day) {
        }

        @Override
        public void onViewDayMarked(FullMonthView view, CalendarDay day) {
            heard.add("marked " + format(day));
        }

        @Override
        public void onModeChanged(CalendarViewController parent, ExpandState mode) {
            heard.add(mode);
        }

        @Override
        public void onDataRefresh(CalendarViewController parent) {
        }

        @Override
        public void onHeightChanged(CalendarViewController controller, int top, int width, int panelHeight) {
        }

        @Override
        public void onDecorationClick(View view, DrawingEvent event) {
        }

        @Override
        public void onViewTypeChanged(CalendarViewController controller, ViewType viewType) {
            heard.add(viewType);
        }
    }

    /** Keeps each text drawn with its position. */
    private static class RecordingCanvas extends Canvas {
        /**
         * Three parallel lists: index i of each describes the same drawText call.
         */
        final List<String> texts = new ArrayList<>();
        final List<Float> xs = new ArrayList<>();
        final List<Float> ys = new ArrayList<>();

        RecordingCanvas() {
            // The bitmap gives the canvas a target; drawn texts go to the lists, not to it.
            super(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
            xs.add(x);
            ys.add(y);
        }
    }

    /** A one-hour event. */
    private static class TestEvent implements DrawingEvent {
        private final String title;
        private final long start;

        TestEvent(String title, long start) {
            this.title = title;
            this.start = start;
        }

        @Override
        public int getDrawingColor() {
            return Color.BLUE;
        }

        @Override
        public String getDrawingTitle() {
            return title;
        }

        @Override
        public String getDrawingOwner() {
            return "";
        }

        @Override
        public String getDrawingLocation() {
            return "";
        }

        @Override
        public boolean isDrawingAllDay(long startMillis, long endMillis) {
            // Never all-day, whatever range is asked about.
            return false;
        }

        @Override
        public long getDrawingStartTime() {
            return start;
        }

        @Override
        public long getDrawingEndTime() {
            // Ends one hour after its start.
            return start + TimeUnit.HOURS.toMillis(1);
        }

        @Override
        public int getTextLinesCount() {
            return 1;
        }
    }
}
