/*
 * Builds two views from the state of the ShopSearcher singleton: a filter bar and a count header.
 * The filter bar is inflated against main_header_layout but not attached to it. The count header
 * is inflated with no parent. The caller places both through getView and getHeaderView. refresh
 * rewrites both views from the searcher and has to be called again whenever the filter or the
 * results change; the constructor calls it once, so both views start filled.
 */
package com.fenvebex.dohanybolt.kereso.ui.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvebex.dohanybolt.kereso.R;
import com.fenvebex.dohanybolt.kereso.bo.City;
import com.fenvebex.dohanybolt.kereso.bo.ShopFilter;
import com.fenvebex.dohanybolt.kereso.data.ShopSearcher;
import com.fenvebex.dohanybolt.kereso.ui.MainActivity;
import com.fenvebex.dohanybolt.kereso.ui.search.ScreenType;

import java.util.Locale;

/**
 * Holds the filter bar above the content, which summarizes the active filter and is hidden
 * while none is active, and the list's header row, which shows how many shops were found.
 */
public class HeaderController {

	private final MainActivity activity;

	/**
	 * Bar added to main_header_layout
	 */
	private final View filterBar;

	private final TextView filterText;

	/**
	 * Header row of the shop list
	 */
	private final View headerView;

	private final TextView countText;

	/**
	 * Screen the header currently serves
	 */
	private ScreenType screenType;

	/**
	 * @param activity the main activity, its content view already set
	 * @param isLandscape the header looks the same in both orientations
	 */
	public HeaderController(MainActivity activity, boolean isLandscape) {
		this.activity = activity;
		LayoutInflater inflater = LayoutInflater.from(activity);
		// With attachToRoot false, the parent only supplies layout params, so the caller must add
		// filterBar to a layout itself.
		filterBar = inflater.inflate(R.layout.header_filter_bar,
				(ViewGroup)activity.findViewById(R.id.main_header_layout), false);
		filterText = (TextView)filterBar.findViewById(R.id.header_filter_tv);
		headerView = inflater.inflate(R.layout.header_list_count, null);
		countText = (TextView)headerView.findViewById(R.id.header_count_tv);
		refresh();
	}

	public View getView() {
		return filterBar;
	}

	public View getHeaderView() {
		return headerView;
	}

	public void setScreenType(ScreenType screenType) {
		this.screenType = screenType;
	}

	/**
	 * Re-reads the filter and the results of ShopSearcher into the filter bar and the list header
	 */
	public void refresh() {
		ShopSearcher searcher = ShopSearcher.getInstance();
		// With no active filter the bar is GONE and takes no space. Its old text is left in place.
		if (searcher.isFilterActive()) {
			filterText.setText(activity.getString(R.string.header_filter_summary,
					describeFilter(searcher.getFilter())));
			filterBar.setVisibility(View.VISIBLE);
		} else {
			filterBar.setVisibility(View.GONE);
		}
		// The count is the size of the current result list and is passed as the resource's format
		// argument. It is updated whether or not a filter is active.
		countText.setText(activity.getString(R.string.header_list_count,
				searcher.getResults().size()));
	}

	/**
	 * One line of the filter's parts: city, address, open at day and time, card payment
	 */
	private String describeFilter(ShopFilter filter) {
		StringBuilder text = new StringBuilder();
		// The address is shown only together with a city, and only for a custom filter. An address
		// with a null city is left out.
		if (filter.isCustomFilter && filter.city != null) {
			append(text, cityName(filter.city));
			if (filter.address != null && filter.address.length() > 0) {
				append(text, filter.address);
			}
		}
		if (filter.openAtEnabled) {
			// The day uses the device's long date format. The time is split like
			// TimeRangeFormatter does it, so 630 minutes gives "10:30".
			String day = android.text.format.DateFormat.getLongDateFormat(activity)
					.format(filter.getDay().getTime());
			String time = String.format(Locale.getDefault(), "%02d:%02d",
					filter.openAtMinOfDay / 60, filter.openAtMinOfDay % 60);
			append(text, activity.getString(R.string.header_filter_open_at, day, time));
		}
		if (filter.isCreditCardAccepted) {
			append(text, activity.getString(R.string.header_filter_card));
		}
		return text.toString();
	}

	/**
	 * A filter read back from the preferences has an empty display name, then the name and
	 * district are shown.
	 */
	private String cityName(City city) {
		// With an empty displayName, a name "X" and a district "Y" give "X Y". With no district
		// either, the result falls back to the name alone.
		if (city.displayName != null && city.displayName.length() > 0) {
			return city.displayName;
		}
		if (city.district != null && city.district.length() > 0) {
			return city.name + " " + city.district;
		}
		return city.name;
	}

	private void append(StringBuilder text, String part) {
		// The separator goes only between parts, so three parts give "a, b, c" with no leading
		// comma.
		if (text.length() > 0) {
			text.append(", ");
		}
		text.append(part);
	}
}
