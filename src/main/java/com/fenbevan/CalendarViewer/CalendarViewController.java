/*
 * Builds the calendar hierarchy from a layout and wires four pagers (week, month, day and full
 * month) to adapters that share one CalendarController. Their page, day and event callbacks are
 * forwarded to a ControllerListener. The week/month panel's height is kept between the week height
 * and the month height. setMode moves between CLOSED, WEEK, MONTH and TRANSITION, showing or
 * hiding the week and month pagers and setting the panel height, while animateHeight and
 * updateTransition blend the two pagers as the height changes. The day pager's top padding follows
 * the panel height, and callbacks reach the listener only after setListener has been called.
 */
package com.fenbevan.CalendarViewer;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenbevan.CalendarViewer.CalendarAdapter.CalendarDay;
import com.fenbevan.getapp.R;

import java.util.Calendar;

/**
 * Controller class that mediates behaviour between the various views
 * The child views can be of types {@link CalendarViewPager} or {@link DayViewPager}
 * But the controller has general enough control to abstract out the start and end of child views
 */
public class CalendarViewController implements CalendarViewPager.OnPageSelectedListener, DayView.EventClickListener, BaseCalendarView.OnDayClickListener {

    private Context context;

    //all child views
    private RelativeLayout rootView;
    private RelativeLayout weekMonthContainer;
    private DayOfWeekLabelView dayLabels;
    private CalendarViewPager weekPager;
    private CalendarViewPager monthPager;
    private DayViewPager dayPager;
    private CalendarViewPager fullMonthPager;
    private TextView monthHeader;

    //all pager adapters

    private CalendarWeekAdapter weekAdapter;
    private MonthAdapter monthAdapter;
    private DayViewAdapter dayAdapter;
    private MonthAdapter fullMonthAdapter;

    private CalendarController controller;
    private DayModel viewListener;
    private ControllerListener listener;

    /**
     * Bounds used by setPanelHeight; computeHeights sets them to weekHeight and monthHeight.
     */
    int minHeight, maxHeight;


    /**
     * Set once, at the first global layout, for whichever pager was hidden then; refreshPagerState
     * clears them when a pager is shown.
     */
    private boolean weekRefreshPending = false;
    private boolean monthRefreshPending = false;

    /**
     * Parent height less the day view's bottom padding, floored at 0; filled in by the one-shot
     * layout listener.
     */
    private int gridHeight;

    /**
     * Starts as null, so the constructor's first setMode call only returns early if the configured
     * mode is itself null.
     */
    private ExpandState mode;
    /**
     * Pending task that hides the week pager after its fade; setMode removes it on every mode
     * change.
     */
    private Runnable hideWeekRunnable;
    private int bottomPadding;
    private int weekHeight;
    private int monthHeight;
    private boolean dayViewVisible;
    private boolean fullMonthVisible;

    private ViewType viewType;

    private Calendar today = Calendar.getInstance();


    public float getWeekHeight() {
        return weekHeight;
    }

    public float getMonthHeight() {
        return monthHeight;
    }

    private static final String TAG = "CalendarViewController";

    /**
     * Initialize the main controller with underlying config.
     * The controller will initialize a view hierarchy which is added to the parent container.
     */
    public CalendarViewController(Context context, ViewGroup parentContainer, DayModel viewListener, CalendarControllerConfig config) {
        this.context = context;
        this.controller = new CalendarController(config);
        this.viewListener = viewListener;

        // initViews must run first, because setMode works on the pagers it creates.
        initViews(parentContainer, viewListener, config);
        setMode(config.mode);

    }
    public void initViews(final ViewGroup parent, DayModel dayModel, CalendarControllerConfig config) {

        //create the main parent that holds the calendar hierarchy
        this.rootView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.calendar_viewer, parent, false);


        this.weekMonthContainer = (RelativeLayout) rootView.findViewById(R.id.week_month_container);
        this.monthHeader = (TextView) rootView.findViewById(R.id.month_header);

        this.dayLabels = (DayOfWeekLabelView) weekMonthContainer.findViewById(R.id.day_labels);
        dayLabels.setWeekStart(config.getWeekStart());


        //find height of the parent container
        parent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Wait until our height has been calculated, then set the remaining height of the day view.
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on its first call, so the height is measured only
                // once; older platforms only have the deprecated method name.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    parent.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    parent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                // bottomPadding already holds the day view padding here, because computeHeights
                // runs synchronously in initViews before the first layout pass.
                gridHeight = parent.getHeight() - bottomPadding;
                if(gridHeight < 0){
                    gridHeight = 0;
                }
                // Records which pager was hidden at the first layout, so refreshPagerState can
                // catch it up when it is shown.
                monthRefreshPending = weekPager.getVisibility() == View.GONE;
                weekRefreshPending = monthPager.getVisibility() == View.GONE;

            }
        });

        this.weekAdapter = new CalendarWeekAdapter(context, viewListener, controller);
        this.monthAdapter = new MonthAdapter(context, viewListener, controller);
        this.dayAdapter = new DayViewAdapter(context, viewListener, controller);
        // The full month adapter is held in a MonthAdapter field, so refreshPagerState treats the
        // full month pager like the month pager.
        this.fullMonthAdapter = new FullMonthAdapter(context, viewListener, controller);

        // The full month pager is looked up in the container's parent rather than in the
        // container, so the layout has to place it beside the week/month container.
        this.fullMonthPager = (CalendarViewPager) ((View)weekMonthContainer.getParent()).findViewById(R.id.full_month_pager);
        this.fullMonthPager.setAdapter(fullMonthAdapter);
        this.fullMonthPager.setOnPageSelectedListener(this);
        this.fullMonthPager.setOnDayClickListener(this);
        this.fullMonthPager.setCurrentDay(controller.getCurrentDay());
        this.fullMonthPager.setPageMargin(context.getResources().getDimensionPixelSize(R.dimen.page_margin));
        this.fullMonthPager.setPageMarginDrawable(R.color.full_month_grid_color);

        this.weekPager = (CalendarViewPager) weekMonthContainer.findViewById(R.id.week_pager);
        this.weekPager.setAdapter(weekAdapter);
        this.weekPager.setOnPageSelectedListener(this);
        this.weekPager.setOnDayClickListener(this);
        this.weekPager.setCurrentDay(controller.getCurrentDay());

        this.monthPager = (CalendarViewPager) weekMonthContainer.findViewById(R.id.month_pager);
        this.monthPager.setAdapter(monthAdapter);
        this.monthPager.setOnPageSelectedListener(this);
        this.monthPager.setOnDayClickListener(this);
        this.monthPager.setCurrentDay(controller.getCurrentDay());

        this.dayPager = (DayViewPager) rootView.findViewById(R.id.day_pager);
        this.dayPager.setAdapter(dayAdapter);
        this.dayPager.setOnPageSelectedListener(this);
        this.dayPager.setOnDayClickListener(this);
        this.dayPager.setCurrentDay(controller.getCurrentDay());
        this.dayPager.setPageMargin(context.getResources().getDimensionPixelSize(R.dimen.day_pager_margin));
        this.dayAdapter.setEventClickListener(this);

        // Heights must be known before updateDayPadding sets the day pager's top padding from the
        // configured panel height; no listener is set yet, so nothing is notified.
        computeHeights();
        updateDayPadding(config.getPanelHeight());

        attachTo(parent);

        //now add drag ability to the view
        CalendarTouchListener touchListener = new CalendarTouchListener(this, weekMonthContainer);
        ((InterceptRelativeLayout)rootView).setVerticalSwiper(touchListener);
    }

    public void attachTo(ViewGroup parent) {
        parent.addView(rootView);
    }


    /**
     * With a 300 px month view, a 40 px header, 10 px bottom padding and a 60 px week header:
     * monthHeight is 300 + 10 + 40 = 350, a row is (300 - 60) / 6 = 40, and weekHeight is 40 + 10
     * + 60 + 40 = 150.
     */
    private void computeHeights(){


        Resources res = context.getResources();
        int monthHeight = res.getDimensionPixelOffset(R.dimen.cv_monthview_height);
        int headerHeight = res.getDimensionPixelOffset(R.dimen.cv_month_header_height);
        int bottomPadding = res.getDimensionPixelSize(R.dimen.cv_month_bottom_padding);
        int weekHeaderHeight = res.getDimensionPixelOffset(R.dimen.cv_month_list_item_header_height);
        int dayViewPaddingBottom = res.getDimensionPixelSize(R.dimen.dayview_bottom_padding);

        this.monthHeight = monthHeight + bottomPadding + headerHeight;
        int rowHeight = (monthHeight - weekHeaderHeight) / 6;
        this.weekHeight = rowHeight + bottomPadding + weekHeaderHeight + headerHeight;
        // The field bottomPadding takes the day view padding, not the month padding held in the
        // local variable of the same name; the layout listener subtracts it from the parent
        // height.
        this.bottomPadding = dayViewPaddingBottom;

        this.minHeight = weekHeight;
        this.maxHeight = this.monthHeight;

    }

    public void refreshDayView(){

        if(dayPager != null) {
            dayPager.refresh();
        }

    }


    void refreshWeekAndMonth(){
        weekPager.refresh();
        monthPager.refresh();
    }

    /**
     * Each frame interpolates the panel height between startHeight and endHeight and re-blends the
     * pagers; at an interpolated time of 0.5, going from 150 to 350 gives 250. The decelerating
     * interpolator makes early frames cover more distance. The view is disabled while the
     * animation runs. At the end the target mode goes to setMode, which sets that mode's exact
     * height if the mode actually changes.
     */
    public void animateHeight(final View view, final ExpandState mode, long duration, final int startHeight, final int endHeight) {
        Animation a = new Animation() {
            @Override
            public void applyTransformation(float interpolatedTime, Transformation t) {
                int currentHeight = startHeight + (int) ((endHeight - startHeight) * interpolatedTime);
                setPanelHeight(currentHeight);
                updateTransition();
            }
        };
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                view.setEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setEnabled(true);
                CalendarViewController.this.reapplyMode(mode);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                view.clearAnimation();
            }
        });
        a.setDuration(duration);
        a.setInterpolator(new DecelerateInterpolator());
        view.startAnimation(a);
    }



    /**
     * Returns the focused week's offset within the month page showing the focused day, or 0 if
     * that page has no view yet.
     */
    private int computeMonthOffset() {
        // Figure out how much the month grid is shifting
        BaseDayView monthView = (BaseDayView) monthPager.getViewForDay(controller.getFocusedDay());
        if (monthView == null) {
            return 0;
        }
        return monthView.getWeekOffset(controller.getFocusedDay());
    }


    /**
     * Returns the panel height used for the given mode.
     */
    public int getHeightForMode(ExpandState mode){
        // CLOSED asks for 1 px, which setPanelHeight raises to minHeight; TRANSITION and any other
        // value keep the container's current height.
        return mode == ExpandState.CLOSED ? 1 : mode == ExpandState.WEEK ? weekHeight : mode == ExpandState.MONTH ? monthHeight : weekMonthContainer.getHeight();
    }

    /**
     * Gives 0 at week height and 1 at month height; with heights of 150 and 350, a 250 px
     * container gives 0.5.
     */
    private float getTransitionFraction(){
        return (float)(weekMonthContainer.getHeight() - weekHeight) / (monthHeight - weekHeight);
    }

    /**
     * Upon every height or transition, the view updates the view's state to ensure that the weekview and monthview change
     * fluidly
     */
    void updateTransition(){
        // At a fraction of 0.5 the month pager is half transparent and the week pager moves down
        // by half the focused week's offset.
        float transitionFraction = getTransitionFraction();
        int monthOffset = (int) (computeMonthOffset() * transitionFraction);
        monthPager.setAlpha(transitionFraction);
        weekPager.setTranslationY(monthOffset);

    }

    /**
     * Refreshes both pagers before switching to TRANSITION, which makes both of them visible.
     */
    void beginTransition(){
        refreshWeekAndMonth();
        setMode(ExpandState.TRANSITION);
    }


    private void reapplyMode(ExpandState mode){
        setMode(mode);
    }
    public void setMode(ExpandState mode) {
        if (this.mode == mode) {
            return;
        }

        ExpandState oldMode = this.mode;
        this.mode = mode;
        // Cancels a hide still waiting from an earlier switch to MONTH, so it cannot hide the week
        // pager after this change.
        weekPager.removeCallbacks(hideWeekRunnable);
        // This throws IllegalArgumentException for null whenever the month pager has a
        // current view.
        updateHideFocusedWeek(mode);

        // TRANSITION returns before the height is set and before the listener is told, so the drag
        // or animation controls the height and no onModeChanged is sent for it.
        if (mode == ExpandState.TRANSITION) {
            weekPager.setAlpha(1f);
            setPagerVisibility(weekPager, View.VISIBLE);
            setPagerVisibility(monthPager, View.VISIBLE);

            return;
        }


        if (mode == ExpandState.WEEK) {
            setPagerVisibility(weekPager, View.VISIBLE);
            setPagerVisibility(monthPager, View.GONE);
            weekPager.setAlpha(1f);
            // Clears any shift left on the week pager by updateTransition.
            weekPager.setTranslationY(0);
        } else if (mode == ExpandState.MONTH) {
            setPagerVisibility(monthPager, View.VISIBLE);
            monthPager.setAlpha(1f);
            // The week pager is faded out only when coming from a transition; from any other mode
            // it is hidden at once.
            if (oldMode == ExpandState.TRANSITION) {
                // Fades over 120 ms. At 140 ms, unless setMode has run again and removed the
                // runnable, the pager is hidden and its alpha reset to 1, so it is opaque the next
                // time it is shown.
                weekPager.animate().alpha(0f).setDuration(120);
                hideWeekRunnable = new Runnable() {
                    @Override
                    public void run() {
                        weekPager.setAlpha(1f);
                        setPagerVisibility(weekPager, View.GONE);
                    }
                };
                weekPager.postDelayed(hideWeekRunnable, 140);
            } else {
                setPagerVisibility(weekPager, View.GONE);
            }
        }

        // CLOSED has no visibility branch above and only changes the height here.
        setPanelHeight(getHeightForMode(mode));

        if(listener != null){
            listener.onModeChanged(this, mode);
        }

    }


    public void setPanelHeight(int height) {
        // Clamps to the range from minHeight to maxHeight; with 150 and 350, a request for 400
        // becomes 350 and a request for 1 becomes 150.
        if (height < minHeight || height > maxHeight) {
            height = height < minHeight ? minHeight : maxHeight;
        }
        ViewGroup.LayoutParams params = weekMonthContainer.getLayoutParams();
        // Layout params are reassigned only when the height really changes, so animation frames
        // with the same height request no new layout.
        if (params.height != height) {
            params.height = height;
            weekMonthContainer.setLayoutParams(params);
        }

        updateDayPadding(height);
    }

    /**
     * Moves the day pager's content below the panel by setting its top padding to the container's
     * top plus the panel height, then reports the top, width and height to the listener.
     */
    private void updateDayPadding(int height) {
        // Use the panel height to set the height of the day view.
        dayPager.setPadding(dayPager.getPaddingLeft(), weekMonthContainer.getTop() + height, dayPager.getPaddingRight(), dayPager.getPaddingBottom());
        if(listener != null){
            //hijack and pass height and distance coordinates
            if(weekMonthContainer != null)
            listener.onHeightChanged(this, weekMonthContainer.getTop(), weekMonthContainer.getWidth(), height);
        }
    }

    private void updateHideFocusedWeek(ExpandState mode) {

        // Only the month page currently shown is updated; other pages keep the flag they had
        // before.
        BaseDayView monthView = (BaseDayView) monthPager.getCurrentView();
        if (monthView == null) {
            return;
        }

        boolean hideFocusedWeek;
        // The focused week is hidden only in TRANSITION, while both pagers are visible and
        // updateTransition shifts the week pager by that week's offset.
        if (mode == ExpandState.WEEK || mode == ExpandState.MONTH || mode == ExpandState.CLOSED) {
            hideFocusedWeek = false;
        } else if (mode == ExpandState.TRANSITION) {
            hideFocusedWeek = true;
        } else {
            throw new IllegalArgumentException("Invalid Mode: " + mode);
        }
        monthView.setHideFocusedWeek(hideFocusedWeek);
    }

    private void setPagerVisibility(CalendarViewPager pager, int visibility) {
        // Stops any running fade first, so an alpha animation cannot continue on a pager that has
        // just been shown or hidden.
        pager.animate().cancel();
        pager.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            refreshPagerState(pager);
        }
    }

    private void refreshPagerState(CalendarViewPager pager) {
        // Applies refreshes that were deferred while a pager was hidden
        if (!weekRefreshPending && !monthRefreshPending) return;
        CalendarAdapter adapter = (CalendarAdapter) pager.getAdapter();
        // Month-type pagers (month and full month) apply a pending week refresh by posting an
        // update of the focused-week flag; other pagers only clear the month flag.
        if (adapter instanceof MonthAdapter) {
            if (weekRefreshPending) {
                pager.post(new Runnable() {
                    @Override
                    public void run() {

                        updateHideFocusedWeek(mode);
                    }
                });
                weekRefreshPending = false;
            }
        } else {
            if (monthRefreshPending) {
                monthRefreshPending = false;
            }
        }

    }

    public void showDayView() {

        // Returns at once if the day view type is already active.
        if(viewType == ViewType.DAY){
            return;
        }

        setViewType(ViewType.DAY);
        this.resetFullMonth();

        if (dayPager == null) {
            return;
        }
        updateDaySelection(false /*smoothScroll*/);
        // Each step is posted from inside the previous one, so showing and fading in the pager,
        // refreshing it and calling onShown run in that order on separate turns of the UI thread's
        // message queue.
        dayPager.post(new Runnable() {
            @Override
            public void run() {
                dayPager.setVisibility(View.VISIBLE);
                dayPager.animate().alpha(1f).setDuration(160);
                dayViewVisible = true;

                dayPager.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshDayView();
                        dayPager.post(new Runnable() {
                            @Override
                            public void run() {
                                dayPager.onShown();
                            }
                        });
                    }
                });

            }
        });

    }

    /**
     * Fades the day pager out over 160 ms, then sets it GONE and clears dayViewVisible 16 ms after
     * the fade's planned end.
     */
    private void hideDayView(){
        if(dayPager != null){
            dayPager.post(new Runnable() {
                @Override
                public void run() {
                    dayPager.animate().alpha(0f).setDuration(160);
                }
            });
            dayPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dayPager.setVisibility(View.GONE);
                    dayViewVisible = false;
                }
            }, 160 + 16);
        }
    }


    /**
     * Switches to the agenda view, hiding the day view and the full month.
     */
    public void showAgendaView() {
        // Unlike showDayView, this has no early return, so the listener hears the type change and
        // the data refresh on every call.
        setViewType(ViewType.AGENDA);
        hideDayView();
        this.resetFullMonth();
    }

    public void fadeOutFullMonth(){
        // Alpha drops to 0 at once with no animation; the pager leaves the layout 100 ms later.
        fullMonthPager.setAlpha(0f);
        fullMonthPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                fullMonthPager.setVisibility(View.GONE);
            }
        }, 100);
    }

    private void setViewType(ViewType viewType){
        this.viewType = viewType;
        if(listener != null){
            listener.onViewTypeChanged(this, viewType);
        }
    }

    /**
     * Tells the listener to refresh its data, then starts the same 160 ms fade and delayed hide
     * used for the day pager; fullMonthVisible is cleared only when the hide runs.
     */
    private void resetFullMonth(){

        if(listener != null){
            listener.onDataRefresh(this);

        }
        if(fullMonthPager != null){
            fullMonthPager.post(new Runnable() {
                @Override
                public void run() {
                    fullMonthPager.animate().alpha(0f).setDuration(160);
                }
            });
            fullMonthPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fullMonthPager.setVisibility(View.GONE);
                    fullMonthVisible = false;
                }
            }, 160 + 16);
        }

    }

    public void updateDaySelection(boolean smoothScroll){
        // Jumps or scrolls the day pager to the controller's selected day, not to the focused day.
        dayPager.scrollToDay(controller.getSelectedDay(), smoothScroll);
    }

    public String getCurrentTitle(){
        // The full month title wins while that pager is marked visible; otherwise the title comes
        // from the pager for the current mode, and CLOSED or TRANSITION give an empty string.
        if(fullMonthVisible) {
            return fullMonthPager.getCurrentItemTitle();
        }else if(mode == ExpandState.WEEK){
            return weekPager.getCurrentItemTitle();
        }else if(mode == ExpandState.MONTH) {
            return monthPager.getCurrentItemTitle();
        }else{
            return "";
        }
    }
    public void selectDay(CalendarDay day){
        // Only updates the shared controller state; no pager is scrolled or refreshed here.
        controller.setSelectedDay(day);
        controller.setFocusedDay(day);
    }


    public void setListener(ControllerListener listener) {
        this.listener = listener;
    }


    public View getRootView() {
        return rootView;
    }

    public View getWeekMonthContainer(){
        return weekMonthContainer;
    }

    public ExpandState getMode() {
        return mode;
    }


    @Override
    public void onPageSelected(ViewPager pager, int position) {
        // Get the new day.
        if ((mode == ExpandState.MONTH && pager == monthPager) || (mode == ExpandState.WEEK && pager == weekPager)) {
            CalendarAdapter adapter = (CalendarAdapter) pager.getAdapter();
            CalendarDay day = adapter.getDay(position);
            controller.setFocusedDay(day);
            // Update the other pager (if needed).
            if (mode == ExpandState.MONTH) {
                // The hidden pager follows without animation, so switching modes shows the same
                // day.
                weekPager.scrollToDay(day, false /*useSmoothScroll*/);
            } else if (mode == ExpandState.WEEK) {
                monthPager.scrollToDay(day, false /*useSmoothScroll*/);
            }

            // Update dimensions.
            monthPager.refresh();
            weekPager.refresh();
        }
        if(listener != null){
            listener.onDataRefresh(this);
        }
    }

    @Override
    public void onDayClick(View view, CalendarDay day) {
        // Taps in the full month view are reported as marked days and leave the focus unchanged;
        // any other tap moves the focus before it is forwarded.
        if(view instanceof FullMonthView){
            onViewDayClicked((FullMonthView) view, day);
        }else {
            controller.setFocusedDay(day);
            if (listener != null) {
                listener.onDayClick(view, day);
            }
        }
    }

    @Override
    public void onDayLongClick(View view, CalendarDay day) {
        if (listener != null) {
            listener.onDayLongClick(view, day);
        }

    }

    protected void onViewDayClicked(FullMonthView view, CalendarDay day) {
        if (listener != null) {
            listener.onViewDayMarked(view, day);
        }
    }

    /**
     * A day picked outside the calendar's pages takes the path of a tap in the given view.
     */
    public void onViewDayClicked(View view, CalendarDay day) {
        // Runs through onDayClick, whose instanceof check sends a FullMonthView to the protected
        // overload and anything else down the focus path.
        onDayClick(view, day);
    }

    @Override
    public void onEventClick(DayView view, DrawingEvent event) {
        if(listener != null){
            listener.onDecorationClick(view, event);
        }
    }

    public interface ControllerListener {
        void onDayClick(View view, CalendarDay day);
        void onDayLongClick(View view, CalendarDay day);
        void onViewDayMarked(FullMonthView view, CalendarDay day);
        void onModeChanged(CalendarViewController parent, ExpandState mode);
        void onDataRefresh(CalendarViewController parent);
        void onHeightChanged(CalendarViewController controller, int top, int width, int panelHeight);
        void onDecorationClick(View view, DrawingEvent event);
        void onViewTypeChanged(CalendarViewController calendarViewController, ViewType viewType);
    }

    public static enum ViewType {
        AGENDA(0), DAY(1), MONTH(2);

        private int code;

        ViewType(int code){
            this.code = code;
        }
    }
    public static enum ExpandState {
        CLOSED(0), WEEK(1), MONTH(2), TRANSITION(3);

        private int code;

        public int getCode(){
            return code;
        }

        /**
         * Reverses getCode; any unknown code falls back to CLOSED.
         */
        public static ExpandState fromCode(int code) {
            switch (code) {
                case 0:
                    return CalendarViewController.ExpandState.CLOSED;
                case 1:
                    return CalendarViewController.ExpandState.WEEK;
                case 2:
                    return CalendarViewController.ExpandState.MONTH;
                case 3:
                    return CalendarViewController.ExpandState.TRANSITION;

                default:
                    return CalendarViewController.ExpandState.CLOSED;
            }
        }

        ExpandState(int code){
            this.code = code;
        }

    }

}
