/*
 * Holds the views of one chat row, looked up by id once in the constructor so that binding does
 * not search again. The row has two parallel sets of views: plain fields and my-prefixed ones,
 * each bound to its own id. The row sits inside a SwipeLayout in LayDown mode, with a listener
 * whose onOpen does nothing.
 */
package com.fenbevan.getapp.ui.event.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.fenbevan.getapp.R;

/**
 * The view holder of all chat rows.
 */
public class ChatViewHolder extends RecyclerView.ViewHolder {
    /**
     * Most plain fields have a my-prefixed counterpart in the same layout, such as messageText and
     * myMessageText, or chatImage and myImage.
     */
    protected LinearLayout chatLayout;
    protected TextView messageText;
    protected ImageView chatImage;
    protected TextView senderName;
    protected ImageView chatTriangle;
    protected ImageView chatClock;
    /**
     * Public fields can be set from any class. Protected ones are reachable only from this package
     * and from subclasses.
     */
    public ImageView chatPlaceholder;
    public ImageView myPlaceholder;
    protected ImageView myType;
    protected ImageView chatType;
    protected TextView chatSize;
    protected TextView myChatSize;
    public RelativeLayout contentLayout;
    public RelativeLayout myContentLayout;
    protected LinearLayout myChatLayout;
    protected TextView myMessageText;
    protected ImageView myImage;
    protected TextView senderTimestamp;
    protected ImageView myTriangle;
    protected ImageView myClock;
    public LinearLayout deleteLayout;
    public SwipeLayout swipeLayout;

    public ChatViewHolder(View view) {
        super(view);
        // findViewById returns null when the layout lacks an id. A view of another type makes the
        // cast throw ClassCastException.
        chatLayout = (LinearLayout) view.findViewById(R.id.chat_linear_layout);
        messageText = (TextView) view.findViewById(R.id.chat_message_text);
        chatImage = (ImageView) view.findViewById(R.id.chat_image);
        senderName = (TextView) view.findViewById(R.id.chat_sender_name);
        chatTriangle = (ImageView) view.findViewById(R.id.triangle);
        chatClock = (ImageView) view.findViewById(R.id.clock);
        chatPlaceholder = (ImageView) view.findViewById(R.id.chat_placeholder);
        myPlaceholder = (ImageView) view.findViewById(R.id.my_chat_placeholder);
        myType = (ImageView) view.findViewById(R.id.my_chat_type);
        chatType = (ImageView) view.findViewById(R.id.chat_type);
        chatSize = (TextView) view.findViewById(R.id.chat_size);
        myChatSize = (TextView) view.findViewById(R.id.my_chat_size);
        contentLayout = (RelativeLayout) view.findViewById(R.id.relative_content);
        myContentLayout = (RelativeLayout) view.findViewById(R.id.my_relative_content);
        myChatLayout = (LinearLayout) view.findViewById(R.id.my_chat_layout);
        myMessageText = (TextView) view.findViewById(R.id.my_chat_message_text);
        myImage = (ImageView) view.findViewById(R.id.my_chat_image);
        senderTimestamp = (TextView) view.findViewById(R.id.chat_sender_timestamp);
        myTriangle = (ImageView) view.findViewById(R.id.mytriangle);
        myClock = (ImageView) view.findViewById(R.id.myclock);

        deleteLayout = (LinearLayout)view.findViewById(R.id.delete_layout);
        // The swipe container of the message row. Unlike the other lookups, it is used right away,
        // so a layout without message_swipe_layout throws here.
        swipeLayout = (SwipeLayout) view.findViewById(R.id.message_swipe_layout);


        //set show mode.
        swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);


        // Opening the swipe has no effect of its own here.
        swipeLayout.addSwipeListener(new com.daimajia.swipe.SimpleSwipeListener(){

            @Override
            public void onOpen(SwipeLayout layout) {
            }
        });
    }

}
