package com.fenbevan.getapp.ui.timeline.adapter;

import android.content.Context;

import com.fenbevan.getapp.ServiceMain;
import com.fenbevan.getapp.models.DayHome;
import com.fenbevan.getapp.models.EventHome;

import java.util.ArrayList;

/**
 * The timeline and search agenda: AgendaEventsAdapter's rows, swipe actions and sticky day headers,
 * fed from a list of days. The home list and the search give each day entry one row (an event, or an
 * empty day's placeholder), so row i is day i.
 */
public class AgendaAdapter extends AgendaEventsAdapter {

    /**
     * The list AgendaEventsAdapter shows; setDays refills it in place.
     */
    private final ArrayList<EventHome> rows;

    public AgendaAdapter(Context context, ArrayList<DayHome> days, ServiceMain serviceMain) {
        this(context, serviceMain, new ArrayList<EventHome>());
        setDays(days);
    }

    private AgendaAdapter(Context context, ServiceMain serviceMain, ArrayList<EventHome> rows) {
        super(context, rows, serviceMain);
        this.rows = rows;
    }

    public void setDays(ArrayList<DayHome> days) {
        rows.clear();
        for (DayHome day : days) {
            if (day.getEvents() != null) {
                rows.addAll(day.getEvents());
            }
        }
    }
}
