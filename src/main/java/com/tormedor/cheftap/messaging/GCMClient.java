/*
 * Provides a single Google Cloud Messaging client for the app, created on the first getInstance
 * call. Construction reads the stored registration id through the inherited getRegistrationId. An
 * empty id starts a background GCM registration that stores the new id and then informs the
 * ChefTap server, while a non-empty id only informs the server. Both paths run on AsyncTask's
 * thread pool, so the constructor returns before either finishes.
 */
package com.tormedor.cheftap.messaging;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.tormedor.cheftap.comms.Server;
import com.tormedor.cheftap.logging.Log;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class GCMClient
extends MessageClient
{
    private static final String LOG_TAG = "GCMClient";
    
    private static final String CLOUD_TYPE = "CLOUD_TYPE_GCM";
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    
    private GoogleCloudMessaging m_gcm;
    private AtomicInteger m_msgId = new AtomicInteger();

    /**
     * Typed as MessageClient so getInstance can return it as the shared client type; it holds the
     * first instance for as long as the class stays loaded.
     */
    private static MessageClient m_instance = null;

    private GCMClient(Context context)
    {
        // m_context and m_regId are not declared here; they are inherited from MessageClient.
        this.m_context = context;

        // check gcm registration
        this.m_regId = getRegistrationId(context);

        this.m_gcm = GoogleCloudMessaging.getInstance(context);
        // An empty id means none is stored, so the device needs a new registration; any other
        // value is reused as it is.
        if (this.m_regId.length() == 0)
        {
            registerWithGCM();
        }
        else
        {
            registerWithCheftap();
        }
    }

    public static MessageClient getInstance(Context context)
    {
        // Later callers get the first instance, and their context is not used.
        if (m_instance == null)
        {
            m_instance = new GCMClient(context);
        }
        return m_instance;
    }

    //
    // API OVERRIDES
    //

    public String getCloudType()
    {
        return CLOUD_TYPE;
    }
    
    public String getCloudId()
    {
        return this.m_regId;
    }

    //
    // HELPERS
    //

    /**
     * Registers the application with GCM servers asynchronously,
     * then registers the device with the ChefTap server.
     */
    private void registerWithGCM()
    {
        // Runs in the background because GoogleCloudMessaging.register blocks on network I/O.
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                try
                {
                    // The constructor already set m_gcm, so this only matters if it has since
                    // become null.
                    if (GCMClient.this.m_gcm == null)
                    {
                        GCMClient.this.m_gcm = GoogleCloudMessaging.getInstance(GCMClient.this.m_context);
                    }
                    
                    
                    
                    Log.i(LOG_TAG, "Device registered, cloud registration id=" + GCMClient.this.m_regId);
                    
                    // register returns the new registration id, which is stored through the
                    // inherited setRegistrationId before the server is contacted.
                    GCMClient.this.setRegistrationId(GCMClient.this.m_context, GCMClient.this.m_gcm.register(SENDER_ID));

                    Server server = new Server(GCMClient.this.m_context, "", "");
                    server.registerCloudDevice();
                    
                }
                catch (IOException ex)
                {
                    Log.e(LOG_TAG, "Unable to register with cloud messaging", ex);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result)
            {
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null, (Void)null, (Void)null);
    }

    /**
     * Used when an id is already stored: only the server step runs, and any throwable is logged.
     */
    private void registerWithCheftap()
    {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                try
                {
                    if (GCMClient.this.m_gcm == null)
                    {
                        GCMClient.this.m_gcm = GoogleCloudMessaging.getInstance(GCMClient.this.m_context);
                    }
                    
                    Log.i(LOG_TAG, "Device registered, cloud registration id=" + GCMClient.this.m_regId);

                    Server server = new Server(GCMClient.this.m_context, "", "");
                    server.registerCloudDevice();
                    
                }
                catch (Throwable ex)
                {
                    Log.e(LOG_TAG, "Unable to register with ChefTap", ex);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result)
            {
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null, (Void)null, (Void)null);
    }
    
}
