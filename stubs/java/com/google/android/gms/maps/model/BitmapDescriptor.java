// Stand-in for the Google Maps Android API (BitmapDescriptor); not Google's code.
package com.google.android.gms.maps.model;

/**
 * A marker image, known here only by its drawable resource id.
 */
public final class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
