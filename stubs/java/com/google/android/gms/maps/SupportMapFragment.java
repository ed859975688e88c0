// Stand-in for the Google Maps Android API (SupportMapFragment); not Google's code.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A support-library fragment holding one GoogleMap. Its view is a plain, empty FrameLayout: the
 * map's state lives in the GoogleMap object and nothing is drawn.
 */
public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(getActivity());
    }

    /**
     * Never null here, while the Maps API's getMap gives null until the map is ready.
     */
    public final GoogleMap getMap() {
        return map;
    }
}
