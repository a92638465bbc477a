/*
 * Shows invites in a vertical list with sticky section headers, built by GuestStatusAdapter from
 * three invite lists plus an include-all flag, the service and an inviter name. updateGuests
 * stores copies of the lists, then either refreshes the existing adapter or creates one and
 * attaches it if the list view exists. onCreateView builds a new adapter from the stored copies,
 * so data given before the view was created still appears.
 */
package com.fenbevan.getapp.ui.event.guests;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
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

public class InvitedFragment extends Fragment {

    private UltimateRecyclerView recyclerView;
    private GuestStatusAdapter adapter;

    /**
     * Set through setService or updateGuests; onCreateView hands whatever it holds to the adapter,
     * so it must be set first for the adapter to receive it.
     */
    private ServiceMain service;

    private String inviterName;

    public void setService(ServiceMain service) {
        this.service = service;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_guest_state_invited, container, false);
        recyclerView = (UltimateRecyclerView) rootView.findViewById(R.id.ultimate_recycler_view);
        LinearLayoutManager manager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(manager);
        recyclerView.setRecylerViewBackgroundColor(Color.parseColor("#ffffff"));

        adapter = new GuestStatusAdapter(getContext(), service);
        adapter.setData(primaryInvites, secondaryInvites, tertiaryInvites, includeAll, service, inviterName);
        recyclerView.setAdapter(adapter);

        // The decoration draws headers from the adapter, so it is built only after the adapter
        // exists.
        StickyRecyclerHeadersDecoration headersDecor = new StickyRecyclerHeadersDecoration(adapter);
        recyclerView.addItemDecoration(headersDecor);
        adapter.notifyDataSetChanged();

        return rootView;
    }

    /**
     * Defaults to true until updateGuests supplies a value.
     */
    boolean includeAll = true;

    /**
     * Own list objects, refilled in place by updateGuests and passed to the adapter in
     * onCreateView.
     */
    private ArrayList<Invite> primaryInvites = new ArrayList<>();
    private ArrayList<Invite> secondaryInvites = new ArrayList<>();
    private ArrayList<Invite> tertiaryInvites = new ArrayList<>();

    public void updateGuests(ArrayList<Invite> primary, ArrayList<Invite> secondary, ArrayList<Invite> tertiary, boolean includeAll, ServiceMain serviceMain, String inviterName){
        service = serviceMain;
        this.includeAll = includeAll;
        this.inviterName = inviterName;

        this.primaryInvites.clear();
        this.primaryInvites.addAll(primary);

        this.secondaryInvites.clear();
        this.secondaryInvites.addAll(secondary);

        this.tertiaryInvites.clear();
        this.tertiaryInvites.addAll(tertiary);

        // An existing adapter is given the caller's lists, not the stored copies.
        if (adapter != null){
            adapter.setData(primary, secondary, tertiary, includeAll, serviceMain, inviterName);
            adapter.notifyDataSetChanged();
        } else {
            adapter = new GuestStatusAdapter(getContext(),service);
            // With no view yet, the new adapter gets no data; onCreateView later replaces it with
            // one built from the stored copies.
            if (recyclerView != null) {
                recyclerView.setAdapter(adapter);
                adapter.setData(primary, secondary, tertiary, includeAll, serviceMain, inviterName);
                adapter.notifyDataSetChanged();
            }
        }
    }
}
