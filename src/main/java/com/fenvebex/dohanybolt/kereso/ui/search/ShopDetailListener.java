/*
 * These are the callbacks the host activity implements to open a shop on the map or start
 * navigation.
 */
package com.fenvebex.dohanybolt.kereso.ui.search;

public interface ShopDetailListener {
    public void onShowOnMap(int shopId, boolean popBackStack);
    public void onNavigate(int shopId);
}
