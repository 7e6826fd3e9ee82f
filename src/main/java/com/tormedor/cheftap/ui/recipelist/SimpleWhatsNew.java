package com.tormedor.cheftap.ui.recipelist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.constants.Preferences;
import com.tormedor.cheftap.logging.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class SimpleWhatsNew {

	private static final String LOG_TAG = "SimpleWhatsNew";
	
	/**
	 * Preference key that holds the versionCode whose update notes were last acknowledged.
	 */
	private String WHATSNEW_PREFIX = "whats_new";
	/**
	 * Shared by all instances so that only one What's New dialog is open at a time. It is
	 * decremented when the dialog is dismissed.
	 */
	private static int m_sInstanceCount = 0;

	private Activity m_activity;
	
	public SimpleWhatsNew(Activity activity) {
		m_activity = activity;
	}

	/**
	 * Returns null when the package name cannot be resolved.
	 */
	private PackageInfo getPackageInfo(){
        PackageInfo pi = null;
        try {
            pi = m_activity.getPackageManager().getPackageInfo(m_activity.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
        	e.printStackTrace();
        }
        return pi;
    }

	/**
	 * Displays the app updates dialog if applicable
	 * @param isFirstTime Indicates if this is the first time the app has been run.
	 * @return TRUE if the updates for this version of the app have not been shown yet. FALSE otherwise
	 */
    public boolean show(boolean isFirstTime) {
    	boolean shouldShowUpdates = false;
    	
    	final PackageInfo versionInfo = getPackageInfo();
       	final SharedPreferences prefs = Preferences.getDefaultSharedPreferences(m_activity, true);
        // On a first run there are no update notes to show; only the current versionCode is
        // recorded.
        if (isFirstTime) {
        	// nothing to show on the first run, just remember the current version
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(WHATSNEW_PREFIX, versionInfo.versionCode);
            editor.commit();
        } else {
    		// Compare version numbers. Show updates if the stored version differs from the current one
    		int showDialogVersion = prefs.getInt(WHATSNEW_PREFIX, 0);
    		boolean shouldShow = true;
    		if (showDialogVersion == versionInfo.versionCode)
    			shouldShow = false;

	        // Calls alert builder if shouldShow is set to true
	        if (shouldShow) {            
	        	String title = "What's New";
	            String message = getFile(R.raw.updates);
	
	            final AlertDialog.Builder builder = new AlertDialog.Builder(m_activity)
	                .setTitle(title).setMessage(message)
	                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                    	// store the fact that we have shown the updates
	                        SharedPreferences.Editor editor = prefs.edit();
	                        // The version is stored only when OK is tapped, so a dialog closed any
	                        // other way appears again on the next call.
	                        editor.putInt(WHATSNEW_PREFIX, versionInfo.versionCode);
	                        editor.commit();
	                        
	                        try {
	                        	dialog.dismiss();
	                        } catch (Throwable tr) {
	                        	Log.e(LOG_TAG, "Unable to dismiss What's New", tr);
	                        }
	                    }
	                });
	
	        	try {
		            // The count is raised only when a dialog is shown and lowered when it is
		            // dismissed, however it is closed.
		            if (m_sInstanceCount < 1) {
		            	AlertDialog whatsNewDialog = builder.create();
		            	whatsNewDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
		            		@Override
		            		public void onDismiss(DialogInterface d) {
		            			m_sInstanceCount--;
		            		}
		            	});
		            	whatsNewDialog.show();
		            	m_sInstanceCount++;
		            }
	        	}
	        	catch (Throwable tr) {
	            	Log.w(LOG_TAG, tr);
	            }
	            
	            shouldShowUpdates = true;
	        }
        }
        return shouldShowUpdates;
    }

    /**
     * Each line is returned with a trailing newline. If reading fails, whatever was read before
     * the error is returned.
     */
    public String getFile(int resource) {
    	Log.i(LOG_TAG, "Getting the next file");
        String result = "";
        InputStream in_s = m_activity.getResources().openRawResource(resource);
        
        BufferedReader reader = new BufferedReader(new InputStreamReader(in_s), 2048);
        String line;
        StringBuilder out = new StringBuilder();

        try {
        	try {
	            while ((line = reader.readLine()) != null) {
	                out.append(line).append("\n");
	            }
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
        } finally {
        	try {
        		in_s.close();
        		reader.close();
        	} catch (IOException ioe) {
        		Log.w(LOG_TAG, "Problems closing file loading streams", ioe);
        	}
        }
        result = out.toString();
        return result;
    }
}
