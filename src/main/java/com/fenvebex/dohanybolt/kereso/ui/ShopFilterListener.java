/*
 * Callback that receives a changed ShopFilter.
 */
package com.fenvebex.dohanybolt.kereso.ui;

import com.fenvebex.dohanybolt.kereso.bo.ShopFilter;

public interface ShopFilterListener {
	
	public void onFilterChanged(ShopFilter filter);
}
