/*
 * Exercises the main screen of an app started as a returning user with the bundled 11-shop
 * database. The tests cover list order before and after location fixes, order in a larger copied
 * database, the detail page and its navigation, the menu state on each page, the exit
 * confirmation, a filter restored from preferences, the about dialog and the offline toast. The
 * helpers at the bottom feed GPS fixes through the shadow location manager and tap rows. They also
 * flatten rows, titles and menu states into lists that the assertions compare.
 */
package com.fenvebex.dohanybolt.kereso.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvebex.dohanybolt.kereso.R;
import com.fenvebex.dohanybolt.kereso.bo.Shop;
import com.fenvebex.dohanybolt.kereso.bo.ShopFilter;
import com.fenvebex.dohanybolt.kereso.data.ShopFilterStore;
import com.fenvebex.dohanybolt.kereso.data.ShopSearcher;
import com.fenvebex.dohanybolt.kereso.database.Preferences;
import com.fenvebex.dohanybolt.kereso.ui.dialog.AboutDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The main screen: the shop list and its location updates, the menu and navigation, the about
 * dialog and the offline warning.
 */
public class MainScreenTest extends AppTest {

	@Test
	public void listShowsShopsNearestFirstOnceALocationIsKnown() {
		MainActivity main = startApp();
		// No toast at start; with a network present the offline warning stays away.
		assertNull(ShadowToast.getTextOfLatestToast());
		assertTrue(texts(main.getWindow().getDecorView()).contains("11 találat"));
		// No location yet: the database's order with the ROOFTOP shops first, no distances.
		List<String> rows = rows(main);
		assertEquals(11, rows.size());
		assertEquals("Október 6. utca 12.|1051|Budapest|V. kerület|kártya", rows.get(0));
		assertEquals("Szabadság tér 3.|1054|Budapest|V. kerület", rows.get(1));
		assertEquals("Kárász utca 8.|6720|Szeged|kártya", rows.get(3));

		// A first fix in Abony, a worse (older) one in Ózd that is ignored, then a newer one in Szeged.
		long now = System.currentTimeMillis();
		fix(47.182, 20.0095, now);
		// The list is reordered asynchronously, so the test waits until the nearest Abony shop
		// reaches the top.
		waitFor(() -> rows(main).get(0).startsWith("Kossuth tér 1."));
		// Distances appear once a fix exists. 834 m stays in metres, and about 1.4 km is shown
		// with one decimal and the default locale's comma.
		assertEquals(Arrays.asList("Kossuth tér 1.|2740|Abony|834 m", "Szolnoki út 12.|2740|Abony|1,4 km|kártya"),
				rows(main).subList(0, 2));
		// This fix is three minutes older than the first one, so it must not move the list. The
		// test lets any load finish before checking that the top row is unchanged.
		fix(48.22, 20.292, now - 3 * 60 * 1000);
		waitFor(() -> main.shopLoadTask == null);
		assertTrue(rows(main).get(0).startsWith("Kossuth tér 1."));
		// This fix is three minutes newer. The top shop lies at the fix itself, so its distance
		// rounds to 0 m.
		fix(46.2525, 20.1482, now + 3 * 60 * 1000);
		waitFor(() -> rows(main).get(0).startsWith("Kárász utca 8."));
		assertEquals("Kárász utca 8.|6720|Szeged|0 m|kártya", rows(main).get(0));
		// The count is still the window's first visible text, so the header stays above the list.
		assertEquals("11 találat", texts(main.getWindow().getDecorView()).get(0));
	}

	@Test
	public void largeListKeepsRooftopShopsFirstEachNearestFirst() {
		MainActivity main = startApp();
		// a database of 55 shops: four more copies of the 11, each further north
		SQLiteDatabase db = SQLiteDatabase.openDatabase(main.getApplicationInfo().dataDir
				+ "/assets/databases/database.sqlite", null, SQLiteDatabase.OPEN_READWRITE);
		// Each round copies the first 11 rows into a temp table, shifts their Id by 100*i and both
		// latitude columns by 0.1*i, and appends the copies. It then drops the table so the next
		// round can recreate it; four rounds give 55 rows.
		for (int i = 1; i <= 4; i++) {
			db.execSQL("CREATE TEMP TABLE copy AS SELECT * FROM Trafik WHERE Id <= 11");
			db.execSQL("UPDATE copy SET Id = Id + ?, Lat = Lat + ?, Latitude = Latitude + ?",
					new Object[] { 100 * i, 0.1 * i, 0.1 * i });
			db.execSQL("INSERT INTO Trafik SELECT * FROM copy");
			db.execSQL("DROP TABLE copy");
		}
		db.close();
		ShopFilterStore.setDatabaseTimestamp(1);
		fix(47.182, 20.0095, System.currentTimeMillis());
		// Both conditions are needed, because a finished earlier load could still show 11 rows.
		waitFor(() -> main.shopLoadTask == null && rows(main).size() == 55);

		// the ROOFTOP shops first, each part nearest first; so too for shops open on a Monday at 10:00
		for (ShopFilter filter : Arrays.asList(new ShopFilter(),
				new ShopFilter(false, null, null, true, new GregorianCalendar(2024, 5, 17), 10 * 60, false))) {
			// Runs the same check on the results of a plain filter and of an open-at filter.
			ShopSearcher.getInstance().search(filter);
			List<Shop> shops = ShopSearcher.getInstance().getResults();
			for (int i = 1; i < shops.size(); i++) {
				boolean rooftopBefore = shops.get(i - 1).locationType.equals("ROOFTOP");
				boolean rooftop = shops.get(i).locationType.equals("ROOFTOP");
				assertTrue(rooftopBefore || !rooftop);
				// Neighbours are compared in pairs. A ROOFTOP shop at 2 km before a ROOFTOP one at
				// 1 km fails. A ROOFTOP shop at 2 km before a non-ROOFTOP one at 1 km passes,
				// because the groups differ.
				assertTrue(rooftopBefore != rooftop || shops.get(i - 1).distance <= shops.get(i).distance);
			}
		}
	}

	@Test
	public void detailShowsTheShopAndNavigatesOnlyToRooftopShops() {
		MainActivity main = startApp();
		tap(main, "Szabadság tér 3.");
		assertEquals("Részletek", title(main));
		// On a detail page opened from the list, the map and search items are visible and the list
		// and info items are hidden.
		assertMenu(main, true, false, true, false);
		// No card, two ranges a day from Monday to Saturday, Sunday closed.
		List<String> shown = new ArrayList<String>(Arrays.asList("Szabadság tér 3.", "1054", "Budapest",
				"V. kerület", "Térképen", "Útvonal", "Nyitvatartás"));
		for (String day : Arrays.asList("Hétfő", "Kedd", "Szerda", "Csütörtök", "Péntek", "Szombat")) {
			shown.addAll(Arrays.asList(day, "08:00 - 12:00", "14:00 - 18:00"));
		}
		// A closed day shows as start and end 0, formatted as "00:00 - 00:00".
		shown.addAll(Arrays.asList("Vasárnap", "00:00 - 00:00"));
		// The whole visible text of the content frame is compared in order, so any extra or
		// missing label fails.
		assertEquals(shown, texts(main.findViewById(R.id.main_frame_layout)));
		main.findViewById(R.id.detail_rl_navitage).performClick();
		Intent navigate = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, navigate.getAction());
		// The navigation target carries the shop's latitude and longitude from the database.
		assertEquals("http://maps.google.com/maps?&daddr=47.502,19.049", navigate.getDataString());

		main.onBackPressed();
		waitFor(() -> main.findViewById(R.id.shop_lv) != null);
		// a shop the searcher does not know (gone with an update): its page closes again
		main.onItemSelected(999, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(main.getSupportFragmentManager().findFragmentByTag("DETAIL"));
		tap(main, "Pozsonyi út 20.");
		// An APPROXIMATE location: no map, no navigation.
		assertEquals(Arrays.asList("Pozsonyi út 20.", "1137", "Budapest", "XIII. kerület", "Bankkártyás fizetés",
				"Pontos hely nem ismert", "Útvonal nem tervezhető", "Nyitvatartás", "Hétfő", "06:00 - 22:00"),
				texts(main.findViewById(R.id.main_frame_layout)).subList(0, 10));
		// performClick returns false when no click listener is set, so the map and route rows of
		// an APPROXIMATE shop must have none. The route row must also not be clickable.
		assertFalse(main.findViewById(R.id.detail_rl_show_on_map).performClick());
		assertFalse(main.findViewById(R.id.detail_rl_navitage).performClick());
		assertFalse(main.findViewById(R.id.detail_rl_navitage).isClickable());
		// None of those clicks started an activity.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void menuFollowsThePagesAndBackAsksBeforeExit() {
		MainActivity main = startApp();
		// On the list page, the map, search and info items are visible and the list item is
		// hidden.
		assertMenu(main, true, false, true, true);

		// After a tap every item is disabled for half a second.
		long tapped = System.currentTimeMillis();
		shadowOf(main).clickMenuItem(R.id.menu_to_map);
		// Read straight after the click, before the looper can run the re-enable.
		assertEquals(Arrays.asList(false, false, false, false), enabled(main));
		waitFor(() -> enabled(main).equals(Arrays.asList(true, true, true, true)));
		// The gap is measured on the wall clock from just before the click, so the lock has to
		// last at least 500 ms.
		assertTrue(System.currentTimeMillis() - tapped >= 500);
		assertTrue(main.mapFragment.isVisible());
		assertEquals("Térkép", title(main));
		// On the map page, the list item takes the place of the map item.
		assertMenu(main, false, true, true, true);

		shadowOf(main).clickMenuItem(android.R.id.home);
		waitFor(() -> main.findViewById(R.id.shop_lv) != null);
		assertEquals("Dohányboltok", title(main));
		assertMenu(main, true, false, true, true);

		shadowOf(main).clickMenuItem(R.id.menu_search);
		waitFor(() -> main.findViewById(R.id.search_button) != null);
		assertEquals("Keresés", title(main));
		// The search page hides its own item.
		assertMenu(main, true, true, false, true);

		main.onBackPressed();
		waitFor(() -> main.findViewById(R.id.shop_lv) != null);
		// A second back on the unfiltered list page asks for confirmation instead of finishing.
		main.onBackPressed();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Biztosan kilép az alkalmazásból?", shadowOf(exit).getMessage());
		assertFalse(main.isFinishing());
		// The positive button finishes the activity once the looper has run the click handling.
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void backClearsTheFilterRestoredAtStart() {
		// The filter an earlier run saved.
		Preferences.getInstance().putBoolean("SHOP_FILTER_IS_ENABLED", true);
		Preferences.getInstance().putBoolean("SHOP_FILTER_IS_CUSTOM_ENABLED", true);
		Preferences.getInstance().putString("SHOP_FILTER_CITY", "Szeged");
		// The preferences are written before startApp, so the searcher starts with the Szeged
		// filter. The bar shows the city and the count drops to 3.
		MainActivity main = startApp();
		assertEquals(Arrays.asList("Szűrés: Szeged", "3 találat"),
				texts(main.getWindow().getDecorView()).subList(0, 2));

		// Back with an active filter clears the filter and reloads instead of opening the exit
		// dialog; the null latest alert confirms that no dialog opened.
		main.onBackPressed();
		waitFor(() -> main.shopLoadTask == null);
		assertFalse(ShopSearcher.getInstance().isFilterActive());
		// The filter bar is GONE now, so the count is the first visible text again.
		assertEquals("11 találat", texts(main.getWindow().getDecorView()).get(0));
		assertEquals(11, rows(main).size());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void aboutDialogShowsTheVersionAndOpensTheLinkOnce() {
		MainActivity main = startApp();
		shadowOf(main).clickMenuItem(R.id.menu_info);
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about instanceof AboutDialog && about.isShowing());
		assertTrue(texts(about.getWindow().getDecorView()).contains("Verzió: 1.0"));

		View link = about.findViewById(R.id.about_dialog_link);
		// One tap starts the link intent, makes the link unclickable and closes the dialog. No
		// second intent may be queued.
		link.performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(main.getString(R.string.about_dialog_description5_link), intent.getDataString());
		assertFalse(link.isClickable());
		assertFalse(about.isShowing());
		assertNull(shadowOf(main).getNextStartedActivity());

		// The info item is disabled for a while after a menu tap, so the test waits before opening
		// the dialog again.
		waitFor(() -> main.infoItem.isEnabled());
		shadowOf(main).clickMenuItem(R.id.menu_info);
		Dialog again = ShadowDialog.getLatestDialog();
		// A new dialog instance must be shown each time.
		assertTrue(again != about && again.isShowing());
		// The close button dismisses the dialog without starting anything.
		again.findViewById(R.id.dialog_about_bt_close).performClick();
		assertFalse(again.isShowing());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void offlineStartWarnsOnceAndStillListsShops() {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app see no connection.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		MainActivity main = startApp();
		// Exactly one toast is expected: the warning appears once, and the list still loads from
		// the local database.
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(main.getString(R.string.no_internet_connection_message), ShadowToast.getTextOfLatestToast());
		assertEquals(11, rows(main).size());
	}

	/** A fix from the GPS provider, as the location manager hands it on. */
	private static void fix(double lat, double lng, long time) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		// The time set here is what the tests vary to make a fix older or newer than the previous
		// one.
		location.setAccuracy(20);
		location.setTime(time);
		// The location manager hands on a fix only 2 s after the previous one (the app's minTime).
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// The elapsed-realtime stamp is taken after the clock has moved on, so it carries the
		// current SystemClock time.
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		// Idles so the listener's callbacks have run before the caller checks anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the list row of the shop at the given street and waits for its detail. */
	private static void tap(MainActivity main, String street) {
		ListView list = (ListView) main.findViewById(R.id.shop_lv);
		// Adapter positions include the header views, so index position minus the header count in
		// rows(main) is the matching shop row.
		int position = list.getHeaderViewsCount();
		while (!rows(main).get(position - list.getHeaderViewsCount()).startsWith(street)) {
			position++;
		}
		// The row view is built fresh by getView and passed to performItemClick, with the position
		// used as the id as well.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		// Waits for a view that only the detail page has.
		waitFor(() -> main.findViewById(R.id.detail_ll_open_list) != null);
	}

	/** Each row of the list as its shown texts joined by "|", with "kártya" when its card icon shows. */
	private static List<String> rows(MainActivity main) {
		ListView list = (ListView) main.findViewById(R.id.shop_lv);
		List<String> rows = new ArrayList<String>();
		// Starts after the header views, so only shop rows are read. Each row is built fresh from
		// the adapter, so its visibility reflects binding, not scrolling.
		for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			List<String> texts = texts(row);
			// The card icon has no text, so its visibility is added as a marker text.
			if (row.findViewById(R.id.shop_list_item_creditcard_payment).getVisibility() == View.VISIBLE) {
				texts.add("kártya");
			}
			rows.add(String.join("|", texts));
		}
		return rows;
	}

	private static String title(MainActivity main) {
		// The title is read from the custom view set on the action bar.
		return ((TextView) main.getSupportActionBar().getCustomView()).getText().toString();
	}

	private static List<Boolean> enabled(MainActivity main) {
		return Arrays.asList(main.toMapItem.isEnabled(), main.toListItem.isEnabled(),
				main.searchItem.isEnabled(), main.infoItem.isEnabled());
	}

	private static void assertMenu(MainActivity main, boolean map, boolean list, boolean search, boolean info) {
		// The order is map, list, search, info, the same as the boolean arguments and as
		// enabled().
		assertEquals(Arrays.asList(map, list, search, info), Arrays.asList(main.toMapItem.isVisible(),
				main.toListItem.isVisible(), main.searchItem.isVisible(), main.infoItem.isVisible()));
	}
}
