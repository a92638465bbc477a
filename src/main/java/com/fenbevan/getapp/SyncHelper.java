/*
 * Runs the app's background sync between the local EventDatabase, the server API, the device
 * calendar provider and the phone's contacts. startSync picks a set of steps by ReminderLevel and
 * runs them in an AsyncTask on the thread pool; each step is a private static method that reads
 * through the ServiceMain it is given and writes to its localDatabase and preferences. Pending
 * local changes (dirty records) are pushed before notifications and the server pull, and an error
 * while pushing skips both. When the task ends it posts SYNC_COMPLETED on the bus and starts any
 * sync level queued on ServiceMain meanwhile.
 */
package com.fenbevan.getapp;

import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.fenbevan.getapp.backend.BusProvider;
import com.fenbevan.getapp.backend.CalendarConstants;
import com.fenbevan.getapp.backend.EventDatabase;
import com.fenbevan.getapp.models.APIHttp;
import com.fenbevan.getapp.models.AppCalendar;
import com.fenbevan.getapp.models.CallbackEvent;
import com.fenbevan.getapp.models.Chat;
import com.fenbevan.getapp.models.Dirty;
import com.fenbevan.getapp.models.Event;
import com.fenbevan.getapp.models.Gallery;
import com.fenbevan.getapp.models.Group;
import com.fenbevan.getapp.models.Invite;
import com.fenbevan.getapp.models.Notification;
import com.fenbevan.getapp.models.NotificationDTO;
import com.fenbevan.getapp.models.Person;
import com.fenbevan.getapp.models.ResponseApiEventUpsert;
import com.fenbevan.getapp.models.ResponseApiSync;
import com.fenbevan.getapp.models.ResponseApiUsersCheck;
import com.fenbevan.getapp.models.ResponseApiValidatePhonesDB;
import com.fenbevan.getapp.models.ResponseGetNotifications;
import com.fenbevan.getapp.utils.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Holds only static methods plus one static cache, so all state lives in the ServiceMain passed to
 * each call.
 */
public class SyncHelper {

    /**
     * Filled by loadValidPhones and read by syncContacts on its own thread; the thread is started
     * after the write, so it sees the list loaded in the same pass.
     */
    private static ArrayList<ResponseApiValidatePhonesDB> validPhones;

    /**
     * The database, user and token are read on the calling thread before the task starts, so a
     * later change on ServiceMain does not affect a sync already running.
     */
    public static void startSync(final ServiceMain main, final CalendarConstants.ReminderLevel level) {
        final EventDatabase db = main.localDatabase;
        final Person user = main.currentUser;
        final String token = main.getAuthToken();
        main.syncSettings();
        // Every level runs its steps one after another inside doInBackground; each network call
        // there blocks that worker thread, not the UI thread.
        AsyncTask<Void,Void,Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // send the pending GCM registration id, if any
                registerGcmDevice(main, user, token);

                long tick = System.currentTimeMillis();
                CallbackEvent result = new CallbackEvent();
                Log.i("SYNC", "Sync /progress_dialog -> STARTING SYNC OF TYPE " + level.name());
                // ULTRA_QUICK pushes dirty records and then pulls notifications. QUICK also pulls
                // the full server delta and then reads the device calendars. Any other level also
                // loads the gallery, the contacts and the calendars before doing the same push and
                // pull.
                switch (level) {
                    case ULTRA_QUICK:{
                        result = new CallbackEvent();
                        Log.i("SYNC", "Sync /progress_dialog -> SYNC DIRTY START");
                        // syncDirtyRecords returns true when any upload failed; in that case the
                        // notification pull is skipped in this pass.
                        boolean sendFurther = syncDirtyRecords(result, db, main, user, token);
                        Log.i("SYNC", "Sync /progress_dialog -> SYNC DIRTY END");
                        if (!sendFurther) {
                            Log.i("SYNC", "Sync /progress_dialog -> SYNC NOTIFICATION START");
                            syncNotifications(main, user, token, db);
                            Log.i("SYNC", "Sync /progress_dialog -> SYNC NOTIFICATION END");
                        }
                        break;
                    }
                    case QUICK:{
                        Log.i("SYNC", "Sync /progress_dialog -> SYNC DIRTY START");
                        boolean sendFurther = syncDirtyRecords(result, db, main, user, token);
                        Log.i("SYNC", "Sync /progress_dialog -> SYNC DIRTY END");
                        if (!sendFurther) {
                            Log.i("SYNC", "Sync /progress_dialog -> SYNC NOTIFICATION START");
                            boolean okNotifications = syncNotifications(main, user, token, db);
                            Log.i("SYNC", "Sync /progress_dialog -> SYNC NOTIFICATION END");
                            // The server pull runs only when the notification request succeeded,
                            // so a failed notification call also leaves last_sync_ok unchanged.
                            if (okNotifications) {
                                Log.i("SYNC", "Sync /progress_dialog -> SYNC SERVER START");
                                syncAllFromServer(main, user, token, db);
                                Log.i("SYNC", "Sync /progress_dialog -> SYNC SERVER END");
                            }
                        }

                        // Calendar and external calendar sync run even when the dirty push or the
                        // server pull failed, because they only read local providers.
                        Log.i("SYNC", "Sync /progress_dialog -> SYNC CALENDAR START");
                        syncCalendars(main, user, db);
                        Log.i("SYNC", "Sync /progress_dialog -> SYNC CALENDAR END");
                        Log.i("SYNC", "Sync /progress_dialog -> SYNC EXTERNAL CALENDAR START");
                        main.syncExternalCalendar();
                        Log.i("SYNC", "Sync /progress_dialog -> SYNC EXTERNAL CALENDAR END");
                        break;
                    }
                    default:{
                        Log.i("SYNC", "Sync /progress_dialog -> SYNC API GALLERY START");
                        // The gallery is replaced only on a successful response; on failure
                        // ServiceMain keeps the gallery it already had.
                        final CallbackEvent resGalleryGet = APIHttp.ApiGalleryGet(main.getBaseContext(), token);
                        Log.i("SYNC", "Sync /progress_dialog -> SYNC API GALLERY END");
                        if(resGalleryGet.isOk())
                            main.setGallery(((Gallery) resGalleryGet.getResult()));

                        // Contacts, calendars and the server steps in this level all need a user
                        // with a phone number; without one, only the gallery and the external
                        // calendar are synced.
                        if (user != null && user.getPhone() != null) {
                            Log.i("SYNC", "Sync /progress_dialog -> SYNC PHONE DB START");
                            // Must run before the contacts thread starts, because syncContacts
                            // filters numbers through the static validPhones list loaded here.
                            loadValidPhones(main, user, token, db);
                            Log.i("SYNC", "Sync /progress_dialog -> SYNC PHONE DB END");
                            Log.i("SYNC", "Sync /progress_dialog -> SYNC RUBRICA START");

                            Thread thread = null;

                            // Contacts sync runs on its own thread and is never joined, so it
                            // overlaps the calendar and server steps and may still be running when
                            // onPostExecute posts SYNC_COMPLETED.
                            thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    syncContacts(main, user, token, db);
                                }
                            });
                            thread.start();

                            // This log line marks the start of the contacts thread, not its
                            // completion.
                            Log.i("SYNC", "Sync /progress_dialog -> SYNC RUBRICA END");
                            Log.i("SYNC", "Sync /progress_dialog -> SYNC CALENDAR START");
                            syncCalendars(main, user, db);
                            Log.i("SYNC", "Sync /progress_dialog -> SYNC CALENDAR END");

                            Log.i("SYNC", "Sync /progress_dialog -> SYNC DIRTY START");
                            boolean sendFurther = syncDirtyRecords(result, db, main, user, token);
                            Log.i("SYNC", "Sync /progress_dialog -> SYNC DIRTY END");
                            if (!sendFurther) {
                                Log.i("SYNC", "Sync /progress_dialog -> SYNC NOTIFICATION START");
                                boolean okNotifications = syncNotifications(main, user, token, db);
                                Log.i("SYNC", "Sync /progress_dialog -> SYNC NOTIFICATION END");
                                if (okNotifications) {
                                    Log.i("SYNC", "Sync /progress_dialog -> SYNC SERVER START");
                                    syncAllFromServer(main, user, token, db);
                                    Log.i("SYNC", "Sync /progress_dialog -> SYNC SERVER END");
                                }
                            }
                        }
                        Log.i("SYNC", "Sync /progress_dialog -> SYNC EXTERNAL CALENDAR START");
                        main.syncExternalCalendar();
                        Log.i("SYNC", "Sync /progress_dialog -> SYNC EXTERNAL CALENDAR END");
                        break;
                    }
                }

                // Reloads the home list once, after whichever steps the level ran, so the UI
                // reflects every database write made above.
                main.getHomeList().reLoad();

                return null;
            }
            @Override
            protected void onPreExecute() {
                Log.d("SYNC", "Started sync "+main.getApplicationInfo().flags+" 2");
                // The start toast appears only when the app is built with FLAG_DEBUGGABLE set; the
                // log line above is written in every build.
                if (0 != (main.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE )) {
                    Toast.makeText(main, "Started sync "+level.toString(), Toast.LENGTH_SHORT).show();
                    Log.d("SYNC", "Started sync "+level.toString());
                }
            }
            @Override
            protected void onPostExecute(Void result) {
                // The end toast is controlled by the showToastOnSync boolean resource.
                if(main.getResources().getBoolean(R.bool.showToastOnSync)) {
                    Toast.makeText(main, R.string.sync_ended, Toast.LENGTH_SHORT).show();
                }
                Log.i("SYNC", "Sync /progress_dialog -> SENDING COMPLETE EVENT TO FRONTEND");
                // Frontend listeners learn that sync finished only through this bus event; the
                // result carries no data.
                BusProvider.getBus().post(new CallbackEvent(CallbackEvent.RequestTypes.SYNC_COMPLETED, CallbackEvent.ResultClass.NULL));

                // Clears the running flag before checking the queue, so a level that was requested
                // during this run is started now instead of being dropped.
                main.triggerPending = false;
                if (main.pendingTrigger!=null) {
                    // The queued level is read before the field is cleared; the new task runs
                    // asynchronously and does not see the null.
                    startSync(main, main.pendingTrigger);
                    main.pendingTrigger = null;
                }
                // Pending SMS are sent after every sync, whatever level ran and whether or not its
                // steps succeeded.
                main.sendPendingSms();
            }
        };
        // Uses the thread pool instead of the default serial executor, so two syncs can run at
        // once; only syncCalendars guards itself with a lock.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Sends the device registration id kept in preferences under gcm_registration; an empty value
     * means nothing is waiting to be sent.
     */
    private static void registerGcmDevice(ServiceMain main, Person user, String token) {
        String gcmToken = main.prefs.getString("gcm_registration", "");
        if (!gcmToken.isEmpty()) {
            CallbackEvent cb = APIHttp.ApiSetDeviceId(main.getBaseContext(), user, token, gcmToken);
            if (cb.isOk()) {
                // Blanking the stored id after a successful call stops the next sync from sending
                // it again, while a failed call leaves it for a retry.
                main.prefsEditor.putString("gcm_registration", "");
            }
        }
    }

    /**
     * Returns false only when the request itself fails; an empty notification list still counts as
     * success, and callers use the result to decide whether to pull from the server.
     */
    private static boolean syncNotifications(ServiceMain main, Person user, String token, EventDatabase db) {
        CallbackEvent result;
        boolean retValue = true;
        Log.i("SYNC", "Sync /notifications -> SYNC NOTIFICATION START");
        // Asks only for notifications after the newest date already stored, so each run fetches
        // the increment.
        result = APIHttp.ApiGetNotifications(main.getBaseContext(), user, token, db.getLastNotificationDate());
        if (result.isOk()) {
            ResponseGetNotifications resp = (ResponseGetNotifications) result.getResult();
            if (!resp.getNotifications().isEmpty()) {
                // Writes the notifications already stored to the log before new ones are added.
                for (Notification currentNot : db.getNotifications()) {
                    Log.i("SYNC",currentNot.toJson());
                }
                for (NotificationDTO not : resp.getNotifications()) {
                    // Each DTO is mapped field by field into a Notification with two fixed boolean
                    // flags, false and true.
                    Notification n = new Notification(not.getNotificationId(), not.getDate(), not.getReason(), not.getTitle(), not.getText(), not.getEventAppId(), not.getChatAppId(), false, true);
                    Log.i("SYNC","Notification: "+n.toJson());
                    // Duplicates are skipped by notification id, so an overlap with the previous
                    // pull does not store the same notification twice.
                    if (!db.notificationExists(not.getNotificationId())) {
                        db.insertNotification(n, main);
                    }
                }
            }
        } else {
            retValue = false;
        }
        Log.i("SYNC", "Sync /notifications -> END");
        return retValue;
    }


    /**
     * Applies the server delta since last_sync_ok in a fixed order: events, invites, deleted
     * invites, deleted events, chat markers, updated and deleted chats; it then uploads queued
     * chats and stores the new sync time. Invites are processed after events so that their parent
     * event can already be found locally.
     */
    private static void syncAllFromServer(ServiceMain main, Person user, String token, EventDatabase db) {
        CallbackEvent result;
        Log.i("SYNC", "Sync /all from server -> START");
        // On the first run isFirstSync defaults to true and last_sync_ok to 0, so the request asks
        // for everything since time 0.
        boolean isFirstSync = main.prefs.getBoolean("isFirstSync", true);
        long lastSync = main.prefs.getLong("last_sync_ok", 0);
        Log.i("SYNC", "Sync /all from server -> PERFORMING REQUEST");
        // last_sync_ok is stored in milliseconds and the API takes seconds, hence the division;
        // 499940000 becomes 499940.
        result = APIHttp.ApiSyncAll(main.getBaseContext(), user, token, (lastSync/1000));

        Log.i("SYNC", "Sync /all from server -> PROCESSING RESULTS");
        if (result.isOk()) {
            Log.i("SYNC", "Sync /all from server -> PROCESSING EVENTS");
            for (Event e : ((ResponseApiSync) result.getResult()).getEvents()) {
                // A copy from the server matches the server, so it is stored as not needing
                // upload.
                e.setToBeSynced(false);

                e.setUnRead(0);
                if (db.eventExists(e)) {
                    // Every lastSync > 0 check keeps the very first pull from flagging its whole
                    // history as unread or changed.
                    if (lastSync > 0) {
                        e.checkIfUnread(main);
                    }
                    // Every server event is written with the new chat counter set to -1,
                    // overwriting the local value.
                    e.setNewChat(-1);
                    db.updateEventByAppId(e, main);
                    e.setToBeSynced(false);
                    db.updateEventByAppId(e, main);
                } else {
                    if (lastSync > 0) {
                        // A new event arriving after the first sync is stored with this fixed
                        // unread value.
                        e.setUnRead(1011111);
                    }
                    db.insertEvent(e, false);
                }
                // The server copy replaces any pending local change to the same event, so its
                // dirty record is dropped.
                db.deleteDirtyFor(e);
            }
            Log.i("SYNC", "Sync /all from server -> FINISHED PROCESSING EVENTS");
            Log.i("SYNC", "Sync /all from server -> PROCESSING INVITES");
            for (Invite i : ((ResponseApiSync) result.getResult()).getInvites()) {
                // An exception for one invite is printed and only that invite is skipped; the
                // remaining invites are still processed.
                try {
                    Event dbEvent = db.getEventByUid(i.getEvent_id(), CalendarConstants.Scope.GLOBAL, main);
                    // Links the invite to the local row of its parent event, looked up by the
                    // global event id.
                    i.setEvent_local_id(dbEvent.getAppID());
                    if (db.inviteExists(i)) {
                        Invite dbInvite = null;
                        // An existing invite is looked up by its local id when it has one,
                        // otherwise by its global id.
                        if (AppUtils.isNotEmpty(i.getLocal_id())) {
                            dbInvite = db.getInvite(i.getLocal_id(), CalendarConstants.Scope.LOCAL);
                        } else {
                            dbInvite = db.getInvite(i.getId(), CalendarConstants.Scope.GLOBAL);
                        }
                        // A stored invite text that is empty stays empty, even when the server
                        // sends a text for that invite.
                        if (dbInvite != null && dbInvite.getInviteText() != null && dbInvite.getInviteText().isEmpty()) {
                            i.setInviteText("");
                        }
                        db.updateInviteIfChanged(i);
                    } else {
                        // Invites inserted during the first sync get an empty text.
                        if (isFirstSync) {
                            i.setInviteText("");
                        }
                        db.insertInvite(i, main);

                        Event e = db.getEventByUid(i.getEvent_id(), CalendarConstants.Scope.GLOBAL, main);
                        if (lastSync > 0) {
                            // After the first sync, a new invite marks position 3 of the parent
                            // event's unread data with 1.
                            e.setUnreadAtPosition(3, 1);
                        }
                        db.updateEventByAppId(e, main);
                    }
                    db.deleteDirtyFor(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.i("SYNC", "Sync /all from server -> FINISHED PROCESSING INVITES");
            Log.i("SYNC", "Sync /all from server -> PROCESSING DELETED INVITES");
            for (ResponseApiSync.ElementIdNum id : ((ResponseApiSync) result.getResult()).getDeletedInvites()) {
                // Deleted invites the app never stored are ignored; for each one found, the parent
                // event is marked at unread position 3.
                Invite invite = db.getInvite(id.getId(), CalendarConstants.Scope.GLOBAL);
                if (invite != null) {
                    db.deleteInvite(invite);
                    db.deleteDirtyFor(invite);
                    Event parent = db.getEventByUid(invite.getEvent_id(), CalendarConstants.Scope.GLOBAL, main);
                    parent.setUnreadAtPosition(3, 1);
                    db.updateEventByAppId(parent, main);
                }
            }
            Log.i("SYNC", "Sync /all from server -> FINISHED PROCESSING DELETED INVITES");
            Log.i("SYNC", "Sync /all from server -> PROCESSING DELETED EVENTS");
            for (ResponseApiSync.ElementIdNum id : ((ResponseApiSync) result.getResult()).getDeletedEvents()) {
                Event event = db.getEventByUid(id.getId(), CalendarConstants.Scope.GLOBAL, main);
                // Deleted events missing locally are ignored; when one exists, its row and pending
                // changes are removed, then its app id is passed to main.addContact.
                if (event != null) {
                    db.deleteEventByUid(id.getId(), CalendarConstants.Scope.GLOBAL, main);
                    db.deleteDirtyFor(event);
                    main.addContact(event.getAppID());
                }

            }
            Log.i("SYNC", "Sync /all from server -> FINISHED PROCESSING DELETED EVENTS");
            Log.i("SYNC", "Sync /all from server -> PROCESSING EVENTS WITH NEW CHATS");
            for (Chat c : ((ResponseApiSync) result.getResult()).getEventsWithNewChats()) {
                Event event = db.getEventByUid(c.getEvent_id(), CalendarConstants.Scope.GLOBAL, main);
                ArrayList<Chat> chats = db.getChatsForEvent(event);
                // Takes the chat number of the last entry in the local chat list, or -1 when the
                // event has no chats. If the last local chat has nr 7, a server chat with nr 9
                // raises the counter and nr 7 does not.
                int maxChat = (chats != null && chats.size() > 0) ? chats.get(chats.size() - 1).getNr() : -1;
                if (event!=null && maxChat < c.getNr()) {
                    // Increments the event's new chat counter by one, however many chats the
                    // server sent for it.
                    event.setNewChat(event.getNewChat() + 1);
                    if (lastSync > 0) {
                        event.setUnreadAtPosition(5, 1);
                    }
                    db.updateEventByAppId(event, main);
                    db.updateEventByAppId(event, main);
                }
            }
            Log.i("SYNC", "Sync /all from server -> FINISHED PROCESSING EVENTS WITH NEW CHATS");
            Log.i("SYNC", "Sync /all from server -> PROCESSING UPDATED CHATS");
            for (Chat c : ((ResponseApiSync) result.getResult()).getUpdatedChats()) {
                // Chats from the server are marked RECEIVED, then updated in place when already
                // stored and inserted otherwise.
                c.setChatStatus(CalendarConstants.SendStatus.RECEIVED);
                if (db.chatExists(c)) {
                    db.updateChat(c);
                } else {
                    db.insertChat(c);
                }
            }
            Log.i("SYNC", "Sync /all from server -> FINISHED PROCESSING UPDATED CHATS");
            Log.i("SYNC", "Sync /all from server -> PROCESSING DELETED CHATS");
            // Only deleted chat ids that exist locally are removed; unknown ids are ignored.
            for (Integer idChat : ((ResponseApiSync) result.getResult()).getDeletedChats()) {
                Chat chat = db.getChatByGlobalUid(idChat);
                if (chat != null) {
                    db.deleteChat(chat);
                }
            }
            Log.i("SYNC", "Sync /all from server -> FINISHED PROCESSING DELETED CHATS");

            // Queued chats are uploaded only after a successful pull, so they follow the server's
            // latest state.
            ArrayList<Chat> pendingChats = db.getChatsToTransmit();
            Log.i("SYNC", "Sync /all from server -> SYNCING LOCAL CHATS");
            for (Chat chat : pendingChats) {
                CallbackEvent response = APIHttp.ApiChatCreate(main, user, token, chat);
                // A successful reply replaces the local chat with the server's version marked
                // CONFIRMED.
                if (response.getResultClass() != null && response.isOk()) {
                    Chat confirmedChat = (Chat) response.getResult();
                    confirmedChat.setChatStatus(CalendarConstants.SendStatus.CONFIRMED);
                    db.updateChat(confirmedChat);
                } else {
                    // On the first failure the chat is marked FAILED, its event is flagged to be
                    // synced, and the loop stops, so later queued chats stay queued for the next
                    // run.
                    chat.setChatStatus(CalendarConstants.SendStatus.FAILED);
                    db.updateChat(chat);
                    Event e = db.getEventByUid(chat.getEvent_id(), CalendarConstants.Scope.GLOBAL, main);
                    e.setToBeSynced(true);
                    db.updateEventByAppId(e, main);
                    break;
                }
            }
            Log.i("SYNC", "Sync /all from server -> FINISHED SYNCING LOCAL CHATS");


            // The sync time moves forward only when the response has a body, so a failed or empty
            // pull is repeated from the same point.
            if (result.getResult() != null) {
                int ts = ((ResponseApiSync) result.getResult()).getTimestamp();
                // The server timestamp is in seconds; it is stored in ms, a minute early, so
                // 500000 is saved as 499940000. The next request divides it by 1000 again.
                main.prefsEditor.putLong("last_sync_ok", ts * 1000L - 60000);
                main.prefsEditor.commit();
                // Notifications are shown only after a successful pull.
                main.showNotifications();
            }
        }
        else if ("NA".equalsIgnoreCase(result.getErrorCode())) {
            showToastOnMainThread(main, R.string.toast_sync_not_authorized);
        }
        Log.i("SYNC", "Sync /all from server -> END");
        // The first-sync flag is cleared whether or not the request succeeded, so the first-run
        // behaviour in the invite loop happens only in this pass.
        if (isFirstSync) {
            main.localDatabase.release();
            main.prefsEditor.putBoolean("isFirstSync", false);
            main.prefsEditor.commit();
        }
    }

    private static void syncCalendars(ServiceMain main, Person user, EventDatabase db) {
        // The class lock stops two overlapping syncs from editing calendar-based events at the
        // same time; the other sync steps are not covered by it.
        synchronized (SyncHelper.class) {
            Log.i("SYNC", "Sync /calendars -> STARTED");

            Cursor parent = null;
            ArrayList<AppCalendar> appCalendars = main.getSettings().getCalendars();
            long time = System.currentTimeMillis();
            // Despite its name, now is 31 days before the current time and aMonthFromNow is 364
            // days after it; only instances in that window are read.
            long now = time - (1000L * 60L * 60L * 24L * 31L);
            long aMonthFromNow = time + (1000L * 60L * 60L * 24L * 364L);
            List<Event> eksInternalSync = new ArrayList<>();
            try {
                Log.i("SYNC", "Sync /calendars -> QUERYING FOR CURSOR");
                // A null projection requests the default columns; the cursor holds one row per
                // event instance in the window.
                parent = CalendarContract.Instances.query(main.getContentResolver(), null, now, aMonthFromNow);
                Log.i("SYNC", "Sync /calendars -> DONE QUERYING");
                if (parent != null && parent.getCount() > 0) {
                    parent.moveToFirst();
                    do {
                        Log.i("SYNC", "Sync /calendars -> GETTING EVENT FROM CURSOR");
                        Event event = Event.fromCalendarCursor(parent, user);
                        Log.i("SYNC", "Sync /calendars -> DONE");
                        // Every instance read is kept, whatever its calendar, so the sweep below
                        // does not delete events still present on the device.
                        eksInternalSync.add(event);

                        int idCalendar = parent.getInt(parent.getColumnIndex(CalendarContract.Instances.CALENDAR_ID));
                        // Looks the instance's calendar id up in the calendar list from settings;
                        // an instance from a calendar not in that list has its local copy deleted.
                        int indexPos = appCalendars.indexOf(new AppCalendar(idCalendar, ""));
                        if (indexPos >= 0) {
                            Log.i("SYNC", "Sync /calendars -> CHECKING IF IT'S A GETAPP EVENT");
                            // Events whose description starts with [FenbeVanEvent are not imported
                            // or deleted here.
                            if (parent.getString(parent.getColumnIndex(CalendarContract.Events.DESCRIPTION)) == null || !parent.getString(parent.getColumnIndex(CalendarContract.Events.DESCRIPTION)).startsWith("[FenbeVanEvent")) {
                                // The column holds 1 for a deleted event.
                                // Any other value, null included, counts as not deleted.
                                if (parent.getInt(parent.getColumnIndex(CalendarContract.Events.DELETED)) != 1) {
                                    Log.i("SYNC", "Sync /calendars -> UPDATING CALENDAR EVENT");
                                    // A negative result means no local event has this calendar id,
                                    // so the event is inserted instead.
                                    int res = db.updateEventByEkUid(event, main);
                                    Log.i("SYNC", "Sync /calendars -> DONE");
                                    if (res < 0) {
                                        Log.i("SYNC", "Sync /calendars -> INSERTING CALENDAR EVENT");
                                        db.insertEvent(event, false);
                                        Log.i("SYNC", "Sync /calendars -> DONE");
                                    } else {
                                        Log.i("SYNC", "Sync /calendars -> DELETING CALENDAR EVENT");
                                        // After an update, the event's dirty record is dropped,
                                        // because the device calendar is the source for this
                                        // change.
                                        db.deleteDirtyFor(event);
                                    }
                                    Log.i("SYNC", "Sync /calendars -> POPULATING ATTENDESS");
                                    // Attendees are reloaded whenever an event is updated or
                                    // inserted, replacing the invites stored for it.
                                    syncAttendees(main, db, event);
                                    Log.i("SYNC", "Sync /calendars -> DONE");
                                } else {
                                    Log.i("SYNC", "Sync /calendars -> DELETING CALENDAR EVENT");
                                    db.deleteEventByEkUid(event);
                                    Log.i("SYNC", "Sync /calendars -> DONE");
                                }
                            }
                        } else {
                            Log.i("SYNC", "Sync /calendars -> DELETING CALENDAR EVENT");
                            db.deleteEventByEkUid(event);
                            Log.i("SYNC", "Sync /calendars -> DONE");
                        }

                    } while (parent.moveToNext());
                }
                Log.i("SYNC", "Sync /calendars -> READING ALL EVENTS");
                // Second pass: any stored event with a calendar id that the query did not return
                // has its local copy deleted. An event that ended 40 days ago falls outside the
                // window and is deleted too.
                List<Event> info = db.getAllEvents(main.getBaseContext());
                Log.i("SYNC", "Sync /calendars -> DONE");

                Log.i("SYNC", "Sync /calendars -> CYCLING OVER INTERNAL EVENTS");
                // The match is a linear scan, so this pass costs stored events times queried
                // instances.
                for (Event i : info) {
                    if (i.getEkUid()!=null) {
                        Boolean match = false;
                        for (Event loopEk : eksInternalSync) {
                            if (i.getEkUid() != null && i.getEkUid().equals(loopEk.getEkUid())) {
                                match = true;
                            }
                        }
                        if (!match) {
                            db.deleteEventByEkUid(i);
                        }
                    }
                }
                Log.i("SYNC", "Sync /calendars -> END");
            }
            finally {
                if (parent != null) {
                    parent.close();
                }
                Log.i("SYNC", "Sync /calendars -> END");
            }
        }
    }

    /**
     * Replaces the stored invites of one calendar event with its device attendees, one invite per
     * attendee row.
     */
    private static void syncAttendees(ServiceMain main, EventDatabase db, Event evDb){
        Cursor attendeeCursor = null;

        String selection = "(" + CalendarContract.Attendees.EVENT_ID + " = ?)";

        // The attendee query matches EVENT_ID against the event's stored calendar id.
        String[] selectionArgs = new String[] {evDb.getEkUid()};

        try {
            attendeeCursor = main.getContentResolver().query(CalendarContract.Attendees.CONTENT_URI, CalendarConstants.ATTENDEE_PROJECTION, selection, selectionArgs, null);

            //remove old invites
            db.deleteInvitesForEvent(evDb);

            // With no attendee rows, the event is left with no invites, since the old invites were
            // already deleted above.
            if (attendeeCursor!=null && attendeeCursor.getCount()>0){
                attendeeCursor.moveToFirst();
                do {
                    Invite invite = Invite.fromCursorAttendees(evDb, attendeeCursor);
                    db.insertInvite(invite, main);
                    // Invites built from device attendees are not queued for upload, so their
                    // dirty records are dropped right after insert.
                    db.deleteDirtyFor(invite);
                } while (attendeeCursor.moveToNext());
            }
        }
        finally {
            if (attendeeCursor != null) {
                attendeeCursor.close();
            }
        }

    }

    /**
     * Only caches the validated phone list from ServiceMain in the static field; it makes no
     * request and always returns null.
     */
    private static CallbackEvent loadValidPhones(final ServiceMain main, Person user, String token, EventDatabase db) {
        validPhones = main.getValidatedPhones();
        return null;
    }

    /**
     * Rebuilds the contacts list from the device phone book plus the server's status check, saves
     * it to the database, prunes group members who are no longer contacts, then sends the blocked
     * list. It returns the blacklist response, not the status check response.
     */
    private static CallbackEvent syncContacts(final ServiceMain main, Person user, String token, EventDatabase db) {
        CallbackEvent response;
        Log.i("SYNC", "Sync /rubrica -> START");
        Cursor cursor = null;
        // Rows come sorted by display name, and that order decides which contact wins when two
        // contacts share a number below.
        cursor = main.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.NUMBER+" IS NOT NULL", null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
        ArrayList<Person> oldContacts = new ArrayList<>();
        ArrayList<Person> submitContacts = new ArrayList<>();
        ArrayList<Person> contacts = new ArrayList<>();
        ArrayList<String> validPhones_i = new ArrayList<>();
        if (main.getContacts()!=null)
            oldContacts.addAll(main.getContacts());

        // Each phone row becomes a Person with number, display name and contact id; rows with an
        // empty number are skipped.
        while (cursor.moveToNext()) {
            Person p = new Person();
            p.setPhone(cursor.getString(cursor.getColumnIndex(Phone.NUMBER)));
            p.setFullName(cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME)));
            p.setIdLocale(cursor.getInt(cursor.getColumnIndex(Phone.CONTACT_ID)));
            String phoneType = cursor.getString(cursor.getColumnIndex(Phone.TYPE));
            if(p.getPhone()!=null && !p.getPhone().isEmpty()) {
                submitContacts.add(p);
            }
        }
        cursor.close();
        // The current user is added so that their own number is checked with the rest.
        submitContacts.add(main.getCurrentUser());

        // Only numbers accepted by ResponseApiValidatePhonesDB.isValid are sent; when validPhones
        // or user is null, an empty list is sent.
        if (validPhones!=null && user!=null) {
            Iterator<Person> it = submitContacts.iterator();
            while(it.hasNext()) {
                Person loopContact = it.next();
                if ((loopContact!=null && loopContact.getPhone()!=null &&
                        ResponseApiValidatePhonesDB.isValid(validPhones, loopContact.getPhone(), user))){
                    validPhones_i.add(loopContact.getPhone());
                }
            }
        }

        response = APIHttp.ApiUsersStatusCheck(main.getBaseContext(), user, token, validPhones_i, null);

        if(response.isOk()) {
            ArrayList<ResponseApiUsersCheck> checkedUserList = (ArrayList<ResponseApiUsersCheck>) response.getResult();
            Iterator<ResponseApiUsersCheck> it = checkedUserList.iterator();
            while (it.hasNext()) {
                ResponseApiUsersCheck u = it.next();
                // Unregistered numbers first: each matching contact gets the server's phone and
                // avatar, then replaces an entry with the same contact id or is appended.
                if (!u.isRegistered()) {
                    for (Person p : submitContacts) {
                        // Matches on the number as sent; the break below updates only the first
                        // contact with that number.
                        if (u.getOriginal().equals(p.getPhone())) {
                            p.setPhone(u.getPhone());
                            p.setAvatarUrl(u.getAvatarUrl());
                            boolean found=false;
                            for (int i=0; i<contacts.size(); i++) {
                                Person cp = contacts.get(i);
                                if (cp.getIdLocale()==p.getIdLocale()) {
                                    contacts.set(i, p);
                                    found=true;
                                }
                                if (found) break;
                            }
                            if (!found && p.getPhone()!=null) {
                                contacts.add(p);
                            }
                            break;
                        }
                    }
                }
            }

            for (ResponseApiUsersCheck u : checkedUserList) {
                // Registered numbers second: the contact also takes the server's name and is
                // marked to be updated before being added, unless an equal entry is already in the
                // list.
                if (u.isRegistered()) {
                    for (Person p : submitContacts) {
                        if (u.getOriginal().equals(p.getPhone())) {
                            p.setPhone(u.getPhone());
                            p.setName(u.getName());
                            p.setAvatarUrl(u.getAvatarUrl());
                            p.setToBeUpdated(true);
                            try {
                                if (!contacts.contains(p) && p.getPhone()!=null) {
                                    contacts.add(p);
                                }
                            }
                            catch (Exception ex) {
                            }
                            break;
                        }
                    }
                }
            }

            //update normal contacts
            Iterator<Person> ccIt = contacts.iterator();
            while(ccIt.hasNext()) {
                Person contact = ccIt.next();
                // The current user's own number is not saved as a contact; for the others, an
                // update affecting 0 rows leads to an insert.
                if(!contact.getPhone().equals(user.getPhone())) {
                    contact.setToBeUpdated(false);
                    if(db.updatePerson(contact)<=0)
                        db.insertPerson(contact);
                }
            }
            Iterator<Person> ccDelIt = oldContacts.iterator();
            while(ccDelIt.hasNext()) {
                Person contact = ccDelIt.next();
                // Stored contacts missing from the new list are deleted, except the current user.
                if(contacts.indexOf(contact)<0 && !contact.getPhone().equals(main.getCurrentUser().getPhone())) {
                    db.deletePerson(contact);
                }
            }

            Collections.sort(contacts, new Comparator<Person>() {
                @Override
                public int compare(Person p1, Person p2) {
                    return compareFullNames(p1, p2);
                }
                public int compareFullNames(Person p1, Person p2) {
                    // Null names are replaced in place with an empty string, so those contacts
                    // sort first and keep the empty name afterwards.
                    if(p1.getFullName()==null)
                        p1.setFullName("");
                    if(p2.getFullName()==null)
                        p2.setFullName("");
                    return p1.getFullName().compareTo(p2.getFullName());
                }
            });
            // ServiceMain's contacts list is cleared and refilled, so readers of main.contacts on
            // other threads can see it empty or half filled.
            main.contacts.clear();
            main.contacts.addAll(contacts);
            main.contacts.remove(user);
            // drop group members that are no longer contacts
            List<Group> grps = main.loadGroups();
            for (Group g : grps) {
                Iterator<Person> itGrps = g.getMembers().iterator();
                while(itGrps.hasNext()) {
                    Person mem = itGrps.next();
                    boolean ch = false;
                    if (!main.contacts.contains(mem)) {
                        // Each member no longer in contacts is removed through the iterator, and
                        // the group is saved after each such removal.
                        itGrps.remove();
                        ch = true;
                    }
                    if(ch)
                        main.saveGroup(g);
                }
            }
        }

        // The blocked list is sent even when the status check failed.
        ArrayList<String> blacklistNumbers = new ArrayList<>();
        for (Person p : main.getBlockedUsers()){
            blacklistNumbers.add(p.getPhone());
        }
        response = APIHttp.ApiBlacklistUpdate(main.getBaseContext(), user, token, blacklistNumbers);
        Log.i("SYNC", "Sync /rubrica -> END");
        return response;
    }

    /**
     * Uploads every locally changed event (dirty rows of table EVENT) and returns true if any
     * upload failed. Reassigning result here changes only the local reference; the caller's
     * CallbackEvent is not replaced.
     */
    private static boolean syncDirtyRecords(CallbackEvent result, EventDatabase db, ServiceMain main, Person user, String token) {
        boolean errorOccured = false;
        Log.i("SYNC", "Sync /dirty -> START");
        ArrayList<Dirty> dirtyRecords = db.getDirtyItems();
        for (Dirty d : dirtyRecords) {
            if (d.getTableName().equalsIgnoreCase("EVENT")) {
                // An event without a global id has never reached the server.
                boolean newItem = (d.getRowGlobalId() == null || d.getRowGlobalId().isEmpty());
                if (d.isDeleted()) {
                    if (newItem) {
                        // A deleted event the server never knew needs no request, so only its
                        // dirty record is dropped.
                        db.deleteDirtyFor(d);
                    } else {
                        result = APIHttp.ApiEventDelete(main.getBaseContext(), user, token, d.getRowGlobalId());
                        if (result.isOk()) {
                            db.deleteDirtyFor(d);
                        } else {
                            // A failed delete keeps its dirty record, adds to its failure count
                            // and makes the method report an error.
                            db.incrementFailedSync(d);
                            errorOccured = true;
                        }
                    }
                } else {
                    Event ev = db.getEventByUid(d.getRowLocalId(), CalendarConstants.Scope.LOCAL, main);
                    ArrayList<Long> invitesToRemoveFromServer = new ArrayList<>();
                    ArrayList<String> newInvites = new ArrayList<>();
                    Invite creatorInvite = null;
                    // Only events of type 0 are uploaded; for a missing event or any other type,
                    // only the dirty records are dropped.
                    if (ev != null && ev.getType() == 0) {
                        for (Dirty id : dirtyRecords) {
                            // Collects the changes to this event's invites from the same dirty
                            // list: deleted invites that have a global id are removed on the
                            // server, new invites send their receiver, and an existing one becomes
                            // creatorInvite.
                            if (id.getTableName().equalsIgnoreCase("INVITE") && id.getParentLocalId().equals(ev.getAppID())) {
                                if (id.isDeleted()) {
                                    if (id.getRowGlobalId()!=null && !id.getRowGlobalId().isEmpty()) {
                                        //remove invite from server
                                        try {
                                            // A global id that is not a number is printed and left
                                            // out of the removal list.
                                            invitesToRemoveFromServer.add(Long.parseLong(id.getRowGlobalId()));
                                        }
                                        catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                } else {
                                    if (id.getRowGlobalId() == null || id.getRowGlobalId().isEmpty()) {
                                        // invites not yet known to the server
                                        newInvites.add(db.getInvite(id.getRowLocalId(), CalendarConstants.Scope.LOCAL).getReceiver());
                                    } else {
                                        // When several existing invites are dirty, the last one in
                                        // the list is sent.
                                        creatorInvite = db.getInvite(id.getRowLocalId(), CalendarConstants.Scope.LOCAL);
                                    }
                                }
                            }
                        }
                        // A zero duration is sent as 1 minute.
                        if (ev.getDurationMinutes()==0)
                            ev.setDurationMinutes(1);
                        try {
                            result = APIHttp.ApiEventUpsert(main.getBaseContext(), user, token, ev, creatorInvite, newInvites, invitesToRemoveFromServer);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            db.incrementFailedSync(d);
                            errorOccured = true;
                            continue;
                        }

                        // The error code NA only shows a toast; the record is still handled by the
                        // failure branch below.
                        if (result.getErrorCode() != null && result.getErrorCode().equalsIgnoreCase("NA")) {
                            showToastOnMainThread(main, R.string.toast_sync_not_authorized);
                        }

                        if (result.getResultClass() != null && result.isOk()) {
                            ResponseApiEventUpsert upsert = (ResponseApiEventUpsert) result.getResult();
                            if (upsert != null) {
                                if (upsert.getEvent() != null) {
                                    // The server's copy of the event is stored as synced, with its
                                    // new chat counter set to -1.
                                    upsert.getEvent().setToBeSynced(false);
                                    upsert.getEvent().setNewChat(-1);
                                    db.updateEventByAppId(upsert.getEvent(), main);
                                }
                                if (upsert.getCreatorInvite() != null) {
                                    db.updateInviteForPerson(upsert.getEvent(), upsert.getCreatorInvite(), user);
                                }
                                if (upsert.getInvites() != null) {
                                    for (Invite i : upsert.getInvites()) {
                                        // Each returned invite is linked to the local row of its
                                        // parent event before it is stored.
                                        Event dbEvent = db.getEventByUid(i.getEvent_id(), CalendarConstants.Scope.GLOBAL, main);
                                        i.setEvent_local_id(dbEvent.getAppID());
                                        // As in /sync/all: an invite whose stored text is empty keeps it empty.
                                        Invite dbInvite = db.getInvite(i.getId(), CalendarConstants.Scope.GLOBAL);
                                        if (dbInvite != null && dbInvite.getInviteText() != null && dbInvite.getInviteText().isEmpty()) {
                                            i.setInviteText("");
                                        }
                                        db.updateInviteIfChanged(i);
                                    }
                                }
                                // Removes the event's dirty records only after the server reply
                                // has been stored.
                                db.deleteDirtyFor(ev);

                                // New events also report a custom analytics event with sharing and
                                // invite counts; any exception there is ignored so it cannot fail
                                // the sync.
                                if (newItem) { //log inserts
                                    try {
                                        int sizeGetAppInvites = 0;
                                        for (Invite i : upsert.getInvites()) {
                                            if (i.isReceiverGetappUser()) {
                                                sizeGetAppInvites++;
                                            }
                                        }
                                        Answers.getInstance().logCustom(new CustomEvent("Event")
                                                .putCustomAttribute("Sharable", upsert.getEvent().isShared() ? "true" : "false")
                                                .putCustomAttribute("GetApp Invites", sizeGetAppInvites - 1)
                                                .putCustomAttribute("NonGetApp Invites", upsert.getInvites().size() - sizeGetAppInvites)
                                        );
                                    } catch (Exception ex1) {
                                    }
                                }
                            }
                        } else {
                            if (!result.isOk()) {
                                // The error code Not authorized drops the event's pending changes,
                                // so they are not retried; other errors keep them for the next
                                // sync.
                                if (result.getErrorCode() != null && result.getErrorCode().equalsIgnoreCase("Not authorized")) {
                                    db.deleteDirtyFor(ev);
                                }
                                errorOccured = true;
                            }
                            // The failure count grows for every unsuccessful reply, including
                            // replies with no result class.
                            db.incrementFailedSync(d);
                        }
                    } else {
                        db.deleteDirtyFor(ev);
                    }
                }
            }
        }
        Log.i("SYNC", "Sync /dirty -> END");
        return errorOccured;
    }

    /**
     * Lets worker threads show a toast by posting it through ServiceMain's mainHandler.
     */
    private static void showToastOnMainThread(final ServiceMain main, final int resId) {
        main.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(main, resId, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
