package com.fenbevan.getapp.models;

import com.google.gson.l;

public class RequestToHTTP {

    /**
     * No getters: the master key and payload are reached only by reflection, as when serialized.
     */
    private String masterKey;

    private l payload;

    public RequestToHTTP() {

    }

    public RequestToHTTP(String masterKey, l payload) {
        this.masterKey = masterKey;
        this.payload = payload;
    }
}
