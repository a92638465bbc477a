package com.fenbevan.getapp.backend;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * Gets this device's push registration id for a sender id off the main thread and reports it on
 * the main thread. The last id received is kept in the default preferences, so the callback can
 * tell a new id from the one already known.
 */
public class GcmRegistration {

    private static final String LAST_ID_KEY = "gcm_last_registration_id";

    private final Context context;
    private final String senderId;

    public GcmRegistration(Context context, String senderId) {
        this.context = context.getApplicationContext();
        this.senderId = senderId;
    }

    public void register(final RegistrationCallback callback) {
        new AsyncTask<Void, Void, String>() {
            private String error;

            @Override
            protected String doInBackground(Void... params) {
                try {
                    return InstanceID.getInstance(context).getToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
                } catch (IOException e) {
                    error = e.getMessage();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String regId) {
                if (regId == null || regId.isEmpty()) {
                    callback.onFailure(error);
                    return;
                }
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                boolean isNew = !regId.equals(prefs.getString(LAST_ID_KEY, null));
                prefs.edit().putString(LAST_ID_KEY, regId).apply();
                callback.onRegistered(regId, isNew);
            }
        }.execute();
    }

    /**
     * isNew tells whether the id differs from the one received last time.
     */
    public static abstract class RegistrationCallback {

        public abstract void onRegistered(String regId, boolean isNew);

        public void onFailure(String error) {
            Log.w("GCM", "Registration failed: " + error);
        }
    }
}
