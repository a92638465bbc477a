/*
 * Drives the home screen: a collapsing header with a pager of upcoming confirmed events, a
 * week/month calendar strip, and a day-by-day timeline, all fed from the bound service's home
 * list. onCreate only wires views and listeners. The data-dependent parts (calendar controller,
 * adapters, first sync) are built in onServiceBound, so listeners that touch calendarController or
 * eventsList depend on that bind having run. Bus events for sync completion and home-list reloads
 * call refreshTimeline and refreshPanels, which re-read the confirmed events and scroll to the
 * selected date. That selected date lives in the home list and is shared by the calendar, the
 * timeline scroll and day clicks.
 */
package com.fenbevan.getapp.ui.timeline;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.marshalchen.ultimaterecyclerview.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.squareup.otto.Subscribe;
import com.fenbevan.CalendarViewer.CalendarAdapter.CalendarDay;
import com.fenbevan.CalendarViewer.CalendarControllerConfig;
import com.fenbevan.CalendarViewer.CalendarViewController;
import com.fenbevan.CalendarViewer.DayModel;
import com.fenbevan.CalendarViewer.DrawingEvent;
import com.fenbevan.CalendarViewer.FullMonthView;
import com.fenbevan.getapp.R;
import com.fenbevan.getapp.backend.CalendarConstants;
import com.fenbevan.getapp.backend.ServiceBoundActivity;
import com.fenbevan.getapp.customui.CustomPager;
import com.fenbevan.getapp.models.CallbackEvent;
import com.fenbevan.getapp.models.DayHome;
import com.fenbevan.getapp.models.EventHome;
import com.fenbevan.getapp.ui.HomeActivity;
import com.fenbevan.getapp.ui.event.EventDetailActivity;
import com.fenbevan.getapp.ui.event.NewEventActivity;
import com.fenbevan.getapp.ui.notifications.NotificationCenterActivity;
import com.fenbevan.getapp.ui.settings.SettingsProfileActivity;
import com.fenbevan.getapp.ui.timeline.adapter.AgendaAdapter;
import com.fenbevan.getapp.ui.timeline.adapter.MenuAdapter;
import com.fenbevan.getapp.ui.timeline.adapter.TimelineHeaderAdapter;
import com.fenbevan.getapp.utils.AppUtils;
import com.fenbevan.getapp.utils.CalendarUtils;
import com.fenbevan.getapp.utils.ImageLoader;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Home timeline activity. As a ViewPager.OnPageChangeListener, onPageSelected turns a page index,
 * taken relative to centerPageIndex, into the toolbar's month title.
 */
public class HomeTimeline extends ServiceBoundActivity implements ViewPager.OnPageChangeListener {
    /**
     * Page index treated as the current week in onPageSelected: page 5000 maps to today, 5001 to
     * one week later and 4999 to one week earlier.
     */
    public static int centerPageIndex = 5000;
    /**
     * Static, so it outlives a single activity instance within the process; markFirstRunDone sets
     * it false after the first full bind.
     */
    private static boolean firstRun = true;
    public CalendarViewController calendarController;
    protected CalendarViewController.ControllerListener calendarListener;
    protected EventDataSource calendarDataSource;
    protected Calendar calendar;
    UltimateRecyclerView timelineRecycler;
    AgendaAdapter timelineAdapter;
    /**
     * Confirmed days from the home list. It is replaced on each refreshTimeline and read by the
     * scroll listener and the delayed scroll runnable, so it stays null until onServiceBound has
     * run.
     */
    ArrayList<DayHome> eventsList;
    StickyRecyclerHeadersDecoration stickyHeaders;
    private int currentMonth;
    private int currentYear;
    private ViewGroup calendarContainer;
    private CalendarControllerConfig calendarConfig;
    private CalendarViewController.ExpandState calendarTheme;
    private SwipeRefreshLayout swipeRefresh;
    private DrawerLayout drawerLayout;
    private RecyclerView drawerRecycler;
    private CircularImageView avatarView;
    private TextView nameText;
    private TextView phoneText;
    private MenuAdapter drawerAdapter;
    /**
     * Starts true, so onServiceBound does not request a sync on its own. onResume sets it false
     * when the service is not yet bound, which hands the first sync request to onServiceBound.
     */
    private boolean syncScheduled = true;
    /**
     * While true, both recyclers consume every touch; refreshTimeline raises it around its adapter
     * update.
     */
    private boolean updatingTimeline = false;
    private Toolbar toolbar;
    private TextView placeholder;
    private AlertDialog progress;
    private TextView calendarSidePanelToggle;
    private CustomPager eventPager;
    private TimelineHeaderAdapter nextEventsAdapter;
    private RelativeLayout sidePanelLayout;
    private FloatingActionButton newEventButton;
    private boolean paused;
    private RecyclerView agendaRecycler;
    private AppBarLayout appBarLayout;
    private CoordinatorLayout coordinatorLayout;
    private Menu optionsMenu;
    /**
     * Unread notification count drawn as a badge on the notifications menu item; it is updated on
     * SYNC_COMPLETED.
     */
    private int notificationCount = 0;
    private MenuItem notificationsItem;
    private Button changeCalendarVisualizationMode;
    /**
     * Pending navigation target from a notification intent. It is held until the service binds,
     * then passed to EventDetailActivity and cleared so the event opens only once.
     */
    private String eventId;
    private boolean isChat;
    private Intent sendIntent;
    private RelativeLayout emptyEventsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timeline_home);

        // Extras from a notification tap are only stored here; the detail screen is opened once
        // the service is available.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            eventId = extras.getString("event_id");
            isChat = extras.getBoolean("is_chat");
            sendIntent = (Intent)extras.get("intent_send");

        }


        // This dialog is dismissed when the SYNC_COMPLETED bus event arrives, or before a reset
        // finishes the activity.
        progress = ImageLoader.createProgressDialog(this);
        progress.setMessage("Sync");
        progress.show();

        Log.i("SYNC", "Sync /progress_dialog -> SHOW");

        // Starts at the current time; setupCalendarViews later moves it to the first day of the
        // month one year ahead.
        calendar = Calendar.getInstance();
        long currentTimeStamp = System.currentTimeMillis();
        calendar.setTimeInMillis(currentTimeStamp);


        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        eventPager = (CustomPager) findViewById(R.id.evedence_viewpager);
        emptyEventsView = (RelativeLayout) findViewById(R.id.calendar_viewer_layout);

        appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);

        placeholder = (TextView) findViewById(R.id.placeholder);
        placeholder.setVisibility(View.GONE);
        placeholder.setTextSize(17);

        timelineRecycler = (UltimateRecyclerView)findViewById(R.id.ultimate_recycler_view);
        timelineRecycler.setHasFixedSize(false);


        final LinearLayoutManager layoutManager = new TimeLineLayoutManager(this);
        timelineRecycler.setLayoutManager(layoutManager);
        // On every scroll the calendar strip follows the timeline by selecting the day of the
        // first visible row in calendarController. Both calendarController and eventsList are
        // created in onServiceBound, and this listener depends on both being set.
        timelineRecycler.setOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                layoutManager.findLastVisibleItemPosition();
                Calendar visibleEvent = Calendar.getInstance();
                // A first position of -1 (no row laid out) or past the end of the list leaves
                // visibleEvent at the current time.
                if (firstVisibleItem >= 0 && firstVisibleItem < eventsList.size())
                    visibleEvent.setTime(eventsList.get(firstVisibleItem).getDate());

                // A fast upward step (more than 100 px toward the top in one callback) while
                // today's row is first on screen stops the scroll and jumps to the row of the
                // selected filtered date. If no row has that date, position stays -1 and no jump
                // happens.
                if (dy < -100) {
                    if (AppUtils.toStartOfDayCalendar(eventsList.get(firstVisibleItem).getDate()).compareTo(
                            AppUtils.toStartOfDayCalendar(new Date(System.currentTimeMillis()))) == 0) {
                        timelineRecycler.mRecyclerView.stopScroll();
                        timelineRecycler.mRecyclerView.stopScroll();
                        timelineRecycler.mRecyclerView.stopScroll();
                        int position = -1;
                        for (int i = 0; i < eventsList.size(); i++) {
                            if (AppUtils.toStartOfDayCalendar(eventsList.get(i).getDate()).compareTo(
                                    AppUtils.toStartOfDayCalendar(serviceMain.getHomeList().getSelectedFilteredDate())) == 0) {
                                position = i;
                                break;
                            }
                        }
                        if (position != -1) {
                            timelineRecycler.scrollVerticallyToPosition(position);
                        }
                    }
                }


                CalendarDay calendarVisibleDay = new CalendarDay(visibleEvent.get(Calendar.YEAR), visibleEvent.get(Calendar.MONTH), visibleEvent.get(Calendar.DAY_OF_MONTH));
                calendarController.selectDay(calendarVisibleDay);

            }

        });

        timelineRecycler.setRecylerViewBackgroundColor(Color.parseColor("#ffffff"));

        agendaRecycler = (RecyclerView) findViewById(R.id.fragment_recyclerview_agenda);
        agendaRecycler.setLayoutManager(new TimeLineLayoutManager(this));

        // Returning true consumes the touch, so the list ignores input while updatingTimeline is
        // set; returning false lets it scroll normally.
        agendaRecycler.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (updatingTimeline)
                    return true;
                else
                    return false;
            }
        });

        // Same touch lock as the agenda list, applied to the timeline.
        timelineRecycler.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (updatingTimeline)
                    return true;
                else
                    return false;
            }
        });

        calendarSidePanelToggle = (TextView) findViewById(R.id.goto_today_calendar);


        // Jumps to today. It builds a CalendarDay for the current date, using Calendar's
        // zero-based month, then both selects it and reports it to the controller as a click on
        // its root view.
        calendarSidePanelToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar selectedDate = Calendar.getInstance();
                selectedDate.setTime(new Date());

                CalendarDay selectedDay = new CalendarDay(selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH), selectedDate.get(Calendar.DAY_OF_MONTH));
                calendarController.selectDay(selectedDay);
                calendarController.onViewDayClicked(calendarController.getRootView(), selectedDay);
            }
        });

        newEventButton = (FloatingActionButton) findViewById(R.id.new_event_button);
        newEventButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i2 = new Intent(getApplicationContext(), NewEventActivity.class);
                startActivity(i2);
            }
        });

        sidePanelLayout = (RelativeLayout) findViewById(R.id.calendar_relative_layout);

        monthlyMode = false;
        changeCalendarVisualizationMode = (Button) findViewById(R.id.change_to_monthly_calendar);
        // Toggles between week and month layouts. The panel height is set from getHeightForMode
        // before the mode changes, and the arrow icon is swapped to match, pointing up while the
        // month view is open.
        changeCalendarVisualizationMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!monthlyMode) {
                    calendarController.setPanelHeight(calendarController.getHeightForMode(CalendarViewController.ExpandState.MONTH));
                    monthlyMode = true;
                    calendarController.setMode(CalendarViewController.ExpandState.MONTH);
                    changeCalendarVisualizationMode.setBackgroundResource(R.drawable.getapp_arrow_up_icon);
                } else {
                    calendarController.setPanelHeight(calendarController.getHeightForMode(CalendarViewController.ExpandState.WEEK));
                    calendarController.setMode(CalendarViewController.ExpandState.WEEK);
                    monthlyMode = false;
                    changeCalendarVisualizationMode.setBackgroundResource(R.drawable.getapp_arrow_down_icon);
                }

            }
        });


        toolbar = (Toolbar) findViewById(R.id.toolbar);


        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        // The home icon shows the drawer burger; android.R.id.home in onOptionsItemSelected opens
        // the drawer.
        actionBar.setHomeAsUpIndicator(R.drawable.burger);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setElevation(0.0f);

        CollapsingToolbarLayout.LayoutParams toolbarParams = (CollapsingToolbarLayout.LayoutParams) toolbar.getLayoutParams();
        // 25 dp converted to pixels and rounded up: density 2.0 gives 50 px, and density 1.5 gives
        // 37.5, rounded to 38. The toolbar is pushed down by this much because the window is laid
        // out under the status bar.
        int topMargin = (int) Math.ceil(25 * getResources().getDisplayMetrics().density);
        toolbarParams.topMargin = topMargin;
        toolbar.setLayoutParams(toolbarParams);
        toolbar.requestLayout();

        // Reads the theme's actionBarSize in pixels; the height stays 0 if the attribute does not
        // resolve.
        TypedValue tv = new TypedValue();
        int actionBarHeight = 0;
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());

        // Places the empty-events view below the toolbar by giving it a top margin equal to the
        // toolbar margin plus the action bar height. For example, at density 2.0 with a 56 dp
        // action bar this is 50 + 112 = 162 px.
        RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) emptyEventsView.getLayoutParams();
        rl.topMargin = topMargin + actionBarHeight;
        emptyEventsView.setLayoutParams(rl);
        emptyEventsView.requestLayout();

        // setupDrawer must run before onServiceBound, which writes the user's name, phone and
        // avatar into the views it looks up.
        setupDrawer();

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator);

        currentMonth = Calendar.getInstance().get(Calendar.MONTH);
        currentYear = Calendar.getInstance().get(Calendar.YEAR);
        // The initial title is the current month and year; onPageSelected and onDataRefresh
        // overwrite it later.
        getSupportActionBar().setTitle(monthName(currentMonth) + " " + currentYear);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);

        // Pull-to-refresh is off; syncs are requested from onResume and onServiceBound instead.
        swipeRefresh.setEnabled(false);

        // Let the layout extend under the status bar
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    /**
     * Copies the past-events visibility setting into the home list as a count: MONTH 1, BIMESTER
     * 2, QUADRIMESTER 4, EIGHTMESTER 8, YEAR 12, FOREVER 999. Any other value leaves the home
     * list's current count unchanged, and nothing happens while the service is unbound.
     */
    void applyPastEventRange() {
        if (serviceMain != null) {
            if (serviceMain.getSettings().getPastEventVisibleFor() == CalendarConstants.Period.MONTH) {
                serviceMain.getHomeList().setLastPastDays(1);
            } else if (serviceMain.getSettings().getPastEventVisibleFor() == CalendarConstants.Period.BIMESTER) {
                serviceMain.getHomeList().setLastPastDays(2);
            } else if (serviceMain.getSettings().getPastEventVisibleFor() == CalendarConstants.Period.QUADRIMESTER) {
                serviceMain.getHomeList().setLastPastDays(4);
            } else if (serviceMain.getSettings().getPastEventVisibleFor() == CalendarConstants.Period.EIGHTMESTER) {
                serviceMain.getHomeList().setLastPastDays(8);
            } else if (serviceMain.getSettings().getPastEventVisibleFor() == CalendarConstants.Period.YEAR) {
                serviceMain.getHomeList().setLastPastDays(12);
            } else if (serviceMain.getSettings().getPastEventVisibleFor() == CalendarConstants.Period.FOREVER) {
                serviceMain.getHomeList().setLastPastDays(999);
            }
        }
    }

    /**
     * Builds calendarConfig, the date range shown by the calendar widget. The range runs from the
     * first of the month three months back, moved one more year back when that month falls in
     * January to March, up to the first of the same month next year. For example, in mid-May of
     * year Y the start is 1 February of Y-1 and the end is 1 May of Y+1. Must run before the
     * controller is created in onServiceBound.
     */
    private void setupCalendarViews() {

        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(serviceMain.getHomeList().getStartingFromDate().getTime());

        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");
        String startDate = format.format(new Date());

        Date input = new Date();
        Calendar end = Calendar.getInstance();
        end.setTime(new Date());
        end.add(Calendar.YEAR, 1);
        start.setTime(new Date());
        start.add(Calendar.MONTH, -3);
        if (start.get(Calendar.MONTH) == Calendar.JANUARY || start.get(Calendar.MONTH) == Calendar.FEBRUARY || start.get(Calendar.MONTH) == Calendar.MARCH) {
            start.add(Calendar.YEAR, -1);
        }
        end.set(Calendar.DAY_OF_MONTH, 1);
        start.set(Calendar.DAY_OF_MONTH, 1);

        String endAsString = format.format(end.getTime());
        String startAsString = format.format(start.getTime());

        calendar.setTimeInMillis(end.getTimeInMillis());

        CalendarDay init = CalendarDay.fromCalendar(calendar);

        // Each formatted string is split on '-' into day, month and year. The month is decremented
        // because CalendarDay takes Calendar's zero-based month, so text with month 06 becomes
        // month index 5.
        CalendarDay endDay = new CalendarDay(Integer.parseInt(endAsString.split("-")[2]), Integer.parseInt(endAsString.split("-")[1]) - 1, Integer.parseInt(endAsString.split("-")[0]));
        CalendarDay startDay = new CalendarDay(Integer.parseInt(startAsString.split("-")[2]), Integer.parseInt(startAsString.split("-")[1]) - 1, Integer.parseInt(endAsString.split("-")[0]));

        CalendarControllerConfig.newBuilder().setStart(init).setEnd(endDay).setMode(CalendarViewController.ExpandState.WEEK);
        // The initial week or month mode comes from the user's calendar theme via CalendarUtils;
        // the same value later sizes the panel in onServiceBound.
        calendarTheme = CalendarUtils.getCalendarTheme(this);

        calendarConfig = CalendarControllerConfig
                .newBuilder()
                .setStart(startDay)
                .setEnd(endDay)
                .setMode(calendarTheme)
                .setDayModel(CalendarUtils.getDayModel(this))
                .build();

        // The container is looked up here rather than in onCreate, and onServiceBound makes it
        // visible once the controller is attached to it.
        calendarContainer = (ViewGroup) findViewById(R.id.calendar_viewer_container);
    }

    /**
     * Must run after calendarController exists; the listener routes day clicks and title refreshes
     * back to this activity.
     */
    private void registerCalendarListener() {
        calendarListener = new CalendarListener();
        calendarController.setListener(calendarListener);
    }


    /**
     * Runs once the backend service is available and builds everything that needs its data. If a
     * reset was flagged, it clears the flags, logs out and restarts at HomeActivity instead.
     * Otherwise it reloads the home list and forwards any pending notification target. It then
     * sets up the calendar, header pager and timeline, and requests the first sync if onResume
     * deferred it.
     */
    @Override
    protected void onServiceBound() {
        super.onServiceBound();

        SharedPreferences sharedPrefs = getSharedPreferences("com.fenbevan.kally", 0);

        // The flag is cleared and committed before logging out, so the reset runs only once even
        // if this activity binds again.
        if (sharedPrefs.getBoolean("shouldReset", false)) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean("shouldReset", false);
            editor.commit();
            SharedPreferences prefs = getSharedPreferences("GetAppPrefsFile", 0);
            SharedPreferences.Editor editorCode = prefs.edit();
            editorCode.putBoolean("CodeToInsert", false);
            editorCode.commit();
            serviceMain.logout();
            Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            // The sync dialog is dismissed before finish so it is not left attached to a window
            // that is going away.
            if (progress.isShowing()) {
                progress.dismiss();
            }
            finish();
        } else {
            serviceMain.getHomeList().reLoadAsync();

            serviceMain.loadCurrentEvents();

            // Notification Switching
            if (eventId != null) {
                Intent eventIntent = new Intent(this, EventDetailActivity.class);
                eventIntent.putExtra("event_id", eventId);
                eventIntent.putExtra("is_chat", isChat);
                if (sendIntent != null){
                    eventIntent.putExtra("intent_send", sendIntent);
                    sendIntent.getType();
                }

                this.startActivity(eventIntent);
                // Cleared after use, so a later bind does not open the same event again.
                sendIntent = null;
                eventId = null;
            }

            newEventButton.setVisibility(View.VISIBLE);

            // Defaults the selected date to now, because refreshTimeline and the scroll listener
            // read it and compare against it.
            if (serviceMain.getHomeList().getSelectedFilteredDate() == null) {
                serviceMain.getHomeList().setSelectedFilteredDate(new Date(System.currentTimeMillis()));
            }

            // setupCalendarViews must come before the controller is created below, because it
            // fills calendarConfig and calendarContainer.
            setupCalendarViews();
            nameText.setText(serviceMain.getCurrentUser().getName());
            phoneText.setText(serviceMain.getCurrentUser().getPhone());
            ImageLoader.loadAvatar(this, serviceMain.getCurrentUser().getAvatarImage(), serviceMain.getCurrentUser().getAvatarUrl(), avatarView, CalendarConstants.ContactType.USER);

            calendarDataSource = new EventDataSource();

            calendarContainer.setVisibility(View.VISIBLE);
            // calendarController must exist before refreshTimeline at the end of this block, which
            // selects a day in it.
            calendarController = new CalendarViewController(this, calendarContainer, calendarDataSource, calendarConfig);
            calendarController.getWeekMonthContainer().setBackgroundColor(getResources().getColor(R.color.primaryColor));
            registerCalendarListener();
            calendarController.setPanelHeight(calendarController.getHeightForMode(calendarTheme));
            // Whether a day view or an agenda view appears with the calendar follows the user
            // setting read by CalendarUtils.
            if (CalendarUtils.isDayViewEnabled(this)) {
                calendarController.showDayView();
            } else {
                calendarController.showAgendaView();
            }


            calendarController.fadeOutFullMonth();


            ArrayList<EventHome> newList = new ArrayList<EventHome>();

            // When next events exist, the header pager is shown and the window is drawn under the
            // status bar. When the result is null, an empty adapter backs the pager, the empty
            // view is shown and the status bar goes translucent.
            ArrayList<EventHome> nextEvents = serviceMain.getHomeList().getConfirmedNextEvents();
            if (nextEvents != null) {
                newList.clear();
                nextEventsAdapter = new TimelineHeaderAdapter(nextEvents, serviceMain, getApplicationContext());

                eventPager.setVisibility(View.VISIBLE);
                emptyEventsView.setVisibility(View.GONE);

                // Let the layout extend under the status bar
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                }
            } else {
                nextEventsAdapter = new TimelineHeaderAdapter(newList, serviceMain, getApplicationContext());

                eventPager.setVisibility(View.GONE);
                emptyEventsView.setVisibility(View.VISIBLE);

                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }

            eventPager.setAdapter(nextEventsAdapter);


            // eventsList is the same list handed to the adapter; refreshTimeline below re-reads it
            // and scrolls to the selected date.
            eventsList = serviceMain.getHomeList().getConfirmedEvents();

            timelineAdapter = new AgendaAdapter(this, eventsList, serviceMain);

            timelineRecycler.setAdapter(timelineAdapter);
            // Sticky day headers come from the same adapter, so they stay in step with the rows.
            stickyHeaders = new StickyRecyclerHeadersDecoration(timelineAdapter);
            timelineRecycler.addItemDecoration(stickyHeaders);

            timelineAdapter.notifyDataSetChanged();
            refreshTimeline();


            // Runs only when onResume found the service unbound and deferred the sync. A last
            // successful sync older than timeoutSyncInSeconds asks for a COMPLETE sync, otherwise
            // a QUICK one. With no stored timestamp the default 0 makes the gap the full time
            // since the epoch, so that sync is COMPLETE.
            if (!syncScheduled) {
                if (System.currentTimeMillis() - serviceMain.prefs.getLong("last_sync_ok", 0) > (getResources().getInteger(R.integer.timeoutSyncInSeconds) * 1000)) {
                    serviceMain.requestSync(CalendarConstants.ReminderLevel.COMPLETE);
                } else {
                    serviceMain.requestSync(CalendarConstants.ReminderLevel.QUICK);
                }
                syncScheduled = true;
            }
            markFirstRunDone();
            // Clears the service's selected event; the FRONTEND_INVITATION_STATUS_CHANGE case sets
            // it just before opening the detail screen.
            serviceMain.setSelectedEvent(null);
        }
    }

    /**
     * Shows or hides the timeline. Whatever the argument, the agenda recycler is always hidden and
     * the new-event button always shown.
     */
    private void setTimelineVisible(boolean visible) {
        if (visible) {
            timelineRecycler.setVisibility(View.VISIBLE);
        } else {
            timelineRecycler.setVisibility(View.GONE);
        }
        agendaRecycler.setVisibility(View.GONE);
        newEventButton.setVisibility(View.VISIBLE);
    }

    /**
     * Refreshes the header with the next confirmed events. The pager shows only when events exist
     * and starredMode is off; in starred mode, or with no events, the empty view is shown instead.
     * Each branch invalidates the options menu so onPrepareOptionsMenu picks the star or calendar
     * toggle item again.
     */
    private void updateEventsPanel() {
        ArrayList<EventHome> newList = new ArrayList<EventHome>();
        ArrayList<EventHome> events = serviceMain.getHomeList().getConfirmedNextEvents();
        if (events != null) {
            if (!starredMode) {
                newList.clear();
                // The existing adapter is updated in place; nextEventsAdapter is created in
                // onServiceBound, so this path requires that bind to have run.
                nextEventsAdapter.replaceEvents(events);
                nextEventsAdapter.notifyDataSetChanged();
                eventPager.setVisibility(View.VISIBLE);
                // Let the layout extend under the status bar
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                }
                emptyEventsView.setVisibility(View.GONE);
                this.invalidateOptionsMenu();
            } else {
                eventPager.setVisibility(View.GONE);
                emptyEventsView.setVisibility(View.VISIBLE);
                this.invalidateOptionsMenu();

                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        } else {
            eventPager.setVisibility(View.GONE);
            emptyEventsView.setVisibility(View.VISIBLE);
            this.invalidateOptionsMenu();
        }
    }

    @Override
    protected void onServiceUnbound() {
        super.onServiceUnbound();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu is kept in optionsMenu; item visibility and the badge are set in
        // onPrepareOptionsMenu.
        getMenuInflater().inflate(R.menu.menu_timeline, menu);
        optionsMenu = menu;

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The two switch actions flip starredMode and return true at once. Search and
        // notifications break out of the switch and also reach the superclass call.
        switch (item.getItemId()) {
            case R.id.action_search:
                startActivity(new Intent(this, SearchActivity.class));
                break;
            case R.id.action_switch_star: {
                // Leaving starred mode rebuilds the header so the pager can reappear.
                starredMode = false;
                updateEventsPanel();
                this.invalidateOptionsMenu();
                return true;
            }
            case R.id.action_switch_calendar: {
                // Entering starred mode shows the side panel and swaps the pager for the empty
                // view directly, without calling updateEventsPanel.
                sidePanelLayout.setVisibility(View.VISIBLE);
                eventPager.setVisibility(View.GONE);
                emptyEventsView.setVisibility(View.VISIBLE);
                starredMode = true;
                this.invalidateOptionsMenu();
                return true;
            }
            case R.id.action_notifications:
                startActivity(new Intent(this, NotificationCenterActivity.class));
                break;
            case android.R.id.home: {
                if (drawerLayout != null) {
                    drawerLayout.openDrawer(GravityCompat.START);
                }
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Exactly one of the two switch items is visible: the star item in starred mode, the
        // calendar item otherwise.
        if (starredMode) {
            MenuItem item = menu.findItem(R.id.action_switch_star);
            item.setVisible(true);
            item = menu.findItem(R.id.action_switch_calendar);
            item.setVisible(false);
        } else {
            MenuItem item = menu.findItem(R.id.action_switch_calendar);
            item.setVisible(true);
            item = menu.findItem(R.id.action_switch_star);
            item.setVisible(false);
        }

        notificationsItem = menu.findItem(R.id.action_notifications);
        // The badge is only updated for a positive count.
        if (notificationCount > 0) {
            com.mikepenz.actionitembadge.library.ActionItemBadge.update(this, notificationsItem,
                    getResources().getDrawable(R.drawable.notifications),
                    com.mikepenz.actionitembadge.library.ActionItemBadge.BadgeStyles.RED, notificationCount);
        }


        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int arg0) {

        // Converts a page index into a week offset from today; page 5003 is three weeks ahead. The
        // month and year of that week become currentMonth, currentYear and the toolbar title.
        int current = arg0 - HomeTimeline.centerPageIndex;

        Date currentDate = new Date(System.currentTimeMillis());

        Calendar calendarDate = Calendar.getInstance();
        calendarDate.setTime(currentDate);

        calendarDate.add(Calendar.WEEK_OF_YEAR, current);

        currentMonth = calendarDate.get(Calendar.MONTH);
        currentYear = calendarDate.get(Calendar.YEAR);

        SpannableString title = new SpannableString(monthName(currentMonth) + " " + currentYear);
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf");
        title.setSpan(tf, 0, title.length(), 33);

        if (title.length() > 2) {
            getSupportActionBar().setTitle(title);
        }

    }

    /**
     * month is a Calendar.MONTH value, 0 for January. Names come from the default locale's
     * DateFormatSymbols, whose array is indexed the same way.
     */
    private String monthName(int month) {
        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] months = dfs.getMonths();

        return months[month];
    }

    /**
     * Handles a notification tap while this activity is already running. With the service bound,
     * the detail screen opens immediately and eventId is cleared; otherwise eventId stays set and
     * onServiceBound opens it.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle extras = intent.getExtras();
        if (extras != null) {
            eventId = extras.getString("event_id");
            isChat = extras.getBoolean("is_chat");
            if (serviceMain != null && eventId != null) {
                Intent eventIntent = new Intent(this, EventDetailActivity.class);
                eventIntent.putExtra("event_id", eventId);
                eventIntent.putExtra("is_chat", isChat);
                this.startActivity(eventIntent);

                eventId = null;
            }

        }
    }

    /**
     * Clears the static firstRun flag, which therefore stays false for later instances in the same
     * process.
     */
    private void markFirstRunDone() {
        if (firstRun == true) {
            firstRun = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    /**
     * Each return to the screen reloads the home list and requests a sync: COMPLETE when the last
     * success is older than the timeout, QUICK otherwise. When the service is not bound yet,
     * syncScheduled is set false so onServiceBound makes the request instead.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (serviceMain != null) {
            serviceMain.getHomeList().reLoadAsync();
            if (System.currentTimeMillis() - serviceMain.prefs.getLong("last_sync_ok", 0) > (getResources().getInteger(R.integer.timeoutSyncInSeconds) * 1000)) {
                serviceMain.requestSync(CalendarConstants.ReminderLevel.COMPLETE);
            } else {
                serviceMain.requestSync(CalendarConstants.ReminderLevel.QUICK);
            }
            syncScheduled = true;

            ImageLoader.loadAvatar(this, serviceMain.getCurrentUser().getAvatarImage(), serviceMain.getCurrentUser().getAvatarUrl(), avatarView, CalendarConstants.ContactType.USER);
            if (serviceMain.getCurrentUser().getName() != null) {
                nameText.setText(serviceMain.getCurrentUser().getName());
            }
            serviceMain.setSelectedEvent(null);
        } else {
            syncScheduled = false;
        }

        // With the service unbound, refreshTimeline changes nothing, since both it and
        // applyPastEventRange check serviceMain first.
        refreshTimeline();

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // All of this app's status-bar notifications are cancelled on every resume.
        notificationManager.cancelAll();

        AppUtils.clearNotificationEntries(HomeTimeline.this);
    }

    /**
     * Looks up the drawer views and fills the menu with seven fixed entries in display order. The
     * name, phone and avatar are filled in later from the service, but the version label is set
     * here from the package info.
     */
    private void setupDrawer() {

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        NavigationView navigationDrawer = (NavigationView) findViewById(R.id.navigation_view);
        avatarView = (CircularImageView) findViewById(R.id.userAvatarImage);

        nameText = (TextView) findViewById(R.id.username_header_view);
        phoneText = (TextView) navigationDrawer.findViewById(R.id.user_phone_number);
        TextView versionNumberText = (TextView) navigationDrawer.findViewById(R.id.get_app_version_number);

        drawerRecycler = (RecyclerView) navigationDrawer.findViewById(R.id.navigation_drawer_recycle_items);
        ArrayList<com.fenbevan.getapp.ui.timeline.adapter.DrawerMenuItem> items = new ArrayList<>();

        items.add(new com.fenbevan.getapp.ui.timeline.adapter.DrawerMenuItem(R.drawable.menu_archive, getResources().getString(R.string.menu_archive)));
        items.add(new com.fenbevan.getapp.ui.timeline.adapter.DrawerMenuItem(R.drawable.menu_groups, getResources().getString(R.string.menu_groups)));
        items.add(new com.fenbevan.getapp.ui.timeline.adapter.DrawerMenuItem(R.drawable.menu_blocked, getResources().getString(R.string.menu_block_contact)));
        items.add(new com.fenbevan.getapp.ui.timeline.adapter.DrawerMenuItem(R.drawable.menu_setting, getResources().getString(R.string.menu_settings)));
        items.add(new com.fenbevan.getapp.ui.timeline.adapter.DrawerMenuItem(R.drawable.menu_calendar, getResources().getString(R.string.menu_calendar)));
        items.add(new com.fenbevan.getapp.ui.timeline.adapter.DrawerMenuItem(R.drawable.getapp_menu_tutorial_icon, getResources().getString(R.string.menu_tutorial)));
        items.add(new com.fenbevan.getapp.ui.timeline.adapter.DrawerMenuItem(R.drawable.menu_info, getResources().getString(R.string.menu_about)));

        drawerAdapter = new MenuAdapter(this, items);
        drawerRecycler.setLayoutManager(new LinearLayoutManager(this));
        drawerRecycler.setAdapter(drawerAdapter);
        drawerAdapter.notifyDataSetChanged();

        PackageManager manager = this.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(
                    this.getPackageName(), 0);
            versionNumberText.setText("V" + " " + info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the label falls back to "V 0".
            versionNumberText.setText("V" + " 0");
        }

        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The drawer is closed first, so it is shut when the user returns from profile
                // settings.
                drawerLayout.closeDrawers();
                Intent i2 = new Intent(HomeTimeline.this, SettingsProfileActivity.class);
                startActivity(i2);
            }
        });
    }
    /**
     * Otto bus handler that dispatches each CallbackEvent on its request type. The type of the
     * result object depends on the request type: a list for SMS_TO_SEND and CURRENT_EVENTS, an
     * EventHome for FRONTEND_INVITATION_STATUS_CHANGE. Any other type is ignored.
     */
    @Subscribe
    public void gestioneEventiBUS(CallbackEvent event) {
        switch (event.getRequestType()) {
            case SMS_TO_SEND:
                serviceMain.showSmsDialog(this, (ArrayList) event.getResult());
                break;
            case FRONTEND_INVITATION_STATUS_CHANGE:
                if (event.getResult() != null) {
                    EventHome e = (EventHome) event.getResult();
                    Intent detailIntent = new Intent(this, EventDetailActivity.class);
                    // The event reaches the detail screen through the service's selected event
                    // rather than as an extra, and the screen starts in a new task.
                    serviceMain.setSelectedEvent(e);
                    detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(detailIntent);
                }
                break;
            case SYNC_COMPLETED:
                // A finished sync rebuilds the timeline and header and closes the dialog opened in
                // onCreate.
                refreshTimeline();
                refreshPanels();

                onSyncFinished();

                if (progress.isShowing()) {
                    Log.i("SYNC", "Sync /progress_dialog -> DISMISS");
                    progress.dismiss();

                }
                // refreshPanels has already invalidated the menu with the old count, so the new
                // badge number appears on the next menu invalidation.
                notificationCount = serviceMain.getUnreadNotifications().size();

                break;

            case HOMELIST_RELOADED:

                // A reloaded home list refreshes the timeline and header but leaves the sync
                // dialog and badge alone.
                refreshTimeline();
                refreshPanels();
                break;
            case CURRENT_EVENTS:
                if (((ArrayList) event.getResult()).size() == 0)
                    refreshPanels();
                else
                    refreshPanels();

                break;
        }
    }

    /**
     * Empty hook called after each completed sync, before the dialog is dismissed.
     */
    void onSyncFinished() {
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Sync is paused whenever the screen stops; onResume requests it again.
        if (serviceMain != null) {
            serviceMain.pauseSync();
        }
    }
    /**
     * Only the header pager is refreshed here; the calendar strip and timeline are handled by
     * refreshTimeline.
     */
    private void refreshPanels() {
        updateEventsPanel();
    }

    /**
     * monthlyMode tracks the calendar panel's week/month toggle. starredMode decides which header
     * the screen shows and which switch item the menu offers.
     */
    private boolean monthlyMode;
    private boolean starredMode;

    /**
     * Rebuilds the timeline from the home list's confirmed days and lines up the timeline and
     * calendar on the selected date. The adapter is reused when it exists. The scroll is posted
     * 500 ms later on a Handler, giving the recycler time to lay out the new rows. Needs
     * calendarController and the selected date, both set in onServiceBound.
     */
    private void refreshTimeline() {
        applyPastEventRange();
        if (serviceMain != null) {
            appBarLayout.setExpanded(true, true);
            updatingTimeline = true;
            placeholder.setVisibility(View.GONE);

            eventsList = serviceMain.getHomeList().getConfirmedEvents();

            if (timelineAdapter == null) {
                timelineAdapter = new AgendaAdapter(HomeTimeline.this, eventsList, serviceMain);
            } else {
                timelineAdapter.setDays(eventsList);
            }
            timelineAdapter.notifyDataSetChanged();

            timelineRecycler.setHasFixedSize(false);


            Handler handlerCallback = new Handler();
            Runnable callback = new Runnable() {
                @Override
                public void run() {
                    // First day on or after the selected date, otherwise the last one
                    int position = -1;
                    // Calendar.compareTo yields 1 or 0 when the day is on or after the selected
                    // one. With days on the 3rd, 7th and 12th and the 8th selected, index 2 (the
                    // 12th) is picked. With the 20th selected no day qualifies, and the last index
                    // is used.
                    for (int i = 0; i < eventsList.size(); i++) {
                        if (AppUtils.toStartOfDayCalendar(eventsList.get(i).getDate()).compareTo(
                                AppUtils.toStartOfDayCalendar(serviceMain.getHomeList().getSelectedFilteredDate())) == 1 ||
                                AppUtils.toStartOfDayCalendar(eventsList.get(i).getDate()).compareTo(
                                        AppUtils.toStartOfDayCalendar(serviceMain.getHomeList().getSelectedFilteredDate())) == 0) {
                            position = i;
                            break;
                        }
                    }

                    if (position != -1) {
                        timelineRecycler.scrollVerticallyToPosition(position);
                    } else {
                        timelineRecycler.scrollVerticallyToPosition(eventsList.size() - 1);
                    }
                }
            };
            handlerCallback.postDelayed(callback, 500);

            setTimelineVisible(true);
            // updatingTimeline drops back to false within this same call, before the delayed
            // scroll runs.
            updatingTimeline = false;
            Calendar calendarSelectedFilteredDate = Calendar.getInstance();
            calendarSelectedFilteredDate.setTime(serviceMain.getHomeList().getSelectedFilteredDate());
            CalendarDay day = new CalendarDay(calendarSelectedFilteredDate.get(Calendar.YEAR), calendarSelectedFilteredDate.get(Calendar.MONTH), calendarSelectedFilteredDate.get(Calendar.DAY_OF_MONTH));
            // The calendar strip is moved to the selected date as well, so it matches the row the
            // delayed scroll targets.
            calendarController.selectDay(day);

        }
    }


    /**
     * Receives callbacks from calendarController. Only day clicks and data refreshes act; the
     * other callbacks are left empty.
     */
    private class CalendarListener implements CalendarViewController.ControllerListener {


        @Override
        public void onModeChanged(CalendarViewController controller, CalendarViewController.ExpandState newMode) {


        }

        @Override
        public void onViewTypeChanged(CalendarViewController controller, CalendarViewController.ViewType newType) {

        }

        @Override
        public void onHeightChanged(CalendarViewController controller, int oldHeight, int newHeight, int mode) {


        }

        @Override
        public void onDayClick(View view, CalendarDay calendarDay) {
            // A tapped day becomes the home list's selected date. refreshTimeline then scrolls the
            // timeline to the first day on or after it and selects it in the calendar again.
            serviceMain.getHomeList().setSelectedFilteredDate(new Date(calendarDay.toCalendar().getTimeInMillis()));
            refreshTimeline();

        }

        @Override
        public void onDayLongClick(View view, CalendarDay calendarDay) {
        }

        @Override
        public void onDataRefresh(CalendarViewController controller) {

            if (calendarController.getCurrentTitle().length() > 2) {
                getSupportActionBar().setTitle(calendarController.getCurrentTitle());
            }
        }

        @Override
        public void onViewDayMarked(FullMonthView fullMonthView, CalendarDay calendarDay) {

        }

        @Override
        public void onDecorationClick(View view, DrawingEvent event) {

        }
    }

    /**
     * Day model handed to the calendar widget. Per-day state and color are looked up in the
     * service's home list on every call, so they follow the latest loaded data. getEventsForDate
     * reads eventsByDay keyed by the date value and returns an empty list for any day without an
     * entry.
     */
    private class EventDataSource implements DayModel {
        private Map<Long, List<Object>> eventsByDay = new LinkedHashMap<>();
        private List<Object> allItems = new ArrayList<>();
        private List<Object> pendingItems = new ArrayList<>();

        @Override
        public boolean isEventVisible(DrawingEvent event) {
            return true;
        }

        @Override
        public List<? extends DrawingEvent> getEventsForDate(long date) {
            if (eventsByDay.containsKey(date)) {
                // The double cast views the stored List<Object> as a list of DrawingEvent without
                // copying it, so its entries are expected to be DrawingEvent instances.
                return (List<? extends DrawingEvent>) (List) eventsByDay.get(date);
            } else return Collections.emptyList();
        }

        @Override
        public CalendarConstants.DisplayMode getDayState(CalendarDay calendarDay) {
            return serviceMain.getHomeList().dayState(calendarDay.toCalendar());
        }

        @Override
        public String getDayColor(CalendarDay calendarDay) {
            return serviceMain.getHomeList().dayColorState(calendarDay.toCalendar());
        }
    }

}
