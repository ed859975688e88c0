/*
 * Runs SplashActivity through its start-up sequence under Robolectric. The steps are the
 * terms-of-use dialog, the location services prompt, the location permission request, and
 * SplashLoadTask's update check and database install. Tests that do not test the terms call
 * ShopFilterStore.setTosAccepted(true) first, so the activity skips that dialog and starts at the
 * step under test. Two tests start a local UpdateServer serving a given sqlite file and stop it in
 * finally, so a failed assertion does not leave it running. Loaded shops are compared by id
 * through resultIds against BUNDLED_IDS.
 */
package com.fenvebex.dohanybolt.kereso.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;

import com.fenvebex.dohanybolt.kereso.R;
import com.fenvebex.dohanybolt.kereso.bo.Shop;
import com.fenvebex.dohanybolt.kereso.data.ShopFilterStore;
import com.fenvebex.dohanybolt.kereso.data.ShopSearcher;
import com.fenvebex.dohanybolt.kereso.database.UpdateChecker;
import com.fenvebex.dohanybolt.kereso.error.ParseException;
import com.fenvebex.dohanybolt.kereso.ui.util.PermissionHelper;
import com.zalvivan.corelibrary.jsonrpc.JsonRpcException;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import updateserver.UpdateServer;

/**
 * The start-up jobs, through SplashActivity as the app starts it: terms of use, location
 * services, location permission, update check and database load with their error paths.
 */
public class SplashTest extends AppTest {

	/**
	 * Both location permissions are requested together, so each result passes two matching grant
	 * codes.
	 */
	private static final String[] LOCATION = {
			Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

	/** The bundled database's shops less row 12 (a missing field) and 13 (a placeholder) */
	private static final List<Integer> BUNDLED_IDS = Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11);

	@Test
	public void termsOfUseAcceptedOnceAreRemembered() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Dialog terms = ShadowDialog.getLatestDialog();
		assertTrue(terms.isShowing());
		View next = terms.findViewById(R.id.dialog_terms_of_service_bt_next);
		// Next stays disabled until the accept box is checked.
		assertFalse(next.isEnabled());

		terms.findViewById(R.id.dialog_terms_of_service_tv_link).performClick();
		Intent link = shadowOf(splash).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		// The link opens the about link string with ACTION_VIEW.
		assertEquals(Uri.parse(splash.getString(R.string.about_dialog_description5_link)), link.getData());

		((CheckBox) terms.findViewById(R.id.dialog_terms_of_service_cb_accept)).setChecked(true);
		assertTrue(next.isEnabled());
		next.performClick();
		assertFalse(terms.isShowing());
		// goes on through the location services check to the permission request
		assertEquals(PermissionHelper.LOCATION_PERMISSION_REQUEST_CODE,
				shadowOf(splash).getLastRequestedPermission().requestCode);

		// A second launch adds no dialog, since the count is still the single terms dialog from
		// the first launch, which proves the acceptance was stored.
		Robolectric.buildActivity(SplashActivity.class).setup();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void refusingTermsOrPermissionClosesTheApp() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Cancelling the terms dialog finishes the splash without storing acceptance.
		ShadowDialog.getLatestDialog().cancel();
		waitFor(splash::isFinishing);
		assertFalse(ShopFilterStore.isTosAccepted());

		ShopFilterStore.setTosAccepted(true);
		splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertFalse(splash.isFinishing());
		// Denying both permissions finishes the splash immediately.
		splash.onRequestPermissionsResult(PermissionHelper.LOCATION_PERMISSION_REQUEST_CODE, LOCATION,
				new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
		assertTrue(splash.isFinishing());
	}

	@Test
	public void locationServicesOffOffersSettingsOrGoingOnWithout() {
		LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		// With both providers off, the splash asks about location services before requesting the
		// permission.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		ShopFilterStore.setTosAccepted(true);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The positive button opens the location settings for a result and requests no permission
		// yet.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult settings = shadowOf(splash).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
		assertEquals(1234, settings.requestCode);
		assertNull(shadowOf(splash).getLastRequestedPermission());

		// back from the settings with location still off: asked again
		shadowOf(splash).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(dialog, again);
		assertTrue(again.isShowing());
		// Back leaves the question open: start-up goes on only through its buttons
		again.onBackPressed();
		assertTrue(again.isShowing());

		// The negative button goes on without location services, on to the permission request.
		again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PermissionHelper.LOCATION_PERMISSION_REQUEST_CODE,
				shadowOf(splash).getLastRequestedPermission().requestCode);
	}

	@Test
	public void permissionGrantedChecksForUpdateAndInstallsBundledShopsWhenServerIsDown() {
		ShopFilterStore.setTosAccepted(true);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The shadow application is granted the permissions before the result arrives, so the
		// app's own permission check agrees with the result codes.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
		splash.onRequestPermissionsResult(PermissionHelper.LOCATION_PERMISSION_REQUEST_CODE, LOCATION,
				new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
		// The checking text appears as soon as the permission is granted.
		assertEquals(splash.getString(R.string.progress_checking), splash.progressText.getText().toString());

		MainActivity main = openMain(splash);
		// Eleven results, one for each id in BUNDLED_IDS.
		assertTrue(texts(main.getWindow().getDecorView()).contains("11 találat"));
		assertEquals(BUNDLED_IDS, resultIds());
	}

	@Test
	public void errorAnswerIsShownAsFailedUpdateCheck() throws Exception {
		UpdateServer server = UpdateServer.start(new File("stubs/data/missing.sqlite"), 80);
		try {
			ShopFilterStore.setTosAccepted(true);
			SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
			// The load task is started directly so the test does not depend on reaching the update
			// step through the permission flow.
			new SplashLoadTask(splash, splash, true).execute();
			// the main screen opens (and the splash finishes) with the failure left on the splash
			waitFor(splash::isFinishing);
			assertEquals(splash.getString(R.string.progress_check_for_update_failed),
					splash.progressText.getText().toString());
			try {
				// A direct check against the same server must fail with a ParseException whose
				// cause is the server's JSON-RPC error.
				UpdateChecker.checkForUpdate(URI.create("http://updates.example/service/hasupdate2"), 0);
				fail();
			} catch (ParseException e) {
				assertEquals(-32603, ((JsonRpcException) e.getCause()).getErrorCode());
			}
		} finally {
			server.stop();
		}
	}

	@Test
	public void failedInstallOfTheBundledShopsIsShownOnTheSplash() {
		ShopFilterStore.setTosAccepted(true);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// the bundled database can't be unpacked: a folder stands where its file goes
		new File(splash.getApplicationInfo().dataDir, "assets/databases/database.sqlite_tmp").mkdirs();
		SplashLoadTask task = new SplashLoadTask(splash, splash, false);
		task.execute();
		waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
		// On this failure the splash stays open and shows the database-not-found text instead of
		// moving on.
		assertFalse(splash.isFinishing());
		assertEquals(splash.getString(R.string.progress_database_not_found), splash.progressText.getText().toString());
	}

	@Test
	public void nextTimeKeepsBundledShops() throws Exception {
		UpdateServer server = UpdateServer.start(new File("stubs/data/newer_database.sqlite"), 80);
		try {
			ShopFilterStore.setTosAccepted(true);
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
			SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
			// The newer database on the server makes the splash offer an update; the negative
			// button declines it.
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

			openMain(splash);
			// After declining, only the bundled shops are loaded, shop 14 is absent and the stored
			// database timestamp is still 0.
			assertEquals(BUNDLED_IDS, resultIds());
			assertNull(ShopSearcher.getInstance().getShop(14));
			assertEquals(0L, ShopFilterStore.getDatabaseTimestamp());
		} finally {
			server.stop();
		}
	}

	private static List<Integer> resultIds() {
		// A TreeSet sorts and de-duplicates the ids, so the comparison ignores the order of the
		// results.
		TreeSet<Integer> ids = new TreeSet<Integer>();
		for (Shop shop : ShopSearcher.getInstance().getResults()) {
			ids.add(shop.id);
		}
		return new ArrayList<Integer>(ids);
	}
}
