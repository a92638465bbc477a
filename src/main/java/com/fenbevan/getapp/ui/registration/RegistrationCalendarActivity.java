/*
 * Lists the device calendars once the backend service binds and lets the user move on to the home
 * timeline. onCreate builds the toolbar, list and button, but the list is filled only in
 * onServiceBound, because loadCalendars reads from serviceMain. The go button opens the timeline
 * as a new task and clears this screen from the back stack.
 */
package com.fenbevan.getapp.ui.registration;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.View;
import android.widget.Button;

import com.fenbevan.getapp.R;
import com.fenbevan.getapp.backend.ServiceBoundActivity;
import com.fenbevan.getapp.models.AppCalendar;
import com.fenbevan.getapp.ui.settings.adapters.CalendarsAdapter;
import com.fenbevan.getapp.ui.timeline.HomeTimeline;

import java.util.ArrayList;

///***************************************************************************

public class RegistrationCalendarActivity extends ServiceBoundActivity {

    ///***********************************************************************
    /* MEMBERS
   */

    private ArrayList<Pair<AppCalendar, Boolean>> calendars;

    /**
     * Built anew on each service bind around the calendar list and the service instance.
     */
    private CalendarsAdapter calendarAdapter;

    private Toolbar toolBar;
    private RecyclerView calendarRecyclerView;
    private Button goButton;

    ///***********************************************************************
    /* BASICS
    */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_list);

        initViews();
    }

    ///***********************************************************************
    /* BACKEND
    */

    private void initViews() {
        toolBar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolBar);
        setTitle(getString(R.string.menu_registration_calendar));

        calendarRecyclerView = (RecyclerView) findViewById(R.id.phone_calendar_recycler_view);
        calendarRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        goButton = (Button) findViewById(R.id.button_go);
        goButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), HomeTimeline.class);
                    // NEW_TASK together with CLEAR_TASK removes the registration screens, so Back
                    // from the timeline does not return here.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            });
    }

    @Override
    protected void onServiceBound () {
        super.onServiceBound();
        // Loading waits for the bind, because the calendar data comes from the service.
        loadCalendars();
    }

    @Override
    protected void onServiceUnbound () {
        super.onServiceUnbound();
    }

    /**
     * Needs serviceMain to be set; onServiceBound is the only caller in this class. Each call
     * replaces both the list and the adapter.
     */
    public void loadCalendars() {

        calendars = serviceMain.loadCalendars();
        calendarAdapter = new CalendarsAdapter(this, calendars, serviceMain);
        calendarRecyclerView.setAdapter(calendarAdapter);
        calendarAdapter.notifyDataSetChanged();
    }
}
