/*
 * Wraps a server reply: an ok flag, a raw Gson payload left for callers to parse further, and an
 * error string.
 */
package com.fenbevan.getapp.models;

import com.google.gson.JsonElement;

public class ResponseFromHTTP {
    private boolean ok;
    private JsonElement payload;
    private String error;

    public boolean isOk() {
        return ok;
    }

    public String getError() {
        return error;
    }

    public JsonElement getPayload() {
        return payload;
    }
}
