/*
 * Runs a shop search for one filter off the UI thread. onPreExecute shows the activity's progress
 * bar, doInBackground calls ShopSearcher, and the finishing step either refreshes the activity or
 * toasts the error message. Every ending path, whether success, error, cancel or a finishing
 * activity, calls updateProgress(false) and clears activity.shopLoadTask.
 */
package com.fenvebex.dohanybolt.kereso.ui;

import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.fenvebex.dohanybolt.kereso.bo.ShopFilter;
import com.fenvebex.dohanybolt.kereso.data.ShopSearcher;

class ShopFilterTask extends AsyncTask<Void, Void, Void> {
		
		final MainActivity activity;
		
		private ShopFilter filter;
		
		private Exception error;
		
		public ShopFilterTask(MainActivity activity, ShopFilter filter) {
			this.activity = activity;
			this.filter = filter;
		}
		
		protected void onPreExecute() {
			super.onPreExecute();
			this.activity.progressBar.setVisibility(View.VISIBLE);
		};

		protected Void doInBackground(Void... params) {
			try {
				ShopSearcher.getInstance().search(filter);
			} catch (Exception ex) {
				// Any exception is stored rather than rethrown, so it reaches the UI thread for
				// the toast.
				error = ex;
			}
			return null;
		}
		
		protected void onPostExecute(Void result){
			showResult(result);
		}
		
		protected void showResult(Void result) {
			super.onPostExecute(result);
			// A finishing activity gets neither a refresh nor a toast, only the cleanup.
			if(activity.isFinishing()) {
				activity.updateProgress(false);
				activity.shopLoadTask = null;
				return;
			}
			// on successful load do refresh
			if(error == null) {
				activity.refreshAll();
			} else {
				// show loading error
				Toast toast = Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG);
				toast.show();
			}	
			activity.updateProgress(false);
			activity.shopLoadTask = null;
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			activity.updateProgress(false);
			activity.shopLoadTask = null;
		}
	}
