/*
 * One entry of a users check result, exposing a phone, an original value, a name, an avatar URL
 * and a registration flag through getters only; nothing here assigns them.
 */
package com.fenbevan.getapp.models;

/**
 * Represents the received data after an APi users/check requesit
 */

public class ResponseApiUsersCheck {
    private String phone;
    private String original;
    private String name;
    private String avatarUrl;
    private boolean registered;

    public String getPhone() {
        return phone;
    }

    public String getOriginal() {
        return original;
    }

    public String getName() {
        return name;
    }

    public boolean isRegistered() {
        return registered;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }
}
