/*
 * Lists an event's invites under section headers for invites from the inviter, the current user's
 * own invites and other people's invites. setData concatenates the three lists into allInvites in
 * that fixed order. Rows and headers are read by position from allInvites, while membership in the
 * three source lists decides the header id, the header text and whether a sender line is shown.
 * Each row shows the receiver's avatar, name and status icon, opens a full-screen avatar when
 * tapped, and offers a remove control when the selected event's rule allows it.
 */
package com.fenbevan.getapp.ui.event.guests.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.marshalchen.ultimaterecyclerview.UltimateViewAdapter;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.fenbevan.getapp.R;
import com.fenbevan.getapp.ServiceMain;
import com.fenbevan.getapp.backend.CalendarConstants.ContactType;
import com.fenbevan.getapp.models.Invite;
import com.fenbevan.getapp.ui.event.fullscreen.FullScreenAvatarActivity;
import com.fenbevan.getapp.utils.ImageLoader;

import java.util.ArrayList;
import java.util.Locale;

public class GuestStatusAdapter extends UltimateViewAdapter {

    private Context context;
    ArrayList<Invite> otherInvites;
    ArrayList<Invite> myInvites;
    ArrayList<Invite> invitedFrom;
    ArrayList<Invite> allInvites;
    boolean isOrganizer;
    String inviterName;
    private ServiceMain serviceMain;

    Locale locale = Locale.getDefault();
    public GuestStatusAdapter(Context context, ServiceMain serviceMain) {
        // The lists start empty so that the item count is zero and the contains checks work before
        // setData runs.
        this.allInvites =  new ArrayList<>();
        this.otherInvites =  new ArrayList<>();
        this.myInvites =  new ArrayList<>();
        this.invitedFrom =  new ArrayList<>();
        this.context = context;
        this.serviceMain = serviceMain;
    }

    public void setData(ArrayList<Invite> otherInvites, ArrayList<Invite> myInvites,ArrayList<Invite> invitedFrom,boolean isOrganizer, ServiceMain serviceMain,String inviterName) {
        this.otherInvites = otherInvites;
        this.myInvites = myInvites;
        this.invitedFrom = invitedFrom;
        this.isOrganizer = isOrganizer;
        this.inviterName= inviterName;
        this.serviceMain = serviceMain;
        // Rebuilt in the order invitedFrom, myInvites, otherInvites so that rows of one section
        // stay next to each other and share a header id; the source lists themselves are kept by
        // reference for the membership checks.
        allInvites.clear();
        for (Invite i:this.invitedFrom) {
            allInvites.add(i);
        }
        for (Invite i:this.myInvites) {
            allInvites.add(i);
        }
        for (Invite i:this.otherInvites) {
            allInvites.add(i);
        }
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        GuestStatusViewHolder guestStatusViewHolder = (GuestStatusViewHolder) holder;
        bindGuestViewHolder(guestStatusViewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        return createGuestViewHolder(parent);
    }

    @Override
    public RecyclerView.ViewHolder getViewHolder(View view) {
        return createViewHolderFromView(view);
    }



    public void bindGuestViewHolder(final GuestStatusViewHolder holder, int position) {

        final Invite invite = this.allInvites.get(holder.getAdapterPosition());

        // Only rows whose invite is in otherInvites show a 'from' line with the sender name; the
        // others hide it so that a recycled holder does not keep a stale line.
        if (otherInvites.contains(invite)) {
            holder.invitedFromText.setText(this.context.getResources().getString(R.string.guest_status_from)+ " "+invite.getSender_name());
            holder.invitedFromText.setVisibility(View.VISIBLE);
        } else {
            holder.invitedFromText.setVisibility(View.GONE);
        }
        ImageLoader.loadImage(holder.context,null, invite.getReceiver_avatarUrl(), holder.avatar, ContactType.USER);

        // status: 1 accepted, 3 maybe, 2 declined, 0 sent
        if (invite.getStatus() == 1) {
            // Each branch sets one drawable, and a status outside 0 to 3 matches none of them,
            // leaving whatever icon the recycled holder showed before.
            holder.statusImage.setImageResource(R.drawable.accept_status);
        } else if (invite.getStatus() == 3) {
            holder.statusImage.setImageResource(R.drawable.maybe);
        } else if (invite.getStatus() == 2) {
            holder.statusImage.setImageResource(R.drawable.decline);
        } else if (invite.getStatus() == 0) {
            holder.statusImage.setImageResource(R.drawable.getapp_image_invitation_icon);
        }


        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Intent i = new Intent(GuestStatusAdapter.this.context, FullScreenAvatarActivity.class);
                // NEW_TASK lets startActivity run from a context that is not an Activity; the
                // extras carry the receiver's avatar URL and name to the full-screen screen.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("url", invite.getReceiver_avatarUrl());
                i.putExtra("name", invite.getReceiver_name());
                GuestStatusAdapter.this.context.startActivity(i);
            }
        });




        holder.nameText.setText(invite.visibleReceiverName(serviceMain.getContacts()));

        holder.removeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time rather than captured at bind time because
                // earlier removals shift the rows, and NO_POSITION means the row is no longer in
                // the adapter.
                int adapterPosition = holder.getAdapterPosition();
                if (adapterPosition == RecyclerView.NO_POSITION)
                    return;
                Invite toRemove = allInvites.get(adapterPosition);
                // Removal touches only the service's invite list and allInvites, so the three
                // section lists still hold the invite while it no longer appears as a row. With no
                // service nothing is removed, yet the list still redraws.
                if (serviceMain != null) {
                    serviceMain.getInvites().remove(toRemove);
                    allInvites.remove(adapterPosition);
                }
                notifyDataSetChanged();

            }
        });
        // Visibility comes from the selected event's rule applied to this invite, the event's
        // invites and the current user; with no service the view keeps whatever visibility it had
        // before recycling.
        if (serviceMain != null) {
            if (serviceMain.getSelectedEvent().canRemoveInvite(invite,serviceMain.getEventInvites(serviceMain.getSelectedEvent()),serviceMain.getCurrentUser())) {
                holder.removeLayout.setVisibility(View.VISIBLE);
            } else {
                holder.removeLayout.setVisibility(View.GONE);
            }
        }

    }

    public GuestStatusViewHolder createViewHolderFromView(View v) {
        return new GuestStatusViewHolder(v);
    }

    public GuestStatusViewHolder createGuestViewHolder(ViewGroup parent) {
        View postView = LayoutInflater.from(parent.getContext()).inflate(R.layout.guest_status_deail_from, parent, false);
        GuestStatusViewHolder holder = new GuestStatusViewHolder(postView);

        return holder;
    }

    @Override
    public int getAdapterItemCount() {
        // Counts rows from allInvites, which is empty until setData fills it.
        return this.allInvites.size();
    }

    /**
     * These overrides only delegate to UltimateViewAdapter, keeping its selection behaviour as it
     * is.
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
    public long generateHeaderId(int position) {
        // Header ids follow the section: 1 for the inviter's, 2 for own, 3 for others' and 0 for
        // none. An invite in several lists takes the first match in the order others, own,
        // inviter, and any exception, such as a position past the end, yields 0.
        try {
            if (otherInvites.contains(allInvites.get(position))) {
                return 3;
            } else if (myInvites.contains(allInvites.get(position))) {
                return 2;
            } else if (invitedFrom.contains(allInvites.get(position))) {
                return 1;
            } else
                return 0;
        } catch (Exception ex) {
            return 0;
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View v;
        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.test_header, parent, false);
        // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps the inflated
        // header view.
        return new RecyclerView.ViewHolder(v) {
        };
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewholder, int position) {
        View v = viewholder.itemView;

        TextView headerTextView = (TextView) v.findViewById(R.id.current_day);
        // The three checks are independent and a later match overwrites the text, so an invite
        // found in both myInvites and invitedFrom shows the inviter header. When nothing matches,
        // the recycled header keeps its old text.
        if (otherInvites.contains(allInvites.get(position))) {
            headerTextView.setText(this.context.getString(R.string.guest_status_others));
        }
        if (myInvites.contains(allInvites.get(position))) {
            headerTextView.setText(this.context.getString(R.string.guest_status_mine_title));
        }
        if (invitedFrom.contains(allInvites.get(position))) {
            headerTextView.setText(this.context.getString(R.string.guest_status_from)+ " "+this.inviterName);
        }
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
     * Inner rather than static so that each holder can take the adapter's context; the views are
     * found once per holder from the row layout.
     */
    public class GuestStatusViewHolder extends RecyclerView.ViewHolder {
        public ImageView statusImage;
        public TextView invitedFromText;
        public TextView nameText;
        public CircularImageView avatar;
        public LinearLayout removeLayout;
        public Context context;

        public GuestStatusViewHolder(View v) {
            super(v);
            this.context = GuestStatusAdapter.this.context;
            this.avatar = v.findViewById(R.id.guest_status_profile_picture);
            this.nameText = v.findViewById(R.id.guest_status_first_name);
            this.removeLayout = v.findViewById(R.id.remove_layout);
            this.invitedFromText = v.findViewById(R.id.guest_status_invited_from);
            this.statusImage = v.findViewById(R.id.getapp_event_status_image);
        }
    }
}
