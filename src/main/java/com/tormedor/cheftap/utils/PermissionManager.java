package com.tormedor.cheftap.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.tormedor.cheftap.beta.R;

/**
 * To set up, call PermissionManager.askExternalDirWritePermission(activity) in the
 *  activity's onCreate method.
 *  Then handle onRequestPermissionsResult in your activity; if the permission is already
 *  granted, PermissionManager calls it for you.
 *  Later calls can call PermissionManager.getExternalDirectory().
 *
 */
public class PermissionManager {
    private static final String LOG_TAG = "PermissionManager";
    /** Request code for the write permission request */
    public static final int PERMISSION_REQUEST_WRITE_EXTERNAL = 1;

    private static boolean m_sPermissionChecked = false;
    private static boolean m_sIsMainProcess = false;

    /**
     * Returns the external storage root followed by "/data/data/com.tormedor.cheftap/". It
     * does not check that the permission was granted, and it does not create the directory.
     */
    @NonNull
    public static String getExternalDirectory() throws IllegalStateException {
        if(!m_sPermissionChecked && m_sIsMainProcess) {
            throw new IllegalStateException("Must call askExternalDirWritePermission first!");
        }
        return Environment.getExternalStorageDirectory()+"/data/data/com.tormedor.cheftap/";
    }

    /**
     * The result always reaches the activity through onRequestPermissionsResult with
     * PERMISSION_REQUEST_WRITE_EXTERNAL. If the permission is already held, this method delivers
     * that callback itself. Otherwise it shows the rationale dialog or the system request, and the
     * system delivers the result.
     */
    public static void askExternalDirWritePermission(final Activity activity) throws IllegalArgumentException {
        m_sPermissionChecked = true;
        m_sIsMainProcess = isMainProcess(activity);

        int permission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // Request permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showExternalDirectoryRationale(activity);
                return;
            } else {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSION_REQUEST_WRITE_EXTERNAL);
                return;
            }
        }

        // Checked only on the already-granted path, because that is the only path where this class
        // invokes the callback itself.
        if ( !(activity instanceof ActivityCompat.OnRequestPermissionsResultCallback) ) {
            throw new IllegalArgumentException("The given Activity must implement OnRequestPermissionsResultCallback");
        }

        // Posting to the main looper delivers the granted result after the caller (for example
        // onCreate) has returned, never from inside this call. That matches the timing of a real
        // permission result.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                ((ActivityCompat.OnRequestPermissionsResultCallback) activity).onRequestPermissionsResult(PERMISSION_REQUEST_WRITE_EXTERNAL, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
            }
        });
    }

    /**
     * Continue starts the system request, whose result goes to the activity as usual. Exit ends
     * the whole process, so no permission result is delivered on that path.
     */
    public static void showExternalDirectoryRationale(final Activity activity) {
        // Display a dialog with the rationale.
        // Request the permission once the user continues.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

        // Setting Dialog Title
        alertDialog.setTitle(com.tormedor.cheftap.beta.R.string.permission_request_dialog_title);

        // Setting Dialog Message
        alertDialog.setMessage(com.tormedor.cheftap.beta.R.string.permission_request_dialog_body);

        // On pressing Continue button
        alertDialog.setPositiveButton(com.tormedor.cheftap.beta.R.string.button_text_continue, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSION_REQUEST_WRITE_EXTERNAL);
            }
        });

        // On pressing Exit button
        alertDialog.setNegativeButton(com.tormedor.cheftap.beta.R.string.button_text_exit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Ends the process immediately without finishing activities or running their
                // lifecycle callbacks.
                System.exit(0);
            }
        });

        alertDialog.create().show();

    }

    // Always treats the caller as the main process.
    private static boolean isMainProcess(Context mContext) {
        return true;
    }
}
