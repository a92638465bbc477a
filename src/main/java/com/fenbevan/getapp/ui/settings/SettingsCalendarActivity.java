/*
 * Shows the device's calendars as a list, with a Boolean flag for each, once the bound service is
 * available. onCreate inflates the layout and prepares the toolbar, list and buttons. When the
 * base class reports that the service is bound, loadCalendars fetches the calendar pairs from
 * serviceMain and hands them to the adapter. The Up action navigates back to the parent screen,
 * while closeSettingsCalendar simply finishes the activity.
 */
package com.fenbevan.getapp.ui.settings;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.fenbevan.getapp.R;
import com.fenbevan.getapp.backend.ServiceBoundActivity;
import com.fenbevan.getapp.models.AppCalendar;
import com.fenbevan.getapp.ui.settings.adapters.CalendarsAdapter;

import java.util.ArrayList;

public class SettingsCalendarActivity extends ServiceBoundActivity
{
    private Toolbar toolbar;


    private ImageButton cancelButton;
    private Button goButton;

    private RecyclerView recyclerView;
    private CalendarsAdapter adapter;
    /**
     * Each pair holds a calendar and a Boolean flag. The list stays null until loadCalendars runs
     * after binding.
     */
    private ArrayList<Pair<AppCalendar, Boolean>> calendarItems;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_list);
        initViews();
    }
    private void initViews()
    {
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.menu_calendar));

        recyclerView = (RecyclerView) findViewById(R.id.phone_calendar_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        cancelButton = (ImageButton) findViewById(R.id.cancel_button);
        // The cancel button is made visible and the go button is hidden, so this screen offers
        // only a close action.
        cancelButton.setVisibility(View.VISIBLE);
        goButton = (Button) findViewById(R.id.button_go);
        goButton.setVisibility(View.GONE);
    }

    public void closeSettingsCalendar(View view)
    {
        finish();
    }

    /**
     * Метод определяет действия, которые происходят, когда пользователь выбрал один из предложенных пунктов в меню.
     * @param item пункт меню
     * @return true, если пункт обработан здесь; иначе результат родительского класса.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case android.R.id.home: {
                // The Up button navigates one level up in the application structure.
                NavUtils.navigateUpFromSameTask(this);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onServiceBound()
    {
        super.onServiceBound();

        // The calendars are read through serviceMain, so loading waits until binding is reported
        // rather than running in onCreate.
        loadCalendars();
    }
    @Override
    protected void onServiceUnbound()
    {
        super.onServiceUnbound();
    }

    /**
     * Each call builds a new adapter from a fresh service query, so a rebind reloads the list. The
     * adapter also receives serviceMain, not just the data.
     */
    public void loadCalendars() {
            calendarItems = serviceMain.loadCalendars();
            adapter = new CalendarsAdapter(this,calendarItems,serviceMain);
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();

    }

}
