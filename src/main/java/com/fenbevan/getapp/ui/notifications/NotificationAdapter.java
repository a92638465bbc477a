/*
 * Binds notifications to rows of an UltimateRecyclerView list and groups them under per-day
 * headers. Each row shows the notification text, its time and the linked event's cover. Chat
 * notifications also get a chat icon, and the text is bold for unread and light for read. Rows
 * find their event through ServiceMain's local store. A tap either removes a reason-2
 * notification, or selects the event in the service's home list and opens the timeline or the
 * event detail screen. Header ids pack a day into a number, and each header is labelled today or
 * with a formatted date.
 */
package com.fenbevan.getapp.ui.notifications;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.marshalchen.ultimaterecyclerview.UltimateViewAdapter;
import com.fenbevan.getapp.R;
import com.fenbevan.getapp.ServiceMain;
import com.fenbevan.getapp.backend.CalendarConstants;
import com.fenbevan.getapp.customui.DateFormatter;
import com.fenbevan.getapp.models.Event;
import com.fenbevan.getapp.models.Notification;
import com.fenbevan.getapp.ui.event.EventDetailActivity;
import com.fenbevan.getapp.ui.timeline.HomeTimeline;
import com.fenbevan.getapp.utils.ImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class NotificationAdapter extends UltimateViewAdapter {

    private final Context context;
    private LayoutInflater inflater;
    private List<Notification> notifications;
    private ServiceMain service;

    /**
     * Holders made here from a ready view get flag false, so their view fields stay null.
     */
    @Override
    public RecyclerView.ViewHolder getViewHolder(View view) {
        return holderFromView(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindNotificationRow((NotificationViewHolder) holder, position);
    }

    /**
     * Holders inflated here from notification_row get flag true and look up all five views.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        return holderFromParent(parent);
    }

    public NotificationAdapter(Context context, List<Notification> notifications, ServiceMain service) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.notifications = notifications;
        this.service = service;
    }


    /**
     * Reads the holder's adapter position rather than the position argument. It skips binding when
     * that position is past the end of the list.
     */
    public void bindNotificationRow(final NotificationViewHolder holder, int position) {

        if (holder.getAdapterPosition() < notifications.size()) {
            final Notification n = notifications.get(holder.getAdapterPosition());

            // Only hours, minutes and seconds go in the row; the day is shown by the header above
            // it.
            SimpleDateFormat month_date = new SimpleDateFormat("HH:mm:ss");
            holder.descriptionText.setText(n.getText());
            holder.dateText.setText(month_date.format(new Date(n.getDate())));

            final Event e = service.loadEvent(n.getEventAppId(), CalendarConstants.Scope.LOCAL);
            // With no local event, the pending Glide load is cleared and the drawable removed, so
            // a recycled row does not keep another notification's cover.
            if (e != null) {
                ImageLoader.loadImage(context, e.getCoverImageData(), e.getCoverUrl(), holder.eventIcon, CalendarConstants.ContactType.GETAPP);
            } else {
                Glide.clear(holder.eventIcon);
                holder.eventIcon.setImageDrawable(null);
            }

            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The event is loaded again at click time, so tapping a row whose event no
                    // longer exists does nothing.
                    Event event = service.loadEvent(n.getEventAppId(), CalendarConstants.Scope.LOCAL);
                    if (event == null) {
                        return;
                    }
                    // Reason 2 only removes the notification from the service and restyles the row
                    // as read, without opening a screen.
                    if (n.getReason() == 2) {
                        service.removeNotification(n.getNotificationId());
                        Typeface typefaceLight = Typeface.createFromAsset(context.getAssets(),"fonts/Lato-Regular.ttf");
                        holder.descriptionText.setTypeface(typefaceLight);
                        holder.descriptionText.setTextColor(Color.parseColor("#a0a5ab"));
                    } else {
                        // The home list's own object for this event becomes the selected event. If
                        // the event is not in the list, indexOf gives -1 and the tap ends here.
                        int selected = service.getHomeList().indexOf(event);

                        if (selected >= 0 && selected < service.getHomeList().size()) {
                            service.setSelectedEvent(service.getHomeList().get(selected));
                        }
                        else {
                            return;
                        }

                        // Status 0 opens the timeline; any other status opens the event detail.
                        if (service.getHomeList().get(selected).getStatus() == 0) {
                            Intent intent = new Intent(context,HomeTimeline.class);
                            context.startActivity(intent);
                        } else {
                            Intent intent = new Intent(context, EventDetailActivity.class);
                            int index = service.getHomeList().indexOf(event);
                            if (index >= 0 && index < service.getHomeList().size()) {
                                service.setSelectedEvent(service.getHomeList().get(index));
                            }
                            else {
                                return;
                            }
                            // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a context that
                            // is not an activity.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // A chat notification adds the is_chat extra and calls deleteContact
                            // with the event id. Any other notification calls syncPhoneToDatabase
                            // with it.
                            if (n.getChatAppId() != null) {
                                intent.putExtra("is_chat", true);
                                service.deleteContact(n.getEventAppId());
                            } else {
                                service.syncPhoneToDatabase(n.getEventAppId());
                            }
                            context.startActivity(intent);
                        }
                    }
                }
            });

            // The chat icon shows only for chat notifications, and switches to the off drawable
            // once the notification is read.
            if (n.getChatAppId() != null) {
                holder.chatIcon.setVisibility(View.VISIBLE);
                if (n.isRead()) {
                    holder.chatIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.chat_notification_off));
                } else {
                    holder.chatIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.chat_notification));
                }
            } else {
                holder.chatIcon.setVisibility(View.GONE);
            }

            // Both branches set the typeface and colour on every bind, so a recycled row never
            // keeps the previous row's style. Read rows use grey Lato Regular; unread rows use
            // black Lato Bold.
            if (n.isRead()) {
                Typeface typefaceLight = Typeface.createFromAsset(context.getAssets(),"fonts/Lato-Regular.ttf");
                holder.descriptionText.setTypeface(typefaceLight);
                holder.descriptionText.setTextColor(Color.parseColor("#a0a5ab"));
            }else {
                Typeface typefaceLight = Typeface.createFromAsset(context.getAssets(),"fonts/Lato-Bold.ttf");
                holder.descriptionText.setTypeface(typefaceLight);
                holder.descriptionText.setTextColor(Color.parseColor("#000000"));
            }
        }
    }

    @Override
    public int getAdapterItemCount() {
        return notifications.size();
    }

    public NotificationViewHolder holderFromView(View view) {
        return new NotificationViewHolder(view, false);
    }

    public NotificationViewHolder holderFromParent(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_row, parent, false);
        return new NotificationViewHolder(v, true);
    }

    @Override
    public void toggleSelection(int pos) {
        super.toggleSelection(pos);
    }

    @Override
    public void setSelected(int pos) {
        super.setSelected(pos);
    }

    @Override
    public void clearSelection(int pos) {
        super.clearSelection(pos);
    }

    /**
     * Combines year, zero-based month and day as year * 10000 + month * 100 + day. For example,
     * 2020, 3 and 17 give 20200317. Any exception gives 0.
     */
    @Override
    public long generateHeaderId(int position) {
        long header;
        try {
            Notification notification = notifications.get(position);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(notification.getDate());
            // Multiplying the year by 10000L makes the sum a long before the month and day terms
            // are added.
            header = c.get(Calendar.YEAR) * 10000L + c.get(Calendar.MONTH) * 100 + c.get(Calendar.DAY_OF_MONTH);
        } catch (Exception e) {
            return 0;
        }
        return header;
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.test_header, parent, false);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindHeaderViewHolder(final RecyclerView.ViewHolder viewholder, int position) {
        // Guards on the holder's adapter position, but reads the notification at the position
        // argument.
        if (viewholder.getAdapterPosition() < notifications.size()) {
            TextView header = (TextView) viewholder.itemView.findViewById(R.id.current_day);
            Notification notification = notifications.get(position);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // The notification's day and today are both reduced to midnight, written with one
            // pattern and parsed back, so equal dates mean the same calendar day. The month stays
            // zero-based in the text on both sides, so the comparison still matches: day 17 of
            // month index 2 is written as year-2-17 0:0:0.
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(notification.getDate());
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            Date date = null;
            try {
                date = format.parse(c.get(Calendar.YEAR) + "-" + c.get(Calendar.MONTH) + "-" + c.get(Calendar.DAY_OF_MONTH) + " " + c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE) + ":" + c.get(Calendar.SECOND));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            Calendar today = Calendar.getInstance();
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);
            Date today_date = null;
            try {
                today_date = format.parse(today.get(Calendar.YEAR) + "-" + today.get(Calendar.MONTH) + "-" + today.get(Calendar.DAY_OF_MONTH) + " " + today.get(Calendar.HOUR_OF_DAY) + ":" + today.get(Calendar.MINUTE) + ":" + today.get(Calendar.SECOND));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Today gets the R.string.today label in the default bold face. Any other day gets
            // DateFormatter's text in Lato Italic.
            if (today_date.equals(date)) {
                AssetManager mngr = context.getAssets();
                Typeface typeface = Typeface.createFromAsset(mngr, "fonts/Lato-BoldItalic.ttf");
                Typeface boldTypeface = Typeface.create(typeface, Typeface.NORMAL);
                header.setText(context.getResources().getString(R.string.today));
                header.setTypeface(null, Typeface.BOLD);
            } else {
                AssetManager mngr = context.getAssets();
                Typeface typeface = Typeface.createFromAsset(mngr, "fonts/Lato-Italic.ttf");
                Typeface boldTypeface = Typeface.create(typeface, Typeface.NORMAL);
                header.setText(DateFormatter.formatDate(notification.getDate()));
                header.setTypeface(boldTypeface);
            }
        }
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        super.onItemMove(fromPosition, toPosition);
    }

    @Override
    public void onItemDismiss(int position) {
        super.onItemDismiss(position);
    }
}
