/*
 * Opens one private SharedPreferences file, named from this class's canonical name plus
 * ".private", through the application context, so the same file is returned whichever Context is
 * passed.
 */
package com.fenbevan.getapp.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PrivatePrefs {

    private static final String PREFS_NAME = PrivatePrefs.class.getCanonicalName() + ".private";
    private static final String TAG = PrivatePrefs.class.getSimpleName();

    public static SharedPreferences getPrivatePrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
