/*
 * Background task behind the splash screen: compute updates the local database through
 * DatabaseUpdater, then runs a ShopSearcher search with the current filter, turning both progress
 * streams into label and percent pairs that onProgressUpdate shows. Parse and data failures are
 * shown on screen and swallowed, while a NetworkException leaves compute. handleResult calls
 * throwIfFailed to turn a stored failure into a message; without one it opens the main activity of
 * the shared SplashActivity.
 */
package com.fenvebex.dohanybolt.kereso.ui;

import android.app.Activity;
import android.view.View;

import com.zalvivan.corelibrary.log.DebugLog;
import com.zalvivan.corelibrary.task.SafeAsyncTask;
import com.fenvebex.dohanybolt.kereso.R;
import com.fenvebex.dohanybolt.kereso.data.DatabaseUpdater;
import com.fenvebex.dohanybolt.kereso.data.ShopSearcher;
import com.fenvebex.dohanybolt.kereso.database.ProgressListener;
import com.fenvebex.dohanybolt.kereso.error.DataException;
import com.fenvebex.dohanybolt.kereso.error.NetworkException;
import com.fenvebex.dohanybolt.kereso.error.ParseException;
import com.fenvebex.dohanybolt.kereso.error.StorageException;

class SplashLoadTask extends SafeAsyncTask<Void, String> {

    /**
     * Splash screen whose progressText and progressBar receive every update and whose
     * openMainActivity is called on success.
     */
    final SplashActivity activity;
    long startTime;
    /**
     * Picks the flag for updateDatabase inversely: true here passes false, false passes true.
     */
    boolean withUpdate;

    public SplashLoadTask(final SplashActivity act, Activity context, boolean withUpdate) {
        super(context);
        this.activity = act;
        this.withUpdate = withUpdate;
    }

    @Override
    public Void compute() throws NetworkException {
        startTime = System.currentTimeMillis();
        // Maps raw progress to a label: zero is dropped, 100 or more reads as database loading,
        // anything else as downloading; for example 42 publishes the downloading text with "42".
        ProgressListener progressListener = new ProgressListener() {
            public void onProgress(int progress) {
                if(progress != 0) {
                    if(progress >= 100) {
                        SplashLoadTask.this.publishProgress(activity.getString(R.string.progress_loading_database), progress + "");
                    }else{
                        SplashLoadTask.this.publishProgress(activity.getString(R.string.progress_downloading), progress + "");
                    }
                }
            }
        };

        try {
            // withUpdate only changes the flag passed to updateDatabase; the search sync below runs
            // in both cases.
            if (withUpdate) {
                DatabaseUpdater.getInstance().updateDatabase(progressListener, false);
            } else {
                DatabaseUpdater.getInstance().updateDatabase(progressListener, true);
                progressListener.onProgress(0);
            }

            syncDatabase();
        } catch (ParseException e) {
            // Parse and data failures are not rethrown, so compute still returns normally; the "0"
            // resets the bar while the failure text stays visible.
            DebugLog.debug("Error occurred", e);
            // don't raise exception
            SplashLoadTask.this.publishProgress(activity.getString(R.string.progress_check_for_update_failed), "0");
        } catch (DataException e) {
            DebugLog.debug("Error occurred", e);
            // don't raise exception
            SplashLoadTask.this.publishProgress(activity.getString(R.string.progress_download_failed), "0");
        } catch (NetworkException e) {
            // raised, so that handleResult shows it instead of opening the main screen
            throw e;
        }

        return null;
    }


    /**
     * Every value, zero included, is shown under the database-loading label, unlike the update
     * listener in compute.
     */
    private void syncDatabase() {
        // run the shop search with the current filter, reporting its progress
        ShopSearcher.getInstance().searchWith(ShopSearcher.getInstance().getFilter(), new ProgressListener() {
            @Override
            public void onProgress(int progress) {
                SplashLoadTask.this.publishProgress(activity.getString(R.string.progress_loading_database), progress + "");
            }
        });
    }

    @Override
    protected void onProgressUpdate(final String... values) {
        activity.progressText.setVisibility(View.VISIBLE);
        activity.progressText.setText(values[0]);
        try {
            // Messages published from handleResult carry only a label, so reading values[1] fails;
            // the catch then sets the bar to 0 while the label still shows.
            int percent = Integer.parseInt(values[1]);
            activity.progressBar.setVisibility(View.VISIBLE);
            activity.progressBar.setProgress(percent);
        } catch (Exception e) {
            e.printStackTrace();
            activity.progressBar.setProgress(0);
        }
    }

    @Override
    public void handleResult(Void result) {
        try {
            // Any stored failure turns into a message here instead of opening the main activity.
            throwIfFailed();
            activity.openMainActivity();
        } catch (NetworkException e) {
            DebugLog.debug("Error occurred", e);
            SplashLoadTask.this.publishProgress(activity.getString(R.string.progress_database_not_found));
        } catch (StorageException e) {
            DebugLog.debug("Error occurred", e);
            SplashLoadTask.this.publishProgress(activity.getString(R.string.progress_unknown_error));
        }
    }

    /**
     * If the task was failed, throws accordingly exception.
     *
     * @throws NetworkException
     * @throws StorageException
     */
    public void throwIfFailed() throws NetworkException, StorageException {
        // A NetworkException passes through unchanged and every other throwable is wrapped in
        // StorageException, so callers only handle these two types.
        Throwable e = getException();
        if (e != null) {
            if (e instanceof NetworkException) {
                throw (NetworkException) e;
            } else {
                throw new StorageException(e);
            }
        }
    }
}
