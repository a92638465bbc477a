/*
 * Groups the enums shared by calendar, contact, notification and reminder code, plus the column
 * projection used for attendee queries against Android's CalendarContract provider. None of the
 * types holds state except Period, whose constants each carry a fixed number.
 */
package com.fenbevan.getapp.backend;

import android.provider.CalendarContract;

public class CalendarConstants {
    public enum ContactType {
        USER,
        GETAPP,
        TASK,
        GROUP
    }

    public enum CalendarMode {
        WEEK,
        MONTH
    }

    public enum DisplayMode {
        NONE,
        EVENT,
        AGENDA,
        EVENT_AND_AGENDA
    }

    public enum Scope {
        LOCAL,
        GLOBAL
    }

    /**
     * The constants carry 31, 61, 123, 256, 366 and 9999999 in declaration order, so ordinal order
     * and value order match.
     */
    public enum Period {
        MONTH(31),
        BIMESTER(61),
        QUADRIMESTER(123),
        EIGHTMESTER(256),
        YEAR(366),
        FOREVER(9999999);

        /**
         * Set once by the constructor from each constant's argument; this class exposes no
         * accessor for it.
         */
        private int value;
        Period(int period) {
            value = period;
        }

    }

    /* Projection for attendee queries, with the column indices. */
    public static final String[] ATTENDEE_PROJECTION = new String[] {
            CalendarContract.Attendees._ID,                      // 0
            CalendarContract.Attendees.EVENT_ID,                 // 1
            CalendarContract.Attendees.ATTENDEE_NAME,            // 2
            CalendarContract.Attendees.ATTENDEE_EMAIL,           // 3
            CalendarContract.Attendees.ATTENDEE_TYPE,            // 4
            CalendarContract.Attendees.ATTENDEE_RELATIONSHIP,    // 5
            CalendarContract.Attendees.ATTENDEE_STATUS           // 6
    };


    public enum SendStatus {
        NONE,
        SENDING,
        CONFIRMED,
        FAILED,
        RECEIVED
    }

    public enum NotificationType {
        INVITE,
        EVENT_UPDATE,
        EVENT_DELETE,
        EVENT_CHAT,
        INVITE_STATUS,
        INVITE_DELETED
    }

    public enum ItemType {
        GETAPP,
        TASK,
        EMPTY
    }

    public enum AttendanceFilter {
        CONFIRMED,
        TO_BE_CONFIRMED,
        NOT_DECLINED,
        DECLINED,
        ALL
    }

    public enum ReminderLevel {
        ULTRA_QUICK,
        QUICK,
        COMPLETE
    }
}
