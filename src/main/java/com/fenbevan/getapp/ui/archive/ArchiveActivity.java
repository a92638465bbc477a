/*
 * Shows the user's declined events, newest last reversed to newest first, in a sticky-header list.
 * onCreate sets up only the toolbar and an empty RecyclerView. The adapter and header decoration
 * are attached in onServiceBound, because the data comes from serviceMain's home list. Leaving the
 * screen by Back or by the toolbar arrow simply finishes the activity.
 */
package com.fenbevan.getapp.ui.archive;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.marshalchen.ultimaterecyclerview.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;
import com.fenbevan.getapp.R;
import com.fenbevan.getapp.backend.ServiceBoundActivity;
import com.fenbevan.getapp.models.EventHome;
import com.fenbevan.getapp.ui.timeline.adapter.AgendaEventsAdapter;

import java.util.ArrayList;
import java.util.Collections;

public class ArchiveActivity extends ServiceBoundActivity {

    Toolbar toolbar;
    UltimateRecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    AgendaEventsAdapter adapter;
    StickyRecyclerHeadersDecoration headerDecoration;

    /**
     * Replaced with a fresh copy of the declined events on each service bind.
     */
    ArrayList<EventHome> events = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_archive);
        setTitle(getString(R.string.menu_archive));

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();

        // Without a custom arrow this uses the theme's up indicator. The toolbar arrow arrives as
        // android.R.id.home in onOptionsItemSelected.
        ab.setHomeAsUpIndicator(R.drawable.getapp_toolbar_left_arrow_icon_on);
        ab.setDisplayHomeAsUpEnabled(true);

        recyclerView = (UltimateRecyclerView) findViewById(R.id.ultimate_search_recycler_view);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setRecylerViewBackgroundColor(Color.parseColor("#ffffff"));

    }

    /**
     * Returns true only for the home arrow, which it treats as Back. Every other item goes to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
        } else return super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onServiceBound() {
        // The two prints log the list before and after reversing.
        events = new ArrayList<>(serviceMain.getHomeList().getDeclinedEvents());
        System.out.println(events);
        // Reverses a copy, so the home list's own list keeps its order for the next visit.
        Collections.reverse(events);
        System.out.println(events);

        // The adapter also receives serviceMain, so it can only be built here, after binding.
        adapter = new AgendaEventsAdapter(this, events, serviceMain);
        recyclerView.setAdapter(adapter);

        // Built from the adapter, so the adapter must exist first. The decoration draws the sticky
        // section headers.
        headerDecoration = new StickyRecyclerHeadersDecoration(adapter);
        recyclerView.addItemDecoration(headerDecoration);


        adapter.notifyDataSetChanged();

        // The superclass is notified only after the adapter and decoration are in place.
        super.onServiceBound();
    }
}
