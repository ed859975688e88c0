/*
 * Runs the app with large-landscape qualifiers and checks the two-pane layout. The map fragment
 * sits in map_frame_layout and the list in main_frame_layout, and both are visible. A row tap must
 * replace the list with a ShopDetailFragment in the same container, while the map stays visible
 * and centres on the shop at zoom 15.
 */
package com.fenvebex.dohanybolt.kereso.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.support.v4.app.FragmentManager;
import android.widget.ListView;

import com.fenvebex.dohanybolt.kereso.R;
import com.fenvebex.dohanybolt.kereso.bo.Shop;
import com.fenvebex.dohanybolt.kereso.ui.search.MapFragment;
import com.fenvebex.dohanybolt.kereso.ui.search.ShopDetailFragment;
import com.fenvebex.dohanybolt.kereso.ui.search.ShopListFragment;

import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * Large screens (job 15): landscape, with the list or the detail beside the map.
 */
public class LargeScreenTest extends AppTest {

	@Test
	@Config(qualifiers = "hu-rHU-large-land")
	public void listAndDetailSitBesideTheMap() {
		final MainActivity main = startApp();
		// The requested orientation and isLandscape are both checked, because the qualifiers alone
		// only set the resource configuration.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
		assertTrue(main.isLandscape);
		final FragmentManager fragments = main.getSupportFragmentManager();
		assertTrue(fragments.findFragmentById(R.id.map_frame_layout) == main.mapFragment);
		assertTrue(main.mapFragment.isVisible());
		ShopListFragment list = (ShopListFragment) fragments.findFragmentById(R.id.main_frame_layout);
		assertTrue(list.isVisible());

		// a tap on a row opens its detail in the list's place, the map centres the shop
		ListView rows = (ListView) list.getView().findViewById(R.id.shop_lv);
		// The item is read before the click, so its address and latitude can be compared with what
		// the detail page and the map show.
		Shop shop = (Shop) rows.getItemAtPosition(1);
		shadowOf(rows).performItemClick(1);
		waitFor(() -> fragments.findFragmentById(R.id.main_frame_layout) instanceof ShopDetailFragment);
		assertTrue(fragments.findFragmentById(R.id.main_frame_layout).isVisible());
		assertTrue(texts(main.getWindow().getDecorView()).contains(shop.address));
		MapFragment map = (MapFragment) fragments.findFragmentById(R.id.map_frame_layout);
		assertTrue(map.isVisible());
		// Only the latitude is compared, within 1e-9; the zoom must be exactly 15.
		assertEquals(shop.lat, map.getMap().getCameraPosition().target.latitude, 1e-9);
		assertEquals(15F, map.getMap().getCameraPosition().zoom, 0);
	}
}
