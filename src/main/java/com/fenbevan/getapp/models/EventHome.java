/*
 * Extends Event with per-user fields for the home screen: acceptance status, number of other
 * invites, and sender phone, nickname and avatar URL. fromCursor builds a base Event from the row,
 * copies it field by field into a new EventHome, then reads the extra columns. getEventType sorts
 * each item into EMPTY, GETAPP or TASK, and HomeList uses this to colour calendar days.
 */
package com.fenbevan.getapp.models;

import android.content.Context;
import android.database.Cursor;

import com.fenbevan.getapp.backend.CalendarConstants;

import java.util.Date;

public class EventHome extends Event {

    public EventHome() {
    }

    /**
     * Copies every Event field through its setter, so any field added to Event must also be added
     * here or it is lost. The context is passed on only to setCoverImageData.
     */
    public EventHome(Event event, Context context) {

        this.setId(event.getId());
        this.setAppID(event.getAppID());
        this.setEkUid(event.getEkUid());
        this.setType(event.getType());
        this.setCalendarColor(event.getCalendarColor());
        this.setCalendarName(event.getCalendarName());
        this.setCreator(event.getCreator());
        this.setCreator_name(event.getCreator_name());
        this.setCreator_avatarUrl(event.getCreator_avatarUrl());
        this.setTitle(event.getTitle());
        this.setSummary(event.getSummary());
        this.setDate(event.getDate());
        this.setDurationMinutes(event.getDurationMinutes());
        this.setAllDay(event.isAllDay());
        this.setAddress(event.getAddress());
        this.setAlarm(event.getAlarm());
        this.setPlacemark(event.getPlacemark());
        this.setTimezone(event.getTimezone());
        this.setPublicX(event.isPublicX());
        this.setShared(event.isShared());
        this.setAllowSocialSharing(event.isAllowSocialSharing());
        this.setSilent(event.isSilent());
        this.setChat_protocol(event.getChat_protocol());
        this.setUnRead(event.getUnRead());
        this.setToBeSynced(event.isToBeSynced());
        this.setNewChat(event.getNewChat());
        this.setCoverImageData(event.getCoverImageData(), context);
        this.setCoverImageType(event.getCoverImageType());
        this.setCoverUrl(event.getCoverUrl());
        this.setCoverPreviewUrl(event.getCoverPreviewUrl());
        this.setUpdatedAt(event.getUpdatedAt());
        this.setCreatedAt(event.getCreatedAt());
        this.setSyncedAt(event.getSyncedAt());
        this.setSync_err_code(event.getSync_err_code());
        this.setSync_err_msg(event.getSync_err_msg());
    }

    /**
     * Acceptance status from the ACCEPTANCE_STATUS column; HomeList treats 2 as declined and 0 as
     * not yet answered.
     */
    private int status;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    private int numInvited;

    public int getNumInvited() {
        return numInvited;
    }

    public void setNumInvited(int numInvited) {
        this.numInvited = numInvited;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    private String sender;

    private String senderNickname;

    private String senderAvatarUrl;

    /**
     * Requires a cursor already moved to a row that holds the Event columns plus ACCEPTANCE_STATUS
     * and the three SENDER_ columns.
     */
    public static EventHome fromCursor(Cursor cursor, Context context) {
        Event event = Event.fromCursor(cursor, context);
        EventHome eventHome = new EventHome(event, context);
        eventHome.setStatus(cursor.getInt(cursor.getColumnIndex("ACCEPTANCE_STATUS")));
        eventHome.setSender(cursor.getString(cursor.getColumnIndex("SENDER_PHONE")));
        eventHome.senderNickname = cursor.getString(cursor.getColumnIndex("SENDER_NICKNAME"));
        eventHome.senderAvatarUrl = cursor.getString(cursor.getColumnIndex("SENDER_AVATAR_URL"));
        return eventHome;
    }

    /**
     * A null app id marks the placeholder entries that HomeList makes for empty days, so that test
     * comes first; after it, type 0 gives GETAPP and any other type gives TASK.
     */
    public CalendarConstants.ItemType getEventType(){
        if (this.getAppID() == null) {
            return CalendarConstants.ItemType.EMPTY;
        }else if (this.getType() == 0){
            return CalendarConstants.ItemType.GETAPP;
        }else {
            return CalendarConstants.ItemType.TASK;
        }
    }

    /**
     * Wraps the millisecond event date in a Date, which HomeList needs for its day lookups and its
     * before/after checks.
     */
    public Date getDateEventDate(){
        return new Date(this.getEventDate());
    }

}
