/*
 * Drives app start-up. onCreate asks for a batch of runtime permissions. The later service binding
 * starts two independent jobs: the delayed routing task and GCM registration. Routing reads
 * serviceMain, so it can only start from onServiceBound, not from onCreate. It also reads the
 * "tutorial_shown" flag from the preferences opened in onCreate.
 */
package com.fenbevan.getapp.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import com.fenbevan.getapp.R;
import com.fenbevan.getapp.backend.GcmRegistration;
import com.fenbevan.getapp.backend.ServiceBoundActivity;
import com.fenbevan.getapp.ui.registration.RegistrationActivity;
import com.fenbevan.getapp.ui.timeline.HomeTimeline;
import com.fenbevan.getapp.ui.tutorial.TermsDisclosureActivity;

import java.util.ArrayList;

/**
 * Splash screen. Once the service is bound, it waits splashDelayMs and then opens the timeline,
 * the terms (then the tutorial) or registration, finishing itself each time.
 */
public class HomeActivity extends ServiceBoundActivity {

    /**
     * The fixed delay, in milliseconds, before SplashTask routes onward.
     */
    private static int splashDelayMs = 2000;
    /**
     * Opened in onCreate and read later in SplashTask.onPostExecute, which only runs after the
     * service binds.
     */
    SharedPreferences prefs = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before content is set, so this must
        // stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        // A private preferences file holding the "tutorial_shown" flag that decides between terms
        // and registration.
        prefs = getSharedPreferences("com.fenbevan.getapp", MODE_PRIVATE);

        // Both result callbacks are empty and rationale and options are null, so granting or
        // denying any permission has no effect on where the splash screen goes next.
        Permissions.check(this,
                new String[]{
                        Manifest.permission.READ_CALENDAR,
                        Manifest.permission.WRITE_CALENDAR,
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.WRITE_CONTACTS,
                        Manifest.permission.GET_ACCOUNTS,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE
                },
                null, null, new PermissionHandler() {

                    @Override
                    public void onGranted() {

                    }

                    @Override
                    public void onDenied(Context context, ArrayList<String> arrayList) {

                    }

                });
    }

    @Override
    protected void onServiceBound() {
        super.onServiceBound();

        // Started here rather than in onCreate because onPostExecute reads serviceMain, which
        // exists only once the service is bound.
        new SplashTask().execute();

        new GcmRegistration(this, getString(R.string.gcmSenderId))
                .register(new GcmRegistration.RegistrationCallback() {
                    @Override
                    public void onRegistered(String regId, boolean isNewGCMId) {
                        // The registration id is always stored locally. It is sent to the server
                        // only for a confirmed user and only when the id is new, which avoids
                        // resending an unchanged id.
                        serviceMain.saveGcmRegistration(regId);
                        if (serviceMain.isUserConfirmed() && isNewGCMId) {
                            serviceMain.sendGcmRegistrationId(regId);
                        }
                    }

                    @Override
                    public void onFailure(String ex) {
                        Log.d("GCM", "Failure in register to google cloud messaging " + ex);
                        // The failure is logged and then passed to the callback's default
                        // handling.
                        super.onFailure(ex);
                    }
                });
    }

    @Override
    protected void onServiceUnbound() {
        super.onServiceUnbound();
    }

    @Override
    protected void bindToService() {
        super.bindToService();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    // 0: registered user, 1: user known but not registered, -1: no user yet
    private int resolveStartDestination() {
        if (serviceMain.getCurrentUser() == null) {
            return -1;
        } else if (!serviceMain.isUserConfirmed()) {
            return 1;
        } else {
            return 0;
        }
    }

    private class SplashTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // The task instance is never stored, so nothing can notify this monitor. The wait
            // therefore lasts the full splashDelayMs unless the thread is interrupted, in which
            // case it ends early and routing still proceeds.
            synchronized (this) {
                try {
                    this.wait(splashDelayMs);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (resolveStartDestination() == 0) {
                Intent homeAgendaIntent = new Intent(HomeActivity.this, HomeTimeline.class);
                startActivity(homeAgendaIntent);
                finish();
            } else if (resolveStartDestination() == 1) {
                // "tutorial_shown" defaults to true when absent, so a fresh install sees the
                // terms, then the tutorial. A stored false goes straight to registration.
                if (prefs.getBoolean("tutorial_shown", true)) {
                    Intent tutorialFirstRunIntent = new Intent(HomeActivity.this, TermsDisclosureActivity.class);
                    startActivity(tutorialFirstRunIntent);
                    finish();
                } else {
                    Intent intent = new Intent(HomeActivity.this, RegistrationActivity.class);
                    startActivity(intent);
                    finish();
                }

            } else {
                // A missing user (-1) is routed exactly like a known but unconfirmed user (1).
                if (prefs.getBoolean("tutorial_shown", true)) {
                    Intent tutorialFirstRunIntent = new Intent(HomeActivity.this, TermsDisclosureActivity.class);
                    startActivity(tutorialFirstRunIntent);
                    finish();
                } else {
                    Intent intent = new Intent(HomeActivity.this, RegistrationActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        }
    }

    // Back is ignored on the splash screen
    @Override
    public void onBackPressed() {

    }

}
