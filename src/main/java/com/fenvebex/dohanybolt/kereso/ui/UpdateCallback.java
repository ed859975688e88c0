package com.fenvebex.dohanybolt.kereso.ui;

/**
 * Holds the splash activity so results can be posted to its UI thread.
 */
abstract class UpdateCallback {
		
		final SplashActivity activity;
		
		UpdateCallback(SplashActivity activity) {
			this.activity = activity;
		}
		
		/**
		 * Called from a background thread
		 * @param hasUpdate whether a database update is available
		 */
		public abstract void onUpdateChecked(boolean hasUpdate);
}
