/*
 * A calendar day holding a display state and the events shown on it. Equality and hashing use only
 * the date, so days holding different events or states still compare equal.
 */
package com.fenbevan.getapp.models;

import com.fenbevan.getapp.backend.CalendarConstants;

import java.util.ArrayList;
import java.util.Date;

public class DayHome {

    private Date date;

    private CalendarConstants.DisplayMode dayState;
    /**
     * Stays null until addEvent or setEvents is called; addEvent creates the list on first use.
     */
    private ArrayList<EventHome> events;

    public DayHome(Date date)
    {

        this.date = date;
    }

    public Date getDate() {
        return date;
    }

    public CalendarConstants.DisplayMode getDayState()
    {
        return dayState;
    }

    public void setDayState(CalendarConstants.DisplayMode dayState) {
        this.dayState = dayState;
    }

    public ArrayList<EventHome> getEvents() {
        return events;
    }

    public void setEvents(ArrayList<EventHome> events) {
        this.events = events;
    }

    public void addEvent(EventHome eventHome)
    {
        if (this.events==null)
        {
            this.events = new ArrayList<EventHome>();
        }
        this.events.add(eventHome);

    }

    /**
     * Date.equals compares exact milliseconds, so two times on the same calendar day are not
     * equal; date must be non-null or this and hashCode throw.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DayHome dayHome = (DayHome) o;

        return date.equals(dayHome.date);

    }

    @Override
    public int hashCode() {
        return date.hashCode();
    }
}
