/*
 * Holds the single content string of the response; this class never assigns it.
 */
package com.fenbevan.getapp.models;

public class ResponseIubenda {
    private String content;

    public String getContent() {
        return content;
    }
}
