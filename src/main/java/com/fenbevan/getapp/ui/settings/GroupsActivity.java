/*
 * Shows the user's groups from the service, and switches to an empty-state layout with an add
 * button when there are none. loadGroups builds the adapter from serviceMain.loadGroups(). It runs
 * from both onServiceBound and onResume, so the list is rebuilt whenever the screen comes back,
 * for example from SettingsNewGroupActivity, as long as the service is bound. A GROUP_READ_LIST
 * event on the bus rebuilds the list the same way. Both add controls, the empty-state button and
 * the floating button, open SettingsNewGroupActivity.
 */
package com.fenbevan.getapp.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnykov.fab.FloatingActionButton;
import com.squareup.otto.Subscribe;
import com.fenbevan.getapp.R;
import com.fenbevan.getapp.backend.ServiceBoundActivity;
import com.fenbevan.getapp.models.CallbackEvent;
import com.fenbevan.getapp.ui.settings.adapters.GroupsAdapter;

import java.util.ArrayList;

public class GroupsActivity extends ServiceBoundActivity {

    /**
     * Replaced rather than updated on every load, with each rebuild setting a fresh adapter on the
     * list.
     */
    protected GroupsAdapter adapter;

    private RecyclerView groupsList;
    private com.melnykov.fab.FloatingActionButton addGroupButton;
    private Toolbar toolbar;
    private Button addButton;
    private RelativeLayout noGroupPlaceholder;
    private TextView placeholderView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groups);
        setupViews();
    }

    private void setupViews() {
        setTitle(getString(R.string.menu_groups));

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);


        addButton = (Button) findViewById(R.id.group_add_button);
        noGroupPlaceholder = (RelativeLayout) findViewById(R.id.no_group_placeholder);
        // Hidden until a load decides between the list and the empty state.
        noGroupPlaceholder.setVisibility(View.GONE);

        placeholderView = (TextView) findViewById(R.id.placeholder);
        placeholderView.setVisibility(View.GONE);
        placeholderView.setTextSize(17);

        groupsList = (RecyclerView) findViewById(R.id.groupRecyclerView);
        groupsList.setLayoutManager(new LinearLayoutManager(this));
        // Turning off nested scrolling stops the list from passing nested scroll events to a
        // scrolling parent.
        groupsList.setNestedScrollingEnabled(false);
        // New rows slide in from the left when the adapter reports insertions.
        groupsList.setItemAnimator(new jp.wasabeef.recyclerview.animators.SlideInLeftAnimator());

        addGroupButton = (com.melnykov.fab.FloatingActionButton) findViewById(R.id.add_group_icon);
        // Hidden until a load finds at least one group. With no groups, the empty-state button is
        // the only add control.
        addGroupButton.setVisibility(View.GONE);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // devo mandare l'activity successiva
                Intent intent = new Intent(GroupsActivity.this, SettingsNewGroupActivity.class);
                startActivity(intent);
            }
        });
        addGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // devo mandare l'activity successiva
                Intent intent = new Intent(GroupsActivity.this, SettingsNewGroupActivity.class);
                startActivity(intent);
            }
        });
        // Ties the floating button's show and hide to the list's scrolling.
        addGroupButton.attachToRecyclerView(groupsList);
    }

    /**
     * Poichè il servizio e' pronto chiedo la lista e la setto
     */
    @Override
    protected void onServiceBound() {
        super.onServiceBound();
        // First load once serviceMain is available.
        loadGroups();
    }

    /***
     * Faccio un refresh della lista
     */
    @Override
    public void onResume() {
        super.onResume();
        // If serviceMain is still null here, loadGroups does nothing, and the load in
        // onServiceBound covers the first display.
        loadGroups();
    }

    /**
     * Al click del tasto di chiusura chiudo l'activity
     */
    public void closeGroups(View view) {
        this.finish();
    }

    /**
     * Quando la lista e' stata letta nel servizio aggiorno l'adapter
     */
    @Subscribe
    public void responseFromService(CallbackEvent callbackEvent) {
        // The result is passed as a raw ArrayList straight to the adapter. Failures and other
        // request types leave the current list as it was.
        switch (callbackEvent.getRequestType()) {
            case GROUP_READ_LIST:
                if (callbackEvent.isOk()) {
                    @SuppressWarnings("unchecked")
                    ArrayList serviceResult = (ArrayList) callbackEvent.getResult();
                    adapter = new GroupsAdapter(this, serviceResult, serviceMain);
                    groupsList.setAdapter(adapter);

                    // With zero groups, the placeholder text and the empty-state layout are shown
                    // and the list and floating button are hidden. One or more groups inverts all
                    // four.
                    if (adapter.getItemCount() == 0) {
                        groupsList.setVisibility(View.GONE);
                        placeholderView.setVisibility(View.VISIBLE);
                        noGroupPlaceholder.setVisibility(View.VISIBLE);
                        addGroupButton.setVisibility(View.GONE);
                    } else {
                        groupsList.setVisibility(View.VISIBLE);
                        placeholderView.setVisibility(View.GONE);
                        noGroupPlaceholder.setVisibility(View.GONE);
                        addGroupButton.setVisibility(View.VISIBLE);
                    }
                }
                break;
            default:
                break;
        }
    }

    public void loadGroups() {
        // Both the service and its group list must be non-null. Otherwise the views keep their
        // previous state, which after setupViews means everything is hidden except the list.
        if (serviceMain != null && serviceMain.loadGroups() != null) {
            adapter = new GroupsAdapter(this, serviceMain.loadGroups(), serviceMain);
            groupsList.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            // Same four-view toggle as in responseFromService, so both paths leave the screen in
            // the same state for the same count.
            if (adapter.getItemCount() == 0) {
                groupsList.setVisibility(View.GONE);
                placeholderView.setVisibility(View.VISIBLE);
                noGroupPlaceholder.setVisibility(View.VISIBLE);
                addGroupButton.setVisibility(View.GONE);
            } else {
                groupsList.setVisibility(View.VISIBLE);
                placeholderView.setVisibility(View.GONE);
                noGroupPlaceholder.setVisibility(View.GONE);
                addGroupButton.setVisibility(View.VISIBLE);
            }
        }
    }
}
