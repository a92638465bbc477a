/* Stand-in for play-services-maps' UiSettings (the library is not served here). */
package com.google.android.gms.maps;

/**
 * The map's on-screen controls. The stand-in map draws no controls, so these settings change nothing.
 */
public final class UiSettings {
    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
