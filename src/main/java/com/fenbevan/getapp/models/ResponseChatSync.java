/*
 * Holds the chats list of a chat sync response; this class never assigns it.
 */
package com.fenbevan.getapp.models;

import java.util.ArrayList;

public class ResponseChatSync {
    private ArrayList<Chat> chats;

    public ArrayList<Chat> getChats() {
        return chats;
    }
}
