/*
 * Shows the selected event's invites in tabbed pages, split by who sent them. Setup waits for
 * onServiceBound, which builds the pager and then calls refreshInvites; onResume refreshes again
 * whenever the service is already present. refreshInvites copies the event's invites into the
 * shared list, hands that list to the service, and enables adding guests only for an event that is
 * not expired and is either shared or created by the current user. onPause saves the event through
 * refreshEvent when the service holds fewer invites than the event.
 */
package com.fenbevan.getapp.ui.event;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.fenbevan.getapp.R;
import com.fenbevan.getapp.backend.ServiceBoundActivity;
import com.fenbevan.getapp.customui.PagerSlidingTabStrip;
import com.fenbevan.getapp.models.Event;
import com.fenbevan.getapp.models.Invite;
import com.fenbevan.getapp.ui.event.adapters.InvitesPagerAdapter;

import java.util.ArrayList;

public class GuestStatusActivity extends ServiceBoundActivity {

    private Toolbar toolbar;
    /**
     * Snapshot of the selected event from the last refreshInvites; the add-guests button hands it
     * back to the service.
     */
    private Event event;

    private PagerSlidingTabStrip tabStrip;
    private ViewPager viewPager;
    private InvitesPagerAdapter pagerAdapter;

    private ImageButton addGuestsButton;

    private ArrayList<Invite> invites = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guests_status);
        setTitle(getApplicationContext().getResources().getString(R.string.guest_status_activity_title));
    }

    private void setupViews() {
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        // The adapter needs serviceMain, which is why setupViews runs from onServiceBound and not
        // from onCreate.
        pagerAdapter = new InvitesPagerAdapter(getSupportFragmentManager(), this.getApplicationContext(), serviceMain);
        viewPager = (ViewPager) findViewById(R.id.guestspager);
        viewPager.setAdapter(pagerAdapter);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.gueststabs);
        tabStrip.setViewPager(viewPager);


        addGuestsButton = (ImageButton) findViewById(R.id.add_guests_button);
        addGuestsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GuestStatusActivity.this, GuestsActivity.class);
                // Uses the event captured by the last refreshInvites. Setting isStarted to false
                // makes the guest picker work on an existing event.
                Event event = GuestStatusActivity.this.event;
                serviceMain.isStarted = false;
                serviceMain.setSelectedEvent(event);
                GuestStatusActivity.this.startActivity(intent);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        // fewer selected invites than invites of the event: guests were removed, so the event is
        // saved with the invites that are left
        if (serviceMain != null
                && serviceMain.getInvites().size() < serviceMain.getEventInvites(serviceMain.getSelectedEvent()).size()) {
            serviceMain.refreshEvent(serviceMain.getSelectedEvent());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Before the service is bound serviceMain is null; the first refresh then comes from
        // onServiceBound.
        if (serviceMain != null) {
            refreshInvites();
        }
    }

    @Override
    protected void onServiceBound() {
        super.onServiceBound();
        setupViews();

        refreshInvites();

    }


    /**
     * The invites list is cleared and refilled rather than reassigned. The same instance is handed
     * to setInvites.
     */
    private void refreshInvites() {
        event = serviceMain.getSelectedEvent();

        invites.clear();
        invites.addAll(serviceMain.getEventInvites(serviceMain.getSelectedEvent()));

        // Expired events always disable the button. For a live event that is not shared it is
        // enabled only when the creator's phone equals the current user's phone; a shared live
        // event always enables it.
        if (serviceMain.getSelectedEvent().isExpired() || (!serviceMain.getSelectedEvent().isShared() && !serviceMain.getSelectedEvent().getCreator().equals(serviceMain.getCurrentUser().getPhone()))) {
            addGuestsButton.setEnabled(false);
            addGuestsButton.setBackgroundResource(R.drawable.getapp_add_friend_off_icon);
        }
        else {
            addGuestsButton.setEnabled(true);
            addGuestsButton.setBackgroundResource(R.drawable.getapp_add_friend_icon);
        }

        serviceMain.setInvites(invites);

        ArrayList<Invite> others = new ArrayList<>();
        ArrayList<Invite> sent = new ArrayList<>();
        ArrayList<Invite> creator = new ArrayList<>();

        boolean mineEvent = serviceMain.getSelectedEvent().getCreator().equals(serviceMain.getCurrentUser().getPhone());
        String creatorPhone = serviceMain.getSelectedEvent().getCreator();

        // Order matters: an invite sent by the current user goes to sent even when that user is
        // the creator, so the creator list fills only when someone else created the event.
        for (Invite invite : invites) {
            if (invite.getSender().equals(serviceMain.getCurrentUser().getPhone())) {
                sent.add(invite);
            }
            else if (invite.getSender().equals(creatorPhone)) {
                creator.add(invite);
            }
            else {
                others.add(invite);
            }
        }

        // pagerAdapter is null only if this runs before setupViews; the invites are then not
        // distributed.
        if (pagerAdapter != null) {
            pagerAdapter.distributeInvites(others, sent, creator, mineEvent);
        }
        else {
            if ((serviceMain.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                Toast.makeText(getApplicationContext(), "NULLLLLLOO", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Closes this screen and returns to the previous one.
     */
    public void goToPreviewActivity(View v) {
        finish();
    }
}
