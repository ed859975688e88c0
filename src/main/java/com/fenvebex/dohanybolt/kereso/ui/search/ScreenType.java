/*
 * Lists four screen kinds: list, detail, search and map.
 */
package com.fenvebex.dohanybolt.kereso.ui.search;

public enum ScreenType {
	List,
	Detail,
	Search,
	Map
}
