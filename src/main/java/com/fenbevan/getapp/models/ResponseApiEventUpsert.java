package com.fenbevan.getapp.models;

import java.util.ArrayList;

/**
 * Represents the received data after an APi event "upsert"
 */

public class ResponseApiEventUpsert {

    /**
     * No setters: fields come from deserialization, and any part absent from the response stays
     * null.
     */
    private Event event;
    private Invite creatorInvite;

    private ArrayList<Invite> invites;


    public Event getEvent() {
        return event;
    }

    public Invite getCreatorInvite() {
        return creatorInvite;
    }

    public ArrayList<Invite> getInvites() {
        return invites;
    }

}
