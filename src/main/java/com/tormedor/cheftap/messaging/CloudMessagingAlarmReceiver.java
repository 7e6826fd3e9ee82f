/*
 * On each broadcast, asks MessageClientFactory for a client and discards it. The call is made for
 * its side effects: for example, the first GCMClient.getInstance builds a client whose constructor
 * starts registration.
 */
package com.tormedor.cheftap.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tormedor.cheftap.logging.Log;

public class CloudMessagingAlarmReceiver
    extends BroadcastReceiver
{
    private static final String LOG_TAG       = "CloudMessagingAlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.i(LOG_TAG, "Checking cloud registration...");
        MessageClientFactory.getClient(context);
    }

}
