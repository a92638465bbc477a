/*
 * Holds the user's app settings: seven notification switches, how long past events stay visible,
 * and the selected calendars. An "updated" flag tracks sync state. Every notification setter
 * clears it, and only setUpdated sets it back to true, so callers set it after the settings have
 * been handled. Changing the visibility period or editing the calendars list does not touch the
 * flag.
 */
package com.fenbevan.getapp.models;

import com.fenbevan.getapp.backend.CalendarConstants;
import com.fenbevan.getapp.backend.CalendarConstants.Period;

import java.util.ArrayList;

public class Settings {

    /**
     * All switches default to true, both here and again in the constructor, so a fresh Settings
     * notifies about everything.
     */
    private boolean notifyNewInvites = true,
    notifyEventsChange = true,
    notifyChatMessages = true,
    notifyOrganizedEventsGuestsResponses = true,
    notifyMedia = true,
    notifyOrganizedEventsChatMessages = true, notifyOrganizedEventsMedia = true;
    /**
     * Defaults to MONTH in the constructor; fields that are not set otherwise start as null.
     */
    private CalendarConstants.Period pastEventVisibleFor;
    /**
     * Starts as an empty list, never null once the constructor has run.
     */
    private ArrayList<AppCalendar> calendars;
    /**
     * False means a notification switch changed after the last setUpdated(true).
     */
    private boolean updated = false;

    public Settings() {
        this.notifyNewInvites = true;
        this.notifyEventsChange = true;
        this.notifyChatMessages = true;
        this.notifyMedia = true;
        this.notifyOrganizedEventsGuestsResponses = true;
        this.notifyOrganizedEventsChatMessages = true;
        this.notifyOrganizedEventsMedia = true;
        this.updated = false;
        this.calendars = new ArrayList<>();
        this.pastEventVisibleFor = Period.MONTH;
    }

    /**
     * This is the only way the flag becomes true; the notification setters below each reset it to
     * false.
     */
    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    public boolean getNotifyNewInvites() {
        return this.notifyNewInvites;
    }

    /**
     * Clears "updated" even when the value is unchanged, so setting a switch to its current value
     * still marks the settings as changed.
     */
    public void setNotifyNewInvites(boolean notifyNewInvites) {
        this.notifyNewInvites = notifyNewInvites;
        this.updated = false;
    }

    public boolean getNotifyEventsChange() {
        return this.notifyEventsChange;
    }

    public void setNotifyEventsChange(boolean notifyEventsChange) {
        this.notifyEventsChange = notifyEventsChange;
        this.updated = false;
    }

    public boolean getNotifyChatMessages() {
        return this.notifyChatMessages;
    }

    public void setNotifyChatMessages(boolean notifyChatMessages) {
        this.notifyChatMessages = notifyChatMessages;
        this.updated = false;
    }

    public boolean getNotifyMedia() {
        return notifyMedia;
    }

    public void setNotifyMedia(boolean notifyMedia) {
        this.notifyMedia = notifyMedia;
        this.updated = false;
    }

    public boolean getNotifyOrganizedEventsGuestsResponses() {
        return this.notifyOrganizedEventsGuestsResponses;
    }

    public void setNotifyOrganizedEventsGuestsResponses(boolean notifyOrganizedEventsGuestsResponses) {
        this.notifyOrganizedEventsGuestsResponses = notifyOrganizedEventsGuestsResponses;
        this.updated = false;
    }

    public boolean getNotifyOrganizedEventsChatMessages() {
        return this.notifyOrganizedEventsChatMessages;
    }

    public void setNotifyOrganizedEventsChatMessages(boolean notifyOrganizedEventsChatMessages) {
        this.notifyOrganizedEventsChatMessages = notifyOrganizedEventsChatMessages;
        this.updated = false;
    }

    public boolean getNotifyOrganizedEventsMedia() {
        return notifyOrganizedEventsMedia;
    }

    public void setNotifyOrganizedEventsMedia(boolean notifyOrganizedEventsMedia) {
        this.notifyOrganizedEventsMedia = notifyOrganizedEventsMedia;
        this.updated = false;
    }

    /**
     * Returns the live list, so callers' changes go straight into these settings without clearing
     * "updated".
     */
    public ArrayList<AppCalendar> getCalendars() {
        return calendars;
    }

    public Period getPastEventVisibleFor() {
        return pastEventVisibleFor;
    }

    /**
     * Unlike the notification setters, this leaves "updated" as it is.
     */
    public void setPastEventVisibleFor(Period pastEventVisibleFor) {
        this.pastEventVisibleFor = pastEventVisibleFor;
    }
}
