/*
 * Drives the timeline screen as a seeded user sees it: the agenda rows, the header pager of
 * upcoming events, the new-event button, the notifications badge, the navigation drawer and the
 * calendar widget's day marks and taps. Each test gets a fresh AppHost in start, which creates the
 * TimelineUser fixture on it and opens the timeline, and stop shuts the host down. The helpers
 * idleFor and draw advance the paused main looper and render the window so posted work, layout and
 * animations run without a display. Clicks are checked through host.follow, which returns the
 * activity that the click started.
 */
package com.fenbevan.getapp.ui.timeline;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.fenbevan.CalendarViewer.CalendarAdapter.CalendarDay;
import com.fenbevan.CalendarViewer.CalendarViewController.ExpandState;
import com.fenbevan.CalendarViewer.CalendarViewPager;
import com.fenbevan.CalendarViewer.DayModel;
import com.fenbevan.getapp.AppHost;
import com.fenbevan.getapp.R;
import com.fenbevan.getapp.TimelineUser;
import com.fenbevan.getapp.backend.CalendarConstants.DisplayMode;
import com.fenbevan.getapp.models.DayHome;
import com.fenbevan.getapp.models.HomeList;
import com.fenbevan.getapp.ui.archive.ArchiveActivity;
import com.fenbevan.getapp.ui.event.NewEventActivity;
import com.fenbevan.getapp.ui.settings.AboutActivity;
import com.fenbevan.getapp.ui.settings.BlockedContactsActivity;
import com.fenbevan.getapp.ui.settings.GroupsActivity;
import com.fenbevan.getapp.ui.settings.NotificationsActivity;
import com.fenbevan.getapp.ui.settings.SettingsCalendarActivity;
import com.fenbevan.getapp.ui.timeline.adapter.TimelineHeaderAdapter;
import com.fenbevan.getapp.ui.tutorial.Tutorial;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static com.fenbevan.getapp.TimelineUser.DAY;
import static com.fenbevan.getapp.TimelineUser.NOW;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The timeline, and the calendar widget in it, of a user with events from the server and the device. */
@RunWith(RobolectricTestRunner.class)
public class HomeTimelineJobTest {
    private AppHost host;
    /**
     * Rebuilt by start before every test; the tests read its package-visible fields, such as
     * eventsList and calendarController, directly.
     */
    private HomeTimeline home;

    @Before
    public void start() throws Exception {
        host = new AppHost();
        new TimelineUser(host);
        home = TimelineUser.openTimeline(host);
    }

    @After
    public void stop() {
        host.stop();
    }

    /**
     * Moves the main looper's clock forward by millis, running posted and delayed work that falls
     * due in that span.
     */
    private void idleFor(long millis) {
        shadowOf(home.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Draws the whole decor view into an off-screen ARGB_8888 bitmap the size of the window, so
     * work that happens during drawing runs as it would on screen.
     */
    private void draw() {
        View window = home.getWindow().getDecorView();
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /**
     * Turns an epoch-millis instant into the widget's CalendarDay through a Calendar in the
     * default time zone, so the day it names follows that zone.
     */
    private static CalendarDay day(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return CalendarDay.fromCalendar(c);
    }

    @Test
    public void agendaHeaderNewEventBadgeAndDrawer() throws Exception {
        // Takes the first title of each day whose first event has a non-null app ID, in list
        // order; the result must equal the three expected titles exactly.
        List<String> titles = new ArrayList<>();
        for (DayHome day : home.eventsList) {
            if (day.getEvents().get(0).getAppID() != null) {
                titles.add(day.getEvents().get(0).getTitle());
            }
        }
        assertEquals(Arrays.asList("Dinner at Bruno's", "Dentist", "Football"), titles);
        // The recycler's adapter must show one item per day in eventsList.
        assertEquals(home.eventsList.size(), home.timelineAdapter.getAdapterItemCount());

        // The pager keeps only a few pages as children, so each page is made current and the
        // looper idled before the children's titles are read; each title is kept once, in
        // first-seen order.
        ViewPager pager = (ViewPager) home.findViewById(R.id.evedence_viewpager);
        List<String> pages = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i);
            AppHost.idle();
            for (int c = 0; c < pager.getChildCount(); c++) {
                String title = ((TextView) pager.getChildAt(c).findViewById(R.id.header_event_name)).getText().toString();
                if (!pages.contains(title)) pages.add(title);
            }
        }
        // The message prints the gathered page titles if any expected title is missing.
        assertTrue(pages.toString(), pages.containsAll(titles));
        // Until the next reload the header holds the home list's own list, as onServiceBound
        // hands it; a refresh of the panel then hands that list back.
        TimelineHeaderAdapter header = new TimelineHeaderAdapter(host.service.getHomeList().getConfirmedNextEvents(), host.service, home);
        header.replaceEvents(host.service.getHomeList().getConfirmedNextEvents());
        assertEquals(3, header.getCount());
        assertEquals(3, host.service.getHomeList().getConfirmedNextEvents().size());

        // The button must start NewEventActivity, read back through host.follow.
        home.findViewById(R.id.new_event_button).performClick();
        assertEquals(NewEventActivity.class, host.follow(home).getClass());

        // Anna's two invitations
        Toolbar toolbar = (Toolbar) home.findViewById(R.id.toolbar);
        View badge = toolbar.getMenu().findItem(R.id.action_notifications).getActionView();
        assertEquals("2", ((TextView) badge.findViewById(com.mikepenz.actionitembadge.library.R.id.menu_badge)).getText().toString());

        // The home button opens the drawer, and a second of idling lets its opening run.
        shadowOf(home).clickMenuItem(android.R.id.home);
        idleFor(1000);
        // The drawer slides in as it is drawn.
        draw();
        assertTrue(((DrawerLayout) home.findViewById(R.id.drawer_layout)).isDrawerVisible(GravityCompat.START));
        // Each row is scrolled into view and idled before its holder is fetched, since
        // findViewHolderForAdapterPosition returns null for a row that is not laid out; clicking a
        // row's item_menu_layout must start one activity, which follow returns.
        RecyclerView drawer = (RecyclerView) home.findViewById(R.id.navigation_drawer_recycle_items);
        List<Class<?>> opened = new ArrayList<>();
        for (int i = 0; i < drawer.getAdapter().getItemCount(); i++) {
            drawer.scrollToPosition(i);
            idleFor(100);
            drawer.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.item_menu_layout).performClick();
            opened.add(host.follow(home).getClass());
        }
        // The seven drawer entries open these screens in this order, so adding, removing or moving
        // an entry changes this list.
        assertEquals(Arrays.<Class<?>>asList(ArchiveActivity.class, GroupsActivity.class, BlockedContactsActivity.class,
                NotificationsActivity.class, SettingsCalendarActivity.class, Tutorial.class, AboutActivity.class), opened);
    }

    @Test
    public void calendarWidgetMarksTheDaysAndATappedDayScrollsTheAgenda() throws Exception {
        // Marks are read relative to NOW: one day after is EVENT, two days after is AGENDA, four
        // days after has no mark.
        DayModel days = home.calendarDataSource;
        assertEquals(DisplayMode.EVENT, days.getDayState(day(NOW + DAY)));
        assertEquals(DisplayMode.AGENDA, days.getDayState(day(NOW + 2 * DAY)));
        assertEquals(DisplayMode.NONE, days.getDayState(day(NOW + 4 * DAY)));

        // The menu's calendar switch shows the widget in place of the header; the first and the
        // last day of its week are tapped.
        shadowOf(home).clickMenuItem(R.id.action_switch_calendar);
        idleFor(100);
        draw();
        // the widget opens in the week mode that the timeline builds it with, its month header shown
        assertEquals(ExpandState.WEEK, home.calendarController.getMode());
        // A non-empty title shows that the month header was filled in.
        assertNotEquals("", home.calendarController.getCurrentTitle());
        View week = ((CalendarViewPager) home.calendarController.getRootView().findViewById(R.id.week_pager)).getCurrentView();
        List<Date> picked = new ArrayList<>();
        // Taps at x = 1 and x = width - 1, y = 1, land on the first and last day cells of the
        // shown week; each is a DOWN and an UP 10 ms later, then 600 ms of idling lets the
        // selection and the agenda scroll finish.
        for (float x : new float[]{1, week.getWidth() - 1}) {
            long now = SystemClock.uptimeMillis();
            week.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 1, 0));
            week.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, 1, 0));
            idleFor(600);
            // The tapped day becomes the home list's selected filtered date, and the agenda's
            // first visible row must then be that day.
            picked.add(host.service.getHomeList().getSelectedFilteredDate());
            int first = ((LinearLayoutManager) home.timelineRecycler.mRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();
            assertEquals(picked.get(picked.size() - 1), home.eventsList.get(first).getDate());
        }
        // The two edges of the week must pick different days.
        assertNotEquals(picked.get(0), picked.get(1));

        // The same button toggles the widget from week to month and back again.
        home.findViewById(R.id.change_to_monthly_calendar).performClick();
        assertEquals(ExpandState.MONTH, home.calendarController.getMode());
        home.findViewById(R.id.change_to_monthly_calendar).performClick();
        assertEquals(ExpandState.WEEK, home.calendarController.getMode());

        // A home list not loaded yet, as the service makes it on a cold start, has no marks.
        assertEquals(DisplayMode.NONE, new HomeList(null, null, host.app).dayState(Calendar.getInstance()));
    }
}
