/*
 * Shows the about screen, where one row opens an email chooser and two rows fetch the terms or the
 * privacy text through the bound service and show it in a dialog. Each fetch runs in its own
 * AsyncTask. doInBackground asks serviceMain for the policy named by a string resource.
 * onPostExecute, on the UI thread, then either passes the returned HTML to showHtmlDialog or, for
 * a failed response in a debuggable build, shows the response body in a toast. A tap made while
 * serviceMain is null fetches nothing and shows nothing.
 */
package com.fenbevan.getapp.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fenbevan.getapp.R;
import com.fenbevan.getapp.backend.ServiceBoundActivity;
import com.fenbevan.getapp.models.CallbackEvent;
import com.fenbevan.getapp.models.ResponseIubenda;

/**
 * serviceMain comes from ServiceBoundActivity, and both tasks check it for null before calling it.
 */
public class AboutActivity extends ServiceBoundActivity {

    private static final String TAG = AboutActivity.class.getSimpleName();
    private TextView contactUsView;
    private TextView termsView;
    private TextView privacyView;
    private Toolbar toolbar;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.menu_about));

        contactUsView = (TextView) findViewById(R.id.about_contact_us);
        contactUsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // ACTION_SEND with a text/plain type lets any app that accepts shared text
                    // handle the message. The address goes in as a one-element array because
                    // EXTRA_EMAIL takes a String array.
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/plain");
                    String[] mail = {getApplicationContext().getResources().getString(R.string.contact_us_mail)};
                    i.putExtra(Intent.EXTRA_EMAIL, mail);
                    i.putExtra(Intent.EXTRA_SUBJECT, getApplicationContext().getResources().getString(R.string.contact_us_subject));
                    i.putExtra(Intent.EXTRA_TEXT, "");
                    // Wrapping the intent in createChooser makes the system show the app picker on
                    // every tap instead of going straight to a default handler.
                    startActivity(Intent.createChooser(i, ""));
            }
        });

        termsView = (TextView) findViewById(R.id.about_terms_and_conditions);
        termsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new task is created per tap because an AsyncTask instance can be executed only
                // once. Repeated taps start separate fetches, and each successful one opens its
                // own dialog.
                TermsTask termsTask = new TermsTask();
                termsTask.execute();
            }
        });

        privacyView = (TextView) findViewById(R.id.about_privacy_policy);
        privacyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrivacyTask privacyTask = new PrivacyTask();
                privacyTask.execute();
            }
        });
    }

    /**
     * Runs the service call off the UI thread, since getIubendaPolicy returns its CallbackEvent
     * directly. The result is then read in onPostExecute.
     */
    private class TermsTask extends AsyncTask<Void, Void, Void> {

        /**
         * Written on the background thread and read in onPostExecute. AsyncTask orders those two
         * steps, so no extra locking is used.
         */
        private CallbackEvent iubendaResponse;

        @Override
        protected Void doInBackground(Void... params) {
            // If the service is not bound, nothing is fetched and the field stays null.
            if (serviceMain != null) {
                iubendaResponse = serviceMain.getIubendaPolicy(getResources().getString(R.string.iubenda_terms));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The response is null when the service was not bound or the service returned null,
            // and the tap then has no visible effect.
            if (iubendaResponse == null) {
                return;
            }
            if (iubendaResponse.isOk()) {
                // The cast expects a successful policy response to carry a ResponseIubenda, whose
                // content is HTML for showHtmlDialog.
                ResponseIubenda result = (ResponseIubenda) iubendaResponse.getResult();
                showHtmlDialog(getResources().getString(R.string.settings_about_us_terms_of_conditions), result.getContent());
            } else {
                // solo in debug mostro l'errore
                if ((serviceMain.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                    // FLAG_DEBUGGABLE is read from the application flags, so a release build gives
                    // no feedback at all on a failed fetch.
                    Toast lToast = Toast.makeText(getApplicationContext(), "ERRORE CALBACL: " + iubendaResponse.getBodyString(), Toast.LENGTH_LONG);
                    lToast.show();
                }
            }
        }
    }

    /**
     * Same flow as TermsTask, differing only in the privacy resource key and the dialog title.
     */
    private class PrivacyTask extends AsyncTask<Void, Void, Void> {

        private CallbackEvent iubendaResponse;

        @Override
        protected Void doInBackground(Void... params) {
            if (serviceMain != null) {
                iubendaResponse = serviceMain.getIubendaPolicy(getResources().getString(R.string.iubenda_privacy));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (iubendaResponse == null) {
                return;
            }
            if (iubendaResponse.isOk()) {
                ResponseIubenda result = (ResponseIubenda) iubendaResponse.getResult();
                showHtmlDialog(getResources().getString(R.string.settings_about_us_privacy_policy), result.getContent());
            } else {
                // solo in debug mostro l'errore
                if ((serviceMain.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                    Toast lToast = Toast.makeText(getApplicationContext(), "ERRORE CALBACL: " + iubendaResponse.getBodyString(), Toast.LENGTH_LONG);
                    lToast.show();
                }
            }
        }
    }

    /**
     * Creates the dialog from the builder right away, then sets the title and the custom view on
     * the dialog itself before show().
     */
    private void showHtmlDialog(String title, String htmlText) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.create();
        dialog.setTitle(title);

        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated with a null root, so layout parameters on the root of custom_dialog are not
        // applied from a parent.
        View dialogView = inflater.inflate(R.layout.custom_dialog, null);
        dialogView.setBackgroundColor( Color.parseColor("#000000") );

        TextView dialogText = (TextView) dialogView.findViewById(R.id.dialog_text);
        // LinkMovementMethod makes the links in the parsed HTML respond to taps. Without it, the
        // link spans would render but ignore clicks.
        dialogText.setMovementMethod(LinkMovementMethod.getInstance());
        // Html.fromHtml turns the policy markup into styled text with link spans.
        dialogText.setText(Html.fromHtml(htmlText));

        dialog.setView(dialogView);
        dialog.show();
    }

    /**
     * Public with a single View parameter, the signature an android:onClick handler in a layout
     * needs.
     */
    public void closeAbout(View view) {
        this.finish();
    }

}
