/*
 * Holds the five views of a notification row for NotificationAdapter. The flag decides whether
 * they are looked up: true finds each one by id in the given view. False leaves every field null,
 * so the holder carries only its itemView.
 */
package com.fenbevan.getapp.ui.notifications;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenbevan.getapp.R;

public class NotificationViewHolder extends RecyclerView.ViewHolder {
    public TextView dateText;
    public ImageView eventIcon;
    public ImageView chatIcon;
    public RelativeLayout container;
    public TextView descriptionText;

    public NotificationViewHolder(View v, boolean flag) {
        super(v);
        if (flag) {
            dateText = (TextView) v.findViewById(R.id.notif_date);
            descriptionText = (TextView) v.findViewById(R.id.notif_description);
            eventIcon = (ImageView) v.findViewById(R.id.notif_event);
            chatIcon = (ImageView) v.findViewById(R.id.chat_icon);
            container = (RelativeLayout) v.findViewById(R.id.viewholder);
        }
    }
}
