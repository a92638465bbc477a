package com.fenbevan.getapp.ui.timeline.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenbevan.getapp.R;
import com.fenbevan.getapp.ui.archive.ArchiveActivity;
import com.fenbevan.getapp.ui.settings.AboutActivity;
import com.fenbevan.getapp.ui.settings.BlockedContactsActivity;
import com.fenbevan.getapp.ui.settings.GroupsActivity;
import com.fenbevan.getapp.ui.settings.NotificationsActivity;
import com.fenbevan.getapp.ui.settings.SettingsCalendarActivity;
import com.fenbevan.getapp.ui.tutorial.Tutorial;

import java.util.ArrayList;

/**
 * Adapter for the menu rows. The row's position, not its DrawerMenuItem, decides which screen a tap
 * opens, so the item list must keep the order used in the switch below.
 */
public class MenuAdapter extends RecyclerView.Adapter {

    protected ArrayList<DrawerMenuItem> items;
    protected Context context;

    public MenuAdapter(Context mContext, ArrayList<DrawerMenuItem> items){

        this.context = mContext;
        this.items = items;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {

        return createMenuViewHolder(parent,viewType);
    }

    @Override
    public int getItemCount() {

        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        bindMenuViewHolder((MenuViewHolder)holder,position);
    }


    public MenuViewHolder createMenuViewHolder(final ViewGroup parent, int viewType) {
        // Inflated with a null parent, so layout attributes on the row's root element are ignored
        // and the RecyclerView supplies default layout params.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_menu,null);
        MenuViewHolder menuViewHolder = new MenuViewHolder(v);

        return menuViewHolder;
    }

    public void bindMenuViewHolder(final MenuViewHolder holder, int position) {

        final DrawerMenuItem menuItem = items.get(holder.getAdapterPosition());
        // Set as the background, so the drawable is stretched to the view's bounds.
        holder.icon.setBackgroundResource(menuItem.getIconResId());
        // String.valueOf turns a null title into the text "null".
        holder.title.setText(String.valueOf(menuItem.getTitle()));

        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Position is read at tap time: 0 archive, 1 groups, 2 blocked contacts, 3
                // notifications, 4 calendar settings, 5 tutorial, 6 about. Any other position does
                // nothing, including NO_POSITION during a pending update.
                switch (holder.getAdapterPosition()){


                    case 0:

                        // No FLAG_ACTIVITY_NEW_TASK is set here, so context has to be an Activity.
                        context.startActivity(new Intent(context, ArchiveActivity.class));
                        break;

                    case 1:

                        context.startActivity(new Intent(context, GroupsActivity.class));
                        break;

                    case 2:

                        context.startActivity(new Intent(context, BlockedContactsActivity.class));
                        break;

                    case 3:

                        context.startActivity(new Intent(context, NotificationsActivity.class));
                        break;

                    case 4:

                        context.startActivity(new Intent(context, SettingsCalendarActivity.class));
                        break;



                    case 5:

                        context.startActivity(new Intent(context, Tutorial.class));
                        break;

                    case 6:

                        context.startActivity(new Intent(context, AboutActivity.class));
                        break;


                }



            }
        });



    }
}
