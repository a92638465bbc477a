/*
 * Shows one task-type event from the app's backend service and lets the user set a reminder,
 * toggle notifications, share, edit or delete it. onCreate only reads the "event_id" extra and
 * wires the views. onServiceBound then loads that event, stores it as the service's selected event
 * and calls populateViews, which copies the selected event into the event field. Every click,
 * spinner and menu handler reads that field, so each one does nothing or hides its items until it
 * is set. Deletion is asynchronous: the dialog asks the service to delete, and the bus callback
 * closes the screen.
 */
package com.fenbevan.getapp.ui.event;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.fenbevan.getapp.AlarmReceiver;
import com.fenbevan.getapp.R;
import com.fenbevan.getapp.backend.CalendarConstants;
import com.fenbevan.getapp.backend.ServiceBoundActivity;
import com.fenbevan.getapp.customui.DateFormatter;
import com.fenbevan.getapp.models.CallbackEvent;
import com.fenbevan.getapp.models.Event;
import com.fenbevan.getapp.models.EventHome;
import com.fenbevan.getapp.ui.event.fullscreen.FullScreenViewActivity;
import com.fenbevan.getapp.utils.AppUtils;
import com.fenbevan.getapp.utils.ImageLoader;

import java.util.Calendar;
import java.util.Date;

public class TaskDetailActivity extends ServiceBoundActivity {

    private TextView titleView;
    private TextView descriptionView;
    private TextView dateView;
    private TextView timeView;
    private TextView dateEndView;
    private TextView timeEndView;
    private TextView locationView;
    private TextView placeView;
    private LinearLayout mapLayout;
    private ImageView coverImage;
    private Toolbar toolbar;
    private Spinner reminderSpinner;

    /**
     * Id read from the launching intent. It is only used in onServiceBound to load the event from
     * the service with global scope.
     */
    private String eventId;

    /**
     * Event currently on screen. It is null until populateViews finds a selected event in the
     * service. Reminder changes, unread clearing and the notification toggles write to it and save
     * it back through serviceMain.saveEvent.
     */
    private EventHome event;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_task_detail);

        initViews(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // With no extras, eventId stays null. onServiceBound then skips the lookup and shows
            // whatever event the service already has selected.
            eventId = extras.getString("event_id");
        }
    }

    /**
     * Wires the click and selection listeners, which read the event field when they fire. The
     * context parameter is only used to build the alarm intents and pending intents.
     */
    public void initViews(final Context context) {
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        titleView = (TextView) findViewById(R.id.event_title);
        descriptionView = (TextView) findViewById(R.id.event_desciption);
        timeView = (TextView) findViewById(R.id.event_time);
        dateView = (TextView) findViewById(R.id.event_date);
        timeEndView = (TextView) findViewById(R.id.event_time_end);
        dateEndView = (TextView) findViewById(R.id.event_date_end);
        locationView = (TextView) findViewById(R.id.event_location);
        placeView = (TextView) findViewById(R.id.event_place);


        coverImage = (ImageView) findViewById(R.id.event_detail_image);
        // Opens the full-screen image viewer, passing the cover data through setters on the
        // service rather than intent extras.
        coverImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (event == null) {
                    return;
                }
                Intent fullScreenViewActivity = new Intent(TaskDetailActivity.this, FullScreenViewActivity.class);
                // The bitmap, URL and contact type must be set on the service before
                // startActivity, because the viewer gets its data from these values and not from
                // the intent.
                serviceMain.setFullScreenBitmap(event.getCoverImageData());
                serviceMain.setFullScreenUrl(event.getCoverUrl());
                serviceMain.setFullScreenContactType(CalendarConstants.ContactType.TASK);
                startActivity(fullScreenViewActivity);
            }
        });

        mapLayout = (LinearLayout) findViewById(R.id.getapp_event_map_detail);
        mapLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (event != null) {
                    // The map screen opens only when the placemark, its coordinate and its
                    // subtitle are all non-null. Otherwise the tap does nothing.
                    if (event.getPlacemarkObject() != null && event.getPlacemarkObject().getCoordinate() !=null && event.getPlacemarkObject().getSubtitle() != null) {
                        Intent mapsIntent = new Intent(TaskDetailActivity.this, MapDetailActivity.class);
                        // The map activity reads the event from the service's selected event, so
                        // it is set just before starting it.
                        serviceMain.setSelectedEvent((Event) event);
                        startActivity(mapsIntent);
                    }
                }

            }
        });

        // The spinner's positions 0 to 8 line up with the reminder_array resource and with the
        // switch at the end of populateViews. Reordering the array without changing both places
        // would schedule the wrong offset.
        reminderSpinner = (Spinner)findViewById(R.id.reminder_spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.reminder_array, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        reminderSpinner.setAdapter(adapter);
        // Maps the spinner position to an offset before the event start. 0 is none, 1 is at start,
        // then 15, 30, 60, 120, 360, 720 and 1440 minutes. The handler schedules or cancels a
        // one-shot alarm and stores the offset with setAlarm.
        reminderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (event != null) {
                    // Reminder times are measured from getEventDate, the event start. The duration
                    // is not used here.
                    Calendar calendarReminder = Calendar.getInstance();
                    calendarReminder.setTimeInMillis(event.getEventDate());

                    // Current wall-clock time in milliseconds. It is compared with each candidate
                    // trigger time, so a reminder that would fire in the past is rejected.
                    long nowAlarm = Calendar.getInstance().getTimeInMillis();

                    if (event != null) {
                        // Builds the same intent and request code used when scheduling.
                        // AlarmManager.cancel matches pending intents by target component and
                        // request code, not by extras, so this removes the alarm set by any other
                        // position. The stored alarm is then cleared to 0.
                        if (position == 0) { // Reminder NONE
                            Intent alarmIntent = new Intent(context, AlarmReceiver.class);
                            alarmIntent.putExtra("title", event.getTitle());
                            alarmIntent.putExtra("event_id", event.hashCode());
                            // event.hashCode() is both the request code and the "event_id" extra,
                            // so the receiver gets an int, not the string eventId. FLAG_ONE_SHOT
                            // lets the pending intent be sent only once.
                            PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(context, event.hashCode(), alarmIntent, PendingIntent.FLAG_ONE_SHOT);
                            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                            alarmManager.cancel(pendingAlarmIntent);
                            event.setAlarm(0);
                        } else if (position == 1) { // Reminder ON TIME
                            // "At start" fires exactly at the event time, yet it is stored as 1,
                            // not 0. Stored 0 means no reminder, and populateViews maps 1 back to
                            // position 1.
                            if (nowAlarm > calendarReminder.getTimeInMillis()) {
                                // Already Passed
                                Toast.makeText(getApplicationContext(), "Reminder non impostabile perchè già passato", Toast.LENGTH_SHORT).show();
                                // Resetting to position 0 fires this listener again with position
                                // 0. That second pass cancels any alarm and saves the event with
                                // alarm 0.
                                reminderSpinner.setSelection(0);
                            } else {
                                Intent alarmIntent = new Intent(context, AlarmReceiver.class);
                                alarmIntent.putExtra("title", event.getTitle());
                                alarmIntent.putExtra("event_id", event.hashCode());
                                PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(context, event.hashCode(), alarmIntent, PendingIntent.FLAG_ONE_SHOT);
                                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                                alarmManager.set(AlarmManager.RTC_WAKEUP, calendarReminder.getTimeInMillis(), pendingAlarmIntent);
                                event.setAlarm(1);
                            }
                        } else if (position == 2) { // Reminder 15 Min
                            // Worked example: an event at 10:00 gives a trigger at 09:45
                            // (15*60*1000 = 900000 ms earlier). If it is 09:50 now, now is later
                            // than the trigger, so the toast is shown and the selection resets to
                            // none.
                            if (nowAlarm > (calendarReminder.getTimeInMillis() - (15*60*1000))) {
                                // Already Passed
                                Toast.makeText(getApplicationContext(), "Reminder non impostabile perchè già passato", Toast.LENGTH_SHORT).show();
                                reminderSpinner.setSelection(0);
                            } else {
                                Intent alarmIntent = new Intent(context, AlarmReceiver.class);
                                alarmIntent.putExtra("title", event.getTitle());
                                alarmIntent.putExtra("event_id", event.hashCode());
                                PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(context, event.hashCode(), alarmIntent, PendingIntent.FLAG_ONE_SHOT);
                                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                                // RTC_WAKEUP uses wall-clock milliseconds and can wake the device,
                                // so the trigger is the event start minus the offset, both in
                                // epoch milliseconds.
                                alarmManager.set(AlarmManager.RTC_WAKEUP, calendarReminder.getTimeInMillis() - (15*60*1000), pendingAlarmIntent);
                                event.setAlarm(15);
                            }
                        } else if (position == 3) {
                            if (nowAlarm > (calendarReminder.getTimeInMillis() - (30*60*1000))) {
                                // Already Passed
                                Toast.makeText(getApplicationContext(), "Reminder non impostabile perchè già passato", Toast.LENGTH_SHORT).show();
                                reminderSpinner.setSelection(0);
                            } else {
                                Intent alarmIntent = new Intent(context, AlarmReceiver.class);
                                alarmIntent.putExtra("title", event.getTitle());
                                alarmIntent.putExtra("event_id", event.hashCode());
                                PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(context, event.hashCode(), alarmIntent, PendingIntent.FLAG_ONE_SHOT);
                                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                                alarmManager.set(AlarmManager.RTC_WAKEUP, calendarReminder.getTimeInMillis() - (30*60*1000), pendingAlarmIntent);
                                event.setAlarm(30);
                            }
                        } else if (position == 4) {
                            // 60*60*1000 = 3600000 ms, so an event at 18:00 gets a reminder at
                            // 17:00.
                            if (nowAlarm > (calendarReminder.getTimeInMillis() - (60*60*1000))) {
                                // Already Passed
                                Toast.makeText(getApplicationContext(), "Reminder non impostabile perchè già passato", Toast.LENGTH_SHORT).show();
                                reminderSpinner.setSelection(0);
                            } else {
                                Intent alarmIntent = new Intent(context, AlarmReceiver.class);
                                alarmIntent.putExtra("title", event.getTitle());
                                alarmIntent.putExtra("event_id", event.hashCode());
                                PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(context, event.hashCode(), alarmIntent, PendingIntent.FLAG_ONE_SHOT);
                                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                                alarmManager.set(AlarmManager.RTC_WAKEUP, calendarReminder.getTimeInMillis() - (60*60*1000), pendingAlarmIntent);
                                event.setAlarm(60);
                            }
                        } else if (position == 5) {
                            if (nowAlarm > (calendarReminder.getTimeInMillis() - (120*60*1000))) {
                                // Already Passed
                                Toast.makeText(getApplicationContext(), "Reminder non impostabile perchè già passato", Toast.LENGTH_SHORT).show();
                                reminderSpinner.setSelection(0);
                            } else {
                                Intent alarmIntent = new Intent(context, AlarmReceiver.class);
                                alarmIntent.putExtra("title", event.getTitle());
                                alarmIntent.putExtra("event_id", event.hashCode());
                                PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(context, event.hashCode(), alarmIntent, PendingIntent.FLAG_ONE_SHOT);
                                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                                alarmManager.set(AlarmManager.RTC_WAKEUP, calendarReminder.getTimeInMillis() - (120*60*1000), pendingAlarmIntent);
                                event.setAlarm(120);
                            }
                        } else if (position == 6) {
                            if (nowAlarm > (calendarReminder.getTimeInMillis() - (360*60*1000))) {
                                // Already Passed
                                Toast.makeText(getApplicationContext(), "Reminder non impostabile perchè già passato", Toast.LENGTH_SHORT).show();
                                reminderSpinner.setSelection(0);
                            } else {
                                Intent alarmIntent = new Intent(context, AlarmReceiver.class);
                                alarmIntent.putExtra("title", event.getTitle());
                                alarmIntent.putExtra("event_id", event.hashCode());
                                PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(context, event.hashCode(), alarmIntent, PendingIntent.FLAG_ONE_SHOT);
                                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                                alarmManager.set(AlarmManager.RTC_WAKEUP, calendarReminder.getTimeInMillis() - (360*60*1000), pendingAlarmIntent);
                                event.setAlarm(360);
                            }
                        } else if (position == 7) {
                            if (nowAlarm > (calendarReminder.getTimeInMillis() - (720*60*1000))) {
                                // Already Passed
                                Toast.makeText(getApplicationContext(), "Reminder non impostabile perchè già passato", Toast.LENGTH_SHORT).show();
                                reminderSpinner.setSelection(0);
                            } else {
                                Intent alarmIntent = new Intent(context, AlarmReceiver.class);
                                alarmIntent.putExtra("title", event.getTitle());
                                alarmIntent.putExtra("event_id", event.hashCode());
                                PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(context, event.hashCode(), alarmIntent, PendingIntent.FLAG_ONE_SHOT);
                                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                                alarmManager.set(AlarmManager.RTC_WAKEUP, calendarReminder.getTimeInMillis() - (720*60*1000), pendingAlarmIntent);
                                event.setAlarm(720);
                            }
                        } else if (position == 8) {
                            // The largest offset, 1440*60*1000 = 86400000 ms (one day), still fits
                            // in an int before it is subtracted from the long event time, so the
                            // product does not overflow.
                            if (nowAlarm > (calendarReminder.getTimeInMillis() - (1440*60*1000))) {
                                // Already Passed
                                Toast.makeText(getApplicationContext(), "Reminder non impostabile perchè già passato", Toast.LENGTH_SHORT).show();
                                reminderSpinner.setSelection(0);
                            } else {
                                Intent alarmIntent = new Intent(context, AlarmReceiver.class);
                                alarmIntent.putExtra("title", event.getTitle());
                                alarmIntent.putExtra("event_id", event.hashCode());
                                PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(context, event.hashCode(), alarmIntent, PendingIntent.FLAG_ONE_SHOT);
                                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                                alarmManager.set(AlarmManager.RTC_WAKEUP, calendarReminder.getTimeInMillis() - (1440*60*1000), pendingAlarmIntent);
                                event.setAlarm(1440);
                            }
                        }
                        // Saves after every position, including a rejected one. In that case the
                        // alarm value is unchanged, and the reset to position 0 saves again.
                        serviceMain.saveEvent(event, true, null, null);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    @Override
    protected void onServiceBound() {
        super.onServiceBound();
        if (eventId != null) {
            Event eventPersistenze = serviceMain.loadEvent(eventId, CalendarConstants.Scope.GLOBAL);
            // An id the service cannot resolve closes the screen immediately. The return keeps
            // populateViews and the unread save from running on a finishing activity.
            if (eventPersistenze == null) {
                finish();
                return;
            } else {
                // The loaded event is wrapped and made the selected event, because populateViews
                // reads only serviceMain.getSelectedEvent and never eventId.
                serviceMain.setSelectedEvent(new EventHome(eventPersistenze, this));
            }
        }

        populateViews();

        if (event != null) {
            // Opening the detail marks the event read and saves it. This only happens when
            // populateViews actually found a selected event.
            event.setUnRead(0);
            serviceMain.saveEvent(event, true, null, null);
        }

        // The event is now known, so the menu is rebuilt and onPrepareOptionsMenu can show the
        // items that depend on it.
        invalidateOptionsMenu();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs before the first binding, when serviceMain is not usable yet. Later
        // resumes, for example after returning from the edit screen, redraw from the current
        // selected event.
        if (serviceMain != null) {
            populateViews();
        }
    }

    private void populateViews() {
        // With no selected event the views keep their layout defaults and the event field keeps
        // its previous value.
        if (serviceMain.getSelectedEvent() != null) {
            event = serviceMain.getSelectedEvent();

            titleView.setText(event.getTitle());

            if (event.getSummary() == null) {
                descriptionView.setText(getResources().getString(R.string.event_detail_no_description));
            } else {
                descriptionView.setText(event.getSummary());
            }

            // The end time is the start plus getDurationMinutes. For example, a start of 10:00
            // with 90 minutes gives 11:30 on the same day.
            Calendar endCal = Calendar.getInstance();
            endCal.setTimeInMillis(event.getEventDate());
            endCal.add(Calendar.MINUTE, event.getDurationMinutes());

            Calendar startCal = Calendar.getInstance();
            startCal.setTimeInMillis(event.getEventDate());
            // Comparing DAY_OF_YEAR decides between the multi-day and same-day layouts. For
            // example, Dec 31 23:00 to Jan 1 01:00 gives 365 or 366 versus 1, so it takes the
            // multi-day branch.
            int startDay = startCal.get(Calendar.DAY_OF_YEAR);
            int endDay = endCal.get(Calendar.DAY_OF_YEAR);

            // A null or empty timezone is treated as local. Every branch below formats with the
            // device's default calendar and the same layout.
            if (event.getTimezone() == null || event.getTimezone().isEmpty()) {

                // For multi-day events, dateView and timeView both show the start date and time,
                // timeEndView shows the end date and time, and dateEndView shows only the end
                // date.
                if (startDay != endDay) {
                    String startDate = DateFormat.format("EEEE, dd MMMM yyyy", new Date(startCal.getTimeInMillis())).toString()+" - "+DateFormatter.formatTime(startCal.getTimeInMillis(),TaskDetailActivity.this);
                    String endDate = DateFormat.format("EEEE, dd MMMM yyyy", new Date(endCal.getTimeInMillis())).toString()+" - "+DateFormatter.formatTime(endCal.getTimeInMillis(),TaskDetailActivity.this);
                    String dateEndBOH = DateFormat.format("EEEE, dd MMMM yyyy", new Date(endCal.getTimeInMillis())).toString();
                    dateView.setText(startDate);
                    dateEndView.setText(dateEndBOH);
                    timeView.setText(startDate);
                    timeEndView.setText(endDate);
                } else { // Same Day
                    String startDate = DateFormat.format("EEEE, dd MMMM yyyy", new Date(event.getEventDate())).toString();
                    String startHour = DateFormatter.formatTime(event.getEventDate(),TaskDetailActivity.this);
                    String endDateBOH = DateFormat.format("EEEE, dd MMMM yyyy", new Date(endCal.getTimeInMillis())).toString();
                    String endHourBOH = DateFormatter.formatTime(endCal.getTimeInMillis(),TaskDetailActivity.this);
                    dateView.setText(startDate);
                    dateEndView.setText(endDateBOH);
                    timeView.setText(startHour+" - "+endHourBOH);
                    timeEndView.setText(startHour+" - "+endHourBOH);
                }
            } else { // Calculate
                // AppUtils.isSameUtcOffset picks between the two sub-branches. Both use the same
                // formatting as the local case.
                if (AppUtils.isSameUtcOffset(event.getTimezone())) {
                    // Same
                    if (startDay != endDay) {
                        String startDate = DateFormat.format("EEEE, dd MMMM yyyy", new Date(startCal.getTimeInMillis())).toString()+" - "+DateFormatter.formatTime(startCal.getTimeInMillis(),TaskDetailActivity.this);
                        String endDate = DateFormat.format("EEEE, dd MMMM yyyy", new Date(endCal.getTimeInMillis())).toString()+" - "+DateFormatter.formatTime(endCal.getTimeInMillis(),TaskDetailActivity.this);
                        String dateEndBOH = DateFormat.format("EEEE, dd MMMM yyyy", new Date(endCal.getTimeInMillis())).toString();
                        dateView.setText(startDate);
                        dateEndView.setText(dateEndBOH);
                        timeView.setText(startDate);
                        timeEndView.setText(endDate);
                    } else { // Same Day
                        String startDate = DateFormat.format("EEEE, dd MMMM yyyy", new Date(event.getEventDate())).toString();
                        String startHour = DateFormatter.formatTime(event.getEventDate(),TaskDetailActivity.this);
                        String endDateBOH = DateFormat.format("EEEE, dd MMMM yyyy", new Date(endCal.getTimeInMillis())).toString();
                        String endHourBOH = DateFormatter.formatTime(endCal.getTimeInMillis(),TaskDetailActivity.this);
                        dateView.setText(startDate);
                        dateEndView.setText(endDateBOH);
                        timeView.setText(startHour+" - "+endHourBOH);
                        timeEndView.setText(startHour+" - "+endHourBOH);
                    }
                } else {
                    // Different
                    if (startDay != endDay) {
                        String startDate = DateFormat.format("EEEE, dd MMMM yyyy", new Date(startCal.getTimeInMillis())).toString()+" - "+DateFormatter.formatTime(startCal.getTimeInMillis(),TaskDetailActivity.this);
                        String endDate = DateFormat.format("EEEE, dd MMMM yyyy", new Date(endCal.getTimeInMillis())).toString()+" - "+DateFormatter.formatTime(endCal.getTimeInMillis(),TaskDetailActivity.this);
                        String dateEndBOH = DateFormat.format("EEEE, dd MMMM yyyy", new Date(endCal.getTimeInMillis())).toString();
                        dateView.setText(startDate);
                        dateEndView.setText(dateEndBOH);
                        timeView.setText(startDate);
                        timeEndView.setText(endDate);
                    } else { // Same Day
                        String startDate = DateFormat.format("EEEE, dd MMMM yyyy", new Date(event.getEventDate())).toString();
                        String startHour = DateFormatter.formatTime(event.getEventDate(),TaskDetailActivity.this);
                        String endDateBOH = DateFormat.format("EEEE, dd MMMM yyyy", new Date(endCal.getTimeInMillis())).toString();
                        String endHourBOH = DateFormatter.formatTime(endCal.getTimeInMillis(),TaskDetailActivity.this);
                        dateView.setText(startDate);
                        dateEndView.setText(endDateBOH);
                        timeView.setText(startHour+" - "+endHourBOH);
                        timeEndView.setText(startHour+" - "+endHourBOH);
                    }
                }
            }

            // The address text is set as-is, even when it is empty.
            locationView.setText(event.getAddress());

            ImageView iconaMappa = (ImageView) findViewById(R.id.imageView2);

            // The map icon is shown whenever a placemark exists, even without a subtitle. In that
            // case placeView keeps its previous text. Without a placemark, placeView shows the
            // no-address string and the icon is hidden.
            if (event.getPlacemarkObject() != null) {
                if (event.getPlacemarkObject().getSubtitle() != null) {
                    placeView.setText(event.getPlacemarkObject().getSubtitle());
                }
                iconaMappa.setVisibility(View.VISIBLE);
            } else {
                placeView.setText(getResources().getString(R.string.event_detail_no_address));
                iconaMappa.setVisibility(View.GONE);
            }

            // All-day events overwrite whatever time text the branches above wrote, so this step
            // must come after them.
            if (event.isAllDay()) {
                timeView.setText(getResources().getString(R.string.allday));
                timeEndView.setText(getResources().getString(R.string.allday));
            }

            setTitle(getResources().getString(R.string.event_creation_event_type_task));

            ImageLoader.loadImage(TaskDetailActivity.this, event.getCoverImageData(), event.getCoverUrl(), coverImage, CalendarConstants.ContactType.TASK);

            // Maps the stored minutes back to a spinner position, the reverse of the listener's
            // table. For example, 120 selects position 5.
            int selectAlarm = event.getAlarm();

            // A changed selection can fire the spinner listener, which re-runs the scheduling
            // logic for the chosen position and saves the event again.
            switch (selectAlarm) {
                case 0:
                    reminderSpinner.setSelection(0);
                    break;
                case 1:
                    reminderSpinner.setSelection(1);
                    break;
                case 15:
                    reminderSpinner.setSelection(2);
                    break;
                case 30:
                    reminderSpinner.setSelection(3);
                    break;
                case 60:
                    reminderSpinner.setSelection(4);
                    break;
                case 120:
                    reminderSpinner.setSelection(5);
                    break;
                case 360:
                    reminderSpinner.setSelection(6);
                    break;
                case 720:
                    reminderSpinner.setSelection(7);
                    break;
                case 1440:
                    reminderSpinner.setSelection(8);
                    break;
                // Any stored value not in the table shows as "none" in the spinner. This does not
                // change the stored value unless the listener then runs for position 0.
                default:
                    reminderSpinner.setSelection(0);
                    break;
            }

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_event_detail, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Menu items are addressed by position in menu_event_detail, so these indices must follow
        // that resource's item order.
        if (event != null) {
            // Items 0 and 5 are shown only when the event has no EkUid, and never while the event
            // is still null.
            if (event.getEkUid() == null) {
                menu.getItem(0).setEnabled(true);
                menu.getItem(0).setVisible(true);
                menu.getItem(5).setEnabled(true);
                menu.getItem(5).setVisible(true);
            } else {
                menu.getItem(0).setEnabled(false);
                menu.getItem(0).setVisible(false);
                menu.getItem(5).setEnabled(false);
                menu.getItem(5).setVisible(false);
            }
        } else {
            menu.getItem(0).setEnabled(false);
            menu.getItem(0).setVisible(false);
            menu.getItem(5).setEnabled(false);
            menu.getItem(5).setVisible(false);
        }

        // When the event is null, items 2, 3 and 4 keep their inflated state. Otherwise exactly
        // one of items 3 and 4 is visible, chosen by isSilent.
        if (event != null) {
            // Disable Enable Notification
            if (event.isSilent()) {
                menu.getItem(3).setEnabled(false);
                menu.getItem(3).setVisible(false);
                menu.getItem(4).setEnabled(true);
                menu.getItem(4).setVisible(true);
            } else {
                menu.getItem(4).setEnabled(false);
                menu.getItem(4).setVisible(false);
                menu.getItem(3).setEnabled(true);
                menu.getItem(3).setVisible(true);
            }

            // Disable Condividi
            if (!event.getCreator().equals(serviceMain.getCurrentUser().getPhone())) {
                // Item 2 is always shown to the creator, matched by comparing getCreator with the
                // current user's phone. Other users see it only when the event allows social
                // sharing.
                if (event.isAllowSocialSharing()) {
                    menu.getItem(2).setEnabled(true);
                    menu.getItem(2).setVisible(true);
                } else {
                    menu.getItem(2).setEnabled(false);
                    menu.getItem(2).setVisible(false);
                }
            } else {
                menu.getItem(2).setEnabled(true);
                menu.getItem(2).setVisible(true);
            }
        }

        // Returns the superclass result after the visibility changes, so the menu is displayed
        // with them.
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // These handlers use the event field without a null check. The items that need it are
        // hidden in onPrepareOptionsMenu until an event is loaded.
        switch (item.getItemId()) {
            case R.id.action_edit:
                // No extras are passed, so the edit screen has to get the event from elsewhere,
                // such as the service's selected event.
                startActivity(new Intent(this, EventEditActivity.class));
                break;
            case R.id.action_delete:
                showDeleteDialog();
                break;
            case R.id.action_enable_notifications:
                // After the save, invalidateOptionsMenu swaps items 3 and 4, so only the opposite
                // action stays visible.
                event.setSilent(false);
                serviceMain.saveEvent(event, true, null, null);
                // The toast appears only in debuggable builds, checked through FLAG_DEBUGGABLE in
                // the application flags.
                if ((serviceMain.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
                    Toast.makeText(getApplicationContext(), "ENABLEDDD", Toast.LENGTH_SHORT).show();
                invalidateOptionsMenu();
                break;
            case R.id.action_disable_notifications:
                event.setSilent(true);
                serviceMain.saveEvent(event, true, null, null);
                if ((serviceMain.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
                    Toast.makeText(getApplicationContext(), "Notification Disabled", Toast.LENGTH_SHORT).show();
                invalidateOptionsMenu();
                break;
            case R.id.action_share:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // The share text formats the start and end times with a fixed "HH:mm" pattern, so
                // it does not follow the on-screen DateFormatter format.
                String startDate = DateFormat.format("EEEE, dd MMMM yyyy", new Date(event.getEventDate())).toString();
                String startTime = DateFormat.format("HH:mm", new Date(event.getEventDate())).toString();
                Calendar endCal = Calendar.getInstance();
                endCal.setTimeInMillis(event.getEventDate());
                endCal.add(Calendar.MINUTE, event.getDurationMinutes());
                String endTime = DateFormat.format("HH:mm", new Date(endCal.getTimeInMillis())).toString();
                // Without a placemark or subtitle, the placemark paragraph is left empty.
                String placemarkText = "";
                if (event.getPlacemarkObject() != null) {
                    if (event.getPlacemarkObject().getSubtitle() != null) {
                        placemarkText = event.getPlacemarkObject().getSubtitle();
                    }
                }

                sendIntent.setType("text/plain");

                // Builds one HTML string from the title in bold, then the date and time range,
                // address, placemark, summary and cover image. Html.fromHtml turns it into styled
                // text for the share chooser.
                String htmlTitle = "<p><b>"+event.getTitle()+"</b></p><br/>";
                String htmlDateTime = "<p>"+startDate+" "+startTime+"-"+endTime+"</p><br/>";
                String htmlLocation = "<p>"+event.getAddress()+"</p><br/>";
                String htmlPlacemark = "<p>"+placemarkText+"</p><br/>";
                String htmlSummary = "<p>"+event.getSummary()+"</p><br/>";
                String htmlimage = "<p> <img src='"+event.getCoverUrl()+"'></p><br/>";
                Spanned result = Html.fromHtml(htmlTitle+htmlDateTime+htmlLocation+htmlPlacemark+htmlSummary+htmlimage);
                sendIntent.putExtra(Intent.EXTRA_TEXT, result);
                startActivity(Intent.createChooser(sendIntent, "Share"));
                break;
        }

        // Every case falls through to the superclass handler after its own work.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for confirmation before deleting. Only the positive button acts. The screen stays open
     * until the delete result arrives in gestioneEventiBUS.
     */
    public void showDeleteDialog() {

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:

                        if ((serviceMain.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
                            Toast.makeText(getApplicationContext(), "Event Delete request", Toast.LENGTH_SHORT).show();

                        // The delete request is asynchronous. Its success or failure is reported
                        // later through a CallbackEvent of type EVENT_DELETED.
                        serviceMain.deleteEvent(event);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.event_detail_delete_event_confirm_text)).setPositiveButton(getResources().getString(R.string.event_detail_delete_event_confirm_yes_text), dialogClickListener)
                .setNegativeButton(getResources().getString(R.string.event_detail_delete_event_confirm_no_text), dialogClickListener).show();
    }

    /**
     * Takes a View so it can be bound as a click handler. It just closes the screen.
     */
    public void closeDetailEvent(View view) {
        finish();
    }


    /**
     * Otto calls this for each CallbackEvent posted on the bus. Only EVENT_DELETED is handled, and
     * other request types are ignored.
     */
    @Subscribe
    public void gestioneEventiBUS(CallbackEvent callbackEvent) {
        switch (callbackEvent.getRequestType()) {
            case EVENT_DELETED:
                // The menu is refreshed whether the delete succeeded or failed.
                invalidateOptionsMenu();
                if (callbackEvent.isOk()) {
                    if ((serviceMain.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
                        Toast.makeText(getApplicationContext(),
                                "Event CallBAck success", Toast.LENGTH_SHORT).show();
                    // A successful delete closes the detail screen, so the user does not stay on
                    // an event that no longer exists.
                    finish();
                } else {
                    // On failure the screen stays open. The error code is shown only in debuggable
                    // builds.
                    if ((serviceMain.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
                        Toast.makeText(getApplicationContext(), "Event DELTE ERROR: " + callbackEvent.getErrorCode(), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
