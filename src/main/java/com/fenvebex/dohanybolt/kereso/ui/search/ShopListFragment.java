/*
 * Shows the current ShopSearcher results in a sectioned list and reports a tapped shop's id to the
 * host's ItemSelectListener. The list and adapter are created in onActivityCreated and share one
 * ArrayList, which loadShops refills in place before notifying the adapter. The pendingLoad flag
 * defers loading to onResume. requestReload loads at once only when the view exists and no load is
 * pending. An optional header view can be set before or after the list exists.
 */
package com.fenvebex.dohanybolt.kereso.ui.search;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.zalvivan.corelibrary.adapter.SectionedAdapter;
import com.fenvebex.dohanybolt.kereso.R;
import com.fenvebex.dohanybolt.kereso.bo.Shop;
import com.fenvebex.dohanybolt.kereso.data.ShopSearcher;
import com.fenvebex.dohanybolt.kereso.ui.ItemSelectListener;
import com.fenvebex.dohanybolt.kereso.ui.MainActivity;
import com.fenvebex.dohanybolt.kereso.ui.ViewMode;
import com.fenvebex.dohanybolt.kereso.ui.util.DistanceFormatter;

import java.util.ArrayList;
import java.util.List;

public class ShopListFragment extends SherlockFragment {

    ListView listView;
    ItemSelectListener listener;
    List<Shop> shops;
    private SectionedAdapter<Shop> adapter;
    /**
     * This flag is true from onActivityCreated, or from a requestReload made before the view
     * exists, until the next onResume loads the shops.
     */
    private boolean pendingLoad;
    private View headerView;
    

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.listener = (ItemSelectListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ItemSelectListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, null);

        listView = (ListView)view.findViewById(R.id.shop_lv);
        // A header stored before the view existed is added here, before onActivityCreated sets the
        // adapter.
        if(headerView!=null){
        	listView.addHeaderView(headerView,null,false);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter keeps this same list object, so loadShops must change its contents rather
        // than replace it.
        shops = new ArrayList<Shop>();
        adapter = new SectionedAdapter<Shop>(getActivity(),
        										this, shops, R.layout.shop_list_item) {

        	
        	
			@Override
			protected void bindView(View view, Shop item, int position) {
                Object tag = view.getTag();

                ShopItemViewHolder holder = null;

                // Rows are tagged only with ShopItemViewHolder here, so a non-null tag is a holder
                // from an earlier bind.
                if (tag != null) {
                    holder = (ShopItemViewHolder)tag;
                }

                if (holder == null) {
                    holder = new ShopItemViewHolder(
                            (TextView)view.findViewById(R.id.list_item_tv_street_name),
                            (TextView)view.findViewById(R.id.list_item_tv_postal_code),
                            (TextView)view.findViewById(R.id.list_item_tv_city),
                            (TextView)view.findViewById(R.id.list_item_tv_district),
                            (TextView)view.findViewById(R.id.list_item_tv_distance),
                            (ImageView)view.findViewById(R.id.shop_list_item_creditcard_payment)
                    );

                    view.setTag(holder);
                }

                holder.streetNameView.setText(item.address);
                holder.postalCodeView.setText(item.zip);
                holder.cityView.setText(item.city);
                holder.districtView.setText(item.district);
                holder.distanceView.setText(DistanceFormatter.format(item.distance));

                if (item.isCreditCardAccepted) {
                    holder.creditCardIcon.setVisibility(View.VISIBLE);
                }
                else {
                    holder.creditCardIcon.setVisibility(View.INVISIBLE);
                }
			}

			
        };

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // List positions count header rows. With one header, tapping position 1 selects
                // shops.get(0), and the header itself gives -1 and is ignored.
                int actualPosition = position - listView.getHeaderViewsCount();
                if (shops != null && actualPosition >= 0 && actualPosition < shops.size()) {
                    listener.onItemSelected(shops.get(actualPosition).id, false);
                }
            }
        });

        // Shops are filled in onResume, not here, so a load requested now is not run twice.
        this.pendingLoad = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        
        if (this.pendingLoad) {
            this.pendingLoad = false;
            loadShops();
        }
        // A host that is not MainActivity only logs the failure; the list stays shown.
        try{
        	((MainActivity)getActivity()).setMode(ViewMode.LIST);
        	((MainActivity)getActivity()).updateMenu(ViewMode.LIST);
        }catch(Exception e){
        	e.printStackTrace();
        }
    }

    public void requestReload() {
        // Before the view exists, the load is deferred to onResume. While a load is already
        // pending, nothing is done, because onResume will run it.
        if (this.listView == null) {
            this.pendingLoad = true;
        }
        else if (!this.pendingLoad) {
            loadShops();
        }
    }

    /**
     * The header is kept for onCreateView. Once the list exists, it is also added immediately,
     * with the adapter set again around it: older platforms take headers only before setAdapter.
     */
    public void setHeaderView(View headerView) {
    	this.headerView = headerView;
    	if(this.listView!=null){
    		listView.setAdapter(null);
    		listView.addHeaderView(headerView,null,false);
    		listView.setAdapter(adapter);
    	}
    }
      
    private void loadShops() {
        // The list is cleared first, so results are replaced rather than appended.
        this.shops.clear();
        this.shops.addAll(ShopSearcher.getInstance().getResults());
        adapter.notifyDataSetChanged();
    }

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
}
