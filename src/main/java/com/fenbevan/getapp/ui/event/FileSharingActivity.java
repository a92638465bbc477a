/*
 * Lists the confirmed events from the service's home list in an UltimateRecyclerView with sticky
 * headers, through an AgendaAdapter that also receives this activity and its launching intent.
 * Once the service is bound, the home list's filter date is set 30 days back. One second later the
 * adapter is built from the confirmed events, and the filter date is then reset to the current
 * time. The back key is swallowed, and any options item closes the screen.
 */
package com.fenbevan.getapp.ui.event;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.marshalchen.ultimaterecyclerview.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;
import com.fenbevan.getapp.R;
import com.fenbevan.getapp.backend.ServiceBoundActivity;
import com.fenbevan.getapp.ui.event.adapters.AgendaAdapter;

import java.util.Date;

public class FileSharingActivity extends ServiceBoundActivity {

    private UltimateRecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private AgendaAdapter adapter;

    /**
     * ACTIVITY LIFE CYCLE
     **/

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // A window feature has to be requested before any content is set, so this call comes
        // before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        //setup view layout
        setContentView(R.layout.activity_share_media);
        //setup UI

        setupViews();

    }

    public void setupViews() {
        //setup custom toolbar
        setTitle(getString(R.string.event_detail_share_media_title));
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.getapp_toolbar_close_icon_on);

        // The close icon is set, but the home/up button stays hidden.
        actionBar.setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setTitle(R.string.event_detail_share_media_title);
        recyclerView = (UltimateRecyclerView)findViewById(R.id.fragment_recyclerview_share);
        // Setup layout manager
        layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);

    }

    /**
     * Fill the list once the service is bound
     */
    @Override
    protected void onServiceBound() {
        super.onServiceBound();

        // The 30L keeps the arithmetic in long: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000, which is
        // larger than the int maximum of 2,147,483,647.
        Date dataMostrataIniziale = new Date();
        // shift back 30 days
        Date data = new Date(dataMostrataIniziale.getTime() - 30L * 24 * 60 * 60 * 1000);
        //setta la giornata di inizio
        serviceMain.getHomeList().setSelectedFilteredDate(data);

        // The Handler is created on the main thread, so the delayed runnable also runs there, 1000
        // ms later.
        final Handler handler = new Handler();
        this.getIntent().getType();

        // The runnable sets the 30-day-back filter again just before reading the confirmed events.
        // Afterwards it moves the filter to the moment the runnable started.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //setta la giornata di inizio
                Date dataMostrataIniziale = new Date();
                Date data = new Date(dataMostrataIniziale.getTime() - 30L * 24 * 60 * 60 * 1000);
                serviceMain.getHomeList().setSelectedFilteredDate(data);
                adapter = new AgendaAdapter(FileSharingActivity.this, serviceMain.getHomeList().getConfirmedEvents(), serviceMain, getIntent(), FileSharingActivity.this);
                recyclerView.setAdapter(adapter);
                // The decoration draws the header views that the adapter supplies.
                StickyRecyclerHeadersDecoration headersDecor = new StickyRecyclerHeadersDecoration(adapter);
                recyclerView.addItemDecoration(headersDecor);
                adapter.notifyDataSetChanged();
                serviceMain.getHomeList().setSelectedFilteredDate(dataMostrataIniziale);
            }
        }, 1000);
    }

    @Override
    protected void onServiceUnbound() {
        super.onServiceUnbound();

    }

    @Override
    protected void bindToService() {
        super.bindToService();
    }


    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void closeActivity() {
        finish();
    }


    /**
     * Left empty, so the back key does nothing. The activity closes only through the options menu.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_share_media, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        (menu.getItem(0)).setEnabled(true);

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        closeActivity();
        return super.onOptionsItemSelected(item);
    }


}
