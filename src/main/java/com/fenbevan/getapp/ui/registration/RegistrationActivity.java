/*
 * Runs a two-step phone registration screen. A login panel collects a name, a country dial prefix
 * and a phone number, and an activation panel collects the code or token that confirms the
 * account. Text watchers and the prefix spinner enable each button only when its inputs pass the
 * length and phone-number checks. Button clicks call the bound service, whose answers arrive in
 * responseFromService; that method switches panels and stores progress flags in shared
 * preferences, which onResume reads back so a user who left mid-registration reopens on the
 * activation panel. An SMS receiver, live from onCreate to onDestroy, fills in the code, and two
 * background tasks fetch the terms and privacy texts for HTML dialogs.
 */
package com.fenbevan.getapp.ui.registration;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.squareup.otto.Subscribe;
import com.fenbevan.getapp.R;
import com.fenbevan.getapp.adapters.CountryAdapter;
import com.fenbevan.getapp.backend.ServiceBoundActivity;
import com.fenbevan.getapp.models.CallbackEvent;
import com.fenbevan.getapp.models.ResponseIubenda;
import com.fenbevan.getapp.models.ResponseSmsRequest;
import com.fenbevan.getapp.ui.profile.ProfileActivity;
import com.fenbevan.getapp.utils.CountryRepository;
import com.fenbevan.getapp.utils.ImageLoader;
import com.fenbevan.getapp.utils.SmsUtils;
import com.fenbevan.getapp.utils.ValidationUtils;

///***************************************************************************

public class RegistrationActivity extends ServiceBoundActivity {

    /**
     * Tag for the log entry written when phone-number parsing throws in isPhoneNumberValid.
     */
    private final static String logTag = "RegistrationActivity";

    ///***********************************************************************
    /* MEMBERS
    */

    private BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive (Context context, Intent intent) {
            // When a code is found, setText fires fieldWatcher, so the activate button turns on by
            // itself if the activation panel is showing.
            final String code = SmsUtils.extractVerificationCode(intent);
            if (code != null)
                codeEdit.setText(code);
        }
    };

    private TelephonyManager telephonyManager;
    private InputMethodManager inputMethodManager;
    /**
     * Created at the end of initViews, shown just before registerUser or confirmRegistration, and
     * dismissed when the matching event reaches responseFromService.
     */
    private AlertDialog progressDialog;

    private ImageView backButton;
    private ImageView phonePrefixImage;
    private Spinner   prefixSpinner;

    private LinearLayout phonePrefixLayout;

    private ImageView logoImage;
    private TextView phoneEdit;
    private TextView phonePrefixLabel;

    private Button loginButton;
    private Button activateButton;
    private Button requestButton;

    private TextView nameEdit;
    private TextView codeEdit;
    private TextView acceptText;

    private TextView messageText;

    /**
     * These two panels are swapped back and forth. fieldWatcher reads activateLayout's visibility
     * to decide which fields it validates.
     */
    private View activateLayout;
    private View loginPanel;

    /**
     * True only between onStart and onStop.
     */
    private boolean isStarted;

    /**
     * Supplies the flag drawable for the country chosen in the spinner.
     */
    private CountryRepository countryHelper;

    ///***********************************************************************
    /* BASICS
    */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        // Must run before the lines below, because it assigns messageText, phoneEdit,
        // phonePrefixLabel and acceptText, which the typeface calls use.
        initViews();

        // Registered here and unregistered in onDestroy, so SMS auto-fill works for the whole life
        // of the activity.
        registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
        final ScrollView root = (ScrollView) findViewById(R.id.registration_activity_root);
        root.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                // Remembers whether the gap was already above 100 px on the last layout pass, so
                // the scroll happens on the rising edge only and not on every layout pass.
                private boolean keyboardShown;
                @Override
                public void onGlobalLayout() {
                    // The root view being more than 100 px taller than the scroll view usually
                    // means the soft keyboard is up. For example, 1920 - 1100 = 820 > 100, so it
                    // nudges the form up by 100 px. It does this once each time the gap rises
                    // above 100.
                    int heightDiff = root.getRootView().getHeight() - root.getHeight();
                    if (heightDiff > 100 && !keyboardShown)
                        root.scrollBy(0, 100);
                    keyboardShown = heightDiff > 100;
            }
        });

        // One font from the app's assets is applied to the four text views that follow.
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf");
        messageText.setTypeface(tf);
        phoneEdit.setTypeface(tf);
        phonePrefixLabel.setTypeface(tf);
        acceptText.setTypeface(tf);

        // acceptance text with clickable links to the terms and the privacy policy
        String stringTwo = getString(R.string.registration_accept_part1) + " "
                + getString(R.string.registration_termini) + " e "
                + getString(R.string.registration_privacy);

        SpannableString ss = new SpannableString(stringTwo);
        ClickableSpan clickTrms = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                new TermsTask().execute();
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
                ds.setColor(Color.WHITE);
            }
        };

        ClickableSpan clickPrivacy = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                new PrivacyPolicyTask().execute();
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
                ds.setColor(Color.WHITE);
            }
        };
        ForegroundColorSpan fcsw = new ForegroundColorSpan(Color.WHITE);
        int begin = ss.toString().indexOf(getString(R.string.registration_termini));
        int end = begin + getString(R.string.registration_termini).length();
        ss.setSpan(clickTrms, begin, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The same white color span is attached to both ranges, and each clickable span also
        // paints its text white in updateDrawState.
        ss.setSpan(fcsw, begin, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        begin = ss.toString().indexOf(getString(R.string.registration_privacy));
        end = begin + getString(R.string.registration_privacy).length();
        ss.setSpan(clickPrivacy, begin, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(fcsw, begin, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        acceptText.setText(ss);
        // Without LinkMovementMethod, taps on the text would not reach the ClickableSpan onClick
        // handlers.
        acceptText.setMovementMethod(LinkMovementMethod.getInstance());

    }

    @Override
    protected void onStart() {
        super.onStart();
        isStarted = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isStarted = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(smsReceiver);
    }

    ///***********************************************************************
    /* BACKEND
    */

    @SuppressWarnings("deprecation")
    void initViews () {

        // Used to hide the soft keyboard before the progress dialog opens after a login or
        // activation click.
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        logoImage = (ImageView) findViewById(R.id.imageViewLogo);

        nameEdit = (TextView) findViewById(R.id.mNameEdit);
        acceptText = (TextView) findViewById(R.id.acceptable_string);
        nameEdit.addTextChangedListener(fieldWatcher);

        phoneEdit = (TextView) findViewById(R.id.mPhoneEdit);
        phoneEdit.addTextChangedListener(fieldWatcher);

        codeEdit = (TextView) findViewById(R.id.mCodeEdit);
        codeEdit.addTextChangedListener(fieldWatcher);

        prefixSpinner = (Spinner) findViewById(R.id.mPhoneSpinner);

        phonePrefixImage = (ImageView) findViewById(R.id.phone_prefix_image);
        phonePrefixLabel = (TextView) findViewById(R.id.phone_prefix_label);

        phonePrefixLayout = (LinearLayout) findViewById(R.id.phone_prefix_layout);
        // Tapping the flag-and-label row opens the spinner's dropdown, so the whole row acts as
        // the prefix picker.
        phonePrefixLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefixSpinner.performClick();
            }
        });

        backButton = (ImageView) findViewById(R.id.getapp_back_registration);
        backButton.setVisibility(View.GONE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns from the activation panel to the login panel. The button is visible only
                // while the activation panel is shown.
                ImageLoader.swapViews(loginPanel, activateLayout);
                backButton.setVisibility(View.GONE);
            }
        });

        loginButton = (Button) findViewById(R.id.mLoginBtn);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final CountryRepository.Country selected = (CountryRepository.Country)
                        prefixSpinner.getSelectedItem();

                String prefix = selected.dialCode;
                String phone = phoneEdit.getText().toString();
                final String phoneFull = prefix + phone;

                // The number is checked again against the selected region at click time. If it is
                // invalid, an error is posted on the field and nothing is sent.
                if (!isPhoneNumberValid()) {
                    phoneEdit.post(new Runnable() {
                        public void run() {
                            phoneEdit.setError(getString(R.string.registration_message_wrong_phone_number));
                        }
                    });
                    return;
                }
                // Even with a valid number, the click does nothing until the service is bound.
                if (serviceMain == null)
                    return;

                inputMethodManager.hideSoftInputFromWindow(phoneEdit.getWindowToken(), 0);
                loginButton.post(new Runnable() {
                    public void run() {
                        progressDialog.setMessage(getString(R.string.registration_message_loging_in));
                        progressDialog.show();
                    }
                });
                // The number is sent as typed and the dial code gets a leading "+", so a dial code
                // of 39 is sent as "+39". The progress dialog stays up until the
                // USER_REGISTRATION_REQUEST event arrives.
                serviceMain.registerUser(nameEdit.getText().toString(),
                        phoneEdit.getText().toString(), "+" + selected.dialCode);
            }
        });

        messageText = (TextView) findViewById(R.id.textViewMessage);

        activateButton = (Button) findViewById(R.id.mActivateBtn);
        activateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Format check before submitting. tokenPattern applies when the service reports an
                // existing token, codePattern otherwise. Without a bound service the code is only
                // checked, not sent.
                String code = codeEdit.getText().toString();
              // With no bound service, a valid code falls through to a return as well, so nothing
              // is submitted in that case.
              if (serviceMain == null) {
                  if (!ValidationUtils.CodePatterns.codePattern.matcher(code).matches()) {
                      codeEdit.post(new Runnable() {
                          public void run() {
                              codeEdit.setError(getString(R.string.registration_message_invalid_code));
                          }
                      });
                      return;
                  }
                  return;
              } else if (serviceMain.hasTempToken) {
                  if (!ValidationUtils.CodePatterns.tokenPattern.matcher(code).matches()) {
                      codeEdit.post(new Runnable() {
                          public void run() {
                              codeEdit.setError(getString(R.string.registration_message_invalid_code));
                          }
                      });
                      return;
                  }
              } else {
                  if (!ValidationUtils.CodePatterns.codePattern.matcher(code).matches()) {
                      codeEdit.post(new Runnable() {
                          public void run() {
                              codeEdit.setError(getString(R.string.registration_message_invalid_code));
                          }
                      });
                      return;
                  }
              }

                inputMethodManager.hideSoftInputFromWindow(codeEdit.getWindowToken(), 0);
                activateButton.post(new Runnable() {
                    public void run() {
                        progressDialog.setMessage(getString(R.string.registration_message_activation));
                        progressDialog.show();
                    }
                });

                // The typed code becomes the token that confirmRegistration sends. The
                // USER_REGISTRATION_CONFIRM event closes the progress dialog.
                serviceMain.setAuthToken(codeEdit.getText().toString());
                serviceMain.confirmRegistration();
            }
        });

        // The reply comes back as a USER_SMS_REQUEST event, which updates the message text.
        requestButton = (Button) findViewById(R.id.button_request);
        requestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (serviceMain != null)
                    serviceMain.requestSmsCode();
            }
        });

        loginPanel = findViewById(R.id.mLoginPanel);
        activateLayout = findViewById(R.id.mActivateLayout);

        // The adapter decides the country selected at start through getSelectedIndex.
        final CountryAdapter adapter = new CountryAdapter(this);
        countryHelper = CountryRepository.getInstance(this);
        prefixSpinner.setAdapter(adapter);
        prefixSpinner.setSelection(adapter.getSelectedIndex());
        prefixSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                final CountryRepository.Country country = adapter.getCountry(position);
                // The label is taken from the last whitespace-separated token of the country's
                // text with its first and last characters removed. For example, text ending in
                // "(+39)" yields "+39".
                final String[] tmp = country.toString().split("\\s+");
                String prefix = tmp[tmp.length - 1];
                prefix = prefix.substring(1, prefix.length() - 1);
                phonePrefixLabel.setText(prefix);
                phonePrefixImage.setImageDrawable(countryHelper.getFlag(country));
                // Applies the same rule as fieldWatcher: a non-empty name, at least 7 phone
                // characters, and a number valid for the newly chosen region. Changing the country
                // can make a typed number valid or invalid.
                loginButton.setEnabled(nameEdit.length() > 0 && phoneEdit.length() >= 7
                        && isPhoneNumberValid());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // The result is discarded; this only runs the validation.
                isPhoneNumberValid();
            }
        });

        // refresh view
        if (serviceMain != null && serviceMain.getAuthToken() != null)
            showActivationView();
        else
            showLoginView();

        // Created last, but the click handlers that use it run only after initViews returns.
        progressDialog = ImageLoader.createProgressDialog(this);
    }

    private void showActivationView() {
        loginPanel.setVisibility(View.GONE);
        activateLayout.setVisibility(View.VISIBLE);
        logoImage.setVisibility(View.INVISIBLE);
        acceptText.setVisibility(View.GONE);
        // The activate button stays off until fieldWatcher sees a non-empty code.
        activateButton.setEnabled(false);
    }

    private void showLoginView() {
        phoneEdit.post(new Runnable() {
            public void run() {
            }
        });
        loginPanel.setVisibility(View.VISIBLE);
        activateLayout.setVisibility(View.GONE);
        logoImage.setVisibility(View.INVISIBLE);
        // The login button stays off until fieldWatcher or the spinner listener finds both name
        // and phone acceptable.
        loginButton.setEnabled(false);
    }

    /**
     * Parses the typed number using the selected country's region code as the default region, then
     * checks it is valid for that same region. An empty field returns false without parsing, and
     * any parse exception is logged and treated as invalid.
     */
    private boolean isPhoneNumberValid () {

        final CountryRepository.Country selected = (CountryRepository.Country)
                prefixSpinner.getSelectedItem();

        String phone = phoneEdit.getText().toString();
        if (!phone.isEmpty()) {
            try {
                final PhoneNumberUtil util = PhoneNumberUtil.getInstance();
                return util.isValidNumberForRegion(util.parse(phone,
                        selected.regionCode), selected.regionCode);
            } catch (Exception e) {
                Log.e(logTag, e.getClass().getSimpleName(), e);
                return false;
            }
        } else
            return false;
    }

    /**
     * Shared by the name, phone and code fields. On every keystroke it clears the visible panel's
     * field error and recomputes whether that panel's button is enabled.
     */
    private final TextWatcher fieldWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // nothing
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            if (activateLayout.getVisibility() == View.VISIBLE) {
                boolean codeOk = codeEdit.length() > 0;
                codeEdit.setError(null);
                activateButton.setEnabled(codeOk);
            } else {
                // The 7-character check comes first, so the phone-number library is not called for
                // shorter input.
                boolean phoneOk = phoneEdit.length() >= 7;
                phoneOk = phoneOk && isPhoneNumberValid();
                boolean nameOk = nameEdit.length() > 0;

                phoneEdit.setError(null);
                loginButton.setEnabled(nameOk && phoneOk);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // nothing
        }
    };

    /**
     * Fetches the terms document in the background and shows it as a dialog on the UI thread.
     * Without a bound service nothing is shown.
     */
    private class TermsTask extends AsyncTask<Void, Void, Void> {
        /**
         * Written in doInBackground and read in onPostExecute on the UI thread. AsyncTask runs
         * these two in that order.
         */
        private CallbackEvent event;

        @Override
        protected Void doInBackground(Void... params) {

            if (serviceMain != null)
                event = serviceMain.getIubendaPolicy(getResources().getString(R.string.iubenda_terms));

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Stays null when no service was bound during the background step, so no dialog or
            // toast appears.
            if (event == null)
                return;
            if (event.isOk()) {
                final ResponseIubenda response = (ResponseIubenda) event.getResult();
                showHtmlDialog(getResources().getString(R.string.settings_about_us_terms_of_conditions), response.getContent());

            } else {
                Toast.makeText(getApplicationContext(), "ERRORE CALBACL: "
                        +event.getBodyString(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Same flow as TermsTask, but for the privacy document. On failure it shows the error toast
     * only when the app is built debuggable.
     */
    private class PrivacyPolicyTask extends AsyncTask<Void, Void, Void> {
        private CallbackEvent event;

        @Override
        protected Void doInBackground(Void... params) {

            if (serviceMain != null)
                event = serviceMain.getIubendaPolicy(getResources().getString(R.string.iubenda_privacy));

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (event == null)
                return;
            if (event.isOk()) {
                final ResponseIubenda response = (ResponseIubenda) event.getResult();
                showHtmlDialog(getResources().getString(R.string.settings_about_us_privacy_policy), response.getContent());

            } else {
                // Checks the debuggable flag in the application info taken from the bound service.
                if ((serviceMain.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                    Toast.makeText(getApplicationContext(), "ERRORE CALBACL: "+event.getBodyString(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Renders the HTML with Html.fromHtml inside the custom dialog layout on a black background.
     * LinkMovementMethod makes any links in the text tappable.
     */
    private void showHtmlDialog(String title, String htmlContent) {
        android.support.v7.app.AlertDialog popup = new android.support.v7.app.AlertDialog.Builder(this).create();
        popup.setTitle(title);
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.custom_dialog, null);
        view.setBackgroundColor(Color.parseColor("#000000"));
        TextView text = (TextView) view.findViewById(R.id.dialog_text);
        text.setMovementMethod(LinkMovementMethod.getInstance());
        text.setText(Html.fromHtml(htmlContent));
        popup.setView(view);
        popup.show();
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Same preferences file and keys that responseFromService writes. All three flags default
        // to false, so a first run shows the login panel with the logo.
        SharedPreferences prefs = getSharedPreferences("GetAppPrefsFile", 0);
        boolean hasToken = prefs.getBoolean("hasToken", false);
        boolean SMSsent= prefs.getBoolean("SMSsent",false);
        boolean toActivate = prefs.getBoolean("CodeToInsert",false);

        // CodeToInsert selects the activation panel. hasToken picks a text keyboard and the token
        // message; otherwise a numeric keyboard is used, and SMSsent picks between the two SMS
        // messages.
        if (toActivate) {
            logoImage.setVisibility(View.INVISIBLE);
            ImageLoader.swapViews(activateLayout, loginPanel);
            backButton.setVisibility(View.VISIBLE);

            if (hasToken) {
                codeEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                messageText.setText(getResources().getString(R.string.registration_token_already_exists));
            } else {
                codeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                if (!SMSsent) {
                    messageText.setText(getResources().getString(R.string.registration_sms_activation_code));
                } else {
                    messageText.setText(getResources().getString(R.string.registration_sms_token_sent));
                }
            }

            // Disabled again so that a code restored into the field is not submitted until the
            // user edits it.
            activateButton.setEnabled(false);
            ImageLoader.swapViews(activateLayout, loginPanel);
            backButton.setVisibility(View.VISIBLE);

        } else {
            // Default path: the login panel with the back button hidden and the logo visible.
            ImageLoader.swapViews(loginPanel, activateLayout);
            backButton.setVisibility(View.GONE);
            logoImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Receives callbacks from the service through the event bus and branches on the request type
     * each event carries.
     */
    @Subscribe
    public void responseFromService(CallbackEvent  event){
        switch (event.getRequestType()) {

            case USER_REGISTRATION_REQUEST:
                // Closes the dialog that the login click opened, whether or not the request
                // succeeded.
                progressDialog.dismiss();
                if(event.isOk()){

                    // These service flags drive the keyboard type and message here, and are saved
                    // below so onResume can rebuild the same state.
                    boolean hasToken = serviceMain.hasTempToken;
                    boolean SMSsent = serviceMain.smsSent;

                    if (hasToken) {
                        codeEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                        messageText.setText(getResources().getString(R.string.registration_token_already_exists));
                    } else {
                        codeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                        if (!SMSsent) {
                            messageText.setText(getResources().getString(R.string.registration_sms_activation_code));
                        } else {
                            messageText.setText(getResources().getString(R.string.registration_sms_token_insert));
                        }
                    }

                    activateButton.setEnabled(false);

                    ImageLoader.swapViews(activateLayout, loginPanel);
                    backButton.setVisibility(View.VISIBLE);

                    SharedPreferences prefs = getSharedPreferences("GetAppPrefsFile", 0);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("hasToken", hasToken);
                    editor.putBoolean("SMSsent", SMSsent);
                    editor.putBoolean("CodeToInsert", true);
                    // commit writes synchronously, so the flags are stored before any later
                    // onResume reads them.
                    editor.commit();

                }else {
                    Toast.makeText(this, R.string.registration_send_error, Toast.LENGTH_SHORT).show();
                }

                return;

            // On success the three saved flags are removed, so the screen reopens on the login
            // panel. The profile screen then starts in a cleared task, so Back cannot return here.
            case USER_REGISTRATION_CONFIRM:
                progressDialog.dismiss();
                if(event.isOk()){

                    Intent intent = new Intent(getApplicationContext(), ProfileActivity.class);
                    if(progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }

                    SharedPreferences prefs = getSharedPreferences("GetAppPrefsFile", 0);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.remove("hasToken");
                    editor.remove("SMSsent");
                    editor.remove("CodeToInsert");

                    editor.commit();

                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }else {
                    Toast.makeText(this,  R.string.registration_code_wrong, Toast.LENGTH_SHORT).show();
                }
                return;

            // No progress dialog is involved here. The message and toast depend only on whether
            // the service reports that the SMS was sent.
            case USER_SMS_REQUEST:
                ResponseSmsRequest smsEvent = (ResponseSmsRequest) event.getResult();
                boolean Sent = smsEvent.isSmsSent();
                if (Sent) {
                    messageText.setText(R.string.registration_sms_token_insert);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.registration_sms_token_sent), Toast.LENGTH_LONG).show();
                } else {
                    messageText.setText(R.string.registration_sms_activation_code);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.registration_sms_token_sent_in24h), Toast.LENGTH_LONG).show();
                }
        }
    }


}
