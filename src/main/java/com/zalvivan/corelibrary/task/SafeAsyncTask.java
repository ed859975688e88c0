/*
 * Runs compute on the background thread and passes its result to handleResult on the main thread,
 * unless the activity is finishing or the fragment is not visible. Checked exceptions from compute
 * are stored and the result is left null, while runtime exceptions propagate. handleResult must
 * call getException, otherwise onPostExecute throws afterwards.
 */
package com.zalvivan.corelibrary.task;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;

/**
 * <code>AsyncTask</code> that keeps the exceptions thrown in <code>doInBackground</code>.
 *
 * <p>The task runs the <code>compute()</code> method in doInBackground. <code>RuntimeException</code>s
 * are rethrown, any other <code>Throwable</code> is kept and can be fetched with <code>getException()</code>
 * in <code>handleResult()</code>. <code>handleResult()</code> is skipped if the activity is finishing,
 * otherwise <code>getException()</code> must be called in it.
 *
 */
public abstract class SafeAsyncTask<Result, Progress> extends AsyncTask<Void, Progress, Result> {
	
	private Activity activity;
	/**
	 * Nothing in this class assigns it, so it stays null and only the activity decides whether the
	 * result is handled.
	 */
	private Fragment fragment;
	private boolean exceptionChecked;
	private Throwable exception;

	public SafeAsyncTask(final Activity activity) {
		this.activity = activity; 
	}

	@Override
	protected final Result doInBackground(final Void... params) {
	    Result result = null;
	    try {
	        result = compute();
	    } catch (final Throwable e) {
	        // Runtime exceptions escape doInBackground, so they never reach handleResult.
	        if (e instanceof RuntimeException) {
	           throw (RuntimeException)e;
	        } else {
	        	//other throwables are kept for getException()
	        	exception = e;
	        }
	    }
	    return result;
	}
	    
	/**
	 * Should access no UI component, and should not be used to handle result of asynctask
	 */
	public abstract Result compute() throws Exception;
	
	@Override
	public final void onPostExecute(final Result result) {
		//If activity is finishing or fragment is not visible, the result is not handled
	    boolean isAttached = (activity == null || !activity.isFinishing())
	    		&& (fragment == null || fragment.isVisible());
	    if (isAttached) {
	    	handleResult(result);
	    	// Checked after handleResult returns, so a subclass that never calls getException
	    	// fails on every handled completion, even one without an exception.
	    	if (!exceptionChecked) {
	    		throw new RuntimeException("The throwExceptions method must be called in handleResult, to handle"
	    				+ " possible exceptions occurred in doInBackground()!");
	    	}
	    }
	}
	
	protected final Throwable getException() {
		// Calling this marks the exception as checked, even when it is null.
		exceptionChecked = true;
		return exception;
	}

	/**
	 * Here you can access the UI components and display result
	 *
	 */
	public abstract void handleResult(final Result result);
}
