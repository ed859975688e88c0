/*
 * Keeps the best known device location and forwards provider events to one client listener at a
 * time. startUpdates seeds lastLocation from the GPS and network last-known fixes and reports it
 * at once. It then registers forwardingListener for GPS and fixListener for network updates, and
 * both pass a fix on only when isBetterLocation prefers it over lastLocation. fixListener
 * unregisters itself once a location exists and GPS is on, so GPS carries on alone. stopUpdates
 * removes both registrations and clears the client, after which incoming events are dropped.
 */
package com.fenvebex.dohanybolt.kereso.data;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.fenvebex.dohanybolt.kereso.ShopApplication;

public class LocationTracker {
	private static LocationTracker instance;
	/**
	 * Minimum interval in milliseconds and minimum movement in metres, used for both provider
	 * subscriptions.
	 */
	private static int minTime = 2000;
	private static int minDistance = 10;

	LocationManager locationManager = (LocationManager) ShopApplication.appContext
			.getSystemService(Context.LOCATION_SERVICE);
	LocationListener listener;

	/**
	 * Best fix seen so far, replaced only when isBetterLocation approves; it survives stopUpdates,
	 * so a later startUpdates compares against it.
	 */
	Location lastLocation;

	private LocationListener forwardingListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (listener != null && isBetterLocation(location, lastLocation)) {
				lastLocation = location;
				listener.onLocationChanged(lastLocation);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			if (listener != null) {
				listener.onStatusChanged(provider, status, extras);
			}
		}

		@Override
		public void onProviderEnabled(String provider) {
			if (listener != null) {
				listener.onProviderEnabled(provider);
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
			if (listener != null) {
				listener.onProviderDisabled(provider);
			}
		}
	};

	LocationListener fixListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (listener != null && isBetterLocation(location, lastLocation)) {
				lastLocation = location;
				listener.onLocationChanged(lastLocation);
			}
			if (lastLocation != null
					&& locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				// Once a fix is held and GPS is on, the network subscription ends itself; with GPS
				// off it keeps running as the only source.
				locationManager.removeUpdates(this);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			if (listener != null) {
				listener.onStatusChanged(provider, status, extras);
			}
		}

		@Override
		public void onProviderEnabled(String provider) {
			if (listener != null) {
				listener.onProviderEnabled(provider);
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
			if (listener != null) {
				listener.onProviderDisabled(provider);
			}
		}
	};

	private LocationTracker() {
	}

	public static LocationTracker getInstance() {
		if (instance == null) {
			instance = new LocationTracker();
		}
		return instance;
	}

	public Location getLastLocation() {
		return this.lastLocation;
	}

	/**
	 * Ranks a candidate against the current best: null never wins, anything beats no fix, a gap
	 * over two minutes decides by age alone, and otherwise smaller accuracy radius wins, with
	 * equal or slightly worse accuracy accepted only for newer fixes. Example: a fix 30 s newer at
	 * 150 m against 20 m gives accuracyDelta 130, which is under 200, so it wins only if both came
	 * from the same provider.
	 */
	protected boolean isBetterLocation(Location location,
			Location currentBestLocation) {
		boolean isBetter = false;
		if (location == null) {
			isBetter = false;
		} else if (currentBestLocation == null) {
			isBetter = true;
		} else {
			// Check whether the new location fix is newer or older
			long timeDelta = location.getTime() - currentBestLocation.getTime();
			boolean isSignificantlyNewer = timeDelta > 1000 * 60 * 2;
			boolean isSignificantlyOlder = timeDelta < -1000 * 60 * 2;
			boolean isNewer = timeDelta > 0;

			// If it's been more than two minutes since the current location, use
			// the new location
			if (isSignificantlyNewer) {
				isBetter = true;
			}
			// If the new location is more than two minutes older, it is
			// treated as worse
			else if (isSignificantlyOlder) {
				isBetter = false;
			} else {
				// Check whether the new location fix is more or less accurate
				int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
						.getAccuracy());
				boolean isLessAccurate = accuracyDelta > 0;
				boolean isMoreAccurate = accuracyDelta < 0;
				boolean isSignificantlyLessAccurate = accuracyDelta > 200;

				// Check if the old and new location are from the same provider
				boolean isFromSameProvider = isSameProvider(
						location.getProvider(),
						currentBestLocation.getProvider());

				// Determine location quality using a combination of timeliness
				// and accuracy
				if (isMoreAccurate) {
					isBetter = true;
				} else if (isNewer && !isLessAccurate) {
					isBetter = true;
				} else if (isNewer && !isSignificantlyLessAccurate
						&& isFromSameProvider) {
					isBetter = true;
				}
			}
		}
		return isBetter;
	}

	/** Checks whether two providers are the same */
	private boolean isSameProvider(String provider1, String provider2) {
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	public boolean isAnyProviderEnabled() {
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| locationManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	public void startUpdates(LocationListener listener) {
		this.listener = listener;

		Location gpsLocation = locationManager
				.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location networkLocation = locationManager
				.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		// GPS is tried first; the network fix is compared against lastLocation only when GPS does
		// not replace it.
		if (isBetterLocation(gpsLocation, lastLocation)) {
			lastLocation = gpsLocation;
		} else if (isBetterLocation(networkLocation, lastLocation)) {
			lastLocation = networkLocation;
		}
		// The client hears the current best at once, which is null when nothing was seen before
		// and no provider has a last-known fix.
		this.listener.onLocationChanged(lastLocation);

		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					minTime, minDistance, forwardingListener);
		}

		if (locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, minTime, minDistance,
					fixListener);
		}
	}

	public void stopUpdates() {
		locationManager.removeUpdates(forwardingListener);
		locationManager.removeUpdates(fixListener);
		this.listener = null;
	}

}
