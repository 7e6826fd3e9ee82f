package com.tormedor.cheftap.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.tormedor.cheftap.constants.Preferences;
import com.tormedor.cheftap.logging.Log;

/**
 * A push messaging client (GCM or ADM). The device's registration id is kept in the settings
 * with the app version that registered it and the time the registration expires.
 */
public abstract class MessageClient
{
	private static final String LOG_TAG = "MessageClient";

	/** How long a registration is trusted before it is renewed: one week. */
	private static final long REGISTRATION_EXPIRY_TIME_MS = 1000L * 3600 * 24 * 7;

	protected Context m_context;
	protected String m_regId;

	public abstract String getCloudId();

	public abstract String getCloudType();

	/**
	 * The stored registration id, or "" when there is none or another version of the app stored
	 * it (a new version has to register again).
	 */
	public String getRegistrationId(Context context)
	{
		SharedPreferences prefs = Preferences.getDefaultSharedPreferences(context, true);
		String regId = prefs.getString(Preferences.CM_REG_ID, "");
		if (regId.length() == 0)
		{
			return "";
		}
		if (prefs.getInt(Preferences.CM_APP_VERSION, Integer.MIN_VALUE) != getAppVersion(context))
		{
			Log.i(LOG_TAG, "App version changed, registering again");
			return "";
		}
		return regId;
	}

	public boolean isRegistrationExpired()
	{
		SharedPreferences prefs = Preferences.getDefaultSharedPreferences(m_context, true);
		long expiration = prefs.getLong(Preferences.CM_ON_SERVER_EXPIRATION_TIME, -1);
		return System.currentTimeMillis() > expiration;
	}

	/**
	 * Stores the id with the app's version and a new expiry time.
	 */
	public void setRegistrationId(Context context, String regId)
	{
		m_regId = regId;
		SharedPreferences.Editor editor = Preferences.getDefaultSharedPreferences(context, true).edit();
		editor.putString(Preferences.CM_REG_ID, regId);
		editor.putInt(Preferences.CM_APP_VERSION, getAppVersion(context));
		editor.putLong(Preferences.CM_ON_SERVER_EXPIRATION_TIME, System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS);
		editor.commit();
	}

	private static int getAppVersion(Context context)
	{
		try
		{
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.e(LOG_TAG, "Unable to get the version code!", e);
			return 0;
		}
	}
}
