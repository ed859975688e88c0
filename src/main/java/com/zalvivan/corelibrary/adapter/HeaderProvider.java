package com.zalvivan.corelibrary.adapter;

import android.view.View;

/**
 * SectionProvider that also shows a header view above the first item of each section.
 */
public interface HeaderProvider<T> extends SectionProvider<T> {

	/**
	 * @return the layout resource of a section header
	 */
	int getHeaderLayout();

	/**
	 * Fills a header view inflated from getHeaderLayout() for the section of item.
	 */
	void bindHeader(View view, T item, int position);
}
