/*
 * Classifies each incoming intent with GoogleCloudMessaging.getMessageType and dispatches anything
 * that is neither a send error nor a deletion notice.
 */
package com.tormedor.cheftap.messaging;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.tormedor.cheftap.logging.Log;

/**
 * Receives GCM broadcasts, logs send errors and deleted messages, and hands
 * regular messages to the {@code MessageDispatcher}.
 */
public class GcmBroadcastReceiver
extends BroadcastReceiver
{
    private static final String LOG_TAG       = "GcmBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        String messageType = gcm.getMessageType(intent);

        // The comparisons start from the constants, so a null message type matches neither branch
        // and is dispatched as a regular message.
        if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType))
        {
            Log.w(LOG_TAG, "Send error: " + intent.getExtras().toString());
        }
        else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType))
        {
            Log.w(LOG_TAG, "Deleted messages on server: " + intent.getExtras().toString());
        }
        else
        {
            // A regular message has arrived.
            new MessageDispatcher(context).dispatchMessage(intent);
        }
        // Set for every intent, whichever branch ran, as the result code of the ordered broadcast.
        setResultCode(Activity.RESULT_OK);
    }
}
