/*
 * Shop record holding coordinates, address fields, a credit-card flag and, for each weekday, two
 * opening intervals in minutes of the day, all as public mutable fields filled by whoever loads
 * the shop. isOpenAt tests a day and minute directly against those fields. getOpenTimes packs them
 * into seven OpenTime values, and getLatLng wraps the coordinates for the Maps API.
 */
package com.fenvebex.dohanybolt.kereso.bo;

import com.google.android.gms.maps.model.LatLng;

public final class Shop {

	public int id;
	public double lat;
	public double lng;
	public boolean isCreditCardAccepted;
	public String address;
	public String locationType;
	public String zip;
	public String city;
	public String district;
	
	public int openMonStart1;
	public int openMonEnd1;
	public int openMonStart2;
	public int openMonEnd2;
	
	public int openTueStart1;
	public int openTueEnd1;
	public int openTueStart2;
	public int openTueEnd2;
	
	public int openWedStart1;
	public int openWedEnd1;
	public int openWedStart2;
	public int openWedEnd2;
	
	public int openThuStart1;
	public int openThuEnd1;
	public int openThuStart2;
	public int openThuEnd2;
	
	public int openFriStart1;
	public int openFriEnd1;
	public int openFriStart2;
	public int openFriEnd2;
	
	public int openSatStart1;
	public int openSatEnd1;
	public int openSatStart2;
	public int openSatEnd2;
	
	public int openSunStart1;
	public int openSunEnd1;
	public int openSunStart2;
	public int openSunEnd2;
	
	/**
	 * Stays -1 until something assigns a distance.
	 */
	public float distance = -1;

	/**
	 * Both bounds of each interval are inclusive, and the shop counts as open when either interval
	 * contains the minute. For example, with Monday 480–720 and 840–1080, minute 720 gives true,
	 * 780 gives false and 840 gives true. An interval left at 0–0 matches only minute 0.
	 */
	public boolean isOpenAt(int dayOfWeek, int minOfDay) {
		
		if(dayOfWeek < 0 || dayOfWeek > 6)
			throw new IllegalArgumentException("The day of week must be 0-6 interval");
		
		// The range is inclusive at both ends, so both 0 and 1440 pass.
		if(minOfDay < 0 || minOfDay > 1440)
			throw new IllegalArgumentException("The min of day must be 0-1440 interval");
		
		boolean isOpen = false;
		// Case 0 reads the Sunday fields and 1..6 read Monday..Saturday.
		switch(dayOfWeek) {
		case 0:
			isOpen = (openSunStart1 <= minOfDay && openSunEnd1 >= minOfDay) || (openSunStart2 <= minOfDay && openSunEnd2 >= minOfDay);
			break;
		case 1: 
			isOpen = (openMonStart1 <= minOfDay && openMonEnd1 >= minOfDay) || (openMonStart2 <= minOfDay && openMonEnd2 >= minOfDay);
			break;
		case 2: 
			isOpen = (openTueStart1 <= minOfDay && openTueEnd1 >= minOfDay) || (openTueStart2 <= minOfDay && openTueEnd2 >= minOfDay);
			break;
		case 3: 
			isOpen = (openWedStart1 <= minOfDay && openWedEnd1 >= minOfDay) || (openWedStart2 <= minOfDay && openWedEnd2 >= minOfDay);
			break;
		case 4: 
			isOpen = (openThuStart1 <= minOfDay && openThuEnd1 >= minOfDay) || (openThuStart2 <= minOfDay && openThuEnd2 >= minOfDay);
			break;
		case 5: 
			isOpen = (openFriStart1 <= minOfDay && openFriEnd1 >= minOfDay) || (openFriStart2 <= minOfDay && openFriEnd2 >= minOfDay);
			break;
		case 6: 
			isOpen = (openSatStart1 <= minOfDay && openSatEnd1 >= minOfDay) || (openSatStart2 <= minOfDay && openSatEnd2 >= minOfDay);
			break;
		}
		return isOpen;
	}
	
	public LatLng getLatLng() {
		return new LatLng(lat, lng);
	}
	
	/**
	 * Index 0 is Monday and 6 is Sunday, unlike isOpenAt, where 0 means Sunday. Each call builds
	 * new OpenTime objects from the current field values.
	 */
	public OpenTime[] getOpenTimes() {
		OpenTime[] openTimes = new OpenTime[7];
		openTimes[0] = new OpenTime(openMonStart1, openMonEnd1, openMonStart2, openMonEnd2);
		openTimes[1] = new OpenTime(openTueStart1, openTueEnd1, openTueStart2, openTueEnd2);
		openTimes[2] = new OpenTime(openWedStart1, openWedEnd1, openWedStart2, openWedEnd2);
		openTimes[3] = new OpenTime(openThuStart1, openThuEnd1, openThuStart2, openThuEnd2);
		openTimes[4] = new OpenTime(openFriStart1, openFriEnd1, openFriStart2, openFriEnd2);
		openTimes[5] = new OpenTime(openSatStart1, openSatEnd1, openSatStart2, openSatEnd2);
		openTimes[6] = new OpenTime(openSunStart1, openSunEnd1, openSunStart2, openSunEnd2);
		return openTimes;
	}
}
