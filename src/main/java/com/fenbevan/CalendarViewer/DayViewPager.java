package com.fenbevan.CalendarViewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.fenbevan.getapp.R;

import java.util.Calendar;

/**
 * Pages through days, one {@link DayView} (in R.layout.day_view) per page.
 */
public class DayViewPager extends CalendarViewPager {

    public DayViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Called once the pager is visible and refreshed: scrolls each day to an hour before now.
     */
    public void onShown() {
        int hour = Math.max(0, Calendar.getInstance().get(Calendar.HOUR_OF_DAY) - 1);
        for (int i = 0; i < getChildCount(); i++) {
            DayView day = (DayView) getChildAt(i).findViewById(R.id.day);
            // The day scrolls inside the ScrollView that holds its frame.
            ((View) day.getParent().getParent()).scrollTo(0, hour * day.hourHeight);
        }
    }
}
