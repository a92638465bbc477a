package com.fenbevan.getapp.ui.timeline.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.marshalchen.ultimaterecyclerview.UltimateViewAdapter;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.fenbevan.getapp.R;
import com.fenbevan.getapp.ServiceMain;
import com.fenbevan.getapp.backend.CalendarConstants;
import com.fenbevan.getapp.customui.DateFormatter;
import com.fenbevan.getapp.models.Event;
import com.fenbevan.getapp.models.EventHome;
import com.fenbevan.getapp.models.Invite;
import com.fenbevan.getapp.models.Person;
import com.fenbevan.getapp.ui.event.ChatActivity;
import com.fenbevan.getapp.ui.event.EventDetailActivity;
import com.fenbevan.getapp.ui.event.GuestsActivity;
import com.fenbevan.getapp.ui.event.NewEventActivity;
import com.fenbevan.getapp.ui.event.TaskDetailActivity;
import com.fenbevan.getapp.ui.timeline.holders.TimelineViewHolder;
import com.fenbevan.getapp.utils.ImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AgendaEventsAdapter extends UltimateViewAdapter{
	// Member variables.
	private final Context context;
	private LayoutInflater inflater;
	private ArrayList < EventHome > events;
	private ServiceMain serviceMain;

	@Override
	public RecyclerView.ViewHolder getViewHolder(View view) {
		return wrapViewHolder(view);
	}
	@Override
	public void onBindViewHolder( RecyclerView.ViewHolder holder_view, int position) {
		// Every item holder comes from wrapViewHolder or inflateViewHolder, which always return
		// TimelineViewHolder. That makes this cast hold.
		bindItem ( (TimelineViewHolder) holder_view, position );
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
		return inflateViewHolder(parent);
	}

	public AgendaEventsAdapter(Context context, ArrayList < EventHome > events, ServiceMain serviceMain) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.events = events;
		this.serviceMain = serviceMain;
	}

	public void bindItem(final TimelineViewHolder holder, int position) {
		// Reads by the holder's adapter position. Positions at or past the end of the list bind
		// nothing.
		if (holder.getAdapterPosition() < events.size()) {

			final EventHome eventHome = events.get(holder.getAdapterPosition());


			final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(eventHome.getEventDate());

			String num = String.valueOf(eventHome.getUnRead());
			char[] ch = padNumber(num, 8 - num.length());

			// A row without an app id is a placeholder. It shows the no-events card, and tapping
			// it opens a new event for that row's date.
			if (eventHome.getAppID() != null) {
				holder.noEventsCard.setVisibility(View.GONE);
				holder.swipeLayout.setVisibility(View.VISIBLE);

				holder.eventTitle.setText(eventHome.getTitle());
				// The creator is matched to the current user by phone number. For your own event
				// the sender name and from-label are hidden.
				if (eventHome.getCreator().equals(serviceMain.getCurrentUser().getPhone())) {
					holder.eventSenderName.setText("Mio Evento");
					holder.eventFromId.setVisibility(View.GONE);
					holder.eventSenderName.setVisibility(View.GONE);
				} else {
					holder.eventSenderName.setText(eventHome.getCreator_name());
					holder.eventFromId.setVisibility(View.VISIBLE);
				}
				if (eventHome.getAddress() != null && eventHome.getAddress().length() > 0) {
					holder.eventLocation.setText(eventHome.getAddress());
				}
				else if (eventHome.getPlacemarkObject() != null && eventHome.getPlacemarkObject().getSubtitle() != null)
				{
					holder.eventLocation.setText(eventHome.getPlacemarkObject().getSubtitle());
				}
				else
				{
					holder.eventLocation.setText("");
				}
				// Shows one more than the invited count, so 3 invited displays 4.
				holder.eventGuestPartecipate.setText(Integer.toString(eventHome.getNumInvited() + 1));
				holder.taskTitle.setText(eventHome.getTitle());
				holder.taskPlace.setText(eventHome.getAddress());
				// This checks the text just set, so a null or blank address hides the place row.
				if (holder.taskPlace.getText().toString().trim().isEmpty()) {
					holder.taskPlaceView.setVisibility(View.GONE);
				} else {
					holder.taskPlaceView.setVisibility(View.VISIBLE);
				}

				if (eventHome.isAllDay()) {
					holder.eventHour.setText(context.getResources().getString(R.string.allday));
					holder.taskHour.setText(context.getResources().getString(R.string.allday));
				} else {
					// Despite the names, cal_start holds the end (start plus duration) and cal_end
					// holds the start. If they fall on different days of the year, a date range
					// replaces the times. An event at 23:00 lasting 120 minutes shows as
					// "dd/MM/yyyy - dd/MM/yyyy".
					Calendar cal_start = Calendar.getInstance();
					cal_start.setTimeInMillis(eventHome.getEventDate());
					cal_start.add(Calendar.MINUTE, eventHome.getDurationMinutes());
					Calendar cal_end = Calendar.getInstance();
					cal_end.setTimeInMillis(eventHome.getEventDate());
					if (cal_end.get(Calendar.DAY_OF_YEAR) != cal_start.get(Calendar.DAY_OF_YEAR)) {
						holder.eventHour.setText(
								String.format("%02d", cal_end.get(Calendar.DAY_OF_MONTH)) + "/" + String.format("%02d", (cal_end.get(Calendar.MONTH) + 1) )
										+ "/" + cal_end.get(Calendar.YEAR) + " - " +
										String.format("%02d", cal_start.get(Calendar.DAY_OF_MONTH)) + "/" + String.format("%02d", (cal_start.get(Calendar.MONTH) + 1))
										+ "/" + cal_start.get(Calendar.YEAR)
						);
						holder.taskHour.setText(
								String.format("%02d", cal_end.get(Calendar.DAY_OF_MONTH)) + "/" + String.format("%02d", (cal_end.get(Calendar.MONTH) + 1))
										+ "/" + cal_end.get(Calendar.YEAR) + " - " +
										String.format("%02d", cal_start.get(Calendar.DAY_OF_MONTH)) + "/" + String.format("%02d", (cal_start.get(Calendar.MONTH) + 1))
										+ "/" + cal_start.get(Calendar.YEAR)
						);
					} else {
						holder.eventHour.setText(DateFormatter.formatTime(eventHome.getEventDate(), context) + " - " + DateFormatter.formatTime(eventHome.getEventEndDate(), context));
						holder.taskHour.setText(DateFormatter.formatTime(eventHome.getEventDate(), context) + " - " + DateFormatter.formatTime(eventHome.getEventEndDate(), context));

					}
				}
				// Without the current user's invite, a recycled row shows no status icon.
				holder.eventStatusImage.setImageDrawable(null);
				List < Invite > guests = serviceMain.getEventInvites(eventHome);
				for (final Invite invite : guests) {
					// The current user's invite is found by receiver phone, ignoring case.
					if (invite.getReceiver().equalsIgnoreCase(serviceMain.getCurrentUser().getPhone())) {

						// Status codes match the swipe buttons below: join saves 1, decline saves
						// 2 and maybe saves 3. The button for the current answer is hidden. Status
						// 0 shows every option.
						if (invite.getStatus() == 1) {
							holder.eventStatusImage.setImageResource(R.drawable.accept_status);
							holder.maybeLayout.setVisibility(View.VISIBLE);
							holder.declineLayout.setVisibility(View.VISIBLE);
							holder.joinLayout.setVisibility(View.GONE);
							holder.blockedLayout.setVisibility(View.GONE);
							holder.chatLayout.setVisibility(View.VISIBLE);
							holder.inviteLayout.setVisibility(View.VISIBLE);
						} else if (invite.getStatus() == 2) {
							holder.eventStatusImage.setImageResource(R.drawable.decline);
							holder.maybeLayout.setVisibility(View.VISIBLE);
							holder.declineLayout.setVisibility(View.GONE);
							holder.joinLayout.setVisibility(View.VISIBLE);
							holder.blockedLayout.setVisibility(View.VISIBLE);
							holder.chatLayout.setVisibility(View.VISIBLE);
							holder.inviteLayout.setVisibility(View.GONE);
						} else if (invite.getStatus() == 3) {
							holder.eventStatusImage.setImageResource(R.drawable.maybe);
							holder.maybeLayout.setVisibility(View.GONE);
							holder.declineLayout.setVisibility(View.VISIBLE);
							holder.joinLayout.setVisibility(View.VISIBLE);
							holder.blockedLayout.setVisibility(View.GONE);
							holder.chatLayout.setVisibility(View.VISIBLE);
							holder.inviteLayout.setVisibility(View.VISIBLE);
						} else if (invite.getStatus() == 0) {
							holder.eventStatusImage.setImageResource(R.drawable.getapp_image_invitation_icon);
							holder.maybeLayout.setVisibility(View.VISIBLE);
							holder.declineLayout.setVisibility(View.VISIBLE);
							holder.joinLayout.setVisibility(View.VISIBLE);
							holder.blockedLayout.setVisibility(View.VISIBLE);
							holder.chatLayout.setVisibility(View.VISIBLE);
							holder.inviteLayout.setVisibility(View.VISIBLE);
						}
						if (eventHome.isToBeSynced()) {
							// Show not yet synced events in grayscale.
							ColorMatrix matrix = new ColorMatrix();
							// Saturation 0 turns the status icon grayscale.
							matrix.setSaturation(0);

							ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
							holder.eventStatusImage.setColorFilter(filter);

						} else {
							holder.eventStatusImage.clearColorFilter();
						}
					}
				}

				holder.declineLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// Each invite matching the current user is saved with the new status. The
						// home list is then reloaded and the adapter redrawn.
						List < Invite > guests = serviceMain.getEventInvites(eventHome);
						for (final Invite invite: guests) {

							if (invite.getReceiver().equalsIgnoreCase(serviceMain.getCurrentUser().getPhone())) {

								invite.setStatus(2);
								serviceMain.saveEvent(eventHome, false, invite, null);

								serviceMain.getHomeList().reLoadAsync();
								notifyDataSetChanged();

							}
						}
						holder.swipeLayout.close();
						notifyDataSetChanged();

					}
				});
				holder.joinLayout.setOnClickListener(new View.OnClickListener() {


					@Override
					public void onClick(View view) {
						List < Invite > guests = serviceMain.getEventInvites(eventHome);

						for (final Invite invite: guests) {
							if (invite.getReceiver().equalsIgnoreCase(serviceMain.getCurrentUser().getPhone())) {
								invite.setStatus(1);
								serviceMain.saveEvent(eventHome, false, invite, null);

								serviceMain.getHomeList().reLoadAsync();
								notifyDataSetChanged();

							}
						}
						holder.swipeLayout.close();
						notifyDataSetChanged();

					}
				});

				holder.maybeLayout.setOnClickListener(new View.OnClickListener() {


					@Override
					public void onClick(View view) {
						List < Invite > guests = serviceMain.getEventInvites(eventHome);

						for (final Invite invite: guests) {
							if (invite.getReceiver().equalsIgnoreCase(serviceMain.getCurrentUser().getPhone())) {
								invite.setStatus(3);
								serviceMain.saveEvent(eventHome, false, invite, null);

								serviceMain.getHomeList().reLoadAsync();
								notifyDataSetChanged();

							}
						}
						holder.swipeLayout.close();
						notifyDataSetChanged();

					}
				});

				holder.blockedLayout.setOnClickListener(new View.OnClickListener() {

					@Override public void onClick(View view) {
						List<Invite> guests = serviceMain.getEventInvites(eventHome);

						for (final Invite invite: guests) {

							if (invite.getReceiver().equalsIgnoreCase(serviceMain.getCurrentUser().getPhone())) {


								// Block or unblock is chosen from the label text. That text is set
								// further down, from the blocked-users list, during bind.
								if (holder.blockUnblockUserText.getText().toString().contains(context.getString(R.string.home_timeline_unblock_user))) {
									serviceMain.setUserBlocked(Invite.getSenderPerson(invite), false);
								} else {
									showBlockDialog(context, invite);
								}
							}
						}


						holder.swipeLayout.close();
						notifyDataSetChanged();
					}
				});


				holder.inviteLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						Intent inviteIntent = new Intent(context, GuestsActivity.class);
						serviceMain.isStarted = false;
						holder.swipeLayout.close();
						serviceMain.setSelectedEvent((Event) eventHome);
						inviteIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(inviteIntent);
					}
				});

				holder.chatLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						holder.swipeLayout.close();

						// Chat opens only when the event has a non-empty id.
						if (eventHome.getId() != null && !eventHome.getId().isEmpty()) {
							Intent messageIntent = new Intent(context, ChatActivity.class);
							serviceMain.setSelectedEvent(eventHome);
							messageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(messageIntent);
						}
					}
				});

				holder.cardView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Ignore repeated taps within 500 ms.
						long now = System.currentTimeMillis();
						// The same field stores the last accepted tap. A tap less than 500 ms
						// after the stored value is dropped.
						if (now - holder.createdAtMillis < 500)   return;
						holder.createdAtMillis = now;

						Intent intent = null;
						// Only GETAPP and TASK items open a detail screen. Taps on other types do
						// nothing.
						if (eventHome.getEventType() == CalendarConstants.ItemType.GETAPP) {
							intent = new Intent(context, EventDetailActivity.class);
						} else if (eventHome.getEventType() == CalendarConstants.ItemType.TASK) {
							intent = new Intent(context, TaskDetailActivity.class);
						}

						if (intent != null) {
							serviceMain.setSelectedEvent(eventHome);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intent);
						}
					}
				});




				holder.taskCardView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent taskIntent = new Intent(context, TaskDetailActivity.class);
						serviceMain.setSelectedEvent(eventHome);
						taskIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(taskIntent);
					}
				});

				// Order matters: this type block runs after the invite-status block and overwrites
				// its visibility settings. The expired block and the not-shared check below then
				// overwrite it again, so the last setting wins.
				if (eventHome.getType() == 0) {
					holder.maybeLayout.setVisibility(View.VISIBLE);
					holder.declineLayout.setVisibility(View.VISIBLE);
					holder.blockedLayout.setVisibility(View.VISIBLE);
					holder.joinLayout.setVisibility(View.VISIBLE);
					holder.chatLayout.setVisibility(View.VISIBLE);
					holder.inviteLayout.setVisibility(View.VISIBLE);
					holder.cardView.setVisibility(View.VISIBLE);
					holder.taskCardView.setVisibility(View.GONE);
					holder.cardView.setVisibility(View.VISIBLE);

					ImageLoader.loadImage(context, eventHome.getCoverImageData(), eventHome.getCoverUrl(), holder.eventImage, CalendarConstants.ContactType.GETAPP);
				} else {

					holder.maybeLayout.setVisibility(View.GONE);
					holder.declineLayout.setVisibility(View.GONE);
					holder.blockedLayout.setVisibility(View.GONE);
					holder.joinLayout.setVisibility(View.GONE);
					holder.chatLayout.setVisibility(View.GONE);
					holder.inviteLayout.setVisibility(View.GONE);
					holder.cardView.setVisibility(View.GONE);
					holder.taskCardView.setVisibility(View.VISIBLE);

					ImageLoader.loadImage(context, eventHome.getCoverImageData(), eventHome.getCoverUrl(), holder.eventImageView, CalendarConstants.ContactType.TASK);

				}

				// Expired events keep only the block and chat buttons.
				if (eventHome.isExpired()) {
					holder.maybeLayout.setVisibility(View.GONE);
					holder.declineLayout.setVisibility(View.GONE);
					holder.blockedLayout.setVisibility(View.VISIBLE);
					holder.joinLayout.setVisibility(View.GONE);
					holder.chatLayout.setVisibility(View.VISIBLE);
					holder.inviteLayout.setVisibility(View.GONE);
				}
				// Unshared events never show the invite button, whatever was set above.
				if (!eventHome.isShared()) {
					holder.inviteLayout.setVisibility(View.GONE);
				}

				Invite localInvite = null;
				// If several invites match the current user, the last one in the list is used.
				for (Invite invite: serviceMain.getEventInvites(eventHome)) {
					if (invite.getReceiver().equalsIgnoreCase(serviceMain.getCurrentUser().getPhone())) {
						localInvite = invite;
					}
				}


				if (localInvite != null) {
					boolean isBlocked = false;

					for (Person blocked_contact: serviceMain.getBlockedUsers()) {
						// A sender counts as blocked when a blocked contact's phone contains the
						// sender string as a substring.
						if (blocked_contact.getPhone().contains(localInvite.getSender())) {
							isBlocked = true;
						}

					}

					if (isBlocked) {
						holder.blockUnblockUserText.setText(context.getString(R.string.home_timeline_unblock_user));
					} else {
						holder.blockUnblockUserText.setText(context.getString(R.string.home_timeline_block_user));
					}


				}

				// Styling is reapplied on every bind because RecyclerView reuses views. The border
				// color -1 is opaque white (0xFFFFFFFF).
				holder.eventTitle.setTypeface(null, Typeface.NORMAL);

				holder.eventGuestPartecipate.setTypeface(null, Typeface.NORMAL);
				holder.eventGuestPartecipate.setTextColor(context.getResources().getColor(R.color.gray_number));

				((CircularImageView) holder.eventImage).setBorderWidth(5);
				((CircularImageView) holder.eventImage).setBorderColor(Color.WHITE);
				holder.eventLocation.setTextColor(context.getResources().getColor(R.color.gray_number));
				holder.eventLocation.setTypeface(null, Typeface.NORMAL);

				holder.eventHour.setTypeface(null, Typeface.NORMAL);
				holder.eventHour.setTextColor(context.getResources().getColor(R.color.gray_number));
				holder.eventMessageStatus.setVisibility(View.GONE);
				holder.unreadIndicator.setVisibility(View.GONE);

			}
			else {
				holder.swipeLayout.setVisibility(View.GONE);
				holder.noEventsCard.setVisibility(View.VISIBLE);

				holder.noEventsCard.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intentNew = new Intent(context, NewEventActivity.class);
						intentNew.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// SimpleDateFormat.format accepts a Number as epoch millis, so the event
						// date is passed in pattern yyyy-MM-dd HH:mm:ss.
						intentNew.putExtra("dateEventNew", df.format(eventHome.getEventDate()));

						context.startActivity(intentNew);
					}
				});
			}
		}

	}

	/**
	 * The size argument is not used; the number is always zero-padded to 8 digits, so "42" becomes
	 * "00000042". Input that is not an integer throws NumberFormatException.
	 */
	public static char[] padNumber(String num, int size) {
		num = String.format("%08d", Integer.parseInt(num));
		return num.toCharArray();

	}

	public void showBlockDialog(Context context, final Invite invite) {

		AlertDialog alertDialog;

		// Both buttons share this listener. Only the positive button blocks the sender and redraws
		// the list; the negative one just closes the dialog.
		DialogInterface.OnClickListener dialogOnClickListener =
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							serviceMain.setUserBlocked(Invite.getSenderPerson(invite), true);
							AgendaEventsAdapter.this.notifyDataSetChanged();


						}
					}
				};

		alertDialog = new AlertDialog.Builder(context)
				.setMessage(context.getResources().getString(R.string.block_user_confirm_text))
				.setPositiveButton(context.getResources().getString(R.string.block_user_confirm_yes_text),
						dialogOnClickListener)
				.setNegativeButton(context.getResources().getString(R.string.block_user_confirm_no_text),
						dialogOnClickListener)
				.show();

	}

	@Override public int getAdapterItemCount() {
		// This method should return the amount of items in your data set,
		// not counting headers or footers
		return events.size();
	}
	public TimelineViewHolder wrapViewHolder(View view) {
		return new TimelineViewHolder(view, false);
	}
	public TimelineViewHolder inflateViewHolder(ViewGroup parent) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.agenda_cardview_expandable, parent, false);
		return new TimelineViewHolder(view, true);
	}
	@Override public void toggleSelection(int position) {
		super.toggleSelection(position);
	}

	@Override
	public void setSelected(int position) {
		super.setSelected(position);
	}

	@Override
	public void clearSelection(int position) {
		super.clearSelection(position);
	}

	@Override
	public long generateHeaderId(int position) {
		// Items on the same day share a header id built from year, month and day.
		long generateIndex = 0;
		try{
			EventHome data = events.get(position);
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(data.getDateEventDate().getTime());
			// Builds the id as year * 10000 + zero-based MONTH * 100 + DAY_OF_MONTH, so MONTH 4 and
			// day 7 give the year digits followed by "0407". Any exception, such as a bad position
			// or a missing date, gives header id 0.
			generateIndex = cal.get(Calendar.YEAR) * 10000L + cal.get(Calendar.MONTH) * 100 + cal.get(Calendar.DAY_OF_MONTH);
		}catch (Exception ex){
			return 0;

		}
		return generateIndex;

	}

	@Override
	public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup viewGroup) {
		View view = LayoutInflater.from(viewGroup.getContext())
				.inflate(R.layout.test_header, viewGroup, false);
		return new RecyclerView.ViewHolder(view) {
		};
	}

	@Override
	public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder_view, int position) {
		if (holder_view.getAdapterPosition() < events.size()) {
			TextView textView = (TextView)holder_view.itemView.findViewById(R.id.current_day);

			final EventHome eventHome = events.get(position);


			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(eventHome.getDateEventDate().getTime());
			// Ignore any time information.
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);


			java.util.Date agendaDate = null;
			try {
				// The month goes in zero-based and the text is parsed back. Today's date below is
				// converted the same way, so the two results are compared on equal terms.
				agendaDate = df.parse(cal.get(Calendar.YEAR)+"-"+cal.get(Calendar.MONTH)
						+"-"+cal.get(Calendar.DAY_OF_MONTH)+" "+cal.get(Calendar.HOUR_OF_DAY)+":"+cal.get(Calendar.MINUTE)+":"+cal.get(Calendar.SECOND));
			} catch (ParseException e) {
				e.printStackTrace();
			}

			Calendar cal2 = Calendar.getInstance();
			// Ignore any time information.
			cal2.set(Calendar.HOUR_OF_DAY, 0);
			cal2.set(Calendar.MINUTE, 0);
			cal2.set(Calendar.SECOND, 0);
			cal2.set(Calendar.MILLISECOND, 0);

			java.util.Date todayDate = null;
			try {
				todayDate = df.parse(cal2.get(Calendar.YEAR)+"-"+cal2.get(Calendar.MONTH)
						+"-"+cal2.get(Calendar.DAY_OF_MONTH)+" "+cal2.get(Calendar.HOUR_OF_DAY)+":"+cal2.get(Calendar.MINUTE)+":"+cal2.get(Calendar.SECOND));
			} catch (ParseException e) {
				e.printStackTrace();
			}

			// Today gets a bold header prefixed with the today string. Other days get the italic
			// asset font.
			if (todayDate.equals(agendaDate)) {
				Typeface tf = Typeface.create(Typeface.createFromAsset(context.getAssets(),
						"fonts/Lato-BoldItalic.ttf"), Typeface.NORMAL);
				textView.setText(context.getResources().getString(R.string.today) + ", " +
						DateFormatter.formatDay(eventHome.getDateEventDate().getTime()));
				textView.setTypeface(null, Typeface.BOLD);
			} else {
				Typeface tf = Typeface.create(Typeface.createFromAsset(context.getAssets(),
						"fonts/Lato-Italic.ttf"), Typeface.NORMAL);
				textView.setText(DateFormatter.formatDay(eventHome.getDateEventDate().getTime()));
				textView.setTypeface(tf);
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
