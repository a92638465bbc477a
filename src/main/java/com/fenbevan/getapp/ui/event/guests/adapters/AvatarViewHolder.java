/*
 * Holds the views of one avatar row (profile picture, status icon and rounded letter badge)
 * together with the context passed in by whoever creates it.
 */
package com.fenbevan.getapp.ui.event.guests.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.github.pavlospt.roundedletterview.RoundedLetterView;
import com.fenbevan.getapp.R;

public class AvatarViewHolder extends RecyclerView.ViewHolder {
    public ImageView profileImage;
    public ImageView statusImage;
    public RoundedLetterView letterView;
    public Context context;

    /**
     * The view lookups run once per holder so that binding code can reuse the fields, and an id
     * missing from the inflated layout leaves its field null.
     */
    public AvatarViewHolder(View v, Context context) {
        super(v);
        this.context = context;
        profileImage = (ImageView) v.findViewById(R.id.guest_status_profile_picture);
        statusImage = (ImageView) v.findViewById(R.id.getapp_event_status_image);
        letterView = (RoundedLetterView) v.findViewById(R.id.rlv);
    }
}
