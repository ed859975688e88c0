package com.fenvebex.dohanybolt.kereso.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvebex.dohanybolt.kereso.R;
import com.fenvebex.dohanybolt.kereso.bo.HasUpdate;
import com.fenvebex.dohanybolt.kereso.data.LocationTracker;
import com.fenvebex.dohanybolt.kereso.data.ShopFilterStore;
import com.fenvebex.dohanybolt.kereso.database.DatabaseManager;
import com.fenvebex.dohanybolt.kereso.database.UpdateChecker;
import com.fenvebex.dohanybolt.kereso.error.ParseException;
import com.fenvebex.dohanybolt.kereso.ui.dialog.TermsOfServiceDialog;
import com.fenvebex.dohanybolt.kereso.ui.dialog.TermsOfServiceListener;
import com.fenvebex.dohanybolt.kereso.ui.util.PermissionHelper;

import java.io.IOException;

/**
 * Splash activity -> job starts here
 *
 */
public class SplashActivity extends BaseActivity {
	
    /**
     * On create
     */
    protected void onCreate(Bundle savedInstanceState) {
        // Startup runs in this order: terms of use, location services, permission, update check,
        // then SplashLoadTask.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        
        // init activity
        progressText = (TextView)findViewById(R.id.progress_tv);
        progressBar = (ProgressBar)findViewById(R.id.splash_progress);
        progressText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        
        // check if the user has accepted the tos
        if(!ShopFilterStore.isTosAccepted()) {
        	// if not, ask for his decision
        	TermsOfServiceDialog dlg = new TermsOfServiceDialog(this, new TermsOfServiceListener() {

				@Override
				public void onResult(boolean isAccepted) {
					// store user answer
					ShopFilterStore.setTosAccepted(isAccepted);
					if(isAccepted) {
						// if accepted, continue with check location services
						checkLocationServices();
					} else {
						// if not accepted, exit from application
						finish();
					}
				}

				@Override
				public void onLinkClicked() {
					// open url in browser
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.about_dialog_description5_link)));
	    			startActivity(intent);
				}
        		
        	});
        	dlg.show();        
        } else {
        	// if tos is already accepted, continue with check location services
        	checkLocationServices();
        }
    }
    
    /**
     * Loader text
     */
    TextView progressText;
    
    /**
     * Loader progress bar
     */
    ProgressBar progressBar;
    
    /**
     * Check if the location services are enabled otherwise ask to turn it on
     */
    final void checkLocationServices() {
    	// The request code 1234 passed below must match the one checked in onActivityResult.
    	if(!LocationTracker.getInstance().isAnyProviderEnabled()) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setTitle(getString(R.string.location_services_dialog_title));
    		builder.setMessage(getString(R.string.location_services_dialog_message));
    		builder.setPositiveButton(getString(R.string.location_services_dialog_ok), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
				    // start settings activity to turn on location services
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
  					// Returning from settings runs this check again, so the dialog reappears if
  					// location is still off.
  					startActivityForResult(intent, 1234);
				}
			});
    		builder.setNegativeButton(getString(R.string.location_services_dialog_cancel), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// user denies to turn on location services, try to continue program anyway with next step
					checkForUpdates();
				}
			});
    		
			// keep the dialog open when touched outside or Back is pressed
    		builder.setCancelable(false);
    		Dialog dlg = builder.create();
    		// Touching outside or Back does not close the dialog, which would stop startup with no
    		// next step.
    		dlg.setCanceledOnTouchOutside(false);
    		dlg.show();
    	} else {
    		// location services enabled, continue with check for updates
    		checkForUpdates();
    	}
    }
    
    /**
     * Check for available updates
     */
    final void checkForUpdates() {
    	// check for permission
    	if(PermissionHelper.isLocationPermissionGranted()) {
        	// start logo animation
        	startLogoAnimation();
        	
			// main job of this activity
			// check if there is update in the database
        	startUpdateCheck(new UpdateCallback(this) {

				@Override
				public void onUpdateChecked(final boolean hasUpdate) {
					// onUpdateChecked runs on the background thread, so dialogs and tasks must be
					// started on the UI thread.
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
				        	if(hasUpdate) {
				        		// ask the user that he wants to update or start directly
				        		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				        		// The user has to pick one of the two buttons; the dialog cannot
				        		// be dismissed otherwise.
				        		builder.setCancelable(false);
				        		builder.setTitle(R.string.database_update_title);
				        		builder.setMessage(R.string.database_update_message);
				        		builder.setPositiveButton(R.string.exit_dialog_positive, new DialogInterface.OnClickListener() {
				        			
				        			@Override
				        			public void onClick(DialogInterface dialog, int which) {
				        				// load with database update
				        				new SplashLoadTask(activity, activity, true).execute();
				        			}
				        		});
				        		builder.setNegativeButton(R.string.database_update_next_time, new DialogInterface.OnClickListener() {
				        			
				        			@Override
				        			public void onClick(DialogInterface dialog, int which) {
				        				// skip update
				        				new SplashLoadTask(activity, activity, false).execute();
				        			}
				        		});
				        		builder.show();
				        	} else {
				        		// there is no update, just start the app
				        		new SplashLoadTask(activity, activity, false).execute();
				        	}
						}
					});
				}});
    	} else {
			// if no permission request it
			PermissionHelper.requestLocationPermission(this);
		}
	}
    
    /**
     * Check for database update
     * @param callback receives the result of the check
     */
    private void startUpdateCheck(final UpdateCallback callback) {
    	// Set on the UI thread before the worker thread starts.
    	progressText.setText(R.string.progress_checking);
    	new Thread() {
			@Override
			public void run() {
				super.run();
				HasUpdate hasUpdate;
				try {
					hasUpdate = UpdateChecker.checkForUpdate(java.net.URI.create("http://updates.example/service/hasupdate2"), DatabaseManager.getDatabaseVersion());
				} catch (ParseException e) {
					callback.onUpdateChecked(false);
					return;
				} catch (IOException e) {
					callback.onUpdateChecked(false);
					return;
				}
				
				// A null result, null url or empty url means no update.
				if(hasUpdate == null || hasUpdate.url == null || hasUpdate.url.compareTo("") == 0) {
					callback.onUpdateChecked(false);
				} else {
					callback.onUpdateChecked(true);
				}
			}
    		
    	}.start();
    }
    
    /**
     * Open the main activity
     */
    final void openMainActivity() {
    	// finish() removes the splash from the back stack, so Back does not return to it.
    	startActivity(new Intent(this, MainActivity.class));
        finish();
    }
    
    /**
     * Start the nice logo animation on splash screen
     */
    private void startLogoAnimation() {
    	// zoom in logo
    	Animation anim = new ScaleAnimation(1f, 1.25f, 1f, 1.25f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    	// Scales around the center to 125% over 800 ms, then reverses once, for 1600 ms in total.
    	anim.setRepeatMode(Animation.REVERSE);
    	anim.setDuration(800);
    	anim.setRepeatCount(1);
    	findViewById(R.id.splash_iv_logo).startAnimation(anim);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Only the location settings screen started with 1234 triggers a recheck.
    	if(requestCode == 1234) {
    		checkLocationServices();
    	}
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    	// Startup goes on once the location permission is granted; a refusal closes the app, as a
    	// refused terms of use does.
    	if(requestCode == PermissionHelper.LOCATION_PERMISSION_REQUEST_CODE) {
    		if(PermissionHelper.isLocationPermissionGranted()) {
    			checkForUpdates();
    		} else {
    			finish();
    		}
    	}
    }
 }
