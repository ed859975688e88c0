/*
 * Immutable city record with display name, name, district and numeric zip; toString returns
 * displayName, so anything that prints a City shows that name.
 */
package com.fenvebex.dohanybolt.kereso.bo;

public class City {

	public final String displayName;
	public final String name;
	public final String district;
	public final int zip;
	
	public City(String displayName, String name, String district, int zip) {
		this.displayName = displayName;
		this.name = name;
		this.district = district;
		this.zip = zip;
	}
	
	@Override
	public String toString() {
		return displayName;
	}
	
}
