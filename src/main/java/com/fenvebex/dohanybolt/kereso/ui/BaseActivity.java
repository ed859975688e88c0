/*
 * Base for activities that locks large and larger screens to landscape when created. Subclasses
 * can also call isLargeScreen to choose layouts.
 */
package com.fenvebex.dohanybolt.kereso.ui;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Base activity to handle resolution issue
 *
 */
public abstract class BaseActivity extends SherlockFragmentActivity {

	/**
	 * locks large screens to landscape orientation
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(isLargeScreen()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}
	
	protected boolean isLargeScreen() {
		// Screen size classes grow with their value, so the >= test also takes in extra-large
		// screens.
		return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

}
