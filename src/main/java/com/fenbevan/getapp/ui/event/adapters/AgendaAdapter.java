/*
 * Shows the user's agenda as a list of event cards grouped under one header per day. The
 * constructor reverses the given days and flattens their events into eventHomes. That flat list
 * then drives the item count, row binding, header ids and header text. bindAgendaHolder fills a
 * TimelineViewHolder from the event and the current user's invite, both read through ServiceMain.
 * A card click opens ChatActivity or TaskDetailActivity and finishes the host activity.
 */
package com.fenbevan.getapp.ui.event.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.marshalchen.ultimaterecyclerview.UltimateViewAdapter;
import com.fenbevan.getapp.R;
import com.fenbevan.getapp.ServiceMain;
import com.fenbevan.getapp.backend.CalendarConstants;
import com.fenbevan.getapp.backend.ServiceBoundActivity;
import com.fenbevan.getapp.models.DayHome;
import com.fenbevan.getapp.models.Event;
import com.fenbevan.getapp.models.EventHome;
import com.fenbevan.getapp.models.Invite;
import com.fenbevan.getapp.models.Person;
import com.fenbevan.getapp.customui.DateFormatter;
import com.fenbevan.getapp.ui.event.ChatActivity;
import com.fenbevan.getapp.ui.event.TaskDetailActivity;
import com.fenbevan.getapp.ui.timeline.holders.TimelineViewHolder;
import com.fenbevan.getapp.utils.ImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

public class AgendaAdapter extends UltimateViewAdapter {

    private final Context context;
    private LayoutInflater inflater;
    /**
     * Read only in the constructor. It is the caller's own list object, so the reversal there
     * changes the caller's list too.
     */
    private ArrayList<DayHome> days;
    /**
     * Flat list of the shown events, in the order of the reversed days. Every adapter position and
     * header position indexes this list.
     */
    private ArrayList<EventHome> eventHomes;
    private ServiceMain service;
    /**
     * Forwarded as the "intent_send" extra on the first card that opens a screen, then set to
     * null, so any later click passes null.
     */
    private Intent sendIntent;
    /**
     * Finished right after a detail screen is started, so the agenda closes behind it.
     */
    private ServiceBoundActivity host;

    public AgendaAdapter(Context context, ArrayList<DayHome> days, ServiceMain service, Intent sendIntent,ServiceBoundActivity host){

        this.context=context;
        inflater = LayoutInflater.from(context);
        this.days=days;
        this.eventHomes=new ArrayList<>();
        this.sendIntent=sendIntent;
        this.host=host;
        // Reversing first means events are collected from the last day backwards. For example,
        // days [Mon, Tue] put Tue's events before Mon's.
        Collections.reverse(this.days);
        Log.v("DAY COUNT:",""+this.days.size());
        for (DayHome dayHome: this.days){
            if (dayHome.getEvents().size()==0){continue;}
            for (EventHome event: dayHome.getEvents()){
                // Only events of type 0 with a non-null app id are kept. All other events never
                // enter eventHomes and are not counted.
                if (event.getType()==0 && event.getAppID()!=null){
                    this.eventHomes.add(event);
                }
            }
        }

        this.service=service;



    }

    @Override
    public RecyclerView.ViewHolder getViewHolder(View view) {
        // Wraps an existing view with the flag false, while onCreateViewHolder inflates a fresh
        // row with the flag true.
        return newViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every row holder comes from newViewHolder or inflateViewHolder, so the cast holds.
        // Headers are bound separately in onBindHeaderViewHolder.
        bindAgendaHolder((TimelineViewHolder) holder,position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        return inflateViewHolder(parent);
    }

    /**
     * Reads the event at the holder's adapter position rather than the position argument, and
     * binds nothing when that index is at or past the end of eventHomes.
     */
    public void bindAgendaHolder(final  TimelineViewHolder holder, int position) {

        if (holder.getAdapterPosition()<eventHomes.size()){




            final EventHome eventHome;

            eventHome = eventHomes.get(holder.getAdapterPosition());
            SimpleDateFormat dateFormatter= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            Calendar cal=   Calendar.getInstance();
            cal.setTimeInMillis(eventHome.getEventDate());

            //Only events with an app id are shown.
            if (eventHome.getAppID() != null) {
                // A recycled holder may still show the empty card, so this branch sets both
                // visibilities every time.
                holder.noEventsCard.setVisibility((View.GONE));
                holder.swipeLayout.setVisibility((View.VISIBLE));


                holder.eventTitle.setText(eventHome.getTitle());
                holder.eventSenderName.setText(eventHome.getCreator_name());
                holder.eventLocation.setText(eventHome.getAddress());
                // Shows the invited count plus one. For example, 3 invited shows "4".
                holder.eventGuestPartecipate.setText(Integer.toString(eventHome.getNumInvited() + 1));
                holder.eventMessageStatus.setVisibility(View.GONE);
                holder.unreadIndicator.setVisibility(View.GONE);
                holder.taskTitle.setText(eventHome.getTitle());
                holder.taskPlace.setText(eventHome.getAddress());

                // An address that is blank after trimming, such as "  ", hides the place row.
                if(holder.taskPlace.getText().toString().trim().isEmpty()){
                    holder.taskPlaceView.setVisibility(View.GONE);
                }else{
                    holder.taskPlaceView.setVisibility(View.VISIBLE);
                }

                // All-day events show one fixed string in both the event and task hour fields,
                // with no times.
                if (eventHome.isAllDay()) {
                    holder.eventHour.setText(context.getResources().getString(R.string.allday));
                    holder.taskHour.setText(context.getResources().getString(R.string.allday));

                } else {
                    // The end time is the start plus the duration in minutes. For example, 23:30
                    // plus 60 minutes gives 00:30 on the next day, so the day-of-year test below
                    // picks the two-date form.
                    Calendar end = Calendar.getInstance();
                    end.setTimeInMillis(eventHome.getEventDate());
                    end.add(Calendar.MINUTE, eventHome.getDurationMinutes());

                    Calendar start = Calendar.getInstance();
                    start.setTimeInMillis(eventHome.getEventDate());

                    //the event spans more than one day: show both dates.
                    if (start.get(Calendar.DAY_OF_YEAR) != end.get(Calendar.DAY_OF_YEAR)) {

                        // Months get +1 because Calendar months start at 0. For example, a start
                        // of 5 January 2016 and an end of 6 January 2016 give "05/01/2016 -
                        // 06/01/2016".
                        holder.eventHour.setText(String.format("%02d", start.get(Calendar.DAY_OF_MONTH)) + "/" + String.format("%02d", start.get(Calendar.MONTH) + 1) + "/" + start.get(Calendar.YEAR) + " - " + String.format("%02d", end.get(Calendar.DAY_OF_MONTH)) + "/" + String.format("%02d", end.get(Calendar.MONTH) + 1) + "/" + end.get(Calendar.YEAR));
                        holder.taskHour.setText(String.format("%02d", start.get(Calendar.DAY_OF_MONTH)) + "/" + String.format("%02d", start.get(Calendar.MONTH) + 1) + "/" + start.get(Calendar.YEAR) + " - " + String.format("%02d", end.get(Calendar.DAY_OF_MONTH)) + "/" + String.format("%02d", end.get(Calendar.MONTH) + 1) + "/" + end.get(Calendar.YEAR));
                    } else {
                        //se è solo l'ora.
                        holder.eventHour.setText(DateFormatter.formatTime(eventHome.getEventDate(), context) + " - " + String.format("%02d", end.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", end.get(Calendar.MINUTE)));
                        // The start uses DateFormatter.formatTime and the end is zero-padded
                        // HH:mm, so 9:05 prints as "09:05". The task row gets the same text.
                        holder.taskHour.setText(DateFormatter.formatTime(eventHome.getEventDate(), context) + " - " + String.format("%02d", end.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", end.get(Calendar.MINUTE)));
                    }
                }


                // Only the current user's own invite, matched by phone ignoring case, sets the
                // status icon and actions.
                // Without one, a recycled row shows as a new one: no icon and every action.
                holder.eventStatusImage.setImageDrawable(null);
                holder.maybeLayout.setVisibility(View.VISIBLE);
                holder.declineLayout.setVisibility(View.VISIBLE);
                holder.joinLayout.setVisibility(View.VISIBLE);
                holder.blockedLayout.setVisibility(View.VISIBLE);
                holder.chatLayout.setVisibility(View.VISIBLE);
                holder.inviteLayout.setVisibility(View.VISIBLE);
                // Invites are fetched from the service on every bind.
                ArrayList<Invite> invites = service.getEventInvites(eventHome);
                for (Invite invite : invites) {
                    // Each matching invite rewrites the icon and actions, so when several invites
                    // match, the last one decides.
                    if (invite.getReceiver().equalsIgnoreCase(service.getCurrentUser().getPhone())){

                        // Status 1 hides join and blocked, status 2 hides decline and invite,
                        // status 3 hides maybe and blocked, and status 0 shows everything. Any
                        // other value keeps the defaults set above.
                        if (invite.getStatus()==1){

                            holder.eventStatusImage.setImageResource(R.drawable.accept_status);
                            holder.maybeLayout.setVisibility(View.VISIBLE);
                            holder.declineLayout.setVisibility(View.VISIBLE);
                            holder.joinLayout.setVisibility(View.GONE);
                            holder.blockedLayout.setVisibility(View.GONE);
                            holder.chatLayout.setVisibility(View.VISIBLE);
                            holder.inviteLayout.setVisibility(View.VISIBLE);

                        }

                        else if (invite.getStatus()==2){
                            holder.eventStatusImage.setImageResource(R.drawable.decline);
                            holder.maybeLayout.setVisibility(View.VISIBLE);
                            holder.declineLayout.setVisibility(View.GONE);
                            holder.joinLayout.setVisibility(View.VISIBLE);
                            holder.blockedLayout.setVisibility(View.VISIBLE);
                            holder.chatLayout.setVisibility(View.VISIBLE);
                            holder.inviteLayout.setVisibility(View.GONE);
                        }else if (invite.getStatus()==3){
                            holder.eventStatusImage.setImageResource(R.drawable.maybe);
                            holder.maybeLayout.setVisibility(View.GONE);
                            holder.declineLayout.setVisibility(View.VISIBLE);
                            holder.joinLayout.setVisibility(View.VISIBLE);
                            holder.blockedLayout.setVisibility(View.GONE);
                            holder.chatLayout.setVisibility(View.VISIBLE);
                            holder.inviteLayout.setVisibility(View.VISIBLE);

                        }else if (invite.getStatus()==0){
                            holder.eventStatusImage.setImageResource(R.drawable.getapp_image_invitation_icon);
                            holder.maybeLayout.setVisibility(View.VISIBLE);
                            holder.declineLayout.setVisibility(View.VISIBLE);
                            holder.joinLayout.setVisibility(View.VISIBLE);
                            holder.blockedLayout.setVisibility(View.VISIBLE);
                            holder.chatLayout.setVisibility(View.VISIBLE);
                            holder.inviteLayout.setVisibility(View.VISIBLE);
                        }

                        if (eventHome.isToBeSynced()) {
                            ColorMatrix matrix = new ColorMatrix();
                            matrix.setSaturation(0);  // 0 means grayscale
                            ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);
                            holder.eventStatusImage.setColorFilter(cf);
                        } else {
                            holder.eventStatusImage.clearColorFilter();
                        }
                    }

                }

                // Agenda rows are never swiped open.
                holder.swipeLayout.setSwipeEnabled(false);

                holder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Ignores clicks within 500 ms of the last accepted one on this holder. A
                        // tap at 1000 is accepted, a tap at 1300 is dropped without updating the
                        // stored time, and a tap at 1600 is accepted because 600 ≥ 500.
                        long currentTime = System.currentTimeMillis();
                        if (currentTime - holder.createdAtMillis < 500) {
                            return;
                        }
                        holder.createdAtMillis = currentTime;
                        Intent intent = null;
                        // Only GETAPP and TASK items open a screen. Any other type leaves intent
                        // null, and the click does nothing.
                        if (eventHome.getEventType() == CalendarConstants.ItemType.GETAPP) {
                            intent = new Intent(context, ChatActivity.class);
                        } else if (eventHome.getEventType() == CalendarConstants.ItemType.TASK) {
                            intent = new Intent(context, TaskDetailActivity.class);
                        }

                        if (intent != null) {

                            // The selected event is the instance held in the home list, matched
                            // through indexOf against the global-scope copy. If it is not found,
                            // the adapter item stays selected.
                            service.setSelectedEvent(eventHome);
                            if (eventHome.getId() != null) {
                                Event global = service.loadEvent(eventHome.getId(), CalendarConstants.Scope.GLOBAL);
                                if (global != null) {
                                    int i = service.getHomeList().indexOf(global);

                                    if (i >= 0 && i < service.getHomeList().size()) {
                                        service.setSelectedEvent(service.getHomeList().get(i));
                                    }
                                }
                            }

                            // Both target screens get the same extras, including is_chat = true.
                            intent.putExtra("event_id", eventHome.getId());
                            intent.putExtra("is_chat", true);
                            intent.putExtra("intent_send", sendIntent);
                            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started
                            // from a plain Context.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                            host.finish();
                            sendIntent = null;
                        }

                    }
                });

                // Type 0 shows the event card with its cover loaded as GETAPP. Any other type
                // shows the task card, hides every action and loads the cover as TASK.
                if (eventHome.getType() == 0) {
                    holder.taskCardView.setVisibility(View.GONE);
                    holder.cardView.setVisibility(View.VISIBLE);
                    ImageLoader.loadImage(context, eventHome.getCoverImageData(), eventHome.getCoverUrl(), holder.eventImage, CalendarConstants.ContactType.GETAPP);

                } else {
                    holder.maybeLayout.setVisibility(View.GONE);
                    holder.declineLayout.setVisibility(View.GONE);
                    holder.blockedLayout.setVisibility(View.GONE);
                    holder.joinLayout.setVisibility(View.GONE);
                    holder.chatLayout.setVisibility(View.GONE);
                    holder.inviteLayout.setVisibility(View.GONE);
                    holder.cardView.setVisibility((View.GONE));
                    holder.taskCardView.setVisibility(View.VISIBLE);
                    ImageLoader.loadImage(context, eventHome.getCoverImageData(), eventHome.getCoverUrl(), holder.eventImageView, CalendarConstants.ContactType.TASK);


                }

                // Runs after the status and type branches, so for expired events its choice wins:
                // only blocked and chat stay visible.
                if (eventHome.isExpired()) {
                    holder.maybeLayout.setVisibility(View.GONE);
                    holder.declineLayout.setVisibility(View.GONE);
                    holder.blockedLayout.setVisibility(View.VISIBLE);
                    holder.joinLayout.setVisibility(View.GONE);
                    holder.chatLayout.setVisibility(View.VISIBLE);
                    holder.inviteLayout.setVisibility(View.GONE);

                }
                // The user's invite is looked up again here, and the last match is kept.
                ArrayList<Invite> eventInvites = service.getEventInvites(eventHome);
                Invite myInvite = null;
                for (Invite invite : eventInvites) {
                    if (invite.getReceiver().equalsIgnoreCase(service.getCurrentUser().getPhone())) {
                        myInvite = invite;
                    }

                }
                boolean isBlocked = false;

                if (myInvite != null) {

                    for (Person person : service.getBlockedUsers()) {

                        // This is a substring test on the blocked person's phone. For example,
                        // "+15551234" contains the sender "5551234", which counts as blocked.
                        if (person.getPhone().contains(myInvite.getSender())) {
                            isBlocked = true;

                        }

                    }

                    if (isBlocked) {
                        holder.blockUnblockUserText.setText(context.getString(R.string.home_timeline_unblock_user));
                    } else {
                        holder.blockUnblockUserText.setText(context.getString(R.string.home_timeline_block_user));
                    }
                }
            }
        


        }
    }
    /**
     * Headers are not part of this count.
     */
    @Override
    public int getAdapterItemCount() {
        return eventHomes.size();
    }


    public TimelineViewHolder newViewHolder(View view) {
        return new TimelineViewHolder(view, false);
    }

    public TimelineViewHolder inflateViewHolder(ViewGroup parent) {
        // Inflated with the parent but not attached, so RecyclerView can add the view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.agenda_cardview_expandable, parent, false);
        return new TimelineViewHolder(v, true);
    }


    /**
     * This override and the four after it only call the superclass. Nothing in them touches
     * eventHomes.
     */
    @Override
    public void toggleSelection(int pos) {
        super.toggleSelection(pos);
    }

    @Override
    public void setSelected(int pos) {
        super.setSelected(pos);
    }

    @Override
    public void clearSelection(int pos) {
        super.clearSelection(pos);
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        super.onItemMove(fromPosition, toPosition);
    }

    @Override
    public void onItemDismiss(int position) {
        super.onItemDismiss(position);
    }

    /**
     * Builds the header id from the year, month and day of the event, so events of the same day
     * share one header.
     */
    @Override
    public long generateHeaderId(int position) {
        // If any step throws, the id stays 0. Calendar months start at 0, so 5 January 2016 gives
        // "20160005" and then 20160005.
        long value = 0;
        try {

            EventHome eventHome = this.eventHomes.get(position);

            SimpleDateFormat dateFormatter= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            Calendar cal=   Calendar.getInstance();
            // Both header grouping and header text use getDateEventDate, so a row falls under the
            // header of that date.
            cal.setTimeInMillis(eventHome.getDateEventDate().getTime());
            String day = "" + (cal.get(Calendar.YEAR) * 10000 + cal.get(Calendar.MONTH) * 100 + cal.get(Calendar.DAY_OF_MONTH));
            value =Integer.parseInt(day);
        }
        catch (Exception e){



        }

        return value;
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.test_header, parent, false);
        // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is enough to hold
        // the header view.
        RecyclerView.ViewHolder vh = new RecyclerView.ViewHolder(view) {
        };

        return vh;
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The guard checks the holder's adapter position, but the event is read at the position
        // argument.
        if (holder.getAdapterPosition()<eventHomes.size()) {

            View view = holder.itemView;
            TextView tw = (TextView) view.findViewById(R.id.current_day);
            EventHome eventHome = this.eventHomes.get(position);

            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(eventHome.getDateEventDate().getTime());
            Date date = null;
            try {
                // Only the day is compared, so the time is left out.
                date = dateFormatter.parse(cal.get(Calendar.YEAR) + "-" + cal.get(Calendar.MONTH) + "-" + cal.get(Calendar.DAY_OF_MONTH) + " 00:00:00");
            } catch (ParseException e) {
                e.printStackTrace();
            }


            // Now, in the device's default time zone. It is turned into a midnight date the same
            // way as the event date above.
            Calendar cal1 = Calendar.getInstance();
            Date cDate = null;
            try {
                cDate = dateFormatter.parse(cal1.get(Calendar.YEAR) + "-" + cal1.get(Calendar.MONTH) + "-" + cal1.get(Calendar.DAY_OF_MONTH) + " 00:00:00");
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // When the two parsed dates are equal, the day text gets the localized "today" prefix;
            // otherwise only the formatted day is shown.
            if (cDate.equals(date)) {
                tw.setText(context.getResources().getString(R.string.today) + ", " + DateFormatter.formatDay(eventHome.getDateEventDate().getTime()));
            } else {
                tw.setText(DateFormatter.formatDay(eventHome.getDateEventDate().getTime()));
            }


        }

    }
}
