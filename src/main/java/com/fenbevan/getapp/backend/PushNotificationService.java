/*
 * Receives GCM push messages and forwards their data to ServiceMain by starting that service with
 * an Intent that copies the bundle's entries as extras.
 */
package com.fenbevan.getapp.backend;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.fenbevan.getapp.ServiceMain;

public class PushNotificationService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        Log.d("GCM", "message received - " + data.getString("notify_body"));
        Intent notificationData = new Intent(getApplicationContext(), ServiceMain.class);
        for(String key : data.keySet()) {
            // Each value is tried as a String first, then, on ClassCastException, as an Integer,
            // then as a Long; any other exception from the String attempt skips that key.
            try {
                notificationData.putExtra(key, (String) data.get(key));
            } catch(ClassCastException firstType) {
                try {
                    notificationData.putExtra(key, ((Integer) data.get(key)).intValue());
                } catch(ClassCastException secondType) {
                    notificationData.putExtra(key, ((Long) data.get(key)).longValue());
                }
            } catch(Exception e) {
                continue;
            }
        }
        getApplicationContext().startService(notificationData);
    }
}
