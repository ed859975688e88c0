package com.fenvebex.dohanybolt.kereso.ui;

import android.os.AsyncTask;

/**
 * Waits off the UI thread until the map fragment is visible, then selects index on the UI thread.
 */
class WaitUntilVisibleTask extends AsyncTask<Void, Void, Void> {
		
		final MainActivity activity;
		
		private int index;
		
		public WaitUntilVisibleTask(MainActivity activity, int index) {
			this.activity = activity;
			this.index = index;
		}
		
		protected Void doInBackground(Void... params) {
			// Polls every 100 ms with no time limit. An interrupt is printed and polling
			// continues.
			while(activity.mapFragment.isVisible() == false) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		
		protected void onPostExecute(Void result){
			selectItemAfterWait(result);
		}
		
		protected void selectItemAfterWait(Void result) {
			super.onPostExecute(result);
			if(activity == null || activity.isFinishing()) return;
			activity.mapFragment.showShop(index);
		}
	}
