/*
 * Callback taking a shop id and whether to pop the back stack.
 */
package com.fenvebex.dohanybolt.kereso.ui;

public interface ItemSelectListener {
	
	void onItemSelected(int shopId, boolean popBackStack);
}
