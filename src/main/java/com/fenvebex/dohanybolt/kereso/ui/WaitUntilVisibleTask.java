/*
 * Waits in the background until the activity's map fragment is visible. Then, on the UI thread, it
 * asks the fragment to show the shop at the given index.
 */
package com.fenvebex.dohanybolt.kereso.ui;

import android.os.AsyncTask;

class WaitUntilVisibleTask extends AsyncTask<Void, Void, Void> {
		
		final MainActivity activity;
		
		/**
		 * Passed unchanged to showShop once the wait ends.
		 */
		private int index;
		
		public WaitUntilVisibleTask(MainActivity activity, int index) {
			this.activity = activity;
			this.index = index;
		}
		
		protected Void doInBackground(Void... params) {
			// Polls every 100 ms until the map shows or the activity finishes. An interrupt ends
			// the wait.
			while(activity.mapFragment.isVisible() == false && !activity.isFinishing()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return null;
				}
			}
			return null;
		}
		
		protected void onPostExecute(Void result){
			selectItemAfterWait(result);
		}
		
		protected void selectItemAfterWait(Void result) {
			super.onPostExecute(result);
			// Showing is skipped when the wait ended because the activity was finishing.
			if(activity == null || activity.isFinishing()) return;
			activity.mapFragment.showShop(index);
		}
	}
