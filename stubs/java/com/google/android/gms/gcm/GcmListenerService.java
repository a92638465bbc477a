/* Stand-in for play-services-gcm's GcmListenerService (the library is not served here). */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * The service that GcmReceiver starts for each push message. Data messages (no message_type, or
 * "gcm") reach onMessageReceived with the sender in "from" and the rest of the extras as data.
 */
public abstract class GcmListenerService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
            String messageType = data.getString("message_type");
            if (messageType == null || messageType.equals("gcm")) {
                String from = data.getString("from");
                data.remove("from");
                data.remove("message_type");
                onMessageReceived(from, data);
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(String from, Bundle data) {
    }
}
