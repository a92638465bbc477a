package com.fenbevan.CalendarViewer;

import com.fenbevan.CalendarViewer.CalendarAdapter.CalendarDay;

import java.util.Calendar;

/**
 * The settings a calendar is built with, made by {@link #newBuilder()}.
 */
public class CalendarControllerConfig {

    final CalendarDay start;
    final CalendarDay end;
    final CalendarViewController.ExpandState mode;
    final DayModel dayModel;

    /**
     * Weeks start on the locale's first day of the week.
     */
    private final int weekStart = Calendar.getInstance().getFirstDayOfWeek();

    private CalendarControllerConfig(Builder builder) {
        this.start = builder.start;
        this.end = builder.end;
        this.mode = builder.mode;
        this.dayModel = builder.dayModel;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * The first day of the week, as Calendar.SUNDAY to Calendar.SATURDAY.
     */
    public int getWeekStart() {
        return weekStart;
    }

    /**
     * The builder takes no height, so the day view starts at the top of the panel until the
     * controller's setPanelHeight sizes it.
     */
    public int getPanelHeight() {
        return 0;
    }

    public static class Builder {
        private CalendarDay start;
        private CalendarDay end;
        private CalendarViewController.ExpandState mode;
        private DayModel dayModel;

        /**
         * The first day of the calendar's range.
         */
        public Builder setStart(CalendarDay start) {
            this.start = start;
            return this;
        }

        /**
         * The last day of the calendar's range.
         */
        public Builder setEnd(CalendarDay end) {
            this.end = end;
            return this;
        }

        public Builder setMode(CalendarViewController.ExpandState mode) {
            this.mode = mode;
            return this;
        }

        public Builder setDayModel(DayModel dayModel) {
            this.dayModel = dayModel;
            return this;
        }

        public CalendarControllerConfig build() {
            return new CalendarControllerConfig(this);
        }
    }
}
