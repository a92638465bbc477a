/* Stand-in for play-services-maps' OnMapReadyCallback (the library is not served here). */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
