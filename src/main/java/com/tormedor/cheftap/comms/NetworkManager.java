/*
 * Answers network questions for the app: whether the device lacks a GSM or CDMA radio, whether any
 * network is connected, and whether the user wants Wi-Fi only. The dialog method ties these
 * together through a NetworkManagerCallback. It either offers to switch to mobile data and asks
 * the caller to retry, or tells the caller to cancel. When it shows the dialog, the stored context
 * must be able to host one.
 */
package com.tormedor.cheftap.comms;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import androidx.appcompat.app.AlertDialog;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.constants.Preferences;
import com.tormedor.cheftap.logging.Log;

import java.util.Objects;

public class NetworkManager {
    private static final String LOG_TAG = "NetworkManager";
    private final ConnectivityManager m_connectivityMgr;
    private Context m_context = null;


    public NetworkManager( Context context ) {
        m_context = context;
        m_connectivityMgr =
                (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );
    }


    public boolean isWiFiOnlyDevice() {
        TelephonyManager telephonyManager =
                (TelephonyManager) m_context.getSystemService( Context.TELEPHONY_SERVICE );

        // requireNonNull throws if the device reports no telephony service, rather than returning
        // an answer.
        int phoneType = Objects.requireNonNull( telephonyManager ).getPhoneType();

        // Any other phone type, such as none or SIP, counts as a Wi-Fi-only device.
        return !( phoneType == TelephonyManager.PHONE_TYPE_GSM
                || phoneType == TelephonyManager.PHONE_TYPE_CDMA );
    }


    // For user choice
    public boolean useWifiOnly() {
        // While this returns false, displayWIfiSettingDialog skips its dialog and goes straight to
        // callback.cancel().
        return false;
    }


    // For app/OS level of network
    public boolean isConnected() {
        boolean connected = false;

        // A null active network means no network at all; a network that exists but is not yet
        // connected also counts as offline.
        NetworkInfo networkInfo = m_connectivityMgr.getActiveNetworkInfo();

        if( networkInfo != null && networkInfo.isConnected() ) {
            connected = true;
        } else {
            Log.w( LOG_TAG, "Not connected to teh innernets!" );
        }

        return connected;
    }


    public void displayWIfiSettingDialog( NetworkManagerCallback callback ) {
        if( useWifiOnly() ) {
            AlertDialog.Builder builder = new AlertDialog.Builder( m_context );
            builder.setTitle( R.string.wifi_setting_title ).setMessage( R.string.wifi_setting_body )
                    .setPositiveButton( R.string.button_text_use_mobile, ( di, i ) -> {
                        // Record choice
                        SharedPreferences.Editor editor =
                                Preferences.getDefaultSharedPreferences( m_context, true ).edit();
                        // The choice is stored in the shared preferences before the retry, so the
                        // switch to mobile data persists.
                        editor.putBoolean( "wifi_only", false );
                        editor.apply();
                        di.dismiss();

                        // Try again
                        callback.retryConnection();
                    } ).setNegativeButton( R.string.button_text_cancel, ( di, i ) -> {
                        di.dismiss();
                        callback.cancel();
                    } ).setOnCancelListener( di -> callback.cancel() ).create().show();
        } else {
            // Wi-Fi was not a problem. Giving up.
            callback.cancel();
        }
    }
}
