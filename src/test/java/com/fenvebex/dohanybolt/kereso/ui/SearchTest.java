/*
 * Exercises the search form in MainActivity: the city picker dialog with its letter headers and
 * section index, the picker list laid out at extreme heights, the open-at date and time pickers,
 * and the filter kept across a fresh process. The helpers open the SEARCH fragment from the menu,
 * open the CityPickerDialog from the city field, and press search. After search they wait until
 * shopLoadTask is null and the LIST fragment is visible. Results are read as the texts of the
 * whole decor view, so the assertions depend on the app's Hungarian strings.
 */
package com.fenvebex.dohanybolt.kereso.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvebex.dohanybolt.kereso.R;
import com.fenvebex.dohanybolt.kereso.bo.City;
import com.fenvebex.dohanybolt.kereso.bo.ShopFilter;
import com.fenvebex.dohanybolt.kereso.data.ShopSearcher;
import com.fenvebex.dohanybolt.kereso.database.Preferences;
import com.fenvebex.dohanybolt.kereso.ui.dialog.CityPickerDialog;
import com.zalvivan.corelibrary.ResourceIds;
import com.zalvivan.corelibrary.view.SectionIndexOverlay;
import com.zalvivan.corelibrary.view.StickyGroupHeaderIndexableListView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The search page (job 8), its city picker (job 9) and the filter kept across starts (job 16).
 */
public class SearchTest extends AppTest {

	@Test
	public void cityPickerShowsIndexedCitiesAndPicksOne() throws Exception {
		View form = openSearch(startApp());
		((CheckBox) form.findViewById(R.id.search_location_detection_chb)).setChecked(true);
		ListView list = openPicker(form);
		// each city under the header of its letter, Ózd under O
		List<String> cities = Arrays.asList("Abony", "Budapest", "Ózd", "Szeged");
		// The picker holds one row per city.
		assertEquals(cities.size(), list.getCount());
		String[] letters = {"A", "B", "O", "S"};
		for (int i = 0; i < cities.size(); i++) {
			// A null convertView makes the adapter build a fresh row for each position.
			View row = list.getAdapter().getView(i, null, list);
			// Each city here starts its own letter, so every row shows its header letter followed
			// by the name.
			assertEquals(Arrays.asList(letters[i], cities.get(i)), texts(row));
			assertEquals(Arrays.asList(letters[i]), texts(row.findViewById(ResourceIds.boadapter_list_item_header)));
		}

		// The index is the list's private indexScroller field, read by reflection.
		Field overlay = StickyGroupHeaderIndexableListView.class.getDeclaredField("indexScroller");
		overlay.setAccessible(true);
		SectionIndexOverlay index = (SectionIndexOverlay) overlay.get(list);
		// sections: "#", then A (1) to Z (26); an empty letter falls back to the one before it
		assertEquals(0, index.getPositionForSection(1));
		assertEquals(1, index.getPositionForSection(3));
		assertEquals(2, index.getPositionForSection(15));
		assertEquals(3, index.getPositionForSection(26));
		// an item with an empty text matches no letter
		index.setAdapter(new ArrayAdapter<String>(list.getContext(), 0, Arrays.asList("", "Abony")));
		assertEquals(1, index.getPositionForSection(1));
		// The picker's own adapter is put back so the clicks below act on the real city list.
		index.setAdapter(list.getAdapter());
		// a touch on a row goes on to the row's own widgets
		assertFalse(list.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));

		// Position 2 is Ózd; picking it closes the dialog and writes the name into the city field.
		shadowOf(list).performItemClick(2);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Ózd", text(form, R.id.search_city_et));
		// the picker opens on the chosen city: the first key press selects it
		list = openPicker(form);
		// On reopening, the first key press lands on the stored city rather than on the first row.
		list.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
		assertEquals("Ózd", list.getSelectedItem().toString());
	}

	@Test
	public void cityListLaysOutScreensWithoutTheNextRowOrWithoutRows() {
		ListView list = openPicker(openSearch(startApp()));
		int width = 480;
		// one row high: the next city, which starts a section, is not on screen
		layout(list, width, 10);
		assertEquals(1, list.getChildCount());
		// a header view taller than the list: no city row is on screen
		TextView header = new TextView(list.getContext());
		header.setHeight(100);
		list.addHeaderView(header);
		// Scrolling back to the top puts the new header first.
		list.setSelection(0);
		layout(list, width, 10);
		// The 100 px header fills the 10 px list on its own, so it is the only thing laid out.
		assertEquals(header, list.getChildAt(0));
	}

	private static void layout(ListView list, int width, int height) {
		// EXACTLY specs force the given size whatever the rows would want.
		list.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		list.layout(0, 0, width, height);
	}

	@Test
	public void openAtSearchReadsTheDayWhereWeeksStartOnSunday() {
		startApp();
		// Sunday, 16 June 2024 at 10:00 on a calendar whose week starts on Sunday
		GregorianCalendar sunday = new GregorianCalendar(Locale.US);
		sunday.clear();
		sunday.set(2024, 5, 16);
		// The open-at time is in minutes after midnight: 10 * 60 = 600 is 10:00.
		ShopSearcher.getInstance().search(new ShopFilter(false, null, null, true, sunday, 10 * 60, false));
		assertEquals(4, ShopSearcher.getInstance().getResults().size());
		// a day never stored reads as the one asked for
		assertEquals(sunday.getTimeInMillis(), Preferences.getInstance().getDate("NEVER_STORED", sunday).getTimeInMillis());
	}

	@Test
	public void searchReplacesTheListAndIsRestored() throws Exception {
		MainActivity main = startApp();
		View form = openSearch(main);
		((CheckBox) form.findViewById(R.id.search_location_detection_chb)).setChecked(true);
		// Position 3 of the picker is Szeged.
		shadowOf(openPicker(form)).performItemClick(3);
		((TextView) form.findViewById(R.id.search_address_et)).setText(" lajos ");
		search(main, form);
		List<String> shown = texts(main.getWindow().getDecorView());
		assertTrue(shown.contains("Szűrés: Szeged, lajos"));
		assertTrue(shown.contains("2 találat"));
		assertFalse(shown.contains("Kárász utca 8."));
		// This checks the order of the two results, not only that both are present.
		assertTrue(shown.indexOf("Kossuth Lajos sugárút 70.") < shown.indexOf("Tisza Lajos körút 50."));

		// the form shows the last search; an open-at search without a city
		form = openSearch(main);
		assertTrue(((CheckBox) form.findViewById(R.id.search_location_detection_chb)).isChecked());
		assertEquals("Szeged", text(form, R.id.search_city_et));
		assertEquals("lajos", text(form, R.id.search_address_et));
		((CheckBox) form.findViewById(R.id.search_location_detection_chb)).setChecked(false);
		((CheckBox) form.findViewById(R.id.search_open_at_chb)).setChecked(true);
		form.findViewById(R.id.search_open_at_et_date).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Month 5 is zero-based, as in the direct search test.
		date.updateDate(2024, 5, 16); // a Sunday
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
		form.findViewById(R.id.search_open_at_et_time).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(10, 0);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
		// The pickers' choices are written back to the fields in the app's long Hungarian date
		// format and as HH:mm.
		assertEquals("2024. június 16.", text(form, R.id.search_open_at_et_date));
		assertEquals("10:00", text(form, R.id.search_open_at_et_time));
		search(main, form);
		shown = texts(main.getWindow().getDecorView());
		assertTrue(shown.contains("Szűrés: nyitva: 2024. június 16. 10:00"));
		// Four results, the same count as the direct open-at search on a US calendar.
		assertTrue(shown.contains("4 találat"));
		for (String open : Arrays.asList("Pozsonyi út 20.", "Kárász utca 8.", "Kossuth Lajos sugárút 70.", "Szolnoki út 12.")) {
			assertTrue(open, shown.contains(open));
		}
	}

	@Test
	public void filterAndLastSearchSurviveARestart() throws Exception {
		startApp();
		// a search as the search button runs it: Ózd, open on a Saturday at 07:00
		ShopFilter filter = new ShopFilter(true, new City("Ózd", "Ózd", "", 0), "", true,
				new GregorianCalendar(2024, 5, 15), 7 * 60, false);
		ShopSearcher.getInstance().search(filter);
		ShopSearcher.saveFilter(filter);

		// The restarted app must rebuild both the list and the form from what saveFilter stored.
		newProcess();
		MainActivity main = startApp();
		List<String> shown = texts(main.getWindow().getDecorView());
		assertTrue(shown.contains("Szűrés: Ózd, nyitva: 2024. június 15. 07:00"));
		assertTrue(shown.contains("1 találat"));
		assertTrue(shown.contains("Bolyki főút 5."));

		View form = openSearch(main);
		assertTrue(((CheckBox) form.findViewById(R.id.search_location_detection_chb)).isChecked());
		assertEquals("Ózd", text(form, R.id.search_city_et));
		assertTrue(((CheckBox) form.findViewById(R.id.search_open_at_chb)).isChecked());
		assertEquals("2024. június 15.", text(form, R.id.search_open_at_et_date));
		assertEquals("07:00", text(form, R.id.search_open_at_et_time));
	}

	/** Opens the search page from the menu and returns its form. */
	private static View openSearch(final MainActivity main) {
		shadowOf(main).clickMenuItem(R.id.menu_search);
		waitFor(() -> shown(main, "SEARCH"));
		// This is the view of the SEARCH fragment found by its tag, not of the activity.
		return main.getSupportFragmentManager().findFragmentByTag("SEARCH").getView();
	}

	/** Taps the city field and returns the picker's list. */
	private static ListView openPicker(View form) {
		form.findViewById(R.id.search_city_et).performClick();
		// The cast fails unless the city field's click has just shown the picker.
		CityPickerDialog picker = (CityPickerDialog) ShadowDialog.getLatestDialog();
		waitFor(() -> true);
		return (ListView) picker.findViewById(R.id.dialog_city_listView);
	}

	/** Taps the search button and waits for the list that replaces the page. */
	private static void search(final MainActivity main, View form) {
		form.findViewById(R.id.search_button).performClick();
		// Waiting for the LIST page alone is not enough; the load task must be done too, or the
		// result texts may not be there yet.
		waitFor(() -> main.shopLoadTask == null && shown(main, "LIST"));
	}

	private static boolean shown(MainActivity main, String tag) {
		Fragment page = main.getSupportFragmentManager().findFragmentByTag(tag);
		// Before the page is first added, no fragment carries the tag, hence the null check.
		return page != null && page.isVisible();
	}

	private static String text(View form, int id) {
		return ((TextView) form.findViewById(id)).getText().toString();
	}
}
