/*
 * Singleton wrapper over the private "Shop" SharedPreferences file, giving typed getters and
 * setters. Each put opens an editor and commits right away. Dates are stored as epoch milliseconds
 * under a long key.
 */
package com.fenvebex.dohanybolt.kereso.database;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.fenvebex.dohanybolt.kereso.ShopApplication;

import java.util.GregorianCalendar;

public class Preferences {

	private static Preferences	instance	= null;
	/**
	 * Static but assigned only in the constructor, so it is usable only after getInstance has run
	 * once.
	 */
	private static SharedPreferences	preferences	= null;

	private Preferences() {
		preferences = ShopApplication.appContext.getSharedPreferences("Shop", Activity.MODE_PRIVATE);
	}

	/**
	 * Lazily created without synchronization; it relies on the application context already being
	 * set.
	 */
	public static Preferences getInstance() {
		if (instance == null) {
			instance = new Preferences();
		}
		return instance;
	}

	public void putString(String key, String value) {
		Editor editor = preferences.edit();
		editor.putString(key, value);
		// commit writes synchronously and returns once the change is saved, so a later get sees
		// the value.
		editor.commit();
	}

	public void putLong(String key, long value) {
		Editor editor = preferences.edit();
		editor.putLong(key, value);
		editor.commit();
	}

	public void putInt(String key, int value) {
		Editor editor = preferences.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	public void putBoolean(String key, boolean value) {
		Editor editor = preferences.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	public void putDate(String key, GregorianCalendar cal) {
		putLong(key, cal.getTimeInMillis());
	}

	/**
	 * Returns a new calendar built from the stored millis, or from defaultCal's own millis when
	 * the key is absent. If the key holds a non-long value, the ClassCastException is swallowed
	 * and the defaultCal object itself is returned.
	 */
	public GregorianCalendar getDate(String key, GregorianCalendar defaultCal) {
		GregorianCalendar result = defaultCal;
		try {
			long defaultMillis = defaultCal.getTimeInMillis();
			long storedMillis = getLong(key, defaultMillis);

			GregorianCalendar storedCal = new GregorianCalendar();
			storedCal.setTimeInMillis(storedMillis);
			result = storedCal;
		} catch (ClassCastException err) {
		}
		return result;
	}

	public String getString(String key, String defValue) {
		return preferences.getString(key, defValue);
	}

	public long getLong(String key, long defValue) {
		return preferences.getLong(key, defValue);
	}

	public int getInt(String key, int defValue) {
		return preferences.getInt(key, defValue);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return preferences.getBoolean(key, defValue);
	}
}
