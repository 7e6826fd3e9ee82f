/*
 * Keeps one Amazon Device Messaging client per process and makes sure the device has a current ADM
 * registration id. Construction reads the stored id from ADM and then does one of two things. It
 * asks ADM to start or refresh registration, or, when a valid id already exists, reports the
 * device to the server once on a background thread through RegisterADMAsyncTask. getCloudId and
 * getCloudType then give MessageClient callers the id and a fixed type string.
 */
package com.tormedor.cheftap.messaging;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import com.amazon.device.messaging.ADM;
import com.tormedor.cheftap.comms.Server;
import com.tormedor.cheftap.logging.Log;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;

public class ADMClient extends MessageClient {
    private final static String LOG_TAG = "ADMClient";
    private static final String CLOUD_TYPE = "CLOUD_TYPE_ADM";
    /**
     * Static, so it outlives any single instance; it is set before the report is queued, so the
     * server report for an existing id happens at most once per process.
     */
    private static boolean m_initialRegistrationSent = false;

    private AtomicInteger m_msgId = new AtomicInteger();

    @SuppressLint("StaticFieldLeak")
    private static ADMClient m_instance;

    /**
     * Builds the instance lazily on the first call; later calls return that same instance and
     * ignore their context argument.
     */
    public static MessageClient getInstance(final Context context) {
        if (m_instance == null) {
            m_instance = new ADMClient(context);
        }
        return m_instance;
    }

    private ADMClient(final Context context) {
        m_context = context;
        try {
            ADM adm = new ADM(m_context);
            m_regId = adm.getRegistrationId();
            // A null id means ADM has no registration for this device; startRegister only begins
            // registration, so m_regId stays null in this instance.
            if (m_regId == null) {
                Log.i(LOG_TAG, "Starting ADM registration...");
                adm.startRegister();
            } else if (isRegistrationExpired()) {
                Log.i(LOG_TAG, "Refreshing ADM registration...");
                adm.startRegister();
            } else if (!m_initialRegistrationSent) {
                m_initialRegistrationSent = true;
                registerBackground();
            }
        }
        catch (Throwable th) {
            // Any failure is only logged, so the constructor still completes and getInstance
            // returns an instance whose id may be null.
            Log.e(LOG_TAG, "Unable to connect to ADM!!!", th);
        }
    }

    @Override
    public String getCloudId() {
        return m_regId;
    }

    private static class RegisterADMAsyncTask extends AsyncTask<Void, Void, Void> {
        /**
         * Weak, so the task does not keep the context reachable; if it has been cleared,
         * doInBackground returns without contacting the server.
         */
        private final WeakReference<Context> m_contextWeakReference;
        private final String m_regId;

        RegisterADMAsyncTask(final Context context, final String regId) {
            super();
            m_contextWeakReference = new WeakReference<>(context);
            m_regId = regId;
        }

        @Override
        protected Void doInBackground(final Void... params) {
            try {
                if (m_contextWeakReference.get() == null) {
                    return null;
                }
                Log.i(LOG_TAG, "Device registered, cloud registration id=" + m_regId);
                // The Server is built with empty credentials; the id is only logged here, not
                // passed in.
                Server server = new Server(m_contextWeakReference.get(), "", "");
                server.registerCloudDevice();
            }
            catch (Throwable th) {
                Log.e(LOG_TAG, "Unable to register with cloud messaging", th);
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
        }
    }

    private void registerBackground() {
        // The three nulls fill the unused Void varargs; the thread pool executor lets this run
        // alongside other AsyncTasks.
        new RegisterADMAsyncTask(m_context, m_regId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
    }

    @Override
    public String getCloudType() {
        return CLOUD_TYPE;
    }
}
