/*
 * Fixed map coordinate that map code can use as its default center.
 */
package com.fenvebex.dohanybolt.kereso;

import com.google.android.gms.maps.model.LatLng;

public final class MapDefaults
{
	public static final LatLng DEFAULT_CENTER = new LatLng(47.152246, 19.368896);
}
