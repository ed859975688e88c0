package com.zalvivan.corelibrary.adapter;

/**
 * Splits the items of a SectionedAdapter into sections.
 */
public interface SectionProvider<T> {

	/**
	 * @return true if the item at position is the first item of its section
	 */
	boolean startsSection(T item, int position);

	/**
	 * @return an id equal for all items of the same section
	 */
	Object getHeaderId(T item, int position);
}
