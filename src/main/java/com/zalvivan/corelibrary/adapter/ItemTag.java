/*
 * Lets SectionedAdapter reuse a recycled row and reach its header and item views without calling
 * findViewById.
 */
package com.zalvivan.corelibrary.adapter;

import android.view.View;

/**
 * Tag of a SectionedAdapter row that has an inline header: holds the row's header and item views.
 */
public class ItemTag {

	final View headerView;
	final View itemView;

	ItemTag(View headerView, View itemView) {
		this.headerView = headerView;
		this.itemView = itemView;
	}
}
