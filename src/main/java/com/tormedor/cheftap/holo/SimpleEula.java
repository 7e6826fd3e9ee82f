/*
 * Shows a license dialog until it is accepted, remembering acceptance as a boolean in the default
 * shared preferences. `show` reads that flag. If it is unset, `show` builds an `AlertDialog`
 * titled with the app name and version name, with the text of the raw eula resource loaded by
 * `getFile`. OK stores the flag, starts `MainActivity` and finishes the host activity; Cancel only
 * finishes the host. `show` returns true only when the flag was already set, so callers should
 * continue their own startup only in that case.
 */
package com.tormedor.cheftap.holo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.constants.Preferences;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.ui.recipelist.MainActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * This is an end user license agreement dialog for ChefTap.  It is shown 
 * until the user accepts it.
 */
public class SimpleEula 
{
	private final static String LOG_TAG = "SimpleEula";

	// Key conventions
	public static String EULA_PREFIX = "eula_";
    /**
     * The host activity: it supplies resources, preferences and the dialog's context, and either
     * button finishes it.
     */
    private Activity m_activity;
     
    /**
     * Creates the EULA helper for the given activity
     */
    public SimpleEula(Activity context) 
    {
        m_activity = context;
    }
    
    private PackageInfo getPackageInfo() 
    {
        PackageInfo pi = null;
        try 
        {
            // Looks up this app's own package to read its `versionName` for the dialog title.
            pi = m_activity.getPackageManager().getPackageInfo(m_activity.getPackageName(), PackageManager.GET_ACTIVITIES);
        } 
        catch (PackageManager.NameNotFoundException e) 
        {
            e.printStackTrace();
        }        
        return pi;
    }
    
    /**
     * Shows the EULA if it hasn't been accepted yet.
     * 
     * @return true if the EULA was already accepted
     */
    public boolean show() 
    {    
        PackageInfo versionInfo = getPackageInfo();
         
        // The prefix string itself is the preference key; nothing is appended to it.
        final String eulaKey = EULA_PREFIX;
        final SharedPreferences prefs = Preferences.getDefaultSharedPreferences(m_activity,true);
        // Defaults to false, so on a fresh install the dialog is shown.
        boolean hasBeenShown = prefs.getBoolean(eulaKey, false);
        if(hasBeenShown == false)
        {
            // Show the Eula
            String title = m_activity.getString(R.string.app_name) + " " + versionInfo.versionName;
 
            // The whole license text is read before the dialog is built and set as a single
            // message.
            String message = getFile(R.raw.eula);
 
            try 
            {
	            AlertDialog.Builder builder = new AlertDialog.Builder(m_activity)
	            		.setTitle(title)
	                    .setMessage(message)
	                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
	                    {
	                        public void onClick(DialogInterface dialogInterface, int i) 
	                        {
	                            // Mark the EULA as read.
	                            final SharedPreferences.Editor editor = prefs.edit();
	                            editor.putBoolean(eulaKey, true);
	                            // `commit` writes synchronously, so the flag is stored before
	                            // `MainActivity` starts.
	                            editor.commit();
	                            dialogInterface.dismiss();
	                            
	                            // Continue to the main activity
	        					Intent intent = new Intent(m_activity, MainActivity.class);
	        			        m_activity.startActivity(intent);        
	        			        // Finishing the host means Back from `MainActivity` does not
	        			        // return to the screen that showed the license.
	        			        m_activity.finish();
	                        }
	              
	                    })
	                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() 
	                    {
	                          public void onClick(DialogInterface dialog, int which) 
	                          {
	                              // Close the activity as they have declined the EULA
	                              m_activity.finish();
	                          }
	                    });
	            builder.create().show();
	        	
            }
            catch (Throwable tr)
            {
                // If the dialog cannot be built or shown, the failure is logged and the license
                // counts as not accepted.
                Log.e(LOG_TAG, "Unable to display the EULA", tr);
            	return false;
            }
            // `show` returns right after displaying the dialog; acceptance happens later, in the
            // OK handler.
            return false;
        }
        return true;
    }
    
    public String getFile(int resource)
    {
    	InputStream is = m_activity.getResources().openRawResource(resource);
        BufferedReader br =
            new BufferedReader(new InputStreamReader(is), 2*1024);
        StringBuilder sb = new StringBuilder();
        String line;
        
        try
        {
            try 
            {
				while ((line = br.readLine()) != null)
				{
				    // `readLine` strips line endings, so "\n" is added back; this keeps line
				    // breaks and also leaves a trailing newline.
				    sb.append(line + "\n");
				}
			}
            catch (IOException e) 
            {
				// On a read error, whatever text was read so far is still returned.
				e.printStackTrace();
			}
        }
        finally
        {
  			try 
    		{
    			is.close();
    			// Both the stream and its reader are closed; a close failure is only logged.
    			br.close();
    		} 
    		catch (IOException e)
    		{
    			Log.w(LOG_TAG, "Problems closing file loading streams", e);
    		}
  		    
        }
        // Returns the whole text, or an empty string if nothing could be read.
        return sb.toString();
    }
}
