/*
 * Chooses a cloud messaging client from the Google Play Services status. Success gives the GCM
 * client, a missing or invalid service tries Amazon Device Messaging, and any other status yields
 * null, so callers must handle a null result.
 */
package com.tormedor.cheftap.messaging;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.tormedor.cheftap.logging.Log;

public class MessageClientFactory
{
    private static final String LOG_TAG       = "MessageClientFactory";

    public static MessageClient getClient(Context context)
    {
        GoogleApiAvailability gaa = GoogleApiAvailability.getInstance();
        switch (gaa.isGooglePlayServicesAvailable(context))
        {
        case ConnectionResult.SUCCESS:
            Log.i(LOG_TAG, "Google Play Services available");
            return GCMClient.getInstance(context);
        // No break: a missing service also logs the invalid message and goes on to the ADM check.
        case ConnectionResult.SERVICE_MISSING:
            Log.i(LOG_TAG, "Google Play Services missing on this device");
        case ConnectionResult.SERVICE_INVALID:
            Log.i(LOG_TAG, "Google Play Services invalid on this device");
            
            try
            {
                Log.i(LOG_TAG, "Looking for Amazon Device Messaging...");
                // Probes for the ADM class by name; if it can't be loaded, ClassNotFoundException
                // is caught and the method returns null.
                Class.forName("com.amazon.device.messaging.ADM");
                return ADMClient.getInstance(context);
            }
            catch (ClassNotFoundException cnf)
            {
                Log.w(LOG_TAG, "No cloud messaging available on this device!");
            }
            break;
        // Falls into the disabled case, so an update-required status logs both lines and returns
        // null.
        case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
            Log.w(LOG_TAG, "Google Play Services update required");
        case ConnectionResult.SERVICE_DISABLED:
            Log.w(LOG_TAG, "Google Play Services disabled on this device");
            break;
        }
        // Also reached for statuses not listed above, so those give null too.
        return null;
    }

}
