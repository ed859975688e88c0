/*
 * Background task that sleeps for a set time. Then, on the UI thread, it re-enables the
 * MainActivity menu items unless the activity is null or finishing.
 */
package com.fenvebex.dohanybolt.kereso.ui;

import android.os.AsyncTask;

class DelayTask extends AsyncTask<Void, Void, Void> {
		
		final MainActivity activity;
		
		private long delayMillis;
		
		public DelayTask(MainActivity activity, long millis) {
			this.activity = activity;
			this.delayMillis = millis;
		}
		
		protected Void doInBackground(Void... params) {
			try {
				Thread.sleep(delayMillis);
			} catch (InterruptedException e) {
				// An interrupt ends the sleep early, and the menu is still re-enabled afterwards.
				e.printStackTrace();
			}
			return null;
		}
		
		protected void onPostExecute(Void result){
			onDelayFinished(result);
		}
		
		protected void onDelayFinished(Void result) {
			super.onPostExecute(result);
			if(activity == null || activity.isFinishing()) return;
			activity.enableMenuItems();
		}
	}
