/*
 * Drives MainActivity's map page under Robolectric and checks two things: which shops get a
 * marker, and where the map's camera points and how far it is zoomed. It reads MapFragment's
 * private shopMarkers map by reflection, keyed by Shop. It then compares the map's CameraPosition
 * after marker clicks, info-window clicks, "show on map", Back and a city search. Page changes are
 * asynchronous, so each step waits for the target fragment to be visible before asserting. The
 * helpers openMap, assertCamera and markers are shared by all three tests.
 */
package com.fenvebex.dohanybolt.kereso.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;

import com.fenvebex.dohanybolt.kereso.MapDefaults;
import com.fenvebex.dohanybolt.kereso.R;
import com.fenvebex.dohanybolt.kereso.bo.City;
import com.fenvebex.dohanybolt.kereso.bo.Shop;
import com.fenvebex.dohanybolt.kereso.bo.ShopFilter;
import com.fenvebex.dohanybolt.kereso.data.LocationTracker;
import com.fenvebex.dohanybolt.kereso.data.ShopSearcher;
import com.fenvebex.dohanybolt.kereso.ui.search.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;
import java.util.GregorianCalendar;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The map page (job 10): markers of the ROOFTOP results and the camera by ZoomMode.
 */
public class MapTest extends AppTest {

	@Test
	public void mapShowsRooftopShopsAndLeadsToTheirDetail() throws Exception {
		final MainActivity main = startApp();
		openMap(main);
		// The field is read again after each navigation instead of reusing this local map, so
		// later checks see whatever the fragment holds at that moment.
		Map<Shop, Marker> markers = markers(main.mapFragment);
		// ids 1, 2, 4 (corrected to ROOFTOP), 5, 6, 8, 10, 11
		assertEquals(8, markers.size());
		// Every marked shop must be ROOFTOP, so shops with any other location type must get no
		// marker.
		for (Shop shop : markers.keySet()) {
			assertEquals("ROOFTOP", shop.locationType);
		}
		// no location: the default centre
		assertCamera(main, MapDefaults.DEFAULT_CENTER, 7.5F);

		final Shop shop = ShopSearcher.getInstance().getShop(5);
		Marker marker = markers.get(shop);
		// The listener is called directly rather than through a tap; it moves the camera to the
		// shop but keeps the 7.5 zoom.
		main.mapFragment.onMarkerClick(marker);
		assertCamera(main, shop.getLatLng(), 7.5F);
		assertTrue(marker.isInfoWindowShown());

		main.mapFragment.onInfoWindowClick(marker);
		assertFalse(marker.isInfoWindowShown());
		// Both checks are needed, since a fragment can be found by its tag before it is visible.
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("DETAIL") != null
				&& main.getSupportFragmentManager().findFragmentByTag("DETAIL").isVisible());
		assertTrue(texts(main.getWindow().getDecorView()).contains("Kárász utca 8."));

		// "show on map" goes back to the map, centres the shop and shows its info
		main.findViewById(R.id.detail_rl_show_on_map).performClick();
		waitFor(() -> markers(main.mapFragment).get(shop).isInfoWindowShown());
		assertTrue(main.mapFragment.isVisible());
		// Unlike a marker click, "show on map" also zooms in to 15.
		assertCamera(main, shop.getLatLng(), 15F);

		// Back from a detail: the map shows again where it was left
		Shop other = ShopSearcher.getInstance().getShop(10);
		main.mapFragment.onMarkerClick(markers(main.mapFragment).get(other));
		main.mapFragment.onInfoWindowClick(markers(main.mapFragment).get(other));
		waitFor(() -> !main.mapFragment.isVisible());
		// The expected zoom of 15 is carried over from the earlier "show on map", because the
		// marker click on the other shop moved the camera without changing its zoom.
		main.onBackPressed();
		waitFor(() -> main.mapFragment.isVisible());
		assertCamera(main, other.getLatLng(), 15F);
	}

	@Test
	public void showOnMapStopsWaitingOnceTheScreenCloses() {
		startApp();
		// A second activity is built with its own controller so the test can pause, stop and
		// destroy it while a show-on-map request is still pending.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		// The shop load must be over first, so the show-on-map request is what is left waiting
		// when the screen closes.
		waitFor(() -> main.shopLoadTask == null);
		main.onShowOnMap(5, false);
		main.finish();
		controller.pause().stop().destroy();
		// the app's later tasks still run
		AsyncTask<Void, Void, Void> later = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}
		}.execute();
		waitFor(() -> later.getStatus() == AsyncTask.Status.FINISHED);
	}

	@Test
	public void citySearchFitsTheMapToItsResults() throws Exception {
		final MainActivity main = startApp();
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(47.5);
		location.setLongitude(19.05);
		// The fix gets the current time rather than a zero timestamp.
		location.setTime(System.currentTimeMillis());
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).simulateLocation(location);
		// Both the tracker's fix and the initial shop load must be in place before the city search
		// starts.
		waitFor(() -> LocationTracker.getInstance().getLastLocation() != null && main.shopLoadTask == null);

		// a city search as the search button runs it
		ShopFilter filter = new ShopFilter(true, new City("Szeged", "Szeged", "", 0), "", false, new GregorianCalendar(), 0, false);
		// Same order as the search button: run the search, store the filter, then let the activity
		// redraw for it.
		ShopSearcher.getInstance().search(filter);
		ShopSearcher.saveFilter(filter);
		main.onFilterChanged(filter);
		waitFor(() -> main.shopLoadTask == null);

		openMap(main);
		Map<Shop, Marker> markers = markers(main.mapFragment);
		assertEquals(2, markers.size());
		LatLng a = ShopSearcher.getInstance().getShop(5).getLatLng();
		LatLng b = ShopSearcher.getInstance().getShop(6).getLatLng();
		final LatLng middle = new LatLng((a.latitude + b.latitude) / 2, (a.longitude + b.longitude) / 2);
		// the bounds are applied once the map is laid out; the stand-in centres them
		waitFor(() -> main.mapFragment.getMap().getCameraPosition().target.latitude == middle.latitude);
		assertEquals(middle.longitude, main.mapFragment.getMap().getCameraPosition().target.longitude, 1e-9);
	}

	private static void openMap(final MainActivity main) {
		shadowOf(main).clickMenuItem(R.id.menu_to_map);
		waitFor(() -> main.mapFragment.isVisible());
	}

	private static void assertCamera(MainActivity main, LatLng target, float zoom) {
		CameraPosition camera = main.mapFragment.getMap().getCameraPosition();
		assertEquals(target.latitude, camera.target.latitude, 1e-9);
		assertEquals(target.longitude, camera.target.longitude, 1e-9);
		// A delta of 0 means the zoom must match exactly.
		assertEquals(zoom, camera.zoom, 0);
	}

	@SuppressWarnings("unchecked")
	private static Map<Shop, Marker> markers(MapFragment map) {
		try {
			// The test depends on the private field name shopMarkers; renaming it makes every map
			// test fail through the AssertionError below.
			Field field = MapFragment.class.getDeclaredField("shopMarkers");
			field.setAccessible(true);
			return (Map<Shop, Marker>) field.get(map);
		} catch (ReflectiveOperationException e) {
			// Reflection failures are rethrown as AssertionError so they show up as test failures,
			// not as checked exceptions.
			throw new AssertionError(e);
		}
	}
}
