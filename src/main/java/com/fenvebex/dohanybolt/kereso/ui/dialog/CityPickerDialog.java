/*
 * Dialog listing cities in an indexable list with sticky group headers and a fast-scroll section
 * overlay whose labels pass through StringUtil.toIndexLabel. Tapping a row reports that city to
 * the CityPickListener and closes the dialog. When a current city is given, the list jumps to the
 * first entry with the same display name.
 */
package com.fenvebex.dohanybolt.kereso.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.zalvivan.corelibrary.io.StringUtil;
import com.zalvivan.corelibrary.view.SectionIndexOverlay;
import com.zalvivan.corelibrary.view.StickyGroupHeaderIndexableListView;
import com.fenvebex.dohanybolt.kereso.R;
import com.fenvebex.dohanybolt.kereso.bo.City;
import com.fenvebex.dohanybolt.kereso.ui.city.CityAdapter;

import java.util.List;

public class CityPickerDialog extends Dialog {

    public CityPickerDialog(Context context, final List<City> cities, final CityPickListener listener, City selected) {
        super(context, R.style.DialogBaseTheme);

        setContentView(R.layout.dialog_city_picker);

        CityAdapter adapter = new CityAdapter(getContext(), cities, R.layout.indexscroller_list_item);

        StickyGroupHeaderIndexableListView listView = (StickyGroupHeaderIndexableListView) findViewById(R.id.dialog_city_listView);
        listView.setFastScrollEnabled(true);
        SectionIndexOverlay indexOverlay = new SectionIndexOverlay(getContext(), listView) {
            @Override
            protected String formatSection(String section) {
                return StringUtil.toIndexLabel(section);
            }
        };
        listView.setIndexScroller(indexOverlay);

        listView.setAdapter(adapter);
        indexOverlay.show();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position is used directly as the index into cities, so the adapter must
                // keep its rows in the list's order.
                listener.onCityPicked(cities.get(position));
                dismiss();
            }
        });

        if (selected != null) {
            // Matches on exact displayName equality and the first hit wins; for cities A, B, C
            // with selected named B this gives 1, while no match leaves the position unchanged.
            int selectedIndex = -1;
            for (int i = 0; i < cities.size(); i++) {
                if (cities.get(i).displayName.compareTo(selected.displayName) == 0) {
                    selectedIndex = i;
                    break;
                }
            }
            if (selectedIndex >= 0) {
                listView.setSelection(selectedIndex);
            }
        }

        setCancelable(true);
    }
}
