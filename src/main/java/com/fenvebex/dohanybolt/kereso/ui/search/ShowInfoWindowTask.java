/*
 * Opens a shop marker's info window after a fixed delay. doInBackground sleeps 1500 ms on a worker
 * thread. onPostExecute then runs back on the UI thread, looks up the shop's marker in the
 * fragment's shopMarkers map and shows its window.
 */
package com.fenvebex.dohanybolt.kereso.ui.search;

import android.os.AsyncTask;

import com.fenvebex.dohanybolt.kereso.bo.Shop;

/**
 * Waits 1.5 s off the UI thread, then shows the info window of the shop's marker on the UI thread.
 */
class ShowInfoWindowTask extends AsyncTask<Void, Void, Void> {
    /**
     * Both references are held for the whole 1.5 s, so the fragment may have left the screen by
     * the time onPostExecute reads them.
     */
    final MapFragment mapFragment;
    final Shop shop;

    ShowInfoWindowTask(MapFragment mapFragment, Shop shop) {
        this.mapFragment = mapFragment;
        this.shop = shop;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // The marker is touched only while the activity is not finishing and the fragment is
        // visible.
        if (mapFragment.getActivity() != null
                && !mapFragment.getActivity().isFinishing()
                && mapFragment != null
                && mapFragment.isVisible())
        {
            // The marker may be gone after a reload, or the shop may never have had one. The
            // resulting null is ignored.
            try {
                mapFragment.shopMarkers.get(shop).showInfoWindow();
            } catch (NullPointerException e) {
            }
        }

    }
}
