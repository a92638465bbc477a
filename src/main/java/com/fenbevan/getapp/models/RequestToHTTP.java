/*
 * Pairs a masterKey string with an arbitrary Gson JsonElement payload; neither field has accessors
 * here.
 */
package com.fenbevan.getapp.models;

import com.google.gson.JsonElement;

public class RequestToHTTP {

    private String masterKey;

    private JsonElement payload;

    public RequestToHTTP() {

    }

    public RequestToHTTP(String masterKey, JsonElement payload) {
        this.masterKey = masterKey;
        this.payload = payload;
    }
}
