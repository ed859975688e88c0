/*
 * Screen layouts: list, detail, search or map alone, or each beside a map.
 */
package com.fenvebex.dohanybolt.kereso.ui;

public enum ViewMode {
	LIST, DETAIL, SEARCH, MAP, LIST_AND_MAP, DETAIL_AND_MAP, SEARCH_AND_MAP
}
