/*
 * Recolours the title bar of a platform dialog once the hosting activity exists: the title view
 * gets app colours and the title divider is made transparent. Both views are found at run time by
 * their platform id names, and a view that can't be found is left alone.
 */
package com.tormedor.cheftap.holo.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.tormedor.cheftap.beta.R;

public class ThemedDialogFragment
    extends DialogFragment
{

    @Override
    public void onActivityCreated( Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        
        // stylize the dialog title
        int titleId = getResources().getIdentifier("title", "id", "android");
        TextView dialogTitle= null;
        Dialog dialog = getDialog();
        
        // getDialog is null when the fragment is not shown as a dialog, and styling is then
        // skipped.
        if (dialog != null)
        {
            dialogTitle= (TextView) dialog.findViewById(titleId);
        }
        if (dialogTitle != null)
        {
            dialogTitle.setBackgroundColor(getResources().getColor(R.color.ct_v2_ab_green));
            dialogTitle.setTextColor(getResources().getColor(R.color.ct_v2_white_gray));
        }
        
        // A separate lookup, so the divider is styled even if the title view was not found.
        int titleDividerId = getResources().getIdentifier("titleDivider", "id", "android");
        View titleDivider= dialog != null ? dialog.findViewById(titleDividerId) : null;
        if (titleDivider != null) {
           titleDivider.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }
    }
}
