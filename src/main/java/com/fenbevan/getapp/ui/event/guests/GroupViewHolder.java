/*
 * Caches the child views of one group row in a RecyclerView so an adapter can fill them without
 * looking them up on every bind.
 */
package com.fenbevan.getapp.ui.event.guests;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenbevan.getapp.R;

public class GroupViewHolder extends RecyclerView.ViewHolder {

    public TextView titleText;
    public TextView groupNumberText;
    public ImageView groupImage;
    public ImageView arrowImage;
    public CheckBox checkBox;

    /**
     * Each lookup runs once per row, and an id absent from the inflated layout leaves its field
     * null rather than failing here.
     */
    public GroupViewHolder(View itemView) {
        super(itemView);


        titleText = (TextView) itemView.findViewById(R.id.title);
        groupNumberText = (TextView) itemView.findViewById(R.id.group_number);
        groupImage = (ImageView) itemView.findViewById(R.id.imageGroup);
        arrowImage = (ImageView) itemView.findViewById(R.id.right_arrow);
        checkBox = (CheckBox) itemView.findViewById(R.id.itemCheckBox);
    }
}
