/*
 * Sends every touch event through a GestureDetector that recognises single taps. When an event
 * ends a tap, it finds the row under the finger and reports that row with its adapter position. It
 * always returns false, so scrolling and the rows' own clicks go on as before.
 */
package com.fenbevan.getapp.touch;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Reports a tap on a RecyclerView row with the row's view and adapter position. The touch is
 * not taken from the row, so its own clickable views still work.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private final OnItemClickListener listener;
    private final GestureDetector gestureDetector;

    public RecyclerItemClickListener(Context context, OnItemClickListener listener) {
        this.listener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes the detector's onTouchEvent return true on the up event
                // that finishes a tap.
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
        // Looked up at the event's coordinates, so a tap counts for the row under the lifting
        // finger.
        View child = recyclerView.findChildViewUnder(event.getX(), event.getY());
        if (gestureDetector.onTouchEvent(event) && child != null) {
            int position = recyclerView.getChildAdapterPosition(child);
            // A row whose position is not known, e.g. one being removed, is not reported.
            if (position != RecyclerView.NO_POSITION) {
                listener.onItemClick(child, position);
            }
        }
        // False leaves the gesture with the RecyclerView and the row.
        return false;
    }

    /**
     * Not reached, since interception is never claimed.
     */
    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
