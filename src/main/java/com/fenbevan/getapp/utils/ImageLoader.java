package com.fenbevan.getapp.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.fenbevan.getapp.backend.CalendarConstants.ContactType;

/**
 * Puts images into views and holds a few small view helpers. A bitmap already in memory is shown
 * as it is; otherwise the URL (or file path) is loaded with Glide. With neither, the view keeps
 * what it shows, less any load still pending on it.
 */
public class ImageLoader {

    public static void loadImage(Context context, Bitmap bitmap, String url, ImageView view) {
        DrawableRequestBuilder<String> request = request(context, bitmap, url, view);
        if (request != null) {
            request.into(view);
        }
    }

    /**
     * The type tells what the picture shows (a user, an event, a task); the loading is the same.
     */
    public static void loadImage(Context context, Bitmap bitmap, String url, ImageView view, ContactType type) {
        loadImage(context, bitmap, url, view);
    }

    /**
     * Avatars often sit in circular views, which can't draw Glide's cross-fade, so the image is
     * set without it.
     */
    public static void loadAvatar(Context context, Bitmap bitmap, String url, ImageView view, ContactType type) {
        DrawableRequestBuilder<String> request = request(context, bitmap, url, view);
        if (request != null) {
            request.dontAnimate().into(view);
        }
    }

    /**
     * A background fills its view, cropped to it.
     */
    public static void loadBackgroundImage(Context context, Bitmap bitmap, String url, ImageView view, ContactType type) {
        DrawableRequestBuilder<String> request = request(context, bitmap, url, view);
        if (request != null) {
            request.centerCrop().into(view);
        }
    }

    /**
     * Shows the bitmap at once and returns null, or returns the Glide request for the URL. Any
     * earlier load on the view is cancelled first, so it can't land over the new image.
     */
    private static DrawableRequestBuilder<String> request(Context context, Bitmap bitmap, String url, ImageView view) {
        if (view == null) {
            return null; // the timeline's task card has no picture view and passes none
        }
        Glide.clear(view);
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
            return null;
        }
        if (url == null || url.isEmpty()) {
            return null;
        }
        return Glide.with(context).load(url);
    }

    /**
     * An indeterminate progress dialog; the caller sets the message and shows it.
     */
    public static ProgressDialog createProgressDialog(Context context) {
        return new ProgressDialog(context);
    }

    public static void swapViews(View show, View hide) {
        show.setVisibility(View.VISIBLE);
        hide.setVisibility(View.GONE);
    }

    /**
     * Web addresses in the text become tappable links.
     */
    public static void setTextWithLinks(TextView view, String text) {
        view.setText(text);
        Linkify.addLinks(view, Linkify.WEB_URLS);
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
