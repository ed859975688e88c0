/*
 * Shows cities by display name in a list split into sections by initial letter. The header
 * provider starts a section at position 0 and wherever the previous city's normalized name does
 * not begin with the current city's normalized first character. The header text and the header id
 * both use that same character.
 */
package com.fenvebex.dohanybolt.kereso.ui.city;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.zalvivan.corelibrary.adapter.HeaderProvider;
import com.zalvivan.corelibrary.adapter.SectionedAdapter;
import com.zalvivan.corelibrary.io.TextNormalizer;
import com.fenvebex.dohanybolt.kereso.R;
import com.fenvebex.dohanybolt.kereso.bo.City;

import java.util.List;

public class CityAdapter extends SectionedAdapter<City> {
	
	public CityAdapter(Context context, List<City> list, 
			int itemLayoutResource) {
		super(context,null, list,itemLayoutResource);
		setHeaderProvider(new HeaderProvider<City>(){

			@Override
			public int getHeaderLayout() {
				return R.layout.sticky_header_list_item_header;
			}

			@Override
			public boolean startsSection(City item, int position) {
				if (position == 0){
					return true;
				}
				
				City previousItem = getItem(position-1);
				// Only neighbouring items are compared, so cities sharing a letter form one
				// section only when they sit next to each other: cities starting A, B, A in that
				// order give three sections. An empty displayName makes substring throw.
				if (TextNormalizer.normalize(previousItem.displayName).startsWith(TextNormalizer.normalize(item.displayName.substring(0, 1)))){
					return false;
				}
				return true;                
			}			

			@Override
			public void bindHeader(View view, City item, int position) {
			    String sectionName = TextNormalizer.normalize(item.displayName.substring(0, 1));
				((TextView)view.findViewById(R.id.textView)).setText(sectionName);
			}	
			
			@Override
			public Object getHeaderId(City item, int position) {
			    // This matches bindHeader's text, so each section's id equals its label.
			    return TextNormalizer.normalize(item.displayName.substring(0, 1));
			}
		});
	}

	

	@Override
	protected void bindView(View view, City item, int position) {

			((TextView) view.findViewById(R.id.textView)).setText(item
						.displayName);
	}
}
