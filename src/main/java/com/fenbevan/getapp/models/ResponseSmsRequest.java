/*
 * Reports only whether the server says the SMS was sent.
 */
package com.fenbevan.getapp.models;

public class ResponseSmsRequest {

    private boolean smsSent;

    public boolean isSmsSent() {
        return smsSent;
    }
}
