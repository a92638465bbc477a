/* Stand-in for play-services-places' Place (the library is not served here). */
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

/**
 * A place: its name, address and position. Serializable so that a picker's result intent can carry
 * it back (see ui.PlacePicker).
 */
public class Place implements Serializable {
    private final String name;
    private final String address;
    private final double latitude;
    private final double longitude;

    public Place(String name, String address, LatLng latLng) {
        this.name = name;
        this.address = address;
        latitude = latLng.latitude;
        longitude = latLng.longitude;
    }

    public CharSequence getName() {
        return name;
    }

    public CharSequence getAddress() {
        return address;
    }

    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }
}
