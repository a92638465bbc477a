/*
 * Lets the user pick guests for the selected event across tabbed pages. onServiceBound builds the
 * pager and loads the selected event's invites. When the service holds an edited event, it instead
 * loads fresh copies of that event's invites, sent from the current user and attached to the
 * selected event, and gives the list to the friends and groups pages. The save menu item saves the
 * event with this list, clears the edited event and reloads the home list. When the
 * HOMELIST_RELOADED event arrives on the bus, the reloaded event becomes the selected one, its
 * reminder is scheduled if still ahead, and the activity finishes.
 */
package com.fenbevan.getapp.ui.event;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.fenbevan.getapp.AlarmReceiver;
import com.fenbevan.getapp.R;
import com.fenbevan.getapp.backend.ServiceBoundActivity;
import com.fenbevan.getapp.customui.PagerSlidingTabStrip;
import com.fenbevan.getapp.models.CallbackEvent;
import com.fenbevan.getapp.models.Event;
import com.fenbevan.getapp.models.Invite;
import com.fenbevan.getapp.ui.event.adapters.GuestsPagerAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class GuestsActivity extends ServiceBoundActivity {

    private Toolbar toolbar;
    private PagerSlidingTabStrip tabStrip;
    private ViewPager viewPager;
    /**
     * Public so callers can reach its pages; the page listener reads friendsFragment from it.
     */
    public GuestsPagerAdapter pagerAdapter;

    /**
     * Replaced in onServiceBound by the event's invites or their copies; the save action passes
     * whichever list it holds then.
     */
    public ArrayList<Invite> invites = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guests);
        setTitle(getApplicationContext().getResources().getString(R.string.guest_status_title));

    }

    /**
     * pagerAdapter exists only after onServiceBound has run, hence the serviceMain check. This
     * refresh shows groups made meanwhile; the guests picked so far are kept (the groups tab
     * refills its list, which may be this one, from a copy).
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (serviceMain!= null) {
            pagerAdapter.refreshGroups(serviceMain.loadGroups(), new ArrayList<>(invites));
        }

    }

    private void setupViews() {
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        pagerAdapter = new GuestsPagerAdapter(getSupportFragmentManager(), this.getApplicationContext());
        viewPager = (ViewPager) findViewById(R.id.guestspager);
        viewPager.setAdapter(pagerAdapter);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.gueststabs);
        tabStrip.setViewPager(viewPager);
        viewPager.setOffscreenPageLimit(0);

        Typeface font = Typeface.create(Typeface.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf"), Typeface.NORMAL);
        tabStrip.setTypeface(font, Typeface.NORMAL); //cambio il font delle tabs
        tabStrip.setTextSize(45);
        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Selecting page 0 reloads the friends list from the service's contacts; pages 1
                // and 2 only ask the adapter to redraw.
                if (position ==0) {
                    pagerAdapter.friendsFragment.persons.clear();
                    pagerAdapter.friendsFragment.persons.addAll(serviceMain.getContacts());
                    pagerAdapter.notifyDataSetChanged();
                }
                else if (position == 1) {
                    pagerAdapter.notifyDataSetChanged();
                }
                else if (position == 2) {
                    pagerAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    protected void onServiceBound() {
        super.onServiceBound();
        setupViews();
        // By default the selected event's own invites are used.
        invites = serviceMain.getEventInvites(serviceMain.getSelectedEvent());

        if (serviceMain.getEditedEvent() != null) {
            invites = serviceMain.getEventInvites(serviceMain.getEditedEvent());

            ArrayList<Invite>copiedInvites = new ArrayList<>();

            for (Invite invite : invites) {
                // Each copy keeps the receiver but is sent by the current user, starts at status
                // 0, not silent, with a new local id and timestamp. It is bound to the selected
                // event's id and app id, so an invite from A to B on the edited event becomes
                // current user to B on the selected event.
                Invite copiedInvite = new Invite();
                copiedInvite.setSender(serviceMain.getCurrentUser().getPhone());
                copiedInvite.setSender_name(serviceMain.getCurrentUser().getFullName());
                copiedInvite.setSender_avatarUrl(serviceMain.getCurrentUser().getAvatarUrl());
                copiedInvite.setReceiver(invite.getReceiver());
                copiedInvite.setReceiver_name(invite.getReceiver_name());
                copiedInvite.setReceiver_avatarUrl(invite.getReceiver_avatarUrl());
                copiedInvite.setStatus(0);
                copiedInvite.setSilent(false);
                copiedInvite.setLocal_id(UUID.randomUUID().toString());
                copiedInvite.setCreatedAt(new Date().getTime());
                copiedInvite.setEvent_id(serviceMain.getSelectedEvent().getId());
                copiedInvite.setEvent_local_id(serviceMain.getSelectedEvent().getAppID());
                copiedInvites.add(copiedInvite);
            }
            invites = copiedInvites;

        }
        // Both the friends and the groups pages receive the same invites list.
        pagerAdapter.updateFriendsAndSelected(serviceMain.getContacts(), this, invites);
        pagerAdapter.updateGroups(serviceMain.loadGroups(), invites);

    }

    public void goToPreviewActivity(View v) {
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_guests, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only action_save falls through to the save below; every other item goes to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.action_save:
                break;
            default:
                return super.onOptionsItemSelected(item);
        }


        // isStarted is passed as set by the caller; GuestStatusActivity sets it to false before
        // opening this screen.
        serviceMain.saveEvent(serviceMain.getSelectedEvent(), serviceMain.isStarted, null, invites);
        serviceMain.setEditedEvent(null);
        // The reload's result comes back as HOMELIST_RELOADED in responseFromService, which closes
        // the screen.
        serviceMain.getHomeList().reLoadAsync();

        return true;
    }
    @Subscribe
    public void responseFromService(CallbackEvent event) {

        switch (event.getRequestType()) {
            case HOMELIST_RELOADED:
                // A failed reload leaves the activity open.
                if (event.isOk()) {

                    if (event.getResult() != null) {
                        try {
                            serviceMain.setSelectedEvent((Event) event.getResult());

                            // calendar holds the event's start time in milliseconds.
                            Calendar calendar = Calendar.getInstance();
                            Event ev = (Event) event.getResult();
                            calendar.setTimeInMillis(ev.getEventDate());
                            Calendar now = Calendar.getInstance();

                            //controllo se l'ora attuale supera l'orario del promemoria
                            if (ev.getAlarm() >= 0 && now.getTimeInMillis() > calendar.getTimeInMillis() - (ev.getAlarm() * 60 * 1000)) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), "Reminder non impostabile perch\u00e8 gi\u00e0 passato", Toast.LENGTH_SHORT).show();
                                    }
                                });

                                // Resetting to 0 lets the next block still schedule the reminder
                                // at the event start. For an event at 18:00 with an alarm of 30,
                                // the reminder time is 17:30; at 17:45 the toast shows and the
                                // alarm fires at 18:00.
                                ev.setAlarm(0);
                            }
                            // An alarm of -1 is "no reminder": nothing is scheduled.
                            if (ev != null && ev.getAlarm() >= 0 && calendar.getTimeInMillis() > now.getTimeInMillis()) {
                                // The event's hashCode serves as the extra id and the request
                                // code. FLAG_CANCEL_CURRENT replaces any pending intent with the
                                // same code, so rescheduling an event with the same hashCode
                                // replaces its earlier alarm.
                                Intent alarmNotification = new Intent(this, AlarmReceiver.class);
                                alarmNotification.putExtra("title", ev.getTitle());
                                alarmNotification.putExtra("event_id", ev.hashCode());

                                PendingIntent pii = PendingIntent.getBroadcast(this, ev.hashCode(),
                                        alarmNotification, PendingIntent.FLAG_CANCEL_CURRENT);

                                // schedule the event
                                AlarmManager am =
                                        (AlarmManager) getSystemService(Activity.ALARM_SERVICE);

                                // Alarm 0 and 1 ("At start time") fire at the event time.
                                // Otherwise it fires that many minutes earlier, so 30 means
                                // 1,800,000 ms before.
                                if (ev.getAlarm() <= 1) {
                                    am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pii);
                                }
                                else {
                                    am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() - (ev.getAlarm() * 60 * 1000), pii);
                                }
                            }

                        } catch (Exception e) {
                        }
                    }
                    // Finishes after any successful reload, whether the result was null or
                    // scheduling threw an exception that was caught above.
                    finish();
                }
                break;
        }
    }
}
