/*
 * Shows a shop search form and turns its inputs into a ShopFilter. A location-detection checkbox
 * shows or hides the city and address fields, an "open at" checkbox shows or hides the date and
 * time fields, and a credit-card checkbox is restored from the last search. onCreateView binds the
 * views, installs the listeners and restores checkbox and visibility state from ShopSearcher's
 * last search. onActivityCreated then wires the city picker and search button and fills the
 * fields. Pressing search sets ignoreEvents, builds a filter, runs the search, saves the filter
 * and passes it to the host activity, which must implement ShopFilterListener.
 */
package com.fenvebex.dohanybolt.kereso.ui.search;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.actionbarsherlock.app.SherlockFragment;
import com.zalvivan.corelibrary.log.DebugLog;
import com.fenvebex.dohanybolt.kereso.R;
import com.fenvebex.dohanybolt.kereso.bo.City;
import com.fenvebex.dohanybolt.kereso.bo.ShopFilter;
import com.fenvebex.dohanybolt.kereso.data.ShopSearcher;
import com.fenvebex.dohanybolt.kereso.ui.MainActivity;
import com.fenvebex.dohanybolt.kereso.ui.ShopFilterListener;
import com.fenvebex.dohanybolt.kereso.ui.dialog.CityPickListener;
import com.fenvebex.dohanybolt.kereso.ui.dialog.CityPickerDialog;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class SearchFragment extends SherlockFragment {

    EditText dateField;
    EditText timeField;

    Button searchButton;
    /**
     * Day for the open-at filter, assigned only in setDate; while null the date dialog opens on
     * today.
     */
    GregorianCalendar date;
    /**
     * Time for the open-at filter as minutes since midnight, assigned only in setTime; for example
     * 14:05 is stored as 845.
     */
    int openAtMinutes;

    /**
     * City picked in CityPickerDialog or matched from the last search, falling back to the first
     * known city.
     */
    City selectedCity;

    private TextView addressHeader;

    private EditText cityField;
    private EditText addressField;

    private CheckBox openAtBox;
    private CheckBox creditCardBox;

    /**
     * Saved and restored under the "POP_BACK_STACK" key.
     * */
    private boolean popBackStack;

    private CheckBox locationDetectionBox;
    private TextView cityHeader;

    /**
     * Set once a search is started; the listeners then ignore further input.
     * */
    boolean ignoreEvents;

    private DateFormat dateFormat;

    /**
     * The host activity, cast in onAttach; it receives each filter built when search is pressed.
     */
    ShopFilterListener filterListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // requiring host activity to listen for filter changes.
        try {
            filterListener = (ShopFilterListener) activity;
        } catch (ClassCastException e) {
            // Rethrows with a message naming the activity, so a host that lacks the interface
            // fails on attach rather than at search time.
            throw new ClassCastException(activity.toString() +
                    " must implement ShopFilterListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // When the host is not a MainActivity or either refresh throws, the fragment pops the back
        // stack instead of failing.
        try {
            ((MainActivity) getActivity()).refreshMode();
            ((MainActivity) getActivity()).refreshMenu();
        } catch (Exception e) {
            getActivity().getSupportFragmentManager().popBackStack();
        }

        /**
         * Getting view first for any further initialization.
         * */
        View view = inflater.inflate(R.layout.fragment_search, null);

        // Saved state takes priority over the arguments bundle, and the flag defaults to false
        // when neither exists.
        if (savedInstanceState != null) {
            popBackStack = savedInstanceState.getBoolean("POP_BACK_STACK");
        } else if (getArguments() != null){
            popBackStack = getArguments().getBoolean("POP_BACK_STACK");
        } else {
            popBackStack = false;
        }

        // Views must be bound before the listeners and restoreFilter use these fields.
        bindViews(view);

        setupListeners();
        restoreFilter();

        return view;
    }

    private void bindViews(View view) {
        /**
         * City details
         * */
        cityHeader = (TextView) view.findViewById(R.id.search_city_header_tv);
        cityField = (EditText) view.findViewById(R.id.search_city_et);
        // City and address start hidden; restoreFilter shows them again when the last search used
        // location detection.
        cityHeader.setVisibility(View.GONE);
        cityField.setVisibility(View.GONE);

        addressHeader = (TextView) view.findViewById(R.id.search_address_header_tv);
        addressField = (EditText) view.findViewById(R.id.search_address_et);
        addressHeader.setVisibility(View.GONE);
        addressField.setVisibility(View.GONE);

        /**
         * Opened at details
         * */
        openAtBox = (CheckBox) view.findViewById(R.id.search_open_at_chb);
        dateField = (EditText) view.findViewById(R.id.search_open_at_et_date);
        timeField = (EditText) view.findViewById(R.id.search_open_at_et_time);
        dateField.setVisibility(View.GONE);
        timeField.setVisibility(View.GONE);

        /**
         * location detection selector, cosmetic: city & address header + field.
         * */
        locationDetectionBox = (CheckBox) view.findViewById(R.id.search_location_detection_chb);

        /**
         * Credit card filter details
         * */
        creditCardBox = (CheckBox) view.findViewById(R.id.search_open_credit_card_acceptance);
        // This box stays hidden, since no code here makes it visible, but restoreFilter still sets
        // its checked state.
        creditCardBox.setVisibility(View.GONE);

        searchButton = (Button) view.findViewById(R.id.search_button);
    }

    private void restoreFilter() {
        ShopFilter lastFilter = ShopSearcher.getLastSearch();
        if (lastFilter.isCustomFilter) {
            locationDetectionBox.setChecked(true);
        } else {
            locationDetectionBox.setChecked(false);
        }
        // Called directly because setChecked only fires the listener when the state actually
        // changes, so an unchanged box would otherwise leave visibility as bindViews set it.
        hideCityAndAddress(!locationDetectionBox.isChecked());

        if (lastFilter.openAtEnabled) {
            openAtBox.setChecked(true);
            dateField.setVisibility(View.VISIBLE);
            timeField.setVisibility(View.VISIBLE);
        } else {
            // Date and time stay GONE as bindViews left them.
            openAtBox.setChecked(false);

        }

        creditCardBox.setChecked(lastFilter.isCreditCardAccepted);
    }

    private void setupListeners() {
        setupLocationListener();
        setupOpenAtListener();
        setupDateListener();
        setupTimeListener();
    }

    private void setupLocationListener() {
        locationDetectionBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Once a search has started, toggling the box no longer changes visibility.
                if (!ignoreEvents) {
                    hideCityAndAddress(!isChecked);
                }
            }
        });
    }

    /**
     * Passing true sets all four views to GONE and false sets them to VISIBLE.
     */
    private void hideCityAndAddress(boolean hide) {
        cityHeader.setVisibility(hide ? View.GONE : View.VISIBLE);
        cityField.setVisibility(hide ? View.GONE : View.VISIBLE);
        addressHeader.setVisibility(hide ? View.GONE : View.VISIBLE);
        addressField.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    private void setupOpenAtListener() {
        openAtBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!ignoreEvents) {
                    dateField.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    timeField.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    private void setupDateListener() {
        dateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ignoreEvents) {
                    // The dialog opens on the stored day, or on today when no day has been set
                    // yet.
                    GregorianCalendar gregDate = date != null ? date : new GregorianCalendar();

                    DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(
                                DatePicker view, int year, int monthOfYear,
                                int dayOfMonth) {
                            // DatePicker months are zero-based, like GregorianCalendar's
                            // constructor, so monthOfYear is passed through unchanged.
                            setDate(new GregorianCalendar(year, monthOfYear, dayOfMonth));
                        }
                    }, gregDate.get(Calendar.YEAR), gregDate.get(Calendar.MONTH), gregDate.get(Calendar.DAY_OF_MONTH));

                    dialog.show();
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored so a recreated fragment reads it back first in onCreateView.
        outState.putBoolean("POP_BACK_STACK", popBackStack);

        super.onSaveInstanceState(outState);
    }

    private void setupTimeListener() {
        timeField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ignoreEvents) {
                    // The stored minute count is split for the dialog; for example 845 gives 14
                    // and 5, shown in 24-hour mode.
                    int hour = openAtMinutes / 60;
                    int minute = openAtMinutes % 60;
                    TimePickerDialog dialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hour,
                                              int minute) {
                            // Folds the picked time back into minutes since midnight, so 14:05
                            // becomes 845.
                            setTime(hour * 60 + minute);
                        }
                    }, hour, minute, true);
                    dialog.show();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Same refresh as in onCreateView, but here a failure is only printed and does not pop the
        // back stack.
        try {
            ((MainActivity) getActivity()).refreshMode();
            ((MainActivity) getActivity()).refreshMenu();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must be assigned before populateFromFilter, because setDate formats the day with it.
        dateFormat = android.text.format.DateFormat.getLongDateFormat(getActivity());

        cityField.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!ignoreEvents) {
                    // The dialog gets every city known to ShopSearcher plus the current selection;
                    // the callback stores the pick and refreshes the field text.
                    CityPickerDialog dialog = new CityPickerDialog(getActivity(), ShopSearcher.getInstance().getCities(), new CityPickListener() {
						@Override
						public void onCityPicked(City city) {
							SearchFragment.this.selectedCity = city;
							DebugLog.debug("Selected city:" + city.displayName + "," + city.name +"," + city.district);
							updateCityText();

						}
					}, selectedCity);

                    dialog.show();
                }
            }
        });


        //initialize the SearchButton
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Hides the soft keyboard before the search starts.
                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(searchButton.getWindowToken(), 0);

                // From here the field and checkbox listeners ignore input; in this fragment only
                // the end of onActivityCreated resets the flag.
                ignoreEvents = true;
                ShopFilter shopFilter = buildFilter();
                // The search runs first, then the filter is stored as the last search, and finally
                // the host is notified.
                ShopSearcher.getInstance().search(shopFilter);
                ShopSearcher.saveFilter(shopFilter);
                filterListener.onFilterChanged(shopFilter);
            }
        });

        // Runs after dateFormat is set and the listeners are wired, so checkbox changes made here
        // update visibility through them.
        populateFromFilter();

        // Clears the flag so user input is handled again.
        ignoreEvents = false;
    }

    /**
     * Populates fields from filter.
     * */
    private void populateFromFilter() {
        ShopFilter lastSearch = ShopSearcher.getLastSearch();
        locationDetectionBox.setChecked(lastSearch.isCustomFilter);
        List<City> cities = ShopSearcher.getInstance().getCities();
        if (lastSearch.city != null) {
            for (City city : cities) {
                // Matches on name and district rather than object identity, because the stored
                // filter's City need not be one of these list instances.
                if (city.name.compareTo(lastSearch.city.name) == 0 && city.district.compareTo(lastSearch.city.district) == 0) {
                    selectedCity = city;
                    break;
                }
            }
        }

        // if we dont have city selected, use the first one:
        if (selectedCity == null && cities.size() > 0) selectedCity = cities.get(0);

        updateCityText();
        addressField.setText(lastSearch.address != null ? lastSearch.address : "");

        openAtBox.setChecked(lastSearch.openAtEnabled);
        // An enabled open-at filter restores its stored day and minute; otherwise the current
        // moment is used, so 09:30 gives 570.
        if (openAtBox.isChecked()) {
            setDate(lastSearch.getDay());
            setTime(lastSearch.openAtMinOfDay);
        } else {
            // defaults to the current date and time:
            setDate(new GregorianCalendar());
            setTime(new GregorianCalendar().get(Calendar.HOUR_OF_DAY) * 60 + new GregorianCalendar().get(Calendar.MINUTE));
        }
    }

    final void updateCityText() {
        if (selectedCity != null) {
            // Shows displayName, while the filter keeps the whole City object.
            cityField.setText(selectedCity.displayName);
        } else {
            cityField.setText("");
        }
    }

    final ShopFilter buildFilter() {
        boolean isFilter = locationDetectionBox.isChecked();
        boolean openAtEnabled = openAtBox.isChecked();

        if (isFilter) {
            // City and trimmed address are included only when location detection is checked; the
            // open-at day and minute are passed whether or not that box is checked.
            return new ShopFilter(isFilter, selectedCity, addressField.getText().toString().trim(), openAtEnabled, date, openAtMinutes, false);
        } else {
            return new ShopFilter(isFilter, null, null, openAtEnabled, date, openAtMinutes, false);
        }
    }

    /**
     * Keeps the calendar and its long-format text in step; requires dateFormat to be set already.
     */
    private void setDate(GregorianCalendar date) {
        this.date = date;
        dateField.setText(dateFormat.format(date.getTime()));
    }

    /**
     * Formats as zero-padded HH:MM, so 545 becomes "09:05" and 845 becomes "14:05".
     */
    private void setTime(int openAtMinutes) {
        this.openAtMinutes = openAtMinutes;
        int hour = openAtMinutes / 60;
        int min = openAtMinutes % 60;

        StringBuilder time = new StringBuilder();
        if (hour < 10) {
            time.append(0);
        }
        time.append(hour);
        time.append(":");
        if (min < 10) {
            time.append(0);
        }
        time.append(min);

        timeField.setText(time.toString());
    }

    /**
     * Returns the flag read from saved state or from the arguments in onCreateView.
     */
    public boolean isPopBackStack() {
        return popBackStack;
    }
}
