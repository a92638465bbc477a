/*
 * Hosts the event-creation form fragment and feeds it a date string from the launching intent, the
 * bound service's event service and edited event, and a service callback. onCreate adds the
 * fragment the first time and finds it again after recreation. It then calls setupToolbar, which
 * needs both the fragment and eventDate, to style the toolbar and pass on the parsed date. When a
 * HOMELIST_RELOADED callback reports success, the new event is added to the service and the screen
 * hands over to HomeTimeline.
 */
package com.fenbevan.getapp.ui.event;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.squareup.otto.Subscribe;
import com.fenbevan.getapp.R;
import com.fenbevan.getapp.backend.ServiceBoundActivity;
import com.fenbevan.getapp.models.CallbackEvent;
import com.fenbevan.getapp.models.Event;
import com.fenbevan.getapp.ui.event.guests.EventCreationFragment;
import com.fenbevan.getapp.ui.timeline.HomeTimeline;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class NewEventActivity extends ServiceBoundActivity {
    private ViewPager viewPager;
    private EventCreationFragment eventFragment;
    public static int refreshIntervalMs = 5000;
    /**
     * Raw text of the dateEventNew extra, null when the launching intent has none.
     */
    private String eventDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_event);

        // The status bar stops being translucent, and from KitKat on the layout may extend under
        // it, which is why setupToolbar adds a top margin.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
        // After recreation the fragment manager restores the fragment itself, so adding another
        // would stack a second form in event_pager. Instead the existing one is fetched by
        // container id.
        if (savedInstanceState == null) {
            eventFragment = new EventCreationFragment();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.event_pager, eventFragment);
            fragmentTransaction.commit();
        } else {
            eventFragment = (EventCreationFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.event_pager);
        }
        // Read before setupToolbar, which hands this value to the fragment.
        eventDate = getIntent().getStringExtra("dateEventNew");
        setupToolbar();
    }

    public void setupToolbar() {
        setTitle("");
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();

        actionBar.setElevation(0.0F);
        actionBar.setHomeAsUpIndicator(R.drawable.getapp_toolbar_left_arrow_icon_on);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Push the toolbar below the status bar (25dp)
        float scale = getResources().getDisplayMetrics().density;
        // Rounded up to whole pixels: density 1.5 gives 37.5, so 38 px, and density 2 gives 50 px.
        int marginNeeded = (int)Math.ceil((25 * scale));
        CollapsingToolbarLayout.LayoutParams params = (CollapsingToolbarLayout.LayoutParams)toolbar.getLayoutParams();
        params.topMargin = marginNeeded;
        toolbar.setLayoutParams(params);
        toolbar.setTitle("");
        toolbar.requestLayout();

        // A null or empty extra leaves the fragment's pendingDate as it was.
        if(this.eventDate != null){
            if(!this.eventDate.isEmpty()){
                // Set before the fragment builds its views; null when the text does not parse.
                eventFragment.pendingDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(eventDate, new ParsePosition(0));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_new_event, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The up arrow acts exactly like the back key.
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.action_next:
                if (this.viewPager != null) {
                    this.viewPager.getCurrentItem();
                }
                break;
        }

        // Items not consumed above, action_next included, go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onServiceBound() {
        super.onServiceBound();
        // Without an event service the fragment is neither given a service nor populated.
        if(serviceMain.getEventService() != null) {
            eventFragment.setServiceMain(serviceMain.getEventService());
            // The form was built before the bind, so the event to copy (if any) is filled in now.
            eventFragment.populateFromEvent(serviceMain.getEditedEvent());
        }
    }

    @Subscribe
    public void responseFromService(final CallbackEvent callbackEvent) {
        switch (callbackEvent.getRequestType()) {
            case HOMELIST_RELOADED:
                if(callbackEvent.isOk()) {
                    try{
                        serviceMain.addEvent((Event) callbackEvent.getResult());
                    }
                    catch (Exception ex){
                        Log.e("NEW EVENT", ex.toString());
                    }


                    Event createdEvent = (Event) callbackEvent.getResult();
                    Calendar eventFromEpoch = Calendar.getInstance();
                    eventFromEpoch.setTimeInMillis(createdEvent.getEventDate());
                    Calendar nowEpoch = Calendar.getInstance();
                    long distance = nowEpoch.getTimeInMillis();

                    Intent goTo = null;

                    goTo = new Intent(this, HomeTimeline.class);

                    // Finishing right after the start keeps this form out of the back stack, so
                    // back from the timeline does not return to it.
                    startActivity(goTo);
                    this.finish();

                }

                break;
        }
    }
}
