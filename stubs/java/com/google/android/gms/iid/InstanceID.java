/* Stand-in for play-services-iid's InstanceID (play-services-gcm's registration; not served here). */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/**
 * This app instance's identity, and the registration tokens that push senders address it by.
 */
public class InstanceID {
    private final Context context;

    private InstanceID(Context context) {
        this.context = context;
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    /** Made once at random and kept in the app's preferences. */
    public String getId() {
        SharedPreferences preferences = context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
        String id = preferences.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("id", id).apply();
        }
        return id;
    }

    /**
     * The token that authorizedEntity (a sender id) sends to this instance with, for scope (such as
     * GoogleCloudMessaging.INSTANCE_ID_SCOPE). No push server is reachable here, so the token is
     * built from the instance id, the scope and the sender id: the same for a sender until the
     * app's data is cleared.
     */
    public String getToken(String authorizedEntity, String scope) throws IOException {
        return getId() + ":" + scope + ":" + authorizedEntity;
    }
}
