// Stand-in for the Google Maps Android API (LatLng); not Google's code.
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        // Stored as given, while the Maps API clamps latitude and wraps longitude.
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
