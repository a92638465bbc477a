/*
 * Wraps each server endpoint used by the app in one static, blocking call that returns a
 * CallbackEvent. Most methods build a JsonObject, usually with the user's phone and token, and
 * wrap it with the client secret in a RequestToHTTP envelope. They POST it as JSON to base_url
 * plus an endpoint path through a client from AppUtils.createClient, then run execute(), which
 * blocks the calling thread until the exchange ends. A 2xx body goes to CallbackEvent.readResponse
 * with the expected result type. A non-2xx status or an IOException sets ok=false and error
 * "NETWORK_PROBLEM". The only shared state is the JSON media type.
 */
package com.fenbevan.getapp.models;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.fenbevan.getapp.R;
import com.fenbevan.getapp.utils.AppUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Stateless holder of static calls; apart from JSON, each method builds its own body, client and
 * request.
 */
public class APIHttp {

    /**
     * Media type for every POST body built here, including the one that streams a cached file; it
     * is static and not final, so reassigning it changes all later requests.
     */
    static MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Sends the whole Person to the registration request endpoint and fills in the caller's event,
     * which is also returned. Person must be non-null, and a successful body is read as a Person.
     */
    public static CallbackEvent ApiUserRegistrationRequest(Context context, Person person, CallbackEvent event) {

        final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";

        String url = context.getString(R.string.base_url) + "/register/request";
        //convert person to json
        JsonElement json = new JsonParser().parse(new Gson().toJson(person));

        RequestBody body = RequestBody.create(JSON, new Gson().toJson(new RequestToHTTP(CLIENT_SECRET ,json)));

        OkHttpClient client = AppUtils.createClient(url);
        client.setConnectTimeout(5, TimeUnit.SECONDS); // connect timeout

        Request request = new Request.Builder().url(url).post(body).build();

        Response response;
        // Both a non-2xx status and an IOException end in the same state, so callers cannot tell a
        // server refusal from a dropped connection by the error code.
        try {
            response = client.newCall(request).execute();

            if (response.isSuccessful()) {
                event.readResponse(response.body(), Person.class);

            } else {
                event.setOk(false);
                event.setErrorCode("NETWORK_PROBLEM");
            }

        } catch (IOException e) {
            event.setOk(false);
            event.setErrorCode("NETWORK_PROBLEM");
        }

        return event;
    }

    /**
     * Asks the server to send a verification SMS for the given Person. The request body matches
     * the registration request's, but the connect timeout is 3 seconds instead of 5 and the result
     * type is ResponseSmsRequest.
     */
    public static CallbackEvent ApiUserSMSRequest(Context context, Person person, CallbackEvent event) {

        final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";

        String url = context.getString(R.string.base_url) + "/register/sendtoken";
        //convert person to json
        JsonElement json = new JsonParser().parse(new Gson().toJson(person));

        RequestBody body = RequestBody.create(JSON, new Gson().toJson(new RequestToHTTP(CLIENT_SECRET ,json)));

        OkHttpClient client = AppUtils.createClient(url);
        client.setConnectTimeout(3, TimeUnit.SECONDS); // connect timeout

        Request request = new Request.Builder().url(url).post(body).build();

        Response response = null;
        try {
            response = client.newCall(request).execute();

            if (response.isSuccessful()) {
                event.readResponse(response.body(), ResponseSmsRequest.class);
            } else {
                event.setOk(false);
                event.setErrorCode("NETWORK_PROBLEM");
            }

        } catch (IOException e) {
            event.setOk(false);
            event.setErrorCode("NETWORK_PROBLEM");
            Log.d("Getapp", "Error in executing API");
        }

        return event;
    }

    /**
     * Confirms registration by sending the phone, the received token and a device id. Unlike the
     * request step, it sends only these fields instead of the whole Person. The caller's event is
     * filled and returned, with a Person expected on success.
     */
    public static CallbackEvent ApiUserRegistrationConfirm(Context context, Person person, String token, String deviceId, CallbackEvent event) {

        final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";

        String url = context.getString(R.string.base_url) + "/register/confirm";

        JsonObject jobject = new JsonObject();
        jobject.addProperty("phone", person.getPhone());
        jobject.addProperty("token", token);
        // The device field is always the fixed integer 2 and is added as a JSON number, not a
        // string.
        jobject.addProperty("device", Integer.valueOf(2));
        // A null deviceId is replaced with a fixed digit string, so the "deviceId" key is always
        // present and never JSON null.
        if (deviceId == null) deviceId = "999999999";
        jobject.addProperty("deviceId", deviceId);

        RequestBody body = RequestBody.create(JSON, new Gson().toJson(new RequestToHTTP(CLIENT_SECRET ,jobject)));

        OkHttpClient client = AppUtils.createClient(url);
        client.setConnectTimeout(5, TimeUnit.SECONDS); // connect timeout

        Request request = new Request.Builder().url(url).post(body).build();

        Response response = null;
        try {
            response = client.newCall(request).execute();

            if (response.isSuccessful()) {
                event.readResponse(response.body(), Person.class);
            } else {
                event.setOk(false);
                event.setErrorCode("NETWORK_PROBLEM");}
        } catch (IOException e) {
            event.setOk(false);
            event.setErrorCode("NETWORK_PROBLEM");
            Log.d("Getapp", "Error in executing API");
        }

        return event;
    }

    /**
     * Checks a phone and token against the server's phone records and returns a fresh
     * CallbackEvent. The expected result is a list of ResponseApiValidatePhonesDB.
     */
    public static CallbackEvent ApiValidatePhoneDB(Context context, Person user, String token){

        final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";

        CallbackEvent event = new CallbackEvent();

        // Guard before any network use: a null user or null phone returns ok=false with error "UN"
        // at once, so callers must handle this code as well as "NETWORK_PROBLEM".
        if (user == null || user.getPhone()==null) {
            event.setOk(false);
            event.setErrorCode("UN");
            return event;
        }

        String url = context.getString(R.string.base_url) + "/register/phones";

        JsonObject jobject = new JsonObject();
        jobject.addProperty("phone", user.getPhone());
        jobject.addProperty("token", token);

        RequestBody body = RequestBody.create(JSON, new Gson().toJson(new RequestToHTTP(CLIENT_SECRET ,jobject)));

        OkHttpClient client = AppUtils.createClient(url);
        client.setConnectTimeout(5, TimeUnit.SECONDS); // connect timeout

        Request request = new Request.Builder().url(url).post(body).build();

        Response response;
        try {
            response = client.newCall(request).execute();

            if (response.isSuccessful()) {
                // TypeToken keeps the generic element type, so the list is read as
                // ResponseApiValidatePhonesDB items and not as raw maps, which plain
                // ArrayList.class would give.
                Type type = new TypeToken<ArrayList<ResponseApiValidatePhonesDB>>(){}.getType();
                event.readResponse(response.body(), type);
            } else {
                event.setOk(false);
                event.setErrorCode("NETWORK_PROBLEM");}
        } catch (IOException e) {
            event.setOk(false);
            event.setErrorCode("NETWORK_PROBLEM");
            Log.d("Getapp", "Error in executing API");
        }
        return event;
    }

    /**
     * Fetches the gallery for an app token. Only the token is sent, with no phone, and a Gallery
     * is expected back in a new CallbackEvent.
     */
    public static CallbackEvent ApiGalleryGet(Context context, String appToken) {

        final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";

        String url = context.getString(R.string.base_url) + "/gallery/get";

        JsonObject jobject = new JsonObject();
        jobject.addProperty("token", appToken);

        RequestBody body = RequestBody.create(JSON, new Gson().toJson(new RequestToHTTP(CLIENT_SECRET ,jobject)));

        OkHttpClient client = AppUtils.createClient(url);
        client.setConnectTimeout(5, TimeUnit.SECONDS); // connect timeout

        Request request = new Request.Builder().url(url).post(body).build();

        CallbackEvent callbackEvent = new CallbackEvent();

        Response response;
        try {
            response = client.newCall(request).execute();

            if (response.isSuccessful()) {
                Type type = new TypeToken<Gallery>(){}.getType();
                callbackEvent.readResponse(response.body(), type);
            } else {
                callbackEvent.setOk(false);
                callbackEvent.setErrorCode("NETWORK_PROBLEM");
            }

        } catch (IOException e) {
            callbackEvent.setOk(false);
            callbackEvent.setErrorCode("NETWORK_PROBLEM");
            Log.d("Getapp", "Error in executing API");
        }

        return callbackEvent;
    }

    /**
     * Updates the profile name. It also sends the language code of the device's default Locale,
     * for example "en" for an English locale, so the server gets the current UI language with each
     * profile update.
     */
    public static CallbackEvent ApiProfileUpdate(Context context, Person user, String token) {

        final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";

        String url = context.getString(R.string.base_url) + "/user/updateprofile";

        JsonObject jobject = new JsonObject();
        jobject.addProperty("phone", user.getPhone());
        jobject.addProperty("token", token);
        jobject.addProperty("name", user.getName());
        jobject.addProperty("langCode", Locale.getDefault().getLanguage());

        RequestBody body = RequestBody.create(JSON, new Gson().toJson(new RequestToHTTP(CLIENT_SECRET ,jobject)));

        OkHttpClient client = AppUtils.createClient(url);
        client.setConnectTimeout(5, TimeUnit.SECONDS); // connect timeout

        Request request = new Request.Builder().url(url).post(body).build();

        CallbackEvent callbackEvent = new CallbackEvent();

        Response response;
        try {
            response = client.newCall(request).execute();

            if (response.isSuccessful()) {
                callbackEvent.readResponse(response.body(), Person.class);

            } else {
                callbackEvent.setOk(false);
                callbackEvent.setErrorCode("NETWORK_PROBLEM");
            }

        } catch (IOException e) {
            callbackEvent.setOk(false);
            callbackEvent.setErrorCode("NETWORK_PROBLEM");
            Log.d("Getapp", "Error in executing API");
        }

        return callbackEvent;
    }

    /**
     * First step of account deletion: posts phone and token, then reads the reply itself and does
     * not use readResponse. On success the event's result holds the deletion token, which
     * ApiUserDeletionConfirm needs next. The caller's event is filled and returned.
     */
    public static CallbackEvent ApiUserDeletionRequest(Context context, Person user, String appToken, CallbackEvent callbackEvent) {

        final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";

        String url = context.getString(R.string.base_url) + "/user/deleterequest";

        JsonObject jobject = new JsonObject();
        jobject.addProperty("phone", user.getPhone());
        jobject.addProperty("token", appToken);

        RequestBody body = RequestBody.create(JSON, new Gson().toJson(new RequestToHTTP(CLIENT_SECRET ,jobject)));

        OkHttpClient client = AppUtils.createClient(url);
        client.setConnectTimeout(5, TimeUnit.SECONDS); // connect timeout

        Request request = new Request.Builder().url(url).post(body).build();


        Response response;
        try {
            response = client.newCall(request).execute();

            if (response.isSuccessful()) {
                try {
                    // The response body can be read only once. If reading fails, the error is
                    // logged and passed on, so the call is reported as a network problem.
                    callbackEvent.setBodyString(response.body().string());
                } catch (IOException e) {
                    Log.d("Getapp", "Error in retrivng Body");
                    // Rethrowing lands in the outer catch, so a failed body read ends as ok=false
                    // with "NETWORK_PROBLEM" rather than escaping the method.
                    throw e;
                }

                // The raw body text is kept on the event through setBodyString before parsing, so
                // callers can inspect it after the call.
                ResponseFromHTTP resHttp =  new Gson().fromJson(callbackEvent.getBodyString(),
                        ResponseFromHTTP.class);

                // ok and error come from the server's envelope, so a 2xx reply can still end with
                // ok=false and the server's own error code.
                callbackEvent.setOk(resHttp.isOk());
                callbackEvent.setErrorCode(resHttp.getError());

                // The cast assumes the payload is a JSON object.
                JsonObject payload = (JsonObject) resHttp.getPayload();
                // The deletion token comes from the payload's "deletionToken" entry, read
                // with getAsString when a payload is present.
                if (payload != null) callbackEvent.setResult(payload.get("deletionToken").getAsString());

            } else {
                callbackEvent.setOk(false);
                callbackEvent.setErrorCode("NETWORK_PROBLEM");
            }

        } catch (IOException e) {
            callbackEvent.setOk(false);
            callbackEvent.setErrorCode("NETWORK_PROBLEM");
            Log.d("Getapp", "Error in executing API");
        }

        return callbackEvent;
    }

    /**
     * Second step of account deletion: sends the deletionToken from ApiUserDeletionRequest
     * together with phone and token. Only ok and error are copied from the envelope. No result is
     * set, so the event's result stays whatever the caller's event already held.
     */
    public static CallbackEvent ApiUserDeletionConfirm(Context context, Person user, String appToken, String deletionToken, CallbackEvent callbackEvent) {

        final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";

        String url = context.getString(R.string.base_url) + "/user/deleteconfirm";

        JsonObject jobject = new JsonObject();
        jobject.addProperty("phone", user.getPhone());
        jobject.addProperty("token", appToken);
        jobject.addProperty("deletionToken", deletionToken);

        RequestBody body = RequestBody.create(JSON, new Gson().toJson(new RequestToHTTP(CLIENT_SECRET ,jobject)));

        OkHttpClient client = AppUtils.createClient(url);
        client.setConnectTimeout(5, TimeUnit.SECONDS); // connect timeout

        Request request = new Request.Builder().url(url).post(body).build();


        Response response;
        try {
            response = client.newCall(request).execute();

            if (response.isSuccessful()) {
                try {
                    callbackEvent.setBodyString(response.body().string());
                } catch (IOException e) {
                    Log.d("Getapp", "Error in retrivng Body");
                    throw e;
                }

                ResponseFromHTTP resHttp =  new Gson().fromJson(callbackEvent.getBodyString(),
                        ResponseFromHTTP.class);

                callbackEvent.setOk(resHttp.isOk());
                callbackEvent.setErrorCode(resHttp.getError());

            } else {
                callbackEvent.setOk(false);
                callbackEvent.setErrorCode("NETWORK_PROBLEM");
            }

        } catch (IOException e) {
            callbackEvent.setOk(false);
            callbackEvent.setErrorCode("NETWORK_PROBLEM");
            Log.d("Getapp", "Error in executing API");
        }

        return callbackEvent;
    }

    /**
     * Replaces the user's blocked number list on the server. blockedNumbers becomes a JSON array
     * under "blocked"; for example, ["111","222"] is sent as is. The reply is read as a list of
     * String pairs.
     */
    public static CallbackEvent ApiBlacklistUpdate(Context context, Person user,
                                                   String appToken, ArrayList<String> blockedNumbers) {

        final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";

        String url = context.getString(R.string.base_url) + "/user/setblacklist";

        JsonObject jobject = new JsonObject();
        jobject.addProperty("phone", user.getPhone());
        jobject.addProperty("token", appToken);
        // toJsonTree turns the list into a JsonArray, so it nests as a real array and not as a
        // quoted string.
        JsonElement json = new Gson().toJsonTree(blockedNumbers);
        jobject.add("blocked", json);

        RequestBody body = RequestBody.create(JSON, new Gson().toJson(new RequestToHTTP(CLIENT_SECRET ,jobject)));

        OkHttpClient client = AppUtils.createClient(url);
        client.setConnectTimeout(5, TimeUnit.SECONDS); // connect timeout

        Request request = new Request.Builder().url(url).post(body).build();

        CallbackEvent callbackEvent = new CallbackEvent();

        Response response;
        try {
            response = client.newCall(request).execute();

            if (response.isSuccessful()) {
                Type type = new TypeToken<ArrayList<Pair<String,String>>>(){}.getType();
                callbackEvent.readResponse(response.body(), type);

            } else {
                callbackEvent.setOk(false);
                callbackEvent.setErrorCode("NETWORK_PROBLEM");
            }

        } catch (IOException e) {
            callbackEvent.setOk(false);
            callbackEvent.setErrorCode("NETWORK_PROBLEM");
            Log.d("Getapp", "Error in executing API");
        }

        return callbackEvent;
    }

    /**
     * Uploads or updates the avatar. It sends either the bitmap as base64 PNG or the existing
     * avatar URL, and always sends the delete flag. A Person is expected back.
     */
    public static CallbackEvent ApiAvatarUpdate(Context context, Person user, String appToken, boolean deleteImage) {

        final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";

        String url = context.getString(R.string.base_url) + "/user/updateavatar";

        JsonObject jobject = new JsonObject();
        jobject.addProperty("phone", user.getPhone());
        jobject.addProperty("token", appToken);
        // Only a bitmap larger than 2 pixels on both sides is sent as image data. For example, a
        // 2x100 bitmap fails the width test, so imageUrl is sent instead, even when that URL is
        // null.
        if (user.getAvatarImage() != null && user.getAvatarImage().getWidth() > 2 &&
                user.getAvatarImage().getHeight() > 2) {
            String encodedImage = AppUtils.encodeBitmapToBase64(user.getAvatarImage());
            jobject.addProperty("imageData", encodedImage);
            // The type is always declared as PNG, which assumes AppUtils.encodeBitmapToBase64
            // produces PNG data.
            jobject.addProperty("imageType", "image/png");
        }
        else jobject.addProperty("imageUrl", user.getAvatarUrl());
        jobject.addProperty("delete", deleteImage);

        RequestBody body = RequestBody.create(JSON, new Gson().toJson(new RequestToHTTP(CLIENT_SECRET ,jobject)));

        OkHttpClient client = AppUtils.createClient(url);
        client.setConnectTimeout(5, TimeUnit.SECONDS); // connect timeout

        Request request = new Request.Builder().url(url).post(body).build();

        CallbackEvent callbackEvent = new CallbackEvent();

        Response response;
        try {
            response = client.newCall(request).execute();

            if (response.isSuccessful()) {
                callbackEvent.readResponse(response.body(), Person.class);

            } else {
                callbackEvent.setOk(false);
                callbackEvent.setErrorCode("NETWORK_PROBLEM");
            }

        } catch (IOException e) {
            callbackEvent.setOk(false);
            callbackEvent.setErrorCode("NETWORK_PROBLEM");
            Log.d("Getapp", "Error in executing API");
        }

        return callbackEvent;
    }

    /**
     * Pushes user settings. The Settings object is serialized and phone and token are added to the
     * same flat object, and the reply is read as Settings.
     */
    public static CallbackEvent ApiSettingsUpdate(Context context, Person user, String appToken,
                                                  Settings settings) {

        final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";

        String url = context.getString(R.string.base_url) + "/user/updatesettings";

        String json = new Gson().toJson(settings);
        // Settings is converted to a JsonObject so extra keys can be added. addProperty replaces
        // an existing member, so a Settings field named phone or token would be overwritten here.
        JsonObject jobject = new JsonParser().parse(json).getAsJsonObject();

        jobject.addProperty("phone", user.getPhone());
        jobject.addProperty("token", appToken);

        RequestBody body = RequestBody.create(JSON, new Gson().toJson(new RequestToHTTP(CLIENT_SECRET,
                jobject)));

        OkHttpClient client = AppUtils.createClient(url);
        client.setConnectTimeout(5, TimeUnit.SECONDS); // connect timeout

        Request request = new Request.Builder().url(url).post(body).build();

        CallbackEvent callbackEvent = new CallbackEvent();

        Response response;
        try {
            response = client.newCall(request).execute();

            if (response.isSuccessful()) {
                callbackEvent.readResponse(response.body(), Settings.class);

            } else {
                callbackEvent.setOk(false);
                callbackEvent.setErrorCode("NETWORK_PROBLEM");
            }

        } catch (IOException e) {
            callbackEvent.setOk(false);
            callbackEvent.setErrorCode("NETWORK_PROBLEM");
            Log.d("Getapp", "Error in executing API");
        }

        return callbackEvent;
    }

    /**
     * Creates or updates an event on the server and can also carry an RSVP, new receivers and
     * deleted invite ids in one request. Each optional part is added only when it holds something.
     * The returned event is tagged EVENT_UPSERTED with result class RESPONSE_API_EVENT_UPSERT.
     */
    public static CallbackEvent ApiEventUpsert(Context context, Person user, String token,
                                               Event event, Invite invite, ArrayList<String> receivers,
                                               ArrayList<Long> deletedInvites) {

        String url = context.getString(R.string.base_url) + "/event/upsert";

        JsonObject jobject = new JsonObject();
        jobject.addProperty("phone", user.getPhone());
        jobject.addProperty("token", token);

        // id, appID and silent are sent on every upsert, even when the full event body below is
        // left out, so the server can still identify the event.
        jobject.addProperty("id", event.getId());
        jobject.addProperty("appID", event.getAppID());
        jobject.addProperty("silent", event.isSilent());

        boolean changes = event.isToBeSynced();
        // The non-short-circuit & always calls isUpdatable(user), even when there are no changes.
        // The event body is embedded only when both are true. For example, an event the user may
        // not update that has local changes sends no "event" member.
        if ( event.isUpdatable(user) & changes) {
            // Only fields marked @Expose are serialized, which keeps local-only fields of Event
            // out of the request.
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            String json = gson.toJson(event);
            JsonObject eventObject = new JsonParser().parse(json).getAsJsonObject();

            if (event.getCoverImageData() != null && event.getCoverImageData().getWidth() > 2 &&
                    event.getCoverImageData().getHeight() > 2) {
                String encodedImage = AppUtils.encodeBitmapToBase64(event.getCoverImageData());
                eventObject.addProperty("coverImageData", encodedImage);
                eventObject.addProperty("coverImageType", "image/png");
                // When new image data is sent, coverUrl is overwritten with an empty string so the
                // uploaded image, not an old URL, is used for the cover.
                eventObject.addProperty("coverUrl", "");
            }
            else eventObject.addProperty("coverUrl", event.getCoverUrl());

            jobject.add("event", eventObject);
        }

        // A status of 0 is treated as no answer and sends no rsvp; any other status is sent as a
        // number.
        if (invite != null && invite.getStatus() != 0)
            jobject.addProperty("rsvp", invite.getStatus());
        // Null and empty lists are handled alike: the key is left out instead of sending null or
        // [].
        if (receivers != null && !receivers.isEmpty()) {
            JsonElement jsonReceivers = new Gson().toJsonTree(receivers);
            jobject.add("receivers", jsonReceivers);
        }
        if (deletedInvites != null && !deletedInvites.isEmpty()) {
            JsonElement jsonDeletedInvites = new Gson().toJsonTree(deletedInvites);
            jobject.add("deletedInvites", jsonDeletedInvites);
        }

        RequestBody body = RequestBody.create(JSON, new Gson().toJson(new RequestToHTTP("YOUR_CLIENT_SECRET", jobject)));

        OkHttpClient client = AppUtils.createClient(url);
        client.setConnectTimeout(5, TimeUnit.SECONDS); // connect timeout

        Request request = new Request.Builder().url(url).post(body).build();

        CallbackEvent callbackEvent = new CallbackEvent(CallbackEvent.RequestTypes.EVENT_UPSERTED,
                                        CallbackEvent.ResultClass.RESPONSE_API_EVENT_UPSERT);
        Response response;
        try {
            response = client.newCall(request).execute();

            if (response.isSuccessful()) {
                callbackEvent.readResponse(response.body(), ResponseApiEventUpsert.class);

            } else {
                callbackEvent.setOk(false);
                callbackEvent.setErrorCode("NETWORK_PROBLEM");
            }

        } catch (IOException e) {
            callbackEvent.setOk(false);
            callbackEvent.setErrorCode("NETWORK_PROBLEM");
            Log.d("Getapp", "Error in executing API");
        }

        return callbackEvent;
    }

    /**
     * Asks the server which of the given phone numbers belong to users. numbers is sent as an
     * array, and the reply is read as a list of ResponseApiUsersCheck. Owner and numbers must be
     * non-null.
     */
    public static CallbackEvent ApiUsersStatusCheck(Context context, Person owner, String token,
                                                    ArrayList<String> numbers, Date timestamp) {

        String url = context.getString(R.string.base_url) + "/users/check";

        JsonObject jobject = new JsonObject();
        jobject.addProperty("phone", owner.getPhone());
        jobject.addProperty("token", token);

        JsonElement jsonNumbers = new Gson().toJsonTree(numbers);
        jobject.add("numbers", jsonNumbers);

        RequestBody body = RequestBody.create(JSON, new Gson().toJson(new RequestToHTTP("YOUR_CLIENT_SECRET", jobject)));

        OkHttpClient client = AppUtils.createClient(url);
        client.setConnectTimeout(5, TimeUnit.SECONDS); // connect timeout

        Request request = new Request.Builder().url(url).post(body).build();

        CallbackEvent callbackEvent = new CallbackEvent();
        Response response;
        try {
            response = client.newCall(request).execute();

            if (response.isSuccessful()) {
                Type type = new TypeToken<ArrayList<ResponseApiUsersCheck>>(){}.getType();
                callbackEvent.readResponse(response.body(), type); }
            else {
                callbackEvent.setOk(false);
                callbackEvent.setErrorCode("NETWORK_PROBLEM");
            }

        } catch (IOException e) {
            callbackEvent.setOk(false);
            callbackEvent.setErrorCode("NETWORK_PROBLEM");
            Log.d("Getapp", "Error in executing API");
        }

        return callbackEvent;
    }

    /**
     * Deletes an event by its server id. The reply is read as a plain String.
     */
    public static CallbackEvent ApiEventDelete(Context context, Person user, String token,
                                               String eventId) {

        String url = context.getString(R.string.base_url) + "/event/delete";

        JsonObject jobject = new JsonObject();
        jobject.addProperty("phone", user.getPhone());
        jobject.addProperty("token", token);

        jobject.addProperty("id", eventId);

        RequestBody body = RequestBody.create(JSON, new Gson().toJson(new RequestToHTTP("YOUR_CLIENT_SECRET" ,jobject)));
        OkHttpClient client = AppUtils.createClient(url);
        client.setConnectTimeout(5, TimeUnit.SECONDS); // connect timeout

        Request request = new Request.Builder().url(url).post(body).build();

        CallbackEvent callbackEvent = new CallbackEvent();
        Response response;
        try {
            response = client.newCall(request).execute();

            if (response.isSuccessful()) {
                callbackEvent.readResponse(response.body(), String.class);

            } else {
                callbackEvent.setOk(false);
                callbackEvent.setErrorCode("NETWORK_PROBLEM");
            }

        } catch (IOException e) {
            callbackEvent.setOk(false);
            callbackEvent.setErrorCode("NETWORK_PROBLEM");
            Log.d("Getapp", "Error in executing API");
        }

        return callbackEvent;
    }

    public static CallbackEvent ApiChatCreate(Context context, Person user, String token,
                                              Chat chat) {

        // The connect timeout depends on the attachment: 2 seconds for text only and 300 with
        // inline data. This value is only the connect timeout; read and write timeouts stay at the
        // client's settings.
        int timeout = 2; //seconds
        if (chat.getAttachmentData() != null) timeout = 300;

        String url = context.getString(R.string.base_url) + "/chat/create";

        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        String json = gson.toJson(chat);
        JsonObject jobject = new JsonParser().parse(json).getAsJsonObject();

        jobject.addProperty("phone", user.getPhone());
        jobject.addProperty("token", token);

        if (chat.getAttachmentData() != null) {
            // The raw attachment bytes are base64 encoded into the JSON, so the body is about four
            // thirds the size of the attachment, held in memory as one string.
            String encodedImage = AppUtils.encodeBytesToBase64(chat.getAttachmentData());
            jobject.addProperty("attachmentData", encodedImage);
        }
        else  jobject.addProperty("attachmentUrl", chat.getAttachmentUrl());


        RequestBody body = RequestBody.create(JSON, new Gson().toJson(new RequestToHTTP("YOUR_CLIENT_SECRET" ,jobject)));
        OkHttpClient client = AppUtils.createClient(url);
        client.setConnectTimeout(timeout, TimeUnit.SECONDS); // connect timeout

        Request request = new Request.Builder().url(url).post(body).build();

        CallbackEvent callbackEvent = new CallbackEvent();
        callbackEvent.setRequestType(CallbackEvent.RequestTypes.CHAT_SENT_MESSAGE);
        callbackEvent.setResultClass(CallbackEvent.ResultClass.CHAT);
        Response response;
        try {
            response = client.newCall(request).execute();

            if (response.isSuccessful()) {
                callbackEvent.readResponse(response.body(), Chat.class);

            } else {
                callbackEvent.setOk(false);
                callbackEvent.setErrorCode("NETWORK_PROBLEM");
            }

        } catch (IOException e) {
            callbackEvent.setOk(false);
            callbackEvent.setErrorCode("NETWORK_PROBLEM");
            Log.d("Getapp", "Error in executing API");
        }

        return callbackEvent;
    }

    /**
     * Sends a chat request body that was prepared earlier and cached as a file named by the chat's
     * appID. It posts that file unchanged to the same endpoint as ApiChatCreate. No phone or token
     * is added here, so the cached file must already hold the full envelope.
     */
    public static CallbackEvent ApiChatSendFile(Context context, Chat chat) {

        String url = context.getString(R.string.base_url) + "/chat/create";

        RequestBody body;

        // the prepared request is cached under the chat's app id
        File fileToSend = new File(context.getCacheDir(), chat.getAppID());

        // OkHttp's file body reads the file only when the request is written, so creating it
        // before the existence check below does not fail for a missing file.
        body = RequestBody.create(JSON, fileToSend);

        CallbackEvent callbackEvent = new CallbackEvent();
        callbackEvent.setRequestType(CallbackEvent.RequestTypes.CHAT_SENT_MESSAGE);
        callbackEvent.setResultClass(CallbackEvent.ResultClass.CHAT);
        // A missing cache file is not reported as an error: ok is true and the chat text becomes
        // the localized "file not found" text followed by the filename. The filename is cleared
        // and the edited chat is the result, and no request is made.
        if (!fileToSend.exists()) {
            callbackEvent.setOk(true);
            chat.setText(context.getString(R.string.file_not_found) + ": " + chat.getAttachmentFilename());
            chat.setAttachmentFilename(null);
            callbackEvent.setResult(chat);
            return callbackEvent;}

        OkHttpClient client = AppUtils.createClient(url);
        // Large uploads get a 1200 second connect timeout. Retries are off so a failed upload is
        // not sent again on its own.
        client.setConnectTimeout(1200, TimeUnit.SECONDS); // connect timeout
        client.setRetryOnConnectionFailure(false);

        // no read/write timeout
        client.setReadTimeout(0, TimeUnit.SECONDS);
        client.setWriteTimeout(0, TimeUnit.SECONDS);


        Request request = new Request.Builder().url(url).post(body).build();


        Response response;
        try {
            response = client.newCall(request).execute();

            if (response.isSuccessful()) {
                callbackEvent.readResponse(response.body(), Chat.class);
                // The cached file is deleted only when the reply parses and readResponse leaves ok
                // true. Otherwise it stays, so the same appID can be sent again later.
                if (callbackEvent.isOk()) {
                    fileToSend.delete();}

            } else {
                callbackEvent.setOk(false);
                callbackEvent.setErrorCode("NETWORK_PROBLEM");}

        } catch (IOException e) {
            callbackEvent.setOk(false);
            callbackEvent.setErrorCode("NETWORK_PROBLEM");
            Log.d("Getapp", "Error in executing API");
        }

        return callbackEvent;
    }

    /**
     * Fetches one page of chat messages for an event. The event's server id goes under "event_id"
     * and the page number under "nr", and the result class is set to RESPONSE_CHAT_SYNC before the
     * call.
     */
    public static CallbackEvent ApiChatSync(Context context, Person user, String token, Event event, int page) {

        String url = context.getString(R.string.base_url) + "/sync/chats";

        JsonObject jobject = new JsonObject();
        jobject.addProperty("phone", user.getPhone());
        jobject.addProperty("token", token);
        jobject.addProperty("event_id", event.getId());
        jobject.addProperty("nr", page);

        RequestBody body = RequestBody.create(JSON, new Gson().toJson(new RequestToHTTP("YOUR_CLIENT_SECRET" ,jobject)));

        OkHttpClient client = AppUtils.createClient(url);
        client.setConnectTimeout(5, TimeUnit.SECONDS); // connect timeout

        Request request = new Request.Builder().url(url).post(body).build();

        CallbackEvent callbackEvent = new CallbackEvent();
        callbackEvent.setResultClass(CallbackEvent.ResultClass.RESPONSE_CHAT_SYNC);

        Response response;
        try {
            response = client.newCall(request).execute();

            if (response.isSuccessful()) {
                callbackEvent.readResponse(response.body(), ResponseChatSync.class);

            } else {
                callbackEvent.setOk(false);
                callbackEvent.setErrorCode("NETWORK_PROBLEM");
            }

        } catch (IOException e) {
            callbackEvent.setOk(false);
            callbackEvent.setErrorCode("NETWORK_PROBLEM");
            Log.d("Getapp", "Error in executing API");
        }

        return callbackEvent;
    }

    /**
     * Fetches everything changed since a point in time and expects a ResponseApiSync. It catches
     * Exception, not only IOException, so parse and runtime errors in this call also end as
     * ok=false with "NETWORK_PROBLEM".
     */
    public static CallbackEvent ApiSyncAll(Context context, Person user, String token, long sinceThis) {

        String url = context.getString(R.string.base_url) + "/sync/all";

        JsonObject jobject = new JsonObject();
        jobject.addProperty("phone", user.getPhone());
        jobject.addProperty("token", token);
        // A zero date is sent as 1, so a first full sync still sends a positive date. For example,
        // 0 goes out as 1 and 1500 goes out as 1500.
        if (sinceThis == 0) sinceThis = 1;
        jobject.addProperty("date", sinceThis);

        RequestBody body = RequestBody.create(JSON, new Gson().toJson(new RequestToHTTP("YOUR_CLIENT_SECRET" ,jobject)));

        OkHttpClient client = AppUtils.createClient(url);
        client.setConnectTimeout(5, TimeUnit.SECONDS); // connect timeout

        Request request = new Request.Builder().url(url).post(body).build();

        CallbackEvent callbackEvent = new CallbackEvent();

        Response response;
        try {
            response = client.newCall(request).execute();

            if (response.isSuccessful()) {
                callbackEvent.readResponse(response.body(), ResponseApiSync.class);

            } else {
                callbackEvent.setOk(false);
                callbackEvent.setErrorCode("NETWORK_PROBLEM");
            }

        } catch (Exception e) {
            callbackEvent.setOk(false);
            callbackEvent.setErrorCode("NETWORK_PROBLEM");
            Log.d("Getapp", "Error in executing API");
        }

        return callbackEvent;
    }

    /**
     * Registers a device id for the user. The value is sent as given, even when null, and the
     * reply is read as a String.
     */
    public static CallbackEvent ApiSetDeviceId(Context context, Person user,
                                               String token, String deviceId) {
        String url = context.getString(R.string.base_url) + "/user/setdeviceid";

        JsonObject jobject = new JsonObject();
        jobject.addProperty("phone", user.getPhone());
        jobject.addProperty("token", token);
        jobject.addProperty("deviceId", deviceId);

        RequestBody body = RequestBody.create(JSON, new Gson().toJson(new RequestToHTTP("YOUR_CLIENT_SECRET",
                jobject)));

        OkHttpClient client = AppUtils.createClient(url);
        client.setConnectTimeout(5, TimeUnit.SECONDS); // connect timeout

        Request request = new Request.Builder().url(url).post(body).build();

        CallbackEvent callbackEvent = new CallbackEvent();

        Response response;
        try {
            response = client.newCall(request).execute();

            if (response.isSuccessful()) {
                callbackEvent.readResponse(response.body(), String.class);

            } else {
                callbackEvent.setOk(false);
                callbackEvent.setErrorCode("NETWORK_PROBLEM");
            }

        } catch (IOException e) {
            callbackEvent.setOk(false);
            callbackEvent.setErrorCode("NETWORK_PROBLEM");
            Log.d("Getapp", "Error in executing API");
        }

        return callbackEvent;
    }

    /**
     * Fetches notifications since a given time. since must be non-null because getTime() is called
     * on it first, and the reply is read as ResponseGetNotifications.
     */
    public static CallbackEvent ApiGetNotifications(Context context, Person user, String token,
                                                    Date since) {

        // Integer division drops the milliseconds: 5,999 ms gives 5.
        long timestamp = since.getTime() / 1000;
        // convert timestamp from ms to s
        String url = context.getString(R.string.base_url) + "/user/getnotifications";

        JsonObject jobject = new JsonObject();
        jobject.addProperty("phone", user.getPhone());
        jobject.addProperty("token", token);
        jobject.addProperty("timestamp", timestamp);

        RequestBody body = RequestBody.create(JSON, new Gson().toJson(new RequestToHTTP("YOUR_CLIENT_SECRET",
                jobject)));

        OkHttpClient client = AppUtils.createClient(url);
        client.setConnectTimeout(5, TimeUnit.SECONDS); // connect timeout

        Request request = new Request.Builder().url(url).post(body).build();

        CallbackEvent callbackEvent = new CallbackEvent();

        Response response;
        try {
            response = client.newCall(request).execute();

            if (response.isSuccessful()) {

                callbackEvent.readResponse(response.body(), ResponseGetNotifications.class);

            } else {
                callbackEvent.setOk(false);
                callbackEvent.setErrorCode("NETWORK_PROBLEM");
            }

        } catch (IOException e) {
            callbackEvent.setOk(false);
            callbackEvent.setErrorCode("NETWORK_PROBLEM");
            Log.d("Getapp", "Error in executing API");
        }

        return callbackEvent;
    }

    /**
     * Plain GET with no JSON envelope. The status code is not checked, so any body that arrives is
     * parsed and ok is set true. An IOException or a body that is not valid JSON gives ok=false.
     */
    public static CallbackEvent ApiIubenda(Context context, String url) {

        // The url is used exactly as passed, without base_url. The event is tagged with its own
        // request type and result class so callers can route the reply.
        CallbackEvent event = new CallbackEvent(CallbackEvent.RequestTypes.IUBENDA_REQUEST,
                CallbackEvent.ResultClass.RESPONSE_IUBENDA);

        OkHttpClient client = AppUtils.createClient(url);
        client.setConnectTimeout(3, TimeUnit.SECONDS); // connect timeout

        // A plain GET, so no RequestToHTTP envelope or client secret is sent.
        Request request = new Request.Builder().url(url).get().build();

        Response response = null;
        try {
            response = client.newCall(request).execute();
            event.setBodyString(response.body().string());
            // The parsed object is set as the result directly rather than through readResponse, so
            // any server envelope handling done there does not apply.
            event.setResult(new Gson().fromJson(event.getBodyString(), ResponseIubenda.class));
            event.setOk(true);

        } catch (IOException | JsonSyntaxException e) {
            event.setOk(false);
            event.setErrorCode("NETWORK_PROBLEM");
            Log.d("Getapp", "Error in executing API");
        }

        return event;
    }


}
