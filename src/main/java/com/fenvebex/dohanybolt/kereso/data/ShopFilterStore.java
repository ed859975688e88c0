/*
 * Persists app settings through the shared Preferences instance: the database timestamp,
 * terms-of-service acceptance, the current shop filter and a separate record of the last search.
 * readShopFilter and saveShopFilter work as a pair over the SHOP_FILTER_* keys, and saveLastSearch
 * and getLastSearch as a pair over the LAST_SEARCH_* keys. Every read supplies a default, so a
 * first run yields a filter with empty text fields and all options off. ShopSearcher reads the
 * timestamp to decide when to reload its cached lists and calls saveShopFilter on every search.
 */
package com.fenvebex.dohanybolt.kereso.data;

import com.fenvebex.dohanybolt.kereso.bo.City;
import com.fenvebex.dohanybolt.kereso.bo.ShopFilter;
import com.fenvebex.dohanybolt.kereso.database.Preferences;

import java.util.Calendar;
import java.util.GregorianCalendar;

public final class ShopFilterStore {

	public static void setDatabaseTimestamp(long timestamp) {
		Preferences.getInstance().putLong("DATABASE_TIMESTAMP", //$NON-NLS-1$
				timestamp);
	}

	public static long getDatabaseTimestamp() {
		// The default of 0 equals ShopSearcher's starting lastUpdate, so with nothing recorded its
		// lists are loaded only once.
		return Preferences.getInstance().getLong("DATABASE_TIMESTAMP", 0L); //$NON-NLS-1$
	}

	public static boolean isTosAccepted() {
		return Preferences.getInstance().getBoolean("TOS_KEY", false); //$NON-NLS-1$
	}

	public static void setTosAccepted(boolean tosAccepted) {
		Preferences.getInstance().putBoolean("TOS_KEY", tosAccepted); //$NON-NLS-1$
	}
	
	public static ShopFilter getShopFilter() {
		return readShopFilter(true);
	}
	
	/**
	 * if shop filter is not enabled returns a default shop filter
	 */
	static ShopFilter getActiveShopFilter() {
		return readShopFilter(false);
	}

	/**
	 * With forceLoad true the stored fields are read even when the filter was saved as disabled;
	 * with false a disabled filter gives a plain default ShopFilter. getShopFilter forces,
	 * getActiveShopFilter does not.
	 */
	public static ShopFilter readShopFilter(boolean forceLoad) {
		ShopFilter filter;
		if (Preferences.getInstance().getBoolean(
				"SHOP_FILTER_IS_ENABLED", false) || forceLoad) { //$NON-NLS-1$
			boolean isCustomFilter = Preferences.getInstance().getBoolean(
					"SHOP_FILTER_IS_CUSTOM_ENABLED" , false); //$NON-NLS-1$
			String city = Preferences.getInstance().getString(
					"SHOP_FILTER_CITY" , ""); //$NON-NLS-1$ //$NON-NLS-2$
			String district = Preferences.getInstance().getString(
					"SHOP_FILTER_DISTRICT", ""); //$NON-NLS-1$ //$NON-NLS-2$
			String address = Preferences.getInstance().getString(
					"SHOP_FILTER_ADDRESS", ""); //$NON-NLS-1$ //$NON-NLS-2$

			boolean openAtEnabled = Preferences.getInstance().getBoolean(
					"SHOP_FILTER_OPEN_AT_ENABLED", false); //$NON-NLS-1$

			GregorianCalendar now = new GregorianCalendar();
			// The default day is today at midnight: building it from year, month and day drops the
			// current time of day.
			GregorianCalendar openAtDay = Preferences.getInstance().getDate(
					"SHOP_FILTER_OPEN_AT_DAY", new GregorianCalendar( //$NON-NLS-1$
							now.get(Calendar.YEAR), now.get(Calendar.MONTH),
							now.get(Calendar.DAY_OF_MONTH)));
			// Time is kept as minutes since midnight; the default 12 * 60 = 720 is noon.
			int openAtTime = Preferences.getInstance().getInt(
					"SHOP_FILTER_OPEN_AT_TIME", (12 * 60)); //$NON-NLS-1$
			boolean isCreditCardAccepted = Preferences.getInstance()
					.getBoolean("SHOP_FILTER_CARD_PAYMENT", false); //$NON-NLS-1$

			filter = new ShopFilter(isCustomFilter, new City("", city, //$NON-NLS-1$
					district, 0), address, openAtEnabled, openAtDay, openAtTime,
					isCreditCardAccepted);
		} else {
			filter = new ShopFilter();
		}
		return filter;
	}

	static void saveShopFilter(ShopFilter filter) {
		// The enabled flag comes from isFilterEnabled, not a stored field, and readShopFilter
		// checks it to decide whether to load the rest.
		Preferences.getInstance().putBoolean(
				"SHOP_FILTER_IS_ENABLED", filter.isFilterEnabled()); //$NON-NLS-1$

		Preferences.getInstance().putBoolean(
				"SHOP_FILTER_IS_CUSTOM_ENABLED", //$NON-NLS-1$
				filter.isCustomFilter);

		// A null city or address is written as empty strings, which read back the same as keys
		// never saved.
		if (filter.city != null) {
			Preferences.getInstance().putString(
					"SHOP_FILTER_CITY", filter.city.name); //$NON-NLS-1$
			Preferences.getInstance().putString(
					"SHOP_FILTER_DISTRICT", //$NON-NLS-1$
					filter.city.district);
		} else {
			Preferences.getInstance().putString(
					"SHOP_FILTER_CITY",  ""); //$NON-NLS-1$ //$NON-NLS-2$
			Preferences.getInstance()
					.putString(
							"SHOP_FILTER_DISTRICT", ""); //$NON-NLS-1$ //$NON-NLS-2$
		}
		Preferences.getInstance().putString(
				"SHOP_FILTER_ADDRESS", //$NON-NLS-1$
				filter.address == null ? "" : filter.address); //$NON-NLS-1$

		Preferences.getInstance().putBoolean(
				"SHOP_FILTER_OPEN_AT_ENABLED", filter.openAtEnabled); //$NON-NLS-1$
		Preferences.getInstance().putDate(
				"SHOP_FILTER_OPEN_AT_DAY", filter.getDay()); //$NON-NLS-1$
		Preferences.getInstance().putInt(
				"SHOP_FILTER_OPEN_AT_TIME", filter.openAtMinOfDay); //$NON-NLS-1$
		Preferences.getInstance().putBoolean(
				"SHOP_FILTER_CARD_PAYMENT", filter.isCreditCardAccepted); //$NON-NLS-1$

	}

	static void saveLastSearch(ShopFilter filter) {
		Preferences.getInstance().putBoolean(
				"LAST_SEARCH_IS_CUSTOM", filter.isCustomFilter); //$NON-NLS-1$

		Preferences.getInstance().putBoolean(
				"LAST_SEARCH_OPEN_AT_ENABLED", filter.openAtEnabled); //$NON-NLS-1$
		// Unlike saveShopFilter, a null city leaves the earlier city, district and address in
		// place, and the address is written only when a city exists.
		if (null != filter.city) {
			Preferences.getInstance().putString(
					"LAST_SEARCH_CITY", //$NON-NLS-1$
					filter.city.name);
			Preferences.getInstance().putString(
					"LAST_SEARCH_DISTRICT", //$NON-NLS-1$
					filter.city.district);
		}
		if (null != filter.city) {
			Preferences.getInstance().putString(
					"LAST_SEARCH_ADDRESS", //$NON-NLS-1$
					filter.address);
		}
		Preferences.getInstance().putDate(
				"LAST_SEARCH_OPEN_AT_DAY", filter.getDay()); //$NON-NLS-1$
		Preferences.getInstance().putInt(
				"LAST_SEARCH_OPEN_AT_TIME", filter.openAtMinOfDay); //$NON-NLS-1$
		Preferences.getInstance().putBoolean(
				"LAST_SEARCH_CARD_PAYMENT", filter.isCreditCardAccepted); //$NON-NLS-1$

	}

	static ShopFilter getLastSearch() {

		boolean isCustomFilter = Preferences.getInstance()
				.getBoolean("LAST_SEARCH_IS_CUSTOM", false); //$NON-NLS-1$

		boolean openAtEnabled = Preferences
				.getInstance().getBoolean(
						"LAST_SEARCH_OPEN_AT_ENABLED", false); //$NON-NLS-1$
		String city = Preferences.getInstance().getString(
				"LAST_SEARCH_CITY", ""); //$NON-NLS-1$ //$NON-NLS-2$
		String district = Preferences.getInstance().getString(
				"LAST_SEARCH_DISTRICT", ""); //$NON-NLS-1$ //$NON-NLS-2$
		String address = Preferences.getInstance().getString(
				"LAST_SEARCH_ADDRESS", ""); //$NON-NLS-1$ //$NON-NLS-2$

		// Here the default day is the current moment with its time of day, not midnight as in
		// readShopFilter.
		GregorianCalendar openAtDay = Preferences.getInstance().getDate(
				"LAST_SEARCH_OPEN_AT_DAY", new GregorianCalendar()); //$NON-NLS-1$
		int openAtTime = Preferences.getInstance().getInt(
				"LAST_SEARCH_OPEN_AT_TIME", (12 * 60)); //$NON-NLS-1$
		boolean isCreditCardAccepted = Preferences.getInstance().getBoolean(
				"LAST_SEARCH_CARD_PAYMENT", false); //$NON-NLS-1$

		return new ShopFilter(isCustomFilter, new City(city, city,
				district, 0), address, openAtEnabled, openAtDay, openAtTime,
				isCreditCardAccepted);

	}
}
