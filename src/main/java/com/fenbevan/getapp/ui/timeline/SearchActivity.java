/*
 * Shows a search box above a sticky-header list of events and rebuilds the list each time the
 * query changes or is submitted. Each query is lowercased and passed to eventSearch on the home
 * list held by serviceMain, and the result feeds a new AgendaAdapter. A placeholder view is shown
 * when the result is empty. The callbacks dereference serviceMain, so they rely on it being set by
 * the time the user types.
 */
package com.fenbevan.getapp.ui.timeline;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.TextView;

import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.marshalchen.ultimaterecyclerview.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;
import com.quinny898.library.persistentsearch.SearchBox;
import com.fenbevan.getapp.R;
import com.fenbevan.getapp.backend.ServiceBoundActivity;
import com.fenbevan.getapp.ui.timeline.adapter.AgendaAdapter;

public class SearchActivity extends ServiceBoundActivity {

    private SearchBox search;

    StickyRecyclerHeadersDecoration headersDecoration;
    AgendaAdapter adapter;
    UltimateRecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    TextView placeholder;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_seach_home);
        search = (SearchBox) findViewById(R.id.home_searchbox);

        search.enableVoiceRecognition(this);
        placeholder = (TextView) findViewById(R.id.placeholder);

        recyclerView = (UltimateRecyclerView) findViewById(R.id.ultimate_search_recycler_view);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setRecylerViewBackgroundColor(Color.parseColor("#ffffff"));

        setupSearchBox();

        // About a second after creation the box is toggled open; the Handler posts to the looper
        // of the thread running onCreate, which is the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                search.toggleSearch();
            }
        }, 1000);


    }

    public void setupSearchBox() {

        // Animates the box in from the action_search menu item.
        search.revealFromMenuItem(R.id.action_search, this);

        search.setMenuListener(new SearchBox.MenuListener() {
            @Override
            public void onMenuClick() {
            }
        });

        search.setSearchListener(new SearchBox.SearchListener() {
            @Override
            public void onSearchTermChanged(String s) {

                // This search only decides whether the placeholder is visible; the adapter below
                // runs eventSearch again on the same lowercased term.
                if(serviceMain.getHomeList().eventSearch(s.toLowerCase()).size() != 0){
                    placeholder.setVisibility(View.GONE);
                    }
                else{
                    placeholder.setVisibility(View.VISIBLE);
                }

                if(s.equals("")){
                    // Empty query: search for a placeholder term instead of listing all events
                    adapter = new AgendaAdapter(getApplicationContext(), serviceMain.getHomeList().eventSearch("zkzkzkzkz".toLowerCase()), serviceMain);
                    // This runs after the check above, so it overrides that check and keeps the
                    // placeholder visible for an empty query whatever the check found.
                    placeholder.setVisibility(View.VISIBLE);
                }
                else {

                    adapter = new AgendaAdapter(getApplicationContext(),
                            serviceMain.getHomeList().eventSearch(s.toLowerCase()), serviceMain);
                }


                // Each change swaps in a fresh adapter rather than updating the old one, so the
                // list always reflects the latest term.
                recyclerView.setAdapter(adapter);

                // The previous decoration is removed and a new one is built with the current
                // adapter, so repeated searches don't stack decorations.
                if (headersDecoration != null) {
                    // Removal goes through the wrapper's inner RecyclerView, while the add below
                    // goes through the wrapper itself.
                    recyclerView.mRecyclerView.removeItemDecoration(headersDecoration);
                }
                headersDecoration = new StickyRecyclerHeadersDecoration(adapter);
                recyclerView.addItemDecoration(headersDecoration);

                adapter.notifyDataSetChanged();

            }

            @Override
            public void onSearch(String s) {

                // Submitting repeats the visibility check and the adapter swap for the final term.
                if(serviceMain.getHomeList().eventSearch(s.toLowerCase()).size() != 0){
                    placeholder.setVisibility(View.GONE);
                }
                else{
                    placeholder.setVisibility(View.VISIBLE);

                }
                adapter = new AgendaAdapter(getApplicationContext(), serviceMain.getHomeList().eventSearch(s.toLowerCase()), serviceMain);


                recyclerView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onResultClick(com.quinny898.library.persistentsearch.SearchResult result) {
            }

            @Override
            public void onSearchOpened() {
            }

        });
    }

    @Override
    public void onBackPressed() {
        // Closes the activity directly rather than passing the back press to the superclass.
        finish();
    }

    @Override
    protected void onServiceBound() {
        // Only defers to ServiceBoundActivity; the search listeners read serviceMain when they
        // fire, not here.
        super.onServiceBound();
    }

}
