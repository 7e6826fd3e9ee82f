/*
 * Runs a repeating network check on a single-thread scheduler that the constructor starts at once.
 * Each check first asks whether the device is online, then requests the ad host. Only on a non-200
 * reply does it request a general site, and a 200 there counts as one partial failure. That count
 * sets both the delay before the next check and the point at which interference is reported. Each
 * outcome goes out as a boolean broadcast, and scheduling ends once showMessage has shown its
 * notice, because the static flag it sets is checked before each reschedule.
 */
package com.tormedor.cheftap.http;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.logging.Log;

import java.io.IOException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Polls an ad server and a general site to decide whether ad traffic is being blocked. The result
 * is sent as the "com.tormedor.cheftap.networkInterference" broadcast.
 */
public class AdBlockDetector
{
    private static final String LOG_TAG = "NetworkInterference";

    /**
     * Static, so both flags are shared by every detector and by showMessage: m_sMessageShowing is
     * true while the notice is on screen, and m_sMessageShown stays true once it has been shown.
     */
    private static boolean      m_sMessageShowing       = false;
    private static boolean      m_sMessageShown         = false;
    
    private Context             m_context               = null;
     
    /**
     * An inner class, so each run reads and updates the enclosing detector's m_failCount and
     * m_threadPool; each run schedules a new instance of itself.
     */
    private class AdBlockChecker
        implements Runnable
    {

        @Override
        public void run()
        {
            // default to slow checks
            long nextCheckDelay = 300l;
            // check if we're even online -- if not, who cares
            if (isOnline())
            {
                HttpGet httpRequest;
                try
                {
                    httpRequest = new HttpGet("http://media.admob.com");
                }
                catch (IllegalArgumentException e)
                {
                    Log.e(LOG_TAG, "Unable to check network");
                    // quit/return if the URI is fubared
                    m_failCount = 0;
                    // Returning here skips the rescheduling at the end, so no later check runs.
                    return;
                }
                
                DefaultHttpClient httpClient = new DefaultHttpClient();
                try
                {
                    HttpResponse httpResponse = httpClient.execute(httpRequest);
                    int status = httpResponse.getStatusLine().getStatusCode();
                    // A non-200 reply from the ad host leads to the second request; a 200 reply
                    // resets the count and reports no interference.
                    if (status != HttpStatus.SC_OK)
                    {
                        Log.w(LOG_TAG, "Error " + status + " while checking network ");

                        // check if internet works at all
                        httpRequest = new HttpGet("http://google.com");
                        httpResponse = httpClient.execute(httpRequest);
                        status = httpResponse.getStatusLine().getStatusCode();
                        // If the general site also fails, neither the count nor the delay changes,
                        // so the next check comes after the default 300 seconds.
                        if (status == HttpStatus.SC_OK)
                        {
                            Log.w(LOG_TAG, "Partial network interference detected: " + status);
                            // network may be interfered with, but it's not 100% blocked, 
                            // decide we're blocked after multiple failures
                            
                            // 5 sec check interval
                            nextCheckDelay = 5l;
                            m_failCount++;
                            // The 20th partial failure in a row passes this limit; at 5 seconds
                            // between checks, that is about 95 seconds after the first failure.
                            // The count is not reset here, so each later partial failure reports
                            // interference again and then waits 120 seconds.
                            if (m_failCount > 19)
                            {
                                Log.w(LOG_TAG, "Network interference detected");
                                broadcastShenanigans(true);
                                // 2 min checks after detection
                                nextCheckDelay = 120l;
                            }
                        }
                    }
                    else
                    {
                        // A 200 reply from the ad host clears any run of partial failures, so the
                        // limit counts only consecutive failures.
                        m_failCount = 0;
                        broadcastShenanigans(false);
                    }
                }
                catch (IOException e)
                {
                    // Exceptions leave m_failCount and nextCheckDelay as they were, and the check
                    // is still rescheduled.
                    httpRequest.abort();
                    Log.w(LOG_TAG, "I/O error while checking network", e);
                }
                catch (IllegalStateException e)
                {
                    httpRequest.abort();
                    Log.w(LOG_TAG, "Incorrect while checking network ");
                }
                catch (Exception e)
                {
                    httpRequest.abort();
                    Log.w(LOG_TAG, "Error while checking network ", e);
                }
                catch (OutOfMemoryError e)
                {
                    httpRequest.abort();
                    Log.w(LOG_TAG, "OOM error while checking network ", e);
                    System.gc();
                }
                finally
                {
                    // Shuts down the client's connections whatever the outcome; each check creates
                    // its own client.
                    httpClient.getConnectionManager().shutdown();
                }
            }
            else
            {
                // Being offline counts as no interference, and the failure count is kept as it is.
                broadcastShenanigans(false);
            }

            // reschedule the next check
            if (!m_sMessageShown)
            {
                // Each check schedules exactly one next check, with the delay chosen above: 300, 5
                // or 120 seconds.
                m_threadPool.schedule(
                    new AdBlockChecker(), 
                    nextCheckDelay, 
                    TimeUnit.SECONDS);
            }
        }
        
    }

    /**
     * A single thread, so checks never overlap and m_failCount is only touched from that thread.
     */
    private ScheduledThreadPoolExecutor m_threadPool = new ScheduledThreadPoolExecutor(1);

    private int m_failCount = 0;
    
    //
    // flow control
    //
    
    public AdBlockDetector(Context context)
    {
        this.m_context = context;
        
        // The first check runs at once on the pool thread, not on the caller's thread.
        m_threadPool.execute(new AdBlockChecker());
    }

    public boolean isOnline() 
    {
        ConnectivityManager connMgr = (ConnectivityManager) this.m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // True only when there is an active network and it reports being connected.
        return (networkInfo != null && networkInfo.isConnected());
    }
    
    //
    // notifications
    //

    private void broadcastShenanigans(boolean ad_block)
    {
        // Receivers for this action get true when interference was decided and false otherwise.
        Intent intent = new Intent("com.tormedor.cheftap.networkInterference");
        intent.putExtra("interference", ad_block);
        this.m_context.sendBroadcast(intent);
    }
    
    /**
     * Shows the notice at most once while the class stays loaded: m_sMessageShown is set here and
     * never cleared, which also stops further checks from being scheduled.
     */
    public static void showMessage(Activity activity)
    {
        if (!m_sMessageShowing && !m_sMessageShown)
        {
            m_sMessageShowing = true;
            m_sMessageShown = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.network_interference_body).setTitle(R.string.network_interference_title);
            builder.setPositiveButton(R.string.button_text_ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.dismiss();
                    // OK and cancel both clear only the showing flag; the shown flag keeps the
                    // dialog from appearing again.
                    m_sMessageShowing = false;
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    m_sMessageShowing = false;
                }
            });
        
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

}
