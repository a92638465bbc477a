/*
 * Carries the outcome of one request: which request type it answers, a tag for the kind of result,
 * a success flag, an error code, the parsed result and the raw response body. readResponse reads
 * an OkHttp response body and parses it with Gson as a ResponseFromHTTP envelope. It copies the
 * envelope's ok flag and error, then parses the envelope's payload into the type the caller
 * passes. The request and result tags must be set first, through the two-argument constructor or
 * the setters, and readResponse leaves them as they were.
 */
package com.fenbevan.getapp.models;

import android.util.Log;

import com.google.gson.Gson;
import com.squareup.okhttp.ResponseBody;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class CallbackEvent {

    /**
     * Names the request or notification an event answers; this class only stores and returns it.
     */
    public enum RequestTypes {
        IUBENDA_REQUEST,
        VALIDATE_PHONE_DB,
        USER_REGISTRATION_REQUEST,
        USER_SMS_REQUEST,
        USER_REGISTRATION_CONFIRM,
        USER_DELETION_REQUEST,
        USER_DELETION_CONFIRM,
        REPLY_TO_INVITE,
        SEND_INVITES,
        USER_GET,
        PROFILE_UPDATE,
        PROFILE_AVATAR_UPDATE,
        SETTINGS_GET,
        SETTINGS_SET,
        BLACKLIST_READ,
        USER_SET_BLOCKED,

        //Group
        GROUP_INSERT,
        GROUP_UPDATE,
        GROUP_DELETE,
        GROUP_READ_LIST,

        //GroupMember
        GROUP_MEMBER_INSERT,
        GROUP_MEMBER_DELETE,
        GROUP_MEMBER_READ_LIST,

        //Home
        HOMELIST_RELOADED,

        //Event Upserted
        EVENT_UPSERTED,
        EVENT_DELETED,

        // Events
        EVENTS_CONFIRMED,
        EVENTS_TO_BE_CONFIRMED,
        EVENTS_NOT_DECLINED,
        EVENTS_DECLINED,
        EVENTS_ALL,
        CURSOR_EVENTS,
        CURRENT_EVENTS,

        // Invites
        INVITES_READ,
        NEXT_EVENT,
        READ_DAY_EVENTS,

        FRONTEND_GETAPP_GALLERY,
        FRONTEND_PHONE_GALLERY,
        FRONTEND_MYEVENT_GALLERY,
        FRONTEND_MAP_GETAPP_PIN,
        FRONTEND_MAP_MYEVENT_PIN,
        FRONTEND_USER_IMAGE,
        FRONTEND_INVITATION_STATUS_CHANGE,

        SYNC_COMPLETED,
        // Chat
        CHAT_SENT_MESSAGE,
        CHAT_SYNC,
        NOTIFICATION_RECEIVED,
        NOTIFICATION_SYNCED,

        FRONTEND_UPDATE_HOME,
        SMS_TO_SEND,
        BROADCAST_NETWORK_RECEIVED,
        FRONTEND_VIDEO,
        DOWNLOADED_FILE
    }

    /**
     * Tag for the kind of object held in result; nothing in this class checks that the tag matches
     * the object actually stored.
     */
    public enum ResultClass
    {
        BOOLEAN,
        FILE,
        STRING,
        EVENT,
        PAIR_EVENT_INVITE,
        INVITE,
        PERSON,
        PERSON_LIST,
        SETTINGS,
        RESPONSE_API_EVENT_INVITES,
        RESPONSE_API_EVENT_UPSERT,
        RESPONSE_CHAT_SYNC,
        NULL,
        LONG,
        BITMAP,
        PIN,
        ARRAYLIST_GROUP,
        ARRAYLIST_STRING,
        ARRAYLIST_INVITE,
        RESPONSE_IUBENDA,
        ARRAYLIST_DAY_CALENDAR,
        CURSOR_EVENTS,
        CURRENT_EVENTS,
        FIRST_LOAD,
        CHAT,
        PLACEMARK,
        BUNDLE,
        INT,
        VIDEO,
    }

    private RequestTypes requestType;
    private boolean ok;
    private String errorCode;
    /**
     * Parsed payload or whatever setResult was given; readResponse leaves it untouched if it
     * throws before the payload is parsed.
     */
    private Object result;
    private ResultClass resultClass;
    /**
     * Raw response text, kept so the catch block can log it and callers can read it through
     * getBodyString.
     */
    private String bodyString;

    /**
     * Leaves every field unset: ok starts false and all references are null.
     */
    public CallbackEvent()
    {

    }

    public CallbackEvent(RequestTypes requestType, ResultClass resultClass){

        this.setRequestType(requestType);
        this.setResultClass(resultClass);
    }

    /**
     * classOfT may be a plain class or a generic Type such as one from a Gson TypeToken; it is
     * used both to pick the list branch and as Gson's target type.
     */
    public void readResponse(ResponseBody responseBody, Type classOfT)
    {
        final String TAG = "Getapp";

        // The tags are captured before parsing and written back at the end, so they come out
        // unchanged whether parsing succeeds or fails.
        RequestTypes requestType = getRequestType();
        ResultClass resultClass = getResultClass();

        // Starts as failed, so an exception before setOk(response.isOk()) runs leaves ok false; if
        // only the payload parse throws, ok and errorCode already hold the envelope's values.
        setOk(false);

        try {
            // string() consumes the whole body; bodyString is assigned before parsing so the catch
            // block can log what arrived.
            bodyString = responseBody.string();
            ResponseFromHTTP response = new Gson().fromJson(bodyString, ResponseFromHTTP.class);
            setOk(response.isOk());
            setErrorCode(response.getError());

          // The branch is chosen by the type's text: a type for ArrayList<Person> prints as
          // "java.util.ArrayList<...Person>" and contains "List", while a plain class prints as
          // "class ..." plus its name. Any type whose text contains "List", including a class
          // name, takes this branch, and the cast throws ClassCastException, caught below, if Gson
          // returns something that is not an ArrayList.
          if(classOfT.toString().contains("List") )
            {
                setResult((ArrayList<Object>)new Gson().fromJson(response.getPayload(), classOfT));
            }
            else
            {
                setResult(new Gson().fromJson(response.getPayload(), classOfT));
            }

        } catch (Exception e)
        {
            // Exceptions are logged and not rethrown.
            Log.d(TAG, "Error in readResponse");
            // bodyString can still be null here when string() itself failed.
            Log.d(TAG, bodyString != null ? bodyString : "null");
            e.printStackTrace();
        }

        this.setRequestType(requestType);
        this.setResultClass(resultClass);
    }

    public boolean isOk() {
        return ok;
    }

    public void setOk(boolean ok) {
        this.ok = ok;
    }

    public RequestTypes getRequestType() {
        return requestType;
    }

    public void setRequestType(RequestTypes requestType) {
        this.requestType = requestType;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public ResultClass getResultClass() {
        return resultClass;
    }

    public void setResultClass(ResultClass resultClass)
    {
        this.resultClass = resultClass;
    }

    public String getBodyString() {
        return bodyString;
    }

    public void setBodyString(String bodyString) {
        this.bodyString = bodyString;
    }

}
