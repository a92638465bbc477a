package com.fenbevan.getapp.ui.event;

import android.app.Activity;
import android.content.ContentValues;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.fenbevan.getapp.AppHost;
import com.fenbevan.getapp.OtherUser;
import com.fenbevan.getapp.R;
import com.fenbevan.getapp.ui.timeline.holders.TimelineViewHolder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;

/** Other users in the device's contacts, their view of the server, and taps on list rows. */
final class Fixtures {
    private Fixtures() {
    }

    /** A user of the server stand-in whom the device's contacts hold under this name. */
    static OtherUser contact(AppHost host, String name, String number) throws Exception {
        ContentValues row = new ContentValues();
        row.put(Phone.CONTACT_ID, number.hashCode());
        row.put(Phone.DISPLAY_NAME, name);
        row.put(Phone.NUMBER, number);
        host.app.getContentResolver().insert(Phone.CONTENT_URI, row);
        return new OtherUser(host, name, number);
    }

    /** The events the server holds for the user. */
    static JsonArray events(OtherUser user) throws Exception {
        return user.sync().getAsJsonArray("events");
    }

    /** The user answers the invite to an event: 1 joins, 2 declines, 3 maybe. */
    static void answer(OtherUser user, String eventId, int status) throws Exception {
        JsonObject rsvp = new JsonObject();
        rsvp.addProperty("id", eventId);
        rsvp.addProperty("rsvp", status);
        user.post("/event/upsert", rsvp);
    }

    /** The app's user makes an event with these guests; returns its server id once synced. */
    static String createEvent(AppHost host, String title, OtherUser... guests) throws Exception {
        String[] phones = new String[guests.length];
        for (int i = 0; i < guests.length; i++) {
            phones[i] = guests[i].phone;
        }
        host.createEvent(title, phones);
        AppHost.waitFor(() -> events(guests[0]).size() == 1);
        return events(guests[0]).get(0).getAsJsonObject().get("id").getAsString();
    }

    /** The timeline's row of the event with this title, scrolled into view (and on screen long enough to take a tap). */
    static TimelineViewHolder row(Activity timeline, String title) throws InterruptedException {
        RecyclerView list = ((UltimateRecyclerView) timeline.findViewById(R.id.ultimate_recycler_view)).mRecyclerView;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            AppHost.idle();
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            if (row instanceof TimelineViewHolder && title.equals(((TimelineViewHolder) row).eventTitle.getText().toString())) {
                Thread.sleep(500);
                return (TimelineViewHolder) row;
            }
        }
        throw new AssertionError("no row for " + title);
    }

    /** Taps the row at the position, as RecyclerItemClickListener expects a finger to. */
    static void tapRow(RecyclerView list, int position) {
        AppHost.idle();
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppHost.idle();
    }
}
