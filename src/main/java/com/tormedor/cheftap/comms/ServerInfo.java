/*
 * Holds server-provided settings mirrored in shared preferences: app version limits, beta-sync
 * gating, sync intervals, recipe caps and a per-install invite code. The constructor loads each
 * field from its own key, falling back to the field's initial value. save writes them all back and
 * draws the invite code on the first save. canSync and updateAvailable compare the installed
 * version code with the stored limits, and accountsEnabled combines the beta flag with the invite
 * code.
 */
package com.tormedor.cheftap.comms;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.tormedor.cheftap.constants.Preferences;
import com.tormedor.cheftap.logging.Log;

import java.security.SecureRandom;

public class ServerInfo {
    private static final String LOG_TAG = "ServerInfo";
    private static final boolean ACCOUNTS_ENABLED = true;
    public boolean betaSync = false;
    public int syncInvite = -1;
    public int syncSpanFree = 100080;
    public int syncSpanPro = 5;
    public int currentVersion = -1;
    public int minVersion = 0;
    public String whatsNew = "";
    public int maxAnon = 50;
    public int maxFree = 100;
    /**
     * Any value above 1000 means no code has been drawn yet; save replaces the initial 1001 with
     * one in 0..999.
     */
    public int inviteCode = 1001;
    public int blacklistTimestamp = 0;

    private Context m_context = null;


    public ServerInfo( Context context ) {
        m_context = context;

        SharedPreferences pref =
                Preferences.getDefaultSharedPreferences( m_context, true );

        currentVersion = pref.getInt( "server_cv", currentVersion );
        minVersion = pref.getInt( "server_mv", minVersion );
        syncInvite = pref.getInt( "server_si", syncInvite );
        betaSync = pref.getBoolean( "server_sb", betaSync );
        whatsNew = pref.getString( "server_wn", whatsNew );
        maxAnon = pref.getInt( "server_ma", maxAnon );
        maxFree = pref.getInt( "server_mf", maxFree );
        syncSpanFree = pref.getInt( "server_sf", syncSpanFree );
        syncSpanPro = pref.getInt( "server_sp", syncSpanPro );
        inviteCode = pref.getInt( "ic", inviteCode );
        blacklistTimestamp = pref.getInt( "server_bt", blacklistTimestamp );
    }


    public void save() {
        try {
            // Saves server information for later use
            SharedPreferences.Editor edit =
                    Preferences.getDefaultSharedPreferences( m_context, true ).edit();

            // Assign a random invite code in 0..999 if none was assigned yet
            if( inviteCode > 1000 ) {
                // The remainder lies in -999..999, and abs maps it into 0..999; for example,
                // -1234567 % 1000 is -567, giving 567.
                inviteCode = java.lang.Math
                        .abs( new SecureRandom().nextInt() % 1000 );

                // It is written only when first drawn, so later saves keep the same code across
                // runs.
                edit.putInt( "ic", inviteCode );
            }

            edit.putInt( "server_cv", currentVersion );
            edit.putInt( "server_mv", minVersion );
            edit.putInt( "server_si", syncInvite );
            edit.putBoolean( "server_sb", betaSync );
            edit.putString( "server_wn", whatsNew );
            edit.putInt( "server_ma", maxAnon );
            edit.putInt( "server_mf", maxFree );
            edit.putInt( "server_sf", syncSpanFree );
            edit.putInt( "server_sp", syncSpanPro );
            edit.putInt( "server_bt", blacklistTimestamp );
            edit.apply();
        } catch( Throwable t ) {
            Log.w( LOG_TAG, t );
        }
    }


    public boolean canSync() {
        int version = 0;

        try {
            PackageInfo pInfo =
                    m_context.getPackageManager().getPackageInfo( m_context.getPackageName(), 0 );
            // If the lookup fails, version stays 0: canSync then holds only when minVersion is 0
            // or less, and updateAvailable is true whenever currentVersion is positive.
            version = pInfo.versionCode;
        } catch( PackageManager.NameNotFoundException e ) {
            Log.e( LOG_TAG, "Unable to get the version name!", e );
        }

        // For example, an installed version code of 42 with minVersion 40 gives true, and with
        // minVersion 45 gives false.
        return ( version >= minVersion );
    }


    public boolean updateAvailable() {
        int version = 0;

        try {
            PackageInfo pInfo =
                    m_context.getPackageManager().getPackageInfo( m_context.getPackageName(), 0 );
            version = pInfo.versionCode;
        } catch( PackageManager.NameNotFoundException e ) {
            Log.e( LOG_TAG, "Unable to get the version name!", e );
        }

        return ( version < currentVersion );
    }


    public boolean accountsEnabled() {
        // Outside beta, accounts are on for every install. In beta, only installs whose invite
        // code is at most syncInvite qualify: syncInvite 300 admits code 250 but not 400, and the
        // default -1 admits none.
        return ACCOUNTS_ENABLED && ( !betaSync || inviteCode <= syncInvite );
    }
}
