/* Stand-in for nabinbhandari's android-permissions PermissionHandler (the library is not served here). */
package com.nabinbhandari.android.permissions;

import android.content.Context;

import java.util.ArrayList;

/**
 * Told by Permissions.check whether the permissions asked for are held.
 */
public abstract class PermissionHandler {

    public abstract void onGranted();

    public void onDenied(Context context, ArrayList<String> deniedPermissions) {
    }
}
