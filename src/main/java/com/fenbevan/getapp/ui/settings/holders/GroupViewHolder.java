/*
 * Caches the views of one group row for a RecyclerView: the constructor looks up the name, number,
 * image, swipe layout and delete action once, so binding code can reuse them without repeated
 * findViewById calls.
 */
package com.fenbevan.getapp.ui.settings.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.fenbevan.getapp.R;

public class GroupViewHolder extends RecyclerView.ViewHolder {

    public TextView groupName, groupNumber;
    public ImageView groupImage;
    public SwipeLayout swipeDeleteRight;
    public TextView deleteGroupAction;

    public GroupViewHolder(View itemView) {
        super(itemView);
        this.groupName = (TextView) itemView.findViewById(R.id.group_name);
        this.groupNumber = (TextView) itemView.findViewById(R.id.group_number);
        this.groupImage = (ImageView) itemView.findViewById(R.id.group_image);
        this.swipeDeleteRight = (SwipeLayout) itemView.findViewById(R.id.swipe_delete_right);
        this.deleteGroupAction = (TextView) itemView.findViewById(R.id.delete_group_action);
    }
}
