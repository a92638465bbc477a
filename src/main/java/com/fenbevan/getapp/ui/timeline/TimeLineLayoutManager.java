/*
 * A LinearLayoutManager whose constructors pass their arguments straight to the superclass and
 * whose layout pass survives an IndexOutOfBoundsException.
 */
package com.fenbevan.getapp.ui.timeline;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;

public class TimeLineLayoutManager extends LinearLayoutManager {

    public TimeLineLayoutManager(Context context) {
        super(context);
    }

    public TimeLineLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public TimeLineLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // An IndexOutOfBoundsException thrown during layout is logged and swallowed instead of
        // crashing the app, so that pass ends early and the list may stay partly laid out until
        // the next layout; other exceptions still propagate.
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.e("INDEXCRASH", "meet a INDEXCRASH in RecyclerView");
        }
    }
}
