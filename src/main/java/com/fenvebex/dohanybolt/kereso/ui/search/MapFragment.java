/*
 * Shows the current ShopSearcher results as pins on a Google map and decides where the camera
 * goes, keeping that choice across the fragment lifecycle. onCreate and onCreateView pick a
 * ZoomMode and may restore the camera from saved state, onActivityCreated configures the map, and
 * onResume rebuilds the markers and then calls applyCamera. cameraTarget, cameraZoom and zoomState
 * are shared by the lifecycle methods, showShop and applyCamera; onPause stores the live camera so
 * the next resume returns to it. markerShops and shopMarkers link each marker and its shop both
 * ways, and an info window click reaches the host activity through ItemSelectListener.
 */
package com.fenvebex.dohanybolt.kereso.ui.search;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import com.zalvivan.corelibrary.log.DebugLog;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.fenvebex.dohanybolt.kereso.MapDefaults;
import com.fenvebex.dohanybolt.kereso.R;
import com.fenvebex.dohanybolt.kereso.bo.Shop;
import com.fenvebex.dohanybolt.kereso.data.LocationTracker;
import com.fenvebex.dohanybolt.kereso.data.ShopFilterStore;
import com.fenvebex.dohanybolt.kereso.data.ShopSearcher;
import com.fenvebex.dohanybolt.kereso.ui.ItemSelectListener;
import com.fenvebex.dohanybolt.kereso.ui.MainActivity;
import com.fenvebex.dohanybolt.kereso.ui.util.IconFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class MapFragment extends SupportMapFragment implements ViewTreeObserver.OnGlobalLayoutListener,
        GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMarkerClickListener {

    /**
     * Target and zoom given to newLatLngZoom by applyCamera when no bounds update is chosen; set
     * by state restore, onPause, showShop and the applyCamera cases.
     */
    private LatLng cameraTarget;
    private float cameraZoom;

    /**
     * Chooses the applyCamera strategy; only ZOOM_TO_SHOP and ZOOM_TO_LAST_LOCATION survive into
     * the switch unchanged.
     */
    private ZoomMode zoomState;
    /**
     * Set in onDestroyView and cleared in onCreate and onCreateView; while set, applyCamera
     * returns at once.
     */
    private boolean viewDestroyed;
    private boolean cameraMoving;

    /**
     * Bounds update held until onGlobalLayout animates it and clears it.
     */
    private CameraUpdate pendingUpdate;
    private GoogleMap map;
    private ItemSelectListener listener;

    /**
     * Both maps are cleared and refilled together in reloadMarkers and addMarker, so they hold the
     * same pairs, and only for ROOFTOP shops.
     */
    private HashMap<Marker, Shop> markerShops = new HashMap<>();
    HashMap<Shop, Marker> shopMarkers = new HashMap<>();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement ItemSelectListener; a failed cast is rethrown with
            // a message naming the activity.
            listener = (ItemSelectListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ItemSelectListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view made again when the back stack returns to this page lets applyCamera act again.
        viewDestroyed = false;
        // Missing keys fall back to DEFAULT_CENTER and zoom 7.5. Since onCreate runs before
        // onCreateView, this overwrites the mode onCreate chose with ZOOM_TO_SHOP, so applyCamera
        // uses this target instead of recomputing one.
        if (savedInstanceState != null) {
            double lat = savedInstanceState.getDouble("CURRENT_MAP_POS_LAT", MapDefaults.DEFAULT_CENTER.latitude);
            double lon = savedInstanceState.getDouble("CURRENT_MAP_POS_LON", MapDefaults.DEFAULT_CENTER.longitude);
            float zoom = savedInstanceState.getFloat("CURRENT_MAP_ZOOM", 7.5F);

            this.cameraTarget = new LatLng(lat, lon);
            this.cameraZoom = zoom;

            zoomState = ZoomMode.ZOOM_TO_SHOP;
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        viewDestroyed = false;

        if (savedInstanceState != null) {
            // Restores only while no target is held in the fields.
            if (this.cameraTarget == null) {
                boolean restored = restoreSavedCamera(savedInstanceState);
                zoomState = restored ? ZoomMode.ZOOM_TO_LAST_LOCATION : ZoomMode.ZOOM_TO_DEFAULT_LOCATION;

            }
        } else {
            // Fresh start: same mode rule as applyCamera, from the last known location and whether
            // a filter is active.
            Location currentLocation = LocationTracker.getInstance().getLastLocation();

            if (currentLocation != null) {
                if (ShopSearcher.getInstance().isFilterActive()) {
                    zoomState = ZoomMode.ZOOM_FILTERED;
                } else {
                    zoomState = ZoomMode.ZOOM_TO_CURRENT_LOCATION;
                }
            } else {
                zoomState = ZoomMode.ZOOM_TO_DEFAULT_LOCATION;
            }
        }

        DebugLog.debug("MapFragment zoom state: " + zoomState);

        cameraMoving = false;
    }

    /**
     * Reads without defaults, so a missing key reads as 0; any of lat, lon or zoom equal to 0
     * counts as not saved. For example lat 47.5, lon 0 returns false and leaves the fields
     * untouched.
     */
    private boolean restoreSavedCamera(Bundle savedInstanceState) {
        boolean restored = false;

        double lat = savedInstanceState.getDouble("CURRENT_MAP_POS_LAT");
        double lon = savedInstanceState.getDouble("CURRENT_MAP_POS_LON");
        float zoom = savedInstanceState.getFloat("CURRENT_MAP_ZOOM");

        if (!(lat == 0 || lon == 0 || zoom == 0)) {
            cameraTarget = new LatLng(lat, lon);
            cameraZoom = zoom;

            restored = true;
        }

        return restored;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // map may be null here; any exception is printed and the keys stay absent, so restore
        // falls back to defaults.
        try {
            outState.putDouble("CURRENT_MAP_POS_LAT", map.getCameraPosition().target.latitude);
            outState.putDouble("CURRENT_MAP_POS_LON", map.getCameraPosition().target.longitude);
            outState.putFloat("CURRENT_MAP_ZOOM", map.getCameraPosition().zoom);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Keeps the live camera so applyCamera on the next resume moves back to the same view.
        if (map != null) {
            cameraTarget = map.getCameraPosition().target;
            cameraZoom = map.getCameraPosition().zoom;
            zoomState = ZoomMode.ZOOM_TO_LAST_LOCATION;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs before onResume, so the map is set before reloadMarkers and applyCamera use it.
        setUpMap();
    }

    private void setUpMap() {
        // getMap can return null; then reloadMarkers and applyCamera do nothing and the listeners
        // are not set.
        map = getMap();
        if (map != null) {
            map.getUiSettings().setZoomControlsEnabled(true);
            map.getUiSettings().setCompassEnabled(true);
            map.getUiSettings().setMyLocationButtonEnabled(true);
            map.setMyLocationEnabled(true);
            map.getUiSettings().setAllGesturesEnabled(true);
            map.setOnInfoWindowClickListener(this);
            map.setOnMarkerClickListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Markers must exist first, because the custom-filter branch of applyCamera builds its
        // bounds from shopMarkers.
        reloadMarkers();
        applyCamera();

        // A host that is not MainActivity, or has no activity, is only logged.
        try {
            ((MainActivity) getActivity()).onMapShown();
            ((MainActivity) getActivity()).refreshMapControls();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the markers without moving the camera.
     */
    public void refresh() {
        reloadMarkers();
    }

    private void reloadMarkers() {
        if (map != null) {
            // Clearing the map removes every marker, so both lookup maps are emptied too, or they
            // would keep markers no longer shown.
            map.clear();
            markerShops.clear();
            shopMarkers.clear();

            // Add markers for the search results.
            for (Shop shop : ShopSearcher.getInstance().getResults()) {
                addMarker(shop);
            }
        }
    }

    private void addMarker(Shop shop) {
        // Only shops whose locationType is exactly "ROOFTOP" get a marker; others are absent from
        // both maps.
        if ((!shop.locationType.equals("")) && shop.locationType.compareTo("ROOFTOP") == 0) {
            MarkerOptions markerOptions = new MarkerOptions().position(shop.getLatLng())
                    .title(shop.address)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin));
            Marker marker = map.addMarker(markerOptions);

            markerShops.put(marker, shop);
            shopMarkers.put(shop, marker);
        }
    }

    /**
     * Moves only to ROOFTOP shops, at zoom 15. The mode is reset to default right after the call,
     * so the next applyCamera recomputes it.
     */
    public void showShop(int shopId) {
        Shop shop = ShopSearcher.getInstance().getShop(shopId);
        if (shop.locationType.compareTo("ROOFTOP") == 0) {
            cameraTarget = shop.getLatLng();
            cameraZoom = 15;
            zoomState = ZoomMode.ZOOM_TO_SHOP;

            applyCamera();
            zoomState = ZoomMode.ZOOM_TO_DEFAULT_LOCATION;
            // Shows this shop's info window about 1.5 s later.
            new ShowInfoWindowTask(this, shop).execute();
        }
    }

    /**
     * Does nothing after onDestroyView or without a map. Except for ZOOM_TO_SHOP and
     * ZOOM_TO_LAST_LOCATION, the mode is recomputed here by the same rule as in onCreate.
     * ZOOM_TO_LAST_LOCATION lasts for one call, as ZOOM_TO_SHOP does in showShop.
     */
    public void applyCamera() {
        // Non-null only for the fitted-bounds case; otherwise cameraTarget and cameraZoom are
        // used.
        CameraUpdate cameraUpdate = null;
        boolean updateCamera = true;

        if (viewDestroyed || map == null) {
            return;
        }

        if (zoomState != ZoomMode.ZOOM_TO_SHOP && zoomState != ZoomMode.ZOOM_TO_LAST_LOCATION) {
            Location currentLocation = LocationTracker.getInstance().getLastLocation();

            if (currentLocation != null) {
                if (ShopSearcher.getInstance().isFilterActive()) {
                    zoomState = ZoomMode.ZOOM_FILTERED;
                } else {
                    zoomState = ZoomMode.ZOOM_TO_CURRENT_LOCATION;
                }
            } else {
                zoomState = ZoomMode.ZOOM_TO_DEFAULT_LOCATION;
            }
        }

        switch (zoomState) {
            case ZOOM_TO_LAST_LOCATION:
                cameraMoving = false;
                updateCamera = true;
                zoomState = ZoomMode.ZOOM_TO_DEFAULT_LOCATION;
                break;

            case ZOOM_TO_SHOP:
                updateCamera = true;
                cameraMoving = false;
                break;

            case ZOOM_TO_CURRENT_LOCATION:
                Location currentLocation = LocationTracker.getInstance().getLastLocation();

                updateCamera = true;
                // A fix at exactly latitude 0 and longitude 0 counts as no fix and falls back to
                // DEFAULT_CENTER at 7.5.
                if (currentLocation != null && (currentLocation.getLatitude() != 0 || currentLocation.getLongitude() != 0)) {
                    cameraTarget = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                    cameraZoom = 15;
                } else {
                    cameraTarget = MapDefaults.DEFAULT_CENTER;
                    cameraZoom = 7.5F;
                }

                break;

            case ZOOM_TO_DEFAULT_LOCATION:
                updateCamera = true;
                cameraTarget = MapDefaults.DEFAULT_CENTER;
                cameraZoom = 7.5F;
                break;

            case ZOOM_FILTERED:
                cameraMoving = false;

                // Custom filter: fit every result shop that has a marker; non-ROOFTOP shops have
                // none and are left out of the bounds.
                if (ShopFilterStore.readShopFilter(true).isCustomFilter) {
                    updateCamera = true;
                    if (shopMarkers.size() > 0) {
                        try {
                            LatLngBounds.Builder latLngBuilder = new LatLngBounds.Builder();

                            for (Shop shop : ShopSearcher.getInstance().getResults()) {
                                if (shopMarkers.get(shop) != null) {
                                    latLngBuilder.include(shopMarkers.get(shop).getPosition());
                                }
                            }

                            final LatLngBounds latLngBounds = latLngBuilder.build();
                            // Padding of 32 dp, converted to pixels, keeps edge pins off the map
                            // border.
                            cameraUpdate = CameraUpdateFactory.newLatLngBounds(latLngBounds, IconFactory.dpToPx(getActivity(), 32));
                        } catch (NullPointerException e) {
                            // Any NullPointerException while building the bounds falls back to the
                            // default view.
                            cameraTarget = MapDefaults.DEFAULT_CENTER;
                            cameraZoom = 7.5F;
                        }
                    } else {
                        cameraTarget = MapDefaults.DEFAULT_CENTER;
                        cameraZoom = 7.5F;
                    }
                } else {
                    cameraMoving = false;

                    // Distance sort, then the stable ROOFTOP sort, puts the nearest ROOFTOP shop
                    // first, or the nearest shop when none is ROOFTOP. Example: A at 2 (not
                    // ROOFTOP), B at 5 and C at 3 (both ROOFTOP) sort to A, C, B, then to C, B, A,
                    // so the target is C at zoom 14.
                    List<Shop> shops = ShopSearcher.getInstance().getResults();

                    if (shops.size() > 0) {
                        Collections.sort(shops, new DistanceComparator(this));
                        Collections.sort(shops, new RooftopComparator(this));
                        cameraTarget = new LatLng(shops.get(0).lat, shops.get(0).lng);
                    } else {
                        cameraTarget = MapDefaults.DEFAULT_CENTER;
                    }
                    cameraZoom = 14;

                    updateCamera = true;
                }
                break;

        }

        if (updateCamera) {
            // newLatLngBounds is deferred to the next layout pass; a target and zoom move at once
            // without animation.
            if (cameraUpdate != null) {
                this.pendingUpdate = cameraUpdate;
                getView().getViewTreeObserver().addOnGlobalLayoutListener(this);
            } else {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(cameraTarget, cameraZoom));
            }

            cameraMoving = true;
        }
    }

    /**
     * Exact match on "ROOFTOP"; used by RooftopComparator.
     */
    boolean isNotRooftop(Shop shop){
        return ! ( shop.locationType .compareTo("ROOFTOP") == 0 );
    }

    @Override
    public void onGlobalLayout() {
        // Bounds updates are applied only once the view has been laid out.
        if (pendingUpdate != null) {
            map.animateCamera(pendingUpdate);
            pendingUpdate = null;
        }
        // applyCamera adds this listener again for each bounds update
        if (getView() != null) {
            getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Centers on the marker at the current zoom and opens its info window; returning true
        // stops the map's own default click handling.
        map.moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        marker.showInfoWindow();
        return true;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        marker.hideInfoWindow();

        // Looks up the shop behind the clicked marker in markerShops and passes its id to the host
        // listener.
        Integer shopId = markerShops.get(marker).id;
        if (shopId != null){
            listener.onItemSelected(shopId, true);
        } else {
            Toast.makeText(getActivity(), "Shop is not attached to this marker!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Blocks applyCamera, for example a showShop call while this page is on the back stack.
        viewDestroyed = true;
    }
}
