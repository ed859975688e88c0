/*
 * Wraps the runtime location permission. isLocationPermissionGranted checks only the fine
 * permission, against the application context. requestLocationPermission asks an activity for fine
 * and coarse together.
 */
package com.fenvebex.dohanybolt.kereso.ui.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.fenvebex.dohanybolt.kereso.ShopApplication;

/**
 * Checks and requests the location permission.
 */
public final class PermissionHelper {

	/**
	 * Request code of the location permission request, as received by
	 * onRequestPermissionsResult
	 */
	public static final int LOCATION_PERMISSION_REQUEST_CODE = 1235;

	private PermissionHelper() {
	}

	/**
	 * Whether the fine location permission is granted to the application
	 */
	public static boolean isLocationPermissionGranted() {
		// Uses the static ShopApplication.appContext, so it needs no activity but does need that
		// context to be set before the first call. Context.checkSelfPermission requires API level
		// 23.
		return ShopApplication.appContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Asks for fine and coarse location. The answer arrives in the activity's
	 * onRequestPermissionsResult with LOCATION_PERMISSION_REQUEST_CODE.
	 */
	public static void requestLocationPermission(Activity activity) {
		// Activity.requestPermissions also requires API level 23. The activity must compare the
		// request code against this constant in onRequestPermissionsResult.
		activity.requestPermissions(new String[] {
				Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION
		}, LOCATION_PERMISSION_REQUEST_CODE);
	}
}
