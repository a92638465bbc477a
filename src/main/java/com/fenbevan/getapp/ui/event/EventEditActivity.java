/*
 * Hosts the event editing form in an EventCreationFragment and saves the result through the bound
 * service. onCreate attaches the fragment, or finds it again after a restore, and onServiceBound
 * hands it serviceMain and fills it from the service's selected event. The "next" menu action
 * validates the form, builds an Event that keeps the selected event's creator, app ID and id,
 * saves it, and opens HomeTimeline. A HOMELIST_RELOADED reply on the bus then stores the returned
 * event as selected, may schedule a reminder broadcast to AlarmReceiver through AlarmManager,
 * opens HomeTimeline again and finishes.
 */
package com.fenbevan.getapp.ui.event;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.fenbevan.getapp.AlarmReceiver;
import com.fenbevan.getapp.R;
import com.fenbevan.getapp.backend.ServiceBoundActivity;
import com.fenbevan.getapp.models.CallbackEvent;
import com.fenbevan.getapp.models.Event;
import com.fenbevan.getapp.models.Invite;
import com.fenbevan.getapp.ui.event.guests.EventCreationFragment;
import com.fenbevan.getapp.ui.timeline.HomeTimeline;

import java.util.ArrayList;
import java.util.Calendar;

public class EventEditActivity extends ServiceBoundActivity {

    /**
     * Set in onCreate, either freshly added or looked up by container id after a restore. Used by
     * onServiceBound and by the "next" action.
     */
    EventCreationFragment eventPagerFragment;

    public ArrayList<Invite> invites;


    /**
     * ACTIVITY LIFE CYCLE
     **/

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //setup UI
        setContentView(R.layout.activity_new_event);


        // After a restore the fragment manager has already recreated the fragment, so it is looked
        // up here; adding it again would stack a second copy in event_pager.
        if (savedInstanceState == null) {
            eventPagerFragment = new EventCreationFragment();

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.event_pager, eventPagerFragment);
            ft.commit();
        } else {
            eventPagerFragment = (EventCreationFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.event_pager);
        }

        // Clears the translucent status flag. On KitKat and later it lets the window extend past
        // the screen limits, so the layout can draw under the status bar.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }

        invites = new ArrayList<>();


    }

    /**
     * Initialize GUI components once the service is bound
     */
    @Override
    protected void onServiceBound() {
        super.onServiceBound();

        setupToolbar();

        // The service is handed over before populateFromEvent, so the fragment already holds it
        // when it is filled from the selected event.
        eventPagerFragment.setServiceMain(serviceMain);
        eventPagerFragment.populateFromEvent(serviceMain.getSelectedEvent());

    }

    private void setupToolbar() {
        setTitle("");
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.getapp_toolbar_close_icon_on);

        actionBar.setDisplayHomeAsUpEnabled(true);
        // Gives a 25 dp top margin in pixels, rounded up: density 2.0 gives 50 px and density 1.5
        // gives ceil(37.5) = 38 px. The cast needs the toolbar to sit directly inside a
        // CollapsingToolbarLayout.
        final int margin = ((int) Math.ceil(getResources().getDisplayMetrics().density * 25));
        final CollapsingToolbarLayout.LayoutParams layoutParams = (CollapsingToolbarLayout.LayoutParams) toolbar
                .getLayoutParams();
        layoutParams.topMargin = margin;
        toolbar.setLayoutParams(layoutParams);
        toolbar.setTitle("");
        toolbar.requestLayout();

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_new_event, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_next:
                // Saves only when the selected event's type is 0 and the form validates. Otherwise
                // it breaks out to the superclass. The built event takes the selected event's app
                // ID and id, so it keeps the same identity as the event being edited.
                if ((serviceMain.getSelectedEvent()).getType() == 0
                        && eventPagerFragment.validateInput()) {

                    final Event event = eventPagerFragment.buildEvent();
                    event.assignCreator(serviceMain.getCurrentUser());
                    event
                            .setAppID(serviceMain.getSelectedEvent().getAppID());
                    event.setId(serviceMain.getSelectedEvent().getId());
                    serviceMain.saveEvent(event, true, null, null);

                    // With CLEAR_TOP, an existing HomeTimeline in the task is brought forward and
                    // the activities above it are removed. This activity itself finishes only when
                    // the HOMELIST_RELOADED reply arrives.
                    Intent i = new Intent(this, HomeTimeline.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);

                }
                break;
            // The close icon leaves without saving anything.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    public void OnMapOpenClick(View v) {
        Intent mappa = new Intent(this, GetAppMapActivity.class);
        startActivity(mappa);
    }


    @Subscribe
    public void responseFromService(CallbackEvent response) {
        switch (response.getRequestType()) {
            case HOMELIST_RELOADED:
                if(response.isOk()) {
                    serviceMain.setSelectedEvent((Event) response.getResult());
                    Event event = (Event)response.getResult();

                    Calendar dataEvento = Calendar.getInstance();
                    dataEvento.setTimeInMillis(event.getEventDate());  //data evento
                    // Works out when the reminder is due: the event time minus the alarm minutes
                    // times 60000 ms. For an event at 18:00 with alarm 30 this is 17:30. If it is
                    // now 17:45, curTime > diffTime, so the toast is shown and the alarm is reset
                    // to 0.
                    long diffTime = dataEvento.getTimeInMillis() - event.getAlarm()*60000; //data alarm
                    long curTime = Calendar.getInstance().getTimeInMillis(); // data attuale
                    if (event.getAlarm() >= 0 && curTime > diffTime) { //se la data attuale e' maggiore della data dell'alarm
                        // The toast is posted to the UI thread, since this subscriber is not
                        // assumed to run there.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), "Reminder non impostabile perchè già passato", Toast.LENGTH_SHORT).show();
                            }
                        });

                        // A reminder time that has already passed is cleared. The branch below
                        // then schedules at the event time itself, if that has not passed.
                        event.setAlarm(0);
                    }
                    // An alarm of -1 is "no reminder": nothing is scheduled.
                    if (event != null && event.getAlarm() >= 0 && dataEvento.getTimeInMillis() > curTime) {
                        // The PendingIntent's request code is the event's hashCode.
                        // FLAG_CANCEL_CURRENT replaces any earlier pending broadcast with the same
                        // code, so saving an event with the same hash again replaces its reminder
                        // instead of adding a second one.
                        Intent intent = new Intent(this, AlarmReceiver.class);
                        intent.putExtra("title",event.getTitle());
                        intent.putExtra("event_id",event.hashCode());
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, event.hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                        // 1 is "At start time", as the form and the detail read it
                        if (event.getAlarm() <= 1) {
                            // An alarm of 0 or 1 fires exactly at the event time.
                            alarmManager.set(AlarmManager.RTC_WAKEUP, dataEvento.getTimeInMillis(), pendingIntent);
                        } else {

                            // For example, an alarm of 15 fires 15 × 60000 = 900000 ms before the
                            // event time.
                            alarmManager.set(AlarmManager.RTC_WAKEUP, dataEvento.getTimeInMillis() - event.getAlarm()*60000, pendingIntent);
                        }

                    }

                    // Runs for every successful reply, whether or not a reminder was scheduled.
                    Intent eventDetail = new Intent(this, HomeTimeline.class);
                    startActivity(eventDetail);

                    finish();
                }


                break;
        }

    }

}
