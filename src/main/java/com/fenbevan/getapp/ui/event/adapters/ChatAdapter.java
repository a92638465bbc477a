/*
 * Binds a list of chat messages to RecyclerView rows. Every row is inflated from one chat-message
 * layout that holds both an own-message bubble and a received-message bubble. bindMessage compares
 * the message's user with the current user's phone from ServiceMain to pick which bubble shows,
 * then fills in the text, the date line, the attachment preview, the margins, the tap actions and
 * the pending-status clock. The adapter keeps its own copy of the list: setChats replaces it, and
 * the delete action on own messages asks ServiceMain to stop the chat sender and delete the chat,
 * then removes the entry and redraws. Tapping an attachment stores the chat in ServiceMain and
 * opens a full-screen activity, while formatDate turns timestamps into today, yesterday, a weekday
 * or a full date.
 */
package com.fenbevan.getapp.ui.event.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.Glide;
import com.fenbevan.getapp.R;
import com.fenbevan.getapp.ServiceMain;
import com.fenbevan.getapp.backend.CalendarConstants.SendStatus;
import com.fenbevan.getapp.customui.DateFormatter;
import com.fenbevan.getapp.models.Chat;
import com.fenbevan.getapp.ui.event.fullscreen.FullScreenViewActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Extends the untyped RecyclerView.Adapter, so holders travel as RecyclerView.ViewHolder and are
 * cast back to ChatViewHolder when bound; there is a single row layout and the view type is never
 * used to choose between layouts.
 */
public class ChatAdapter extends RecyclerView.Adapter {

    /**
     * Adapter-owned list: setChats copies the caller's entries into it instead of keeping the
     * caller's list, so later changes to the caller's list are not seen until setChats runs again,
     * and rows removed by the delete action leave the caller's list as it was.
     */
    private ArrayList<Chat> chats = new ArrayList<Chat>();
    /**
     * Used for resources, the window manager, Glide requests and starting the full-screen
     * activity; the intent is given FLAG_ACTIVITY_NEW_TASK, which Android requires when an
     * activity is started from a context that is not an Activity.
     */
    private Context context;
    /**
     * Supplies the current user, whose phone number marks a message as one's own, plus
     * stopChatSender and deleteChat for the delete action and setSelectedChat for handing a tapped
     * chat to the full-screen screen.
     */
    private ServiceMain serviceMain;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast relies on onCreateViewHolder always returning a ChatViewHolder; the position
        // argument is passed along, but bindMessage reads the holder's own adapter position
        // instead.
        bindMessage((ChatViewHolder)holder,position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is forwarded as itemLayout, but createMessageViewHolder inflates the same
        // layout whatever value arrives.
        return createMessageViewHolder(parent,viewType);
    }


    /**
     * The list starts empty, so getItemCount returns 0 until setChats is called.
     */
    public ChatAdapter(Context context, ServiceMain serviceMain) {
        this.context = context;
        this.serviceMain = serviceMain;
    }

    /**
     * Clears and refills the adapter's list without calling any notify method, so the RecyclerView
     * only shows the new entries once the caller notifies the adapter or attaches it; passing null
     * makes addAll throw a NullPointerException after the old entries are already cleared.
     */
    public void setChats(ArrayList<Chat> chats){
        this.chats.clear();
        this.chats.addAll(chats);
    }

    public ChatViewHolder createMessageViewHolder(ViewGroup viewGroup, int itemLayout) {
        // Inflating with a null root means the layout_ attributes on the layout's root element are
        // not applied; RecyclerView gives the view default layout params when it is added.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_chat_message, null);
        return new ChatViewHolder(v);
    }



    /**
     * Rows are recycled, so each branch below sets the visibility of both the own and the received
     * views, the margins and the click listeners explicitly; anything left unset would keep the
     * state of whatever message the row showed before. Both bubbles get the same text and images,
     * and visibility alone decides which one the user sees.
     */
    public void bindMessage(final ChatViewHolder holder, int pos) {
        // The chat is looked up at the holder's current adapter position, not at pos.
        final Chat chat = chats.get(holder.getAdapterPosition());
        Log.v("PROVA", "" + holder.getAdapterPosition());
        // getDate() holds seconds; multiplying by 1000L makes the product a long in milliseconds,
        // so a value such as 2,000,000,000 becomes 2,000,000,000,000 ms instead of exceeding the
        // int range.
        formatDate(chat.getDate()*1000L);
        // Builds "<user name>, <day label> - <time>"; for a message sent the day before, the day
        // label is the chat_yesterday string and the time comes from DateFormatter.formatTime.
        holder.senderName.setText(chat.getUser_name() + ", " + formatDate(chat.getDate()*1000L) + " - " + DateFormatter.formatTime(chat.getDate()*1000L,context));
        // The same day label and time as the sender line, but without the user name.
        holder.senderTimestamp.setText(formatDate(chat.getDate()*1000L) + " - " + DateFormatter.formatTime(chat.getDate()*1000L,context));
        // A null text is written as an empty string, so a recycled row never keeps the previous
        // message's text in either bubble.
        if(chat.getText()!=null) {
            holder.messageText.setText(chat.getText());
            holder.myMessageText.setText(chat.getText());
        }
        else{
            holder.messageText.setText("");
            holder.myMessageText.setText("");
        }
        // Margins and preview sizes are derived from the display width. On a 1080-pixel-wide
        // screen, three_fifth_width is 270 (width / 4) and half_width is 540.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int three_fifth_width = (windowManager.getDefaultDisplay().getWidth() / 4);
        final int half_width = (windowManager.getDefaultDisplay().getWidth() / 2);
        int full_width = (windowManager.getDefaultDisplay().getWidth());

        // A message counts as one's own when its user equals the current user's phone. The own
        // bubble is then shown and the received one is made GONE; the received triangle becomes
        // INVISIBLE, so it still takes up its space.
        if(chat.getUser().equals(serviceMain.getCurrentUser().getPhone())){
            holder.myChatLayout.setVisibility(View.VISIBLE);
            holder.chatLayout.setVisibility(View.GONE);
            holder.chatTriangle.setVisibility(View.INVISIBLE);
            holder.myTriangle.setVisibility(View.VISIBLE);

            // A null text hides the own text view entirely rather than leaving an empty line
            // inside the bubble.
            if(chat.getText()==null)
                holder.myMessageText.setVisibility(View.GONE);
            else
                holder.myMessageText.setVisibility(View.VISIBLE);

            // Swiping to reveal the delete action works only for own messages whose id is null,
            // empty or exactly "-". For example, an id of "-" enables the swipe, while any other
            // non-empty id disables it.
            if(chat.getId()!=null && !chat.getId().isEmpty() && !chat.getId().equals("-")) {
                holder.swipeLayout.setSwipeEnabled(false);
            }
            else{
                holder.swipeLayout.setSwipeEnabled(true);
            }


           // A fresh listener is attached on every bind, so it captures the chat bound in this
           // call; the row position is read only at click time because earlier deletions may have
           // shifted it.
           holder.deleteLayout.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                   int adapterPosition = holder.getAdapterPosition();
                   // NO_POSITION (-1) is reported while the holder is being removed or the data
                   // has changed without a new layout yet; returning here keeps chats.remove from
                   // being called with -1.
                   if (adapterPosition == RecyclerView.NO_POSITION)
                       return;
                   holder.swipeLayout.close(); // close the swipe layout before removing the item
                   // The sender is stopped before the chat is deleted, and the row leaves the
                   // list only after both calls. The whole list is then redrawn, so positions of
                   // later rows are rebound.
                   serviceMain.stopChatSender();
                   serviceMain.deleteChat(chat);
                   // The entry is removed by its current position from the adapter's own list, so
                   // the caller's list passed to setChats is unaffected.
                   chats.remove(adapterPosition);
                   notifyDataSetChanged();
               }
           });

        }
        else{
            // Mirror of the own-message case for received messages. Swipe is always disabled here,
            // so received messages can never reveal the delete action.
            holder.myChatLayout.setVisibility(View.GONE);
            holder.chatLayout.setVisibility(View.VISIBLE);
            holder.myTriangle.setVisibility(View.INVISIBLE);
            holder.chatTriangle.setVisibility(View.VISIBLE);
            if(chat.getText()==null)
                holder.messageText.setVisibility(View.GONE);
            else
                holder.messageText.setVisibility(View.VISIBLE);
            holder.swipeLayout.setSwipeEnabled(false);
        }

        // An attachment counts as present only when its URL is non-null and non-empty. Its bubble
        // then gets a margin of half_width on the far side (540 on a 1080-pixel screen), which
        // limits it to roughly half the screen, and the preview is chosen by the start of the MIME
        // type.
        if((chat.getAttachmentUrl()!=null && !chat.getAttachmentUrl().isEmpty())) {

            holder.myImage.setVisibility(View.VISIBLE);
            holder.chatImage.setVisibility(View.VISIBLE);

            // Both layouts get new margins because the row holds both of them and a recycled row
            // may switch sides later; calling setLayoutParams after changing the params is what
            // makes the view lay itself out again.
            RelativeLayout.LayoutParams paramsUser = (RelativeLayout.LayoutParams) holder.myChatLayout.getLayoutParams();
            paramsUser.leftMargin = half_width;
            RelativeLayout.LayoutParams paramsFriend = (RelativeLayout.LayoutParams) holder.chatLayout.getLayoutParams();
            paramsFriend.rightMargin = half_width;

            holder.myChatLayout.setLayoutParams(paramsUser);
            holder.chatLayout.setLayoutParams(paramsFriend);

            // For documents, the placeholder and type icon are hidden and the size is shown as the
            // attachment size divided by 1024 and rounded: 153600 gives "150kb" and 1500 gives
            // "1kb".
            if (chat.getAttachmentMimeType().startsWith("application")) {
                holder.chatPlaceholder.setVisibility(View.GONE);
                holder.myPlaceholder.setVisibility(View.GONE);
                holder.chatType.setVisibility(View.GONE);
                holder.myType.setVisibility(View.GONE);
                holder.chatSize.setVisibility(View.VISIBLE);
                holder.myChatSize.setVisibility(View.VISIBLE);
                holder.chatSize.setText(Math.round(chat.getAttachmentSize()/1024f) + "kb");
                holder.myChatSize.setText(Math.round(chat.getAttachmentSize()/1024f) + "kb");
                // With a preview URL, that preview is loaded into both image views; without one,
                // the img_file_default drawable goes through the same pipeline so the result has
                // the same size and corners.
                if(chat.getAttachmentPreviewUrl()!=null){
                    // Glide decodes the image as a bitmap, scales and center-crops it to a
                    // half_width square (540×540 on a 1080-pixel screen) and hands it to the
                    // custom target.
                    Glide.with(context)
                            .load(chat.getAttachmentPreviewUrl())
                            .asBitmap()
                            .override(half_width, half_width)
                            .centerCrop()
                            .into(new BitmapImageViewTarget(holder.myImage){
                                // setResource is overridden so the bitmap is shown as a
                                // RoundedBitmapDrawable with a 20-pixel corner radius instead of
                                // as the plain bitmap.
                                @Override
                                protected void setResource(Bitmap myImage) {
                                    RoundedBitmapDrawable circularBitmapDrawable =
                                            RoundedBitmapDrawableFactory.create(context.getResources(), myImage);
                                    circularBitmapDrawable.setCornerRadius(20);
                                    holder.myImage.setImageDrawable(circularBitmapDrawable);
                                    holder.myImage.setAdjustViewBounds(true);
                                }
                            });
                    // Same request for the received bubble's image view, so whichever bubble is
                    // visible has the picture.
                    Glide.with(context)
                            .load(chat.getAttachmentPreviewUrl())
                            .asBitmap()
                            .override(half_width, half_width)
                            .centerCrop()
                            .into(new BitmapImageViewTarget(holder.chatImage){
                                @Override
                                protected void setResource(Bitmap chatImage) {
                                    RoundedBitmapDrawable circularBitmapDrawable =
                                            RoundedBitmapDrawableFactory.create(context.getResources(), chatImage);
                                    circularBitmapDrawable.setCornerRadius(20);
                                    holder.chatImage.setImageDrawable(circularBitmapDrawable);
                                    holder.chatImage.setAdjustViewBounds(true);
                                }
                            });}
                else{
                    // The default file drawable is loaded through Glide rather than set directly,
                    // so it gets the same square crop and rounded corners as a real preview.
                    Glide.with(context)
                            .load(R.drawable.img_file_default)
                            .asBitmap()
                            .override(half_width, half_width)
                            .centerCrop()
                            .into(new BitmapImageViewTarget(holder.myImage){
                                @Override
                                protected void setResource(Bitmap myImage) {
                                    RoundedBitmapDrawable circularBitmapDrawable =
                                            RoundedBitmapDrawableFactory.create(context.getResources(), myImage);
                                    circularBitmapDrawable.setCornerRadius(20);
                                    holder.myImage.setImageDrawable(circularBitmapDrawable);
                                    holder.myImage.setAdjustViewBounds(true);                                }
                            });
                    Glide.with(context)
                            .load(R.drawable.img_file_default)
                            .asBitmap()
                            .override(half_width, half_width)
                            .centerCrop()
                            .into(new BitmapImageViewTarget(holder.chatImage){
                                @Override
                                protected void setResource(Bitmap chatImage) {
                                    RoundedBitmapDrawable circularBitmapDrawable =
                                            RoundedBitmapDrawableFactory.create(context.getResources(), chatImage);
                                    circularBitmapDrawable.setCornerRadius(20);
                                    holder.chatImage.setImageDrawable(circularBitmapDrawable);
                                    holder.chatImage.setAdjustViewBounds(true);
                                }
                            });
                }
            }
            else if (chat.getAttachmentMimeType().startsWith("text")) {
                holder.chatPlaceholder.setVisibility(View.GONE);
                holder.myPlaceholder.setVisibility(View.GONE);
                holder.chatType.setVisibility(View.GONE);
                holder.myType.setVisibility(View.GONE);
                holder.chatSize.setVisibility(View.VISIBLE);
                holder.myChatSize.setVisibility(View.VISIBLE);
                holder.chatSize.setText(Math.round(chat.getAttachmentSize()/1024f) + "kb");
                holder.myChatSize.setText(Math.round(chat.getAttachmentSize()/1024f) + "kb");
                if(chat.getAttachmentPreviewUrl()!=null){
                    Glide.with(context)
                            .load(chat.getAttachmentPreviewUrl())
                            .asBitmap()
                            .override(half_width, half_width)
                            .centerCrop()
                            .into(new BitmapImageViewTarget(holder.myImage){
                                @Override
                                protected void setResource(Bitmap myImage) {
                                    RoundedBitmapDrawable circularBitmapDrawable =
                                            RoundedBitmapDrawableFactory.create(context.getResources(), myImage);
                                    circularBitmapDrawable.setCornerRadius(20);
                                    holder.myImage.setImageDrawable(circularBitmapDrawable);
                                    holder.myImage.setAdjustViewBounds(true);
                                }
                            });
                    Glide.with(context)
                            .load(chat.getAttachmentPreviewUrl())
                            .asBitmap()
                            .override(half_width, half_width)
                            .centerCrop()
                            .into(new BitmapImageViewTarget(holder.chatImage){
                                @Override
                                protected void setResource(Bitmap chatImage) {
                                    RoundedBitmapDrawable circularBitmapDrawable =
                                            RoundedBitmapDrawableFactory.create(context.getResources(), chatImage);
                                    circularBitmapDrawable.setCornerRadius(20);
                                    holder.chatImage.setImageDrawable(circularBitmapDrawable);
                                    holder.chatImage.setAdjustViewBounds(true);
                                }
                            });}
                else{
                    Glide.with(context)
                            .load(R.drawable.img_file_default)
                            .asBitmap()
                            .override(half_width, half_width)
                            .centerCrop()
                            .into(new BitmapImageViewTarget(holder.myImage){
                                @Override
                                protected void setResource(Bitmap myImage) {
                                    RoundedBitmapDrawable circularBitmapDrawable =
                                            RoundedBitmapDrawableFactory.create(context.getResources(), myImage);
                                    circularBitmapDrawable.setCornerRadius(20);
                                    holder.myImage.setImageDrawable(circularBitmapDrawable);
                                    holder.myImage.setAdjustViewBounds(true);                                }
                            });
                    Glide.with(context)
                            .load(R.drawable.img_file_default)
                            .asBitmap()
                            .override(half_width, half_width)
                            .centerCrop()
                            .into(new BitmapImageViewTarget(holder.chatImage){
                                @Override
                                protected void setResource(Bitmap chatImage) {
                                    RoundedBitmapDrawable circularBitmapDrawable =
                                            RoundedBitmapDrawableFactory.create(context.getResources(), chatImage);
                                    circularBitmapDrawable.setCornerRadius(20);
                                    holder.chatImage.setImageDrawable(circularBitmapDrawable);
                                    holder.chatImage.setAdjustViewBounds(true);
                                }
                            });
                }
            }
            else if (chat.getAttachmentMimeType().startsWith("audio")) {
                holder.chatPlaceholder.setVisibility(View.VISIBLE);
                holder.myPlaceholder.setVisibility(View.VISIBLE);
                holder.chatType.setVisibility(View.VISIBLE);
                holder.myType.setVisibility(View.VISIBLE);
                holder.chatSize.setVisibility(View.VISIBLE);
                holder.myChatSize.setVisibility(View.VISIBLE);
                holder.chatType.setImageDrawable(ContextCompat.getDrawable(context,R.drawable
                        .getapp_chat_microphone_on));
                holder.myType.setImageDrawable(ContextCompat.getDrawable(context,R.drawable
                        .getapp_chat_microphone_on));
                holder.chatSize.setText(chat.getAttachmentSize() + "s");
                holder.myChatSize.setText(chat.getAttachmentSize() + "s");
                // The preview URL is loaded without a null check, unlike the document and text
                // cases.
                Glide.with(context)
                        .load(chat.getAttachmentPreviewUrl())
                        .asBitmap()
                        .override(half_width, half_width)
                        .centerCrop()
                        .into(new BitmapImageViewTarget(holder.myImage){
                            @Override
                            protected void setResource(Bitmap myImage) {
                                RoundedBitmapDrawable circularBitmapDrawable =
                                        RoundedBitmapDrawableFactory.create(context.getResources(), myImage);
                                circularBitmapDrawable.setCornerRadius(20);
                                holder.myImage.setImageDrawable(circularBitmapDrawable);
                                holder.myImage.setAdjustViewBounds(true);
                            }
                        });
                Glide.with(context)
                        .load(chat.getAttachmentPreviewUrl())
                        .asBitmap()
                        .override(half_width, half_width)
                        .centerCrop()
                        .into(new BitmapImageViewTarget(holder.chatImage){
                            @Override
                            protected void setResource(Bitmap chatImage) {
                                RoundedBitmapDrawable circularBitmapDrawable =
                                        RoundedBitmapDrawableFactory.create(context.getResources(), chatImage);
                                circularBitmapDrawable.setCornerRadius(20);
                                holder.chatImage.setImageDrawable(circularBitmapDrawable);
                                holder.chatImage.setAdjustViewBounds(true);
                            }
                        });

            }
            else if (chat.getAttachmentMimeType().startsWith("image")) {
                holder.chatPlaceholder.setVisibility(View.GONE);
                holder.myPlaceholder.setVisibility(View.GONE);
                holder.chatType.setVisibility(View.GONE);
                holder.myType.setVisibility(View.GONE);
                holder.chatSize.setVisibility(View.GONE);
                holder.myChatSize.setVisibility(View.GONE);
                // The preview URL is used when present, otherwise the full attachment URL: with no
                // preview, an attachment URL of ".../photo.jpg" is loaded directly. Because
                // attachmentUrl is already known to be non-null here, imageUrl never ends up null.
                String imageUrl="";
                if(chat.getAttachmentPreviewUrl()==null) {
                    imageUrl = chat.getAttachmentUrl();
                    if(chat.getAttachmentUrl().contains("googleusercontent")) imageUrl = chat.getAttachmentUrl();
                }
                else {
                    imageUrl = chat.getAttachmentPreviewUrl();
                    if (chat.getAttachmentUrl().contains("videowait"))
                        imageUrl = chat.getAttachmentPreviewUrl();
                 }
                Glide.with(context)
                        .load(imageUrl+"")
                        .asBitmap()
                        .override(half_width, half_width)
                        .centerCrop()
                        .into(new BitmapImageViewTarget(holder.myImage){
                            @Override
                            protected void setResource(Bitmap myImage) {
                                RoundedBitmapDrawable circularBitmapDrawable =
                                        RoundedBitmapDrawableFactory.create(context.getResources(), myImage);
                                circularBitmapDrawable.setCornerRadius(20);
                                holder.myImage.setImageDrawable(circularBitmapDrawable);
                                holder.myImage.setAdjustViewBounds(true);
                            }
                            // When Glide supplies an error drawable, it is shown as a circle
                            // (setCircular) instead of with rounded corners; the cast requires
                            // that drawable to be a BitmapDrawable. When there is no error
                            // drawable, nothing is set here.
                            @Override
                            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                if (errorDrawable != null) {
                                        RoundedBitmapDrawable circularBitmapDrawable =
                                                RoundedBitmapDrawableFactory.create(context.getResources(), ((BitmapDrawable)errorDrawable).getBitmap());
                                        circularBitmapDrawable.setCircular(true);
                                        holder.myImage.setImageDrawable(circularBitmapDrawable);
                                }
                            }
                        });
                // Same request and failure handling for the received bubble's image view.
                Glide.with(context)
                        .load(imageUrl+"")
                        .asBitmap()
                        .override(half_width, half_width)
                        .centerCrop()
                        .into(new BitmapImageViewTarget(holder.chatImage){
                            @Override
                            protected void setResource(Bitmap chatImage) {
                                RoundedBitmapDrawable circularBitmapDrawable =
                                        RoundedBitmapDrawableFactory.create(context.getResources(), chatImage);
                                circularBitmapDrawable.setCornerRadius(20);
                                holder.chatImage.setImageDrawable(circularBitmapDrawable);
                                holder.chatImage.setAdjustViewBounds(true);
                            }
                            @Override
                            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                if (errorDrawable != null) {
                                    RoundedBitmapDrawable circularBitmapDrawable =
                                            RoundedBitmapDrawableFactory.create(context.getResources(), ((BitmapDrawable)errorDrawable).getBitmap());
                                    circularBitmapDrawable.setCircular(true);
                                    holder.chatImage.setImageDrawable(circularBitmapDrawable);
                                }
                            }
                        });

            }
            else if (chat.getAttachmentMimeType().startsWith("video")) {
                holder.chatPlaceholder.setVisibility(View.VISIBLE);
                holder.myPlaceholder.setVisibility(View.VISIBLE);
                holder.chatType.setVisibility(View.VISIBLE);
                holder.myType.setVisibility(View.VISIBLE);
                holder.chatSize.setVisibility(View.VISIBLE);
                holder.myChatSize.setVisibility(View.VISIBLE);
                holder.chatType.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.video_thumb));
                holder.myType.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.video_thumb));
                holder.chatSize.setText(chat.getAttachmentSize() + "s");
                holder.myChatSize.setText(chat.getAttachmentSize() + "s");

                // Both arms load getAttachmentPreviewUrl() into both image views with the same
                // square crop and 20-pixel corners.
                if(chat.getAttachmentPreviewUrl()==null) {
                    Glide.with(context)
                            .load(chat.getAttachmentPreviewUrl())
                            .asBitmap()
                            .override(half_width, half_width)
                            .centerCrop()
                            .into(new BitmapImageViewTarget(holder.myImage){
                                @Override
                                protected void setResource(Bitmap myImage) {
                                    RoundedBitmapDrawable circularBitmapDrawable =
                                            RoundedBitmapDrawableFactory.create(context.getResources(), myImage);
                                    circularBitmapDrawable.setCornerRadius(20);
                                    holder.myImage.setImageDrawable(circularBitmapDrawable);
                                    holder.myImage.setAdjustViewBounds(true);                                }
                            });
                    Glide.with(context)
                            .load(chat.getAttachmentPreviewUrl())
                            .asBitmap()
                            .override(half_width, half_width)
                            .centerCrop()
                            .into(new BitmapImageViewTarget(holder.chatImage){
                                @Override
                                protected void setResource(Bitmap chatImage) {
                                    RoundedBitmapDrawable circularBitmapDrawable =
                                            RoundedBitmapDrawableFactory.create(context.getResources(), chatImage);
                                    circularBitmapDrawable.setCornerRadius(20);
                                    holder.chatImage.setImageDrawable(circularBitmapDrawable);
                                    holder.chatImage.setAdjustViewBounds(true);
                                }
                            });}
                else{
                    Glide.with(context)
                            .load(chat.getAttachmentPreviewUrl())
                            .asBitmap()
                            .override(half_width, half_width)
                            .centerCrop()
                            .into(new BitmapImageViewTarget(holder.myImage){
                                @Override
                                protected void setResource(Bitmap myImage) {
                                    RoundedBitmapDrawable circularBitmapDrawable =
                                            RoundedBitmapDrawableFactory.create(context.getResources(), myImage);
                                    circularBitmapDrawable.setCornerRadius(20);
                                    holder.myImage.setImageDrawable(circularBitmapDrawable);
                                    holder.myImage.setAdjustViewBounds(true);
                                }
                            });
                    Glide.with(context)
                            .load(chat.getAttachmentPreviewUrl())
                            .asBitmap()
                            .override(half_width, half_width)
                            .centerCrop()
                            .into(new BitmapImageViewTarget(holder.chatImage){
                                @Override
                                protected void setResource(Bitmap chatImage) {
                                    RoundedBitmapDrawable circularBitmapDrawable =
                                            RoundedBitmapDrawableFactory.create(context.getResources(), chatImage);
                                    circularBitmapDrawable.setCornerRadius(20);
                                    holder.chatImage.setImageDrawable(circularBitmapDrawable);
                                    holder.chatImage.setAdjustViewBounds(true);
                                }
                            });
                }
            }
        } else{
            // Without an attachment, every media view is hidden and the far-side margin becomes
            // three_fifth_width (width / 4, so 270 on a 1080-pixel screen), which lets text
            // bubbles span about three quarters of the screen.
            holder.chatImage.setVisibility(View.GONE);
            holder.myImage.setVisibility(View.GONE);
            holder.chatPlaceholder.setVisibility(View.GONE);
            holder.myPlaceholder.setVisibility(View.GONE);
            holder.chatType.setVisibility(View.GONE);
            holder.myType.setVisibility(View.GONE);
            holder.chatSize.setVisibility(View.GONE);
            holder.myChatSize.setVisibility(View.GONE);
            RelativeLayout.LayoutParams paramsUser = (RelativeLayout.LayoutParams) holder.myChatLayout.getLayoutParams();
            paramsUser.leftMargin = three_fifth_width;
            RelativeLayout.LayoutParams paramsFriend = (RelativeLayout.LayoutParams) holder.chatLayout.getLayoutParams();
            paramsFriend.rightMargin = three_fifth_width;
            holder.myChatLayout.setLayoutParams(paramsUser);
            holder.chatLayout.setLayoutParams(paramsFriend);
        }
        // For chats of type 2, the image listeners are cleared explicitly, because a recycled row
        // could otherwise keep the listener set for an earlier message.
        if(chat.getType()==2){
            holder.chatImage.setOnClickListener(null);
            holder.myImage.setOnClickListener(null);
        }
        else{
            // The intent carries only a "type" extra: a MIME type containing "png" or "image"
            // gives image, then audio, then video, and anything else gives docs, so
            // "application/pdf" maps to docs. When there is no attachment URL, the MIME type is
            // never read and the type is docs.
            holder.chatImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Intent myIntent = new Intent(context, FullScreenViewActivity.class);
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if(chat.getAttachmentUrl()!=null && (chat.getAttachmentMimeType().contains("png") || (chat.getAttachmentMimeType().contains("image"))))
                        myIntent.putExtra("type","image");
                    else if(chat.getAttachmentUrl()!=null && chat.getAttachmentMimeType().contains("audio"))
                        myIntent.putExtra("type","audio");
                    else if(chat.getAttachmentUrl()!=null && chat.getAttachmentMimeType().contains("video"))
                        myIntent.putExtra("type","video");
                    else
                        myIntent.putExtra("type","docs");
                    // The chat itself is not put into the intent; it is handed over through
                    // serviceMain.setSelectedChat, which runs before the activity is started.
                    serviceMain.setSelectedChat(chat);
                    context.startActivity(myIntent);
                }
            });
            // Same tap handling for the own bubble's image, with the same type rules and the same
            // hand-over through ServiceMain.
            holder.myImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Intent myIntent = new Intent(context, FullScreenViewActivity.class);
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if(chat.getAttachmentUrl()!=null && (chat.getAttachmentMimeType().contains("png") || (chat.getAttachmentMimeType().contains("image"))))
                        myIntent.putExtra("type","image");
                    else if(chat.getAttachmentUrl()!=null && chat.getAttachmentMimeType().contains("audio"))
                        myIntent.putExtra("type","audio");
                    else if(chat.getAttachmentUrl()!=null && chat.getAttachmentMimeType().contains("video"))
                        myIntent.putExtra("type","video");
                    else
                        myIntent.putExtra("type","docs");
                    serviceMain.setSelectedChat(chat);
                    context.startActivity(myIntent);
                }
            });
        }

        // Messages whose status is NONE, SENDING or FAILED show a clock on the side of the visible
        // bubble, using the same own-message test as above; any other status hides both clocks.
        if(chat.getChatStatus()==SendStatus.NONE ||
                chat.getChatStatus()==SendStatus.SENDING ||
                chat.getChatStatus()==SendStatus.FAILED) {
            if(chat.getUser().equals(serviceMain.getCurrentUser().getPhone())) {
                holder.chatClock.setVisibility(View.GONE);
                holder.myClock.setVisibility(View.VISIBLE);
            }
            else{
                holder.myClock.setVisibility(View.GONE);
                holder.chatClock.setVisibility(View.VISIBLE);
            }
        }
        else{
            holder.chatClock.setVisibility(View.GONE);
            holder.myClock.setVisibility(View.GONE);
        }



        // The content layouts are visible only when the message has no text, which is the
        // attachment-only case.
        if(chat.getText()!=null){
            holder.contentLayout.setVisibility(View.GONE);
            holder.myContentLayout.setVisibility(View.GONE);
        }
        else{
            holder.contentLayout.setVisibility(View.VISIBLE);
            holder.myContentLayout.setVisibility(View.VISIBLE);
        }
        // LinkMovementMethod makes link spans in the message text respond to taps; it is set on
        // every bind for both text views.
        holder.myMessageText.setMovementMethod(LinkMovementMethod.getInstance());
        holder.messageText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Picks a day label by comparing DAY_OF_YEAR values in the device's default calendar and time
     * zone. For example, with today on day 69 and the message on day 67, day_diff is 2, so the
     * result is the weekday name. The same year with a difference of 0 gives today, 1 gives
     * yesterday and 2 to 7 gives a weekday; a different year, a future date or an older date falls
     * back to DateFormatter.formatDate.
     */
    private String formatDate(long timestamp) {
        Calendar calDate = Calendar.getInstance();
        calDate.setTimeInMillis(timestamp);
        Calendar calNow = Calendar.getInstance();
        Date current = new Date();
        calNow.setTimeInMillis(current.getTime());
        int day_diff = calNow.get(Calendar.DAY_OF_YEAR) - calDate.get(Calendar.DAY_OF_YEAR);
        if (calDate.getFirstDayOfWeek() != 1) {
            calDate.getFirstDayOfWeek();
        }

        // The array is indexed by DAY_OF_WEEK - 1 because Calendar.SUNDAY is 1 and SATURDAY is 7;
        // a Wednesday (4) maps to index 3, chat_wednesday. The strings are read from resources on
        // every call.
        String[] days = new String[] {context.getResources().getString(R.string.chat_sunday),
                context.getResources().getString(R.string.chat_monday),
                context.getResources().getString(R.string.chat_tuesday),
                context.getResources().getString(R.string.chat_wednesday),
                context.getResources().getString(R.string.chat_thursday),
                context.getResources().getString(R.string.chat_friday),
                context.getResources().getString(R.string.chat_saturday)};

    // TODAY, YESTERDAY, WEEKDAY
        boolean sameYear = calNow.get(Calendar.YEAR) == calDate.get(Calendar.YEAR);
        // The year check makes a message from 31 December, viewed on 1 January, fall back to the
        // full date rather than produce a negative day_diff. A difference of exactly 7 yields
        // today's own weekday name.
        if (sameYear && day_diff >= 0 && day_diff <= 7) {
            switch (day_diff) {
                case 0:
                    return context.getResources().getString(R.string.chat_today);
                case 1:
                    return context.getResources().getString(R.string.chat_yesterday);
                default:
                    return days[calDate.get(Calendar.DAY_OF_WEEK) - 1];
            }
        }
        else
            return DateFormatter.formatDate(timestamp);
    }

    @Override
    public int getItemCount() {
        // Counts the adapter's own list, so rows removed by the delete action are no longer
        // counted.
        return chats.size();
    }

}
