/*
 * Shows an event's guests as a vertical list with sticky section headers, split into invited,
 * accepted and declined invites. The fragment owns three lists that updateGuests refills by
 * copying, so data sent before the view exists is kept and handed to the adapter when onCreateView
 * runs. setServiceMain, or an earlier updateGuests, has to supply the ServiceMain before the view
 * is created, since the adapter is built with it there.
 */
package com.fenbevan.getapp.ui.event.guests;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.marshalchen.ultimaterecyclerview.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;
import com.fenbevan.getapp.R;
import com.fenbevan.getapp.ServiceMain;
import com.fenbevan.getapp.models.Invite;
import com.fenbevan.getapp.ui.event.guests.adapters.GuestStatusAdapter;

import java.util.ArrayList;

public class InvitedGuestsFragment extends Fragment {
    private UltimateRecyclerView recyclerView;
    private GuestStatusAdapter adapter;
    private ServiceMain serviceMain;
    /**
     * Edit permission starts on and is changed only by updateGuests, which passes it on to the
     * adapter.
     */
    boolean canEdit = true;
    private String inviterName;

    private ArrayList<Invite> invites = new ArrayList<Invite>();
    private ArrayList<Invite> acceptedInvites = new ArrayList<Invite>();
    private ArrayList<Invite> declinedInvites = new ArrayList<Invite>();

    public void setServiceMain(ServiceMain serviceMain) {
        this.serviceMain = serviceMain;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_guest_state_invited, container, false);
        recyclerView = (UltimateRecyclerView) view.findViewById(R.id.ultimate_recycler_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(),OrientationHelper.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setRecylerViewBackgroundColor(Color.parseColor("#ffffff"));
        adapter = new GuestStatusAdapter(getContext(), serviceMain);
        adapter.setData(invites, acceptedInvites, declinedInvites, canEdit, serviceMain, inviterName);
        recyclerView.setAdapter(adapter);
        // The decoration is given the same adapter, which supplies the header views drawn above
        // each section.
        final StickyRecyclerHeadersDecoration headerDecor = new StickyRecyclerHeadersDecoration(adapter);
        recyclerView.addItemDecoration(headerDecor);
        adapter.notifyDataSetChanged();

        return view;
    }

    public void updateGuests(ArrayList<Invite> invitedPersons, ArrayList<Invite> acceptedPersons, ArrayList<Invite> declinedPersons, boolean canEdit, ServiceMain serviceMain, String inviterName) {
        this.serviceMain = serviceMain;
        this.canEdit = canEdit;
        this.inviterName = inviterName;

        // Clearing and refilling keeps the same list objects, so later changes to the caller's
        // lists do not reach these fields.
        this.invites.clear();
        this.invites.addAll(invitedPersons);
        this.acceptedInvites.clear();
        this.acceptedInvites.addAll(acceptedPersons);
        this.declinedInvites.clear();
        this.declinedInvites.addAll(declinedPersons);
        if (adapter != null) {
            adapter.setData(invitedPersons, acceptedPersons, declinedPersons, canEdit, serviceMain, inviterName);
            adapter.notifyDataSetChanged();
        } else {
            // Before onCreateView both adapter and recyclerView are null, so a bare adapter is
            // made here without data, and onCreateView then builds its own adapter from the stored
            // lists.
            adapter = new GuestStatusAdapter(getContext(), this.serviceMain);
            if (recyclerView != null) {
                recyclerView.setAdapter(adapter);
                adapter.setData(invitedPersons, acceptedPersons, declinedPersons, canEdit, serviceMain, inviterName);
                adapter.notifyDataSetChanged();
            }
        }
    }
}
