/* Stand-in for Crashlytics Answers (the library is not served here). */
package com.crashlytics.android.answers;

import android.util.Log;

/**
 * Analytics. No analytics service is reachable here, so each event is written to the log.
 */
public class Answers {
    private static final String TAG = "Answers";
    private static final Answers INSTANCE = new Answers();

    private Answers() {
    }

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        Log.i(TAG, event.toString());
    }

    public void logSignUp(SignUpEvent event) {
        Log.i(TAG, event.toString());
    }
}
