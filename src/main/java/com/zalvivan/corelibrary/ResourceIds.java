package com.zalvivan.corelibrary;

/**
 * Resource ids the library's views look up, taken from the library's R (res/values/ids.xml).
 */
public class ResourceIds {

	/**
	 * Id of the inline header container of a SectionedAdapter row.
	 */
	public static final int boadapter_list_item_header = R.id.boadapter_list_item_header;
}
