package com.fenbevan.getapp.ui.timeline.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenbevan.getapp.R;

/**
 * Holds the title, icon and clickable row layout of one menu item, so binding does not repeat the
 * view lookups.
 */
public class MenuViewHolder extends RecyclerView.ViewHolder {

    public TextView title;
    public ImageView icon;
    public RelativeLayout itemLayout;

    public MenuViewHolder(View itemView){

        super(itemView);

        title = (TextView) itemView.findViewById(R.id.menu_title);
        icon= (ImageView) itemView.findViewById(R.id.menu_icon);
        itemLayout= (RelativeLayout) itemView.findViewById(R.id.item_menu_layout);




    }

}
