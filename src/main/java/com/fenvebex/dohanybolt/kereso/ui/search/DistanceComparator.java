/*
 * Orders shops by ascending distance field. Equal distances compare as 0, so a stable sort such as
 * Collections.sort keeps their earlier order.
 */
package com.fenvebex.dohanybolt.kereso.ui.search;

import com.fenvebex.dohanybolt.kereso.bo.Shop;

import java.util.Comparator;

class DistanceComparator implements Comparator<Shop> {
    final MapFragment mapFragment;

    DistanceComparator(MapFragment mapFragment) {
        this.mapFragment = mapFragment;
    }

    @Override
    public int compare(Shop a, Shop b) {
        return compareDistance(a, b);
    }

    /**
     * Returns -1, 0 or 1, e.g. distances 2 and 5 give -1.
     */
    public int compareDistance(Shop a, Shop b) {
        int compareResult = 0;
        if (a.distance < b.distance) {
            compareResult = -1;
        } else if (a.distance > b.distance) {
            compareResult = 1;
        }
        return compareResult;
    }
}
