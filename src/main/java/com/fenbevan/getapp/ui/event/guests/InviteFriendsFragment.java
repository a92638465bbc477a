/*
 * Lists the user's friends, filters them from a search box and turns a tap on an unchecked friend
 * into an invite for the selected event, or removes that friend's invite when the row is checked.
 * The invites field is pointed at the GuestsActivity's shared list in onAttach and again in
 * onCreateView, and the groups fragment's invites field is set to the same list, so both tabs read
 * and change one list. The selected event's canAddInvite and canRemoveInvite gate each change;
 * after a change the groups adapter is redrawn and the selected count recomputed. updateGuests may
 * run before the view exists, so the count is kept in selectedCount until the label is created.
 */
package com.fenbevan.getapp.ui.event.guests;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenbevan.getapp.R;
import com.fenbevan.getapp.models.Invite;
import com.fenbevan.getapp.models.Person;
import com.fenbevan.getapp.touch.RecyclerItemClickListener;
import com.fenbevan.getapp.ui.event.GuestsActivity;
import com.fenbevan.getapp.ui.event.guests.adapters.PersonAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class InviteFriendsFragment extends Fragment {

    /**
     * Public because GroupsFragment counts its selected friends from this list; updateGuests
     * refills this same object.
     */
    public ArrayList<Person> persons = new ArrayList<>();
    /**
     * Replaced by reference in onAttach, onCreateView and updateGuests, so it usually is the
     * activity's shared list rather than a list of its own.
     */
    private ArrayList<Invite> invites = new ArrayList<>();

    private RecyclerView recyclerView;
    private PersonAdapter friendsAdapter;
    private TextView selectedCountText;
    private EditText searchEdit;

    private CheckBox itemCheckBox;
    private TextView firstNameText;
    private TextView lastNameText;

    private ImageButton smsButton;
    /**
     * Last computed count, kept so onCreateView can show a count that updateGuests worked out
     * before the label existed.
     */
    private int selectedCount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_friends, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.friends_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        friendsAdapter = new PersonAdapter(getActivity());
        recyclerView.setAdapter(friendsAdapter);

        // If onAttach has run, invites is already the activity's list at this point, since
        // onAttach assigned it.
        friendsAdapter.setData(persons, invites);
        friendsAdapter.notifyDataSetChanged();

        selectedCountText = (TextView) rootView.findViewById(R.id.text_selected_friends);
        selectedCountText.setText(Integer.toString(selectedCount) + " " + getActivity().getResources().getString(R.string.selected));

        // Shares the activity's invites list with this fragment and the groups fragment; this
        // needs the pager adapter and its groups fragment to exist.
        invites = ((GuestsActivity) getActivity()).invites;
        ((GuestsActivity) getActivity()).pagerAdapter.groupsFragment.invites =  ((GuestsActivity) getActivity()).invites;


        searchEdit = (EditText) rootView.findViewById(R.id.edit_text_search);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Each change passes the full current text to the adapter's filter.
                if (charSequence != null) {
                    friendsAdapter.getFilter().filter(charSequence);
                }
                if (i1 == 1 && i2 == 0) {
                    friendsAdapter.getFilter().filter(charSequence);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Person bPerson = persons.get(position);
                // Rebinds the row fields to the tapped row, so only that row's checkbox and names
                // change.
                bindViews(view);

                Resources res = getResources();
                int unselectedColor = res.getColor(R.color.textunselect);
                int selectedColor = res.getColor(R.color.primaryColor);

                // The checkbox state before the tap decides the action: unchecked means add an
                // invite, checked means remove one.
                if (!itemCheckBox.isChecked()) {
                    Invite invite = new Invite();
                    invite.setSender(((GuestsActivity) getActivity()).serviceMain.getCurrentUser().getPhone());
                    invite.setSender_name(((GuestsActivity) getActivity()).serviceMain.getCurrentUser().getFullName());
                    invite.setSender_avatarUrl(((GuestsActivity) getActivity()).serviceMain.getCurrentUser().getAvatarUrl());
                    invite.setReceiver(bPerson.getPhone());
                    if (bPerson.getFullName() != null && !bPerson.getFullName().isEmpty()) {
                        invite.setReceiver_name(bPerson.getFullName());
                    } else {
                        invite.setReceiver_name(bPerson.getName());
                    }
                    invite.setReceiver_avatarUrl(bPerson.getAvatarUrl());
                    invite.setStatus(0);
                    invite.setSilent(false);
                    invite.setLocal_id(UUID.randomUUID().toString());
                    invite.setCreatedAt(new Date().getTime());
                    // Unlike the invites built in GroupsFragment, these also carry the selected
                    // event's getId and getAppID values.
                    invite.setEvent_id(((GuestsActivity) getActivity()).serviceMain.getSelectedEvent().getId());
                    invite.setEvent_local_id(((GuestsActivity) getActivity()).serviceMain.getSelectedEvent().getAppID());

                    Person person = new Person();
                    person.setName(firstNameText.getText().toString());

                    // The selected event decides whether the invite may be added. Only then is
                    // the row checked, the names coloured and the invite stored in the shared list.
                    if (((GuestsActivity) getActivity()).serviceMain.getSelectedEvent().canAddInvite(invite,invites,((GuestsActivity) getActivity()).serviceMain.getCurrentUser())) {
                        itemCheckBox.setChecked(!itemCheckBox.isChecked());
                        firstNameText.setSelected(!firstNameText.isSelected());
                        lastNameText.setSelected(!lastNameText.isSelected());
                        firstNameText.setTextColor(selectedColor);
                        lastNameText.setTextColor(selectedColor);
                        ((GuestsActivity) getActivity()).invites.add(invite);
                        person.setFullName(lastNameText.getText().toString());
                        ((GuestsActivity) getActivity()).pagerAdapter.groupsFragment.invites = ((GuestsActivity) getActivity()).invites;
                        ((GuestsActivity) getActivity()).pagerAdapter.groupsFragment.adapter.notifyDataSetChanged();
                    }
                    // Runs whether or not the event allowed the add, so the label is refreshed
                    // either way.
                    updateSelectedCount(persons);

                } else {
                    //find the invite, and remove it
                    for (Invite invite : invites) {
                        // Matches by receiver phone; if the event refuses the first match, later
                        // invites to the same phone are still tried.
                        if (invite.getReceiver().equals(bPerson.getPhone())) {
                            if (((GuestsActivity) getActivity()).serviceMain.getSelectedEvent().canRemoveInvite(invite,invites,((GuestsActivity) getActivity()).serviceMain.getCurrentUser())) {
                                itemCheckBox.setChecked(!itemCheckBox.isChecked());
                                firstNameText.setSelected(!firstNameText.isSelected());
                                lastNameText.setSelected(!lastNameText.isSelected());

                                firstNameText.setTextColor(unselectedColor);
                                lastNameText.setTextColor(unselectedColor);
                                ((GuestsActivity) getActivity()).invites.remove(invite);
                                invites = ((GuestsActivity) getActivity()).invites;
                                ((GuestsActivity) getActivity()).pagerAdapter.groupsFragment.invites = ((GuestsActivity) getActivity()).invites;
                                ((GuestsActivity) getActivity()).pagerAdapter.groupsFragment.invites = ((GuestsActivity) getActivity()).invites;

                                updateSelectedCount(persons);

                                friendsAdapter.notifyDataSetChanged();
                                // Returning right after the removal ends the loop over invites,
                                // the same list that was just changed, so iteration never
                                // continues over a modified list and at most one invite goes per
                                // tap.
                                return;
                            }
                        }
                    }
                }
            }
        }));

        return rootView;
    }

    /**
     * With invites null the count becomes 0 and the label is left as it was; with no label yet,
     * only selectedCount is updated.
     */
    private void updateSelectedCount(ArrayList<Person> persons) {
        int count = 0;
        if (invites != null) {
            for (Person person : persons) {
                for (Invite invite : invites) {
                    if (person.getPhone().equals(invite.getReceiver())) {
                        count += 1;
                    }
                }
            }
            this.selectedCount = count;
            if (selectedCountText != null) {
                selectedCountText.setText(Integer.toString(this.selectedCount) + " " + getActivity().getResources().getString(R.string.selected));
            }
        } else {
            this.selectedCount = 0;
        }

    }

    /**
     * Points the row fields at the tapped row's views; it must run before those fields are read.
     */
    private void bindViews(View rootView) {
        itemCheckBox = (CheckBox) rootView.findViewById(R.id.itemCheckBox);
        firstNameText = (TextView) rootView.findViewById(R.id.first_name);
        lastNameText = (TextView) rootView.findViewById(R.id.last_name);
        smsButton = (ImageButton) rootView.findViewById(R.id.sms_button);
    }

    /**
     * Runs before onCreateView, so invites is already the shared list when the adapter first gets
     * its data; the activity's pager adapter and groups fragment must exist at attach time.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        GuestsActivity guestsActivity = (GuestsActivity) activity;
        invites  = guestsActivity.invites;
        ((GuestsActivity) getActivity()).pagerAdapter.groupsFragment.invites = guestsActivity.invites;
    }

    /**
     * Copies persons into this fragment's own list but takes invites by reference, so the caller's
     * list object is used from then on. An adapter is created if none exists so the data has a
     * holder before the view is built; rows are redrawn only once recyclerView exists.
     */
    public void updateGuests(ArrayList<Person> persons, GuestsActivity activity, ArrayList<Invite> invites){
        this.persons.clear();
        this.persons.addAll(persons);
        this.invites = invites;

        if (friendsAdapter == null){
            friendsAdapter = new PersonAdapter(activity);
        }
        friendsAdapter.setData(this.persons, this.invites);
        if (friendsAdapter != null && recyclerView != null ) {
            friendsAdapter.notifyDataSetChanged();
        }

        updateSelectedCount(this.persons);
    }
}
