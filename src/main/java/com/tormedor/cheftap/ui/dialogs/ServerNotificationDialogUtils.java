/*
 * Builds and shows a modal alert with a caller-supplied title and message, offering either an
 * update choice that opens the store page through a view intent, or a single acknowledgement
 * button.
 */
package com.tormedor.cheftap.ui.dialogs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.ui.onboarding.BetaEndActivity;

public class ServerNotificationDialogUtils
{
    public static void showDialog(final Context context, String title, String message,
                                  boolean showUpdateButton)
    {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setTitle(title);
        alertBuilder.setMessage(message);
        if(showUpdateButton)
        {
            alertBuilder.setPositiveButton(R.string.button_text_update, (dialog, which) -> {
                Intent goToMarket = new Intent(Intent.ACTION_VIEW);
                goToMarket.setData(Uri.parse(BetaEndActivity.getStoreUrl(context)));
                context.startActivity(goToMarket);
                dialog.dismiss();
            });
            // A null listener means the button only closes the dialog, which AlertDialog does by
            // default after any button press.
            alertBuilder.setNegativeButton(R.string.button_text_cancel, null);
        }
        else
        {
            alertBuilder.setPositiveButton(R.string.button_text_ok, null);
        }
        alertBuilder.create().show();
    }
}
