/*
 * Watches ImportService from an activity. Every 30 seconds a timer thread checks the time since
 * the last check-in. Under two minutes, it sends the service an isImporting intent; over two
 * minutes, it calls killService. Check-ins arrive through resetTime or setServicePid, and stop
 * ends the timer. The fields are volatile because the timer thread reads values that other threads
 * write.
 */
package com.tormedor.cheftap.importer.services;

import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;

import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.providers.ChefTapDataAccess;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ServiceWatchdog {
private static final String LOG_TAG = ServiceWatchdog.class.getCanonicalName();

  private final AppCompatActivity m_activity;
  private final ScheduledThreadPoolExecutor m_timer = new ScheduledThreadPoolExecutor( 1 );
  /**
   * This starts at construction time, so no kill can be attempted during the first two minutes.
   */
  private volatile long  m_lastCheckin = System.currentTimeMillis();
  /**
   * Zero means no pid has been reported, and killService then does nothing.
   */
  private volatile int   m_servicePid = 0;

  private final ChefTapDataAccess m_dataAccess;

  public ServiceWatchdog(AppCompatActivity activity)
  {
    m_activity = activity;
    m_dataAccess = new ChefTapDataAccess(m_activity);

    m_timer.scheduleAtFixedRate(() -> {
      // The limit is 2 * 60 * 1000 = 120000 ms. With the 30-second period, a stall is acted on at
      // the first tick after 120 s, up to about 150 s after the last check-in.
      if (System.currentTimeMillis() - m_lastCheckin > 2 * 60 * 1000) {
        try {
          killService();
        } catch( Throwable tr ) {
          Log.w(LOG_TAG, tr);
        }
      } else {
        Intent checkService = new Intent("com.tormedor.cheftap.isImporting");
        checkService.setClass(m_activity.getApplicationContext(), ImportService.class);
        try {
          m_activity.startService(checkService);
        } catch( Throwable tr ) {
          Log.w(LOG_TAG, "Unable to start the ImportService.", tr);
        }
      }
    }, 30, 30, TimeUnit.SECONDS);

    // The first probe is sent now rather than waiting 30 seconds for the first tick.
    Intent checkService = new Intent( "com.tormedor.cheftap.isImporting" );
    checkService.setClass(m_activity, ImportService.class);
    try {
      m_activity.startService(checkService);
    } catch( Throwable tr ) {
      Log.w(LOG_TAG, "Unable to start the ImportService.", tr);
    }
  }

  public void killService() {
    if (m_servicePid != 0) {
      //--- drop the URL that is currently queued for import
      URLQueueItem item = m_dataAccess.getNextURLToImport();
      if( item != null ) {
        Uri.parse( item.url );
        m_dataAccess.removeURLQueueItem( item );
      }

      Intent cancel =  new Intent( "com.tormedor.cheftap.cancelImporter" );
      cancel.setClass(m_activity.getApplicationContext(), ImportService.class);
      m_activity.startService(cancel);

      try {
        // This one-second pause on the timer thread separates the cancel intent from the follow-up
        // probe. An interrupt, as from shutdownNow, just ends the wait early.
        Thread.sleep(1000);
      } catch (InterruptedException e) {
      }

      resetTime();  //--- so that we don't get a second request to kill the service right away

      //--- this way we will detect that the service has successfully been killed
      Intent checkService = new Intent( "com.tormedor.cheftap.isImporting" );
      checkService.setClass(m_activity.getApplicationContext(), ImportService.class);
      m_activity.startService(checkService);
    }
  }

  public void resetTime() {
    m_lastCheckin = System.currentTimeMillis();
  }

  public void setServicePid(int pid) {
    m_servicePid = pid;
    // A pid report also counts as a check-in, restarting the two-minute window.
    resetTime();
  }

  public void stop() {
    // This interrupts a running check, including the sleep in killService, and stops all future
    // ticks.
    m_timer.shutdownNow();
  }
}
