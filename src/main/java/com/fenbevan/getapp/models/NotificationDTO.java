/*
 * Read-only carrier for the same notification fields as Notification, without the read and new
 * flags; it has only getters, and no code here assigns its fields.
 */
package com.fenbevan.getapp.models;

public class NotificationDTO
{
    private String notificationId;
    private long date;
    private int reason;
    private String title;
    private String text;
    private String eventAppId;
    private String chatAppId;

    public String getNotificationId() {
        return this.notificationId;
    }

    public long getDate() {
        return this.date;
    }

    public int getReason() {
        return this.reason;
    }

    public String getTitle() {
        return this.title;
    }

    public String getText() {
        return this.text;
    }

    public String getEventAppId() {
        return this.eventAppId;
    }

    public String getChatAppId() {
        return this.chatAppId;
    }
}
