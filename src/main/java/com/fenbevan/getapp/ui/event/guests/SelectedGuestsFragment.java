/*
 * Lists the guests the user has picked, lets a tap remove a guest's invite, and can start creating
 * a group from the picked phone numbers. setData stores the chosen persons and the invites whose
 * receiver matches a person's phone. onCreateView redoes that match against the hosting
 * GuestsActivity's invites, so the host must be a GuestsActivity. A tap on a row drops the invite
 * from both the activity's list and this fragment's list, redraws this tab and the groups tab, and
 * refreshes the count.
 */
package com.fenbevan.getapp.ui.event.guests;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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
import com.fenbevan.getapp.ui.event.guests.adapters.InviteAdapter;
import com.fenbevan.getapp.ui.settings.SettingsNewGroupActivity;

import java.util.ArrayList;

public class SelectedGuestsFragment extends Fragment {

    private RecyclerView recyclerView;
    public InviteAdapter guestAdapter;

    public ArrayList<Invite> selectedInvites = new ArrayList<Invite>();
    public ArrayList<Person> selectedPersons = new ArrayList<Person>();

    private TextView selectedCountText;

    private EditText searchEditText;
    /**
     * These hold the views of the most recently tapped row. bindItemViews rebinds them on every
     * click, so they are null until the first tap.
     */
    private CheckBox checkBox;
    private TextView firstNameText;
    private TextView lastNameText;
    private ImageButton smsButton;
    private ImageButton saveButton;
    private TextView saveTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_guest_selected, container, false);

        // An empty selectedPersons, as before any setData call, leaves selectedInvites empty.
        loadSelectedInvites();

        recyclerView = (RecyclerView) view.findViewById(R.id.friends_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        guestAdapter = new InviteAdapter(getActivity(), selectedPersons);
        recyclerView.setAdapter(guestAdapter);


        guestAdapter.setInvites(selectedInvites);
        guestAdapter.notifyDataSetChanged();

        selectedCountText = (TextView) view.findViewById(R.id.text_selected_selected);
        // The label counts matched invites: for example, two persons whose phones each match one
        // invite give "2" followed by the selected string.
        selectedCountText.setText(selectedInvites.size() + " " + getResources().getString(R.string.selected));


        saveButton = (ImageButton) view.findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing selected the tap does nothing. Otherwise each invite's receiver is
                // collected, in selection order, into the "invited" extra for
                // SettingsNewGroupActivity.
                if (selectedInvites.size() != 0)
                {
                    ArrayList<String> selectedPhones = new ArrayList<String>();
                    for (Invite invite : selectedInvites)
                    {
                        selectedPhones.add(invite.getReceiver());
                    }
                    Intent intent = new Intent(getActivity(), SettingsNewGroupActivity.class);
                    intent.putExtra("invited", selectedPhones);
                    startActivity(intent);
                }

            }
        });

        saveTextView = (TextView) view.findViewById(R.id.saveText);
        saveTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same action as the save button, so tapping the label or the icon behaves alike.
                if (selectedInvites.size() != 0)
                {
                    ArrayList<String> selectedPhones = new ArrayList<String>();
                    for (Invite invite : selectedInvites)
                    {
                        selectedPhones.add(invite.getReceiver());
                    }
                    Intent intent = new Intent(getActivity(), SettingsNewGroupActivity.class);
                    intent.putExtra("invited", selectedPhones);
                    startActivity(intent);
                }
            }
        });

        searchEditText = (EditText) view.findViewById(R.id.edit_text_search);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });



        recyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
                    @Override public void onItemClick(View view, int position) {

                        // The tap position is used directly as an index into selectedInvites, so
                        // the rows and that list have to line up.
                        Invite invite = selectedInvites.get(position);
                        bindItemViews(view);

                        // Removal happens only when the activity has a ServiceMain and its
                        // selected event's canRemoveInvite accepts this invite, the selection and
                        // the current user. Otherwise only the count is refreshed.
                        if (((GuestsActivity) getActivity()).serviceMain != null
                                && ((GuestsActivity) getActivity()).serviceMain.getSelectedEvent().canRemoveInvite(invite, selectedInvites, ((GuestsActivity) getActivity()).serviceMain.getCurrentUser())) {
                            ((GuestsActivity) getActivity()).invites.remove(invite);
                            // This list drops the invite too. The groups tab is then handed the
                            // activity's list and redrawn, so both tabs agree.
                            selectedInvites.remove(invite);
                            guestAdapter.notifyDataSetChanged();

                            ((GuestsActivity) getActivity()).pagerAdapter.groupsFragment.invites = ((GuestsActivity) getActivity()).invites;
                            ((GuestsActivity) getActivity()).pagerAdapter.groupsFragment.adapter.notifyDataSetChanged();

                            // Flips the tapped row's check box and name selection state, using the
                            // views bindItemViews just found in it.
                            checkBox.setChecked(!checkBox.isChecked());

                            firstNameText.setSelected(!firstNameText.isSelected());
                            lastNameText.setSelected(!lastNameText.isSelected());

                        }

                        updateCountText();
                    }
                })
        );



        return view;
    }

    /**
     * The nested loops keep the persons' order. Each person adds every activity invite whose
     * receiver equals its phone, so two persons sharing a phone add the same invite twice, and a
     * person with no matching invite adds nothing.
     */
    private void loadSelectedInvites() {
        Log.e("XXXXXXXX", "initData");

        selectedInvites.clear();

        for (Person selectedPerson : selectedPersons) {
            for (Invite invite : ((GuestsActivity) getActivity()).invites) {
                if (invite.getReceiver().equals(selectedPerson.getPhone())) {
                    selectedInvites.add(invite);
                }
            }
        }

    }

    private void bindItemViews(View v) {

        checkBox = (CheckBox) v.findViewById(R.id.itemCheckBox);
        firstNameText = (TextView) v.findViewById(R.id.first_name);
        lastNameText = (TextView) v.findViewById(R.id.last_name);
        smsButton = (ImageButton) v.findViewById(R.id.sms_button);

    }

    /**
     * Uses the same matching as loadSelectedInvites but against the given invites. The adapter is
     * refreshed only when the view exists; otherwise onCreateView rematches later.
     */
    public void setData(ArrayList<Person> selectedPersons, GuestsActivity guestsActivity, ArrayList<Invite> selectedInvites) {
        Log.e("XXXXXXXX", "setData");

        // Clearing and refilling keeps these fields pointing at the same list objects that
        // onCreateView passed to the adapter.
        this.selectedInvites.clear();
        this.selectedPersons.clear();

        this.selectedPersons.addAll(selectedPersons);

        for (Person selectedPerson : selectedPersons) {
            for (Invite invite : selectedInvites) {
                if (invite.getReceiver().equals(selectedPerson.getPhone())) {
                    this.selectedInvites.add(invite);
                }
            }
        }

        if (guestAdapter != null && recyclerView != null) {
            guestAdapter.setInvites(this.selectedInvites);
            guestAdapter.notifyDataSetChanged();
        }
    }

    private void updateCountText() {
        // Reads the adapter's item count rather than selectedInvites.size(), so after a removal
        // the label follows what the adapter reports.
        selectedCountText.setText(guestAdapter.getItemCount() + " " + getResources().getString(R.string.selected));
    }
}
