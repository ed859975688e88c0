/*
 * Base class for the UI tests. Before each test it clears the app's singletons and the database
 * manager's open count and handle through reflection. It also gives subclasses helpers that pump
 * the main looper until a condition holds, start the app as a returning user, open the main screen
 * behind the splash and read the visible texts of a view tree.
 */
package com.fenvebex.dohanybolt.kereso.ui;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvebex.dohanybolt.kereso.data.DatabaseUpdater;
import com.fenvebex.dohanybolt.kereso.data.LocationTracker;
import com.fenvebex.dohanybolt.kereso.data.ShopFilterStore;
import com.fenvebex.dohanybolt.kereso.data.ShopSearcher;
import com.fenvebex.dohanybolt.kereso.database.DatabaseManager;
import com.fenvebex.dohanybolt.kereso.database.Preferences;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app as Robolectric hosts it: each test gets a fresh application, so the app's
 * singletons are dropped first, as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/**
	 * Without this reset, a searcher or an open database from the previous test would outlive
	 * Robolectric's fresh application. openCount is set to 0 together with database, so that both
	 * agree nothing is open.
	 */
	@Before
	public void newProcess() throws Exception {
		set(ShopSearcher.class, "instance", null);
		set(Preferences.class, "instance", null);
		set(LocationTracker.class, "instance", null);
		set(DatabaseUpdater.class, "instance", null);
		set(DatabaseManager.class, "openCount", 0);
		set(DatabaseManager.class, "database", null);
	}

	static void set(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		// setAccessible lets the helper write the field whatever its access modifier. The null
		// target restricts it to static fields.
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Runs the main looper until the app's threads and tasks bring the condition about. */
	static void waitFor(BooleanSupplier condition) {
		// A 30 s wall-clock limit turns a condition that never holds into a failure instead of a
		// hang.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// Each round runs the main looper's pending messages, then sleeps 20 ms so background
			// threads can post their results.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// One more idle after success runs the callbacks posted together with the state change the
		// condition saw.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A returning user's start: terms accepted, location allowed, no update server. */
	static MainActivity startApp() {
		// Accepting the terms and granting the permissions up front keeps the splash from showing
		// the dialogs that AppStartTest answers.
		ShopFilterStore.setTosAccepted(true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		return openMain(Robolectric.buildActivity(SplashActivity.class).setup().get());
	}

	/** Waits for the splash to open the main screen, starts it and waits for its shop load. */
	static MainActivity openMain(final SplashActivity splash) {
		waitFor(splash::isFinishing);
		Intent intent = shadowOf(splash).getNextStartedActivity();
		final MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		waitFor(() -> main.shopLoadTask == null);
		return main;
	}

	/** The texts of the shown text views (buttons and fields too), in layout order. */
	static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// Hidden and GONE subtrees are skipped entirely, so the texts of a GONE filter bar never
		// appear.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
