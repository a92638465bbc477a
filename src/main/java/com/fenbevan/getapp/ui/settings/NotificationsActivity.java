/*
 * Shows five on/off switches for notification preferences and keeps them in step with the
 * service's settings object. onCreate only finds the switches. onServiceBound sets each switch
 * from serviceMain.getSettings() and then attaches a listener that writes the new value back to
 * the settings and calls syncSettings(). Until onServiceBound runs, the switches keep their layout
 * defaults and changes to them are not saved.
 */
package com.fenbevan.getapp.ui.settings;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;

import com.fenbevan.getapp.R;
import com.fenbevan.getapp.backend.ServiceBoundActivity;

public class NotificationsActivity extends ServiceBoundActivity {

    private Toolbar toolbar;

    private SwitchCompat notifyNewInvitesSwitch;
    private SwitchCompat notifyEventsChangeSwitch;
    private SwitchCompat notifyChatMessagesSwitch;

    private SwitchCompat notifyOrganizedGuestsSwitch;
    private SwitchCompat notifyOrganizedChatSwitch;


    @Override
    protected void onServiceBound() {
        super.onServiceBound();

        // Set here rather than in onCreate, so the title appears once the service is bound.
        setTitle(getString(R.string.menu_notifications));

        // notifiche ricevute su nuovo invito
        notifyNewInvitesSwitch.setChecked(serviceMain.getSettings().getNotifyNewInvites());
        // The checked state is set before the listener is attached, so loading the stored value
        // does not trigger a write and a sync.
        notifyNewInvitesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                serviceMain.getSettings().setNotifyNewInvites(b);
                // Each toggle syncs at once, so five quick toggles make five syncSettings calls.
                serviceMain.syncSettings();
            }
        });

        // notifiche su eventi modificati
        notifyEventsChangeSwitch.setChecked(serviceMain.getSettings().getNotifyEventsChange());
        // Same set-then-listen order as above, and each switch maps to its own getter and setter
        // pair on the settings.
        notifyEventsChangeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                serviceMain.getSettings().setNotifyEventsChange(b);
                serviceMain.syncSettings();
            }
        });

        // notifiche su chat
        notifyChatMessagesSwitch.setChecked(serviceMain.getSettings().getNotifyChatMessages());
        notifyChatMessagesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                serviceMain.getSettings().setNotifyChatMessages(b);
                serviceMain.syncSettings();
            }
        });

        // notifiche su guest che rispondo
        notifyOrganizedGuestsSwitch.setChecked(serviceMain.getSettings().getNotifyOrganizedEventsGuestsResponses());
        // Covers guests' responses to events the user organizes, separate from the general invite
        // switch.
        notifyOrganizedGuestsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                serviceMain.getSettings().setNotifyOrganizedEventsGuestsResponses(b);
                serviceMain.syncSettings();
            }
        });

        // notifiche su messaggi negli eventi da me organizzati
        notifyOrganizedChatSwitch.setChecked(serviceMain.getSettings().getNotifyOrganizedEventsChatMessages());
        notifyOrganizedChatSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                serviceMain.getSettings().setNotifyOrganizedEventsChatMessages(b);
                serviceMain.syncSettings();
            }
        });
    }

    @Override
    protected void onServiceUnbound() {
        super.onServiceUnbound();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_activity);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        // onServiceBound reads these fields, so they must be assigned before it runs.
        bindSwitches();
    }

    private void bindSwitches() {
        notifyNewInvitesSwitch = (SwitchCompat) findViewById(R.id.switch_status_each_new_invite);
        notifyEventsChangeSwitch = (SwitchCompat) findViewById(R.id.switch_status_each_changed_event);
        notifyChatMessagesSwitch = (SwitchCompat) findViewById(R.id.switch_status_each_new_message_media);
        notifyOrganizedGuestsSwitch = (SwitchCompat) findViewById(R.id.switch_status_my_guest_respond);
        notifyOrganizedChatSwitch = (SwitchCompat) findViewById(R.id.switch_status_my_new_message_chat_media);
    }

    /**
     * Public with a single View parameter, the signature an android:onClick handler in a layout
     * needs.
     */
    public void closeNotifications(View view) {
        this.finish();
    }
}
