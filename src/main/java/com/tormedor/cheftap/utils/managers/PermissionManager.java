package com.tormedor.cheftap.utils.managers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.logging.Log;

public class PermissionManager {

    private static boolean       m_sIsMainProcess;
    private static final String  LOG_TAG = "PermissionManager";
    private static boolean       m_sPermissionChecked = false;

    /**
     * The same request code is used for the real prompt and for the synthetic granted result, so
     * one handler in the activity serves both.
     */
    public static final int PERMISSION_REQUEST_READ_EXTERNAL = 1;

    /**
     * Absolute path of the app's internal files directory
     */
    @SuppressWarnings("unused")
    public static String getInternalDirectory(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * Ask for permission to read external files
     */
    public static void askExternalDirReadPermission(AppCompatActivity activity) throws IllegalArgumentException {
        // These static fields are set on every call, whatever the outcome.
        m_sPermissionChecked = true;
        m_sIsMainProcess = isMainProcess(activity);

        // If we don't have permission, show the rationale or the permission prompt.
        // Otherwise, report the permission as granted to the activity
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Explain why the permission is needed if the system suggests it
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.READ_EXTERNAL_STORAGE))
            {
                showExternalDirectoryRationale(activity);
            }
            else
            {
                // Get permission
                ActivityCompat.requestPermissions(
                        activity,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        PERMISSION_REQUEST_READ_EXTERNAL);
            }
        }
        else
        {
            // Checked only when permission is already granted, because only then is the activity's
            // callback invoked directly. The result is posted rather than called, so it arrives
            // after this method returns, as a real permission result would.
            if (!(activity instanceof ActivityCompat.OnRequestPermissionsResultCallback)) {
                throw new IllegalArgumentException("The given Activity must implement OnRequestPermissionsResultCallback");
            }
            // Deliver the granted result asynchronously on the main thread
            new Handler(Looper.getMainLooper()).post(() -> activity.onRequestPermissionsResult(
                    PERMISSION_REQUEST_READ_EXTERNAL,
                    new String[] {
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                    },
                    new int[] {PackageManager.PERMISSION_GRANTED}));
        }
    }

    /**
     * Show a rationale for why we need external directory access
     */
    @SuppressWarnings("SameParameterValue")
    public static void showExternalDirectoryRationale(AppCompatActivity activity) {
        AlertDialog.Builder walkthroughDialog = new AlertDialog.Builder(activity);
        walkthroughDialog.setTitle(R.string.permission_request_dialog_title);
        walkthroughDialog.setMessage(R.string.permission_request_dialog_body);
        walkthroughDialog.setPositiveButton(R.string.button_text_continue, (dialog, which) -> {
            // Continue opens the system prompt with the same request code that the activity
            // handles.
            ActivityCompat.requestPermissions(
                    activity,
                    new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                    PERMISSION_REQUEST_READ_EXTERNAL);
        });
        walkthroughDialog.setNegativeButton(R.string.button_text_exit, ((dialog, which) -> {
            // Declining the rationale ends the whole process.
            System.exit(0);
        }));
        walkthroughDialog.create().show();
    }

    /**
     * Usable space in the app's files directory, in MB
     */
    public static float checkStorage(Context context) {
        long in_bytes = context.getFilesDir().getUsableSpace();
        // The divisor is cast to float so fractions are kept, for example 157,286,400 bytes /
        // 1,048,576 = 150.0 MB.
        float in_mb = in_bytes / (float)(1024 * 1024);
        return in_mb;
    }

    /**
     * Use the utility function checkStorage, but also warn the user when space is low
     */
    public static float checkStorageAndWarn(Context context) {
        float usable = checkStorage(context);
        Log.i(LOG_TAG, "Free space: " + usable + " MB");
        // The warning shows below 100 MB. The value is returned either way.
        if (usable < 100) {
            // The context must be able to host a dialog, such as an activity.
            AlertDialog.Builder storageWarning = new AlertDialog.Builder(
                    context);
            storageWarning.setTitle(R.string.storage_warning_title);
            storageWarning.setMessage(
                    context.getString(R.string.storage_warning_body, usable)
            );
            storageWarning.setPositiveButton(R.string.button_text_ok, null);
            storageWarning.create().show();
        }
        return usable;
    }

    private static boolean isMainProcess(Context context) {
        return true;
    }
}
