package com.fenbevan.getapp.ui.timeline.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.pavlospt.roundedletterview.RoundedLetterView;
import com.fenbevan.getapp.R;
import com.fenbevan.getapp.ServiceMain;
import com.fenbevan.getapp.backend.BusProvider;
import com.fenbevan.getapp.backend.CalendarConstants;
import com.fenbevan.getapp.customui.DateFormatter;
import com.fenbevan.getapp.models.CallbackEvent;
import com.fenbevan.getapp.models.Event;
import com.fenbevan.getapp.models.EventHome;
import com.fenbevan.getapp.models.Invite;
import com.fenbevan.getapp.ui.event.ChatActivity;
import com.fenbevan.getapp.ui.event.EventDetailActivity;
import com.fenbevan.getapp.ui.event.EventGalleryActivity;
import com.fenbevan.getapp.utils.AppUtils;
import com.fenbevan.getapp.utils.BasePagerAdapter;
import com.fenbevan.getapp.utils.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Pager adapter that builds one header page per EventHome. Every bind overwrites the public view
 * fields, so they refer to the page built most recently. With the pager's off-screen pages, that
 * need not be the page on screen.
 */
public class TimelineHeaderAdapter extends BasePagerAdapter{


    private ArrayList<EventHome> events; private ServiceMain service; private Context context;
    public RelativeLayout nextEventLayout;
    public  long eventDate,endTime;
    public  ImageView mediaButton;
    public  ImageView chatButton;
    private RoundedLetterView nameView;
    public  RelativeLayout mainLayout;
    public int durationSeconds;
    public TextView notificationBadge;
    public  TextView currentEventName;
    public  View bottomButtonLayout;
    public  TextView eventName;
    public  LinearLayout joinLayout,maybeLayout,declineLayout,mediaLayout,chatLayout;
    public  ImageView statusImage,rightArrow,leftArrow,eventImage,headerBackground;
    public TextView startHour,dateText,endHour,place,senderName,peopleCount;
    public  RelativeLayout currentEventLayout;

    public boolean responded;

    public ImageView currentBackground;

    public TimelineHeaderAdapter(ArrayList<EventHome> events,ServiceMain service, Context context) {
        this.events =events;
        this.service= service;
        this.context = context;
    }

    @Override
    public View createHeaderView(final int position, ViewPager viewPager) {

        // Inflated without attaching, with the pager passed only so the root element's layout
        // params apply. Each page gets a fresh view, so any visibility not set below keeps its
        // layout default.
        View v = LayoutInflater.from(viewPager.getContext()).inflate(R.layout.getapp_invite_header_timeline, viewPager, false);

        bindHeader(v, position,viewPager);



        return v;
    }

    private void bindHeader(View header, final int position, ViewPager viewPager){


            try {



                currentEventName = (TextView) header.findViewById(R.id.current_event_name);
                currentBackground = (ImageView) header.findViewById(R.id.current_image_background);
                chatButton = (ImageView) header.findViewById(R.id.chat_button);
                mediaButton = (ImageView) header.findViewById(R.id.media_button);
                currentEventLayout = (RelativeLayout) header.findViewById(R.id.current_event_relative_layout);
                nextEventLayout = (RelativeLayout) header.findViewById(R.id.next_event_relative_layout);
                nameView = (RoundedLetterView) header.findViewById(R.id.rlv_name_view);
                // Hidden up front. Only the ongoing-event branch below shows it again, so every
                // other page keeps the next-event layout.
                currentEventLayout.setVisibility(View.GONE);

                mainLayout = (RelativeLayout) header.findViewById(R.id.main_layout);

                notificationBadge= (TextView) header.findViewById(R.id.badge_notification);

                bottomButtonLayout = header.findViewById(R.id.header_bottom_button_layout);
                eventName = (TextView) header.findViewById(R.id.header_event_name);
                startHour = (TextView) header.findViewById(R.id.header_event_start_hour);
                endHour = (TextView) header.findViewById(R.id.header_event_end_hour);
                dateText = (TextView) header.findViewById(R.id.text_date);
                place = (TextView) header.findViewById(R.id.header_event_place);
                senderName = (TextView) header.findViewById(R.id.header_from_event_sender_name);
                peopleCount = (TextView) header.findViewById(R.id.header_event_people);
                eventImage = (ImageView) header.findViewById(R.id.header_cardview_event_image);
                statusImage = (ImageView) header.findViewById(R.id.header_cardview_event_status_image);
                joinLayout = (LinearLayout) header.findViewById(R.id.header_join_layout);
                maybeLayout = (LinearLayout) header.findViewById(R.id.header_maybe_layout);
                declineLayout = (LinearLayout) header.findViewById(R.id.header_decline_layout);
                chatLayout = (LinearLayout) header.findViewById(R.id.chat_layout);
                mediaLayout = (LinearLayout) header.findViewById(R.id.media_layout);


                rightArrow= (ImageView) header.findViewById(R.id.arrow_right);
                leftArrow= (ImageView) header.findViewById(R.id.arrow_left);
                // The arrows mark the directions that hold more pages. INVISIBLE rather than GONE
                // keeps their space, so the header does not shift between pages.
                if (position == 0) {

                    leftArrow.setVisibility(View.INVISIBLE);
                    rightArrow.setVisibility(View.VISIBLE);

                }
                if (position > 0 && position < events.size() - 1){
                    rightArrow.setVisibility(View.VISIBLE);
                    leftArrow.setVisibility(View.VISIBLE);
                }
                if (position == events.size() - 1){

                    leftArrow.setVisibility(View.VISIBLE);
                    rightArrow.setVisibility(View.INVISIBLE);
                }
                // Must stay last. With one event, position 0 is also the last position, so both
                // earlier checks fire; this one overrides them and hides both arrows.
                if (events.size() == 1){

                    rightArrow.setVisibility(View.INVISIBLE);
                    leftArrow.setVisibility(View.INVISIBLE);
                }

                headerBackground = (ImageView) header.findViewById(R.id.header_image_background);


                final  EventHome eventHome = events.get(position);

                // Ongoing event: now lies strictly between start and end. At the exact start or
                // end instant the page keeps the next-event layout.
                if(new Date().before(new Date(eventHome.getEventEndDate())) && new Date().after(eventHome.getDateEventDate())){

                    nextEventLayout.setVisibility(View.GONE);
                    eventImage.setVisibility(View.GONE);
                    headerBackground.setVisibility(View.GONE);
                    currentEventLayout.setVisibility(View.VISIBLE);

                    chatButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Events without an id ignore the tap. The chosen event is handed over
                            // through the service, not through intent extras.
                            if (eventHome.getId() != null && !eventHome.getId().isEmpty()) {

                                Intent intent = new Intent(context, ChatActivity.class);
                                service.setSelectedEvent(eventHome);
                                // Needed when context is not an Activity; starting an activity
                                // from such a context without this flag fails.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);

                            }






                        }
                    });

                    mediaButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            if (eventHome.getId() != null && !eventHome.getId().isEmpty()) {

                                Intent intent = new Intent(context, EventGalleryActivity.class);
                                service.setSelectedEvent(eventHome);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);

                            }


                        }
                    });

                    // Tasks have no chat or gallery.
                    if(eventHome.getEventType() == CalendarConstants.ItemType.TASK){


                        chatLayout.setVisibility(View.GONE);
                        mediaLayout.setVisibility(View.GONE);

                    }else{

                        chatLayout.setVisibility(View.VISIBLE);
                        mediaLayout.setVisibility(View.VISIBLE);

                    }

                    // The badge shows the unread chat count, e.g. 3 shows "3". Zero or less hides
                    // it while keeping its space.
                    if (eventHome.getNewChat() > 0){

                        notificationBadge.setVisibility(View.VISIBLE);
                        notificationBadge.setText(""+eventHome.getNewChat());

                    }else{

                        notificationBadge.setVisibility(View.INVISIBLE);
                    }

                }




                eventName.setText(eventHome.getTitle());
                currentEventName.setText(eventHome.getTitle());
                place.setText(eventHome.getAddress());
                peopleCount.setText(Integer.toString(eventHome.getNumInvited()));


                eventDate = eventHome.getEventDate();
                durationSeconds = eventHome.getDurationMinutes()*60;
                endTime= eventHome.getEventDate()+durationSeconds*1000L;



                Calendar c = Calendar.getInstance();

                SimpleDateFormat format = new SimpleDateFormat("EEE, MMM d");
                String dateString = format.format(c.getTime());

                // End instant is the start plus the duration in minutes. E.g. a start at 22:30
                // with 120 minutes ends at 00:30 the next day, which sends the code below into the
                // two-day format.
                Calendar endCalendar = Calendar.getInstance();
                endCalendar.setTimeInMillis(eventHome.getEventDate());
                endCalendar.add(Calendar.MINUTE, eventHome.getDurationMinutes());




                // Every date branch below replaces both texts, so these values remain only if
                // formatting there throws.
                startHour.setText(DateFormatter.formatTime(eventDate, context));
                dateText.setText(DateFormatter.formatDate(endCalendar.getTimeInMillis()));



                Typeface eventNameFont = Typeface.createFromAsset(context.getAssets(),  "fonts/Lato-Bold.ttf");
                eventNameFont = Typeface.create(eventNameFont, Typeface.NORMAL);
                eventName.setTypeface(eventNameFont);
                currentEventName.setTypeface(eventNameFont);

                Typeface dateFont = Typeface.createFromAsset(context.getAssets(),  "fonts/Lato-Regular.ttf");
                dateFont = Typeface.create(dateFont, Typeface.NORMAL);
                dateText.setTypeface(dateFont);




                Calendar myDate = Calendar.getInstance();
                myDate.setTimeInMillis(eventHome.getEventDate());
                // Only the day of year is compared, not the year. An event crossing into a new
                // year still counts as multi-day, since 365 differs from 1, but one lasting
                // exactly a year counts as same-day.
                int day = myDate.get(Calendar.DAY_OF_YEAR);


                int endDay = endCalendar.get(Calendar.DAY_OF_YEAR);

                // All three branches (timezone set with the same offset, set with a different
                // offset, not set) format identically. A change to the date texts has to be made
                // in each.
                if(eventHome.getTimezone()!=null && !eventHome.getTimezone().isEmpty()){

                    if(AppUtils.isSameUtcOffset(eventHome.getTimezone())){


                        // Multi-day: dateText gets "<start date> - <start time>" and startHour
                        // gets "<end date> - <end time>".
                        if(day!=endDay){


                            String startDate = DateFormat.format("EEEE, dd MMMM yyyy", new Date(myDate.getTimeInMillis())).toString();
                            startDate = startDate + " - " + DateFormatter.formatTime(myDate.getTimeInMillis(), context);

                            String endDate = DateFormat.format("EEEE, dd MMMM yyyy", new Date(endCalendar.getTimeInMillis())).toString();
                            endDate = endDate + " - " + DateFormatter.formatTime(endCalendar.getTimeInMillis(), context);

                            String initialDate =  DateFormat.format("EEEE, dd MMMM yyyy", new Date(endCalendar.getTimeInMillis())).toString();
                            String initialTime = DateFormatter.formatTime(endCalendar.getTimeInMillis(), context);


                            dateText.setText(startDate);
                            startHour.setText(endDate);


                        }else{

                            // Same day: dateText gets the start date and startHour the range
                            // "<start time> - <end time>".
                            String initialDate = DateFormat.format("EEEE, dd MMMM yyyy", new Date(eventHome.getEventDate())).toString();
                            String initialTime = DateFormatter.formatTime(eventHome.getEventDate(), context);

                            String finalDate = DateFormat.format("EEEE, dd MMMM yyyy", new Date(endCalendar.getTimeInMillis())).toString();
                            String finalTime = DateFormatter.formatTime(endCalendar.getTimeInMillis(), context);


                            dateText.setText(initialDate);
                            startHour.setText(initialTime + " - " + finalTime);

                        }

                    }else{

                        if(day!=endDay){

                            String startDate = DateFormat.format("EEEE, dd MMMM yyyy", new Date(myDate.getTimeInMillis())).toString();
                            startDate = startDate + " - " + DateFormatter.formatTime(myDate.getTimeInMillis(), context);

                            String endDate = DateFormat.format("EEEE, dd MMMM yyyy", new Date(endCalendar.getTimeInMillis())).toString();
                            endDate = endDate + " - " + DateFormatter.formatTime(endCalendar.getTimeInMillis(), context);

                            String initialDate =  DateFormat.format("EEEE, dd MMMM yyyy", new Date(endCalendar.getTimeInMillis())).toString();
                            String initialTime = DateFormatter.formatTime(endCalendar.getTimeInMillis(), context);





                            dateText.setText(startDate);
                            startHour.setText(endDate);

                        }else{

                            String initialDate = DateFormat.format("EEEE, dd MMMM yyyy", new Date(eventHome.getEventDate())).toString();
                            String initialTime = DateFormatter.formatTime(eventHome.getEventDate(), context);

                            String finalDate = DateFormat.format("EEEE, dd MMMM yyyy", new Date(endCalendar.getTimeInMillis())).toString();
                            String finalTime = DateFormatter.formatTime(endCalendar.getTimeInMillis(), context);


                            dateText.setText(initialDate);
                            startHour.setText(initialTime + " - " + finalTime);



                        }



                    }

                }else{


                    if(day!=endDay){

                        String startDate = DateFormat.format("EEEE, dd MMMM yyyy", new Date(myDate.getTimeInMillis())).toString();
                        startDate = startDate + " - " + DateFormatter.formatTime(myDate.getTimeInMillis(), context);

                        String endDate = DateFormat.format("EEEE, dd MMMM yyyy", new Date(endCalendar.getTimeInMillis())).toString();
                        endDate = endDate + " - " + DateFormatter.formatTime(endCalendar.getTimeInMillis(), context);

                        String initialDate =  DateFormat.format("EEEE, dd MMMM yyyy", new Date(endCalendar.getTimeInMillis())).toString();
                        String initialTime = DateFormatter.formatTime(endCalendar.getTimeInMillis(), context);


                        dateText.setText(startDate);
                        startHour.setText(endDate);

                    }else{


                        String initialDate = DateFormat.format("EEEE, dd MMMM yyyy", new Date(eventHome.getEventDate())).toString();
                        String initialTime = DateFormatter.formatTime(eventHome.getEventDate(), context);

                        String finalDate = DateFormat.format("EEEE, dd MMMM yyyy", new Date(endCalendar.getTimeInMillis())).toString();
                        String finalTime = DateFormatter.formatTime(endCalendar.getTimeInMillis(), context);


                        dateText.setText(initialDate);
                        startHour.setText(initialTime + " - " + finalTime);




                    }

                }




                // Only invites whose receiver matches the current user's phone, ignoring case, set
                // the icon; if several match, the last one wins. Codes as used here and by the
                // buttons below: 0 not answered, 1 joined, 2 declined, 3 maybe. responded starts
                // false for each page, and any other value leaves the icon and responded unchanged.
                responded = false;
                ArrayList<Invite> invites = service.getEventInvites(eventHome);
                for(Invite inv: invites){
                    if(inv.getReceiver().equalsIgnoreCase(service.getCurrentUser().getPhone())){
                        if(inv.getStatus() == 1){
                            statusImage.setImageResource(R.drawable.accept_status);
                            responded = true;
                        }else if(inv.getStatus() == 2){
                            statusImage.setImageResource(R.drawable.decline);
                            responded = true;
                        }else if(inv.getStatus() == 3){
                            statusImage.setImageResource(R.drawable.maybe);
                            responded = true;
                        }else if(inv.getStatus() == 0){
                            statusImage.setImageResource(R.drawable.getapp_image_invitation_icon);
                            responded = false;
                        }
                    }
                }


                // Each answer button sets the current user's invite status, saves the event, asks
                // the home list to reload and posts FRONTEND_INVITATION_STATUS_CHANGE. position is
                // captured at bind time; notifyDataSetChanged rebuilds every page because
                // getItemPosition returns POSITION_NONE, so the new listeners get current
                // positions.
                declineLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Event event = events.get(position);
                        ArrayList<Invite> invites = service.getEventInvites(event);
                        for (Invite inv : invites) {
                            if (inv.getReceiver().equalsIgnoreCase(service.getCurrentUser().getPhone())) {
                                inv.setStatus(2);
                                service.saveEvent(event, false, inv, null);
                                service.getHomeList().reLoadAsync();
                                // Decline posts a STRING result of null, while join and maybe post
                                // the EventHome itself.
                                CallbackEvent evento = new CallbackEvent(CallbackEvent.RequestTypes.FRONTEND_INVITATION_STATUS_CHANGE, CallbackEvent.ResultClass.STRING);
                                evento.setResult(null);
                                evento.setOk(true);
                                BusProvider.getBus().post(evento);

                            }

                        }

                        notifyDataSetChanged();

                    }
                });

                joinLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Event event = events.get(position);
                        ArrayList<Invite> invites = service.getEventInvites(event);
                        for (Invite inv : invites) {
                            if (inv.getReceiver().equalsIgnoreCase(service.getCurrentUser().getPhone())) {
                                inv.setStatus(1);
                                service.saveEvent(event, false, inv, null);
                                service.getHomeList().reLoadAsync();
                                CallbackEvent evento = new CallbackEvent(CallbackEvent.RequestTypes.FRONTEND_INVITATION_STATUS_CHANGE, CallbackEvent.ResultClass.EVENT);
                                evento.setResult(eventHome);
                                evento.setOk(true);
                                BusProvider.getBus().post(evento);

                            }
                        }


                        notifyDataSetChanged();
                    }
                });

                maybeLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Event event = events.get(position);
                        ArrayList<Invite> invites = service.getEventInvites(event);
                        for (Invite inv : invites) {
                            if (inv.getReceiver().equalsIgnoreCase(service.getCurrentUser().getPhone())) {
                                inv.setStatus(3);
                                service.saveEvent(event, false, inv, null);
                                service.getHomeList().reLoadAsync();
                                CallbackEvent evento = new CallbackEvent(CallbackEvent.RequestTypes.FRONTEND_INVITATION_STATUS_CHANGE, CallbackEvent.ResultClass.EVENT);
                                evento.setResult(eventHome);
                                evento.setOk(true);
                                BusProvider.getBus().post(evento);

                            }

                        }

                        notifyDataSetChanged();
                    }
                });


                // Only GETAPP events load the cover into the three image views. Other types keep
                // whatever the layout provides.
                if(eventHome.getEventType() == CalendarConstants.ItemType.GETAPP) {

                    ImageLoader.loadImage(context, eventHome.getCoverImageData(), eventHome.getCoverUrl(), eventImage, CalendarConstants.ContactType.GETAPP);

                    ImageLoader.loadImage(context, eventHome.getCoverImageData(), eventHome.getCoverUrl(), currentBackground, CalendarConstants.ContactType.GETAPP);

                    ImageLoader.loadBackgroundImage(context, eventHome.getCoverImageData(), eventHome.getCoverUrl(), headerBackground, CalendarConstants.ContactType.GETAPP);

                    nameView.setVisibility(View.INVISIBLE);


                }else if(eventHome.getEventType() == CalendarConstants.ItemType.TASK) {

                    // Runs after the ongoing-event branch, so for a task these end up INVISIBLE
                    // even where that branch set GONE.
                    mediaLayout.setVisibility(View.INVISIBLE);
                    chatLayout.setVisibility(View.INVISIBLE);

                    // Opaque black, or the stored calendar colour with a full alpha channel added
                    int colorRGB = -16777216;



                    if(eventHome.getCalendarColor()!=null && !eventHome.getCalendarColor().equals("")){

                        // Adds the alpha byte to a stored 0xRRGGBB number, so it assumes a value
                        // from 0 to 0xFFFFFF. E.g. "255" (0x0000FF) becomes 0xFF0000FF, opaque
                        // blue. A non-numeric value throws NumberFormatException and ends the bind
                        // in the catch below.
                        colorRGB = Integer.parseInt(eventHome.getCalendarColor()) + -16777216;

                    }


                    currentBackground.setImageResource(android.R.color.transparent);
                    eventImage.setImageResource(android.R.color.transparent);
                    headerBackground.setImageResource(android.R.color.transparent);
                    mainLayout.setBackgroundColor(colorRGB);
                    nameView.setVisibility(View.VISIBLE);
                    nameView.setBackgroundColor(colorRGB);
                    // Shows the first two letters of the calendar name (all of a shorter one).
                    nameView.setTitleText(eventHome.getCalendarName().substring(0,Math.min(2, eventHome.getCalendarName().length())).toUpperCase());

                    // Tasks have nothing to answer, so the answer buttons are always hidden for
                    // them.
                    responded = true;


                }

                // The answer buttons appear only while no answer is recorded.
                if(responded){

                    bottomButtonLayout.setVisibility(View.INVISIBLE);


                }else{

                    bottomButtonLayout.setVisibility(View.VISIBLE);

                }

                eventImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Intent i = new Intent(context, EventDetailActivity.class);
                        service.setSelectedEvent(eventHome);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(i);

                    }
                });


                currentBackground.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Intent i = new Intent(context, EventDetailActivity.class);
                        service.setSelectedEvent(eventHome);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(i);

                    }
                });
            }catch (Exception e){

                // Any failure while binding is only logged. The page is still returned with
                // whatever was set before the exception, and without the listeners that would have
                // been set after it.
                Log.e("RecyclerView ERROR",e.toString());

            }
    }

    @Override
    public int getCount() {
        return events.size();
    }

    /**
     * Shows a copy of the given events; the caller's list, and the one given to the constructor,
     * are left as they are.
     */
    public void replaceEvents(ArrayList<EventHome> events){
        this.events = new ArrayList<>(events);
        notifyDataSetChanged();

    }



    // Makes every page be recreated when the data set changes
    @Override
    public int getItemPosition(Object object)
    {

        return POSITION_NONE;
    }



}
