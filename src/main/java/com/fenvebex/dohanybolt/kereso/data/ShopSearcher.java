/*
 * Holds the shop and city lists from ShopQueries and answers filtered, sorted searches over them
 * on one shared instance. searchWith reloads the lists when the stored database timestamp is newer
 * than the last load, saves the filter, reads the last location from LocationTracker, then keeps
 * the shops the filter does not exclude, measures their distance and sorts them. The kept shops
 * are copied under a lock into the shared results list, skipping incomplete or placeholder entries
 * and capping the count. getResults hands out a copy, and getShop looks shops up by id in the map
 * built at load time.
 */
package com.fenvebex.dohanybolt.kereso.data;

import android.location.Location;
import android.util.SparseArray;

import com.fenvebex.dohanybolt.kereso.bo.City;
import com.fenvebex.dohanybolt.kereso.bo.Shop;
import com.fenvebex.dohanybolt.kereso.bo.ShopFilter;
import com.fenvebex.dohanybolt.kereso.database.ProgressListener;
import com.fenvebex.dohanybolt.kereso.database.ShopQueries;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class ShopSearcher {
    private static ShopSearcher instance;
    /**
     * One shared output buffer for Location.distanceBetween; only element 0, the distance in
     * metres, is read.
     */
    private static float[] sResults = new float[1];

    private List<City> cities;
    private List<Shop> shops;
    /**
     * Database timestamp seen at the last refresh; starts at 0.
     */
    private long lastUpdate;
    private SparseArray<Shop> shopsById;
    private ShopFilter filter;
    private Location userLocation;

    private final Comparator<Shop> addressOrder;
    private final Comparator<Shop> distanceOrder;
    private final Comparator<Shop> rooftopOrder;

	private final List<Shop> results;

    private ShopSearcher() {
        Collator collator = Collator.getInstance(Locale.getDefault());
        collator.setStrength(Collator.TERTIARY);
        // The collator follows the default locale's alphabet, and tertiary strength also tells
        // apart case and accents.
        addressOrder = new Comparator<Shop>() {
            @Override
            public int compare(Shop a, Shop b) {
                int order = collator.compare(a.city, b.city);
                if(order == 0) {
                    order = collator.compare(a.district, b.district);
                }
                if(order == 0) {
                    order = collator.compare(a.address, b.address);
                }
                return order;
            }
        };
        distanceOrder = new Comparator<Shop>() {
            @Override
            public int compare(Shop shop, Shop shop2) {
                // A negative distance, set when no user location is known, makes the pair compare
                // equal.
                return (shop.distance >= 0 && shop2.distance >= 0)
                        ? Float.compare(shop.distance, shop2.distance) : 0;
            }
        };
        rooftopOrder = new Comparator<Shop>() {
            @Override
            public int compare(Shop shop1, Shop shop2) {
                // ROOFTOP shops sort before all others and shops in the same group compare equal,
                // so a stable sort keeps their earlier order within each group.
                return isNotRooftop(shop1) ? (isNotRooftop(shop2) ? 0 : 1) : (isNotRooftop(shop2) ? -1 : 0);
            }
        };
        results = new ArrayList<Shop>();
    }

    public static ShopSearcher getInstance() {
        if(instance == null) {
            instance = new ShopSearcher();
        }
        return instance;
    }

    /** lazy getter */
    public ShopFilter getFilter() {
        if(filter == null) {
            filter = ShopFilterStore.getActiveShopFilter();
        }
        return filter;
    }

	public static void saveFilter(ShopFilter filter) {
		ShopFilterStore.saveLastSearch(filter);
	}

	public static ShopFilter getLastSearch() {
		return ShopFilterStore.getLastSearch();
	}

    private void refreshIfStale() {
        refreshData(null);
    }

    private void refreshData(ProgressListener progressListener) {
        long databaseTimestamp = ShopFilterStore.getDatabaseTimestamp();
        // Both lists reload when the timestamp advances, and a missing list loads on first use.
        // Example: lastUpdate 100 and stored 150 reload both, then lastUpdate becomes 150.
        if(cities == null || databaseTimestamp > lastUpdate) {
            loadCities();
        }
        if(shops == null || databaseTimestamp > lastUpdate) {
            loadShops(progressListener);
        }
        lastUpdate = databaseTimestamp;
    }

    private void loadCities() {
        this.cities = ShopQueries.loadCities();
        final Collator collator = Collator.getInstance(Locale.getDefault());
        collator.setStrength(Collator.TERTIARY);
        Collections.sort(cities, new Comparator<City>() {
            @Override
            public int compare(City a, City b) {
                return collator.compare(a.name, b.name);
            }
        });
        // Names that are exactly equal are ordered by ascending zip; all others fall back to the
        // collator, as in the first pass.
        Collections.sort(cities, new Comparator<City>() {
            @Override
            public int compare(City a, City b) {
                /* order by postal code if names are the same */
                return (a.name.compareTo(b.name) == 0 && a.zip != b.zip)
                        ? (a.zip < b.zip ? -1 : 1) : collator.compare(a.name, b.name);
            }
        });
    }

    public List<City> getCities() {
        refreshIfStale();
        return cities;
    }

    private void loadShops(ProgressListener listener) {
        this.shops = ShopQueries.loadShops(listener);
        shopsById = new SparseArray<Shop>();
        for (Shop shop : shops) {
            // A later shop with the same id replaces the earlier entry, so getShop returns the
            // last one loaded.
            shopsById.put(shop.id, shop);
        }
    }

    public void search(ShopFilter filter) {
        searchWith(filter, null);
    }

    public void searchWith(ShopFilter filter, ProgressListener listener) {
        refreshData(listener);
        applyFilter(filter);
        // The location is read once per search, so every shop's distance uses the same fix.
        userLocation = LocationTracker.getInstance().getLastLocation();

        /* shops filtered by city, address, openAt */
        final List<Shop> results = new ArrayList<Shop>();
        for (Shop shop : shops) {
            if (!isExcluded(shop)) {
                results.add(shop);
                computeDistance(shop);
            }
        }
        sortShops(results);

        synchronized (this.results) {
            this.results.clear();

        	for (Shop candidateForResult : results) {
        		// The size is checked before adding, so when the filter is inactive, or open-at or
        		// card filtering is on, the loop stops once 251 shops are kept.
        		if (!isFilterActive() && this.results.size() > 250) {
        			break;
				}
        		if (filter.openAtEnabled || filter.isCreditCardAccepted) {
        			if (this.results.size() > 250) {
            			break;
    				}
				}
        		// Shops with an empty city, zip or address, a zip of "0" or an address of "--" are
        		// never shown and do not count toward the cap.
        		if (hasMissingFields(candidateForResult)
                        || isPlaceholder(candidateForResult)) {
        			continue;
        		}
        		// Card filtering happens here, after sorting, rather than in isExcluded.
        		if (filter.isCreditCardAccepted) {
        			if (candidateForResult.isCreditCardAccepted) {
            			this.results.add(candidateForResult);
            		} else {
                		continue;
            		}
				} else {
					this.results.add(candidateForResult);
				}
			}
        }

        // The stable rooftop sort moves ROOFTOP shops to the front while each group keeps the
        // order sortShops gave it.
        if (!isFilterActive()) {
            Collections.sort(this.results, rooftopOrder);
        }
	}

    private void applyFilter(ShopFilter filter) {
        this.filter = filter;
        ShopFilterStore.saveShopFilter(filter);
    }

    /**
     * whether the shop is filtered out by the current filter
     */
    private boolean isExcluded(Shop shop) {
        // With a custom filter a shop must match city and district ignoring case, contain the
        // address text and, if open-at is on, be open at the chosen day and minute; without one
        // only the open-at check can exclude it.
        return filter.isCustomFilter
                ? !(shop.city.equalsIgnoreCase(filter.city.name)
                    && shop.district.equalsIgnoreCase(filter.city.district)
                    && matchesAddress(shop.address, filter.address)
                    && (filter.openAtEnabled
                            ? shop.isOpenAt(filter.getDayOfWeek(), filter.openAtMinOfDay) : true))
                : (filter.openAtEnabled ? !shop.isOpenAt(filter.getDayOfWeek(), filter.openAtMinOfDay) : false);
    }

    private boolean matchesAddress(String shopAddress, String address) {
        // A null or empty address matches every shop; otherwise it is a case-insensitive substring
        // test, so "street" matches "Main Street 3".
        return address == null || address.length() == 0
                || (address.length() > 0
                    && shopAddress.toLowerCase().contains(address.toLowerCase()));
    }

    private void sortShops(List<Shop> results) {
        // This is the filter applyFilter just stored, so the ordering follows the current search.
        ShopFilter filter = getFilter();
        // Open-at searches go nearest first and then move ROOFTOP shops ahead; custom searches
        // without open-at go by city, district and address; every other case goes by distance.
        if (filter.openAtEnabled) {
            Collections.sort(results, distanceOrder);
            Collections.sort(results, rooftopOrder);
        } else {
            if (!filter.isCustomFilter && filter.isCreditCardAccepted) {
                Collections.sort(results, distanceOrder);
            } else if (filter.isCustomFilter) {
                Collections.sort(results, addressOrder);
            } else {
                Collections.sort(results, distanceOrder);
            }
        }
    }

    private boolean hasMissingFields(Shop shop) {
        return shop.city.compareTo("") == 0 || shop.zip.compareTo("") == 0 //$NON-NLS-1$//$NON-NLS-2$
                || shop.address.compareTo("") == 0; //$NON-NLS-1$
    }

    private boolean isPlaceholder(Shop shop) {
        return shop.zip.compareTo("0") == 0 || shop.address.compareTo("--") == 0; //$NON-NLS-1$//$NON-NLS-2$
    }

    final boolean isNotRooftop(Shop shop) {
        return shop.locationType.compareTo("ROOFTOP") != 0; //$NON-NLS-1$
    }

    public List<Shop> getResults() {
    	// notNull
        return new ArrayList<Shop>(results);
    }

    /**
     * compute and sets the distance for the shop based on the set userLocation
     */
    public void computeDistance(Shop shop) {
        if(userLocation == null) {
            shop.distance = -1;
            return;
        }
        
        // The distance runs from the shop to the user's last location; with no location the value
        // stays -1, which distanceOrder leaves unordered.
        Location.distanceBetween(shop.lat, shop.lng,
                userLocation.getLatitude(), userLocation.getLongitude(), sResults);
        shop.distance = sResults[0]; 
    }

    public Shop getShop(int id) {
        // shopsById is built by loadShops, so this needs an earlier search or getCities call.
        return shopsById.get(id);
    }

    public boolean isFilterActive() {
        return getFilter().isFilterEnabled();
    }
}
