/*
 * Holds direct references to the child views of one timeline list row, so that binding code can
 * fill and show or hide them without looking each one up again. The constructor looks up every
 * view once, and only when hasViews is true. When hasViews is false, every view field stays null
 * and only the row's root view is usable. The constructor also sets up the row's swipe gestures,
 * with a hidden panel behind each side edge. createdAtMillis records when the holder object was
 * built.
 */
package com.fenbevan.getapp.ui.timeline.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.github.pavlospt.roundedletterview.RoundedLetterView;
import com.fenbevan.getapp.R;

/**
 * Cached row views; callers must check that the holder was built with hasViews true before
 * touching any of these fields.
 */
public class TimelineViewHolder extends RecyclerView.ViewHolder {

    public ImageView eventImageView;
    public RelativeLayout cardView;
    public View noEventsCard;
    public ImageView eventImage;
    public RelativeLayout noEventSeparator;
    public TextView eventTitle;
    public TextView eventHour;
    public TextView eventLocation;
    public TextView eventGuestPartecipate;
    public TextView eventSenderName;
    public ImageView eventMessageStatus;
    public ImageView eventIcon;
    public ImageView eventStatusImage;
    public ImageView unreadIndicator;
    public TextView eventFromId;
    public RelativeLayout taskCardView;
    public LinearLayout taskPlaceView;
    public TextView calendarName;
    public RoundedLetterView nameLetterView;
    public TextView taskTitle;
    public TextView taskHour;
    public TextView taskPlace;
    public LinearLayout joinLayout;
    public LinearLayout maybeLayout;
    public LinearLayout declineLayout;
    public LinearLayout blockedLayout;
    public TextView blockUnblockUserText;
    public LinearLayout chatLayout;
    public LinearLayout inviteLayout;
    public SwipeLayout swipeLayout;
    public LinearLayout headerAgendaListView;



    /**
     * hasViews selects between a full row whose layout holds all the ids below and a bare row with
     * no child views to look up. A row built from a layout that lacks one of these ids gets null
     * for that field. The casts throw ClassCastException if an id belongs to a view of another
     * type.
     */
    public TimelineViewHolder(View itemView, boolean hasViews) {


        // RecyclerView.ViewHolder needs the root view before any field is filled, so super must
        // run first.
        super(itemView);

        if(hasViews) {

            cardView = (RelativeLayout)itemView.findViewById(R.id.getapp_cardview);
            noEventsCard = itemView.findViewById(R.id.no_events_card);
            noEventSeparator = (RelativeLayout)itemView.findViewById(R.id.no_event_separator);
            eventImage = (ImageView)itemView.findViewById(R.id.getapp_event_image);
            eventTitle = (TextView)itemView.findViewById(R.id.getapp_event_title);
            eventHour = (TextView)itemView.findViewById(R.id.getapp_event_hour);
            eventLocation = (TextView)itemView.findViewById(R.id.getapp_event_location);
            eventGuestPartecipate = (TextView)itemView.findViewById(R.id.getapp_event_guest_partecipate);
            eventSenderName = (TextView)itemView.findViewById(R.id.getapp_event__sender_name);
            eventMessageStatus = (ImageView)itemView.findViewById(R.id.getapp_event_message_status);
            eventIcon = (ImageView)itemView.findViewById(R.id.icon1);
            eventStatusImage = (ImageView)itemView.findViewById(R.id.getapp_event_status_image);
            unreadIndicator = (ImageView)itemView.findViewById(R.id.unread);
            eventFromId = (TextView)itemView.findViewById(R.id.get_app_event_from_id);
            taskCardView = (RelativeLayout)itemView.findViewById(R.id.task_cardview);
            taskPlaceView = (LinearLayout) itemView.findViewById(R.id.task_place_view);
            calendarName = (TextView) itemView.findViewById(R.id.calendar_name);
            nameLetterView = (RoundedLetterView) itemView.findViewById(R.id.rlv_name_view);
            taskTitle = (TextView)itemView.findViewById(R.id.task_title);
            taskHour = (TextView)itemView.findViewById(R.id.task_hour);
            taskPlace = (TextView)itemView.findViewById(R.id.task_place);
            joinLayout = (LinearLayout) itemView.findViewById(R.id.join_layout);
            maybeLayout = (LinearLayout) itemView.findViewById(R.id.maybe_layout);
            declineLayout = (LinearLayout) itemView.findViewById(R.id.decline_layout);
            blockedLayout = (LinearLayout) itemView.findViewById(R.id.blocked_layout);
            blockUnblockUserText = (TextView) itemView.findViewById(R.id.block_unblock_user_textview);
            chatLayout = (LinearLayout) itemView.findViewById(R.id.chat_layout);
            inviteLayout = (LinearLayout) itemView.findViewById(R.id.invite_layout);
            swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe);
            headerAgendaListView = (LinearLayout) itemView.findViewById(R.id.header_agenda_list_view);

            // Runs only after swipeLayout is assigned above; a layout without R.id.swipe would
            // make this line throw a NullPointerException. LayDown mode keeps the hidden panels
            // fixed beneath the row while the surface slides over them.
            swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
            // Dragging from the left edge reveals bottom_wrapper_left and dragging from the right
            // edge reveals bottom_wrapper_right, so each edge has its own panel.
            swipeLayout.addDrag(SwipeLayout.DragEdge.Left, itemView.findViewById(R.id.bottom_wrapper_left));
            swipeLayout.addDrag(SwipeLayout.DragEdge.Right, itemView.findViewById(R.id.bottom_wrapper_right));


        }

    }

    /**
     * Set by a field initializer, which Java runs right after super(itemView) returns and before
     * the rest of the constructor body, so it holds the holder's creation time and not the time of
     * any later bind.
     */
    public long createdAtMillis = System.currentTimeMillis();




}
