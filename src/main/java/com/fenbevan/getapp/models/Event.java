package com.fenbevan.getapp.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.fenbevan.CalendarViewer.DrawingEvent;
import com.fenbevan.getapp.R;
import com.fenbevan.getapp.ServiceMain;
import com.fenbevan.getapp.backend.CalendarConstants.Scope;
import com.fenbevan.getapp.utils.AppUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * An event row from the local events table or the device calendar. It converts between Cursor,
 * ContentValues and JSON forms and holds the rules for editing, inviting and tracking unread
 * changes.
 */
public class Event implements DrawingEvent {

    @Expose
    private String id, appID, ekUid, creator, summary, title, address, placemark, timezone, calendar_color,
            calendar_name, creator_name, creator_avatarUrl, coverUrl;
    @Expose
    private long date, createdAt, updatedAt;
    private long syncedAt;
    private int unRead, newChat;
    @Expose
    private int type, durationMinutes, alarm, chat_protocol;
    @Expose
    private boolean shared, allowSocialSharing, hasChat, allDay;
    @Expose
    @SerializedName("public")
    private boolean publicX;
    private boolean silent, toBeSynced;

    private String coverImageType, coverPreviewUrl, sync_err_code, sync_err_msg;
    private Bitmap coverImageData;

    public static Event fromCursor(Cursor cursor, Context context) {
        Event event = new Event();
        event.setAppID(cursor.getString(cursor.getColumnIndex("EVENT_LOCAL_UID")));
        event.setId(cursor.getString(cursor.getColumnIndex("EVENT_GLOBAL_UID")));
        event.setEkUid(cursor.getString(cursor.getColumnIndex("EVENT_EK_UID")));
        event.setType(cursor.getInt(cursor.getColumnIndex("EVENT_TYPE")));
        event.setCalendarColor(cursor.getString(cursor.getColumnIndex("CALENDAR_COLOR")));
        event.setCalendarName(cursor.getString(cursor.getColumnIndex("CALENDAR_NAME")));
        event.setCreator(cursor.getString(cursor.getColumnIndex("CREATOR_PHONE")));
        event.setCreator_name(cursor.getString(cursor.getColumnIndex("CREATOR_NICKNAME")));
        event.setCreator_avatarUrl(cursor.getString(cursor.getColumnIndex("CREATOR_AVATAR_URL")));
        event.setTitle(cursor.getString(cursor.getColumnIndex("TITLE")));
        event.setSummary(cursor.getString(cursor.getColumnIndex("SUMMARY")));
        try {
            // DATE is stored as local wall-clock text at second precision, in the device's default
            // time zone, which matches how toContentValues writes it.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date d = dateFormat.parse(cursor.getString(cursor.getColumnIndex("DATE")));
            event.setEventDate(d.getTime());
        } catch (ParseException e) {
        }
        event.setDurationMinutesNoChange(cursor.getInt(cursor.getColumnIndex("DURATION")));
        boolean allDay = (cursor.getInt(cursor.getColumnIndex("IS_ALL_DAY")) == 1);
        event.setAllDay(allDay);
        event.setTimezone(cursor.getString(cursor.getColumnIndex("TIMEZONE")));
        event.setAlarm(cursor.getInt(cursor.getColumnIndex("ALARM")));
        event.setAddress(cursor.getString(cursor.getColumnIndex("ADDRESS")));
        event.setPlacemark(cursor.getString(cursor.getColumnIndex("PLACEMARK")));
        // Flags are stored as integers, and only the value 1 reads as true.
        event.setPublicX(cursor.getInt(cursor.getColumnIndex("IS_PUBLIC")) == 1);
        event.setShared(cursor.getInt(cursor.getColumnIndex("IS_SHARED")) == 1);
        event.setAllowSocialSharing(cursor.getInt(cursor.getColumnIndex("ALLOW_SOCIAL")) == 1);
        event.setSilent(cursor.getInt(cursor.getColumnIndex("SILENT")) == 1);
        event.setChat_protocol(cursor.getInt(cursor.getColumnIndex("CHAT_PROTOCOL")));
        // This must run before setCoverUrl, because setCoverImageData resets coverUrl to "".
        // Reversing the two calls would wipe the URL read from the cursor.
        event.setCoverImageData(AppUtils.decodeBase64Bitmap(cursor.getString(cursor.getColumnIndex("COVER_IMAGE"))), context);
        event.setCoverUrl(cursor.getString(cursor.getColumnIndex("COVER_URL")));
        event.setCoverPreviewUrl(cursor.getString(cursor.getColumnIndex("COVER_PREVIEW_URL")));
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // When WHEN_CREATED is null or unparseable, createdAt stays 0. The same holds for the
            // two timestamps below.
            Date d = dateFormat.parse(cursor.getString(cursor.getColumnIndex("WHEN_CREATED")));
            event.setCreatedAt(d.getTime());
        } catch (Exception e) {
        }
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date d = dateFormat.parse(cursor.getString(cursor.getColumnIndex("WHEN_UPDATED")));
            event.setUpdatedAt(d.getTime());
        } catch (Exception e) {
        }
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date d = dateFormat.parse(cursor.getString(cursor.getColumnIndex("WHEN_SYNCED")));
            event.setSyncedAt(d.getTime());
        } catch (Exception e) {
        }
        event.setSync_err_code(cursor.getString(cursor.getColumnIndex("SYNC_ERR_CODE")));
        event.setSync_err_msg(cursor.getString(cursor.getColumnIndex("SYNC_ERR_MSG")));
        event.setToBeSynced(cursor.getInt(cursor.getColumnIndex("SYNC_STATUS")) == 1);
        event.setUnRead(cursor.getInt(cursor.getColumnIndex("UNREAD")));
        event.setNewChat(cursor.getInt(cursor.getColumnIndex("NEWCHAT")));
        event.setHasChat(cursor.getInt(cursor.getColumnIndex("HAS_CHAT")) == 1);
        return event;
    }

    public static Event fromCalendarCursor(Cursor calendarCursor, Person person) {
        Event event = new Event();
        event.setEkUid(calendarCursor.getString(calendarCursor.getColumnIndex("event_id")));
        // Type 1 marks an event imported from the device calendar; canAddInvite and
        // canRemoveInvite refuse it.
        event.setType(1);
        event.setCreator(person.getPhone());
        event.setCreator_name(person.getName());
        event.setCreator_avatarUrl(person.getAvatarUrl());
        event.setTitle(calendarCursor.getString(calendarCursor.getColumnIndex("title")));
        event.setCalendarColor(calendarCursor.getString(calendarCursor.getColumnIndex("calendar_color")));
        event.setCalendarName(calendarCursor.getString(calendarCursor.getColumnIndex("calendar_displayName")));
        event.setSummary(calendarCursor.getString(calendarCursor.getColumnIndex("description")));
        // Calendar provider times are in milliseconds. The duration is floored to whole minutes;
        // for example, dtend - dtstart = 5400000 gives 90, which is stored as 91.
        event.setEventDate(calendarCursor.getLong(calendarCursor.getColumnIndex("dtstart")));
        long milliStart = calendarCursor.getLong(calendarCursor.getColumnIndex("dtstart"));
        long milliEnd = calendarCursor.getLong(calendarCursor.getColumnIndex("dtend"));
        event.setDurationMinutes((int) ((milliEnd - milliStart) / 60000));
        boolean allDay = (calendarCursor.getInt(calendarCursor.getColumnIndex("allDay")) == 1);
        event.setAllDay(allDay);
        event.setAlarm(0);
        event.setAddress(calendarCursor.getString(calendarCursor.getColumnIndex("eventLocation")));
        event.setPublicX(false);
        event.setShared(false);
        event.setSilent(false);
        event.setAllowSocialSharing(false);
        event.setToBeSynced(false);
        int status = calendarCursor.getInt(calendarCursor.getColumnIndex("eventStatus"));
        return event;
    }

    /**
     * Gives the event a random local UID if it has none. This changes the passed event, so the
     * caller's object and the row share that key.
     */
    public static ContentValues toContentValues(Event event) {
        ContentValues values = new ContentValues();
        if(event.getAppID() == null || event.getAppID().isEmpty()) {
            event.setAppID(UUID.randomUUID().toString());
        }
        values.put("EVENT_LOCAL_UID", event.getAppID());
        values.put("EVENT_GLOBAL_UID", event.getId());
        values.put("EVENT_EK_UID", event.getEkUid());
        values.put("EVENT_TYPE", event.getType());
        values.put("CALENDAR_COLOR", event.getCalendarColor());
        values.put("CALENDAR_NAME", event.getCalendarName());
        values.put("CREATOR_PHONE", event.getCreator());
        values.put("CREATOR_NICKNAME", event.getCreator_name());
        values.put("CREATOR_AVATAR_URL", event.getCreator_avatarUrl());
        values.put("TITLE", event.getTitle());
        values.put("SUMMARY", event.getSummary());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        values.put("DATE", dateFormat.format(event.getEventDate()));
        values.put("DURATION", event.getDurationMinutesNoChange());
        values.put("IS_ALL_DAY", event.isAllDay());
        values.put("TIMEZONE", event.getTimezone());
        values.put("ALARM", event.getAlarm());
        values.put("ADDRESS", event.getAddress());
        values.put("PLACEMARK", event.getPlacemark());
        values.put("IS_PUBLIC", event.isPublicX() ? 1 : 0);
        values.put("IS_SHARED", event.isShared() ? 1 : 0);
        values.put("ALLOW_SOCIAL", event.isAllowSocialSharing() ? 1 : 0);
        values.put("SILENT", event.isSilent() ? 1 : 0);
        values.put("CHAT_PROTOCOL", event.getChat_protocol());
        values.put("UNREAD", event.unRead);
        values.put("HAS_CHAT", event.isHasChat());
        // A negative newChat is never written, so an update keeps the column's current value.
        if (event.getNewChat() >= 0) {
            values.put("NEWCHAT", event.getNewChat());
        }
        if (event.getCoverUrl() != null && !event.getCoverUrl().isEmpty()) {
            values.put("COVER_URL", event.getCoverUrl());
        }
        if (event.getCoverPreviewUrl() != null && !event.getCoverPreviewUrl().isEmpty()) {
            values.put("COVER_PREVIEW_URL", event.getCoverPreviewUrl());
        }
        values.put("COVER_IMAGE", AppUtils.encodeBitmapToBase64(event.getCoverImageData()));
        values.put("SYNC_STATUS", event.isToBeSynced() ? 1 : 0);
        // Drop null values, except for the columns that may be cleared
        Set<Map.Entry<String, Object>> s = values.valueSet();
        ArrayList<String> notNull = new ArrayList<>();
        for (Map.Entry item : s) {
            if (values.get((String) item.getKey()) == null &&
                    !((String) item.getKey()).equalsIgnoreCase("ADDRESS") &&
                    !((String) item.getKey()).equalsIgnoreCase("COVER_URL") &&
                    !((String) item.getKey()).equalsIgnoreCase("COVER_PREVIEW_URL") &&
                    !((String) item.getKey()).equalsIgnoreCase("COVER_IMAGE")) {
                notNull.add((String) item.getKey());
            }
        }
        for (String item : notNull) {
            values.remove(item);
        }
        return values;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAppID() {
        return appID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public String getEkUid() {
        return ekUid;
    }

    public void setEkUid(String ekUid) {
        this.ekUid = ekUid;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getCalendarName() {
        return calendar_name;
    }

    public void setCalendarName(String calendarName) {
        this.calendar_name = calendarName;
    }

    public String getCalendarColor() {
        return calendar_color;
    }

    public void setCalendarColor(String calendarColor) {
        this.calendar_color = calendarColor;
    }

    public String getCreator_name() {
        return creator_name;
    }

    public void setCreator_name(String creator_name) {
        this.creator_name = creator_name;
    }

    public String getCreator_avatarUrl() {
        return creator_avatarUrl;
    }

    public void setCreator_avatarUrl(String creator_avatarUrl) {
        this.creator_avatarUrl = creator_avatarUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        // Empty becomes null, so "" and null compare and store the same way.
        if (summary == null || summary.isEmpty())
            this.summary = null;
        else
            this.summary = summary;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    /**
     * date is held in whole seconds, so sub-second precision is lost. setEventDate(1500000000123)
     * stores 1500000000, and this method returns 1500000000000.
     */
    public long getEventDate() {
        return date * 1000L;
    }

    public void setEventDate(long eventDate) {
        this.date = eventDate / 1000L;
    }

    public long getEventEndDate() {
        // The duration product is computed in int, so it stays exact only up to 35791 minutes.
        return (date * 1000L) + (getDurationMinutes() * 60000);
    }

    /**
     * An end time equal to now already counts as expired.
     */
    public boolean isExpired() {
        long endDate = getEventEndDate();
        long now = System.currentTimeMillis();
        if (endDate > now)
            return false;
        else
            return true;
    }

    /**
     * durationMinutes is stored one higher than the real duration. setDurationMinutes(60) stores
     * 61, and this method returns 60 again. A stored value of 0 reads back as -1.
     */
    public int getDurationMinutes() {
        return durationMinutes - 1;
    }

    public void setDurationMinutes(int durationMinutes) {
        this.durationMinutes = durationMinutes + 1;
    }

    /**
     * Reads the raw stored value, offset included. The DURATION column and isDifferentForOthers
     * use this form, so a value copied between them must not pass through the +1/-1 pair.
     */
    public int getDurationMinutesNoChange() {
        return durationMinutes;
    }

    public void setDurationMinutesNoChange(int durationMinutes) {
        this.durationMinutes = durationMinutes;
    }

    public boolean isAllDay() {
        return allDay;
    }

    public void setAllDay(boolean allDay) {
        this.allDay = allDay;
    }

    public int getAlarm() {
        return alarm;
    }

    public void setAlarm(int alarm) {
        this.alarm = alarm;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Empty becomes null, so an empty address reaches toContentValues as null and clears the
     * ADDRESS column.
     */
    public void setAddress(String address) {
        if (address == null || address.isEmpty())
            this.address = null;
        else
            this.address = address;
    }

    public String getPlacemark() {
        return placemark;
    }

    public void setPlacemark(String placemark) {
        this.placemark = placemark;
    }

    /**
     * placemark holds JSON. A null placemark gives a null object.
     */
    public Placemark getPlacemarkObject() {
        Gson gson = new Gson();
        return gson.fromJson(this.placemark, Placemark.class);
    }

    public void setPlacemarkObject(Placemark placemark) {
        Gson gson = new Gson();
        this.placemark = gson.toJson(placemark);
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public boolean isPublicX() {
        return publicX;
    }

    public void setPublicX(boolean publicX) {
        this.publicX = publicX;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public boolean isSilent() {
        return silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public boolean isAllowSocialSharing() {
        return allowSocialSharing;
    }

    public void setAllowSocialSharing(boolean allowSocialSharing) {
        this.allowSocialSharing = allowSocialSharing;
    }

    public int getChat_protocol() {
        return chat_protocol;
    }

    public void setChat_protocol(int chat_protocol) {
        this.chat_protocol = chat_protocol;
    }

    public int getUnRead() {
        return unRead;
    }

    public void setUnRead(int unRead) {
        this.unRead = unRead;
    }

    public int getNewChat() {
        return newChat;
    }

    public void setNewChat(int newChat) {
        this.newChat = newChat;
    }

    public Bitmap getCoverImageData() {
        return coverImageData;
    }

    /**
     * Scales the bitmap to the max_kb_cover_images limit and clears coverUrl, so an image set here
     * replaces any remote cover. context must be non-null.
     */
    public void setCoverImageData(Bitmap coverImageData, Context context) {
        this.coverImageData = AppUtils.scaleToByteLimit(coverImageData, context.getResources().getInteger(R.integer.max_kb_cover_images));
        this.setCoverUrl("");
    }

    public String getCoverImageType() {
        return coverImageType;
    }

    public void setCoverImageType(String coverImageType) {
        this.coverImageType = coverImageType;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getCoverPreviewUrl() {
        return coverPreviewUrl;
    }

    public void setCoverPreviewUrl(String coverPreviewUrl) {
        this.coverPreviewUrl = coverPreviewUrl;
    }

    public boolean isHasChat() {
        return hasChat;
    }

    public void setHasChat(boolean hasChat) {
        this.hasChat = hasChat;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public boolean isToBeSynced() {
        return toBeSynced;
    }

    public void setToBeSynced(boolean toBeSynced) {
        this.toBeSynced = toBeSynced;
    }

    public long getSyncedAt() {
        return syncedAt;
    }

    public void setSyncedAt(long syncedAt) {
        this.syncedAt = syncedAt;
    }

    public String getSync_err_code() {
        return sync_err_code;
    }

    public void setSync_err_code(String sync_err_code) {
        this.sync_err_code = sync_err_code;
    }

    public String getSync_err_msg() {
        return sync_err_msg;
    }

    public void setSync_err_msg(String sync_err_msg) {
        this.sync_err_msg = sync_err_msg;
    }

    /**
     * Matches on title (ignoring case) and exact millisecond start and end. Because date keeps
     * only whole seconds and the end adds whole minutes, a dtstart or dtend with a leftover
     * millisecond or second part never matches.
     */
    public boolean isTheSameEventFromCalendarCursor(Cursor calendarCursor) {
        String t = calendarCursor.getString(calendarCursor.getColumnIndex("title"));
        long s = calendarCursor.getLong(calendarCursor.getColumnIndex("dtstart"));
        long e = calendarCursor.getLong(calendarCursor.getColumnIndex("dtend"));
        Log.i("Event", "Titles -> " + t + " " + title + " " + s + " " + getEventDate());
        return this.title.equalsIgnoreCase(t) && this.getEventDate() == s && this.getEventEndDate() == e;
    }

    /**
     * Prefers the local UID. The global id is used only when no local UID is set.
     */
    public String whereClause() {
        StringBuilder where = new StringBuilder();
        // Quotes are doubled so the value stays inside the SQL literal
        if (this.getAppID() != null && !this.getAppID().isEmpty()) {
            where.append("EVENT_LOCAL_UID = '");
            where.append(this.getAppID().replace("'", "''"));
            where.append("'");
        } else {
            where.append("EVENT_GLOBAL_UID = '");
            where.append(String.valueOf(this.getId()).replace("'", "''"));
            where.append("'");
        }
        return where.toString();
    }

    public void assignCreator(Person me) {
        this.creator = me.getPhone();
        this.creator_name = me.getName();
        this.creator_avatarUrl = me.getAvatarUrl();
    }

    /**
     * A public event is editable by anyone. Otherwise only the creator may edit it, matched by
     * phone ignoring case.
     */
    public boolean isUpdatable(Person me) {
        return this.isPublicX() || this.creator.equalsIgnoreCase(me.getPhone());
    }

    /**
     * Compares only the fields other users see. Unread counters, alarm, silent, sync state,
     * calendar color and name, creator display data, preview URL and ekUid are ignored. A null
     * string equals an empty one, and cover bitmaps are compared pixel by pixel with sameAs.
     */
    public boolean isDifferentForOthers(Event event) {
        if (this.type != event.getType()) {
            return true;
        }
        if (!stringsAreTheSame(this.creator, event.getCreator())) {
            return true;
        }
        if (!stringsAreTheSame(this.title, event.getTitle())) {
            return true;
        }
        if (!stringsAreTheSame(this.summary, event.getSummary())) {
            return true;
        }
        if (this.date != event.getDate()) {
            return true;
        }
        // The raw stored durations are compared, so both sides must hold the same +1 offset.
        if (this.durationMinutes != event.getDurationMinutesNoChange()) {
            return true;
        }
        if (this.allDay != event.isAllDay()) {
            return true;
        }
        if (!stringsAreTheSame(this.address, event.getAddress())) {
            return true;
        }
        if (!stringsAreTheSame(this.placemark, event.getPlacemark())) {
            return true;
        }
        if (!stringsAreTheSame(this.timezone, event.getTimezone())) {
            return true;
        }
        if (this.publicX != event.isPublicX()) {
            return true;
        }
        if (this.shared != event.isShared()) {
            return true;
        }
        if (this.allowSocialSharing != event.isAllowSocialSharing()) {
            return true;
        }
        if (this.chat_protocol != event.getChat_protocol()) {
            return true;
        }
        if (this.hasChat != event.isHasChat()) {
            return true;
        }
        if (!stringsAreTheSame(this.coverUrl, event.getCoverUrl())) {
            return true;
        }
        if (coverImageData == null && event.getCoverImageData() != null) {
            return true;
        }
        if (coverImageData != null && event.getCoverImageData() == null) {
            return true;
        }
        if (coverImageData != null && event.getCoverImageData() != null) {
            if (!coverImageData.sameAs(event.getCoverImageData())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null is treated as "", so null and empty never count as a change.
     */
    public boolean stringsAreTheSame(String source, String target) {
        if (source == null)
            source = "";
        if (target == null)
            target = "";
        return source.equals(target);
    }

    public boolean canRemoveInvite(Invite invite, ArrayList<Invite> invites, Person me) {
        //Not for events of type 1 (imported from the device calendar)
        if (this.type == 1)
            return false;
        //Do not permit to remove the creator
        if (invite.getReceiver().equals(this.creator))
            return false;
        //Do not permit to remove past events (consider 15 mins instead of 0)
        if (this.getEventEndDate() + (15 * 60000) < System.currentTimeMillis())
            return false;
        //Do not permit to remove receivers not invited
        boolean found = false;
        for (Invite inv : invites) {
            if (inv.getReceiver().equals(invite.getReceiver())) {
                found = true;
                break;
            }
        }
        if (!found)
            return false;
        //Do not permit to remove invited by others
        for (Invite inv : invites) {
            // Removal is refused if any invite to this receiver was sent by someone other than me.
            if (inv.getReceiver().equals(invite.getReceiver()) && !inv.getSender().equals(me.getPhone()))
                return false;
        }
        return true;
    }

    public boolean canAddInvite(Invite invite, ArrayList<Invite> invites, Person me) {
        //Not for events of type 1 (imported from the device calendar)
        if (this.type == 1)
            return false;
        //Do not permit to add the creator
        if (invite.getReceiver().equals(this.creator))
            return false;
        //Do not permit to add past events (consider 15 mins instead of 0)
        if (this.getEventEndDate() + (15 * 60000) < System.currentTimeMillis())
            return false;
        //Do not permit to add receivers invited
        for (Invite inv : invites) {
            if (inv.getReceiver().equals(invite.getReceiver()))
                return false;
        }
        //If event is not public
        if (!this.publicX) {
            //Only the creator may invite, unless the event is shared
            if (!this.shared && !this.creator.equalsIgnoreCase(me.getPhone()))
                return false;
            //Do not permit if my own invite has status 2
            int index = -1;
            // If several invites go to me, the last one in the list decides.
            for (int i = 0, l = invites.size(); i < l; i++) {
                if (invites.get(i).getReceiver().equals(me.getPhone()))
                    index = i;
            }
            if (index >= 0 && invites.get(index).getStatus() == 2)
                return false;
        }
        return true;
    }

    /**
     * Starts from the stored copy's unRead and raises one flag for each field that differs: 0
     * title, 1 date, 2 address, 4 cover URL, 6 summary, 7 placemark. If no stored copy is found,
     * unRead is left as it is.
     */
    public void checkIfUnread(ServiceMain service) {
        Event event = service.loadEvent(this.id, Scope.GLOBAL);
        if (event != null) {
            this.unRead = event.unRead;
            if (!AppUtils.emptyIfInvalid(event.title).equals(AppUtils.emptyIfInvalid(this.title))) {
                this.setUnreadAtPosition(0, 1);
            }
            if (event.date != this.date) {
                this.setUnreadAtPosition(1, 1);
            }
            if (!AppUtils.emptyIfInvalid(event.address).equals(AppUtils.emptyIfInvalid(this.address))) {
                this.setUnreadAtPosition(2, 1);
            }
            if (!AppUtils.emptyIfInvalid(event.coverUrl).equals(AppUtils.emptyIfInvalid(this.coverUrl))) {
                this.setUnreadAtPosition(4, 1);
            }
            if (!AppUtils.emptyIfInvalid(event.summary).equals(AppUtils.emptyIfInvalid(this.summary))) {
                this.setUnreadAtPosition(6, 1);
            }
            if (!AppUtils.emptyIfInvalid(event.placemark).equals(AppUtils.emptyIfInvalid(this.placemark))) {
                this.setUnreadAtPosition(7, 1);
            }
        }
    }

    /**
     * unRead is read as eight binary flags written in decimal digits, with index 0 as the
     * rightmost digit. For example, unRead 101 pads to "00000101"; setting index 6 to 1 gives
     * "01000101", which is stored as 1000101. Any digits beyond the last eight are dropped, and
     * only the first character of value is used.
     */
    public void setUnreadAtPosition(int index, int value) {
        int reverseIndex = 7 - index;
        StringBuilder binString = new StringBuilder();
        binString.append("000000000000").append(unRead);
        binString.delete(0, binString.length() - 8);
        binString.setCharAt(reverseIndex, String.valueOf(value).charAt(0));
        this.unRead = Integer.parseInt(binString.toString());
    }

    /**
     * Two events are equal when their local UIDs match, ignoring case. No other field is compared.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) return false;
        if (!(o instanceof Event)) return false;
        Event other = (Event) o;
        return other.getAppID().equalsIgnoreCase(this.getAppID());
    }

    @Override
    public int hashCode() {
        int result = 0;
        if (this.appID != null) result += this.appID.hashCode();
        return result;
    }

    @Override
    public int getDrawingColor() {
        return 0;
    }

    @Override
    public long getDrawingEndTime() {
        return 0;
    }

    @Override
    public String getDrawingLocation() {
        return "";
    }

    @Override
    public String getDrawingOwner() {
        return "";
    }

    @Override
    public long getDrawingStartTime() {
        return 0;
    }

    @Override
    public String getDrawingTitle() {
        return "";
    }

    @Override
    public boolean isDrawingAllDay(long startTime, long endTime) {
        return true;
    }

    @Override
    public int getTextLinesCount() {
        return 1;
    }
}
