package com.fenbevan.CalendarViewer;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.fenbevan.CalendarViewer.CalendarAdapter.CalendarDay;

import java.util.Map;

/**
 * Pages through the weeks, months or days of a {@link CalendarAdapter}. Its pages report day taps
 * to it: it selects the day in its adapter, then passes the tap on.
 */
public class CalendarViewPager extends ViewPager implements BaseCalendarView.OnDayClickListener {

    private OnPageSelectedListener pageSelectedListener;
    private BaseCalendarView.OnDayClickListener dayClickListener;

    public CalendarViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (pageSelectedListener != null) {
                    pageSelectedListener.onPageSelected(CalendarViewPager.this, position);
                }
            }
        });
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        ((CalendarAdapter) adapter).calendarView = this;
        super.setAdapter(adapter);
    }

    public void setOnPageSelectedListener(OnPageSelectedListener listener) {
        this.pageSelectedListener = listener;
    }

    public void setOnDayClickListener(BaseCalendarView.OnDayClickListener listener) {
        this.dayClickListener = listener;
    }

    /**
     * Shows the page of the day at once.
     */
    public void setCurrentDay(CalendarDay day) {
        scrollToDay(day, false);
    }

    /**
     * Moves to the page of the day; a day out of range leaves the pager where it is.
     */
    public void scrollToDay(CalendarDay day, boolean smoothScroll) {
        int position = getCalendarAdapter().getPosition(day);
        if (position >= 0) {
            setCurrentItem(position, smoothScroll);
        }
    }

    public void refresh() {
        getCalendarAdapter().refresh();
    }

    /**
     * The title of the page shown, empty when it has none.
     */
    public String getCurrentItemTitle() {
        View view = getCurrentView();
        return view instanceof BaseCalendarView ? ((BaseCalendarView) view).getTitle() : "";
    }

    /**
     * The page of the day, or null when it is not built.
     */
    public View getViewForDay(CalendarDay day) {
        return getViewAt(getCalendarAdapter().getPosition(day));
    }

    public View getCurrentView() {
        return getViewAt(getCurrentItem());
    }

    /**
     * Finds a built page by the position its views keep in their tag.
     */
    private View getViewAt(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Object params = child.getTag();
            if (params instanceof Map && Integer.valueOf(position).equals(((Map<?, ?>) params).get("position"))) {
                return child;
            }
        }
        return null;
    }

    private CalendarAdapter getCalendarAdapter() {
        return (CalendarAdapter) getAdapter();
    }

    @Override
    public void onDayClick(View view, CalendarDay day) {
        getCalendarAdapter().onDaySelected(day);
        if (dayClickListener != null) {
            dayClickListener.onDayClick(view, day);
        }
    }

    @Override
    public void onDayLongClick(View view, CalendarDay day) {
        if (dayClickListener != null) {
            dayClickListener.onDayLongClick(view, day);
        }
    }

    public interface OnPageSelectedListener {
        void onPageSelected(ViewPager pager, int position);
    }
}
