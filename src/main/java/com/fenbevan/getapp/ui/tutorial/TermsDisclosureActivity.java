/*
 * Shows the terms screen. Tapping the terms text fetches the terms as HTML through the bound
 * backend service on a background thread, then shows them in a dialog. Tapping the accept button
 * stores a flag in the app's private preferences and restarts the task with the tutorial. The
 * fetch result is passed from the background thread to the UI thread through the termsResult
 * field.
 */
package com.fenbevan.getapp.ui.tutorial;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.fenbevan.getapp.R;
import com.fenbevan.getapp.backend.ServiceBoundActivity;
import com.fenbevan.getapp.models.CallbackEvent;
import com.fenbevan.getapp.models.ResponseIubenda;

public class TermsDisclosureActivity extends ServiceBoundActivity {

    /**
     * Same preference file name that Tutorial opens, so both screens read and write the same keys.
     */
    SharedPreferences preferences = null;
    private TextView termsView = null;
    /**
     * Written on the background thread in doInBackground and read on the UI thread in
     * onPostExecute. AsyncTask runs those two steps in order, so the read sees the write.
     */
    private CallbackEvent termsResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // requestWindowFeature must be called before content is set, so it comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);

        preferences = getSharedPreferences("com.fenbevan.getapp", MODE_PRIVATE);

        termsView = (TextView) findViewById(R.id.terms);
        termsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new task is created on every tap, because an AsyncTask instance can execute
                // only once. Repeated taps start parallel fetches that all write termsResult.
                new TermsFetchTask().execute();

            }
        });


        Button acceptTerms = (Button) findViewById(R.id.accept_terms);
        acceptTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commit writes synchronously, so the flag is on disk before the next activity
                // starts.
                preferences.edit().putBoolean("terms_accepted", false).commit();

                Intent mainIntent = new Intent(TermsDisclosureActivity.this, Tutorial.class);
                // NEW_TASK together with CLEAR_TASK empties the back stack, so Back from the
                // tutorial cannot return to this screen.
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(mainIntent);


            }
        });

    }



    /**
     * Moves the network call off the UI thread and shows its outcome back on the UI thread.
     */
    private class TermsFetchTask extends AsyncTask<Void, Void, Void> {


        @Override
        protected Void doInBackground(Void... voids) {

            // If the service is not bound yet, no call is made and termsResult keeps whatever
            // value it already had.
            if (serviceMain != null) {
                termsResult = serviceMain.getIubendaPolicy(getResources().getString(R.string.iubenda_terms));
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // A null result means no fetch has produced anything, so nothing is shown.
            if (termsResult == null) {
                return;
            }
            if (termsResult.isOk()) {

                // The cast assumes that a successful policy call carries a ResponseIubenda.
                ResponseIubenda resultFinal = (ResponseIubenda) termsResult.getResult();

                showHtmlDialog(getResources().getString(R.string.settings_about_us_privacy_policy), resultFinal.getContent());
            }else {
                Toast.makeText(getApplicationContext(), "ERRORE CALBACL: " + termsResult.getBodyString(), Toast.LENGTH_LONG).show();
            }
        }

    }




    /**
     * Builds a dialog from custom_dialog and renders contenuto as HTML in its text view under the
     * title titolo.
     */
    private void showHtmlDialog(String titolo, String contenuto) {
        // Inflate the dialog with custom view
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(titolo);
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing null as the parent means the inflated root gets no layout params from a parent
        // before the dialog takes it.
        View eulaLayout = inflater.inflate(R.layout.custom_dialog, null);
        eulaLayout.setBackgroundColor(Color.parseColor("#000000"));
        TextView dialog_text = (TextView) eulaLayout.findViewById(R.id.dialog_text);

        // LinkMovementMethod makes the link spans that Html.fromHtml produces respond to taps.
        dialog_text.setMovementMethod(LinkMovementMethod.getInstance());


        dialog_text.setText(Html.fromHtml(contenuto));
        dialog.setView(eulaLayout);
        dialog.show();
    }

}
