package com.fenbevan.CalendarViewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * The calendar's root: its vertical swiper sees every touch first, and once the swiper starts a
 * drag it takes the gesture from the children.
 */
public class InterceptRelativeLayout extends RelativeLayout {

    private OnTouchListener verticalSwiper;

    public InterceptRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVerticalSwiper(OnTouchListener verticalSwiper) {
        this.verticalSwiper = verticalSwiper;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return (verticalSwiper != null && verticalSwiper.onTouch(this, event)) || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return (verticalSwiper != null && verticalSwiper.onTouch(this, event)) || super.onTouchEvent(event);
    }
}
