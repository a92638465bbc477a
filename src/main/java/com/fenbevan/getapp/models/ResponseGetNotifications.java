/*
 * Carries the notifications list of a response; nothing in this class assigns it.
 */
package com.fenbevan.getapp.models;

import java.util.List;

public class ResponseGetNotifications {
    private List<NotificationDTO> notifications;

    public List<NotificationDTO> getNotifications() {
        return notifications;
    }
}
