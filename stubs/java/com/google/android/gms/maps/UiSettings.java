// Stand-in for the Google Maps Android API (UiSettings); not Google's code.
package com.google.android.gms.maps;

/**
 * The map's control and gesture switches.
 */
public final class UiSettings {

    /**
     * The flags are only stored: no getter reads them back, unlike the Maps API's UiSettings.
     */
    private boolean zoomControlsEnabled;
    private boolean compassEnabled;
    private boolean myLocationButtonEnabled;
    private boolean allGesturesEnabled;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        allGesturesEnabled = enabled;
    }
}
