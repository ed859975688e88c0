package com.fenvebex.dohanybolt.kereso;

import android.app.Application;
import android.content.Context;

import com.zalvivan.corelibrary.log.a;
import com.zalvivan.corelibrary.log.b;

import org.acra.ACRA;

public class ShopApplication extends Application {

	public static Context	appContext;

	@Override
	public void onCreate() {
		super.onCreate();
		ACRA.init(this);
		appContext = getApplicationContext();

		initCoreLibrary();
	}

	private void initCoreLibrary() {
		a.a(new b() {

			@Override
			public boolean b() {
				return false;
			}

			@Override
			public String a() {
				return getString(R.string.app_name);
			}
		});

	}
}
