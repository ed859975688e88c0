/*
 * Drives a first launch from start to finish under Robolectric. An UpdateServer that serves a
 * database file is started, the splash activity is built, and the test answers each dialog in
 * turn: the terms, an optional location services prompt, the permission request and the update
 * offer. It then opens the main activity through AppTest.openMain. Finally it checks the count
 * text, an address from the served database and the stored database timestamp. The server is
 * stopped in finally, so a failed assertion does not leave it running.
 */
package com.fenvebex.dohanybolt.kereso.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.CheckBox;

import com.fenvebex.dohanybolt.kereso.R;
import com.fenvebex.dohanybolt.kereso.data.ShopFilterStore;
import com.fenvebex.dohanybolt.kereso.data.ShopSearcher;
import com.fenvebex.dohanybolt.kereso.ui.util.PermissionHelper;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import updateserver.UpdateServer;

/**
 * The start: a first start from the launcher activity, with the update server's stand-in
 * offering a newer database, tapped through as a first-time user would; prints each screen.
 */
public class AppStartTest extends AppTest {

	@Test
	public void firstStartShowsTheShopList() throws Exception {
		UpdateServer server = UpdateServer.start(new File("stubs/data/newer_database.sqlite"), 80);
		try {
			SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
			print("Splash", splash.getWindow().getDecorView());

			Dialog terms = ShadowDialog.getLatestDialog();
			print("Terms of use", terms.getWindow().getDecorView());
			((CheckBox) terms.findViewById(R.id.dialog_terms_of_service_cb_accept)).setChecked(true);
			// Next is enabled only after the box is checked, so the click has to come after
			// setChecked(true).
			terms.findViewById(R.id.dialog_terms_of_service_bt_next).performClick();

			AlertDialog location = ShadowAlertDialog.getLatestAlertDialog();
			// The location services prompt may not be shown at all, so it is answered only if it
			// is showing.
			if (location != null && location.isShowing()) {
				print("Location services", location.getWindow().getDecorView());
				location.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			}

			// Robolectric does not answer a permission request by itself. The test grants what the
			// splash asked for and delivers the result by hand.
			String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
			System.out.println("== Location permission asked: allowed");
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
			splash.onRequestPermissionsResult(PermissionHelper.LOCATION_PERMISSION_REQUEST_CODE, asked,
					new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

			// The update offer arrives after background work, so the main looper is run until a
			// new alert replaces the location one.
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != location);
			AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
			print("Database update", update.getWindow().getDecorView());
			update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

			MainActivity main = openMain(splash);
			print("Splash", splash.getWindow().getDecorView());
			print("Shop list", main.getWindow().getDecorView());
			// Expects a count of 12, where a returning user sees 11 in MainScreenTest; this shows
			// that the served database was installed.
			assertTrue(texts(main.getWindow().getDecorView()).contains("12 találat"));
			assertEquals("Új utca 1.", ShopSearcher.getInstance().getShop(14).address);
			assertEquals(server.getTimestamp(), ShopFilterStore.getDatabaseTimestamp());
		} finally {
			server.stop();
		}
	}

	private static void print(String screen, View view) {
		System.out.println("== " + screen);
		for (String text : texts(view)) {
			System.out.println("   " + text);
		}
	}
}
