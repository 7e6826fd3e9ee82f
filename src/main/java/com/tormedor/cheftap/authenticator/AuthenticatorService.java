package com.tormedor.cheftap.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.tormedor.cheftap.logging.Log;

/**
 * The system binds to this service for account operations and receives the Authenticator's binder.
 */
public class AuthenticatorService extends Service
{
	private static final String LOG_TAG = "AuthenticatorService";
	
	private Authenticator m_authenticator; 
	
	
	/**    Starts the instantiation process by instantiating the Authenticator class.  */
	@Override
	public void onCreate()
	{
		Log.v(LOG_TAG, "ChefTap Authentication Service started.");
		m_authenticator = new Authenticator(this);
	}
	
	
	/**    Just a tag logging utility.	  */
	@Override
	public void onDestroy()
	{
		Log.v(LOG_TAG, "ChefTap Authentication Service stopped.");
	}
	
	
	/**    
	 * Return the Binder for the AccountAuthenticator class that we created
	 * in onCreate().
	 */   
	@Override
	public IBinder onBind(Intent accountAuthenticatorIntent) {
		Log.v(LOG_TAG, "getBinder()...  returning the AccountAuthenticator binder for intent " + accountAuthenticatorIntent);
		// The platform always calls onCreate before onBind, so m_authenticator is already set
		// here.
		return m_authenticator.getIBinder();
	}
}
