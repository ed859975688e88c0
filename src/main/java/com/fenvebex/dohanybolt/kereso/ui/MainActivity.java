package com.fenvebex.dohanybolt.kereso.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.fenvebex.dohanybolt.kereso.R;
import com.fenvebex.dohanybolt.kereso.bo.Shop;
import com.fenvebex.dohanybolt.kereso.bo.ShopFilter;
import com.fenvebex.dohanybolt.kereso.data.LocationTracker;
import com.fenvebex.dohanybolt.kereso.data.ShopFilterStore;
import com.fenvebex.dohanybolt.kereso.data.ShopSearcher;
import com.fenvebex.dohanybolt.kereso.ui.widget.ActionBarStyler;
import com.fenvebex.dohanybolt.kereso.ui.widget.HeaderController;
import com.fenvebex.dohanybolt.kereso.ui.dialog.AboutDialog;
import com.fenvebex.dohanybolt.kereso.ui.dialog.AboutListener;
import com.fenvebex.dohanybolt.kereso.ui.search.MapFragment;
import com.fenvebex.dohanybolt.kereso.ui.search.ScreenType;
import com.fenvebex.dohanybolt.kereso.ui.search.SearchFragment;
import com.fenvebex.dohanybolt.kereso.ui.search.ShopDetailFragment;
import com.fenvebex.dohanybolt.kereso.ui.search.ShopDetailListener;
import com.fenvebex.dohanybolt.kereso.ui.search.ShopListFragment;

/**
 * Main activity of the shop finder.
 * Sets up the action bar, the title view and the fragments, and starts loading the shop data.
 *
 * In landscape mode the list, detail or search fragment is shown in the main frame
 * while the map fragment stays in the map frame beside it.
 * In portrait mode only one fragment is shown at a time, tracked on the back stack by tags.
 */
public class MainActivity extends BaseActivity implements
	ShopDetailListener,
	ShopFilterListener,
	ItemSelectListener {

	/**
	 * Whether the activity uses the landscape layout
	 */
	public boolean isLandscape = false;

	/**
	 * Asynchronous task that loads shops with the given filter
	 */
	ShopFilterTask shopLoadTask;

	/**
	 * Main content layout
	 */
	private FrameLayout mainFrameLayout;

	/**
	 * Fragment that holds ListView and searching shops interface
	 */
	private ShopListFragment listFragment;

	/**
	 * Fragment that shows shop details
	 */
    private ShopDetailFragment detailFragment;

    /**
	 * Fragment to search shops by given parameters
	 */
	private SearchFragment searchFragment;

	/**
	 * Fragment that holds MapView
	 */
	MapFragment mapFragment;

	/**
	 * TextView shown as the title of the action bar
	 * Changes according to ViewMode of the fragments(list/detail/search/map ...)
	 */
	private TextView titleView;

	/**
	 * Listener that reloads shops when the location changes
	 */
	private LocationListener locationListener;

	/**
	 * View to filter shops by type.
	 */
	private HeaderController headerController;

	/**
	 * MenuItem at upper right corner: When clicked shows up map
	 */
	MenuItem toMapItem;

	/**
	 * MenuItem at upper right corner: When clicked shows up shoplist
	 */
	MenuItem toListItem;

	/**
	 * MenuItem at upper right corner: When clicked shows up search screen
	 */
	MenuItem searchItem;

	/**
	 * MenuItem at upper right corner: When clicked shows up about dialog
	 */
	MenuItem infoItem;

	/**
	 * Top progressBar placed at titlebar
	 */
	ProgressBar progressBar;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The action bar is set up before the content view, because styleActionBar creates
		// titleView. setMode and onBackPressed dereference titleView.
		super.onCreate(savedInstanceState);
		setupActionBar();
		setupContentView();
		initLocationListener();
		checkNetwork();
	    // Looked up only after setupContentView has set the layout.
	    mainFrameLayout = (FrameLayout)findViewById(R.id.main_frame_layout);
        // Marks the main frame's area as possibly transparent, so surface views beneath it can
        // show through.
        mainFrameLayout.requestTransparentRegion(mainFrameLayout);
	}


	/**
	 * Sets background, icon and an empty title on the ActionBar,
	 * then adds a custom title view
	 */
	private void setupActionBar() {
		ActionBar actionbar = getSupportActionBar();
		actionbar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.action_bar)));
		actionbar.setIcon(R.drawable.headerlogo);
		// The title is left empty so that only the custom titleView shows text.
		actionbar.setTitle("");
		styleActionBar(actionbar);
	}

	/**
	 * Give title to actionbar and shows
	 * @param actionbar to show TextView
	 */
	private void styleActionBar(ActionBar actionbar) {

		// Without this flag the custom view set below is not displayed.
		actionbar.setDisplayShowCustomEnabled(true);
		titleView = new TextView(this);
		titleView.setTextColor(getResources().getColor(R.color.white));
		titleView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0F);
		actionbar.setCustomView(titleView);
		ActionBarStyler.style(this, titleView);
		titleView.setText(R.string.title_main_list);
	}

	/**
	 * Makes and shows the view that draws on the screen
	 * Defines landscape / portrait parameters. According to it shows property layout
	 * Initializes headerController to filter shops
	 */
	private void setupContentView() {
		// Only portrait and landscape are handled. For any other value isLandscape keeps its
		// initial false.
		switch (getResources().getConfiguration().orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				isLandscape = false;
				setContentView(R.layout.activity_main_portrait);
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				setContentView(R.layout.activity_main_landscape);
				isLandscape = true;
				break;
		}
	
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
        initFragments();
	}

	/**
	 * Initialize fragments and controllers to use
	 * Fragments held at FrameLayouts by TAGS
	 */
	private void initFragments() {
        // The listener is registered before the first transaction, so it also receives the initial
        // back stack change.
        registerBackStackListener();
        listFragment = new ShopListFragment();
        mapFragment = new MapFragment();
        setupHeader();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        showFragments(transaction);
    }

	/**
	 *  BackStackListener registered for fragment changes; it currently performs no action
	 */
	private void registerBackStackListener() {
        getSupportFragmentManager().addOnBackStackChangedListener(new
		FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				if (isFinishing()
						|| toMapItem == null || toListItem == null
						|| searchItem == null || infoItem == null) {
					return;
				}
			}
		});
	}

	/**
	 * SetHeaderController to filter shops by type
	 */
	private void setupHeader() {

		headerController = new HeaderController(this, isLandscape);
		ViewGroup vg = (ViewGroup)findViewById(R.id.main_header_layout);
		vg.addView(headerController.getView());
		// The same header view is handed to every list fragment, and showPortraitFragment repeats
		// this whenever it creates a new list.
		listFragment.setHeaderView(headerController.getHeaderView());
		headerController.setScreenType(ScreenType.List);
	}

	/**
	 * Shows the first fragments by orientation mode.
	 * Portrait: holds the list fragment only, added to the back stack as "LIST".
	 * Landscape: holds list and map fragment together.
	 * @param transaction
	 */
	private void showFragments(FragmentTransaction transaction) {
		if (isLandscape) {
			// The map is not placed in the main frame here. In landscape it always sits in its own
			// frame beside the list.
			transaction.replace(R.id.main_frame_layout, listFragment);
			transaction.addToBackStack(null);
			transaction.replace(R.id.map_frame_layout, mapFragment);
		} else {
			// The list goes on the back stack under the name "LIST" but without a fragment tag, so
			// setMode(null) does not find this first instance by tag.
			prepareTransaction(transaction);
			transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.main_frame_layout, listFragment);
			transaction.addToBackStack("LIST");
		}
		transaction.commit();
		// Runs the commit at once, so the fragment manager already holds the first fragments when
		// onCreate returns.
		getSupportFragmentManager().executePendingTransactions();
	}
	/*
	 * Currently performs no preparation on the transaction
	 */
	private void prepareTransaction(FragmentTransaction transaction) {
	}

	/**
	 * Creates the listener that reloads shops when the location changes
	 */
	private void initLocationListener() {
		locationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				if (canLoadShops()) {
					loadShops();
				}
			}
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
				switch (status) {
					default:
						break;
				}
			}
			@Override
			public void onProviderEnabled(String provider) { }
			@Override
			public void onProviderDisabled(String provider) { }
		};
	}

	/**
	 * Sets the title according to the given view mode.
	 * If the mode is null, it is derived from the fragments found by tag.
	 *  @param mode Current view mode (List/Map/Detail/Search and their landscape modes)
	 */
	public void setMode(ViewMode mode) {
		if (mode != null) {
			switch (mode) {
				case LIST:
					titleView.setText(R.string.title_main_list);
					break;
				case DETAIL:
					titleView.setText(R.string.title_detail);
					break;
				case SEARCH:
					titleView.setText(R.string.title_search);
					break;
				case MAP:
					titleView.setText(R.string.title_main_map);
					break;
				case LIST_AND_MAP:
					titleView.setText(R.string.title_main_list);
					break;
				case DETAIL_AND_MAP:
					titleView.setText(R.string.title_detail);
					break;
				case SEARCH_AND_MAP:
					titleView.setText(R.string.title_search);
					break;
				default:
					break;
			}
		} else if (mode == null) {
			// Tags are checked in the order SEARCH, DETAIL, MAP, LIST. findFragmentByTag can also
			// return fragments still held on the back stack, so the first match wins. Landscape
			// pages carry no tags, so nothing is found for them here.
			if (getSupportFragmentManager().findFragmentByTag("SEARCH") != null) {
				setMode(ViewMode.SEARCH);
			} else if (getSupportFragmentManager().findFragmentByTag("DETAIL") != null) {
				setMode(ViewMode.DETAIL);
			} else if (getSupportFragmentManager().findFragmentByTag("MAP") != null) {
				setMode(ViewMode.MAP);
			} else if (getSupportFragmentManager().findFragmentByTag("LIST") != null) {
				setMode(ViewMode.LIST);
			}
		} else {
			if (isLandscape) {
				getSupportFragmentManager().popBackStack("LIST", FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
			showPage(ScreenType.List, null, false);
		}
	}

	/**
	 * Refreshes the page mode
	 */
	public void refreshMode() {
		setMode(getCurrentMode());
	}

	private void checkNetwork() {
		ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active. Both cases only show a
		// warning and do not stop the app.
		if (netInfo == null || !netInfo.isConnectedOrConnecting()) {
			Toast.makeText(this, R.string.no_internet_connection_message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns which mode currently shown to the user
	 * @return
	 */
	private ViewMode getCurrentMode() {
		// Landscape modes require the map fragment to be visible together with the main-frame
		// fragment. Otherwise null is returned.
		if (isLandscape) {

			if (mapFragment != null && mapFragment.isVisible() && listFragment != null && listFragment.isVisible()) {
				return ViewMode.LIST_AND_MAP;
			}
			if (mapFragment != null && mapFragment.isVisible() && detailFragment != null && detailFragment.isVisible()) {
				return ViewMode.DETAIL_AND_MAP;
			}
			if (mapFragment != null && mapFragment.isVisible() && searchFragment != null && searchFragment.isVisible()) {
				return ViewMode.SEARCH_AND_MAP;
			}
		} else {
			// Portrait checks run in the order list, detail, search, map. The first visible one
			// decides the mode.
			if (listFragment != null && listFragment.isVisible()) {
				return ViewMode.LIST;
			}
			if (detailFragment != null && detailFragment.isVisible()) {
				return ViewMode.DETAIL;
			}
			if (searchFragment != null && searchFragment.isVisible()) {
				return ViewMode.SEARCH;
			}
			if (mapFragment != null && mapFragment.isVisible()) {
				return ViewMode.MAP;
			}
		}

		return null;
	}

	private void showPage(ScreenType type, Bundle data, boolean slideAnimation) {

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		if (slideAnimation) {
			//always same transitions
			transaction.setCustomAnimations(R.anim.left_slide_in, R.anim.right_slide_out,
					R.anim.left_slide_in, R.anim.right_slide_out);
		}
	
		if (isLandscape) {
			showLandscapeFragment(transaction, type, data);
		} else {
			showPortraitFragment(transaction, type, data);
		}
		
		transaction.commit();
	}

	/**
	 * Replace process of shopListFragments. Supports back gestures with TAG by transitions
	 * @see MainActivity#onBackPressed
	 * 
	 * @param transaction
	 * @param type
	 * @param data
	 */
	private void showPortraitFragment(FragmentTransaction transaction, ScreenType type, Bundle data) {
		switch(type) {
			case Detail:
				detailFragment = new ShopDetailFragment();
				detailFragment.setArguments(data);
				transaction.replace(R.id.main_frame_layout, detailFragment, "DETAIL");
				transaction.addToBackStack("DETAIL");
				// The map hider and map progress views are hidden for detail, list and search
				// pages, but not for the map page.
				findViewById(R.id.map_hider).setVisibility(View.GONE);
				findViewById(R.id.map_progress).setVisibility(View.GONE);
				break;
			case List:
				listFragment = new ShopListFragment();
				listFragment.setArguments(data);
				// A new list fragment needs the shared header view again. Otherwise the filter
				// header would not appear above it.
				listFragment.setHeaderView(headerController.getHeaderView());
				transaction.replace(R.id.main_frame_layout, listFragment, "LIST");
				transaction.addToBackStack("LIST");
				findViewById(R.id.map_hider).setVisibility(View.GONE);
				findViewById(R.id.map_progress).setVisibility(View.GONE);
				break;
			case Map:
				mapFragment =  new MapFragment();
				mapFragment.setArguments(data);
				transaction.replace(R.id.main_frame_layout, mapFragment, "MAP");
				transaction.addToBackStack("MAP");
				break;
			case Search:
				searchFragment = new SearchFragment();
				searchFragment.setArguments(data);
				transaction.replace(R.id.main_frame_layout, searchFragment, "SEARCH");
				transaction.addToBackStack("SEARCH");
				//Hiding MAP
				findViewById(R.id.map_hider).setVisibility(View.GONE);
				findViewById(R.id.map_progress).setVisibility(View.GONE);
				break;
		}
	}

	/**
	 * Replace process of shoplist, shopdetail or search fragments in landscape mode.
	 * Fragments are added to the back stack without tags.
	 * @param transaction
	 * @param type
	 * @param data
	 */
	private void showLandscapeFragment(FragmentTransaction transaction, ScreenType type, Bundle data) {
	
		// ScreenType.Map has no case here, because the map always stays in the map frame in
		// landscape. A Map request commits an empty transaction.
		switch(type) {
			case Detail:
				detailFragment = new ShopDetailFragment();
				detailFragment.setArguments(data);
				transaction.replace(R.id.main_frame_layout, detailFragment);
				transaction.addToBackStack(null);
				break;
			case List:
				listFragment = new ShopListFragment();
				listFragment.setArguments(data);
				transaction.replace(R.id.main_frame_layout, listFragment);
				transaction.addToBackStack(null);
				break;
			case Search:
				searchFragment = new SearchFragment();
				searchFragment.setArguments(data);
				transaction.replace(R.id.main_frame_layout, searchFragment);
				transaction.addToBackStack(null);
				break;
		}
	}

	/**
	 * Handles back behavior with ViewModes
	 */
	@Override
	public void onBackPressed() {
		ViewMode vMode = getCurrentMode();
		// A title showing the list title overrides getCurrentMode(). Back then behaves as in LIST
		// mode in either orientation, even where getCurrentMode() would give LIST_AND_MAP.
		if (titleView.getText().toString().compareTo(getString(R.string.title_main_list)) == 0) {
			//title shows the list, so treat it as list mode
			vMode = ViewMode.LIST;
		}
		// No known fragment is visible, so the list page is rebuilt rather than popping an entry.
		if (vMode == null) {
			//Portrait mode replace fragments
			if (!isLandscape) {
				// POP_BACK_STACK_INCLUSIVE pops the topmost "LIST" entry and everything above it,
				// so the showPage call below pushes the only list entry left
				// on the stack.
				getSupportFragmentManager().popBackStack("LIST", FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
			showPage(ScreenType.List, null, true);
		} else {
			switch(vMode) {
				case LIST:
					// With a filter active, back first clears it and reloads the list, then pops
					// to the page below it, if any. Without one, it asks before leaving.
					if (ShopSearcher.getInstance().isFilterActive()) {
						clearFilter();
						listFragment.requestReload();
						// The first list page stays: popping it would leave the screen empty.
						if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
							super.onBackPressed();
						}
					} else {
						showExitDialog();
					}
					break;
				case LIST_AND_MAP:
					// The landscape case checks the stored filter's custom flag rather than
					// ShopSearcher's active-filter state.
					if (ShopFilterStore.getShopFilter().isCustomFilter) {
						clearFilter();
						mapFragment.refresh();
						mapFragment.applyCamera();
						super.onBackPressed();
					} else {
						showExitDialog();
					}
					break;
				default:
					// In landscape the map beside the main frame is refreshed before the detail or
					// search entry is popped.
					if (isLandscape) {
						mapFragment.refresh();
						mapFragment.applyCamera();
					}
					super.onBackPressed();
					break;
			}
		}
	}

	/**
	 * Clears shop filtering and refresh headerview
	 */
	private void clearFilter() {

		// Searching with a freshly constructed filter replaces the current one, and the header is
		// refreshed to show the change.
		ShopSearcher.getInstance().search(new ShopFilter());
		headerController.refresh();
	}

	/**
	 * Shows exit dialog
	 */
	private void showExitDialog() {
		AlertDialog.Builder diaBuilder = new AlertDialog.Builder(this);
		diaBuilder.setTitle(R.string.exit_dialog_title);
		diaBuilder.setMessage(R.string.exit_dialog_message);
		diaBuilder.setPositiveButton(R.string.exit_dialog_positive, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				finish();
			}
		});
		diaBuilder.setNegativeButton(R.string.exit_dialog_negative, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				//Engedjuk folytatni az alkalmazas hasznalatat
			}
		});
		AlertDialog diaBox = diaBuilder.create();
		diaBox.show();
	}
	/**
	 * Makes the menu items and the home button visible and consistent with given ViewMode.
	 * If the mode is null, it is derived from the fragments found by tag.
	 * @param mode current view mode
	 */
	public void updateMenu(ViewMode mode) {
		if (mode != null) {
			switch (mode) {
				case LIST:
					getSupportActionBar().setDisplayHomeAsUpEnabled(false);
					getSupportActionBar().setHomeButtonEnabled(false);
					toMapItem.setVisible(true);
					toListItem.setVisible(false);
					searchItem.setVisible(true);
					infoItem.setVisible(true);
					break;
				case DETAIL:
					getSupportActionBar().setDisplayHomeAsUpEnabled(true);
					getSupportActionBar().setHomeButtonEnabled(true);
					toMapItem.setVisible(true);
					toListItem.setVisible(false);
					searchItem.setVisible(true);
					infoItem.setVisible(false);
					break;
				case MAP:
					getSupportActionBar().setDisplayHomeAsUpEnabled(true);
					getSupportActionBar().setHomeButtonEnabled(true);
					toMapItem.setVisible(false);
					toListItem.setVisible(true);
					searchItem.setVisible(true);
					infoItem.setVisible(true);
					break;
				case SEARCH:
					getSupportActionBar().setDisplayHomeAsUpEnabled(true);
					getSupportActionBar().setHomeButtonEnabled(true);
					toMapItem.setVisible(true);
					toListItem.setVisible(true);
					searchItem.setVisible(false);
					infoItem.setVisible(true);
					break;
				case LIST_AND_MAP:
					getSupportActionBar().setDisplayHomeAsUpEnabled(false);
					toMapItem.setVisible(false);
					toListItem.setVisible(false);
					searchItem.setVisible(true);
					infoItem.setVisible(true);
					break;
				case DETAIL_AND_MAP:
					getSupportActionBar().setDisplayHomeAsUpEnabled(true);
					getSupportActionBar().setHomeButtonEnabled(true);
					toMapItem.setVisible(false);
					toListItem.setVisible(true);
					searchItem.setVisible(true);
					infoItem.setVisible(true);
					break;
				case SEARCH_AND_MAP:
					getSupportActionBar().setDisplayHomeAsUpEnabled(true);
					getSupportActionBar().setHomeButtonEnabled(true);
					toMapItem.setVisible(false);
					toListItem.setVisible(true);
					searchItem.setVisible(false);
					infoItem.setVisible(true);
					break;
				default:
					getSupportActionBar().setDisplayHomeAsUpEnabled(true);
					getSupportActionBar().setHomeButtonEnabled(true);
					toMapItem.setVisible(true);
					toListItem.setVisible(false);
					searchItem.setVisible(true);
					infoItem.setVisible(true);
					break;
			}
		} else if (mode == null) {
			if (getSupportFragmentManager().findFragmentByTag("SEARCH") != null) {
				updateMenu(ViewMode.SEARCH);
			} else if (getSupportFragmentManager().findFragmentByTag("DETAIL") != null) {
				updateMenu(ViewMode.DETAIL);
			} else if (getSupportFragmentManager().findFragmentByTag("MAP") != null) {
				updateMenu(ViewMode.MAP);
			} else if (getSupportFragmentManager().findFragmentByTag("LIST") != null) {
				updateMenu(ViewMode.LIST);
			}
		} else {
			getSupportFragmentManager().popBackStack("LIST", FragmentManager.POP_BACK_STACK_INCLUSIVE);
			showPage(ScreenType.List, null, false);
		}
	}

	/**
	 * Refreshes the menu with current ViewMode
	 */
	public void refreshMenu() {
		updateMenu(getCurrentMode());
	}

	/**
	 * Called when the map page resumes: the title follows the map page
	 */
	public void onMapShown() {
		refreshMode();
	}

	/**
	 * Called when the map page resumes: the menu follows the map page
	 */
	public void refreshMapControls() {
		refreshMenu();
	}

	@Override
	public void onItemSelected(int shopId, boolean popBackStack) {
		Bundle data = new Bundle();
		data.putInt("ShopId", shopId);
		data.putBoolean("POP_BACK_STACK", popBackStack);
		showPage(ScreenType.Detail, data, true);
		if (isLandscape) {
			mapFragment.refresh();
			mapFragment.showShop(shopId);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// With a location provider enabled, shops are loaded from locationListener as fixes
		// arrive. Without one, they are loaded immediately with the current filter.
		if (LocationTracker.getInstance().isAnyProviderEnabled()) {
			LocationTracker.getInstance().startUpdates(locationListener);
		} else {
			loadShops();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Mirrors onResume. Updates stop and any running load is cancelled, so no task outlives
		// the pause.
		LocationTracker.getInstance().stopUpdates();
		cancelLoading();
	}
	
	@Override
	public void onFilterChanged(ShopFilter filter) {
		// Filter changes are dropped while the activity is finishing or a load is still running.
		// The list page is shown first, then the load starts.
		if (!isFinishing() && canLoadShops()) {
			showPage(ScreenType.List, null, true);
			runShopLoad(filter);
		}
	}

	final void loadShops() {
		runShopLoad(ShopSearcher.getInstance().getFilter());
	}

	private void runShopLoad(ShopFilter filter) {
		if (canLoadShops()) {
			shopLoadTask = new ShopFilterTask(this, filter);
			shopLoadTask.execute();
		}
	}

	final boolean canLoadShops() {
		// Only one load task runs at a time. A PENDING or FINISHED task, or none at all, allows a
		// new one.
		return shopLoadTask == null || shopLoadTask.getStatus() != AsyncTask.Status.RUNNING;
	}

	private void cancelLoading() {
		if (shopLoadTask != null) {
			// The reference is cleared so canLoadShops() returns true after the next onResume,
			// even if the cancelled task has not finished yet.
			shopLoadTask.cancel(true);
			shopLoadTask = null;
		}
		// Cancelling counts as success, so the progress bar is hidden.
		updateProgress(true);
	}

	/**
	 * Refreshes every fragment at the screen
	 */
	final void refreshAll() {
		if (isFinishing()) {
			return;
		}
		headerController.refresh();
		// Only a visible list is reloaded. A list held on the back stack is left as it is.
		if (listFragment.isVisible()) {
			listFragment.requestReload();
		}
		if (mapFragment != null && mapFragment.isVisible()) {
			mapFragment.refresh();
			mapFragment.applyCamera();
		}

		refreshMode();
	}

	void updateProgress(boolean success) {
		if (success) {
			progressBar.setVisibility(View.GONE);
		} else {
			// On failure the bar stays visible only while a provider is enabled but no location
			// fix exists yet.
			if (LocationTracker.getInstance().isAnyProviderEnabled()) {
				if (LocationTracker.getInstance().getLastLocation() != null) {
					progressBar.setVisibility(View.GONE);
				}
			} else {
				progressBar.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onNavigate(int shopId) {
		Shop shop = ShopSearcher.getInstance().getShop(shopId);
		Intent intent = new Intent(Intent.ACTION_VIEW, 
				Uri.parse("http://maps.google.com/maps?&daddr=" + shop.lat + "," + shop.lng));
		startActivity(intent);
	}

	@Override
	public void onShowOnMap(int shopId, boolean popBackStack) {
		if (isLandscape) {
			mapFragment.showShop(shopId);
		} else {
			// In portrait, either the top entry is popped at once or a new map page is pushed.
			// Either way, the shop is passed with its id to a WaitUntilVisibleTask.
			if (popBackStack) {
				Log.d("TrafikNDN", "popBackstack() in onShowOnMapListener()");
				getSupportFragmentManager().popBackStackImmediate();
			} else {
				showPage(ScreenType.Map, null, true);
			}
			WaitUntilVisibleTask task = new WaitUntilVisibleTask(this, shopId);
			task.execute();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getSupportMenuInflater().inflate(R.menu.menu_main, menu);

		toListItem = menu.findItem(R.id.menu_to_list);
		toMapItem = menu.findItem(R.id.menu_to_map);
		searchItem = menu.findItem(R.id.menu_search);
		infoItem = menu.findItem(R.id.menu_info);
		// The items are cached before refreshMenu, because updateMenu sets visibility on all four
		// of them.
		refreshMenu();

		return super.onCreateOptionsMenu(menu);
	}
	
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
	    // If any cached item is missing, the menu is inflated again, so updateMenu,
	    // disableMenuItems and enableMenuItems never meet a null item.
	    if (toMapItem == null || toListItem == null || searchItem == null || infoItem == null) {
            menu.clear();
            getSupportMenuInflater().inflate(R.menu.menu_main, menu);
            toListItem = menu.findItem(R.id.menu_to_list);
            toMapItem = menu.findItem(R.id.menu_to_map);
            searchItem = menu.findItem(R.id.menu_search);
            infoItem = menu.findItem(R.id.menu_info);
            refreshMenu();
        }
        return super.onPrepareOptionsMenu(menu);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Bundle data = null;
		switch (item.getItemId()) {
			case android.R.id.home:
				//Portrait mode list_fragment
				if (!isLandscape) {
					getSupportFragmentManager().popBackStack("LIST", FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}
				showPage(ScreenType.List, null, true);
				break;
			case R.id.menu_to_map:
				// A detail or search page reporting isPopBackStack() is popped to go back, instead
				// of pushing another map page.
				if (getCurrentMode() == ViewMode.DETAIL && detailFragment.isPopBackStack()) {
					getSupportFragmentManager().popBackStack();
				} else if (getCurrentMode() == ViewMode.SEARCH && searchFragment.isPopBackStack()) {
					getSupportFragmentManager().popBackStack();
				} else {
					showPage(ScreenType.Map, null, true);
				}
				refreshAll();
				break;
			case R.id.menu_to_list:
				//Portrait mode list_fragment
				if (!isLandscape) {
					getSupportFragmentManager().popBackStack("LIST", FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}
				showPage(ScreenType.List, null, true);
				break;
			case R.id.menu_search:
				if (getCurrentMode() == ViewMode.MAP) {
					// A search opened from the map gets POP_BACK_STACK set to true in its
					// arguments.
					data = new Bundle();
					data.putBoolean("POP_BACK_STACK", true);
				}
				showPage(ScreenType.Search, data, true);
				break;
			case R.id.menu_info:
				showAboutDialog();
				break;
			default:
				break;
		}
		// All items stay disabled until enableMenuItems runs, so quick repeated taps do not stack
		// several transactions. DelayTask receives a 500 ms delay.
		disableMenuItems();
		DelayTask task = new DelayTask(this, 500L);
		task.execute();
		return super.onOptionsItemSelected(item);
	}
	
	private void disableMenuItems() {
		toListItem.setEnabled(false);
		toMapItem.setEnabled(false);
		searchItem.setEnabled(false);
		infoItem.setEnabled(false);
	}
	
	final void enableMenuItems() {
		toListItem.setEnabled(true);
		toMapItem.setEnabled(true);
		searchItem.setEnabled(true);
		infoItem.setEnabled(true);
	}

	private void showAboutDialog() {
		new AboutDialog(MainActivity.this, new AboutListener() {
			@Override
			public void onAboutLinkClicked() {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.about_dialog_description5_link)));
				startActivity(i);
			}
		}).show();
	}
}
