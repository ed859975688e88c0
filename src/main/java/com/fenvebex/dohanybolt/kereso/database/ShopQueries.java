/*
 * Reads shop rows and city names from the read-only database. Each query opens the shared handle
 * through DatabaseManager and always releases it in a finally block, so the open count stays
 * balanced even when a query throws. Rows are copied into plain Shop and City objects before the
 * cursor is closed.
 */
package com.fenvebex.dohanybolt.kereso.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.fenvebex.dohanybolt.kereso.bo.City;
import com.fenvebex.dohanybolt.kereso.bo.Shop;

import java.util.ArrayList;
import java.util.List;

public final class ShopQueries
{

    /**
     * Maps every row of Trafik into a Shop, reporting progress from 0 up to about 100. Throws
     * whatever the open or query throws, after releasing the database.
     */
    public static List<Shop> loadShops(final ProgressListener progressListener) {
        List<Shop> shops;
        try {
            if (progressListener != null)
                progressListener.onProgress(0);

            SQLiteDatabase db = DatabaseManager.open();

            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            // Cursor reads below are by position, so this order must match the index used for each
            // field.
            final String[] columns = new String[]{"Id", "Zip", "City", "District", "Address", "Lat", "Lng", "OpenMonStart1", "OpenMonEnd1", "OpenMonStart2", "OpenMonEnd2", "OpenTueStart1", "OpenTueEnd1", "OpenTueStart2", "OpenTueEnd2", "OpenWedStart1", "OpenWedEnd1", "OpenWedStart2", "OpenWedEnd2", "OpenThuStart1", "OpenThuEnd1", "OpenThuStart2", "OpenThuEnd2", "OpenFriStart1", "OpenFriEnd1", "OpenFriStart2", "OpenFriEnd2", "OpenSatStart1", "OpenSatEnd1", "OpenSatStart2", "OpenSatEnd2", "OpenSunStart1", "OpenSunEnd1", "OpenSunStart2", "OpenSunEnd2", "LocationType", "AcceptsCardPayment", "Longitude", "Latitude"};
            builder.setTables("Trafik");
            final Cursor query = builder.query(db, columns, null, null, null, null, null);

            shops = new ArrayList<Shop>();
            try {
                final int count = query.getCount();
                // Report progress roughly every 3 percent, at least every item
                final int progressStep = Math.max(1, (int)(count * 0.033));
                int i = 0;
                for (query.moveToFirst(); !query.isAfterLast(); query.moveToNext()) {
                    Shop shop = new Shop();

                    shop.id = query.getInt(0);
                    shop.zip = query.getString(1);

                    shop.city = query.getString(2);

                    shop.district = query.getString(3);
                    shop.address = query.getString(4);

                    shop.lat = query.getDouble(5);
                    shop.lng = query.getDouble(6);

                    shop.openMonStart1 = query.getInt(7);
                    shop.openMonEnd1 = query.getInt(8);
                    shop.openMonStart2 = query.getInt(9);
                    shop.openMonEnd2 = query.getInt(10);

                    shop.openTueStart1 = query.getInt(11);
                    shop.openTueEnd1 = query.getInt(12);
                    shop.openTueStart2 = query.getInt(13);
                    shop.openTueEnd2 = query.getInt(14);

                    shop.openWedStart1 = query.getInt(15);
                    shop.openWedEnd1 = query.getInt(16);
                    shop.openWedStart2 = query.getInt(17);
                    shop.openWedEnd2 = query.getInt(18);

                    shop.openThuStart1 = query.getInt(19);
                    shop.openThuEnd1 = query.getInt(20);
                    shop.openThuStart2 = query.getInt(21);
                    shop.openThuEnd2 = query.getInt(22);

                    shop.openFriStart1 = query.getInt(23);
                    shop.openFriEnd1 = query.getInt(24);
                    shop.openFriStart2 = query.getInt(25);
                    shop.openFriEnd2 = query.getInt(26);

                    shop.openSatStart1 = query.getInt(27);
                    shop.openSatEnd1 = query.getInt(28);
                    shop.openSatStart2 = query.getInt(29);
                    shop.openSatEnd2 = query.getInt(30);

                    shop.openSunStart1 = query.getInt(31);
                    shop.openSunEnd1 = query.getInt(32);
                    shop.openSunStart2 = query.getInt(33);
                    shop.openSunEnd2 = query.getInt(34);

                    shop.locationType = query.getString(35);
                    // Only a stored value of exactly 1 counts as accepting cards.
                    shop.isCreditCardAccepted = query.getInt(36) == 1;

                    // Missing text columns become empty strings, so display and search code gets
                    // no nulls for these four fields.
                    shop.zip = (shop.zip == null) ? "" : shop.zip;
                    shop.city = (shop.city == null) ? "" : shop.city;
                    shop.district = (shop.district == null) ? "" : shop.district;
                    shop.address = (shop.address == null) ? "" : shop.address;

                    double longitude = query.getDouble(37);
                    double latitude = query.getDouble(38);

                    // A nonzero Longitude and Latitude pair overrides Lat and Lng and marks the
                    // shop ROOFTOP. The override is skipped when the shop is already ROOFTOP or
                    // either value is 0.
                    if (Double.compare(longitude, 0) != 0 && Double.compare(latitude, 0) != 0)
                    {
                        if (shop.locationType.compareTo("ROOFTOP") != 0)
                        {
                            shop.lng = longitude;
                            shop.lat = latitude;
                            shop.locationType = "ROOFTOP";
                        }
                    }

                    shops.add(shop);

                    i++;
                    // i % progressStep triggers every step rows; the percent is computed from i
                    // and count, for example 33 of 1000 gives 3.
                    if (i % progressStep == 0 && progressListener != null) {
                        double percent = (double)i/(double)count * 100.0;
                        progressListener.onProgress((int)percent);
                    }
                }
            }
            finally {
                query.close();
            }
        }

        finally {
            DatabaseManager.close();
        }
        return shops;
    }

    /**
     * Returns one City per distinct trimmed city name, ordered by city and then zip.
     */
    public static List<City> loadCities() {
        try {
            SQLiteDatabase db = DatabaseManager.open();

            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables("trafik");

            // The union adds a Zip-0, empty-District row for every city to the rows that have a
            // district. GROUP BY NAME then keeps one row per name, taking District and Zip from
            // whichever grouped row SQLite picks.
            String query = "SELECT " +
                    "NAME, City, District, Zip " +
                    "FROM " +
                    "(SELECT Zip as Zip, trim(City) as City, trim(City) as NAME, trim(District) as District FROM trafik WHERE length(trim(District)) > 0 UNION SELECT 0 as Zip, trim(City) as City, trim(City) as NAME, '' as District FROM trafik) "+
                    "GROUP BY NAME "+
                    "ORDER BY City, Zip";

            final Cursor cursor = db.rawQuery(query, null);

            List<City> cities = new ArrayList<City>();
            try {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    // Arguments are NAME, City, District and Zip in select-list order.
                    City city = new City(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3));
                    cities.add(city);
                }
            }
            finally {
                cursor.close();
            }
            return cities;
        }

        finally {
            DatabaseManager.close();
        }
    }
}
