/*
 * Shows one calendar item in detail, lets the current user answer its invitation, and opens
 * related screens for chat, media, map, guests, editing and sharing. onCreate reads the event id
 * and chat options from the launching intent and wires all views. Once the backing service is
 * bound, onServiceBound resolves the event into the service's selected event and bindEventData
 * copies it into the views; onResume repeats that bind. The field event and the list invites are
 * shared state: bindEventData and refreshGuests rebuild them from the service, and the click
 * handlers, status sheet, hover buttons and options menu read them. Answering saves the status
 * through the service and recounts guests, and bus callbacks refresh guests after a sync or close
 * the screen after a successful delete.
 */
package com.fenbevan.getapp.ui.event;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cocosw.bottomsheet.BottomSheet;
import com.daimajia.androidanimations.library.Techniques;
import com.github.pavlospt.roundedletterview.RoundedLetterView;
import com.squareup.otto.Subscribe;
import com.fenbevan.getapp.R;
import com.fenbevan.getapp.backend.CalendarConstants;
import com.fenbevan.getapp.backend.ServiceBoundActivity;
import com.fenbevan.getapp.customui.BlurLayout;
import com.fenbevan.getapp.customui.DateFormatter;
import com.fenbevan.getapp.models.CallbackEvent;
import com.fenbevan.getapp.models.Event;
import com.fenbevan.getapp.models.EventHome;
import com.fenbevan.getapp.models.Invite;
import com.fenbevan.getapp.ui.event.adapters.GuestListAdapter;
import com.fenbevan.getapp.ui.event.fullscreen.FullScreenViewActivity;
import com.fenbevan.getapp.utils.AppUtils;
import com.fenbevan.getapp.utils.ImageLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * serviceMain, inherited from ServiceBoundActivity, supplies every event, invite and user read
 * here, and onServiceBound is the hook that runs once it can be used.
 */
public class EventDetailActivity extends ServiceBoundActivity {


    /**
     * Starts at creation time, so the cover-image debounce also drops a tap within 500 ms of the
     * activity being built.
     */
    public long lastClickTime = System.currentTimeMillis();
    /**
     * Set from the "is_chat" extra; when true, onServiceBound clicks the chat button right after
     * the first bind, and the chat handler clears it.
     */
    private boolean openChatOnLoad;
    /**
     * Intent taken from the "intent_send" extra and forwarded to the chat screen on the next
     * successful chat click, then dropped so it is handed over only once.
     */
    private Intent pendingIntent;
    private String eventId;
    /**
     * Null until bindEventData copies the service's selected event here; the handlers that
     * dereference it either check for null first or run after a bind.
     */
    private EventHome event;
    private TextView dayText;
    private TextView dayDescriptionText;
    private TextView titleText;
    private TextView fromText;
    private TextView descriptionText;
    private TextView timeText;
    private TextView dateText;
    private TextView dateEndText;
    private TextView timeEndText;
    private TextView locationText;
    private TextView badgeText;
    private TextView declineCountText;
    private TextView noResponseCountText;
    private TextView joinCountText;
    private TextView maybeCountText;
    private TextView guestCountText;
    private TextView stateText;
    private TextView placeText;
    private TextView fromLabelText;
    private RoundedLetterView calendarInitialView;
    private TextView calendarNameText;
    private ImageView eventStateIcon;
    private ImageView eventImage;
    private ImageView guestsImage;
    private ImageView chatButton;
    private ImageView mediaButton;
    private ImageView notificationButton;
    private Spinner reminderSpinner;

    private RelativeLayout addGuestsLayout;
    private Button addGuestButton;
    private RelativeLayout statusChangeLayout;
    private RelativeLayout guestAcceptLayout1, guestAcceptLayout2, guestAcceptLayout3, guestAcceptLayout4, guestAcceptLayout5;
    private RelativeLayout headerLayout;
    private LinearLayout lastGuestAnswerRecyclerLayout;
    private LinearLayout bottomRightLayout, joinLayout, declineLayout, maybeLayout, mapLayout, lastGuestAnswerLayout, mediaLayout, chatLayout;
    private ImageView guestAcceptImage1, guestAcceptImage2, guestAcceptImage3, guestAcceptImage4, guestAcceptImage5;
    /**
     * Invites of the shown event, cleared and refilled by bindEventData and refreshGuests; the
     * answer handlers search it for the current user's invite.
     */
    private ArrayList<Invite> invites = new ArrayList<>();

    private RecyclerView guestRecycler;
    private GuestListAdapter guestAdapter;
    private BlurLayout blurLayout;

    private boolean loadedFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event);

        // The translucent-status flag is cleared and, from KitKat on, the window is laid out
        // without limits so content can extend under the status bar; initViews pushes the toolbar
        // down by 25 dp to make room.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }

        // Must be looked up before setupHoverAnimations, which attaches the hover view to this
        // layout.
        blurLayout = (BlurLayout) findViewById(R.id.change_status_blur_layout);
        initViews(this);
        setupHoverAnimations();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            eventId = extras.getString("event_id");
            openChatOnLoad = extras.getBoolean("is_chat");
            pendingIntent = (Intent) extras.get("intent_send");
            // Extras are read after initViews because this layout must already exist. Its listener
            // opens the answer sheet only when event is set, GETAPP and not expired; bindEventData
            // clicks it again for an unanswered event.
            statusChangeLayout.callOnClick();
        }

    }

    /**
     * Binds every view field, attaches the click listeners and configures the toolbar, guest list
     * and reminder spinner. It must run before any bind or click, because the other methods use
     * these fields without null checks.
     */
    public void initViews(Context context) {

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setElevation((float) 0.0);
        actionBar.setHomeAsUpIndicator(R.drawable.getapp_toolbar_left_arrow_icon_on);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // At density 2.0 this gives 50 px; at 2.625 it gives 65.625, which ceil rounds up to 66.
        float px = 25 * (getResources().getDisplayMetrics().density);//mi setto a 25 dp in pixel
        int topMargin = (int) Math.ceil(px);

        // The cast assumes the toolbar sits directly inside a CollapsingToolbarLayout; any other
        // parent makes it throw a ClassCastException.
        CollapsingToolbarLayout.LayoutParams params = (CollapsingToolbarLayout.LayoutParams) toolbar.getLayoutParams();
        params.topMargin = topMargin;
        toolbar.setLayoutParams(params);
        toolbar.setTitle("");
        toolbar.requestLayout();

        guestRecycler = (RecyclerView) findViewById(R.id.last_guest_answer_recycler_view);

        // A horizontal, non-reversed list of guests who answered; ItemSpacingDecoration below
        // makes its items overlap.
        LinearLayoutManager horizontalLayoutManagaer
                = new LinearLayoutManager(EventDetailActivity.this, LinearLayoutManager.HORIZONTAL, false);

        headerLayout = (RelativeLayout) findViewById(R.id.header_imageview_top_event);
        guestRecycler.setLayoutManager(horizontalLayoutManagaer);
        guestRecycler.addItemDecoration(new ItemSpacingDecoration());

        lastGuestAnswerRecyclerLayout = (LinearLayout) findViewById(R.id.last_guest_answer_layout_recycle_view);
        addGuestsLayout = (RelativeLayout) findViewById(R.id.add_guests_layout);
        notificationButton = (ImageView) findViewById(R.id.notification_button);
        // Flips the event's silent flag, saves it through the service with the second argument
        // true, and swaps the icon: silent shows the mute-on drawable and audible shows mute-off.
        // The themed getDrawable overload exists only from Lollipop, hence the version split. The
        // toasts appear only in debuggable builds.
        notificationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (event == null) return;
                if (event.isSilent()) {
                    event.setSilent(false);
                    serviceMain.saveEvent(event, true, null, null);

                    if ((EventDetailActivity.this.serviceMain.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
                        Toast.makeText(getApplicationContext(), "Notification ENABLED", Toast.LENGTH_SHORT).show();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        notificationButton.setImageDrawable(getResources().getDrawable(R.drawable.getapp_event_mute_button_off, getApplicationContext().getTheme()));
                    } else {
                        notificationButton.setImageDrawable(getResources().getDrawable(R.drawable.getapp_event_mute_button_off));
                    }
                } else {
                    event.setSilent(true);
                    serviceMain.saveEvent(event, true, null, null);
                    if ((EventDetailActivity.this.serviceMain.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
                        Toast.makeText(getApplicationContext(), "Notification Disabled", Toast.LENGTH_SHORT).show();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        notificationButton.setImageDrawable(getResources().getDrawable(R.drawable.getapp_event_mute_button_on, getApplicationContext().getTheme()));
                    } else {
                        notificationButton.setImageDrawable(getResources().getDrawable(R.drawable.getapp_event_mute_button_on));
                    }
                }
            }
        });

        titleText = (TextView) findViewById(R.id.event_title);
        fromText = (TextView) findViewById(R.id.event_from);
        descriptionText = (TextView) findViewById(R.id.event_desciption);
        timeText = (TextView) findViewById(R.id.event_time);
        dateText = (TextView) findViewById(R.id.event_date);
        timeEndText = (TextView) findViewById(R.id.event_time_end);
        dateEndText = (TextView) findViewById(R.id.event_date_end);

        locationText = (TextView) findViewById(R.id.event_location);
        stateText = (TextView) findViewById(R.id.event_state_text);
        placeText = (TextView) findViewById(R.id.event_place);
        dayText = (TextView) findViewById(R.id.event_day);
        dayDescriptionText = (TextView) findViewById(R.id.event_day_description);
        badgeText = (TextView) findViewById(R.id.badge_notification);
        guestsImage = (ImageView) findViewById(R.id.imageViewGuestsDetail);
        declineCountText = (TextView) findViewById(R.id.decline_number_partecipant);
        noResponseCountText = (TextView) findViewById(R.id.noresponse_number_partecipant);
        joinCountText = (TextView) findViewById(R.id.join_number_partecipant);
        maybeCountText = (TextView) findViewById(R.id.maybe_number_partecipant);
        guestCountText = (TextView) findViewById(R.id.guest_number_partecipant);
        fromLabelText = (TextView) findViewById(R.id.event_from_label);
        calendarInitialView = (RoundedLetterView) findViewById(R.id.task_calendar_initial);
        calendarNameText = (TextView) findViewById(R.id.task_calendar_name);
        calendarInitialView.setVisibility(View.INVISIBLE);
        calendarNameText.setVisibility(View.INVISIBLE);

        eventStateIcon = (ImageView) findViewById(R.id.evente_state);
        eventImage = (ImageView) findViewById(R.id.event_detail_image);
        eventImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Debounce: with lastClickTime at 1000, a tap at 1300 is dropped because 300 is
                // below 500, while a tap at 1600 passes and becomes the new reference. The time is
                // stored before the null check, so a tap with no bound event still restarts the
                // window.
                long clickTime = System.currentTimeMillis();
                if (clickTime - lastClickTime < 500) return;
                lastClickTime = clickTime;
                if (event == null) return;

                Intent intent = new Intent(EventDetailActivity.this, FullScreenViewActivity.class);
                // The cover bitmap, URL and contact type travel through the service rather than
                // the intent, so they are set before the full-screen activity starts.
                serviceMain.setFullScreenBitmap(event.getCoverImageData());
                serviceMain.setFullScreenUrl(event.getCoverUrl());
                serviceMain.setFullScreenContactType(CalendarConstants.ContactType.GETAPP);
                startActivity(intent);
            }
        });

        mapLayout = (LinearLayout) findViewById(R.id.getapp_event_map_detail);
        mapLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The map screen opens only when the placemark, its coordinate and its subtitle
                // are all present; otherwise the tap does nothing.
                if (event != null
                        && event.getPlacemarkObject() != null
                        && event.getPlacemarkObject().getCoordinate() != null
                        && event.getPlacemarkObject().getSubtitle() != null
                        ) {
                    Intent intent = new Intent(EventDetailActivity.this, MapDetailActivity.class);
                    serviceMain.setSelectedEvent(event);
                    startActivity(intent);
                }
            }
        });

        chatLayout = (LinearLayout) findViewById(R.id.chat_layout);
        mediaLayout = (LinearLayout) findViewById(R.id.media_layout);
        chatButton = (ImageView) findViewById(R.id.chat_button);
        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Chat needs an event with a non-empty id; without one, the pending intent and the
                // open-on-load flag stay as they are.
                if (event != null && event.getId() != null && !event.getId().isEmpty()) {
                    Intent intent = new Intent(EventDetailActivity.this, ChatActivity.class);

                    if (pendingIntent != null) {
                        intent.putExtra("intent_send", pendingIntent);
                        pendingIntent.getType();
                    }
                    startActivity(intent);
                    // Cleared after chat starts, so shared content is handed over once even if the
                    // user comes back and opens chat again.
                    pendingIntent = null;

                    if (openChatOnLoad) {
                        openChatOnLoad = false;
                    }
                }
            }
        });

        mediaButton = (ImageView) findViewById(R.id.media_button);
        mediaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EventDetailActivity.this, EventGalleryActivity.class);
                // The selected event is set only while the service is present, but the gallery
                // starts either way.
                if (serviceMain != null) {
                    serviceMain.setSelectedEvent(event);
                }
                startActivity(intent);
            }
        });

        addGuestButton = (Button) findViewById(R.id.add_guest_event_detail);
        addGuestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(EventDetailActivity.this, GuestsActivity.class);
                // The service's isStarted flag is reset and this event becomes the selected one
                // before the guests screen starts; the guest status launch further down does the
                // same.
                serviceMain.isStarted = false;
                serviceMain.setSelectedEvent(event);
                startActivity(intent);
            }
        });

        statusChangeLayout = (RelativeLayout) findViewById(R.id.event_status_change_layout);

        statusChangeLayout.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View view) {

                // The answer sheet is offered only for GETAPP items that have not expired; calling
                // equals on the checked type also tolerates a null type.
                if (event != null && event.getEventType() != null && event.getEventType().equals(CalendarConstants.ItemType.GETAPP) && !event.isExpired()) {

                    new BottomSheet.Builder(EventDetailActivity.this, R.style.BottomSheet_Dialog)
                            .title(getResources().getString(R.string.getapp_action_event_title))
                            .sheet(R.menu.menu_activity_event_action)
                            .listener(new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {


                                    // which holds the id of the tapped item from
                                    // menu_activity_event_action. Each action finds the invites
                                    // whose receiver equals the current user's phone, ignoring
                                    // case, and sets the status (1 accept, 3 maybe, 2 decline). It
                                    // then saves the invite with the event, reloads the home list
                                    // in the background, closes the hover, and sets the label and
                                    // icon as updateStatusView does for that status.
                                    if (which == R.id.action_accept) {
                                        for (Invite i : invites) {
                                            if (i.getReceiver().equalsIgnoreCase(serviceMain.getCurrentUser().getPhone())) {
                                                i.setStatus(1);

                                                i.setStatus(1);
                                                serviceMain.saveEvent(event, false, i, null);
                                                serviceMain.getHomeList().reLoadAsync();
                                                blurLayout.dismissHover();
                                                stateText.setText(getResources().getString(R.string.home_timeline_going));
                                                stateText.setTextColor(getResources().getColor(R.color.getapp_join_background));
                                                eventStateIcon.setImageResource(R.drawable.accept_icon_green);

                                            }
                                        }
                                        // Runs even when no invite matched, so counts and avatars
                                        // are redrawn from the service's current invite list.
                                        refreshGuests();
                                    }
                                    if (which == R.id.action_maybe) {
                                        for (Invite i : invites) {
                                            if (i.getReceiver().equalsIgnoreCase(serviceMain.getCurrentUser().getPhone())) {

                                                i.setStatus(3);
                                                i.setStatus(3);
                                                serviceMain.saveEvent(event, false, i, null);
                                                serviceMain.getHomeList().reLoadAsync();
                                                blurLayout.dismissHover();
                                                stateText.setText(getResources().getString(R.string.home_timeline_maybe));
                                                stateText.setTextColor(getResources().getColor(R.color.gray_dark));
                                                eventStateIcon.setImageResource(R.drawable.maybe_icon_grey);

                                            }
                                        }
                                        refreshGuests();
                                    }
                                    if (which == R.id.action_decline) {
                                        for (Invite i : invites) {
                                            if (i.getReceiver().equalsIgnoreCase(serviceMain.getCurrentUser().getPhone())) {

                                                i.setStatus(2);
                                                i.setStatus(2);
                                                serviceMain.saveEvent(event, false, i, null);
                                                serviceMain.getHomeList().reLoadAsync();
                                                blurLayout.dismissHover();
                                                stateText.setText(getResources().getString(R.string.home_timeline_decline));
                                                stateText.setTextColor(getResources().getColor(R.color.redDecline));
                                                eventStateIcon.setImageResource(R.drawable.decline_icon_red);

                                            }
                                        }
                                        refreshGuests();

                                    }

                                }
                            })
                            .show();
                }
            }
        });

        lastGuestAnswerLayout = (LinearLayout) findViewById(R.id.last_guest_answer_layout);
        lastGuestAnswerLayout.setVisibility(View.GONE);

        // All five avatar slots start hidden; bindEventData and refreshGuests reveal one slot per
        // joined guest, up to five.
        guestAcceptLayout1 = (RelativeLayout) findViewById(R.id.guest_accept_1);
        guestAcceptLayout1.setVisibility(View.GONE);
        guestAcceptLayout2 = (RelativeLayout) findViewById(R.id.guest_accept_2);
        guestAcceptLayout2.setVisibility(View.GONE);
        guestAcceptLayout3 = (RelativeLayout) findViewById(R.id.guest_accept_3);
        guestAcceptLayout3.setVisibility(View.GONE);
        guestAcceptLayout4 = (RelativeLayout) findViewById(R.id.guest_accept_4);
        guestAcceptLayout4.setVisibility(View.GONE);
        guestAcceptLayout5 = (RelativeLayout) findViewById(R.id.guest_accept_5);
        guestAcceptLayout5.setVisibility(View.GONE);
        guestAcceptImage1 = (ImageView) findViewById(R.id.guest_accept_1_image);
        guestAcceptImage2 = (ImageView) findViewById(R.id.guest_accept_2_image);
        guestAcceptImage3 = (ImageView) findViewById(R.id.guest_accept_3_image);
        guestAcceptImage4 = (ImageView) findViewById(R.id.guest_accept_4_image);
        guestAcceptImage5 = (ImageView) findViewById(R.id.guest_accept_5_image);

        bottomRightLayout = (LinearLayout) findViewById(R.id.bottom_wrapper_right);
        joinLayout = (LinearLayout) findViewById(R.id.join_layout);
        maybeLayout = (LinearLayout) findViewById(R.id.maybe_layout);
        declineLayout = (LinearLayout) findViewById(R.id.decline_layout);

        lastGuestAnswerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(EventDetailActivity.this, GuestStatusActivity.class);
                serviceMain.isStarted = false;
                serviceMain.setSelectedEvent(event);
                startActivity(intent);

            }
        });

        // Filled from reminder_array and disabled, so it only displays the reminder that
        // bindEventData selects.
        reminderSpinner = (Spinner) findViewById(R.id.reminder_spinner);
        ArrayAdapter<CharSequence> adapterReminder = ArrayAdapter.createFromResource(this,
                R.array.reminder_array, android.R.layout.simple_spinner_item);
        adapterReminder.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        reminderSpinner.setAdapter(adapterReminder);
        reminderSpinner.setEnabled(false);
    }

    /**
     * Builds the blurred hover with three answer buttons. Each button slides or bounces in when
     * the hover appears and slides or fades out when it leaves, and each tap applies the same
     * status change as the matching bottom-sheet action.
     */
    private void setupHoverAnimations() {

        // Inflated with no parent, then handed to BlurLayout through setHoverView; the animators
        // and listeners below find their targets inside this view, not in the activity layout.
        View second = LayoutInflater.from(getApplicationContext()).inflate(R.layout.hover_event_status, null);
        blurLayout.setHoverView(second);
        blurLayout.addAppearAnimator(second, R.id.join_layout, Techniques.SlideInLeft);
        blurLayout.addAppearAnimator(second, R.id.maybe_layout, Techniques.BounceIn);
        blurLayout.addAppearAnimator(second, R.id.decline_layout, Techniques.SlideInRight);

        blurLayout.addDisappearAnimator(second, R.id.join_layout, Techniques.SlideOutLeft);
        blurLayout.addDisappearAnimator(second, R.id.maybe_layout, Techniques.FadeOutUp);
        blurLayout.addDisappearAnimator(second, R.id.decline_layout, Techniques.SlideOutRight);

        second.findViewById(R.id.join_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same steps as the sheet's accept action: status 1 on the current user's invite,
                // save, background home reload, hover dismissed, and the going label in the join
                // color with the green icon.
                for (Invite invite : invites) {
                    if (invite.getReceiver().equalsIgnoreCase(serviceMain.getCurrentUser().getPhone())){
                        invite.setStatus(1);
                        invite.setStatus(1);
                        serviceMain.saveEvent(event, false, invite, null);
                        serviceMain.getHomeList().reLoadAsync();
                        blurLayout.dismissHover();
                        stateText.setText(getResources().getString(R.string.home_timeline_going));
                        stateText.setTextColor(getResources().getColor(R.color.getapp_join_background));
                        eventStateIcon.setImageResource(R.drawable.accept_icon_green);
                    }
                }
                refreshGuests();
            }
        });

        second.findViewById(R.id.maybe_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same steps as the sheet's maybe action: status 3, save, background home reload,
                // hover dismissed, and the maybe label in dark grey with the grey icon.
                for (Invite invite : invites) {
                    if (invite.getReceiver().equalsIgnoreCase(serviceMain.getCurrentUser().getPhone())){
                        invite.setStatus(3);
                        invite.setStatus(3);
                        serviceMain.saveEvent(event, false, invite, null);
                        serviceMain.getHomeList().reLoadAsync();
                        blurLayout.dismissHover();
                        stateText.setText(getResources().getString(R.string.home_timeline_maybe));
                        stateText.setTextColor(getResources().getColor(R.color.gray_dark));
                        eventStateIcon.setImageResource(R.drawable.maybe_icon_grey);
                    }
                }
                refreshGuests();
            }
        });

        second.findViewById(R.id.decline_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same steps as the sheet's decline action: status 2, save, background home
                // reload, hover dismissed, and the decline label in red with the red icon.
                for (Invite invite : invites) {
                    if (invite.getReceiver().equalsIgnoreCase(serviceMain.getCurrentUser().getPhone())){
                        invite.setStatus(2);
                        invite.setStatus(2);
                        serviceMain.saveEvent(event, false, invite, null);
                        serviceMain.getHomeList().reLoadAsync();
                        blurLayout.dismissHover();
                        stateText.setText(getResources().getString(R.string.home_timeline_decline));
                        stateText.setTextColor(getResources().getColor(R.color.redDecline));
                        eventStateIcon.setImageResource(R.drawable.decline_icon_red);
                    }
                }
                refreshGuests();
            }
        });
    }

    @Override
    protected void onServiceBound() {
        super.onServiceBound();

        if (eventId != null) {

            // Looks the id up in global scope, and a missing event closes the screen. A found one
            // must also be in the home list: the entry found there through indexOf, and therefore
            // equals, becomes the selected event that bindEventData shows, and if it is absent the
            // screen closes too.
            Event event = serviceMain.loadEvent(eventId, CalendarConstants.Scope.GLOBAL);
            if (event == null) {
                // The event no longer exists, so the screen closes and nothing else runs.
                finish();
                return;
            } else {
                int index = serviceMain.getHomeList().indexOf(event);
                if (index >= 0 && index < serviceMain.getHomeList().size()) {
                    serviceMain.setSelectedEvent(serviceMain.getHomeList().get(index));
                } else {
                    finish();
                    return;
                }
            }

            if (event != null) {
                serviceMain.syncPhoneToDatabase(event.getAppID());
            }

        }

        // Reads the selected event set above; when the extras held no id, it shows whatever event
        // the service already had selected.
        bindEventData();

        // This is the field set by bindEventData, not the event loaded above, whose scope has
        // ended. Opening the screen clears its unread count, saves it and marks it read.
        if (event != null) {
            event.setUnRead(0);
            serviceMain.saveEvent(event, true, null, null);
            serviceMain.markEventRead(event);
        }
        // The menu may have been prepared while event was still null; invalidating runs
        // onPrepareOptionsMenu again with the bound event.
        invalidateOptionsMenu();

        if (openChatOnLoad) {
            // When launched for chat, the chat button is clicked in code, which also forwards any
            // pending shared intent.
            chatButton.performClick();
        } else if (event != null) {
            serviceMain.syncPhoneToDatabase(event.getAppID());
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // serviceMain is null before the first binding, and then onServiceBound does the first
        // bind; later resumes rebind, so changes made on other screens appear.
        if (this.serviceMain != null) {
            bindEventData();
        }
    }

    /**
     * Copies the service's selected event into the event field and from there into every view:
     * texts, dates, answer state, place, guest counts and avatars, the type-specific header and
     * the reminder. With no selected event, only the final status check runs, against the event
     * from an earlier bind if there is one.
     */
    private void bindEventData() {
        if (serviceMain.getSelectedEvent() != null) {
            event = serviceMain.getSelectedEvent();

            titleText.setText(event.getTitle());
            fromText.setText(event.getCreator_name());

            // Both fonts are created from the assets again on every bind.
            Typeface boldTypeFace = Typeface.createFromAsset(getAssets(), "fonts/Lato-Bold.ttf");
            Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf");
            fromText.setTypeface(boldTypeFace);
            descriptionText.setTypeface(typeFace);
            titleText.setTypeface(boldTypeFace);

            if (event.getSummary() == null) {
                descriptionText.setText(getResources().getString(R.string.event_detail_no_description));
            } else {
                ImageLoader.setTextWithLinks(descriptionText, event.getSummary());
            }

            // Add-guest controls show for an unexpired event that is shared or whose creator
            // equals the current user's phone; otherwise they are removed from the layout and the
            // button is disabled.
            if (!event.isExpired() && (event.isShared() || event.getCreator().equals(serviceMain.getCurrentUser().getPhone()))) {
                addGuestButton.setVisibility(View.VISIBLE);
                addGuestsLayout.setVisibility(View.VISIBLE);
                addGuestButton.setEnabled(true);
            } else {
                addGuestButton.setVisibility(View.GONE);
                addGuestsLayout.setVisibility(View.GONE);
                addGuestButton.setEnabled(false);
            }

            if (event.isSilent()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    notificationButton.setImageDrawable(getResources().getDrawable(R.drawable.getapp_event_mute_button_on, getApplicationContext().getTheme()));
                } else {
                    notificationButton.setImageDrawable(getResources().getDrawable(R.drawable.getapp_event_mute_button_on));
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    notificationButton.setImageDrawable(getResources().getDrawable(R.drawable.getapp_event_mute_button_off, getApplicationContext().getTheme()));
                } else {
                    notificationButton.setImageDrawable(getResources().getDrawable(R.drawable.getapp_event_mute_button_off));
                }
            }

            // The end time is the start plus the duration in minutes: a start at 23:00 with 120
            // minutes ends at 01:00 the next day. startDay and endDay are days of the year in the
            // device's default calendar, so that example differs by one and takes the multi-day
            // path.
            Calendar calendarEnd = Calendar.getInstance();
            calendarEnd.setTimeInMillis(event.getEventDate());
            calendarEnd.add(Calendar.MINUTE, event.getDurationMinutes());

            Calendar calendarStart = Calendar.getInstance();
            calendarStart.setTimeInMillis(event.getEventDate());
            int startDay = calendarStart.get(Calendar.DAY_OF_YEAR);
            int endDay = calendarEnd.get(Calendar.DAY_OF_YEAR);

            // Every timezone branch writes the four fields the same way. Multi-day: dateText and
            // timeText get the start date and time, dateEndText the end date, and timeEndText the
            // end date and time. Single day: dateText gets the start date, and timeText gets start
            // time, " - ", end time.
            if (event.getTimezone() != null && !event.getTimezone().isEmpty()) {
                if (AppUtils.isSameUtcOffset(event.getTimezone())) {

                    if (startDay != endDay) {
                        String firstDayFormatted = DateFormat.format("EEEE, dd MMMM yyyy", new Date(calendarStart.getTimeInMillis())).toString() + " - " + DateFormatter.formatTime(calendarStart.getTimeInMillis(), this);
                        String secondDayFormatted = DateFormat.format("EEEE, dd MMMM yyyy", new Date(calendarEnd.getTimeInMillis())).toString() + " - " + DateFormatter.formatTime(calendarEnd.getTimeInMillis(), this);
                        String secondPartDateDurate = DateFormat.format("EEEE, dd MMMM yyyy", new Date(calendarEnd.getTimeInMillis())).toString();

                        dateText.setText(firstDayFormatted);
                        dateEndText.setText(secondPartDateDurate);
                        timeText.setText(firstDayFormatted);
                        timeEndText.setText(secondDayFormatted);


                    } else {
                        String dateText = DateFormat.format("EEEE, dd MMMM yyyy", new Date(event.getEventDate())).toString();
                        String timeText = DateFormatter.formatTime(event.getEventDate(), this);
                        String secondPartDateDurate = DateFormat.format("EEEE, dd MMMM yyyy", new Date(calendarEnd.getTimeInMillis())).toString();
                        String secondPartTimeDurate = DateFormatter.formatTime(calendarEnd.getTimeInMillis(), this);

                        this.dateText.setText(dateText);
                        dateEndText.setText(secondPartDateDurate);
                        this.timeText.setText(timeText + " - " + secondPartTimeDurate);
                        timeEndText.setText(timeText + " - " + secondPartTimeDurate);
                    }

                } else {

                    if (startDay != endDay) {
                        String firstDayFormatted = DateFormat.format("EEEE, dd MMMM yyyy", new Date(calendarStart.getTimeInMillis())).toString() + " - " + DateFormatter.formatTime(calendarStart.getTimeInMillis(), this);
                        String secondDayFormatted = DateFormat.format("EEEE, dd MMMM yyyy", new Date(calendarEnd.getTimeInMillis())).toString() + " - " + DateFormatter.formatTime(calendarEnd.getTimeInMillis(), this);
                        String secondPartDateDurate = DateFormat.format("EEEE, dd MMMM yyyy", new Date(calendarEnd.getTimeInMillis())).toString();

                        dateText.setText(firstDayFormatted);
                        dateEndText.setText(secondPartDateDurate);
                        timeText.setText(firstDayFormatted);
                        timeEndText.setText(secondDayFormatted);


                    } else {
                        String dateText = DateFormat.format("EEEE, dd MMMM yyyy", new Date(event.getEventDate())).toString();
                        String timeText = DateFormatter.formatTime(event.getEventDate(), this);
                        String secondPartDateDurate = DateFormat.format("EEEE, dd MMMM yyyy", new Date(calendarEnd.getTimeInMillis())).toString();
                        String secondPartTimeDurate = DateFormatter.formatTime(calendarEnd.getTimeInMillis(), this);

                        this.dateText.setText(dateText);
                        dateEndText.setText(secondPartDateDurate);
                        this.timeText.setText(timeText + " - " + secondPartTimeDurate);
                        timeEndText.setText(timeText + " - " + secondPartTimeDurate);
                    }
                }
            } else {

                if (startDay != endDay) {
                    String firstDayFormatted = DateFormat.format("EEEE, dd MMMM yyyy", new Date(calendarStart.getTimeInMillis())).toString() + " - " + DateFormatter.formatTime(calendarStart.getTimeInMillis(), this);
                    String secondDayFormatted = DateFormat.format("EEEE, dd MMMM yyyy", new Date(calendarEnd.getTimeInMillis())).toString() + " - " + DateFormatter.formatTime(calendarEnd.getTimeInMillis(), this);
                    String secondPartDateDurate = DateFormat.format("EEEE, dd MMMM yyyy", new Date(calendarEnd.getTimeInMillis())).toString();

                    dateText.setText(firstDayFormatted);
                    dateEndText.setText(secondPartDateDurate);
                    timeText.setText(firstDayFormatted);
                    timeEndText.setText(secondDayFormatted);


                } else {
                    String dateText = DateFormat.format("EEEE, dd MMMM yyyy", new Date(event.getEventDate())).toString();
                    String timeText = DateFormatter.formatTime(event.getEventDate(), this);
                    String secondPartDateDurate = DateFormat.format("EEEE, dd MMMM yyyy", new Date(calendarEnd.getTimeInMillis())).toString();
                    String secondPartTimeDurate = DateFormatter.formatTime(calendarEnd.getTimeInMillis(), this);

                    this.dateText.setText(dateText);
                    dateEndText.setText(secondPartDateDurate);
                    this.timeText.setText(timeText + " - " + secondPartTimeDurate);
                    timeEndText.setText(timeText + " - " + secondPartTimeDurate);
                }
            }

            // Whatever branch ran above, the calendar badge shows the start day as two digits and
            // the start month's short name in upper case.
            String dayMonth = DateFormat.format("dd", new Date(event.getEventDate())).toString();
            String month = DateFormat.format("MMM", new Date(event.getEventDate())).toString().toUpperCase();
            dayText.setText(dayMonth);
            dayDescriptionText.setText(month);

            locationText.setText(event.getAddress());

            // The answer label comes from the event's own status; the invite tally below does not
            // change it.
            updateStatusView(event);
            final ImageView placeImage = (ImageView) findViewById(R.id.imageView2);
            // With no placemark, the place text shows the no-address string. With one, it shows
            // the subtitle only when present and otherwise keeps its previous text. The pin image
            // is visible in both cases until the TASK branch below hides it.
            if (event.getPlacemarkObject() != null) {

                if (event.getPlacemarkObject().getSubtitle() != null) {
                    placeText.setText(event.getPlacemarkObject().getSubtitle());
                }

                placeImage.setVisibility(View.VISIBLE);
            } else {

                placeImage.setVisibility(View.VISIBLE);
                placeText.setText(getResources().getString(R.string.event_detail_no_address));
            }

            invites.clear();

            ArrayList<Invite> guestNewAdapter;
            guestNewAdapter = new ArrayList<>();

            ArrayList<Invite> lastAnswerGuests = new ArrayList<>();
            String sender = "";
            int joinCount = 0;
            int maybetCount = 0;
            int declineCount = 0;

            // Refills the shared list from the service. Status 1 counts as joined, 3 as maybe and
            // 2 as declined, and these three go into guestNewAdapter; any other status counts as
            // no response. sender ends as the sender name on the last invite addressed to the
            // current user.
            invites.addAll(serviceMain.getEventInvites(event));

            for (Invite i : invites) {
                if (i.getReceiver().equalsIgnoreCase(serviceMain.getCurrentUser().getPhone())) {
                    sender = i.getSender_name();
                }

                if (i.getStatus() == 1) {
                    lastAnswerGuests.add(i);
                    guestNewAdapter.add(i);
                    joinCount++;
                }

                if (i.getStatus() == 3) {
                    maybetCount++;
                    guestNewAdapter.add(i);
                }

                if (i.getStatus() == 2) {
                    declineCount++;
                    guestNewAdapter.add(i);
                }
            }

            // Joined guests fill the five avatar slots in invite order. A sixth or later joiner
            // falls to default and gets no slot. All slots are hidden first, then filled
            // again.
            hideGuestAvatars();
            if (lastAnswerGuests.size() > 0) {
                for (int j = 0; j < lastAnswerGuests.size(); j++) {
                    Invite inv = lastAnswerGuests.get(j);

                    switch (j) {
                        case 0:
                            guestAcceptLayout1.setVisibility(View.VISIBLE);
                            ImageLoader.loadImage(this, null, inv.getReceiver_avatarUrl(), guestAcceptImage1, CalendarConstants.ContactType.USER);
                            break;
                        case 1:
                            guestAcceptLayout2.setVisibility(View.VISIBLE);
                            ImageLoader.loadImage(this, null, inv.getReceiver_avatarUrl(), guestAcceptImage2, CalendarConstants.ContactType.USER);
                            break;
                        case 2:
                            guestAcceptLayout3.setVisibility(View.VISIBLE);
                            ImageLoader.loadImage(this, null, inv.getReceiver_avatarUrl(), guestAcceptImage3, CalendarConstants.ContactType.USER);
                            break;
                        case 3:
                            guestAcceptLayout4.setVisibility(View.VISIBLE);
                            ImageLoader.loadImage(this, null, inv.getReceiver_avatarUrl(), guestAcceptImage4, CalendarConstants.ContactType.USER);
                            break;
                        case 4:
                            guestAcceptLayout5.setVisibility(View.VISIBLE);
                            ImageLoader.loadImage(this, null, inv.getReceiver_avatarUrl(), guestAcceptImage5, CalendarConstants.ContactType.USER);
                            break;
                        default:
                            break;
                    }

                }
            }

            // A new adapter is built on every bind, and it receives the answered invites only when
            // the event has at least one invite.
            guestAdapter = new GuestListAdapter(getApplicationContext(), serviceMain, event);
            guestRecycler.setAdapter(guestAdapter);

            if (invites.size() > 0) {
                guestAdapter.setInvites(guestNewAdapter);
                guestAdapter.notifyDataSetChanged();
            }

            // Listeners are attached again on each bind; both open the guest status screen after
            // making this event the selected one. The toast appears only in debuggable builds.
            guestRecycler.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ((EventDetailActivity.this.serviceMain.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
                        Toast.makeText(getApplicationContext(), "Cliccakktktt", Toast.LENGTH_SHORT).show();

                    Intent intent = new Intent(EventDetailActivity.this, GuestStatusActivity.class);

                    serviceMain.setSelectedEvent(event);
                    startActivity(intent);

                }

            });

            ImageView guestImage = (ImageView) findViewById(R.id.imageViewGuestsDetail);

            guestImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intent = new Intent(EventDetailActivity.this, GuestStatusActivity.class);
                    serviceMain.setSelectedEvent(event);
                    startActivity(intent);
                }
            });

            declineCountText.setText(Integer.toString(declineCount));
            joinCountText.setText(Integer.toString(joinCount));
            maybeCountText.setText(Integer.toString(maybetCount));

            SpannableStringBuilder str;
            str = new SpannableStringBuilder();

            // The no-response count is all invites minus answered ones, so 6 invites with 2
            // joined, 1 maybe and 1 declined leave 2. The summary then reads 2, the plural label,
            // " / 6" and the guests label; exactly one joiner switches to the singular label.
            int guestcount = invites.size();
            int nOresponcount = guestcount - guestNewAdapter.size();
            noResponseCountText.setText(Integer.toString(nOresponcount));
            if (joinCount == 1) {
                guestCountText.setText(Integer.toString(joinCount) + " " + getResources().getString(R.string.guest_fragment_title_partecipant_singular) + " / " + Integer.toString(guestcount) + " " + getResources().getString(R.string.event_creation_guests));

            } else {
                guestCountText.setText(Integer.toString(joinCount) + " " + getResources().getString(R.string.guest_fragment_title_partecipant_plural) + " / " + Integer.toString(guestcount) + " " + getResources().getString(R.string.event_creation_guests));

            }

            // Runs after the date branches, so an all-day event replaces both time fields with the
            // all-day string while keeping the dates.
            if (event.isAllDay()) {

                timeText.setText(getResources().getString(R.string.allday));
                timeEndText.setText(getResources().getString(R.string.allday));
            }

            // GETAPP items show media, chat, the unread-chat badge (hidden at zero) and the cover
            // image. TASK items hide the social controls and show a calendar header instead, and
            // other types change none of these views.
            if (event.getEventType() == CalendarConstants.ItemType.GETAPP) {
                mediaLayout.setVisibility(View.VISIBLE);
                chatLayout.setVisibility(View.VISIBLE);
                if (event.getNewChat() > 0) {

                    badgeText.setVisibility(View.VISIBLE);
                    badgeText.setText("" + event.getNewChat());
                } else {
                    badgeText.setVisibility(View.INVISIBLE);
                }

                setTitle("");
                ImageLoader.loadImage(this, event.getCoverImageData(), event.getCoverUrl(), eventImage, CalendarConstants.ContactType.GETAPP);
            } else if (event.getEventType() == CalendarConstants.ItemType.TASK) {
                mediaLayout.setVisibility(View.INVISIBLE);
                chatLayout.setVisibility(View.INVISIBLE);
                statusChangeLayout.setVisibility(View.INVISIBLE);
                guestsImage.setVisibility(View.INVISIBLE);
                placeImage.setVisibility(View.INVISIBLE);

                addGuestButton.setVisibility(View.GONE);
                addGuestsLayout.setVisibility(View.GONE);

                setTitle("");

                String calendarColor = event.getCalendarColor();
                // The header color is this fixed base value plus the calendar color parsed as a
                // decimal int; a null or empty color leaves the base. A non-numeric color makes
                // parseInt throw NumberFormatException.
                int headerBackgroundColor = -16777216;
                if (calendarColor != null && !event.getCalendarColor().equals("")) {
                    headerBackgroundColor = headerBackgroundColor + Integer.parseInt(event.getCalendarColor());
                }

                eventImage.setImageResource(android.R.color.transparent);
                headerLayout.setBackgroundColor(headerBackgroundColor);
                calendarInitialView.setVisibility(View.VISIBLE);
                calendarNameText.setVisibility(View.VISIBLE);
                calendarInitialView.setBackgroundColor(headerBackgroundColor);
                // The first two letters of the calendar name (all of a shorter one); it must be
                // non-null.
                calendarInitialView.setTitleText(event.getCalendarName().substring(0, Math.min(2, event.getCalendarName().length())).toUpperCase());
                calendarNameText.setTypeface(typeFace);
                calendarNameText.setText(event.getCalendarName());
            }

            // Maps the alarm value to a spinner position: 0→0, 1→1, 15→2, 30→3, 60→4, 120→5,
            // 360→6, 720→7, 1440→8. Any other value, such as 45, selects position 0.
            int reminderIndex = event.getAlarm();
            switch (reminderIndex) {

                case 0:
                    reminderSpinner.setSelection(0);
                    break;
                case 1:
                    reminderSpinner.setSelection(1);
                    break;
                case 15:
                    reminderSpinner.setSelection(2);
                    break;
                case 30:
                    reminderSpinner.setSelection(3);
                    break;
                case 60:
                    reminderSpinner.setSelection(4);
                    break;
                case 120:
                    reminderSpinner.setSelection(5);
                    break;
                case 360:
                    reminderSpinner.setSelection(6);
                    break;
                case 720:
                    reminderSpinner.setSelection(7);
                    break;
                case 1440:
                    reminderSpinner.setSelection(8);
                    break;
                default:
                    reminderSpinner.setSelection(0);
                    break;

            }
        }

        // An event with status 0, which updateStatusView shows with an empty label, opens the
        // answer sheet on every bind, including each resume, as long as the sheet's own conditions
        // hold.
        if (event != null && event.getStatus() == 0) {
            statusChangeLayout.callOnClick();
        }
    }

    /**
     * Recounts the invites after an answer or a sync with the same tally as bindEventData,
     * rebuilding avatars, adapter and counters. Here the summary line shows only the total number
     * of guests, and the from label gets the status-from string plus the sender found for the
     * current user. Does nothing while event is null.
     */
    private void refreshGuests() {
        if (this.event != null) {


            ArrayList<Invite> guestNewAdapter;
            guestNewAdapter = new ArrayList<>();

            ArrayList<Invite> lastAnswerGuests = new ArrayList<>();
            String sender = "";
            int joinCount = 0;
            int maybetCount = 0;
            int declineCount = 0;

            invites.clear();
            invites.addAll(serviceMain.getEventInvites(event));

            for (Invite i : invites) {
                if (i.getReceiver().equalsIgnoreCase(serviceMain.getCurrentUser().getPhone())) {
                    sender = i.getSender_name();
                }

                if (i.getStatus() == 1) {
                    lastAnswerGuests.add(i);
                    guestNewAdapter.add(i);
                    joinCount++;
                }

                if (i.getStatus() == 3) {
                    maybetCount++;
                    guestNewAdapter.add(i);
                }

                if (i.getStatus() == 2) {
                    declineCount++;
                    guestNewAdapter.add(i);
                }
            }

            hideGuestAvatars();
            if (lastAnswerGuests.size() > 0) {
                for (int j = 0; j < lastAnswerGuests.size(); j++) {
                    Invite inv = lastAnswerGuests.get(j);

                    switch (j) {
                        case 0:
                            guestAcceptLayout1.setVisibility(View.VISIBLE);
                            ImageLoader.loadImage(this, null, inv.getReceiver_avatarUrl(), guestAcceptImage1, CalendarConstants.ContactType.USER);
                            break;
                        case 1:
                            guestAcceptLayout2.setVisibility(View.VISIBLE);
                            ImageLoader.loadImage(this, null, inv.getReceiver_avatarUrl(), guestAcceptImage2, CalendarConstants.ContactType.USER);
                            break;
                        case 2:
                            guestAcceptLayout3.setVisibility(View.VISIBLE);
                            ImageLoader.loadImage(this, null, inv.getReceiver_avatarUrl(), guestAcceptImage3, CalendarConstants.ContactType.USER);
                            break;
                        case 3:
                            guestAcceptLayout4.setVisibility(View.VISIBLE);
                            ImageLoader.loadImage(this, null, inv.getReceiver_avatarUrl(), guestAcceptImage4, CalendarConstants.ContactType.USER);
                            break;
                        case 4:
                            guestAcceptLayout5.setVisibility(View.VISIBLE);
                            ImageLoader.loadImage(this, null, inv.getReceiver_avatarUrl(), guestAcceptImage5, CalendarConstants.ContactType.USER);
                            break;
                        default:
                            break;
                    }

                }
            }

            guestAdapter = new GuestListAdapter(getApplicationContext(), serviceMain, event);
            guestRecycler.setAdapter(guestAdapter);

            if (invites.size() > 0) {
                guestAdapter.setInvites(guestNewAdapter);
                guestAdapter.notifyDataSetChanged();
            }

            declineCountText.setText(Integer.toString(declineCount));
            joinCountText.setText(Integer.toString(joinCount));
            maybeCountText.setText(Integer.toString(maybetCount));

            int guestcount = invites.size();
            int nOresponcount = guestcount - (guestNewAdapter.size());
            noResponseCountText.setText(Integer.toString(nOresponcount));

            SpannableStringBuilder str;
            str = new SpannableStringBuilder();

            String guestText = guestcount + " " + getResources().getString(R.string.event_creation_guests);
            guestCountText.setText(guestText);
            // sender stays empty when no invite is addressed to the current user, leaving the
            // label with only the prefix and a space.
            fromLabelText.setText(getResources().getString(R.string.guest_status_from) + " " + sender);
        }
    }

    /**
     * Hides every slot, so a guest who no longer has status 1 does not keep a slot from an earlier
     * pass.
     */
    private void hideGuestAvatars() {
        guestAcceptLayout1.setVisibility(View.GONE);
        guestAcceptLayout2.setVisibility(View.GONE);
        guestAcceptLayout3.setVisibility(View.GONE);
        guestAcceptLayout4.setVisibility(View.GONE);
        guestAcceptLayout5.setVisibility(View.GONE);
    }

    /**
     * Status 0 shows an empty label with the grey maybe icon, 1 the going label in green, 2 the
     * decline label in red, and 3 the maybe label in grey; any other value leaves label and icon
     * as they were.
     */
    private void updateStatusView(EventHome event) {
        switch (event.getStatus()) {
            case 0:
                stateText.setText("");
                stateText.setTextColor(getResources().getColor(R.color.gray_dark));
                eventStateIcon.setImageResource(R.drawable.maybe_icon_grey);
                break;
            case 1:
                stateText.setText(getResources().getString(R.string.home_timeline_going));
                stateText.setTextColor(getResources().getColor(R.color.getapp_join_background));
                eventStateIcon.setImageResource(R.drawable.accept_icon_green);
                break;
            case 2:
                stateText.setText(getResources().getString(R.string.home_timeline_decline));
                stateText.setTextColor(getResources().getColor(R.color.redDecline));
                eventStateIcon.setImageResource(R.drawable.decline_icon_red);
                break;
            case 3:
                stateText.setText(getResources().getString(R.string.home_timeline_maybe));
                stateText.setTextColor(getResources().getColor(R.color.gray_dark));
                eventStateIcon.setImageResource(R.drawable.maybe_icon_grey);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_event_detail, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Items are addressed by position, so the order in menu_event_detail must match. Items 0
        // and 5 follow isUpdatable for the current user, 3 and 4 swap with the silent flag (3 when
        // audible, 4 when silent), 2 follows social sharing, and 1 shows for every type but TASK,
        // which hides all six. With no event, only 0 and 5 are touched, and both are hidden.
        if (event == null || serviceMain.getCurrentUser() == null || !event.isUpdatable(serviceMain.getCurrentUser())) {
            menu.getItem(0).setEnabled(false);
            menu.getItem(0).setVisible(false);
            menu.getItem(5).setEnabled(false);
            menu.getItem(5).setVisible(false);
        } else {
            if (event.isUpdatable(serviceMain.getCurrentUser())) {
                menu.getItem(0).setEnabled(true);
                menu.getItem(0).setVisible(true);
                menu.getItem(5).setEnabled(true);
                menu.getItem(5).setVisible(true);
            } else {
                menu.getItem(0).setEnabled(false);
                menu.getItem(0).setVisible(false);
                menu.getItem(5).setEnabled(false);
                menu.getItem(5).setVisible(false);
            }
        }


        if (event != null) {
            if (event.isSilent()) {
                menu.getItem(3).setEnabled(false);
                menu.getItem(3).setVisible(false);
                menu.getItem(4).setEnabled(true);
                menu.getItem(4).setVisible(true);
            } else {
                menu.getItem(4).setEnabled(false);
                menu.getItem(4).setVisible(false);
                menu.getItem(3).setEnabled(true);
                menu.getItem(3).setVisible(true);
            }

            if (event.isAllowSocialSharing()) {
                menu.getItem(2).setEnabled(true);
                menu.getItem(2).setVisible(true);
            } else {
                menu.getItem(2).setEnabled(false);
                menu.getItem(2).setVisible(false);
            }

            if (event.getEventType() == CalendarConstants.ItemType.TASK) {
                menu.getItem(0).setEnabled(false);
                menu.getItem(0).setVisible(false);
                menu.getItem(2).setEnabled(false);
                menu.getItem(2).setVisible(false);
                menu.getItem(3).setEnabled(false);
                menu.getItem(3).setVisible(false);
                menu.getItem(4).setEnabled(false);
                menu.getItem(4).setVisible(false);
                menu.getItem(5).setEnabled(false);
                menu.getItem(5).setVisible(false);
            }
            if (event.getEventType() != CalendarConstants.ItemType.TASK) {
                menu.getItem(1).setEnabled(true);
                menu.getItem(1).setVisible(true);
            } else {
                menu.getItem(1).setEnabled(false);
                menu.getItem(1).setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_edit:

                // The intent carries no extras; unlike the copy action, no service field is set
                // before it starts.
                Intent intent = new Intent(this, EventEditActivity.class);
                startActivity(intent);
                break;

            case R.id.action_delete:

                showDeleteDialog();
                break;

            case R.id.action_copy:
                // Copy hands the event to the new-event screen through the service's edited-event
                // field.
                serviceMain.setEditedEvent(event);
                Intent i = new Intent(this, NewEventActivity.class);
                startActivity(i);
                break;

            case R.id.action_enable_notifications:
                // Both notification items save the flipped silent flag and invalidate the menu so
                // items 3 and 4 swap; the toasts appear only in debuggable builds.
                event.setSilent(false);

                serviceMain.saveEvent(event, true, null, null);
                if ((this.serviceMain.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
                    Toast.makeText(getApplicationContext(), "ENABLEDDD", Toast.LENGTH_SHORT).show();
                invalidateOptionsMenu();
                break;

            case R.id.action_disable_notifications:
                event.setSilent(true);
                serviceMain.saveEvent(event, true, null, null);
                if ((this.serviceMain.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
                    Toast.makeText(getApplicationContext(), "Notification Disabled", Toast.LENGTH_SHORT).show();
                invalidateOptionsMenu();
                break;

            case R.id.action_share:

                // Shares plain text through a chooser titled with the event title. The subject is
                // the title. The body lists title, creator, and start date "-" start time, then
                // the placemark title, summary and cover URL, each only when non-null and each on
                // its own line.
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

                String firstPartDateStart = DateFormat.format("EEEE, dd MMMM yyyy", new Date(event.getEventDate())).toString();
                String firstPartTimeStart = DateFormatter.formatTime(event.getEventDate(), this);
                Calendar calendarEnd = Calendar.getInstance();
                calendarEnd.setTimeInMillis(event.getEventDate());
                calendarEnd.add(Calendar.MINUTE, event.getDurationMinutes());

                String secondPartTimeDurate = DateFormatter.formatTime(calendarEnd.getTimeInMillis(), this);

                String location = "";

                if (event.getPlacemarkObject() != null && event.getPlacemarkObject().getSubtitle() != null) {
                    location = event.getPlacemarkObject().getSubtitle();
                }

                shareIntent.putExtra(Intent.EXTRA_SUBJECT, event.getTitle());

                StringBuilder body = new StringBuilder();
                body.append(event.getTitle());
                body.append("\n");
                body.append(event.getCreator_name());
                body.append("\n");
                body.append(firstPartDateStart);
                body.append("-");
                body.append(firstPartTimeStart);
                body.append("\n");

                if (event.getPlacemarkObject() != null && event.getPlacemarkObject().getTitle() != null) {
                    body.append(event.getPlacemarkObject().getTitle());
                    body.append("\n");
                }

                if (event.getSummary() != null) {
                    body.append(event.getSummary());
                    body.append("\n");
                }

                if (event.getCoverUrl() != null) {
                    body.append(event.getCoverUrl());
                    body.append("\n");
                }

                shareIntent.putExtra(Intent.EXTRA_TEXT, body.toString());
                shareIntent.setType("text/plain");
                startActivity(Intent.createChooser(shareIntent, event.getTitle()));

                break;

            case android.R.id.home:
                // The up arrow acts as back and returns true, so the superclass does not handle it
                // as well.
                onBackPressed();
                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for confirmation, and yes only sends the delete request through the service; the screen
     * closes later, when the bus reports EVENT_DELETED with success. No does nothing.
     */
    public void showDeleteDialog() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:

                        if ((EventDetailActivity.this.serviceMain.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
                            Toast.makeText(getApplicationContext(), "Event Delete request", Toast.LENGTH_SHORT).show();
                        serviceMain.deleteEvent(event);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:

                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.event_detail_delete_event_confirm_text)).setPositiveButton(getResources().getString(R.string.event_detail_delete_event_confirm_yes_text), dialogClickListener)
                .setNegativeButton(getResources().getString(R.string.event_detail_delete_event_confirm_no_text), dialogClickListener).show();
    }

    /**
     * Has the single View parameter that a layout's onClick attribute requires, and only closes
     * the screen.
     */
    public void closeDetailEvent(View v) {
        finish();
    }

    @Subscribe
    public void gestioneEventiBUS(CallbackEvent bundle) {

        switch (bundle.getRequestType()) {

            case EVENT_DELETED:
                invalidateOptionsMenu();
                if (bundle.isOk())
                    finish();
                break;
            case SYNC_COMPLETED:
                refreshGuests();
                break;
            default:
                break;
        }

    }

    /**
     * Shifts every guest item after the first 150 px to the left, so each avatar overlaps the one
     * before it; the first item keeps no offset because nothing precedes it.
     */
    public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {
        @Override public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            if(parent.getChildAdapterPosition(view) == 0){
                return;
            }else{
                outRect.set(-150, 0, 0, 0);
            }
        }
    }
}
