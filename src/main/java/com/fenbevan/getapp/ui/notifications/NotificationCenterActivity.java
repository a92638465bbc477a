package com.fenbevan.getapp.ui.notifications;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.marshalchen.ultimaterecyclerview.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;
import com.squareup.otto.Subscribe;
import com.fenbevan.getapp.R;
import com.fenbevan.getapp.backend.ServiceBoundActivity;
import com.fenbevan.getapp.models.CallbackEvent;
import com.fenbevan.getapp.models.Notification;
import com.fenbevan.getapp.ui.timeline.TimeLineLayoutManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the service's unread notifications grouped under sticky day headers. The list is rebuilt
 * on bind, on restart, after mark-read and after sync.
 */
public class NotificationCenterActivity extends ServiceBoundActivity {

    Toolbar toolbar;
    UltimateRecyclerView recyclerView;
    NotificationAdapter adapter;
    StickyRecyclerHeadersDecoration headerDecoration;
    List<Notification> notifications = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_center);
        setTitle(getString(R.string.menu_notifications));
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.getapp_toolbar_left_arrow_icon_on);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setElevation(5.0F);

        recyclerView = (UltimateRecyclerView) findViewById(R.id.ultimate_recycler_view);

        recyclerView.setHasFixedSize(false);
        RecyclerView.LayoutManager mLayoutManager = new TimeLineLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
    }

    /**
     * Coming back to the activity reloads the unread list into a new adapter. This is skipped
     * while serviceMain is still null.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        if (serviceMain != null) {
            notifications = serviceMain.getUnreadNotifications();
            adapter = new NotificationAdapter(this, notifications, serviceMain);
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Removes every shown notification from the service, then reloads the unread list and
            // swaps in a new adapter.
            case R.id.action_read:
                for (Notification notification : notifications) {
                    serviceMain.removeNotification(notification.getNotificationId());
                }
                notifications = serviceMain.getUnreadNotifications();
                adapter = new NotificationAdapter(this, notifications, serviceMain);
                recyclerView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_notification, menu);
        return true;
    }

    @Override
    public void onBackPressed(){
        this.finish();
    }

    /**
     * The adapter and header decoration are built only here, since both need serviceMain. super
     * runs last.
     */
    @Override
    protected void onServiceBound() {
        notifications = serviceMain.getUnreadNotifications();
        adapter = new NotificationAdapter(this, notifications, serviceMain);
        recyclerView.setAdapter(adapter);
        headerDecoration = new StickyRecyclerHeadersDecoration(adapter);
        recyclerView.addItemDecoration(headerDecoration);
        adapter.notifyDataSetChanged();
        super.onServiceBound();
    }

    @Subscribe
    public void gestioneEventiBUS(CallbackEvent event) {
        switch (event.getRequestType()) {
            case SYNC_COMPLETED:
                notifications = serviceMain.getUnreadNotifications();
                adapter = new NotificationAdapter(this, notifications, serviceMain);
                recyclerView.setAdapter(adapter);
                // The old decoration is removed before a new one is added. This keeps headers tied
                // to the current adapter and stops decorations from stacking.
                recyclerView.removeItemDecoration(headerDecoration);
                headerDecoration = new StickyRecyclerHeadersDecoration(adapter);
                recyclerView.addItemDecoration(headerDecoration);
                adapter.notifyDataSetChanged();
                break;
        }
    }
}
