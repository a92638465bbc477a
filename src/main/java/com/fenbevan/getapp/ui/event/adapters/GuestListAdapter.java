/*
 * Lists the guests of one event, one invite per row, inside an avatar holder. Rows appear only
 * after setInvites is called; until then the count is 0. A receiver without "@" gets an avatar
 * image loaded from its URL. A receiver with "@" gets a two-letter tile colored from the event's
 * calendar color. Tapping either one opens FullScreenAvatarActivity with the receiver's avatar URL
 * and name.
 */
package com.fenbevan.getapp.ui.event.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenbevan.getapp.R;
import com.fenbevan.getapp.ServiceMain;
import com.fenbevan.getapp.backend.CalendarConstants;
import com.fenbevan.getapp.models.EventHome;
import com.fenbevan.getapp.models.Invite;
import com.fenbevan.getapp.ui.event.fullscreen.FullScreenAvatarActivity;
import com.fenbevan.getapp.ui.event.guests.adapters.AvatarViewHolder;
import com.fenbevan.getapp.utils.ImageLoader;

import java.util.ArrayList;

/**
 * This adapter displays the list of the event guests, when in the detail view.
 */
public class GuestListAdapter extends RecyclerView.Adapter{
    private ServiceMain service;
    private Context context;
    /**
     * Null until setInvites is called. getItemCount treats null as an empty list.
     */
    private ArrayList<Invite> invites;
    private EventHome event;

    public GuestListAdapter(Context context, ServiceMain service, EventHome event){

        this.service=service;
        this.context=context;
        this.event=event;

    }

    /**
     * Only stores the list. Nothing here notifies the adapter, so the caller must refresh it after
     * changing invites.
     */
    public void setInvites(ArrayList<Invite> invites) {
        this.invites = invites;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent,  int viewType) {
        return newGuestHolder(parent,viewType);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder,  int position) {
        bindGuestHolder((AvatarViewHolder) holder,position);
    }

    @Override
    public int getItemCount() {
        return invites==null ? 0 : invites.size();
    }

    public AvatarViewHolder newGuestHolder (ViewGroup parent, int viewType){

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.guest_detail_status_join, null);

        AvatarViewHolder holder = new AvatarViewHolder(v,parent.getContext());

        return  holder;
    }

    public void bindGuestHolder (final AvatarViewHolder holder, int position) {
        // Indexed by the holder's adapter position, not the position argument.
        final Invite invite = invites.get(holder.getAdapterPosition());


        if (!invite.getReceiver().contains("@")) {

            holder.letterView.setVisibility(View.GONE);
            holder.profileImage.setVisibility(View.VISIBLE);
            holder.profileImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, FullScreenAvatarActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
                    // plain Context.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("url", invite.getReceiver_avatarUrl());
                    intent.putExtra("name", invite.getReceiver_name());
                    context.startActivity(intent);
                }
            });
            // Only the URL is passed, with null image data, and the image is loaded as a USER
            // contact.
            ImageLoader.loadImage(holder.context, null, invite.getReceiver_avatarUrl(), holder.profileImage, CalendarConstants.ContactType.USER);




        }
        else {

            holder.letterView.setVisibility(View.VISIBLE);
            holder.profileImage.setVisibility(View.GONE);
            holder.letterView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(context, FullScreenAvatarActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("url", invite.getReceiver_avatarUrl());
                    intent.putExtra("name", invite.getReceiver_name());
                    context.startActivity(intent);
                }
            });

          holder.letterView.setTitleText(invite.getReceiver().substring(0, 2).toUpperCase());
            // -16777216 is 0xFF000000, opaque black. Adding the parsed calendar color fills the
            // RGB bits, so "255" gives 0xFF0000FF. A non-numeric color throws
            // NumberFormatException.
            int color = -16777216;
            if (event.getCalendarColor() != null && !event.getCalendarColor().equals("")) {
                color+=Integer.parseInt(event.getCalendarColor());
            }
           holder.letterView.setBackgroundColor(color);

        }


    }

}
