/*
 * Shows the user's groups in a list and turns a tapped group into invites for every member, kept
 * in the GuestsActivity's shared invites list. onCreateView points this fragment's invites field
 * at that shared list and sets up the adapter; updateGroups and showGroups refill the group and
 * invite lists and, once views exist, redraw the rows and switch between the list and an empty
 * placeholder. A row tap and toggleGroupSelection run the same steps: flip the row's checkbox, add
 * or remove invites by member phone, refresh the groups adapter and recount selected friends. The
 * activity's pager adapter must already hold both the groups and friends fragments when these run.
 */
package com.fenbevan.getapp.ui.event.guests;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenbevan.getapp.R;
import com.fenbevan.getapp.models.Group;
import com.fenbevan.getapp.models.Invite;
import com.fenbevan.getapp.models.Person;
import com.fenbevan.getapp.touch.RecyclerItemClickListener;
import com.fenbevan.getapp.ui.event.GuestsActivity;
import com.fenbevan.getapp.ui.event.guests.adapters.GroupAdapter;
import com.fenbevan.getapp.ui.settings.SettingsNewGroupActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

/**
 * Group picker tab of GuestsActivity; it reads and changes the activity's invites list rather than
 * keeping its own.
 */
public class GroupsFragment extends Fragment {

    /**
     * Own list object; updateGroups and showGroups refill it in place instead of replacing it, so
     * the adapter and the click handlers keep reading the same list.
     */
    private ArrayList<Group> groups = new ArrayList<>();
    /**
     * Public because InviteFriendsFragment assigns it too; from onCreateView on it is the
     * activity's invites list itself, so clear and addAll in updateGroups change that shared list.
     */
    public ArrayList<Invite> invites = new ArrayList<>();

    /**
     * titleText and itemCheckBox belong to whichever row bindViews was last given, not to one
     * fixed view; each tap rebinds them.
     */
    private TextView titleText;
    private TextView selectedCountText;
    private CheckBox itemCheckBox;
    /**
     * Public so the click handlers and InviteFriendsFragment can redraw it through the pager
     * adapter's groupsFragment reference.
     */
    public GroupAdapter adapter;
    private Button addButton;

    private TextView newGroupText;
    private ImageButton addGroupButton;

    private RelativeLayout placeholderLayout;
    private RecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_groups, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.groupRecyclerView);

        newGroupText = (TextView) rootView.findViewById(R.id.new_group_textview);
        newGroupText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startNewGroupActivity(v);
            }
        });

        addGroupButton = (ImageButton) rootView.findViewById(R.id.add_group_button);
        addGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startNewGroupActivity(v);
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new GroupAdapter(getActivity());
        recyclerView.setAdapter(adapter);

        // From here on this field and the activity share one list object, so invites added or
        // removed through either are seen by the adapter.
        invites  = ((GuestsActivity) getActivity()).invites;

        selectedCountText = (TextView) rootView.findViewById(R.id.text_selected_groups);
        addButton = (Button) rootView.findViewById(R.id.group_add_button);
        placeholderLayout = (RelativeLayout) rootView.findViewById(R.id.no_group_placeholder);
        placeholderLayout.setVisibility(View.GONE);
        // groups may already hold data here, because updateGroups called before the view existed
        // only stores its lists and leaves drawing to this method.
        adapter.setData(groups, invites);
        adapter.notifyDataSetChanged();
        // The count covers only people in the friends tab, so the friends fragment must already
        // exist.
        updateSelectedCount(((GuestsActivity)getActivity()).pagerAdapter.friendsFragment.persons);

        // Clears the service's selected group before opening SettingsNewGroupActivity; showGroups
        // looks that group up with indexOf, which gives -1 for null, so no row is then toggled
        // automatically.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((GuestsActivity)getActivity()).serviceMain.setSelectedGroup(null);

                Intent intent = new Intent(getActivity(),SettingsNewGroupActivity.class);
                startActivity(intent);
            }
        });

        // The listener reports the tapped row view and its position, and the position indexes
        // groups because the adapter was given this same list.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Group group = groups.get(position);
                // Rebinds itemCheckBox and titleText to the tapped row, so the steps below change
                // only that row's views.
                bindViews(view);

                //change state here
                itemCheckBox.setChecked(!itemCheckBox.isChecked());
                // The title flag is flipped here, then the branch below forces both it and the
                // text colour to match the checkbox. For example, an unchecked row becomes
                // checked, its title selected and coloured with primaryColor.
                titleText.setSelected(!titleText.isSelected());

                Resources res = getResources();
                int unselectedColor = res.getColor(R.color.textunselect);
                int selectedColor = res.getColor(R.color.primaryColor);

                if (itemCheckBox.isChecked()) {
                    itemCheckBox.setChecked(true);
                    titleText.setSelected(true);
                    titleText.setTextColor(selectedColor);
                } else {
                    itemCheckBox.setChecked(false);
                    titleText.setSelected(false);
                    titleText.setTextColor(unselectedColor);
                }

                // send all the people in this group to invites
                ArrayList<Person> people = group.getMembers();

                // if checked, convert persons into invites and add to list
                if (itemCheckBox.isChecked()) {
                    // Each member becomes a new pending invite from the current user: status 0,
                    // not silent, a random local id and the current time in milliseconds.
                    for (Person person : people) {
                        Invite invite = new Invite();
                        invite.setSender(((GuestsActivity) getActivity()).serviceMain.getCurrentUser().getPhone());
                        invite.setSender_name(((GuestsActivity) getActivity()).serviceMain.getCurrentUser().getFullName());
                        invite.setSender_avatarUrl(((GuestsActivity) getActivity()).serviceMain.getCurrentUser().getAvatarUrl());
                        invite.setReceiver(person.getPhone());
                        // The receiver name falls back to getName when the full name is null or
                        // empty.
                        if (person.getFullName() != null && !person.getFullName().isEmpty()){
                            invite.setReceiver_name(person.getFullName());
                        } else {
                            invite.setReceiver_name(person.getName());
                        }

                        invite.setReceiver_avatarUrl(person.getAvatarUrl());
                        invite.setStatus(0);
                        invite.setSilent(false);
                        invite.setLocal_id(UUID.randomUUID().toString());
                        invite.setCreatedAt(new Date().getTime());

                        //only add if not already present
                        Boolean present = false;
                        // Duplicate check by receiver phone over the whole shared list, so a
                        // member already invited from another group or from the friends tab is not
                        // added twice and the new invite is dropped.
                        for (Invite eachInvite : ((GuestsActivity) getActivity()).invites) {
                            if (eachInvite.getReceiver().equals(invite.getReceiver())) {
                                present = true;
                            }
                        }
                        if (!present) {
                            ((GuestsActivity) getActivity()).invites.add(invite);
                        }
                    }

                    ((GuestsActivity) getActivity()).pagerAdapter.groupsFragment.invites = ((GuestsActivity) getActivity()).invites;
                    ((GuestsActivity) getActivity()).pagerAdapter.groupsFragment.adapter.setData(groups, ((GuestsActivity) getActivity()).invites);
                    ((GuestsActivity) getActivity()).pagerAdapter.groupsFragment.adapter.notifyDataSetChanged();

                    // The lines above point the pager's groups fragment at the shared list and
                    // redraw its rows so their checked state matches the invites; the label is
                    // then recounted.
                    updateSelectedCount(((GuestsActivity) getActivity()).pagerAdapter.friendsFragment.persons);

                } else { //remove invites
                    // Loops over a snapshot because invites and the activity's list are the same
                    // object after onCreateView, and removing from a list while iterating it would
                    // throw ConcurrentModificationException.
                    ArrayList<Invite> invites_copy = new ArrayList<Invite>(invites);

                    for (Person person : people) {
                        for (Invite invite : invites_copy) {
                            // Removes every invite whose receiver phone matches a member,
                            // including ones added from the friends tab or through another group.
                            // For example, group {A, B} with invites {A, C} leaves {C}.
                            if (invite.getReceiver().equals(person.getPhone())) {
                                synchronized (((GuestsActivity) getActivity()).invites) {
                                    ((GuestsActivity) getActivity()).invites.remove(invite);
                                }
                            }
                        }
                        ((GuestsActivity) getActivity()).pagerAdapter.groupsFragment.invites = ((GuestsActivity) getActivity()).invites;
                        ((GuestsActivity) getActivity()).pagerAdapter.groupsFragment.adapter.notifyDataSetChanged();
                    }
                    updateSelectedCount(((GuestsActivity) getActivity()).pagerAdapter.friendsFragment.persons);
                }
            }
        }));

        // With no groups the placeholder is shown instead of the list; updateGroups and showGroups
        // repeat this check after each refill.
        if (groups.size() == 0){
            recyclerView.setVisibility(View.GONE);
            placeholderLayout.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            placeholderLayout.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Stores the given row's checkbox and title in fields for the click handler and
     * toggleGroupSelection; it must run before those fields are read, or they still refer to an
     * earlier row or are null.
     */
    private void bindViews(View rootView) {
        itemCheckBox = (CheckBox) rootView.findViewById(R.id.itemCheckBox);
        titleText = (TextView) rootView.findViewById(R.id.title);
    }

    /**
     * Copies the given lists into this fragment's own list objects. Before onCreateView, adapter
     * and recyclerView are null, so only the data is stored and onCreateView shows it later.
     */
    public void updateGroups(ArrayList<Group> groups, ArrayList<Invite> invites){
        this.groups.clear();
        this.groups.addAll(groups);
        this.invites.clear();
        this.invites.addAll(invites);

        if (adapter != null && recyclerView != null) {
            adapter.setData(this.groups, this.invites);
            recyclerView.setAdapter(adapter);

            adapter.notifyDataSetChanged();

            if (groups.size() == 0){
                recyclerView.setVisibility(View.GONE);
                placeholderLayout.setVisibility(View.VISIBLE);
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                placeholderLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Same as updateGroups, plus a selection step. When the service's selected group is among
     * them, its row is toggled after 100 ms, which selects every member of that group.
     */
    public void showGroups(ArrayList<Group> groups, ArrayList<Invite> invites){
        this.groups.clear();
        this.groups.addAll(groups);
        this.invites.clear();
        this.invites.addAll(invites);

        if (adapter != null && recyclerView != null) {
            adapter.setData(this.groups, this.invites);
            recyclerView.setAdapter(adapter);

            adapter.notifyDataSetChanged();

            if (groups.size() == 0){
                recyclerView.setVisibility(View.GONE);
                placeholderLayout.setVisibility(View.VISIBLE);
            } else {
                placeholderLayout.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                // indexOf compares with Group.equals and gives -1 when the selected group is null
                // or absent, in which case the runnable below does nothing.
                final int selected = this.groups.indexOf(((GuestsActivity) getActivity()).serviceMain.getSelectedGroup());

                // The delay gives the RecyclerView time to lay out rows after
                // notifyDataSetChanged. findViewHolderForAdapterPosition returns null for a row
                // that is not laid out yet, or off screen, and such a row is left as it is.
                final Handler handler = new Handler();
                // new Handler() uses the calling thread's looper, so the runnable runs on that
                // thread after 100 ms.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (selected >= 0 && recyclerView.findViewHolderForAdapterPosition(selected) != null) {
                            // toggleGroupSelection flips the row's current checkbox, so the result
                            // depends on that row's state when the runnable runs.
                            toggleGroupSelection(recyclerView.findViewHolderForAdapterPosition(selected).itemView);
                        }
                    }
                }, 100);
            }
        }
    }

    /**
     * Counts each pair of a person and an invite with the same phone, so only people in the given
     * list count. With friends A, B and C and invites to A, C and D the label reads 2 selected;
     * two invites to one phone would count that person twice.
     */
    private void updateSelectedCount(ArrayList<Person> persons) {
        if (((GuestsActivity) getActivity()).invites != null) {
            int count = 0;

            for (Person person : persons) {
                for (Invite invite : ((GuestsActivity) getActivity()).invites) {
                    if (person.getPhone().equals(invite.getReceiver())) {
                        count += 1;
                    }
                }
            }
            selectedCountText.setText(count + " " + getActivity().getResources().getString(R.string.selected));
        } else {
            // A null invites list shows a zero count.
            selectedCountText.setText("0" + " " + getActivity().getResources().getString(R.string.selected));
        }

    }

    public void startNewGroupActivity(View view) {
    }

    /**
     * Mirrors the row click handler for the group of the row whose item view is passed in.
     */
    public void toggleGroupSelection(View view){
        // getChildAdapterPosition maps the row view back to its index in groups; a view that is
        // not an attached child yields -1, which groups.get rejects.
        Group group = groups.get(recyclerView.getChildAdapterPosition(view));
        bindViews(view);

        //change state here
        itemCheckBox.setChecked(!itemCheckBox.isChecked());
        // As in the row click handler, the title flag is flipped and then forced to match the
        // checkbox below.
        titleText.setSelected(!titleText.isSelected());

        Resources res = getResources();
        int unselectedColor = res.getColor(R.color.textunselect);
        int selectedColor = res.getColor(R.color.primaryColor);

        if (itemCheckBox.isChecked()) {
            itemCheckBox.setChecked(true);
            titleText.setSelected(true);
            titleText.setTextColor(selectedColor);
        } else {
            itemCheckBox.setChecked(false);
            titleText.setSelected(false);
            titleText.setTextColor(unselectedColor);
        }

        // send all the people in this group to invites
        ArrayList<Person> people = group.getMembers();

        // if checked, convert persons into invites and add to list
        if (itemCheckBox.isChecked()) {
            // Builds invites and checks for duplicate phones exactly as the row click handler
            // does.
            for (Person person : people) {
                Invite invite = new Invite();
                invite.setSender(((GuestsActivity) getActivity()).serviceMain.getCurrentUser().getPhone());
                invite.setSender_name(((GuestsActivity) getActivity()).serviceMain.getCurrentUser().getFullName());
                invite.setSender_avatarUrl(((GuestsActivity) getActivity()).serviceMain.getCurrentUser().getAvatarUrl());
                invite.setReceiver(person.getPhone());
                if (person.getFullName() != null && !person.getFullName().isEmpty()){
                    invite.setReceiver_name(person.getFullName());
                } else {
                    invite.setReceiver_name(person.getName());
                }

                invite.setReceiver_avatarUrl(person.getAvatarUrl());
                invite.setStatus(0);
                invite.setSilent(false);
                invite.setLocal_id(UUID.randomUUID().toString());
                invite.setCreatedAt(new Date().getTime());

                //only add if not already present
                Boolean present = false;
                for (Invite eachInvite : ((GuestsActivity) getActivity()).invites) {
                    if (eachInvite.getReceiver().equals(invite.getReceiver())) {
                        present = true;
                    }
                }
                if (!present) {
                    ((GuestsActivity) getActivity()).invites.add(invite);
                }
            }

            ((GuestsActivity) getActivity()).pagerAdapter.groupsFragment.invites = ((GuestsActivity) getActivity()).invites;
            ((GuestsActivity) getActivity()).pagerAdapter.groupsFragment.adapter.setData(groups, ((GuestsActivity) getActivity()).invites);
            ((GuestsActivity) getActivity()).pagerAdapter.groupsFragment.adapter.notifyDataSetChanged();

            updateSelectedCount(((GuestsActivity) getActivity()).pagerAdapter.friendsFragment.persons);

        } else { //remove invites
            // A snapshot for the same reason as in the row click handler: invites can be the very
            // list being changed.
            ArrayList<Invite> invites_copy = new ArrayList<Invite>(invites);

            for (Person person : people) {
                for (Invite invite : invites_copy) {
                    if (invite.getReceiver().equals(person.getPhone())) {
                        synchronized (((GuestsActivity) getActivity()).invites) {
                            ((GuestsActivity) getActivity()).invites.remove(invite);
                        }
                    }
                }
                ((GuestsActivity) getActivity()).pagerAdapter.groupsFragment.invites = ((GuestsActivity) getActivity()).invites;
                ((GuestsActivity) getActivity()).pagerAdapter.groupsFragment.adapter.notifyDataSetChanged();
            }
            updateSelectedCount(((GuestsActivity) getActivity()).pagerAdapter.friendsFragment.persons);
        }
    }
}
