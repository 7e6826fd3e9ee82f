/*
 * Handles Amazon Device Messaging callbacks. Each incoming message is checked against the MD5
 * value sent in its extras and is passed to MessageDispatcher only when the two match.
 * Registration and unregistration both update the id held by the client from MessageClientFactory,
 * then call Server.registerCloudDevice.
 */
package com.tormedor.cheftap.messaging;

import android.content.Intent;
import android.os.Bundle;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.comms.Server;
import com.tormedor.cheftap.logging.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 *  <p>
 *  This is where the device will receive a message.
 *  </p>
 *  <p>
 *  The class MessageAlertReceiver is the BroadcastReceiver for Amazon Device 
 *  Messaging.
 *  </p>  
 */
public class ADMMessageHandler
    extends ADMMessageHandlerBase
{

    public static final int NOTIFICATION_ID = 1001;
    
    private static final String LOG_TAG = "ADMSampleMessenger";
    
    public static class MessageAlertReceiver extends ADMMessageReceiver
    {
        /**
         * Passes the handler class to the base receiver, which ties ADM broadcasts to this
         * handler.
         */
        public MessageAlertReceiver()
        { 
            super(ADMMessageHandler.class);
        }
    }
    
    public ADMMessageHandler()
    {
        // Uses this class's name as the name given to the base handler.
        super(ADMMessageHandler.class.getName());
    }

    public ADMMessageHandler(String className)
    {
        super(className);
    }

    @Override
    protected void onMessage(Intent intent)
    {
        Log.i(LOG_TAG, "onMessage");

        Bundle extras = intent.getExtras();
        
        // A message whose checksum does not match is logged inside the check and otherwise
        // dropped.
        if (verifyMD5Checksum(extras))
        {
			// dispatch message
			new MessageDispatcher(this).dispatchMessage(intent);
		}
    }

    private boolean verifyMD5Checksum(Bundle extras)
    {
        // Extras under this resource-defined key are left out of the checksum, as is the checksum
        // extra itself.
        String consolidation_key = getString(R.string.json_data_consolidation_key);
        Set<String> extrasKeySet = extras.keySet();
        Map<String, String> extrasHashMap = new HashMap<>();
        // Every other extra is read as a string into the map; for example, extras a, b and
        // adm_message_md5 give a map holding only a and b.
        for (String key : extrasKeySet) 
        {
            if ( !key.equals("adm_message_md5") && !key.equals(consolidation_key)) 
            {
                extrasHashMap.put(key, extras.getString(key));
            }
        }

        ADMMD5ChecksumCalculator checksumCalculator = new ADMMD5ChecksumCalculator();
        String md5 = checksumCalculator.calculateChecksum(extrasHashMap);
        Log.i(LOG_TAG, "onMessage App md5: " + md5);
        String admMd5 = extras.getString("adm_message_md5");
        Log.i(LOG_TAG, "onMessage ADM md5: " + admMd5);

        // MD5 checksum validation
        boolean checkSumMatched = true;
        // Both values are trimmed before comparing, so surrounding whitespace does not cause a
        // mismatch.
        if (!admMd5.trim().equals(md5.trim()))
        {
            Log.w(LOG_TAG, "onMessage MD5 checksum verification failure. Message received with errors");
            checkSumMatched = false;
        }
        return checkSumMatched;
    }
    
    @Override
    protected void onRegistrationError(String string)
    {
        Log.e(LOG_TAG, "onRegistrationError " + string);
    }

    @Override
    protected void onRegistered(String newRegistrationId)
    {
        // Anything thrown while storing or reporting the new id is logged here and does not leave
        // the callback.
        try
        {
            Log.i(LOG_TAG, "onRegistered: " + newRegistrationId);
            MessageClient message_client = MessageClientFactory.getClient(this);
            // Stores the new id through whichever client MessageClientFactory chose, before the
            // server call below.
            message_client.setRegistrationId(this, newRegistrationId);
            Log.i(LOG_TAG, "Device registered, cloud registration id=" + newRegistrationId);
            Server server = new Server(this, "", "");
            server.registerCloudDevice();
        }
        catch (Throwable tr)
        {
            Log.e(LOG_TAG, "Unable to register device!", tr);
        }
    }

    @Override
    protected void onUnregistered(String oldRegistrationId)
    {
        Log.i(LOG_TAG, "onUnregistered");
        MessageClient message_client = MessageClientFactory.getClient(this);
        // Clears the stored id, then reports the cleared id to the server in place of the old one.
        message_client.setRegistrationId(this, "");
        Log.i(LOG_TAG, "Device unregistered, cloud registration id=" + oldRegistrationId);
        Server server = new Server(this, "", "");
        server.registerCloudDevice();
    }
  }
