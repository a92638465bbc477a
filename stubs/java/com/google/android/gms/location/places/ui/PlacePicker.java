/* Stand-in for play-services-places' ui.PlacePicker (the library is not served here). */
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;

/**
 * Picking a place in Google Play services' picker screen. The picker's result intent carries the
 * picked Place under EXTRA_PLACE, or on RESULT_ERROR a Status under EXTRA_STATUS.
 */
public class PlacePicker {
    public static final int RESULT_ERROR = 2;
    public static final String EXTRA_PLACE = "selected_place";
    public static final String EXTRA_STATUS = "status";

    public static Place getPlace(Context context, Intent intent) {
        return (Place) intent.getSerializableExtra(EXTRA_PLACE);
    }

    public static Status getStatus(Context context, Intent intent) {
        return intent.getParcelableExtra(EXTRA_STATUS);
    }

    public static class IntentBuilder {
        private final int mode;

        public IntentBuilder(int mode) {
            this.mode = mode;
        }

        /** The intent that starts the picker, for startActivityForResult. */
        public Intent build(Activity activity)
                throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            return new Intent("com.google.android.gms.location.places.ui.PICK_PLACE")
                    .setPackage("com.google.android.gms").putExtra("mode", mode);
        }
    }
}
