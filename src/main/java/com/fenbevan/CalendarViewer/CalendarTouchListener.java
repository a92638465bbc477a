/*
 * Lets the user resize the calendar panel vertically by dragging and then settles it at week or
 * month height. A touch down inside the panel arms tracking, a move past the touch slop starts a
 * controller transition, later moves change the panel height by each step's delta, and lifting the
 * finger picks a target state from fling speed or from how far the height got. The dragging flags,
 * last Y position and velocity tracker persist between events and are cleared by resetTouch on up
 * or cancel.
 */
package com.fenbevan.CalendarViewer;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Lets the user drag the calendar view between its week and month height.
 */
public class CalendarTouchListener implements View.OnTouchListener {
  private static final String TAG = "CalendarTouchListener";

  private final int touchSlop;
  private final CalendarViewController calendar;
  private CalendarViewController.ExpandState startMode;

  private boolean enabled = true;
  private boolean tracking = false;
  private boolean dragging = false;
  private boolean isDraggingDown;
  private float lastY;
  private float downY;

  private int minHeight;
  private int maxHeight;
  private int weekThreshold;
  private int monthThreshold;

  private final View view;

  private VelocityTracker velocityTracker = VelocityTracker.obtain();

  public CalendarTouchListener(CalendarViewController calendar, View view) {
    touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
    this.view = view;
    this.calendar = calendar;
    this.minHeight = calendar.minHeight;
    this.maxHeight = calendar.maxHeight;
    // The thresholds sit at 35% and 65% of the height range. For example, minHeight 100 and
    // maxHeight 500 give weekThreshold 240 and monthThreshold 360.
    weekThreshold = (int) ((maxHeight - minHeight) * 0.35f) + minHeight;
    monthThreshold = (int) ((maxHeight - minHeight) * 0.65f) + minHeight;
  }

  @Override
  public boolean onTouch(View view, MotionEvent event) {
    boolean result = handleTouch(view, event);
    notifyTouch(event, result);
    return result;
  }

  private boolean handleTouch(View view, MotionEvent event) {
    if (!enabled) {
      return false;
    }

    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN: {
        float y = event.getY();
        int height = this.view.getHeight();
        // A down at or below the panel's current bottom edge, or any down during a running
        // transition, never arms tracking.
        if (y >= this.view.getHeight()) {
          return false;
        } else if (calendar.getMode() == CalendarViewController.ExpandState.TRANSITION) {
          return false;
        }

        // Down only records the start point and returns false, so the down itself is not consumed.
        velocityTracker.addMovement(event);
        tracking = true;
        lastY = downY = event.getY();

        return false;
      }
      case MotionEvent.ACTION_MOVE: {
        if (!tracking) {
          return false;
        }

        float y = event.getY();
        float dy = Math.abs(downY - y);

        // Handle dragging states
        if (!dragging && dy > touchSlop && calendar.getMode() != CalendarViewController.ExpandState.TRANSITION) {
          dragging = true;
          startMode = calendar.getMode();
          calendar.beginTransition();
        } else if (!dragging) {
          return false;
        }

        // From here on dy is the step since the previous move, not since the down. Adding it to
        // the current height makes the panel follow the finger.
        dy = (y - lastY);
        isDraggingDown = y > lastY;
        int nextHeight = (int) (this.view.getHeight() + dy);
        calendar.setPanelHeight(nextHeight);
        calendar.updateTransition();

        lastY = y;
        velocityTracker.addMovement(event);
        return true;
      }
      case MotionEvent.ACTION_UP: {
        // An up without a drag resets the state and is left unconsumed.
        if (dragging) {
          velocityTracker.addMovement(event);
          settle();
          resetTouch();
          return true;
        }

        resetTouch();
        return false;
      }
      case MotionEvent.ACTION_CANCEL: {
        resetTouch();
        return false;
      }
    }

    return false;
  }

  private void notifyTouch(MotionEvent event, boolean result) {
    // Currently a no-op.
  }

  private void settle() {
    // With units of 1 the velocity is in pixels per millisecond. A speed above 0.5 px/ms counts as
    // a fling, and the last move direction then decides MONTH or WEEK.
    int maxVel = 1;
    velocityTracker.computeCurrentVelocity(maxVel);
    CalendarViewController.ExpandState targetState = null;
    boolean fling = Math.abs(velocityTracker.getYVelocity()) > 0.5f;

    if (fling) {
      targetState = isDraggingDown ? CalendarViewController.ExpandState.MONTH : CalendarViewController.ExpandState.WEEK;
    } else {
      // Without a fling, the threshold depends on where the drag began. From WEEK, a height above
      // 240 in the example is enough to open the month. From MONTH, the height must stay above 360
      // or the panel falls back to WEEK.
      if (startMode == CalendarViewController.ExpandState.WEEK) {
        targetState = (this.view.getHeight() > weekThreshold) ? CalendarViewController.ExpandState.MONTH : CalendarViewController.ExpandState.WEEK;
      } else if (startMode == CalendarViewController.ExpandState.MONTH) {
        targetState = (this.view.getHeight() > monthThreshold) ? CalendarViewController.ExpandState.MONTH : CalendarViewController.ExpandState.WEEK;
      } else {
        targetState = CalendarViewController.ExpandState.WEEK;
      }
    }

    if (targetState == null) {
      throw new IllegalStateException("Mode is NULL.");
    }

    // The current height is passed as animateTo's velocity argument, which uses it as the starting
    // height.
    animateTo(targetState, this.view.getHeight(), null);
  }

  private void animateTo(CalendarViewController.ExpandState targetState, float velocity, Runnable onAnimationEnd) {
    float heightWeek = calendar.getWeekHeight();
    float heightMonth = calendar.getMonthHeight();
    float rangeHeight = heightMonth - heightWeek;
    // Example: week 100, month 500, height 400 gives a percentage of 0.75 and, toward MONTH, a duration of 75 ms.
    float percentage = (velocity - heightWeek) / rangeHeight;
    long maxDuration = 300;
    float remaining = targetState == CalendarViewController.ExpandState.WEEK ? percentage : 1f - percentage;
    long duration = (long) (remaining * maxDuration);

    int targetHeight = calendar.getHeightForMode(targetState);
    calendar.animateHeight(this.view, targetState, duration, (int) velocity, targetHeight);
  }

  /**
   * Clearing the tracker keeps samples from one gesture out of the next settle.
   */
  private void resetTouch() {
    velocityTracker.clear();
    dragging = false;
    tracking = false;
  }
}
