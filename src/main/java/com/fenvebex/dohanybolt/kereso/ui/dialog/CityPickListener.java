/*
 * Callback receiving the city chosen in the city picker dialog.
 */
package com.fenvebex.dohanybolt.kereso.ui.dialog;

import com.fenvebex.dohanybolt.kereso.bo.City;

public interface CityPickListener {
    void onCityPicked(City city);
}
