/*
 * Application subclass that starts ACRA, keeps the application context in a static field for code
 * that has no Context of its own, and installs the core library's logger.
 */
package com.fenvebex.dohanybolt.kereso;

import android.app.Application;
import android.content.Context;

import com.zalvivan.corelibrary.log.Logger;
import com.zalvivan.corelibrary.log.LoggerHolder;

import org.acra.ACRA;

public class ShopApplication extends Application {

	/**
	 * Set in onCreate; code that reads it before the application is created gets null.
	 */
	public static Context	appContext;

	@Override
	public void onCreate() {
		super.onCreate();
		ACRA.init(this);
		appContext = getApplicationContext();

		initCoreLibrary();
	}

	private void initCoreLibrary() {
		LoggerHolder.setLogger(new Logger() {

			@Override
			public boolean isEnabled() {
				// Logging through this logger is turned off; its tag is the app name.
				return false;
			}

			@Override
			public String getTag() {
				return getString(R.string.app_name);
			}
		});

	}
}
