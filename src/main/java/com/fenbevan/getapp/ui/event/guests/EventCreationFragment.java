/*
 * Drives a form that creates a new event or edits an existing one, covering title, location,
 * description, start and end date and time, an all-day switch, two guest switches, a reminder, a
 * cover image and a map placemark. onCreateView binds the views and pickers, then prefills them
 * from the service's edited event or selected event home. Each picker callback writes the public
 * static date and time fields, and updateSaveState recomputes formValid from them and from the
 * title. The save button runs validateInput and buildEvent, then either hands the new event to
 * GuestsActivity or saves the edited one and returns to HomeTimeline. Cover images arrive either
 * as bus callbacks carrying a URL or bitmap, or as camera and gallery results that
 * ImageCompressTask decodes and downscales off the main thread before they become coverBitmap.
 */
package com.fenbevan.getapp.ui.event.guests;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cocosw.bottomsheet.BottomSheet;
import com.fenbevan.getapp.R;
import com.fenbevan.getapp.ServiceMain;
import com.fenbevan.getapp.backend.BusProvider;
import com.fenbevan.getapp.backend.CalendarConstants;
import com.fenbevan.getapp.customui.DateFormatter;
import com.fenbevan.getapp.models.CallbackEvent;
import com.fenbevan.getapp.models.Event;
import com.fenbevan.getapp.models.EventHome;
import com.fenbevan.getapp.models.Placemark;
import com.fenbevan.getapp.ui.event.EventEditActivity;
import com.fenbevan.getapp.ui.event.GetAppMapActivity;
import com.fenbevan.getapp.ui.event.GuestsActivity;
import com.fenbevan.getapp.ui.event.NewEventActivity;
import com.fenbevan.getapp.ui.event.gallery.GetAppGallery;
import com.fenbevan.getapp.ui.timeline.HomeTimeline;
import com.fenbevan.getapp.utils.AppUtils;
import com.fenbevan.getapp.utils.ClickableMovementMethod;
import com.fenbevan.getapp.utils.FileUtils;
import com.fenbevan.getapp.utils.ImageLoader;
import com.fenbevan.getapp.utils.bitmap.SampleSizeCalculator;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The host is expected to be NewEventActivity or EventEditActivity. Several listeners cast
 * getActivity() to one of them to reach its serviceMain, and the save path treats every host other
 * than exactly NewEventActivity as EventEditActivity.
 */
public class EventCreationFragment extends Fragment {

    /**
     * Optional service injected by the host. When it is null, the map listeners fall back to the
     * hosting activity's serviceMain, and buildEvent may replace it with that service when an
     * edited event is being copied.
     */
    private ServiceMain serviceMain;
    public void setServiceMain(ServiceMain serviceMain) {
        this.serviceMain = serviceMain;
    }
    private ScrollView scrollView;
    private EditText titleEdit;
    private EditText locationEdit;
    private EditText descriptionEdit;
    /**
     * Created once in setupPickers. Their listeners write the static start and end fields and then
     * call updateSaveState.
     */
    private DatePickerDialog startDatePicker, endDatePicker;
    private TimePickerDialog startTimePicker, endTimePicker;
    private SimpleDateFormat dateFormat, dayFormat;
    /**
     * Fragment tags passed to show(). Each click listener's isAdded() check keeps a second tap
     * from showing a dialog again while it is already up.
     */
    private static String startDatePickerTag = "StartDatePicker", endDatePickerTag = "EndDatePicker", startTimePickerTag = "StartTimerPicker", endTimePickerTag = "EndTimerPicker";

    private TextView startDateText, endDateText, startHourText, endHourText, addressText, guestsCanInviteLabel;
    /**
     * Static, so every instance of this fragment, and any other class reading them, shares one set
     * of values. Months follow Calendar.MONTH and start at 0, and hours use the 24-hour
     * HOUR_OF_DAY range 0 to 23.
     */
    public static int startHour, startMinute, endHour, endMinute;
    public static int startDay, startMonth, startYear, endDay, endMonth, endYear;
    /**
     * Written by buildEvent on each call and not read back inside this class. durationMinutes is
     * the gap between startMillis and endMillis in whole minutes.
     */
    public static long startMillis, endMillis, durationMinutes;

    private Spinner reminderSpinner;
    private ImageView coverImage, coverImageBack;
    /**
     * Image source read by ImageCompressTask. The camera, gallery and bus paths set it before
     * starting the task. The pre-N camera path sets it before the capture intent is sent, so the
     * result handler can reuse it.
     */
    private Uri mediaUri;
    /**
     * A decoded cover chosen in this form. buildEvent uses it only when coverUrl is empty.
     */
    private Bitmap coverBitmap;
    /**
     * A cover URL picked from the app gallery, where empty means none. When it is non-empty,
     * buildEvent sends it in preference to coverBitmap, and setting a bitmap later does not clear
     * it.
     */
    private String coverUrl = "";

    private RelativeLayout mapPinLayout, guestsCanInviteLayout, guestsCanShareLayout;
    private TextView guestsCanShareLabel, allDayLabel;
    protected View startDateView;
    private View endHourView, startHourView;
    private LinearLayout descriptionLayout, endHourLayout;

    private ImageButton mapButton;
    private TextInputLayout titleLayout;

    /**
     * Map location for the event, taken from the prefilled event or from a FRONTEND_MAP_GETAPP_PIN
     * callback. It stays null until one of these sets it, and after that it is copied into each
     * event snapshot.
     */
    private Placemark placemark;
    private SwitchCompat allDaySwitch, guestsCanInviteSwitch, guestsCanShareSwitch;
    /**
     * Static and reassigned in each onCreateView. The picker dialogs are shown through this
     * platform FragmentManager of the host activity, not the support one.
     */
    private static FragmentManager fragmentManager;
    /**
     * Recomputed by updateSaveState after form changes. validateInput runs the same checks
     * separately on save.
     */
    public boolean formValid;
    private Button saveButton;
    /**
     * Non-null only while the compression dialog is up. onPreExecute creates it only when it is
     * null, and onImageCompressed dismisses and clears it.
     */
    private ProgressDialog progressDialog;
    /**
     * Written by ImageCompressTask on its worker thread and read on the main thread after the task
     * finishes.
     */
    private Bitmap decodedBitmap;
    private final int defaultMode = 1;
    /**
     * Read only by setupPickers, which runs inside onCreateView. It must therefore be set before
     * the view is created in order to seed the start and end dates.
     */
    public Date pendingDate = null;
    /**
     * Minutes before the event for the reminder, with -1 meaning none. It starts at 0 and is
     * overwritten by the spinner listener, for example with 30 when position 3 is selected.
     */
    private int alarmMinutes = 0;
    /** The minutes before the event (-1 = no reminder) of each reminder_array position. */
    private static final List<Integer> REMINDER_MINUTES = Arrays.asList(-1, 1, 15, 30, 60, 120, 360, 720, 1440);
    /**
     * Absolute path of the latest camera temp file from createImageFile. It is read back when
     * request code 100 returns.
     */
    private String photoPath = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_getapp_event_creation, container, false);
        // The form starts invalid until the first updateSaveState run.
        formValid = false;
        // Taken from the host before bindViews, because setupPickers and the hour listeners show
        // their dialogs through it.
        fragmentManager = getActivity().getFragmentManager();
        dateFormat = new SimpleDateFormat("d MMM yyyy", Locale.US);
        dayFormat = new SimpleDateFormat("EEE, MMM dd", Locale.US);
        // Registered before any prefill, so bus callbacks reach gestioneEventiBUS from here until
        // onDestroy unregisters the fragment.
        BusProvider.getBus().register(this);
        // Must run before the prefill below, which writes into the views and time pickers that
        // bindViews creates.
        bindViews(rootView);
        // An edited event (the event to copy) takes priority over the selected event home. It stays
        // set until GuestsActivity saves the copy, which also copies its guests. With no service
        // set, the form keeps the picker defaults from bindViews.
        if (serviceMain != null) {
            if(serviceMain.getEditedEvent() != null) {
                populateFromEvent(serviceMain.getEditedEvent());
            } else {
                populateFromEventHome(serviceMain.getSelectedEvent());
            }
        }
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Resets the scroll position to the top once the view has been created.
        scrollView.scrollTo(0,0);
        scrollView.smoothScrollBy(0,0);
        scrollView.scrollBy(0,0);
    }

    /**
     * Looks up every view, attaches the text, focus, click and switch listeners, builds the four
     * pickers through setupPickers, then fills the reminder spinner. setupPickers must follow the
     * lookups of the date texts, hour texts and endHourLayout, because it sets their listeners.
     * The text watchers call updateSaveState, which needs the time pickers; those pickers exist by
     * the time the prefill or the user changes any text.
     */
    public void bindViews(View rootView) {
        scrollView = (ScrollView) rootView.findViewById(R.id.getapp_event_fragmnet_root);
        scrollView.scrollTo(0,0);
        titleLayout = (TextInputLayout) rootView.findViewById(R.id.event_title_layout);
        titleEdit = (EditText) rootView.findViewById(R.id.event_title);
        // Each title edit refreshes formValid, since an empty or whitespace-only title makes the
        // form invalid.
        titleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void afterTextChanged(Editable editable) {
                updateSaveState();
            }
        });
        // Light font from the app's assets, applied to the field and to its TextInputLayout so the
        // floating hint matches.
        Typeface font = Typeface.create(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Light.ttf"), Typeface.NORMAL);
        titleEdit.setTypeface(font);
        titleLayout.setTypeface(font);
        descriptionLayout = (LinearLayout) rootView.findViewById(R.id.description_event_linear);
        locationEdit = (EditText) rootView.findViewById(R.id.event_location);
        locationEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void afterTextChanged(Editable editable) {
                updateSaveState();
            }
        });
        // When the location field gains focus, the scroll view moves down 350 px after one second.
        // hasFocus is the value captured at the focus change, so losing focus within that second
        // does not stop the scroll.
        locationEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (hasFocus) {
                            scrollView.smoothScrollBy(0, 350);
                        }
                    }
                }, 1000);
            }
        });
        mapButton = (ImageButton) rootView.findViewById(R.id.map_button_icon);
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before the map opens for a new event, a snapshot of the form is stored as the
                // selected event; while editing, the edited event stays selected. The snapshot
                // holds the text fields, switches and placemark, but no dates, cover or alarm. The
                // chosen pin comes back as a FRONTEND_MAP_GETAPP_PIN callback.
                Intent intent = new Intent(getActivity(), GetAppMapActivity.class);
                // Sets the verification code on the injected service when present, otherwise on
                // the host activity's service. A host of any other type gets no code.
                if (serviceMain != null) {
                    serviceMain.setVerificationCode("GETAPP_EVENT");
                } else {
                    if (getActivity() instanceof NewEventActivity) {
                        ((NewEventActivity) getActivity()).serviceMain.setVerificationCode("GETAPP_EVENT");
                    } else if (getActivity() instanceof EventEditActivity) {
                        ((EventEditActivity) getActivity()).serviceMain.setVerificationCode("GETAPP_EVENT");
                    }
                }
                // The map screen receives the address subtitle currently shown in the form.
                intent.putExtra("address", addressText.getText().toString());
                Event event = new Event();
                event.setType(0);
                event.setTitle(titleEdit.getText().toString());
                event.setAddress(locationEdit.getText().toString());
                event.setSummary(descriptionEdit.getText().toString());
                event.setShared(guestsCanInviteSwitch.isChecked());
                event.setAllowSocialSharing(guestsCanShareSwitch.isChecked());
                if (placemark != null) {
                    event.setPlacemarkObject(placemark);
                }
                if (getActivity() instanceof NewEventActivity) {
                    ((NewEventActivity) getActivity()).serviceMain.setSelectedEvent(event);
                }
                startActivity(intent);
            }
        });
        saveButton = (Button) rootView.findViewById(R.id.button_salva);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // validateInput also marks errors on the title and hour fields, so a failed check
                // shows those marks and nothing else happens.
                if (validateInput()) {
                    final Event event = buildEvent();
                    // Exact class comparison: any other host, including a subclass of
                    // NewEventActivity, takes the edit branch and its EventEditActivity cast.
                    if (getActivity().getClass() == NewEventActivity.class) {
                        event.assignCreator(((NewEventActivity) getActivity()).serviceMain.getCurrentUser());
                        if (alarmMinutes != -1) {
                            event.setAlarm(alarmMinutes);
                        }
                        // The new event is stored as the service's selected event, and isStarted
                        // is set, before GuestsActivity opens, so both are in place when that
                        // screen starts.
                        Intent intent = new Intent(getActivity(), GuestsActivity.class);
                        ((NewEventActivity) getActivity()).serviceMain.setSelectedEvent(event);
                        ((NewEventActivity) getActivity()).serviceMain.isStarted = true;
                        startActivity(intent);
                    } else {
                        // The rebuilt event gets the current user as creator plus the app ID and
                        // ID of the service's selected event. The saved event therefore carries
                        // the identity of the selected event, not a fresh one.
                        event.assignCreator(((EventEditActivity) getActivity()).serviceMain.getCurrentUser());
                        event.setAppID(((EventEditActivity) getActivity()).serviceMain.getSelectedEvent().getAppID());
                        event.setId(((EventEditActivity) getActivity()).serviceMain.getSelectedEvent().getId());
                        ((EventEditActivity) getActivity()).serviceMain.saveEvent(event, true, null, null);
                        // If a HomeTimeline is already in the task, FLAG_ACTIVITY_CLEAR_TOP closes
                        // the activities above it, this editor among them.
                        final Intent intent = new Intent(getActivity(), HomeTimeline.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                }
            }
        });
        addressText = (TextView) rootView.findViewById(R.id.event_address);
        descriptionEdit = (EditText) rootView.findViewById(R.id.event_description);
        // Web URLs typed into the description become links, and ClickableMovementMethod handles
        // taps on them.
        descriptionEdit.setLinksClickable(true);
        descriptionEdit.setAutoLinkMask(Linkify.WEB_URLS);
        descriptionEdit.setMovementMethod(ClickableMovementMethod.getSharedInstance());
        // After a 500 ms delay, a focused description grows to three quarters of the screen height
        // (a 1920 px screen gives 1440 px), and the page then scrolls down by 1500 px. Losing
        // focus shrinks the box back to wrap its content.
        descriptionEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (hasFocus) {
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) descriptionLayout.getLayoutParams();
                            DisplayMetrics metrics = new DisplayMetrics();
                            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                            params.height = Math.round(metrics.heightPixels * 0.75F);
                            descriptionLayout.setLayoutParams(params);
                            // Created on the main thread inside the delayed runnable. The worker
                            // thread below posts the scroll back through it, because views must be
                            // touched on the main thread, so the scroll runs about 100 ms after
                            // the resize.
                            final Handler handler = new Handler();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {
                                    }

                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.smoothScrollBy(0, 1500);
                                        }
                                    });
                                }
                            }).start();
                        } else {
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) descriptionLayout.getLayoutParams();
                            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            descriptionLayout.setLayoutParams(params);
                        }
                    }
                }, 500);
            }
        });
        // Marks links in the current text once. The watcher below marks them again after every
        // edit.
        Linkify.addLinks(descriptionEdit, Linkify.WEB_URLS);
        descriptionEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Whenever the text length is a multiple of 40, the description box grows by 50 px
                // and the page scrolls down by 1200 px. This also fires at length 0, and for any
                // change that lands on a multiple, such as typing the 40th or 80th character or
                // deleting back to 40.
                if (descriptionEdit.getText().length() % 40 == 0) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) descriptionLayout.getLayoutParams();
                    params.height = params.height + 50;
                    descriptionLayout.setLayoutParams(params);
                    scrollView.smoothScrollBy(0, 1200);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Running Linkify again on the Editable keeps the links in step with edits, and
                // the save state is then refreshed.
                Linkify.addLinks(editable, Linkify.WEB_URLS);
                updateSaveState();
            }
        });
        endHourLayout = (LinearLayout) rootView.findViewById(R.id.end_hour_linear);
        endHourView = rootView.findViewById(R.id.end_hour_view);
        startDateText = (TextView) rootView.findViewById(R.id.start_date_edit_text);
        endDateText = (TextView) rootView.findViewById(R.id.end_date_edit_text);
        startHourText = (TextView) rootView.findViewById(R.id.start_hour_edit_text);
        endHourText = (TextView) rootView.findViewById(R.id.end_hour_spinner);
        coverImage = (ImageView) rootView.findViewById(R.id.get_app_image_view);
        coverImageBack = (ImageView) rootView.findViewById(R.id.get_app_event_image_back);
        // Tapping the cover opens the image source sheet.
        coverImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImageSourceMenu();
            }
        });
        guestsCanInviteLabel = (TextView) rootView.findViewById(R.id.guests_can_invite_label);
        guestsCanShareLabel = (TextView) rootView.findViewById(R.id.guests_can_share_label);
        allDayLabel = (TextView) rootView.findViewById(R.id.all_day_label);
        startDateView = rootView.findViewById(R.id.start_date_view);
        startHourView = rootView.findViewById(R.id.start_hour_view);
        mapPinLayout = (RelativeLayout) rootView.findViewById(R.id.map_pin_click_layout);
        // Same snapshot-and-open-map flow as the map button above, for taps on the pin area.
        mapPinLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), GetAppMapActivity.class);
                if (serviceMain != null) {
                    serviceMain.setVerificationCode("GETAPP_EVENT");
                } else {
                    if (getActivity() instanceof NewEventActivity) {
                        ((NewEventActivity) getActivity()).serviceMain.setVerificationCode("GETAPP_EVENT");
                    } else if (getActivity() instanceof EventEditActivity) {
                        ((EventEditActivity) getActivity()).serviceMain.setVerificationCode("GETAPP_EVENT");
                    }
                }
                intent.putExtra("address", addressText.getText().toString());
                Event event = new Event();
                event.setType(0);
                event.setTitle(titleEdit.getText().toString());
                event.setAddress(locationEdit.getText().toString());
                event.setSummary(descriptionEdit.getText().toString());
                event.setShared(guestsCanInviteSwitch.isChecked());
                event.setAllowSocialSharing(guestsCanShareSwitch.isChecked());
                if (placemark != null) {
                    event.setPlacemarkObject(placemark);
                }
                if (getActivity() instanceof NewEventActivity) {
                    ((NewEventActivity) getActivity()).serviceMain.setSelectedEvent(event);
                }
                startActivity(intent);
            }
        });
        guestsCanInviteLayout = (RelativeLayout) rootView.findViewById(R.id.guests_can_invite);
        guestsCanShareLayout = (RelativeLayout) rootView.findViewById(R.id.guests_can_share);
        allDaySwitch = (SwitchCompat) rootView.findViewById(R.id.switch_status_all_day);
        guestsCanInviteSwitch = (SwitchCompat) rootView.findViewById(R.id.switch_status_guests_can_invite);
        // Both guest switches start checked, and a prefill from an existing event overwrites them.
        guestsCanInviteSwitch.setChecked(true);
        guestsCanShareSwitch = (SwitchCompat) rootView.findViewById(R.id.switch_status_guests_can_share);
        guestsCanShareSwitch.setChecked(true);

        // Fades the invite label to half opacity when invites are off. The share switch below
        // fades its whole row, not just its label.
        guestsCanInviteSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (guestsCanInviteSwitch.isChecked()) {
                    guestsCanInviteLabel.setAlpha(1);
                } else {
                    guestsCanInviteLabel.setAlpha((float) 0.50);
                }
            }
        });
        guestsCanShareSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (guestsCanShareSwitch.isChecked()) {
                    guestsCanShareLayout.setAlpha(1);
                } else {
                    guestsCanShareLayout.setAlpha((float) 0.50);
                }
            }
        });
        // setChecked from code does not fire this click listener, so the prefill methods call
        // updateAllDayState themselves.
        allDaySwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateAllDayState();
            }
        });
        // Builds the four picker dialogs and seeds the start and end fields from the current time,
        // before any prefill can override them.
        setupPickers();
        reminderSpinner = (Spinner) rootView.findViewById(R.id.reminder_spinner);
        // Position i of reminder_array pairs with REMINDER_MINUTES.get(i). If the array had more
        // entries than that list, picking a later entry would make get throw
        // IndexOutOfBoundsException.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(), R.array.reminder_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        reminderSpinner.setAdapter(adapter);
        // Maps the spinner position to minutes before the event (-1 = no reminder)
        reminderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                alarmMinutes = REMINDER_MINUTES.get(position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Default position 3 is 30 minutes before the event. populateFromEvent may move it to the
        // event's own alarm.
        reminderSpinner.setSelection(3);
    }

    /**
     * Applies the all-day switch to the hour controls. When it is on, the start hour text, end
     * hour row and end date are dimmed or disabled, and the end row loses its click listener, so
     * taps on them no longer open pickers. When it is off, they are enabled again and the end row
     * gets a new listener that shows the end time picker. Both branches finish by refreshing
     * formValid, which skips the time comparison for all-day events.
     */
    private void updateAllDayState() {
        if (allDaySwitch.isChecked()) {
            allDayLabel.setAlpha(1);
            startHourText.setEnabled(false);
            startHourText.setAlpha((float) 0.5);
            endHourLayout.setAlpha((float) 0.5);
            endHourLayout.setEnabled(false);
            endHourLayout.setFocusable(false);
            endHourLayout.setFocusableInTouchMode(false);
            endHourLayout.setClickable(false);
            endHourLayout.setOnClickListener(null);
            endHourText.setEnabled(false);
            endHourText.setFocusable(false);
            endHourText.setFocusableInTouchMode(false);
            endDateText.setEnabled(false);
            endDateText.setFocusable(false);
            endDateText.setClickable(false);
            updateSaveState();
        } else {
            allDayLabel.setAlpha((float) 0.5);
            endHourLayout.setAlpha(1);
            endHourLayout.setEnabled(true);
            startHourText.setEnabled(true);
            startHourText.setAlpha(1);
            endHourLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    endTimePicker.show(fragmentManager, endTimePickerTag);
                }
            });
            endDateText.setEnabled(true);
            endDateText.setFocusable(true);
            endDateText.setClickable(true);
            updateSaveState();
        }
    }

    /**
     * Prefills the form from an EventHome; a null argument leaves the picker defaults. The end
     * moment is the event date plus durationMinutes, so a 10:30 start with a 90 minute duration
     * ends at 12:00, and a duration that crosses midnight moves the end day too. The static start
     * and end fields are set from these two Calendar values before the all-day case can override
     * the hours. Unlike populateFromEvent, it leaves the reminder spinner alone.
     */
    public void populateFromEventHome(EventHome eventHome) {
        if (eventHome != null) {
            titleEdit.setText(eventHome.getTitle());
            locationEdit.setText(eventHome.getAddress());
            if (eventHome.getPlacemarkObject() != null) {
                placemark = eventHome.getPlacemarkObject();
                // The address text is replaced only when the placemark has a subtitle.
                if (eventHome.getPlacemarkObject().getSubtitle() != null) {
                    addressText.setText(eventHome.getPlacemarkObject().getSubtitle().toString());
                }
            }
            // A null or empty summary clears the description field.
            if (eventHome.getSummary() != null && !eventHome.getSummary().equalsIgnoreCase("")) {
                descriptionEdit.setText(eventHome.getSummary());
            } else {
                descriptionEdit.setText("");
            }
            startDateText.setText(DateFormatter.formatDate(eventHome.getEventDate()));
            // The cover is only displayed here. coverUrl and coverBitmap stay empty, so buildEvent
            // later falls back to the selected event's cover URL when a service is set.
            ImageLoader.loadImage(getContext(), eventHome.getCoverImageData(), eventHome.getCoverUrl(), coverImage, CalendarConstants.ContactType.GETAPP);
            ImageLoader.loadImage(getContext(), eventHome.getCoverImageData(), eventHome.getCoverUrl(), coverImageBack, CalendarConstants.ContactType.GETAPP);
            Calendar startDate = Calendar.getInstance(), endDate = Calendar.getInstance();
            startDate.setTimeInMillis(eventHome.getEventDate());
            endDate.setTimeInMillis(eventHome.getEventDate());
            endDate.add(Calendar.MINUTE, eventHome.getDurationMinutes());
            endDateText.setText(DateFormatter.formatDate(endDate.getTimeInMillis()));
            startYear = startDate.get(Calendar.YEAR);
            startMonth = startDate.get(Calendar.MONTH);
            startDay = startDate.get(Calendar.DAY_OF_MONTH);
            startHour = startDate.get(Calendar.HOUR_OF_DAY);
            startMinute = startDate.get(Calendar.MINUTE);
            endHour = endDate.get(Calendar.HOUR_OF_DAY);
            endMinute = endDate.get(Calendar.MINUTE);
            endYear = endDate.get(Calendar.YEAR);
            endMonth = endDate.get(Calendar.MONTH);
            endDay = endDate.get(Calendar.DAY_OF_MONTH);

            // setChecked here does not fire the switch's click listener; updateAllDayState below
            // applies the switch to the controls.
            allDaySwitch.setChecked(eventHome.isAllDay());
            if(eventHome.isAllDay()) {
                // All-day events show 00:00 to 23:59 as 24-hour HH:mm text, which is the pattern
                // updateSaveState and validateInput parse. The static hours are forced to match.
                startHourText.setText(String.format("%02d", 0) + ":" + String.format("%02d", 0));
                endHourText.setText(String.format("%02d", 23) + ":" + String.format("%02d", 59));
                startTimePicker.setStartTime(0, 0);
                endTimePicker.setStartTime(23, 59);
                startHour = 0;
                startMinute = 0;
                endHour = 23;
                endMinute = 59;
            } else {
                // Timed events also get zero-padded 24-hour text here, whatever the device's clock
                // setting. Both time pickers open at the loaded times.
                startHourText.setText(String.format("%02d", startHour) + ":" + String.format("%02d", startMinute));
                endHourText.setText(String.format("%02d", endHour) + ":" + String.format("%02d", endMinute));
                startTimePicker.setStartTime(startDate.get(Calendar.HOUR_OF_DAY), startDate.get(Calendar.MINUTE));
                endTimePicker.setStartTime(endDate.get(Calendar.HOUR_OF_DAY), endDate.get(Calendar.MINUTE));
            }
            updateAllDayState();
            guestsCanShareSwitch.setChecked(eventHome.isAllowSocialSharing());
            guestsCanInviteSwitch.setChecked(eventHome.isShared());
        }
    }

    /**
     * Fills the form from a full Event the same way populateFromEventHome does for an EventHome.
     * It also moves the reminder spinner to the event's alarm when that value appears in
     * REMINDER_MINUTES.
     */
    public void populateFromEvent(Event event) {
        if (event != null) {
            titleEdit.setText(event.getTitle());
            locationEdit.setText(event.getAddress());
            if (event.getPlacemarkObject() != null) {
                placemark = event.getPlacemarkObject();
                if (event.getPlacemarkObject().getSubtitle() != null) {
                    addressText.setText(event.getPlacemarkObject().getSubtitle().toString());
                }
            }
            if (event.getSummary() != null && !event.getSummary().equalsIgnoreCase("")) {
                descriptionEdit.setText(event.getSummary());
            } else {
                descriptionEdit.setText("");
            }
            // Displays the cover only. coverUrl and coverBitmap stay empty, so buildEvent falls
            // back to the service's selected event's cover URL unless a new cover is picked.
            ImageLoader.loadImage(getContext(), event.getCoverImageData(), event.getCoverUrl(), coverImage, CalendarConstants.ContactType.GETAPP);
            ImageLoader.loadImage(getContext(), event.getCoverImageData(), event.getCoverUrl(), coverImageBack, CalendarConstants.ContactType.GETAPP);
            Calendar startDate = Calendar.getInstance(), endDate = Calendar.getInstance();
            startDate.setTimeInMillis(event.getEventDate());
            endDate.setTimeInMillis(event.getEventDate());
            endDate.add(Calendar.MINUTE, event.getDurationMinutes());
            startDateText.setText(DateFormatter.formatDate(startDate.getTimeInMillis()));
            endDateText.setText(DateFormatter.formatDate(endDate.getTimeInMillis()));
            startYear = startDate.get(Calendar.YEAR);
            startMonth = startDate.get(Calendar.MONTH);
            startDay = startDate.get(Calendar.DAY_OF_MONTH);
            startHour = startDate.get(Calendar.HOUR_OF_DAY);
            startMinute = startDate.get(Calendar.MINUTE);
            endHour = endDate.get(Calendar.HOUR_OF_DAY);
            endMinute = endDate.get(Calendar.MINUTE);
            endYear = endDate.get(Calendar.YEAR);
            endMonth = endDate.get(Calendar.MONTH);
            endDay = endDate.get(Calendar.DAY_OF_MONTH);

            allDaySwitch.setChecked(event.isAllDay());
            if(event.isAllDay()) {
                startHourText.setText(String.format("%02d", 0) + ":" + String.format("%02d", 0));
                endHourText.setText(String.format("%02d", 23) + ":" + String.format("%02d", 59));
                startTimePicker.setStartTime(0, 0);
                endTimePicker.setStartTime(23, 59);
                startHour = 0;
                startMinute = 0;
                endHour = 23;
                endMinute = 59;
            } else {
                startHourText.setText(String.format("%02d", startHour) + ":" + String.format("%02d", startMinute));
                endHourText.setText(String.format("%02d", endHour) + ":" + String.format("%02d", endMinute));
                startTimePicker.setStartTime(startDate.get(Calendar.HOUR_OF_DAY), startDate.get(Calendar.MINUTE));
                endTimePicker.setStartTime(endDate.get(Calendar.HOUR_OF_DAY), endDate.get(Calendar.MINUTE));
            }
            updateAllDayState();
            guestsCanShareSwitch.setChecked(event.isAllowSocialSharing());
            guestsCanInviteSwitch.setChecked(event.isShared());
            // The event's reminder at its spinner position. An alarm of 0 (none set) keeps the
            // default.
            int reminder = REMINDER_MINUTES.indexOf(event.getAlarm());
            if (reminder >= 0) reminderSpinner.setSelection(reminder);
        }
    }
    /**
     * Builds a new Event from the current form without checking it, so call validateInput first,
     * as the save button does. For the cover, a non-empty coverUrl wins. Otherwise coverBitmap is
     * stored as PNG data with the URL cleared. With neither and a service set, the selected
     * event's cover URL is reused. Times come from the static fields, and the computed start, end
     * and duration are also written to the static startMillis, endMillis and durationMinutes.
     */
    public Event buildEvent() {
        final Event event = new Event();
        event.setType(0);
        event.setTitle(titleEdit.getText().toString());
        event.setAddress(locationEdit.getText().toString());
        event.setSummary(descriptionEdit.getText().toString());
        event.setShared(guestsCanInviteSwitch.isChecked());
        event.setAllowSocialSharing(guestsCanShareSwitch.isChecked());
        event.setAlarm(alarmMinutes);
        if (placemark != null) {
            event.setPlacemarkObject(placemark);
        }
        // When a new-event host is copying an edited event, its service replaces the injected one,
        // so the cover fallback below reads that service's selected event.
        if (this.getActivity() instanceof NewEventActivity && ((NewEventActivity) this.getActivity()).serviceMain.getEditedEvent() != null) {
            serviceMain = ((NewEventActivity) this.getActivity()).serviceMain;
        }
        if (serviceMain != null) {
            if (coverBitmap == null && coverUrl.isEmpty()) {
                event.setCoverUrl(serviceMain.getSelectedEvent().getCoverUrl());
            } else {
                if (!coverUrl.isEmpty()) {
                    event.setCoverUrl(coverUrl);
                } else {
                    event.setCoverImageData(coverBitmap, getContext());
                    event.setCoverImageType("PNG");
                    event.setCoverUrl(null);
                }
            }
        } else {
            // Without a service there is no cover fallback: with neither cover set, the null
            // coverBitmap is passed on to setCoverImageData.
            if (!coverUrl.isEmpty()) {
                event.setCoverUrl(coverUrl);
            } else {
                event.setCoverImageData(coverBitmap, getContext());
                event.setCoverImageType("PNG");
                event.setCoverUrl(null);
            }
        }
        // All-day events start at midnight of the start day, whatever the start hour fields hold.
        if(allDaySwitch.isChecked()) {
            startMillis = AppUtils.toEpochMillis(startYear, startMonth, startDay, 0, 0);
        } else {
            startMillis = AppUtils.toEpochMillis(startYear, startMonth, startDay, startHour, startMinute);
        }
        endMillis = AppUtils.toEpochMillis(endYear, endMonth, endDay, endHour, endMinute);
        // Whole minutes between the two instants, truncated by integer division. For example, a
        // 10:00 start and an 11:30 end differ by 5,400,000 ms, giving 90.
        durationMinutes = (endMillis - startMillis) / (1000 * 60);
        event.setEventDate(startMillis);
        event.setAllDay(allDaySwitch.isChecked());
        if(allDaySwitch.isChecked()) {
            // All-day events store a fixed 19 * 60 = 1140 minutes instead of the computed span.
            event.setDurationMinutes(19 * 60);
        }else {
            event.setDurationMinutes((int)durationMinutes);
        }
        // Records the device's default time zone ID alongside the times.
        event.setTimezone(Calendar.getInstance().getTimeZone().getID().toString());
        return event;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Pairs with the register in onCreateView, so the bus stops calling gestioneEventiBUS once the
     * fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        BusProvider.getBus().unregister(EventCreationFragment.this);
        super.onDestroy();
    }

    /**
     * Wires the date and hour fields to their pickers and builds the four dialogs; each click
     * listener shows its dialog only when it exists and is not already added. The date listeners
     * keep the end date on or after the start date, the start time listener moves the end to one
     * hour later, and the end time listener changes only the end hour and minute. The method ends
     * by seeding the static fields: start at the current hour with minutes zeroed, end one hour
     * later, and both dates on today unless pendingDate is set.
     */
    private void setupPickers() {
        startDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (startDatePicker != null && !startDatePicker.isAdded()) {
                    startDatePicker.show(fragmentManager, startDatePickerTag);
                }
            }
        });
        endDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (endDatePicker != null && !endDatePicker.isAdded()) {
                    endDatePicker.show(fragmentManager, endDatePickerTag);
                }
            }
        });
        startHourText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (startTimePicker != null && !startTimePicker.isAdded()) {
                    startTimePicker.show(fragmentManager, startTimePickerTag);
                }
            }
        });
        endHourLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (endTimePicker != null && !endTimePicker.isAdded()) {
                    endTimePicker.show(fragmentManager, endTimePickerTag);
                }
            }
        });
        // Captured once. The setup moment is the earliest start date the pickers offer, and a
        // start date picked before it is replaced by it.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        startDatePicker = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
                // selected keeps the current time of day and only its date changes. Picking today
                // therefore compares later than calendar and stays, while an earlier day falls
                // back to the setup moment.
                Calendar selected = Calendar.getInstance();
                selected.set(year, month, day);
                if (selected.before(calendar)) {
                    selected = calendar;
                }
                // An end date that now falls before the new start is moved onto the start date.
                // For example, with the end two days out, picking a start three days out moves the
                // end to that same day. The end picker's minimum then follows the start.
                Calendar end = Calendar.getInstance();
                end.set(endYear, endMonth, endDay);
                startDateText.setText(DateFormatter.formatDate(selected.getTime().getTime()));
                startYear = selected.get(Calendar.YEAR);
                startMonth = selected.get(Calendar.MONTH);
                startDay = selected.get(Calendar.DAY_OF_MONTH);
                if (end.before(selected)) {
                    endDateText.setText(DateFormatter.formatDate(selected.getTime().getTime()));
                    endYear = selected.get(Calendar.YEAR);
                    endMonth = selected.get(Calendar.MONTH);
                    endDay = selected.get(Calendar.DAY_OF_MONTH);
                }
                endDatePicker.setMinDate(selected);
                updateSaveState();
            }

        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // Past days are greyed out in the start picker from the first show.
        startDatePicker.setMinDate(calendar);
        endDatePicker = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
                // An end date earlier than the start date is replaced by the start date.
                Calendar selected = Calendar.getInstance();
                selected.set(year, month, day);
                Calendar start = Calendar.getInstance();
                start.set(startYear, startMonth, startDay);
                if (selected.before(start)) {
                    selected = start;
                }
                endDateText.setText(DateFormatter.formatDate(selected.getTime().getTime()));
                endYear = selected.get(Calendar.YEAR);
                endMonth = selected.get(Calendar.MONTH);
                endDay = selected.get(Calendar.DAY_OF_MONTH);
                updateSaveState();
            }

        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        endDatePicker.setMinDate(calendar);
        // The time pickers follow the device's 12- or 24-hour setting, as reported by
        // DateFormatter.
        boolean is24hour = DateFormatter.is24HourFormat(getActivity());
        startTimePicker = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(RadialPickerLayout radialPickerLayout, int hour, int minute, int second) {
                // Choosing a start time sets the end to one hour later and recomputes the end
                // date. A 23:30 start gives an end of 00:30 on the next day, with the end date
                // text updated to match.
                startHour = hour;
                startMinute = minute;
                Calendar newTime = Calendar.getInstance();
                newTime.set(startYear, startMonth, startDay, hour, minute);
                startHourText.setText(DateFormatter.formatTime(newTime.getTime().getTime(), getActivity()));
                newTime.add(Calendar.HOUR_OF_DAY, 1);
                int newHour = newTime.get(Calendar.HOUR_OF_DAY);
                int newMinute = newTime.get(Calendar.MINUTE);
                endHourText.setText(DateFormatter.formatTime(newTime.getTime().getTime(), getActivity()));
                endDateText.setText(DateFormatter.formatDate(newTime.getTime().getTime()));
                endHour = newTime.get(Calendar.HOUR_OF_DAY);
                endMinute = newTime.get(Calendar.MINUTE);
                endYear = newTime.get(Calendar.YEAR);
                endMonth = newTime.get(Calendar.MONTH);
                endDay = newTime.get(Calendar.DAY_OF_MONTH);
                updateSaveState();
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), is24hour);
        // Turns off haptic feedback on the dial.
        startTimePicker.vibrate(false);
        endTimePicker = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(RadialPickerLayout radialPickerLayout, int hour, int minute, int second) {
                // Only the end hour and minute change here and the end date stays as it is, so an
                // end time before the start on the same day leaves the form invalid.
                Calendar newTime = Calendar.getInstance();
                newTime.set(endYear, endMonth, endDay, hour, minute);
                endHourText.setText(DateFormatter.formatTime(newTime.getTime().getTime(), getActivity()));
                endHour = hour;
                endMinute = minute;
                updateSaveState();
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), is24hour);
        endTimePicker.vibrate(false);
        // Default start is the current hour with minutes zeroed, so 14:37 becomes 14:00 and the
        // end becomes 15:00. Seconds and milliseconds are not reset.
        Calendar start = Calendar.getInstance();
        start.set(Calendar.MINUTE, 0);
        startHourText.setText(DateFormatter.formatTime(start.getTime().getTime(), getActivity()));
        startTimePicker.setStartTime(start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE));
        startYear = calendar.get(Calendar.YEAR);
        startMonth = calendar.get(Calendar.MONTH);
        startDay = calendar.get(Calendar.DAY_OF_MONTH);
        startHour = start.get(Calendar.HOUR_OF_DAY);
        startMinute = start.get(Calendar.MINUTE);
        // After adding an hour, the end fields take their date from start, so a setup at 23:xx
        // puts the end date on the next day.
        start.add(Calendar.HOUR_OF_DAY, 1);
        endHourText.setText(DateFormatter.formatTime(start.getTime().getTime(), getActivity()));
        endTimePicker.setStartTime(start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE));
        endYear = start.get(Calendar.YEAR);
        endMonth = start.get(Calendar.MONTH);
        endDay = start.get(Calendar.DAY_OF_MONTH);
        endHour = start.get(Calendar.HOUR_OF_DAY);
        endMinute = start.get(Calendar.MINUTE);
        // The start date text shows today unless pendingDate replaces the start's year, month and
        // day; the hours keep the defaults above.
        startDateText.setText(DateFormatter.formatDate(calendar.getTime().getTime()));
        if (pendingDate != null) {
            startDateText.setText(DateFormatter.formatDate(pendingDate.getTime()));
            Calendar selected = Calendar.getInstance();
            selected.setTimeInMillis(pendingDate.getTime());
            startYear = selected.get(Calendar.YEAR);
            startMonth = selected.get(Calendar.MONTH);
            startDay = selected.get(Calendar.DAY_OF_MONTH);
        }
        // The end date text is reset to today. With a pendingDate, the end's year, month and day
        // move to that day as well.
        endDateText.setText(DateFormatter.formatDate(calendar.getTime().getTime()));
        if (pendingDate != null) {
            endDateText.setText(DateFormatter.formatDate(pendingDate.getTime()));
            Calendar selected = Calendar.getInstance();
            selected.setTimeInMillis(pendingDate.getTime());
            endYear = selected.get(Calendar.YEAR);
            endMonth = selected.get(Calendar.MONTH);
            endDay = selected.get(Calendar.DAY_OF_MONTH);
        }
    }

    /**
     * Shows a bottom sheet with three cover sources. The app gallery option starts GetAppGallery
     * after setting an SMS code on the host's service, and no result is read from it here; the
     * FRONTEND_GETAPP_GALLERY bus case handles a URL string or a Bitmap. The camera and phone
     * gallery options use startActivityForResult, with request codes 2 and 100 for the camera and
     * 3 and 300 for the gallery, all handled in onActivityResult.
     */
    public void showImageSourceMenu() {
        BottomSheet.Builder bottomSheetBuilder = new BottomSheet.Builder(getActivity());
        bottomSheetBuilder.title("Choose from").sheet(R.menu.buttom_sheet_menu).listener(new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case R.id.getapp_gallery:
                        Intent intent = new Intent(getActivity(), GetAppGallery.class);
                        if (getActivity() instanceof NewEventActivity) {
                            ((NewEventActivity) getActivity()).serviceMain.setSmsCode("GETAPP_GALLERY");
                        } else if (getActivity() instanceof EventEditActivity) {
                            ((EventEditActivity) getActivity()).serviceMain.setSmsCode("GETAPP_GALLERY");
                        }
                        startActivity(intent);
                        break;
                    case R.id.phone_camera:
                        // requestPermissions returns at once, so the capture intent below is sent
                        // without waiting for the user's answer.
                        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
                        }
                        Intent intent1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            Date date = new Date();
                            DateFormat dateFormat = new SimpleDateFormat("yyMMdd_HHmmss");
                            String newPicFile = "EVENTPLANNER_" + dateFormat.format(date.getTime()) + ".png";
                            String outPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "";
                            File outFile = new File(outPath, newPicFile);
                            Uri outuri = Uri.fromFile(outFile);
                            mediaUri = outuri;
                            intent1.putExtra(MediaStore.EXTRA_OUTPUT, mediaUri);
                            intent1.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivityForResult(intent1, 2);
                        } else {
                            // The camera intent is sent only when some app can handle it and the
                            // temp file was created; otherwise the tap does nothing.
                            if (intent1.resolveActivity(getContext().getPackageManager()) != null) {
                                File photoFile = null;
                                try {
                                    photoFile = createImageFile();
                                } catch (IOException ex) { ex.printStackTrace(); }
                                if (photoFile != null) {
                                    // The authority must match a FileProvider declared as the
                                    // package name plus ".provider".
                                    Uri photoURI = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", photoFile);
                                    intent1.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                                    startActivityForResult(intent1, 100);
                                }
                            }
                        }
                        break;
                    case R.id.phone_gallery:
                        // From KitKat on, ACTION_PICK limits the choice to JPEG and PNG through
                        // EXTRA_MIME_TYPES and returns under code 300. Older versions use a
                        // GET_CONTENT chooser that returns under code 3.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            Intent chooseFileIntent = new Intent(Intent.ACTION_PICK);
                            chooseFileIntent.setType("image/*");
                            chooseFileIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png"});
                            startActivityForResult(chooseFileIntent, 300);
                        } else {
                            Intent getContentIntent = new Intent();
                            getContentIntent.setType("image/*");
                            getContentIntent.setAction(Intent.ACTION_GET_CONTENT);
                            startActivityForResult(Intent.createChooser(getContentIntent, "Select Picture"), 3);
                        }
                        break;
                }
            }
        }).show();
    }

    /**
     * Creates an empty temp file in the app's external Pictures folder. createTempFile adds a
     * random part between the timestamp prefix and ".jpg", so two shots in the same second get
     * different names. The absolute path is kept in photoPath for the code 100 result.
     */
    private File createImageFile() throws IOException {
        String timeStamp =  new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "EVENTPLANNER_" + timeStamp;
        File storageDir = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);
        photoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Shows a thank-you toast when the first permission of request 200 was granted; other outcomes
     * are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 200 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(getActivity(), "Thanks for granting Permission", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Otto delivers each CallbackEvent posted on the bus while this fragment is registered, and
     * each case acts only when the callback reports success. App gallery and user image results
     * set the cover, a map pin sets the placemark and address text, and a phone gallery result is
     * compressed through ImageCompressTask. Each path ends by refreshing formValid, the phone
     * gallery one after compression.
     */
    @com.squareup.otto.Subscribe
    public void gestioneEventiBUS(CallbackEvent callBackEvent) {
        switch (callBackEvent.getRequestType()) {
            case FRONTEND_GETAPP_GALLERY:
                if (callBackEvent.isOk()) {
                    // A String result is a cover URL stored for buildEvent. Any other result is
                    // cast to Bitmap, so a different type throws ClassCastException here.
                    if (callBackEvent.getResult() instanceof String) {
                        coverUrl = (String) callBackEvent.getResult();
                        ImageLoader.loadImage(getContext(), null, callBackEvent.getResult().toString(), coverImage, CalendarConstants.ContactType.GETAPP);
                        ImageLoader.loadImage(getContext(), null, callBackEvent.getResult().toString(), coverImageBack, CalendarConstants.ContactType.GETAPP);
                    } else {
                        coverBitmap = (Bitmap) callBackEvent.getResult();
                        ImageLoader.loadImage(getContext(), coverBitmap, "", coverImage, CalendarConstants.ContactType.GETAPP);
                        ImageLoader.loadImage(getContext(), coverBitmap, "", coverImageBack, CalendarConstants.ContactType.GETAPP);
                    }
                    updateSaveState();
                }
                break;
            case FRONTEND_MAP_GETAPP_PIN:
                if (callBackEvent.isOk()) {
                    placemark = (Placemark) callBackEvent.getResult();
                    addressText.setText(placemark.getSubtitle());
                    updateSaveState();
                }
                break;
            case FRONTEND_USER_IMAGE:
                if (callBackEvent.isOk()) {
                    coverBitmap = (Bitmap) callBackEvent.getResult();
                    ImageLoader.loadImage(getContext(), coverBitmap, "", coverImage, CalendarConstants.ContactType.GETAPP);
                    ImageLoader.loadImage(getContext(), coverBitmap, "", coverImageBack, CalendarConstants.ContactType.GETAPP);
                    updateSaveState();
                }
                break;
            case FRONTEND_PHONE_GALLERY:
                if (callBackEvent.isOk()) {
                    if (callBackEvent.getResult() instanceof String) {
                        // The String is the picked image's path. From API 24 it is read as a file
                        // URI. Below that, it is parsed directly as a URI.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Uri uri = Uri.fromFile(new File((String) callBackEvent.getResult()));
                            mediaUri = uri;
                        } else {
                            Uri uri = Uri.parse((String) callBackEvent.getResult());
                            mediaUri = uri;
                        }
                    }
                    // If the result was not a String, mediaUri keeps any earlier value, and
                    // compression runs only when it is non-null.
                    if(mediaUri != null) {
                        new ImageCompressTask().execute();
                    }
                }
                break;
        }
    }

    /**
     * Recomputes formValid without showing errors. The title must be non-blank, and unless the
     * event is all-day, both hour texts must be set and the end must be strictly after the start.
     * A valid result clears the error backgrounds that validateInput may have drawn, while an
     * invalid one leaves them as they are. It ends by asking the host to rebuild its options menu.
     */
    private void updateSaveState() {
        // The end time picker is reset to open at the start time on every check.
        endTimePicker.setStartTime(startHour, startMinute);
        if (!titleEdit.getText().toString().trim().isEmpty()) {
            titleLayout.setError("");
            if (!allDaySwitch.isChecked()) {
                // Each date is rebuilt as yyyyMMdd from the static fields plus the hour text, so
                // the hour text must read as HH:mm. Month indexes start at 0, hence the +1:
                // startMonth 0 and startDay 7 with "14:00" give a string ending "0107 14:00".
                SimpleDateFormat s = new SimpleDateFormat("yyyyMMdd HH:mm");
                if (!startHourText.getText().toString().isEmpty() && !endHourText.getText().toString().isEmpty()) {
                    Date startTime = null, endTime = null;
                    try {
                        startTime = s.parse(startYear + String.format("%02d", startMonth + 1) + String.format("%02d", startDay) + " " + startHourText.getText().toString());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    try {
                        endTime = s.parse(endYear + String.format("%02d", endMonth + 1) + String.format("%02d", endDay) + " " + endHourText.getText().toString());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // Equal times are invalid too, so a 10:00 start with a 10:00 end fails the
                    // check.
                    if (endTime.getTime() <= startTime.getTime()) {
                        formValid = false;
                    } else {
                        startHourText.setBackground(null);
                        endHourText.setBackground(null);
                        formValid = true;
                    }
                } else {
                    formValid = false;
                }
            } else {
                startHourText.setBackground(null);
                endHourText.setBackground(null);
                formValid = true;
            }
        } else {
            formValid = false;
        }
        // getActivity() is null while the fragment is detached, so the menu is refreshed only
        // while a host is attached.
        if (this.getActivity() != null) {
            this.getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Runs the same checks as updateSaveState but reports failures. An empty title sets the title
     * layout's error text, and a missing or non-increasing time pair gives both hour texts the
     * rounded_corner background. Returns true when the event may be built; all-day events skip the
     * time check.
     */
    public boolean validateInput() {
        if (titleEdit.getText().toString().trim().isEmpty()) {
            titleLayout.setError(getResources().getString(R.string.event_creation_title_empty_error));
            return false;
        } else {
            titleLayout.setError("");
            if (!allDaySwitch.isChecked()) {
                SimpleDateFormat s = new SimpleDateFormat("yyyyMMdd HH:mm");
                if (!startHourText.getText().toString().isEmpty() && !endHourText.getText().toString().isEmpty()) {
                    Date startTime = null, endTime = null;
                    try {
                        startTime = s.parse(startYear + String.format("%02d", startMonth + 1) + String.format("%02d", startDay) + " " + startHourText.getText().toString());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    try {
                        endTime = s.parse(endYear + String.format("%02d", endMonth + 1) + String.format("%02d", endDay) + " " + endHourText.getText().toString());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    if (endTime.getTime() <= startTime.getTime()) {
                        startHourText.setBackgroundResource(R.drawable.rounded_corner);
                        endHourText.setBackgroundResource(R.drawable.rounded_corner);
                        return false;
                    } else {
                        startHourText.setBackground(null);
                        endHourText.setBackground(null);
                        return true;
                    }
                } else {
                    startHourText.setBackgroundResource(R.drawable.rounded_corner);
                    endHourText.setBackgroundResource(R.drawable.rounded_corner);
                    return false;
                }
            } else {
                startHourText.setBackground(null);
                endHourText.setBackground(null);
                return true;
            }
        }
    }

    /**
     * Routes picker and camera results into ImageCompressTask by request code. Cancelled results
     * and unknown codes are ignored.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                // photoPath is a plain path, so Uri.parse gives a URI with no scheme, and
                // decodeAndCompress takes its plain-path branch.
                Uri photoUri = Uri.parse(photoPath);
                mediaUri = photoUri;
                new ImageCompressTask().execute();
            }
        } else if (requestCode == 2) {
            // mediaUri was set before the pre-N capture intent was sent, so the task can run
            // without reading data.
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    new ImageCompressTask().execute();
                } else {
                    new ImageCompressTask().execute();
                }
            }
        } else if (requestCode == 3) {
            if (resultCode == Activity.RESULT_OK) {
                // A missing Intent ends here. Otherwise FileUtils turns the content URI into a
                // file path, which is compressed as a file URI.
                if (data == null) { return; }
                String path = FileUtils.getFilePathFromUri(getActivity().getApplicationContext(), data.getData());
                Uri uri = Uri.fromFile(new File(path));
                mediaUri = uri;
                new ImageCompressTask().execute();
            }
        } else if (requestCode == 300) {
            if (resultCode == Activity.RESULT_OK) {
                // The returned URI is kept first, so if the DATA lookup fails (no cursor, no row
                // or no column), mediaUri is still the content URI and the task resolves or
                // streams it itself.
                Uri uri = data.getData();
                mediaUri = uri;
                String contentPath = "";
                Cursor c = null;
                try{
                    // Video.Media.DATA names the same data column that image media rows carry, so
                    // the query works for picked images.
                    String[] target = {MediaStore.Video.Media.DATA};
                    c = getContext().getContentResolver().query(mediaUri, target, null, null, null);
                    c.moveToFirst();
                    contentPath = c.getString(c.getColumnIndex(target[0]));
                    Uri contentUri = Uri.fromFile(new File(contentPath));
                    mediaUri = contentUri;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
                new ImageCompressTask().execute();
            }
        }
    }

    /**
     * Downscales the image at filePath to fit the max_width_event_creation and
     * max_height_event_creation limits while keeping its aspect ratio. It then corrects EXIF
     * rotation, writes a PNG copy to external storage and returns the resulting bitmap. The first
     * decode reads only the bounds; the second decodes a subsampled bitmap, which is then drawn
     * onto a canvas of the exact target size.
     */
    public Bitmap compressImage(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        Bitmap scaledBitmap = BitmapFactory.decodeFile(filePath, options);
        int actualHeight = options.outHeight;
        int actualWidth = options.outWidth;
        float maxHeight = getResources().getInteger(R.integer.max_height_event_creation);
        float maxWidth = getResources().getInteger(R.integer.max_width_event_creation);
        // Example with limits of 600 wide by 800 high. A 4000 by 3000 landscape photo has imgRatio
        // 1.33, above maxRatio 0.75, so it is scaled by 600/4000 = 0.15 to 600 by 450. A 3000 by
        // 4000 photo matches the ratio and becomes exactly 600 by 800. Images already inside both
        // limits keep their size.
        float imgRatio = (float) actualWidth / actualHeight;
        float maxRatio = maxWidth / maxHeight;
        if (actualHeight > maxHeight || actualWidth > maxWidth) {
            if (imgRatio < maxRatio) {
                imgRatio = maxHeight / actualHeight;
                actualWidth = (int) (imgRatio * actualWidth);
                actualHeight = (int) maxHeight;
            } else if (imgRatio > maxRatio) {
                imgRatio = maxWidth / actualWidth;
                actualHeight = (int) (imgRatio * actualHeight);
                actualWidth = (int) maxWidth;
            } else {
                actualHeight = (int) maxHeight;
                actualWidth = (int) maxWidth;
            }
        }
        // inSampleSize from SampleSizeCalculator for the target size lets BitmapFactory decode
        // fewer pixels, which keeps memory down for large photos.
        options.inSampleSize = SampleSizeCalculator.calculateInSampleSize(options, actualWidth, actualHeight);
        options.inJustDecodeBounds = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        // A 16 KB scratch buffer for the decoder.
        options.inTempStorage = new byte[16 * 1024];
        try {
            scaledBitmap = BitmapFactory.decodeFile(filePath, options);
        } catch (OutOfMemoryError exception) {
            exception.printStackTrace();
        }
        Bitmap resultBitmap;
        try {
            resultBitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError exception) {
            exception.printStackTrace();
            resultBitmap = null;
        }
        // After the second decode, options.outWidth and outHeight hold the subsampled size, so
        // these ratios map the decoded bitmap onto the target. For example, a 1000 by 750 decode
        // onto a 600 by 450 target gives 0.6 both ways, scaled about the centre.
        float ratioX = actualWidth / (float) options.outWidth;
        float ratioY = actualHeight / (float) options.outHeight;
        float middleX = actualWidth / 2.0f;
        float middleY = actualHeight / 2.0f;
        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);
        Canvas canvas = new Canvas(resultBitmap);
        canvas.setMatrix(scaleMatrix);
        // The bitmap is placed centred before the matrix scales it around the centre point, so it
        // covers the target canvas.
        canvas.drawBitmap(scaledBitmap, middleX - scaledBitmap.getWidth() / 2, middleY - scaledBitmap.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));
        ExifInterface exif;
        try {
            exif = new ExifInterface(filePath);
            // EXIF orientation codes 6, 3 and 8 mean the image must be turned 90, 180 and 270
            // degrees clockwise. Any other value, including the default 0 when the tag is missing,
            // keeps the identity matrix.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            Log.d("EXIF", "Exif: " + orientation);
            Matrix matrix = new Matrix();
            if (orientation == 6) {
                matrix.postRotate(90);
                Log.d("EXIF", "Exif: " + orientation);
            } else if (orientation == 3) {
                matrix.postRotate(180);
                Log.d("EXIF", "Exif: " + orientation);
            } else if (orientation == 8) {
                matrix.postRotate(270);
                Log.d("EXIF", "Exif: " + orientation);
            }
            // The rotated copy replaces resultBitmap, and filter true asks for smoothed sampling
            // during the transform.
            resultBitmap = Bitmap.createBitmap(resultBitmap, 0, 0, resultBitmap.getWidth(), resultBitmap.getHeight(), matrix, true);
        } catch (IOException e) {
            e.printStackTrace();
        }
        FileOutputStream out = null;
        // The saved copy gets a timestamped PNG name under a fixed folder in external storage. PNG
        // is lossless, so the quality value 80 has no effect. A failure to open the file is
        // printed, and the bitmap is still returned.
        String filename = Environment.getExternalStorageDirectory().getPath() + File.separator + "FenbeVan/Compressed Images" + "/PHOTO_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".png";
        try {
            out = new FileOutputStream(filename);
            resultBitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The caller receives the bitmap, not the saved file.
        return resultBitmap;
    }

    /**
     * Looks up the file path of a content URI through its MediaStore DATA column. Any failure,
     * such as a null cursor or an empty result, returns an empty string.
     */
    public String getPathFromUri(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(
                    contentUri,  proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } catch (Exception e) {
            return "";
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Runs decodeAndCompress on a worker thread with a progress dialog shown meanwhile. As an
     * inner class, it reads and writes this fragment's mediaUri, decodedBitmap and progressDialog,
     * and each run is started right after mediaUri is set.
     */
    class ImageCompressTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(final Void... compile) {
            return decodeAndCompress(compile);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            onImageCompressed(success);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A dialog is created only when none exists, so overlapping runs share one dialog, and
            // the first run to finish dismisses it.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage("Image compression...");
                progressDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                progressDialog.show();
                progressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                Log.d("EventPlanner", "Image compression");
            }
        }

        /**
         * Worker-thread step: clears decodedBitmap, then compresses the image at mediaUri. Returns
         * true only when a bitmap came out of either path.
         */
        protected Boolean decodeAndCompress(Void... compile) {
            decodedBitmap = null;
            try {
                // file URIs pass their path straight to compressImage. Other schemes, content
                // included, are first resolved through MediaStore, and a URI without a scheme is
                // treated as a plain path.
                if (mediaUri.getScheme() != null) {
                    if (mediaUri.getScheme().equals("file")) {
                        decodedBitmap = compressImage(mediaUri.getPath());
                    } else {
                        decodedBitmap = compressImage(getPathFromUri(getContext().getApplicationContext(), mediaUri));
                    }
                } else {
                    decodedBitmap = compressImage(mediaUri.getPath());
                }
            } catch (Exception e) {
                // An exception from the compression path falls back to decoding the URI as a
                // stream through the content resolver, at full size and without EXIF rotation. If
                // that fails with a missing file or I/O error, decodedBitmap stays null.
                try {
                    InputStream image_stream = getContext().getContentResolver().openInputStream(mediaUri);
                    decodedBitmap = BitmapFactory.decodeStream(image_stream);
                    image_stream.close();
                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (decodedBitmap != null) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Main-thread step after the worker: dismisses the dialog, and on success waits 1000 ms
         * before copying decodedBitmap into coverBitmap, showing it in both cover views and
         * refreshing formValid. On failure the cover is left unchanged.
         */
        protected void onImageCompressed(Boolean success) {
            super.onPostExecute(success);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            if (success) {
                Log.d("EventPlanner", "Compression successfully!");
                // Created on the main thread in onPostExecute, so the delayed update runs there
                // too. decodedBitmap is read when the delay ends, not when the task finished.
                final Handler Idle = new Handler();
                Idle.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        coverBitmap = decodedBitmap;
                        ImageLoader.loadImage(getContext(), coverBitmap, "", coverImage, CalendarConstants.ContactType.GETAPP);
                        ImageLoader.loadImage(getContext(), coverBitmap, "", coverImageBack, CalendarConstants.ContactType.GETAPP);
                        updateSaveState();
                    }
                }, 1000);
            }
        }
    }
}
