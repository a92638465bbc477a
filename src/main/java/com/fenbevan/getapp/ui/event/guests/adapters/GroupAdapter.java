/*
 * Shows one row per group with the group's name and image, plus a count of how many of its members
 * already hold an invite, written as invited/total. The checkbox is checked when that count equals
 * the member total. setData supplies the groups and invites together, and binding matches each
 * member's phone against each invite's receiver. The item count is zero until groups are set.
 */
package com.fenbevan.getapp.ui.event.guests.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenbevan.getapp.R;
import com.fenbevan.getapp.models.Group;
import com.fenbevan.getapp.models.Invite;
import com.fenbevan.getapp.models.Person;
import com.fenbevan.getapp.ui.event.guests.GroupViewHolder;

import java.util.ArrayList;

public class GroupAdapter extends RecyclerView.Adapter {

    protected ArrayList<Group> groups;
    protected Context context;
    protected ArrayList<Invite> invites;
    public GroupAdapter(Context context) {
        super();
        this.context = context;
    }

    /**
     * Keeps both lists by reference without notifying the view, so the caller decides when the
     * rows are redrawn.
     */
    public void setData(ArrayList<Group> groups, ArrayList<Invite> invites) {
        this.groups = groups;
        this.invites = invites;
    }

    @Override
    public int getItemCount() {
        return this.groups == null ? 0 : this.groups.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        GroupViewHolder groupViewHolder = (GroupViewHolder) holder;
        bindGroupViewHolder(groupViewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createGroupViewHolder(parent, viewType);
    }

    public GroupViewHolder createGroupViewHolder(ViewGroup parent, int viewType) {

        View postView = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_row_group, null);
        GroupViewHolder holder = new GroupViewHolder(postView);

        return holder;
    }

    public void bindGroupViewHolder(final GroupViewHolder holder, int position) {
        Group group = this.groups.get(holder.getAdapterPosition());
        holder.titleText.setText(String.valueOf(group.getName()));
        holder.groupImage.setImageBitmap(group.getImage());

        // Counts member-invite pairs rather than members, so a member with two invites counts
        // twice: with 3 members, one invited twice and one invited once, the text reads 3/3 and
        // the box ends up checked.
        int counter = 0;
        for (Person p : group.getMembers()) {
            for (Invite i : invites) {
                if (p.getPhone().equals(i.getReceiver())) {
                    counter++;
                }
            }
        }
        holder.groupNumberText.setText(Integer.toString(counter) + "/" + String.valueOf(group.getMembers().size()));
        if (counter == group.getMembers().size()) {
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }

        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click only flips the selected flag of the title, checkbox and count views; the
                // group, its members and the invites are left unchanged.
                holder.titleText.setSelected(!holder.titleText.isSelected());
                holder.checkBox.setSelected(!holder.checkBox.isSelected());
                holder.groupNumberText.setSelected(!holder.groupNumberText.isSelected());

            }
        });
        holder.arrowImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

    }

}
