package com.fenbevan.getapp;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateUtils;

import com.fenbevan.getapp.backend.CalendarDatabaseHelper;
import com.fenbevan.getapp.models.Event;
import com.fenbevan.getapp.ui.timeline.HomeTimeline;

/**
 * Shows an event's reminder when the alarm set by the event screens goes off. The alarm carries
 * the event's "title" and, as "event_id", its hashCode. Tapping the notification opens the
 * timeline with the event's global id, as a push notification does, and the timeline opens the
 * event; an event without a global id (an imported task, or one not synced yet) opens the
 * timeline alone.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int eventHash = intent.getIntExtra("event_id", 0);
        Event event = findEvent(context, eventHash);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentTitle(intent.getStringExtra("title"));
        if (event != null) {
            builder.setContentText(DateUtils.formatDateTime(context, event.getEventDate(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
        }
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(R.drawable.logo);

        Intent notificationIntent = new Intent(context, HomeTimeline.class);
        // A unique action keeps the PendingIntents of different reminders apart.
        notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
        if (event != null && event.getId() != null) {
            notificationIntent.putExtra("event_id", event.getId());
            notificationIntent.putExtra("is_chat", false);
        }
        builder.setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT));
        builder.setDefaults(android.app.Notification.DEFAULT_VIBRATE | android.app.Notification.DEFAULT_LIGHTS);
        builder.setAutoCancel(true);

        // The hash is the notification id, so a later reminder of the same event replaces this one.
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(eventHash, builder.build());
    }

    /**
     * The stored event whose hashCode (that of its local id) is the given one, or null.
     */
    private Event findEvent(Context context, int eventHash) {
        SQLiteDatabase database = new CalendarDatabaseHelper(context).getReadableDatabase();
        Cursor cursor = database.query("EVENT", null, null, null, null, null, null);
        Event found = null;
        Event probe = new Event();
        while (found == null && cursor.moveToNext()) {
            probe.setAppID(cursor.getString(cursor.getColumnIndex("EVENT_LOCAL_UID")));
            if (probe.hashCode() == eventHash) {
                found = Event.fromCursor(cursor, context);
            }
        }
        cursor.close();
        database.close();
        return found;
    }
}
