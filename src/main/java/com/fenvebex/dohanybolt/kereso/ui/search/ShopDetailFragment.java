/*
 * Shows one shop's address, card acceptance, weekly opening times and map or navigation buttons.
 * The shop id and back-stack flag come from the fragment arguments on first creation and from
 * saved state after that, and onSaveInstanceState writes them back. onCreateView finds the views
 * and wires the buttons once. onResume re-reads the shop from ShopSearcher every time and refills
 * the views. Button clicks go to the host activity, which must implement ShopDetailListener. The
 * fragment pops itself off the back stack when the shop is missing or a MainActivity call fails.
 */
package com.fenvebex.dohanybolt.kereso.ui.search;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.fenvebex.dohanybolt.kereso.R;
import com.fenvebex.dohanybolt.kereso.ShopApplication;
import com.fenvebex.dohanybolt.kereso.bo.OpenTime;
import com.fenvebex.dohanybolt.kereso.bo.Shop;
import com.fenvebex.dohanybolt.kereso.data.ShopSearcher;
import com.fenvebex.dohanybolt.kereso.ui.MainActivity;
import com.fenvebex.dohanybolt.kereso.ui.util.TimeRangeFormatter;

public class ShopDetailFragment extends SherlockFragment {

    /**
     * This array is indexed 0 to 6, starting Monday, so openTimes[0] is shown as Monday.
     */
    private static final int[] dayNameIds = {R.string.monday, R.string.tuesday,
        R.string.wednesday, R.string.thursday, R.string.friday,
        R.string.saturday, R.string.sunday};
    
    private TextView streetNameView;
    private TextView postalCodeView;
    private TextView cityView;
    private TextView districtView;
    private LinearLayout creditCardContainer;
    private LinearLayout openTimesList;
    ShopDetailListener listener;
    int shopId = 0;
    /**
     * This flag is passed unchanged to onShowOnMap and exposed by isPopBackStack.
     */
    boolean popBackStack;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.listener = (ShopDetailListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ShopDetailListener");
        }
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Saved state takes precedence over the arguments, so a recreated fragment keeps its shop.
        // Without saved state, an arguments bundle is required; a missing key reads as 0 or false.
        if (savedState != null) {
            this.shopId = savedState.getInt("ShopId");
            popBackStack = savedState.getBoolean("POP_BACK_STACK");
        }
        else {
            this.shopId = getArguments().getInt("ShopId");
            popBackStack = getArguments().getBoolean("POP_BACK_STACK");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones onCreate reads back.
        outState.putInt("ShopId", this.shopId);
        outState.putBoolean("POP_BACK_STACK", popBackStack);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Any exception, including a failed cast when the host is not MainActivity, pops this
        // fragment, but the view is still built and returned.
        try{
        	((MainActivity)this.getActivity()).refreshMode();
        	((MainActivity)this.getActivity()).refreshMenu();
        }
        catch(Exception e)
        {
        	this.getActivity().getSupportFragmentManager().popBackStack();
        }

        View view = inflater.inflate(R.layout.fragment_detail, null);
        streetNameView = (TextView)view.findViewById(R.id.detail_tv_street_name);
        postalCodeView = (TextView)view.findViewById(R.id.detail_tv_postal_code);
        cityView = (TextView)view.findViewById(R.id.detail_tv_city);
        districtView = (TextView)view.findViewById(R.id.detail_tv_district);
        creditCardContainer = (LinearLayout)view.findViewById(R.id.shop_detail_creditcard_payment_container);
        openTimesList = (LinearLayout)view.findViewById(R.id.detail_ll_open_list);

        // Button state is decided from the shop as it is at view creation; bindShop later
        // refreshes only the text, card and time views.
        setupMapAndNavigation(view);

        return view;
    }
    
    /**
     * Map and navigation are offered only for the ROOFTOP location type. Any other value,
     * including empty, disables both buttons and leaves them without click listeners, as does an
     * unknown shop, whose screen bindShop closes.
     */
    private void setupMapAndNavigation(View view)
    {
    	Shop shop = ShopSearcher.getInstance().getShop(shopId);
    	
    	View showOnMapView = view.findViewById(R.id.detail_rl_show_on_map);
    	View navigateView = view.findViewById(R.id.detail_rl_navitage);
    	
    	if(shop == null || shop.locationType.compareTo("")==0 || shop.locationType.compareTo("ROOFTOP")!=0)
    	{
    		TextView tvShowOnMap = (TextView) view.findViewById(R.id.detail_tv_show_on_map);
    		tvShowOnMap.setText(R.string.detail_no_show_on_map);
    		showOnMapView.setClickable(false);
    		showOnMapView.setBackgroundResource(R.drawable.light_left_disabled);
    		
    		TextView tvNavigate = (TextView) view.findViewById(R.id.detail_tv_navigate);
    		tvNavigate.setText(R.string.detail_no_navigation);
    		navigateView.setClickable(false);
    		navigateView.setBackgroundResource(R.drawable.light_right_disabled);
    	}
    	else
    	{
        	showOnMapView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onShowOnMap(shopId, popBackStack);
                }
            });
        	
        	navigateView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onNavigate(shopId);
                }
            });
        	
    	}
    }

    @Override
    public void onResume() {
        super.onResume();
        // bindShop runs before the mode refresh, so a missing shop already triggers a pop here.
        this.bindShop();
        try{
        	((MainActivity)this.getActivity()).refreshMode();
        	((MainActivity)this.getActivity()).refreshMenu();
        }
        catch(Exception e)
        {
        	this.getActivity().getSupportFragmentManager().popBackStack();
        }
    }
    
    public boolean isPopBackStack() {
        return popBackStack;
    }

    private void bindShop() {
        // This needs the view fields set in onCreateView, which runs before onResume calls it.
        Shop shop =  ShopSearcher.getInstance().getShop(shopId);
        if (shop != null) {
            streetNameView.setText(shop.address);
            postalCodeView.setText(shop.zip);
            cityView.setText(shop.city);
            districtView.setText(shop.district);
            if (shop.isCreditCardAccepted) {
                creditCardContainer.setVisibility(View.VISIBLE);
            }
            else {
                // INVISIBLE rather than GONE keeps the icon's space, so the layout does not shift
                // between shops.
                creditCardContainer.setVisibility(View.INVISIBLE);
            }
            renderOpenTimes(shop.getOpenTimes());
        }
        else {
            // Shop not found
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    private void renderOpenTimes(OpenTime[] openTimes) {

        // Exactly seven entries are required, one per day in dayNameIds order; any other length
        // throws.
        if (openTimes.length != 7) {
            throw new IllegalArgumentException("OpenTimes array length is not 7(day count in week)");
        }

        // onResume calls this again each time, so old rows are removed first or they would pile
        // up.
        openTimesList.removeAllViews();

        LayoutInflater inflater = (LayoutInflater) ShopApplication.appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // When no day has any time at all, every row shows the no-data text instead of a formatted
        // range.
        boolean noOpenTimes = !hasOpenTimes(openTimes);

        for (int day = 0; day < 7; day++) {
            // With the offset 0, dayIndex equals day, so rows run from openTimes[0] to
            // openTimes[6].
            int dayIndex = (day + 0) % 7;
            OpenTime openTime = openTimes[dayIndex];
            // A day whose count is 0 adds no row, so its name does not appear at all.
            int count = openTime.count();

            // A day can have several open time records; only the first row shows the day name.
            for (int i = 1; i <= count; i++) {
                LinearLayout timeRow = (LinearLayout)inflater.inflate(R.layout.open_list_item, null);
                TextView dayName = (TextView)timeRow.findViewById(R.id.open_list_item_day_name);

                if (i == 1) {
                    dayName.setText(dayNameIds[dayIndex]);
                }
                else {
                    dayName.setText("");
                }

                String timeString;
                if (noOpenTimes) {
                    timeString = "  " + getString(R.string.detail_open_no_data);
                }
                else {
                    int start, end;
                    start = openTime.getStart(i);
                    end = openTime.getEnd(i);

                    // If the first record has a start but no end and the second has no start,
                    // the end is taken from the second record.
                    if (openTime.getStart(1) != 0 && openTime.getEnd(1) == 0 && openTime.getStart(2) == 0) {
                        // The check always reads records 1 and 2, whatever i is. Example: record 1
                        // start 8, end 0 and record 2 start 0, end 20 give row 1 the range 8 to 20
                        // and row 2 the range 0 to 20.
                        end = openTime.getEnd(2);
                    }

                    timeString = TimeRangeFormatter.format(start, end);
                }
                TextView time = (TextView)timeRow.findViewById(R.id.open_list_item_time);

                time.setText(timeString);

                openTimesList.addView(timeRow);
            }
        }
    }

    /**
     * This returns true as soon as any day with at least one record has a nonzero start or end in
     * record 1 or 2. Days with count 0 are skipped, and records beyond the second are never
     * checked.
     */
    private boolean hasOpenTimes(OpenTime[] openTimes) {
        boolean retval = false;
        for (int day = 0; day < 7; day++) {
            int dayIndex = (day + 0) % 7;
            OpenTime openTime = openTimes[dayIndex];
            int count = openTime.count();

            for (int i = 1; i <= count; i++) {
                if (openTime.getStart(1) != 0 || openTime.getEnd(1) != 0
                        || openTime.getStart(2) != 0 || openTime.getEnd(2) != 0) {
                    retval = true;
                }
            }
        }
        return retval;
    }
}
