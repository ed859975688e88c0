package com.fenvebex.dohanybolt.kereso.ui.search;

import com.fenvebex.dohanybolt.kereso.bo.Shop;

import java.util.Comparator;

/**
 * Puts ROOFTOP shops before others. Two ROOFTOP shops, or two others, compare as 0, so the order
 * from the earlier distance sort stays.
 */
class RooftopComparator implements Comparator<Shop> {
    final MapFragment mapFragment;

    RooftopComparator(MapFragment mapFragment) {
        this.mapFragment = mapFragment;
    }

    @Override
    public int compare(Shop a, Shop b) {
        return compareRooftop(a, b);
    }

    public int compareRooftop(Shop a, Shop b) {
        int compareResult = 0;
        if (mapFragment.isNotRooftop(a)) {
            compareResult = mapFragment.isNotRooftop(b) ? 0 : 1;
        } else if (mapFragment.isNotRooftop(b)) {
            compareResult = -1;
        }
        return compareResult;
    }
}
