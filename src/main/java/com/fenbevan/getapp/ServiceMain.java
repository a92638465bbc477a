/*
 * Android service that acts as the app's shared state and work hub: bound screens reach it through
 * ServiceBinder and read or set the selected event, chat, group and user data it keeps in fields.
 * On its first start it loads the user, settings, blocked users and gallery from the default
 * SharedPreferences, opens the local EventDatabase and builds the HomeList. Many operations run on
 * an AsyncTask that calls APIHttp or the database in the background and posts a CallbackEvent on
 * the Otto bus from onPostExecute, so screens learn results through bus subscriptions rather than
 * return values. Changes that need the server go through requestSync, which starts SyncHelper only
 * for a confirmed user and folds overlapping requests into one queued level. It also mirrors
 * events into a device calendar tagged by a description prefix, sends and polls chat messages with
 * a growing delay, and raises system notifications from push extras.
 */
package com.fenbevan.getapp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SignUpEvent;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Subscribe;
import com.fenbevan.getapp.backend.BusProvider;
import com.fenbevan.getapp.backend.CalendarConstants;
import com.fenbevan.getapp.backend.EventDatabase;
import com.fenbevan.getapp.models.APIHttp;
import com.fenbevan.getapp.models.AppCalendar;
import com.fenbevan.getapp.models.CallbackEvent;
import com.fenbevan.getapp.models.Chat;
import com.fenbevan.getapp.models.Event;
import com.fenbevan.getapp.models.EventHome;
import com.fenbevan.getapp.models.Gallery;
import com.fenbevan.getapp.models.Group;
import com.fenbevan.getapp.models.HomeList;
import com.fenbevan.getapp.models.Invite;
import com.fenbevan.getapp.models.Notification;
import com.fenbevan.getapp.models.Person;
import com.fenbevan.getapp.models.RequestToHTTP;
import com.fenbevan.getapp.models.ResponseApiValidatePhonesDB;
import com.fenbevan.getapp.models.ResponseChatSync;
import com.fenbevan.getapp.models.ResponseFromHTTP;
import com.fenbevan.getapp.models.Settings;
import com.fenbevan.getapp.ui.timeline.HomeTimeline;
import com.fenbevan.getapp.utils.AppUtils;
import com.fenbevan.getapp.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceMain extends Service {

    /**
     * True while GuestsActivity works on a new event, false for an existing one.
     */
    public boolean isStarted;
    /**
     * Set while a chat polling round is in flight; startChatPolling returns early while it is
     * true, which keeps a single polling chain going.
     */
    private boolean syncScheduled = false;
    /**
     * Incremented by stopChatPolling. Each polling round captures it when it starts and
     * reschedules only if it is unchanged, so a round started before a stop cannot carry on the
     * old chain.
     */
    private int chatPollingGeneration;
    /**
     * Sleep between chat polling rounds, in ms. It starts at 3000, grows by 3% each round up to
     * 60000, and drops back to 3000 whenever a chat sync brings in messages or polling stops.
     */
    private int syncDelayMs = 3000;
    /**
     * Sleep between reloads of the in-progress events list, 60000 ms or one minute;
     * stopEventRefresh puts it back to this value.
     */
    private int refreshDelayMs = 60000;

    /**
     * Returned from onBind; activities cast it to ServiceBinder to reach this instance.
     */
    protected final IBinder binder = new ServiceBinder();
    /**
     * Created together with the service, so it is bound to the main thread; the chat sender thread
     * uses it to post its result there.
     */
    final Handler mainHandler = new Handler();

    /**
     * Built with the service as context but opened only in the first run of onStartCommand and
     * closed in onDestroy, so database calls need the service to have been started first.
     */
    public EventDatabase localDatabase = new EventDatabase(this);


    /**
     * Keeps startEventRefresh rescheduling itself; stopEventRefresh clears it.
     */
    private boolean eventRefreshing;

    /**
     * startChatSender checks isAlive on this before creating another, so only one sender thread is
     * started while one is still running.
     */
    private Thread chatSenderThread;
    /**
     * True between startChatPolling and stopChatPolling; a finished round schedules the next one
     * only while it holds.
     */
    private boolean chatSyncActive;

    /**
     * Push extras marked visible, queued by onStartCommand until showNotifications turns them into
     * system notifications and empties the list.
     */
    private ArrayList<Bundle> pendingNotifications;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;


    //PERSISTENT STORAGE
    public SharedPreferences prefs;
    /**
     * A single editor shared by every method; puts made in different places are written together
     * by whichever commit or apply runs next.
     */
    public SharedPreferences.Editor prefsEditor;


    //localized objects
    private String selectedEventId;
    private Chat selectedChat;
    /**
     * The event the open screen works on. editedEvent is the event to copy into a new one.
     */
    private EventHome selectedEvent;
    private Event editedEvent;
    private String verificationCode;
    private String smsCode;
    private Bitmap fullScreenBitmap;
    private String fullScreenUrl;
    private CalendarConstants.ContactType fullScreenContactType;
    /**
     * Result of requestAccountDeletion, held for the confirmation screen to read.
     */
    private String deletionToken;

    //data objects
    Person currentUser;
    /**
     * Persisted as JSON under blocked_users; replaced by an empty list when nothing is stored, so
     * readers get a list rather than null.
     */
    ArrayList<Person> blockedUsers;

    private Gallery gallery;

    private Group selectedGroup;
    /**
     * Filled from the database by a background task on the first start and null until that task
     * finishes; saveEvent and getEventInvitesFromContacts read it.
     */
    ArrayList<Person> contacts;

    private Settings settings;
    /**
     * Boxed Boolean read from prefs with a default of false on the first start, so it holds a
     * value from then on.
     */
    private Boolean userConfirmed;
    private String authToken;

    public boolean smsSent, hasTempToken;

    private String registrationPin;

    /**
     * Built only when a user exists, either at the first start or in registerUser.
     */
    HomeList homeList;
    private String lastQuery;

    private Bitmap pendingAvatar;

    private CalendarConstants.ContactType currentSyncType;

    private boolean smsDialogShowing;

    public String getLastQuery() {
        return lastQuery;
    }

    public void setLastQuery(String lastQuery) {
        this.lastQuery = lastQuery;
    }


    public Bitmap getPendingAvatar() {
        return pendingAvatar;
    }

    public void setPendingAvatar(Bitmap pendingAvatar) {
        this.pendingAvatar = pendingAvatar;
    }

    public CalendarConstants.ContactType getCurrentSyncType() {
        return currentSyncType;
    }

    public void setCurrentSyncType(CalendarConstants.ContactType currentSyncType) {
        this.currentSyncType = currentSyncType;
    }

    public String getSelectedEventId() {
        return selectedEventId;
    }

    public void setSelectedEventId(String selectedEventUid) {
        this.selectedEventId = selectedEventUid;
    }

    public EventHome getSelectedEvent() {
        return selectedEvent;
    }

    /**
     * A plain Event is kept as an EventHome copy, so every screen reads the same type.
     */
    public void setSelectedEvent(Event selectedEvent) {
        this.selectedEvent = (selectedEvent == null || selectedEvent instanceof EventHome) ? (EventHome) selectedEvent : new EventHome(selectedEvent, this);
    }

    public Event getEditedEvent() {
        return editedEvent;
    }

    public void setEditedEvent(Event editedEvent) {
        this.editedEvent = editedEvent;
    }

    public Chat getSelectedChat() {
        return selectedChat;
    }

    public void setSelectedChat(Chat selectedChat) {
        this.selectedChat = selectedChat;
    }

    public String getVerificationCode() {
        return verificationCode;
    }

    public void setVerificationCode(String verificationCode) {
        this.verificationCode = verificationCode;
    }

    public String getSmsCode() {
        return smsCode;
    }

    public void setSmsCode(String smsCode) {
        this.smsCode = smsCode;
    }

    public Bitmap getFullScreenBitmap() {
        return fullScreenBitmap;
    }

    public void setFullScreenBitmap(Bitmap fullScreenBitmap) {
        this.fullScreenBitmap = fullScreenBitmap;
    }

    public String getFullScreenUrl() {
        return fullScreenUrl;
    }

    public void setFullScreenUrl(String fullScreenUrl) {
        this.fullScreenUrl = fullScreenUrl;
    }

    public CalendarConstants.ContactType getFullScreenContactType() {
        return fullScreenContactType;
    }

    public void setFullScreenContactType(CalendarConstants.ContactType fullScreenContactType) {
        this.fullScreenContactType = fullScreenContactType;
    }

    /**
     * Hands the service to a new-event form only while an event to copy is held, so the form
     * fills from it and keeps its cover; null otherwise.
     */
    public ServiceMain getEventService() {
        return editedEvent != null ? this : null;
    }

    public void saveGcmRegistration(String id) {
        // Uses apply, so the write reaches disk in the background; sendGcmRegistrationId is the
        // method that actually sends the id.
        prefsEditor.putString("gcm_registration", id);
        prefsEditor.apply();
    }

    /**
     * Sends the push registration id at once. On success the stored id is blanked, so the next
     * sync does not send it again.
     */
    public void sendGcmRegistrationId(final String id) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Runs on the AsyncTask worker thread, keeping the network call off the main
                // thread; a failed call leaves the stored id as it was.
                if (APIHttp.ApiSetDeviceId(getBaseContext(), currentUser, authToken, id).isOk()) {
                    prefsEditor.putString("gcm_registration", "");
                    prefsEditor.apply();
                }
                return null;
            }
        }.execute();
    }


    /**
     * Runs before the service has a usable context, so only plain fields are set here; all
     * prefs-backed state waits for onStartCommand.
     */
    public ServiceMain() {
        this.pendingNotifications = new ArrayList<>();
        this.blockedUsers = new ArrayList<>();
        hasTempToken = false;
        smsSent = false;
        smsDialogShowing = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }


    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);


        // prefs is null only until the first start, so this block loads state once per service
        // instance even though onStartCommand runs on every start.
        if (prefs == null) {
            // Registered here and unregistered in onDestroy, so responseFromService only receives
            // bus events after the first start.
            BusProvider.getBus().register(this);
            prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            prefsEditor = prefs.edit();

            // Only @Expose fields are read, matching how registerUser and syncSettings write
            // current_user. Gson turns an empty string into null, which leaves currentUser null on
            // a device that has not registered.
            this.currentUser = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(prefs.getString("current_user", ""), Person.class);
            // When no settings are stored the default is a serialized new Settings, so this always
            // yields a Settings object.
            this.settings = new Gson().fromJson(prefs.getString("settings", new Gson().toJson(new Settings(), Settings.class)), Settings.class);
            this.authToken = prefs.getString("token", "");
            this.userConfirmed = prefs.getBoolean("current_user_confirmed", false);
            // An empty stored value parses to null, which the check below replaces with an empty
            // list.
            this.blockedUsers = (ArrayList<Person>) new Gson().fromJson(prefs.getString("blocked_users", ""), new TypeToken<ArrayList<Person>>() {
            }.getType());
            if (this.blockedUsers == null) {
                this.blockedUsers = new ArrayList<>();
            }
            this.gallery = (Gallery) new Gson().fromJson(prefs.getString("gallery", ""), new TypeToken<Gallery>() {
            }.getType());
            if (this.gallery == null) {
                this.gallery = new Gallery();
            }

            // Opened before HomeList and the contacts task are created, since both read the
            // database.
            this.localDatabase.open();

            if (currentUser != null) {
                homeList = new HomeList(localDatabase, currentUser, this);
                homeList.firstLoad();
            }


            // Loaded off the main thread; contacts stays null until this task completes.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    contacts = localDatabase.getAllPersons();
                    return null;
                }
            }.execute();
        }

        // Every start, so the folders appear once storage access is granted.
        FileUtils.createAppDirectories();

        //deal with incoming notification
        Bundle extras = intent.getExtras();
        // Any extras count as a push and trigger a quick sync; only those whose visible value is
        // "true", case ignored, are also queued for a system notification.
        if (extras != null) {
            if ("true".equalsIgnoreCase(extras.getString("visible"))) {
                pendingNotifications.add(extras);
            }
            requestSync(CalendarConstants.ReminderLevel.QUICK);
        }

        // Not sticky: if the system kills the service it is not recreated on its own and waits for
        // the next start.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Undoes the bus registration and database open done on the first start.
        BusProvider.getBus().unregister(this);
        this.localDatabase.close();
        super.onDestroy();
    }


    /**
     * Registers a new user. The user is saved locally and HomeList built before the server call,
     * so local state exists even if the request fails. On success the phone returned by the server
     * replaces the given one and smsSent and hasTempToken are read from the response payload; the
     * CallbackEvent is posted on the bus whether or not it succeeded.
     */
    public void registerUser(final String givenName, final String familyName, final String phone) {
        new AsyncTask<Void, Void, CallbackEvent>() {

            @Override
            protected CallbackEvent doInBackground(Void... params) {
                currentUser = new Person(familyName, givenName, phone);
                currentUser.setLangCode(Locale.getDefault().getLanguage());

                Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                prefsEditor.putString("current_user", gson.toJson(currentUser));
                // commit rather than apply, so the user is on disk before the network call starts.
                prefsEditor.commit();


                homeList = new HomeList(localDatabase, currentUser, ServiceMain.this);
                homeList.firstLoad();


                CallbackEvent registrationRequest = new CallbackEvent(CallbackEvent.RequestTypes.USER_REGISTRATION_REQUEST, CallbackEvent.ResultClass.PERSON);
                registrationRequest = APIHttp.ApiUserRegistrationRequest(getBaseContext(), currentUser, registrationRequest);

                if (registrationRequest.isOk()) {
                    // The server's copy of the phone replaces the one typed in, and later requests
                    // send that value.
                    currentUser.setPhone(((Person) registrationRequest.getResult()).getPhone());

                    prefsEditor.putString("current_user", gson.toJson(currentUser));
                    prefsEditor.commit();

                    try {
                        ResponseFromHTTP http = new Gson().fromJson(registrationRequest.getBodyString(), ResponseFromHTTP.class);
                        JSONObject payload = new JSONObject(http.getPayload().toString());
                        ServiceMain.this.smsSent = payload.getBoolean("smsSent");
                        ServiceMain.this.hasTempToken = payload.getBoolean("hasTempToken");

                    } catch (JSONException jex) {
                        // A payload without these booleans leaves smsSent and hasTempToken at
                        // their earlier values.
                        Log.d("Getapp", "Error in Reaeding Json");
                    }


                }
                return registrationRequest;
            }

            @Override
            protected void onPostExecute(CallbackEvent result) {
                onResult(result);
                super.onPostExecute(result);
            }

            protected void onResult(CallbackEvent callbackEvent) {
                BusProvider.getBus().post(callbackEvent);
            }
        }.execute();
    }


    /**
     * Flags the profile for upload when the stored language code is missing or differs from the
     * device language, e.g. stored "it" and device "en"; syncSettings then sends the profile and
     * records the new code only if the update succeeds.
     */
    public void updateLanguageIfChanged() {
        if (currentUser.getLangCode() == null || !currentUser.getLangCode().equalsIgnoreCase(Locale.getDefault().getLanguage())) {
            currentUser.setToBeUpdated(true);
            syncSettings();
        }
    }


    /**
     * Asks the server to send the registration SMS for the current user and posts the BOOLEAN
     * result on the bus.
     */
    public void requestSmsCode() {
        new AsyncTask<Void, Void, CallbackEvent>() {
            @Override
            protected CallbackEvent doInBackground(Void... voids) {
                CallbackEvent smsRequest = new CallbackEvent(CallbackEvent.RequestTypes.USER_SMS_REQUEST, CallbackEvent.ResultClass.BOOLEAN);
                return APIHttp.ApiUserSMSRequest(getBaseContext(), currentUser, smsRequest);
            }

            @Override
            protected void onPostExecute(CallbackEvent result) {
                onResult(result);
                super.onPostExecute(result);
            }

            protected void onResult(CallbackEvent callbackEvent) {
                BusProvider.getBus().post(callbackEvent);
            }
        }.execute();
    }


    /**
     * Confirms registration with the PIN set through setRegistrationPin. On success the token from
     * the payload replaces authToken, the user is marked confirmed in memory and prefs, profile
     * and avatar flags are cleared, and the calendar selection is rebuilt before syncSettings
     * runs; onResult then requests a complete sync before posting the result.
     */
    public void confirmRegistration() {
        new AsyncTask<Void, Void, CallbackEvent>() {
            @Override
            protected CallbackEvent doInBackground(Void... params) {
                // Stores the token held before confirmation; it is overwritten below once the
                // server returns a new one.
                prefsEditor.putString("token", authToken);
                prefsEditor.commit();

                CallbackEvent confirmationRequest = new CallbackEvent(CallbackEvent.RequestTypes.USER_REGISTRATION_CONFIRM, CallbackEvent.ResultClass.PERSON);


                confirmationRequest = APIHttp.ApiUserRegistrationConfirm(getBaseContext(), currentUser, authToken, getRegistrationPin(),
                        confirmationRequest);

                // Each retry runs only if the previous attempt failed, so at most three requests
                // are made.
                if (!confirmationRequest.isOk()) confirmationRequest = APIHttp.ApiUserRegistrationConfirm(getBaseContext(), currentUser, authToken, getRegistrationPin(),
                        confirmationRequest);

                if (!confirmationRequest.isOk()) confirmationRequest = APIHttp.ApiUserRegistrationConfirm(getBaseContext(), currentUser, authToken, getRegistrationPin(),
                        confirmationRequest);


                if (confirmationRequest.isOk()) {

                    try {
                        ResponseFromHTTP http = new Gson().fromJson(confirmationRequest.getBodyString(), ResponseFromHTTP.class);
                        JSONObject payload = new JSONObject(http.getPayload().toString());
                        // If the payload lacks a token, the JSONException skips the analytics call
                        // and authToken keeps its old value, while the confirmation steps below
                        // still run.
                        setAuthToken(payload.getString("token"));

                        try {
                            // Analytics failures are swallowed so they cannot abort confirmation.
                            Answers.getInstance().logSignUp(new SignUpEvent()
                                    .putSuccess(true)
                                    .putCustomAttribute("CountryCode", Locale.getDefault().getCountry())
                            );
                        } catch (Exception e) {
                        }
                    } catch (JSONException jex) {
                        jex.printStackTrace();
                    }


                    prefsEditor.putString("token", getAuthToken());
                    prefsEditor.commit();
                    userConfirmed = true;

                    Person p = ((Person) confirmationRequest.getResult());
                    currentUser.setAvatarUrl(p.getAvatarUrl());
                    currentUser.setName(p.getName());
                    currentUser.setAvatarImage(null, ServiceMain.this);
                    currentUser.setAvatarToBeUpdated(false);
                    currentUser.setToBeUpdated(false);
                    // The calendar choice starts empty; when the startWithAllCalendarON resource
                    // is true it is filled with every calendar loadCalendars returns, writeable or
                    // not.
                    settings.getCalendars().clear();
                    settings.setUpdated(false);

                    prefsEditor.putBoolean("current_user_confirmed", true);
                    prefsEditor.commit();

                    if (getResources().getBoolean(R.bool.startWithAllCalendarON)) {
                        ArrayList<Pair<AppCalendar, Boolean>> calendars = loadCalendars();
                        for (Pair<AppCalendar, Boolean> pair : calendars) {
                            settings.getCalendars().add(pair.first);
                        }
                    }

                    // Starts its own AsyncTask, which uploads the settings just built.
                    syncSettings();


                } else {

                    try {
                        Answers.getInstance().logSignUp(new SignUpEvent()
                                .putSuccess(false)
                                .putCustomAttribute("CountryCode", Locale.getDefault().getCountry())
                        );
                    } catch (Exception e) {
                    }

                }
                return confirmationRequest;
            }

            @Override
            protected void onPostExecute(CallbackEvent result) {
                onResult(result);
                super.onPostExecute(result);
            }

            protected void onResult(CallbackEvent callbackEvent) {
                if (callbackEvent.isOk()) {
                    // Called only after success because requestSync does nothing unless
                    // userConfirmed is true, which was set in the background step above.
                    requestSync(CalendarConstants.ReminderLevel.COMPLETE);
                }
                BusProvider.getBus().post(callbackEvent);
            }
        }.execute();
    }


    public List<Notification> getUnreadNotifications() {
        return localDatabase.getNotifications();
    }

    /**
     * Filters the database's notifications down to those flagged read.
     */
    public List<Notification> getReadNotifications() {
        List<Notification> read = new ArrayList<>();
        for (Notification notification : localDatabase.getNotifications()) {
            if (notification.isRead()) {
                read.add(notification);
            }
        }
        return read;
    }

    public void removeNotification(String id) {
        localDatabase.markNotificationRead(id);
    }


    public void syncPhoneToDatabase(String phone) {
        localDatabase.markEventNotificationsRead(phone);
    }

    public void deleteContact(String phone) {
        localDatabase.markChatNotificationsRead(phone);
    }

    public void addContact(String phone) {
        localDatabase.deleteReadNotificationsForEvent(phone);
    }


    /**
     * First step of account deletion: asks the server to start deletion and keeps the returned
     * string in deletionToken.
     */
    public void requestAccountDeletion() {
        new AsyncTask<Void, Void, CallbackEvent>() {
            @Override
            protected CallbackEvent doInBackground(Void... params) {
                CallbackEvent deletionRequest = new CallbackEvent(CallbackEvent.RequestTypes.USER_DELETION_REQUEST, CallbackEvent.ResultClass.STRING);
                return APIHttp.ApiUserDeletionRequest(getBaseContext(), currentUser, authToken,
                        deletionRequest);
            }

            @Override
            protected void onPostExecute(CallbackEvent result) {
                onResult(result);
                super.onPostExecute(result);
            }

            protected void onResult(CallbackEvent callbackEvent) {
                // The token is kept for DeleteAccountActivity.
                if (callbackEvent.isOk()) {
                    deletionToken = (String) callbackEvent.getResult();
                }
                BusProvider.getBus().post(callbackEvent);
            }
        }.execute();
    }

    public String getDeletionToken() {
        return deletionToken;
    }

    /**
     * Second step of account deletion: sends the SMS code and, on success, wipes the default
     * prefs, every database table and the in-memory user state, leaving the service like one on an
     * unregistered device.
     */
    public void confirmAccountDeletion(final String smsCode) {
        new AsyncTask<Void, Void, CallbackEvent>() {
            @Override
            protected CallbackEvent doInBackground(Void... params) {
                CallbackEvent confirmationRequest = new CallbackEvent(CallbackEvent.RequestTypes.USER_DELETION_CONFIRM, CallbackEvent.ResultClass.NULL);
                return APIHttp.ApiUserDeletionConfirm(getBaseContext(), currentUser, authToken, smsCode,
                        confirmationRequest);
            }

            @Override
            protected void onPostExecute(CallbackEvent result) {
                onResult(result);
                super.onPostExecute(result);
            }

            protected void onResult(CallbackEvent callbackEvent) {
                if (callbackEvent.isOk()) {
                    // Clears every key of the default prefs, including token, current_user and
                    // settings.
                    prefsEditor.clear();
                    prefsEditor.apply();
                    localDatabase.clearAllTables();

                    currentUser = null;
                    settings = new Settings();
                    authToken = "";
                    userConfirmed = false;
                    blockedUsers = new ArrayList<>();

                    homeList.clear();
                }
                BusProvider.getBus().post(callbackEvent);
            }
        }.execute();
    }


    /**
     * Performs the same local wipe as a confirmed account deletion, without contacting the server.
     */
    public void logout() {
        prefsEditor.clear();
        prefsEditor.apply();
        localDatabase.clearAllTables();

        currentUser = null;
        settings = new Settings();
        authToken = "";
        userConfirmed = false;
        blockedUsers = new ArrayList<>();

        homeList.clear();
    }


    /**
     * Saves an event locally and flags it for upload. statusInvite, if given, carries the user's
     * new invite status and is shown in the home list at once, before the database work; invites,
     * if given, is the full guest list to merge. The result is posted as HOMELIST_RELOADED, and a
     * sync is requested only when the event ends up flagged toBeSynced.
     */
    public void saveEvent(final Event event, final boolean isNew, final Invite statusInvite, final ArrayList<Invite> invites) {

        if (statusInvite != null) homeList.updateEventStatus(event, statusInvite);

        new AsyncTask<Void, Void, CallbackEvent>() {

            @Override
            protected CallbackEvent doInBackground(Void... voids) {

                // Starts as ok so that an edit of an existing event, isNew false, goes straight to
                // the invite steps.
                CallbackEvent result = new CallbackEvent(CallbackEvent.RequestTypes.HOMELIST_RELOADED, CallbackEvent.ResultClass.EVENT);
                result.setOk(true);

                if (isNew) {
                    result.setOk(false);

                    // A missing date defaults to one hour from now: now + 60*60*1000, that is now
                    // + 3,600,000 ms.
                    if (event.getDate() <= 0) {
                        event.setEventDate(new Date().getTime() + 60 * 60 * 1000);
                    }

                    // An empty app id marks an event not yet stored: it is inserted, and an invite
                    // from and to the current user with status 1 is added, which isSelfInvite
                    // later recognises so the cleanup below keeps it.
                    if ((event.getAppID() == null) || (event.getAppID().length() == 0)) {
                        long id = localDatabase.insertEvent(event, true);
                        if (id >= 0) {
                            //create invitation to myself
                            Invite inv = new Invite();
                            inv.setCreatedAt(event.getCreatedAt());
                            inv.setEvent_id(event.getId());
                            inv.setEvent_local_id(event.getAppID());
                            inv.setLocal_id(UUID.randomUUID().toString());
                            inv.setReceiver(currentUser.getPhone());
                            inv.setReceiver_name(currentUser.getName());
                            inv.setReceiver_avatarUrl(currentUser.getAvatarUrl());
                            inv.setSender(currentUser.getPhone());
                            inv.setSender_name(currentUser.getName());
                            inv.setSender_avatarUrl(currentUser.getAvatarUrl());
                            inv.setStatus(1);
                            long id2 = localDatabase.insertInvite(inv, ServiceMain.this);
                            if (id2 >= 0) {
                                result.setOk(true);
                                result.setResult(event);
                            } else {
                                result.setOk(false);
                                result.setErrorCode("DATABASE PROBLEM");
                            }
                        } else {
                            result.setOk(false);
                            result.setErrorCode("DATABASE PROBLEM");
                        }

                    } else {

                        // A new event that already has an app id is updated in place, but only if
                        // a row for it exists.
                        if (localDatabase.eventExists(event)) {
                            localDatabase.updateEventByAppId(event, ServiceMain.this);
                            result.setOk(true);
                            result.setResult(event);
                        } else {
                            result.setOk(false);
                            result.setErrorCode("DATABASE PROBLEM");
                        }

                    }


                }


                //update invite statuses
                if (result.isOk() && statusInvite != null) {
                    // The status change is written only when the invite already exists; the event
                    // is then flagged for the next sync.
                    if (localDatabase.inviteExists(statusInvite)) {
                        localDatabase.updateInviteIfChanged(statusInvite);
                        //request sync
                        event.setToBeSynced(true);
                        localDatabase.updateEventByAppId(event, ServiceMain.this);
                        result.setOk(true);
                        result.setResult(event);
                    } else {
                        result.setOk(false);
                        result.setErrorCode("DATABASE PROBLEM");
                    }
                }


                //insert invitations from the complete invites list
                if (result.isOk() && invites != null) {

                    // Merge rule: invites missing locally are inserted and tied to the event's app
                    // id; for an event with an app id, stored invites whose receiver is a contact
                    // but is absent from the new list are deleted, except the self invite. E.g.
                    // stored {A, B, self} and new {A, C} with A and B as contacts: C is inserted,
                    // B deleted, self kept. Invites to people outside contacts are not deleted
                    // here.
                    boolean change = false;
                    ArrayList<Invite> existingInvites = localDatabase.getInvitesForEvent(event);
                    for (Invite ins : invites) {
                        //if invite is not in the local database insert it
                        if (!existingInvites.contains(ins)) {
                            ins.setEvent_local_id(event.getAppID());
                            localDatabase.insertInvite(ins, ServiceMain.this);
                            change = true;
                        }
                    }

                    //cleanup invitations only in case of existing events
                    if (event.getAppID() != null && !event.getAppID().isEmpty()) {
                        //delete invitations of contacts that are no longer in the list, except the invitation to myself
                        for (Invite existing : existingInvites) {
                            if (contacts.contains(Invite.getReceiverPerson(existing)) && !invites.contains(existing) && !isSelfInvite(existing)) {
                                localDatabase.deleteInvite(existing);
                                change = true;
                            }
                        }
                    }

                    // Any insert or delete flags the event for upload, which makes onResult
                    // request an ultra quick sync.
                    if (change) {
                        event.setToBeSynced(true);
                        localDatabase.updateEventByAppId(event, ServiceMain.this);
                    }
                }

                return result;
            }

            @Override
            protected void onPostExecute(CallbackEvent callbackEvent) {
                onResult(callbackEvent);
                super.onPostExecute(callbackEvent);
            }

            protected void onResult(CallbackEvent callbackEvent) {
                BusProvider.getBus().post(callbackEvent);
                // Read after the background work, so a flag set there counts.
                if (event.isToBeSynced()) {
                    requestSync(CalendarConstants.ReminderLevel.ULTRA_QUICK);
                }
            }
        }.execute();
    }

    /**
     * Deletes the event locally by app id with LOCAL scope and posts EVENT_DELETED; a sync is
     * requested whatever the outcome.
     */
    public void deleteEvent(final Event event) {


        new AsyncTask<Void, Void, CallbackEvent>() {

            @Override
            protected CallbackEvent doInBackground(Void... voids) {

                CallbackEvent result = new CallbackEvent(CallbackEvent.RequestTypes.EVENT_DELETED, CallbackEvent.ResultClass.EVENT);


                if (localDatabase.eventExists(event)) {
                    localDatabase.deleteEventByUid(event.getAppID(), CalendarConstants.Scope.LOCAL, ServiceMain.this);
                    result.setOk(true);
                    result.setResult(event);
                } else {
                    result.setOk(false);
                    result.setErrorCode("DATABASE PROBLEM");
                }


                return result;
            }

            @Override
            protected void onPostExecute(CallbackEvent callbackEvent) {
                onResult(callbackEvent);
                super.onPostExecute(callbackEvent);
            }

            protected void onResult(CallbackEvent callbackEvent) {
                BusProvider.getBus().post(callbackEvent);
                requestSync(CalendarConstants.ReminderLevel.ULTRA_QUICK);
            }
        }.execute();
    }

    /**
     * True only for an invite whose sender and receiver both equal the current user's phone,
     * compared ignoring case; saveEvent's cleanup uses it to keep the user's own invite.
     */
    private boolean isSelfInvite(Invite existing) {
        return existing.getSender().equalsIgnoreCase(existing.getReceiver()) && existing.getSender().equalsIgnoreCase(currentUser.getPhone());
    }


    /**
     * Pushes pending profile, avatar and settings changes in that order on a background thread.
     * Profile and avatar go up only when their flags are set, and success clears the flags; the
     * user is then saved to prefs along with the settings JSON queued at the start. The server's
     * notification switches are copied into the local settings; with no current user nothing is
     * sent and nothing is posted.
     */
    public void syncSettings() {
        new AsyncTask<Void, Void, CallbackEvent>() {
            @Override
            protected CallbackEvent doInBackground(Void... params) {
                // Queued on the shared editor and written by the apply further down, which runs
                // only when a user exists.
                prefsEditor.putString("settings", new Gson().toJson(settings));
                if (currentUser != null) {


                    if (currentUser.isToBeUpdated()) {
                        CallbackEvent callbackEvent = APIHttp.ApiProfileUpdate(getBaseContext(), currentUser, authToken);
                        callbackEvent.setRequestType(CallbackEvent.RequestTypes.PROFILE_UPDATE);
                        if (callbackEvent.isOk()) {
                            currentUser.setLangCode(Locale.getDefault().getLanguage());
                            currentUser.setToBeUpdated(false);
                        }
                    }


                    if (currentUser.isAvatarToBeUpdated()) {
                        // The upload needs either a new image or a URL; with neither, the flag
                        // stays set for a later call.
                        if ((currentUser.getAvatarImage() != null) || (currentUser.getAvatarUrl() != null) ) {
                            CallbackEvent callbackEvent = APIHttp.ApiAvatarUpdate(getBaseContext(), currentUser, authToken, false);
                            callbackEvent.setRequestType(CallbackEvent.RequestTypes.PROFILE_AVATAR_UPDATE);
                            if (callbackEvent.isOk()) {
                                currentUser.setAvatarUrl(((Person) callbackEvent.getResult()).getAvatarUrl());
                                // The image is dropped once the server holds it, keeping only the
                                // returned URL.
                                currentUser.setAvatarImage(null, ServiceMain.this);
                                currentUser.setAvatarToBeUpdated(false);
                                currentUser.setToBeUpdated(false);
                            }
                        }
                    }

                    Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                    prefsEditor.putString("current_user", gson.toJson(currentUser));
                    prefsEditor.apply();



                    // Sent even when the profile or avatar update above failed.
                    CallbackEvent callbackEvent = APIHttp.ApiSettingsUpdate(getBaseContext(), currentUser, authToken, settings);
                    callbackEvent.setRequestType(CallbackEvent.RequestTypes.SETTINGS_SET);
                    callbackEvent.setResultClass(CallbackEvent.ResultClass.SETTINGS);
                    if (callbackEvent.isOk()) {
                        // Only the notification switches are taken from the server; the calendar
                        // list and other local fields keep their values.
                        Settings s = (Settings) callbackEvent.getResult();
                        settings.setNotifyChatMessages(s.getNotifyChatMessages());
                        settings.setNotifyEventsChange(s.getNotifyEventsChange());
                        settings.setNotifyMedia(s.getNotifyMedia());
                        settings.setNotifyNewInvites(s.getNotifyNewInvites());
                        settings.setNotifyOrganizedEventsChatMessages(s.getNotifyOrganizedEventsChatMessages());
                        settings.setNotifyOrganizedEventsGuestsResponses(s.getNotifyOrganizedEventsGuestsResponses());
                        settings.setNotifyOrganizedEventsMedia(s.getNotifyOrganizedEventsMedia());
                    }
                    return callbackEvent;
                }
                return null;

            }

            @Override
            protected void onPostExecute(CallbackEvent result) {
                onResult(result);
                super.onPostExecute(result);
            }

            protected void onResult(CallbackEvent callbackEvent) {
                if (callbackEvent != null) {
                    // Marks settings as updated on the main thread, and only after a successful
                    // upload.
                    if (callbackEvent.isOk()) settings.setUpdated(true);

                    BusProvider.getBus().post(callbackEvent);
                }

            }
        }.execute();
    }


    /**
     * Adds or removes a contact from the blocked list by Person equality and stores the list only
     * when it changed. A complete sync is requested even when nothing changed.
     */
    public void setUserBlocked(Person contact, boolean blocked) {
        if (blocked) {
            if (!blockedUsers.contains(contact)) {
                blockedUsers.add(contact);
                prefsEditor.putString("blocked_users", new Gson().toJson(blockedUsers));
                prefsEditor.apply();
            }
        } else {
            if (blockedUsers.contains(contact)) {
                blockedUsers.remove(contact);
                prefsEditor.putString("blocked_users", new Gson().toJson(blockedUsers));
                prefsEditor.apply();
            }
        }

        requestSync(CalendarConstants.ReminderLevel.COMPLETE);
    }


    /**
     * A group with no id gets a random UUID and is inserted, one with an id is updated. Members
     * are then replaced wholesale: every member row of the group is deleted and one is added per
     * non-null member phone, so the stored set follows g.getMembers().
     */
    public void saveGroup(Group g) {
        if ((g.getId() == null) || (g.getId().isEmpty())) {
            g.setId(UUID.randomUUID().toString());
            localDatabase.insertGroup(g);
        } else {
            localDatabase.updateGroup(g);
        }

        localDatabase.deleteGroupMembers(g.getId());
        for (Person p : g.getMembers()) {
            if (p != null) localDatabase.addGroupMember(g, p.getPhone());
        }
    }

    public void deleteGroup(String groupId) {
        localDatabase.deleteGroup(groupId);
    }

    /**
     * Rebuilds each group's member list from the stored phones, looking each phone up as a Person;
     * every returned group gets a fresh list.
     */
    public ArrayList<Group> loadGroups() {
        ArrayList<Group> result = localDatabase.getAllGroups(this);
        for (Group g : result) {
            g.setMembers(new ArrayList<Person>());
            ArrayList<String> ids = localDatabase.getGroupMembers(g);
            for (String id : ids) {
                Person p = localDatabase.getPersonByPhone(id);
                g.getMembers().add(p);
            }
        }
        return result;
    }

    /**
     * Posts CURRENT_EVENTS with the confirmed events under way now. The database is asked for a
     * window from two days before to two days after now, 2*24*60*60*1000 = 172,800,000 ms each
     * side, then only events that started before now and end after now are kept. E.g. at 11:00 an
     * event from 10:00 to 12:00 is kept and one starting at 11:30 is not; both comparisons are
     * strict, so an event starting or ending at this exact millisecond is left out.
     */
    public void loadCurrentEvents() {

        new AsyncTask<Void, Void, CallbackEvent>() {

            @Override
            protected CallbackEvent doInBackground(Void... voids) {

                CallbackEvent result;

                CalendarConstants.AttendanceFilter onlyAccepted = CalendarConstants.AttendanceFilter.CONFIRMED;
                CallbackEvent upcoming = new CallbackEvent(CallbackEvent.RequestTypes.CURRENT_EVENTS, CallbackEvent.ResultClass.CURRENT_EVENTS);

                Date afterDate = new Date(new Date().getTime() - 2 * 24 * 60 * 60 * 1000);
                Date currentDate = new Date();
                Date beforeDate = new Date(new Date().getTime() + 2 * 24 * 60 * 60 * 1000);

                ArrayList<EventHome> currentEvents = localDatabase.getEventHomes(onlyAccepted, currentUser, afterDate, beforeDate, "", ServiceMain.this);

                //Extract only events that are in progress
                ArrayList<EventHome> listInProgress = new ArrayList<EventHome>();
                for (EventHome event : currentEvents) {
                    if (currentDate.after(event.getDateEventDate()) && currentDate.before(new Date(event.getEventEndDate())))
                        listInProgress.add(event);
                }

                upcoming.setResult(listInProgress);
                upcoming.setOk(true);

                result = upcoming;


                return result;

            }

            protected void onPostExecute(CallbackEvent callbackEvent) {
                onResult(callbackEvent);
                super.onPostExecute(callbackEvent);
            }

            protected void onResult(CallbackEvent callbackEvent) {
                BusProvider.getBus().post(callbackEvent);
            }


        }.execute();
    }

    public ArrayList<Invite> getInvites() {
        return invites;
    }

    public void setInvites(ArrayList<Invite> invites) {
        this.invites = invites;
    }

    /**
     * Guest list held for the current screen; refreshEvent passes it to saveEvent as the complete
     * invites list.
     */
    public ArrayList<Invite> invites;


    public ArrayList<Invite> getEventInvites(Event event) {
        return localDatabase.getInvitesForEvent(event);
    }

    /**
     * Returns the event's invites whose receiver is among contacts. Two lists are read from the
     * database: one is walked while matching entries are removed from the other, so the list being
     * iterated is not modified.
     */
    public ArrayList<Invite> getEventInvitesFromContacts(Event event) {
        ArrayList<Invite> allInvites = new ArrayList<>();
        allInvites.addAll(localDatabase.getInvitesForEvent(event));
        ArrayList<Invite> invitesToEveryone = localDatabase.getInvitesForEvent(event);
        for (Invite i : allInvites) {
            if (!contacts.contains(Invite.getReceiverPerson(i))) invitesToEveryone.remove(i);
        }
        return invitesToEveryone;
    }

    public Event loadEvent(String uid, CalendarConstants.Scope scope) {
        return localDatabase.getEventByUid(uid, scope, this);
    }

    /**
     * Puts a saved event into the home list at once, before the next reload.
     */
    public void addEvent(Event event) {
        homeList.add(new EventHome(event, this));
    }

    /**
     * Clears the event's unread flags in the EVENT.UNREAD column.
     */
    public void markEventRead(Event event) {
        localDatabase.markEventRead(event.getAppID());
    }



    /**
     * Sends nothing itself: it posts SMS_TO_SEND with the invites that still carry invite text,
     * for a screen to pass to showSmsDialog; with none, nothing is posted.
     */
    public void sendPendingSms() {
        ArrayList<Invite> invites = localDatabase.getPendingInvitesWithText();
        if (invites.size() > 0) {
            CallbackEvent pendingSms = new CallbackEvent(CallbackEvent.RequestTypes.SMS_TO_SEND, CallbackEvent.ResultClass.ARRAYLIST_INVITE);
            pendingSms.setResult(invites);
            pendingSms.setOk(true);
            BusProvider.getBus().post(pendingSms);
        }

    }



    /**
     * smsDialogShowing keeps a second dialog from opening while one is up; every button and the
     * dismiss listener clear it again.
     */
    @TargetApi(17)
    public void showSmsDialog(final Activity context, final ArrayList<Invite> invites) {
        if (!smsDialogShowing) {
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.dialog_sms_title)
                    .setMessage(getString(R.string.dialog_sms_message1) + " " + invites.size() + " " + getString(R.string.dialog_sms_message2))
                    .setPositiveButton(R.string.dialog_sms_send, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            smsDialogShowing = false;
                            String smsTo = "";
                            String smsText = "";
                            // Consecutive invites with the same text are batched into one smsto:
                            // intent with receivers joined by ";" until the receiver string
                            // reaches 120 characters; a new text sends the previous batch and
                            // starts another. E.g. A and B with text X, then C with text Y: one
                            // intent to smsto:A;B with X inside the loop, then one to smsto:C with
                            // Y after it.
                            for (Invite inv : invites) {
                                if ((inv.getInviteText().equals(smsText)) & (smsTo.length() < 120)) {
                                    if (smsTo.length() >= 0) {
                                        smsTo += ";" + inv.getReceiver();
                                    } else {
                                        smsTo = inv.getReceiver();
                                    }
                                } else {
                                    if (!smsText.isEmpty()) {
                                        Intent sms = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse(smsTo));
                                        sms.putExtra("sms_body", smsText);
                                        context.startActivity(sms);
                                    }
                                    smsTo = "smsto:" + inv.getReceiver();
                                    smsText = inv.getInviteText();
                                }
                                // The text is blanked and saved for each invite as it is handled,
                                // so the stored invite no longer carries it.
                                inv.setInviteText("");
                                localDatabase.updateInviteIfChanged(inv);
                            }
                            Intent sms = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse(smsTo));
                            sms.putExtra("sms_body", smsText);
                            context.startActivity(sms);
                        }
                    })
                    .setNeutralButton(R.string.dialog_sms_not_now, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            smsDialogShowing = false;
                        }
                    })
                    .setNegativeButton(R.string.dialog_sms_do_not_send, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            smsDialogShowing = false;
                            Toast.makeText(ServiceMain.this, R.string.toast_non_sms_to_non_getapp_users, Toast.LENGTH_SHORT).show();
                            // Declining blanks the stored text of every invite, the same end state
                            // the send button leaves.
                            for (Invite inv : invites) {
                                inv.setInviteText("");
                                localDatabase.updateInviteIfChanged(inv);
                            }
                        }
                    })
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            smsDialogShowing = false;
                        }
                    })
                    .create();
            dialog.show();
            // Set only if show() actually displayed the dialog.
            if (dialog.isShowing()) smsDialogShowing = true;
        }

    }


    /**
     * Makes the network call on the calling thread. A successful result is cached in prefs under
     * validate_phones_db; on failure the last cached list is returned, or an empty list when none
     * was stored.
     */
    public ArrayList<ResponseApiValidatePhonesDB> getValidatedPhones() {


        CallbackEvent contactsMatchesEv = APIHttp.ApiValidatePhoneDB(getBaseContext(), currentUser, authToken);

        //if failed, read the last stored result from the preferences
        ArrayList<ResponseApiValidatePhonesDB> contactsMatches;

        if (contactsMatchesEv.isOk()) {
            contactsMatches = (ArrayList<ResponseApiValidatePhonesDB>) contactsMatchesEv.getResult();
            prefsEditor.putString("validate_phones_db", new Gson().toJson(contactsMatches));
            prefsEditor.apply();

        } else {
            contactsMatches = (ArrayList<ResponseApiValidatePhonesDB>) new Gson().fromJson(prefs.getString("validate_phones_db", ""), new TypeToken<ArrayList<ResponseApiValidatePhonesDB>>() {
            }.getType());
            if (contactsMatches == null) contactsMatches = new ArrayList<>();
        }
        return contactsMatches;
    }

    /**
     * Lists device calendars with at least read access (CalendarContract's CAL_ACCESS_READ is
     * 200), ordered by id, each paired with whether the settings already select it. A calendar
     * counts as writeable only at contributor access or higher (500) and when its event query
     * exposes a description column; a calendar with no events at that level counts as writeable.
     */
    public ArrayList<Pair<AppCalendar, Boolean>> loadCalendars() {


        ArrayList<Pair<AppCalendar, Boolean>> returnList = new ArrayList<Pair<AppCalendar, Boolean>>();
        Cursor calCursor = getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, null, CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " >= 200", null, CalendarContract.Calendars._ID + " ASC");
        if (calCursor.moveToFirst()) {
            do {
                AppCalendar calendari = new AppCalendar(calCursor.getInt(calCursor.getColumnIndex(CalendarContract.Calendars._ID)), calCursor.getString(calCursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME)));
                Log.i("ServiceMain", new Gson().toJson(calendari));
                calendari.setAccountName(calCursor.getString(calCursor.getColumnIndex("ACCOUNT_NAME")));
                calendari.setAccountType(calCursor.getString(calCursor.getColumnIndex("ACCOUNT_TYPE")));
                calendari.setColor(calCursor.getString(calCursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_COLOR)));
                // Selection is matched with AppCalendar equality against settings.getCalendars();
                // a null settings or list means not selected.
                boolean visible = (settings != null && settings.getCalendars() != null && settings.getCalendars().indexOf(calendari) >= 0);
                if (calCursor.getInt(calCursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL)) >= 500) {

                    Cursor eventCursor = getContentResolver().query(Uri.parse("content://com.android.calendar/events"), null, "CALENDAR_ID=" + calendari.getId(), null, null);
                    boolean isWriteable = true;
                    if (eventCursor != null && eventCursor.getCount() > 0) {
                        eventCursor.moveToFirst();
                        if (eventCursor.getColumnIndex(CalendarContract.Events.DESCRIPTION) >= 0) {
                            isWriteable = true;
                        } else {
                            isWriteable = false;
                        }
                    }
                    if (eventCursor != null) eventCursor.close();

                    if (isWriteable)
                        calendari.setWriteable(true);
                    else
                        calendari.setWriteable(false);
                } else {
                    calendari.setWriteable(false);
                }
                Log.i("Calendars", new Gson().toJson(calendari));
                returnList.add(new Pair<AppCalendar, Boolean>(calendari, visible));
            }
            while (calCursor.moveToNext());
        }
        calCursor.close();
        return returnList;
    }

    /**
     * The set of events exported to the device calendar and reconciled with it by
     * syncExternalCalendar.
     */
    public Set<Event> getLocalEvents() {
        return localDatabase.getEventsToSync(getBaseContext());
    }

    public int getExportCalendarId() {
        // Stored in its own EXPORT_CALENDAR prefs file rather than the default prefs that logout
        // clears; -1 means no export calendar is set.
        return getSharedPreferences("EXPORT_CALENDAR", MODE_PRIVATE).getInt("EXPORT_CALENDAR_ID", -1);
    }

    /**
     * Switches the export target: tagged entries are removed from the old calendar, the new one is
     * cleared of tagged entries and refilled from getLocalEvents, then the id is stored. A value
     * of 0 or less turns export off after the old entries are removed. The lock is on this
     * instance, the same one the other calendar methods take.
     */
    public synchronized void setExportCalendar(int calendarId) {
        int existingCalendarId = getSharedPreferences("EXPORT_CALENDAR", MODE_PRIVATE).getInt("EXPORT_CALENDAR_ID", -1);

        if (existingCalendarId > 0) {
            Log.i("ServiceMain", "Deleting old external calendar entries");
            deleteExportedCalendarEntries(existingCalendarId);
        }

        if (calendarId > 0) {
            Log.i("ServiceMain", "Saving new external calendar entries");
            // Clearing first avoids duplicate entries when the same calendar is chosen again.
            deleteExportedCalendarEntries(calendarId);
            exportAllEvents(calendarId);
        }


        SharedPreferences.Editor ed = getSharedPreferences("EXPORT_CALENDAR", MODE_PRIVATE).edit();
        ed.putInt("EXPORT_CALENDAR_ID", calendarId);
        ed.apply();
    }

    /**
     * Deletes only entries whose description starts with the "[FenbeVanEvent" tag, so the user's
     * own entries in the same calendar stay.
     */
    public void deleteExportedCalendarEntries(int calendarId) {
        synchronized (this) {
            Cursor calendarCursor = getContentResolver().query(Uri.parse("content://com.android.calendar/events"), null, "CALENDAR_ID=" + calendarId, null, null);
            if (calendarCursor != null && calendarCursor.getCount() > 0) {
                calendarCursor.moveToFirst();
                do {
                    // Repeats the calendar filter the query already applied.
                    if (calendarCursor.getInt(calendarCursor.getColumnIndex("CALENDAR_ID")) == calendarId) {
                        if (calendarCursor.getString(calendarCursor.getColumnIndex(CalendarContract.Events.DESCRIPTION)) != null && calendarCursor.getString(calendarCursor.getColumnIndex(CalendarContract.Events.DESCRIPTION)).startsWith("[FenbeVanEvent")) {
                            long eventId = calendarCursor.getLong(calendarCursor.getColumnIndex("_ID"));
                            String customPackage = calendarCursor.getString(calendarCursor.getColumnIndex(CalendarContract.Events.CUSTOM_APP_PACKAGE));
                            String title = calendarCursor.getString(calendarCursor.getColumnIndex("TITLE"));

                            Uri deleteUri = ContentUris.withAppendedId(Uri.parse("content://com.android.calendar/events"), eventId);
                            getContentResolver().delete(deleteUri, null, null);

                        }
                    }
                } while (calendarCursor.moveToNext());
            }
            if (calendarCursor != null) calendarCursor.close();
        }

    }

    /**
     * Inserts every event from getLocalEvents without checking what the calendar already holds;
     * setExportCalendar clears tagged entries before calling it.
     */
    public void exportAllEvents(int calendarId) {
        synchronized (this) {
            Set<Event> eventi = getLocalEvents();
            for (Event e : eventi) {
                insertCalendarEvent(e, calendarId);
                Log.i("ServiceMain", "Exported event -> " + new Gson().toJson(e));
            }
        }

    }


    /**
     * Reconciles the export calendar with the local events under the instance lock. Each tagged
     * entry is matched to a local event by the app id in its description: no match deletes the
     * entry, a differing match is rewritten through updateCalendarEvent, an equal one is left.
     * Local events whose app id was not seen in any tagged entry are then inserted. Nothing
     * happens while no export calendar is set.
     */
    public void syncExternalCalendar() {
        synchronized (this) {
            int calendarId = getSharedPreferences("EXPORT_CALENDAR", MODE_PRIVATE).getInt("EXPORT_CALENDAR_ID", -1);
            Log.i("SYNC", "Sync /external_calendar -> SYNC EXTERNAL CALENDAR START");
            Log.i("Service", "Calendar Id = " + calendarId);
            if (calendarId > 0) {
                //process external cursor if needed
                List<String> uids = new ArrayList<String>();
                Cursor calendarCursor = getContentResolver().query(Uri.parse("content://com.android.calendar/events"), null, "calendar_id=" + calendarId, null, null);
                if (calendarCursor != null && calendarCursor.getCount() > 0) {
                    calendarCursor.moveToFirst();
                    do {

                        if (calendarCursor.getInt(calendarCursor.getColumnIndex(CalendarContract.Events.CALENDAR_ID)) == calendarId) {

                            if (calendarCursor.getString(calendarCursor.getColumnIndex(CalendarContract.Events.DESCRIPTION)) != null && calendarCursor.getString(calendarCursor.getColumnIndex(CalendarContract.Events.DESCRIPTION)).startsWith("[FenbeVanEvent")) {
                                // The app id is read back from the description tag. For
                                // "[FenbeVanEvent 7f3a] Dinner", splitting on "]" gives
                                // "[FenbeVanEvent 7f3a", and splitting that on whitespace gives
                                // index 1, "7f3a". An app id containing whitespace or "]" would
                                // come back cut short.
                                String eventId = calendarCursor.getString(calendarCursor.getColumnIndex(CalendarContract.Events.DESCRIPTION)).split("]")[0].split("\\s")[1];
                                // Only events the database returns as syncable count, so an entry
                                // whose event is missing or not syncable is deleted below.
                                Event internalEvent = localDatabase.getSyncableEventByLocalUid(eventId, getBaseContext());
                                Log.i("Service", "Read event from external calendar that maps to: " + new Gson().toJson(internalEvent));
                                uids.add(eventId);


                                if (internalEvent == null) {
                                    //to be deleted
                                    Log.i("Service", "Internal event is null so I delete from external");
                                    long idx = calendarCursor.getLong(calendarCursor.getColumnIndex(CalendarContract.Events._ID));
                                    Uri deleteUri = ContentUris.withAppendedId(Uri.parse("content://com.android.calendar/events"), idx);
                                    getContentResolver().delete(deleteUri, null, null);
                                } else {
                                    //test differences, update if there are any
                                    if (!internalEvent.isTheSameEventFromCalendarCursor(calendarCursor)) {
                                        Log.i("Service", "Internal event is NOT null sand is NOT equal to external, I update");
                                        long calendarEventId = calendarCursor.getLong(calendarCursor.getColumnIndex(CalendarContract.Events._ID));
                                        updateCalendarEvent(calendarEventId, calendarId, internalEvent);
                                    } else {
                                        Log.i("Service", "Internal event is NOT null and is equal to the external, nothing is done");
                                    }
                                }
                            }

                        }
                    } while (calendarCursor.moveToNext());
                }
                if (calendarCursor != null) calendarCursor.close();


                //process local items if needed
                Set<Event> localItems = getLocalEvents();


                for (Event local : localItems) {

                    // Matched against the app ids gathered from tagged entries above; an event
                    // with no tagged entry gets a new one.
                    if (!uids.contains(local.getAppID())) {
                        Log.i("Service", "Event " + new Gson().toJson(local) + " is not present in external calendar so I put it there");
                        insertCalendarEvent(local, calendarId);
                    }

                }
            }

            Log.i("SYNC", "Sync /external_calendar -> SYNC EXTERNAL CALENDAR END");
        }

    }

    /**
     * Overwrites the mapped fields of an existing calendar entry from the local event and returns
     * the number of rows updated; the description is rebuilt with the tag prefix so the entry
     * stays matchable.
     */
    private int updateCalendarEvent(long id, int calendarId, Event internalEvent) {

        ContentValues eventContentValues = new ContentValues();
        eventContentValues.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        eventContentValues.put(CalendarContract.Events.DTSTART, internalEvent.getEventDate());
        eventContentValues.put(CalendarContract.Events.DTEND, internalEvent.getEventEndDate());
        eventContentValues.put(CalendarContract.Events.EVENT_TIMEZONE, internalEvent.getTimezone());
        eventContentValues.put(CalendarContract.Events.TITLE, internalEvent.getTitle());
        String ev_descr = "[FenbeVanEvent " + internalEvent.getAppID() + "] ";
        ev_descr += internalEvent.getSummary();
        eventContentValues.put(CalendarContract.Events.DESCRIPTION, ev_descr);
        if (internalEvent.isAllDay()) eventContentValues.put(CalendarContract.Events.ALL_DAY, true);
        eventContentValues.put(CalendarContract.Events.CUSTOM_APP_PACKAGE, "com.fenbevan.getapp");
        eventContentValues.put(CalendarContract.Events.CUSTOM_APP_URI, "fenbevan://event/" + internalEvent.getAppID());

        Uri updateUri = null;
        updateUri = ContentUris.withAppendedId(Uri.parse("content://com.android.calendar/events"), id);
        return getContentResolver().update(updateUri, eventContentValues, null, null);
    }


    /**
     * Adds one new entry to the given calendar with the same fields updateCalendarEvent writes; no
     * duplicate check is made, so callers either check first or clear the calendar.
     */
    public synchronized void insertCalendarEvent(Event event, int calendarId) {

        ContentResolver cr = getBaseContext().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        values.put(CalendarContract.Events.DTSTART, event.getEventDate());
        values.put(CalendarContract.Events.DTEND, event.getEventEndDate());
        values.put(CalendarContract.Events.EVENT_TIMEZONE, event.getTimezone());
        values.put(CalendarContract.Events.TITLE, event.getTitle());

        // Same "[FenbeVanEvent <appID>] " prefix as updateCalendarEvent. The export sync finds
        // and maps its own entries only through this prefix.
        String ev_descr = "[FenbeVanEvent " + event.getAppID() + "] ";


        ev_descr += event.getSummary();
        values.put(CalendarContract.Events.DESCRIPTION, ev_descr);
        if (event.isAllDay()) values.put(CalendarContract.Events.ALL_DAY, true);
        values.put(CalendarContract.Events.CUSTOM_APP_PACKAGE, "com.fenbevan.getapp");
        values.put(CalendarContract.Events.CUSTOM_APP_URI, "fenbevan://event/" + event.getAppID());
        cr.insert(CalendarContract.Events.CONTENT_URI, values);

    }


    /**
     * Only stores the chat, marked SENDING, inserting it when it has no app id and updating it
     * otherwise; startChatSender is what sends SENDING chats. The task's null result is not
     * posted.
     */
    public void sendChat(final Chat chat) {

        new AsyncTask<Void, Void, CallbackEvent>() {

            @Override
            protected CallbackEvent doInBackground(Void... voids) {
                CallbackEvent result = null;
                chat.setChatStatus(CalendarConstants.SendStatus.SENDING);
                if (chat.getAppID() == null || chat.getAppID().isEmpty()) {
                    localDatabase.insertChat(chat);
                } else {
                    localDatabase.updateChat(chat);
                }
                return result;
            }


        }.execute();
    }

    public void deleteChat(Chat chat) {
        localDatabase.deleteChat(chat);
    }

    /**
     * Sends the event's unsent chats, those SENDING or FAILED, on a new thread in the order
     * getChats returns them. Chats without an attachment go through ApiChatCreate and those with
     * one through ApiChatSendFile. A sent chat is replaced by the server's copy and stored as
     * CONFIRMED; the first failure marks the chat FAILED, flags the event for sync and stops the
     * loop, so later chats wait for the next run.
     */
    public void startChatSender(final Event event) {
        if (chatSenderThread == null || !chatSenderThread.isAlive()) {
            chatSenderThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    CallbackEvent lastChatEvent = null;
                    ArrayList<Chat> chats = getChats(event);
                    for (Chat chat : chats) {
                        if (chat.getChatStatus() == CalendarConstants.SendStatus.SENDING || chat.getChatStatus() == CalendarConstants.SendStatus.FAILED) {
                            if (!chat.hasAttachment()) {
                                lastChatEvent = APIHttp.ApiChatCreate(getBaseContext(), currentUser, authToken, chat);
                            } else {
                                lastChatEvent = APIHttp.ApiChatSendFile(getBaseContext(), chat);
                            }
                            // A result without a result class counts as a failure, like one that
                            // is not ok.
                            if (lastChatEvent.getResultClass() != null && lastChatEvent.isOk()) {
                                chat = (Chat) lastChatEvent.getResult();
                                chat.setChatStatus(CalendarConstants.SendStatus.CONFIRMED);
                                localDatabase.updateChat(chat);
                            } else {
                                chat.setChatStatus(CalendarConstants.SendStatus.FAILED);
                                localDatabase.updateChat(chat);
                                event.setToBeSynced(true);
                                localDatabase.updateEventByAppId(event, ServiceMain.this);
                                break;
                            }
                        }
                    }
                    // Only the last attempt's result is posted, and only when an attempt was made;
                    // it goes through mainHandler so subscribers get it on the main thread.
                    if (lastChatEvent != null) {
                        final CallbackEvent chatEvent = lastChatEvent;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                BusProvider.getBus().post(chatEvent);
                            }
                        });
                    }
                }
            });
            chatSenderThread.start();
        }
    }

    public void stopChatSender() {
        if (chatSenderThread != null) {
            try {
                chatSenderThread.interrupt();
                chatSenderThread.stop();
                chatSenderThread = null;
            } catch (Exception ex) {
                //silent
            }
        }
    }

    public ArrayList<Chat> getChats(Event event) {
        return localDatabase.getChatsForEvent(event);
    }

    /**
     * Builds a gallery list: first a placeholder chat carrying the event cover URL, typed
     * image/png, then each chat whose attachment type mentions png, image, audio or video, case
     * ignored, and has a non-empty URL. The list is never empty, even for an event with no chats.
     */
    public ArrayList<Chat> getChatsWithMedia(Event event) {
        ArrayList<Chat> chats = localDatabase.getChatsForEvent(event);
        ArrayList<Chat> mediaChats = new ArrayList<Chat>();
        //add the event image at the beginning
        Chat eventImage = new Chat();
        eventImage.setAttachmentUrl(event.getCoverUrl());
        eventImage.setAttachmentMimeType("image/png");
        mediaChats.add(eventImage);
        for (Chat cc : chats) {
            if (cc.getAttachmentMimeType() != null && (cc.getAttachmentMimeType().toLowerCase().contains("png") || cc.getAttachmentMimeType().toLowerCase().contains("image") || cc.getAttachmentMimeType().toLowerCase().contains("audio") || cc.getAttachmentMimeType().toLowerCase().contains("video")) && cc.getAttachmentUrl() != null && !cc.getAttachmentUrl().isEmpty())
                mediaChats.add(cc);
        }
        return mediaChats;
    }

    /**
     * Documents are chats whose attachment type starts with application or text, case ignored, and
     * that have a non-empty URL.
     */
    public ArrayList<Chat> getChatsWithDocuments(Event event) {
        ArrayList<Chat> chats = localDatabase.getChatsForEvent(event);
        ArrayList<Chat> docChats = new ArrayList<Chat>();
        for (Chat cc : chats) {
            if (cc.getAttachmentMimeType() != null && (cc.getAttachmentMimeType().toLowerCase().startsWith("application") || cc.getAttachmentMimeType().toLowerCase().startsWith("text")) && cc.getAttachmentUrl() != null && !cc.getAttachmentUrl().isEmpty())
                docChats.add(cc);
        }
        return docChats;
    }


    /**
     * Fetches chats newer than the last received number and stores each as RECEIVED, inserting
     * unknown ones and updating known ones. For a null event or one with no server id an empty
     * result is returned without a request. Any arriving chat resets the polling delay to 3000 ms,
     * and the result is always posted as CHAT_SYNC.
     */
    public void syncChats(final Event event) {

        new AsyncTask<Void, Void, CallbackEvent>() {

            @Override
            protected CallbackEvent doInBackground(Void... voids) {

                final int lastChatNr = localDatabase.getLastReceivedChatNr(event);
                CallbackEvent result = new CallbackEvent();
                if (event == null || event.getId() == null) {
                    return result;
                } else {
                    result = APIHttp.ApiChatSync(getBaseContext(), currentUser, authToken, event, lastChatNr);
                    if (result.getResultClass() != null && result.isOk()) {
                        ResponseChatSync chatSync = (ResponseChatSync) result.getResult();
                        for (Chat c : chatSync.getChats()) {
                            syncDelayMs = 3000;
                            c.setChatStatus(CalendarConstants.SendStatus.RECEIVED);
                            if (localDatabase.getChat(c) == null) {
                                localDatabase.insertChat(c);
                            } else {
                                localDatabase.updateChat(c);
                            }
                        }
                    }
                }
                return result;
            }

            protected void onPostExecute(CallbackEvent callbackEvent) {
                onResult(callbackEvent);
                super.onPostExecute(callbackEvent);
            }

            protected void onResult(CallbackEvent callbackEvent) {
                System.currentTimeMillis();
                callbackEvent.setRequestType(CallbackEvent.RequestTypes.CHAT_SYNC);
                callbackEvent.setResultClass(CallbackEvent.ResultClass.RESPONSE_CHAT_SYNC);
                BusProvider.getBus().post(callbackEvent);
            }


        }.execute();
    }


    /**
     * Starts or continues a polling chain: each round starts the sender, runs syncChats, sleeps
     * syncDelayMs and then grows the delay. Rounds run on the thread pool executor, so the sleep
     * does not hold up the serial queue that execute() uses for the other tasks.
     */
    public void startChatPolling(final Event event) {

        chatSyncActive = true;
        if (syncScheduled == true) {
            return;
        }
        final int generation = chatPollingGeneration;


        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                syncScheduled = true;
                startChatSender(event);
                syncChats(event);
                try {
                    Thread.sleep(syncDelayMs);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // back off slowly, up to one minute
                syncDelayMs *= 1.03;
                // The multiplication above truncates back to int: 3000 becomes 3090, then 3182,
                // then 3277; roughly a hundred rounds reach this 60000 ms cap.
                if (syncDelayMs > 60000) syncDelayMs = 60000;
                return null;
            }

            protected void onPostExecute(Void aVoid) {
                // The loop ends once stopChatPolling runs. A round already sleeping still
                // finishes its sleep, then ends, even if polling was started again meanwhile.
                if (chatSyncActive && generation == chatPollingGeneration) {
                    // Cleared before the next call so its early-return check lets the new round
                    // through.
                    syncScheduled = false;
                    if (chatSyncActive) startChatPolling(event);
                }
                super.onPostExecute(aVoid);
            }


        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Ends the current chain: the generation bump stops any running round from rescheduling, and
     * the delay goes back to 3000 ms for the next start.
     */
    public void stopChatPolling() {
        chatSyncActive = false;
        syncScheduled = false;
        chatPollingGeneration++;
        syncDelayMs = 3000;
    }


    public boolean isEventStored(String uid) {
        return localDatabase.eventHasChat(uid, getBaseContext());
    }

    /**
     * Reloads the in-progress events, sleeps for refreshDelayMs on the thread pool, and starts
     * again while eventRefreshing stays set; each reload posts its own CURRENT_EVENTS result.
     */
    public void startEventRefresh() {
        eventRefreshing = true;
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                loadCurrentEvents();
                try {
                    Thread.sleep(refreshDelayMs);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                return null;
            }

            protected void onPostExecute(Void aVoid) {
                if (eventRefreshing && eventRefreshing) startEventRefresh();
                super.onPostExecute(aVoid);
            }


        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * A round already sleeping finishes its sleep and then does not start another.
     */
    public void stopEventRefresh() {
        eventRefreshing = false;
        refreshDelayMs = 60000;
    }

    /**
     * Makes the request on the calling thread and returns its CallbackEvent directly, without
     * posting to the bus.
     */
    public CallbackEvent getIubendaPolicy(String identifier) {

        return APIHttp.ApiIubenda(this, identifier);

    }

    public String getRegistrationPin() {
        return registrationPin;
    }

    public void setRegistrationPin(String registrationPin) {
        this.registrationPin = registrationPin;
    }


    public Person getCurrentUser() {
        return currentUser;
    }


    public Boolean isUserConfirmed() {
        return userConfirmed;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public Group getSelectedGroup() {
        return selectedGroup;
    }

    public void setSelectedGroup(Group selectedGroup) {
        this.selectedGroup = selectedGroup;
    }


    public ArrayList<Person> getBlockedUsers() {
        return blockedUsers;
    }

    public Settings getSettings() {
        return settings;
    }


    public ArrayList<Person> getContacts() {
        return contacts;
    }

    public Gallery getGallery() {
        return gallery;
    }

    /**
     * Persisted to prefs as JSON, so it is restored on the next first start.
     */
    public void setGallery(Gallery gallery) {
        this.gallery = gallery;
        prefsEditor.putString("gallery", new Gson().toJson(this.gallery));
        prefsEditor.apply();
    }


    public HomeList getHomeList() {
        return homeList;
    }


    /**
     * Builds, stores and queues an outgoing chat for the event, then starts the sender; with a
     * null event it returns an empty Chat and stores nothing. The inputs are copied first, so
     * later changes by the caller, such as recycling the bitmap, do not reach the stored chat.
     */
    public Chat createChatMessage(Event event, Uri fileToUpload, String mimeType, String text, Bitmap attachedImage, String attachedImageName) {

        Chat chat = new Chat();

        Uri fileToUploadClone = fileToUpload == null ? null : Uri.parse(fileToUpload.toString());
        String mimeTypeClone = mimeType == null ? null : new String(mimeType);
        String textClone = text == null ? null : new String(text);
        Bitmap imageClone = attachedImage == null ? null : attachedImage.copy(attachedImage.getConfig(), attachedImage.isMutable());
        String attachedNameClone = attachedImageName == null ? null : new String(attachedImageName);

        if (event != null) {
            Chat c = new Chat();
            c.setAppID(UUID.randomUUID().toString());

            // For a file, the whole upload request is written now to a cache file named after the
            // chat's app id.
            if (fileToUploadClone != null) {
                Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                String string = gson.toJson(c);


                JsonObject obj = new JsonParser().parse(string).getAsJsonObject();

                obj.addProperty("phone", currentUser.getPhone());
                obj.addProperty("token", authToken);
                obj.addProperty("event_id", event.getId());
                obj.addProperty("appID", c.getAppID());
                obj.addProperty("attachmentMimeType", mimeTypeClone);
                obj.addProperty("attachmentFilename", attachedNameClone);
                obj.addProperty("attachmentData", "SegnalibroSegnalibroSegnalibro");


                // the request JSON is split around the placeholder so the file data can be written in between
                RequestToHTTP rt = new RequestToHTTP("YOUR_API_KEY", obj);
                String result = new Gson().toJson(rt);
                String part1 = result.substring(0, result.indexOf("SegnalibroSegnalibroSegnalibro"));
                int end = part1.length();
                // The marker is 30 characters long, so end + 30 skips it: part1 ends with the
                // opening quote of the attachmentData value and part2 begins with its closing
                // quote, leaving the file data inside a JSON string.
                String part2 = result.substring(end + 30);


                //copy content in temp file
                AppUtils.writeUriToBase64File(this, fileToUploadClone, new File(getCacheDir(), c.getAppID()), part1, part2);

            }
            c.setChatStatus(CalendarConstants.SendStatus.SENDING);
            c.setType(0);
            Date d = new Date();
            // Stored in seconds, e.g. 1,700,000,000,000 ms becomes 1,700,000,000.
            c.setDate(d.getTime() / 1000);
            c.setEvent_id(event.getId());
            c.setUser_name(getCurrentUser().getFullName());
            c.setUser(getCurrentUser().getPhone());
            c.setUser_avatarUrl(getCurrentUser().getAvatarUrl());

            if (attachedNameClone != null) {
                c.setAttachmentFilename(attachedNameClone);
            }
            if (mimeTypeClone != null) {
                c.setAttachmentMimeType(mimeTypeClone);
            }

            if (textClone != null) {
                c.setText(textClone);
            }

            if (imageClone != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality of 100 has no effect; the attachment type is
                // then set to image/png, overriding any mimeType given.
                imageClone.compress(Bitmap.CompressFormat.PNG, 100, stream);
                c.setAttachmentData(stream.toByteArray());
                c.setAttachmentMimeType("image/png");
            }

            localDatabase.insertChat(c);
            startChatSender(event);
            chat = c;

        }
        return chat;
    }

    /**
     * Downloads a chat attachment into the FenbeVan/Temp folder of external storage and posts
     * DOWNLOADED_FILE with the File. The chat's own filename is used when it resolves inside that
     * folder; otherwise the name is share_ plus the chat id plus the URL's extension with slashes
     * removed, e.g. id 42 and a URL ending in photo.jpg give share_42.jpg. A file already present
     * is reused without downloading, and a failed download deletes what was written.
     */
    public void downloadAttachment(final Chat chat) {


        FileUtils.createAppDirectories();

        File tempDir = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "FenbeVan/Temp/");
        File localFile = null;
        if (chat.getAttachmentFilename() != null) {
            localFile = new File(tempDir, chat.getAttachmentFilename());
        }
        // A filename such as ../x resolves outside tempDir, so the fallback name is used instead.
        if (localFile == null || !isInsideFolder(tempDir, localFile)) {
            localFile = new File(tempDir, "share_" + chat.getId() + (chat.getAttachmentUrl().substring(chat.getAttachmentUrl().lastIndexOf(".")).replaceAll("/","")));
        }

        final File file = localFile;

        new AsyncTask<Void, Void, CallbackEvent>() {

            @Override
            protected CallbackEvent doInBackground(Void... voids) {
                CallbackEvent result = new CallbackEvent(CallbackEvent.RequestTypes.DOWNLOADED_FILE, CallbackEvent.ResultClass.FILE);


                boolean success;
                if (!file.exists()) {
                    success = AppUtils.downloadToFile(chat.getAttachmentUrl(), file);
                } else {
                    success = true;
                }

                if (success) {
                    result.setOk(true);
                    result.setResult(file);
                } else {
                    file.delete();
                    result.setOk(false);
                }


                return result;
            }


            protected void onPostExecute(CallbackEvent callbackEvent) {
                onResult(callbackEvent);
                super.onPostExecute(callbackEvent);
            }

            protected void onResult(CallbackEvent callbackEvent) {

                BusProvider.getBus().post(callbackEvent);
            }


        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Compares canonical paths, which resolve .. and symbolic links; the separator appended to the
     * folder path keeps a sibling such as Temp2 from matching Temp. Any IOException counts as
     * outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String folderPath = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(folderPath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Does nothing until a confirmed user with a phone exists. The first request starts SyncHelper
     * and sets triggerPending; while it is set, later requests only remember the level with the
     * larger enum ordinal, so a weaker request never replaces a stronger queued one.
     */
    public void requestSync(CalendarConstants.ReminderLevel level) {
        if (userConfirmed && (currentUser != null) && (currentUser.getPhone() != null)) {
            if (!triggerPending) {
                triggerPending = true;
                SyncHelper.startSync(this, level);
            } else {
                if ((pendingTrigger == null) || (pendingTrigger.ordinal() < level.ordinal())) {
                    pendingTrigger = level;
                }
            }
        }
    }

    /**
     * Set when a sync is started; while true, requestSync queues the level instead of starting
     * another sync.
     */
    protected boolean triggerPending;
    /**
     * Strongest level requested while a sync was pending, or null when none is queued.
     */
    protected CalendarConstants.ReminderLevel pendingTrigger;

    /**
     * Drops the level queued while a sync runs, so no further sync starts until the next
     * requestSync.
     */
    public void pauseSync() {
        pendingTrigger = null;
    }


    /**
     * Turns each queued push bundle into a system notification that opens HomeTimeline, then
     * empties the queue. The event_id string is parsed as the notification id, so a newer push for
     * the same event replaces the older one and cancelNotification can remove it by the same
     * number; a non-numeric id throws NumberFormatException.
     */
    public void showNotifications() {
        synchronized (this) {

            for (Bundle b : pendingNotifications) {

                notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationBuilder = new NotificationCompat.Builder(this);

                notificationBuilder.setContentTitle(b.getString("notify_title"));
                notificationBuilder.setContentText(b.getString("notify_body"));
                notificationBuilder.setWhen(System.currentTimeMillis());
                notificationBuilder.setSmallIcon(R.drawable.logo);

                Intent notificationIntent = new Intent(this, HomeTimeline.class);
                // A unique action makes each Intent distinct for PendingIntent matching, so
                // FLAG_CANCEL_CURRENT with request code 0 does not cancel the PendingIntent of a
                // notification already shown.
                notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
                String eventId = b.getString("event_id");
                //unless the event was deleted, put is_chat and, for anything but invites, the event id in the intent extras
                if (Integer.parseInt(b.getString("reason")) != CalendarConstants.NotificationType.EVENT_DELETE.ordinal()) {
                    if (Integer.parseInt(b.getString("reason")) != CalendarConstants.NotificationType.INVITE.ordinal()) {
                        notificationIntent.putExtra("event_id", eventId);
                    }
                    if (Integer.parseInt(b.getString("reason")) == CalendarConstants.NotificationType.EVENT_CHAT.ordinal()) {
                        notificationIntent.putExtra("is_chat", true);
                    } else {
                        notificationIntent.putExtra("is_chat", false);
                    }
                }

                PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
                notificationBuilder.setContentIntent(contentIntent);
                notificationBuilder.setDefaults(android.app.Notification.DEFAULT_VIBRATE | android.app.Notification.DEFAULT_LIGHTS);
                notificationBuilder.setAutoCancel(true);

                int notificationId = Integer.parseInt(eventId);

                notificationManager.notify(notificationId, notificationBuilder.build());

                AppUtils.addNotificationEntry(this, eventId);
            }
            pendingNotifications.clear();
        }
    }

    /**
     * Uses the same parsed event id as showNotifications; any failure, such as a non-numeric id,
     * is ignored.
     */
    public void cancelNotification(EventHome eventHome2) {
        try {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(Integer.parseInt(eventHome2.getId()));
        } catch (Exception ex) {
        }
    }


    /**
     * Called through the bus registration made on the first start; a network broadcast asks for a
     * complete sync, and every other request type is ignored.
     */
    @Subscribe
    public void responseFromService(CallbackEvent callbackEvent) {

        switch (callbackEvent.getRequestType()) {
            case BROADCAST_NETWORK_RECEIVED:
                requestSync(CalendarConstants.ReminderLevel.COMPLETE);
                break;
        }
    }


    /**
     * Lets an activity bound in the same process call getService and use this service directly.
     */
    public class ServiceBinder extends Binder {

        /**
         * Instantiates a new service binder.
         */
        public ServiceBinder() {
            super();
        }

        /**
         * Gets the service.
         *
         * @return the service
         */
        public ServiceMain getService() {
            return ServiceMain.this;
        }
    }

    /**
     * Re-saves an existing event with the invites held by setInvites as its full guest list, so
     * invite changes are merged and a sync follows if any changed.
     */
    public void refreshEvent(EventHome home) {
        saveEvent(home, false, null, getInvites());
    }

}
