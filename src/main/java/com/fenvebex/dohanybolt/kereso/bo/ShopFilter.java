/*
 * Immutable search criteria: a city, an address, a credit-card flag and an optional open-at day
 * and minute. The no-argument constructor turns every criterion off and dates the filter now, at
 * minute 0. isFilterEnabled is true when any of the three flags is on; city and address count only
 * through isCustomFilter.
 */
package com.fenvebex.dohanybolt.kereso.bo;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class ShopFilter {
	
	public final boolean isCustomFilter;
	public final City city;
	public final boolean isCreditCardAccepted;
	public final String address;
	public final boolean openAtEnabled;
	public final int openAtMinOfDay;
	private final GregorianCalendar openAtDay;
	
	public ShopFilter() {
		this(false, null, null, false, new GregorianCalendar(), 0, false);
	}

	public ShopFilter(boolean isCustomFilter, City city, String address, boolean openAtEnabled, GregorianCalendar openAtDay, int openAtMinOfDay, boolean isCreditCardAccepted) {
		super();
		this.isCustomFilter = isCustomFilter;
		this.city = city;
		this.address = address;
		this.openAtEnabled = openAtEnabled;
		this.openAtDay = openAtDay;
		this.openAtMinOfDay = openAtMinOfDay;
		this.isCreditCardAccepted = isCreditCardAccepted;
	}

	/**
	 * Days counted from Sunday, whatever the calendar's first day of week: a Sunday (Calendar
	 * value 1) gives 0, which isOpenAt reads as Sunday, a Wednesday (4) gives 3.
	 */
	public int getDayOfWeek() {
		return openAtDay.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
	}
	
	/**
	 * Returns the held calendar itself, so changing it also changes what getDayOfWeek reports.
	 */
	public GregorianCalendar getDay() {
		return openAtDay;
	}
	
	public boolean isFilterEnabled() {
		return isCustomFilter || openAtEnabled || isCreditCardAccepted;
	}
}
