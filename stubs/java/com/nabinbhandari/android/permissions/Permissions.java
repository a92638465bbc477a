/* Stand-in for nabinbhandari's android-permissions Permissions (the library is not served here). */
package com.nabinbhandari.android.permissions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

/**
 * Checks permissions with the platform and reports the result to a PermissionHandler: onGranted
 * when all are held, else onDenied with those that are not. It asks the user for none.
 */
public class Permissions {

    public static void check(Context context, String[] permissions, String rationale, Options options,
            PermissionHandler handler) {
        ArrayList<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            handler.onGranted();
        } else {
            handler.onDenied(context, denied);
        }
    }

    /** Texts and settings for the library's request dialogs, which the stand-in does not show. */
    public static class Options {
    }
}
