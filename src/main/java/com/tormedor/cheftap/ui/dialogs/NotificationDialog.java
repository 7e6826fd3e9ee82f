/*
 * Shows a title and a message, with an optional update button, and closes both itself and its host
 * activity when either button is pressed. `init` takes the title, message and update flag from the
 * saved state when there is one, and from the fragment arguments otherwise, then looks up the
 * store URL. `onActivityCreated` calls `init` first and then fills the views inflated in
 * `onCreateView`. The update button opens the store URL in a viewer activity before closing.
 */
package com.tormedor.cheftap.ui.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.ui.onboarding.BetaEndActivity;

/**
 * This Dialog displays a title and message, with an update button linking to the
 * store when the message is about an update.
 */
public class NotificationDialog extends DialogFragment {
    private static final String LOG_TAG = "NotificationDialog";

    /**
     * Set in `onCreateView` and read in `onActivityCreated`, so both view lookups depend on that
     * order.
     */
    private View m_rootView;
    private String m_title = "";
    private String m_message = "";
    private boolean m_isUpdate = false;
    /**
     * Not written by `onSaveInstanceState`; `init` looks it up again each time the dialog is
     * rebuilt.
     */
    private String m_updateUrl = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    private void init(Bundle savedInstanceState) {

        // Saved state wins over the arguments so values survive recreation; the keys must match
        // those written in `onSaveInstanceState`.
        if (savedInstanceState != null) {
            m_title = savedInstanceState.getString("com.cheftap.title");
            m_message = savedInstanceState.getString("com.cheftap.message");
            m_isUpdate = savedInstanceState.getBoolean("com.cheftap.is_update");
        } else {
            m_title = getArguments().getString("com.cheftap.title");
            m_message = getArguments().getString("com.cheftap.message");
            m_isUpdate = getArguments().getBoolean("com.cheftap.is_update");
        }

        // A null result hides the update button even for update messages.
        m_updateUrl = BetaEndActivity.getStoreUrl(getActivity());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("com.cheftap.title", m_title);
        outState.putString("com.cheftap.message", m_message);
        outState.putBoolean("com.cheftap.is_update", m_isUpdate);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        m_rootView = inflater.inflate(R.layout.notification_dialog, null);

        return m_rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must run before the text views are filled, or they would show the empty-string defaults.
        init(savedInstanceState);

        ((TextView) m_rootView.findViewById(R.id.title_text)).setText(m_title);
        ((TextView) m_rootView.findViewById(R.id.message)).setText(m_message);

        final Button update = (Button) m_rootView.findViewById(R.id.button_update);
        // Both the update flag and a store URL are needed; otherwise the button is INVISIBLE,
        // which keeps its layout space.
        if (m_isUpdate && m_updateUrl != null) {
            update.setVisibility(View.VISIBLE);
            update.setOnClickListener(v -> {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(m_updateUrl));
                startActivity(intent);
                dismiss();
                // Finishing the host activity as well means leaving to the store also closes the
                // screen that showed this notice.
                getActivity().finish();
            });
        } else {
            update.setVisibility(View.INVISIBLE);
        }

        Button exit = (Button) m_rootView.findViewById(R.id.button_cancel);
        // Cancel closes the host activity too, not just the dialog.
        exit.setOnClickListener(v -> {
            dismiss();
            getActivity().finish();
        });
    }
}
