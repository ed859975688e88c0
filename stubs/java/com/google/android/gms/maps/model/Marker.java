// Stand-in for the Google Maps Android API (Marker); not Google's code.
package com.google.android.gms.maps.model;

/**
 * A marker on a GoogleMap, made by GoogleMap.addMarker from its options.
 */
public final class Marker {

    private final LatLng position;
    private final String title;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
        this.title = options.getTitle();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Sets a flag only, so other markers' windows stay shown, though the Maps API shows one at a
     * time.
     */
    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
