/*
 * Base DialogFragment that restyles the platform dialog once its activity exists: the title and
 * title divider get the green header color, the status bar matches it, and the window is pinned to
 * the top center. The platform title view is found by its resource name at runtime, and the same
 * lookup lets subclasses swap that title for their own view or reach its parent. These helpers
 * only act after the dialog has been created; before that they do nothing or return null.
 */
package com.tormedor.cheftap.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.tormedor.cheftap.beta.R;

/**
 * Abstracts some initialization of the dialogs.
 *
 * <p/>
 * Handles styling
 *
 * - Status bar color
 * - Title and background
 */
public class CustomDialogFragment extends DialogFragment {

    // ********************************************************************************************
    // Lifecycle

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Headers
        int textViewId = getResources().getIdentifier("android:id/title", null, null);
        Dialog dialog = getDialog();
        // getDialog() is null before the dialog is created, so the title lookup is skipped in that
        // case.
        TextView tv = dialog != null ? (TextView) dialog.findViewById(textViewId) : null;

        if (tv != null) {
            tv.setBackgroundColor(getResources().getColor(R.color.ct_v2_ab_green));
            tv.setTextColor(getResources().getColor(R.color.ct_v2_white_gray));
        }

        int dividerId = getResources().getIdentifier("android:id/titleDivider", null, null);
        View divider = getDialog().findViewById(dividerId);
        // The divider lookup may find nothing, so the color is only applied when the view exists.
        if (divider != null) divider.setBackgroundColor(getResources().getColor(R.color.ct_v2_ab_green));


        // Match the status bar to the title color
        getDialog().getWindow().setStatusBarColor(getResources().getColor(R.color.ct_v2_ab_green));
        getDialog().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        // Place the dialog at the top, centered horizontally
        getDialog().getWindow().setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

    }



    public void setCustomTitle(View view) {
        int textViewId = getResources().getIdentifier("android:id/title", null, null);
        Dialog dialog = getDialog();
        View titleTextView, titleParentView;

        // The replacement view takes the old title's child index, so it keeps the same position
        // among its siblings.
        if (dialog != null && (titleTextView = dialog.findViewById(textViewId)) != null) {
            titleParentView = (View) titleTextView.getParent();

            ViewGroup titleParentGrp = (ViewGroup)titleParentView;

            int titleFrameIndex= ((ViewGroup)titleParentView).indexOfChild(titleTextView);
            titleParentGrp.removeView(titleTextView);
            titleParentGrp.addView(view, titleFrameIndex);
        }
    }

    public ViewGroup getTitleParent() {
        int textViewId = getResources().getIdentifier("android:id/title", null, null);
        Dialog dialog = getDialog();
        ViewGroup titleParentView = null;

        View titleTextView;
        if (dialog != null && (titleTextView = dialog.findViewById(textViewId)) != null) {
            titleParentView = (ViewGroup)titleTextView.getParent();
        }
        return titleParentView;
    }

    /**
     * Reads a boolean resource, so the result can vary with the device's resource qualifiers.
     */
    public boolean isLargeLayout() {
        return getResources().getBoolean(R.bool.large_layout);
    }
}
