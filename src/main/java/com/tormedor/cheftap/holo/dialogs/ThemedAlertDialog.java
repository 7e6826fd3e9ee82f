/*
 * Extends AlertDialog so that each constructor keeps its context, and once the dialog is created,
 * passes that context and the dialog to ThemeUtils.dialogCrowbar. The nested ThemedBuilder only
 * forwards to AlertDialog.Builder's constructors.
 */
package com.tormedor.cheftap.holo.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.tormedor.cheftap.utils.ThemeUtils;

public class ThemedAlertDialog
    extends AlertDialog
{
    /**
     * Kept from the constructor because onCreate needs it for dialogCrowbar.
     */
    private Context m_context = null;
    
    public static class ThemedBuilder extends AlertDialog.Builder {
        public ThemedBuilder(Context context)
        {
            super(context);
        }

        public ThemedBuilder(Context context, int themeResId)
        {
            super(context, themeResId);
        }
    }

    protected ThemedAlertDialog(Context context)
    {
        super(context);
        
        this.m_context = context;
    }

    protected ThemedAlertDialog(Context context, int theme)
    {
        super(context, theme);
        
        this.m_context = context;
    }

    protected ThemedAlertDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener)
    {
        super(context, cancelable, cancelListener);
        
        this.m_context = context;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Runs after super.onCreate, so the dialog's views already exist when it is called.
        ThemeUtils.dialogCrowbar(this.m_context, this);
    }
}
