/* Stand-in for nabinbhandari's android-permissions Permissions (the library is not served here). */
package com.nabinbhandari.android.permissions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

/**
 * Checks permissions with the platform: onGranted at once when all are held, else the user is
 * asked for those that are not, through the platform's request from the calling screen, and the
 * answer is reported to the PermissionHandler: onGranted when all are granted, else onDenied with
 * those refused.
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
            return;
        }
        Request request = new Request();
        request.permissions = denied.toArray(new String[0]);
        request.handler = handler;
        ((FragmentActivity) context).getSupportFragmentManager().beginTransaction().add(request, "permissions").commit();
    }

    /** Texts and settings for the library's request dialogs, which the stand-in does not show. */
    public static class Options {
    }

    /** A fragment without a view that makes the request and hears the user's answer. */
    public static class Request extends Fragment {
        String[] permissions;
        PermissionHandler handler;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
            requestPermissions(permissions, 1);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] asked, int[] results) {
            ArrayList<String> refused = new ArrayList<>();
            for (int i = 0; i < asked.length; i++) {
                if (results[i] != PackageManager.PERMISSION_GRANTED) refused.add(asked[i]);
            }
            if (refused.isEmpty()) {
                handler.onGranted();
            } else {
                handler.onDenied(getActivity(), refused);
            }
            getFragmentManager().beginTransaction().remove(this).commit();
        }
    }
}
