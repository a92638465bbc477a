/*
 * Holds the result of a sync call: changed events and invites, ids of deleted events and invites,
 * chat changes and an int timestamp, all exposed only through getters. No code here fills the
 * lists, so any of them may be null.
 */
package com.fenbevan.getapp.models;

import java.util.ArrayList;

/**
 * Represents the received data after an APi sync requesit
 */

public class ResponseApiSync {

    /**
     * Non-static inner class wrapping a single string id; deleted chats use plain Integer values
     * instead.
     */
    public class ElementIdNum {
        private String id;

        public String getId() {
            return id;
        }
    }

    private int timestamp;

    private ArrayList<Event> events;

    private ArrayList<Invite> invites;

    private ArrayList<ElementIdNum> deletedEvents;

    private ArrayList<ElementIdNum> deletedInvites;

    private ArrayList<Chat> eventsWithNewChats;
    private ArrayList<Chat> updatedChats;
    private ArrayList<Integer> deletedChats;

    public ArrayList<Event> getEvents() {
        return events;
    }

    public ArrayList<Invite> getInvites() {
        return invites;
    }

    public ArrayList<ElementIdNum> getDeletedEvents() {
        return deletedEvents;
    }

    public ArrayList<ElementIdNum> getDeletedInvites() {
        return deletedInvites;
    }

    public ArrayList<Chat> getEventsWithNewChats() {
        return eventsWithNewChats;
    }

    public ArrayList<Chat> getUpdatedChats() {return updatedChats; }

    public ArrayList<Integer> getDeletedChats() {
        return deletedChats;
    }

    public int getTimestamp() {
        return timestamp;
    }
}
