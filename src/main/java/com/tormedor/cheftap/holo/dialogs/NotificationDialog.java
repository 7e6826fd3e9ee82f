/*
 * Shows a title and message in a dialog with no window title bar. When the notice is flagged as an
 * update and a store URL is available, an extra button opens that URL. Title, message and the
 * update flag come from the arguments bundle on first creation and from saved state afterwards,
 * under the same three keys that onSaveInstanceState writes. The view is inflated in onCreateView
 * and filled in onActivityCreated after init has run, and both buttons close the dialog and also
 * finish the host activity.
 */
package com.tormedor.cheftap.holo.dialogs;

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

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.holo.BetaEndActivity;

/**
 * Shows a notification to the user, optionally with a button that opens the store
 * page to update.
 */
public class NotificationDialog extends ThemedDialogFragment {
    @SuppressWarnings("unused")
    private static final String LOG_TAG = "NotificationDialog";

    private String m_title = "";
    private String m_message = "";
    private boolean m_isUpdate = false;
    /**
     * This value is not kept in saved state; init fetches it from BetaEndActivity each time, and
     * it may be null.
     */
    private String m_updateUrl = null;

    private View m_rootView;

    public NotificationDialog(){
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Removes the platform title bar; the title appears in the layout's own title_text view
        // instead.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    private void init(Bundle savedInstanceState) {
        // Saved state takes precedence over arguments. On first creation, getArguments is read
        // without a null check, so arguments must have been set.
        if (savedInstanceState != null) {
            m_title = savedInstanceState.getString("com.cheftap.title");
            m_message = savedInstanceState.getString("com.cheftap.message");
            m_isUpdate = savedInstanceState.getBoolean("com.cheftap.is_update");
        } else {
            // Get the original instantiation data
            m_title = getArguments().getString("com.cheftap.title");
            m_message = getArguments().getString("com.cheftap.message");
            m_isUpdate = getArguments().getBoolean("com.cheftap.is_update");
        }
        m_updateUrl = BetaEndActivity.getStoreUrl(getActivity());  // BetaEndActivity will have the URL in it
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in init; renaming one here means renaming it there
        // as well.
        outState.putString("com.cheftap.title", m_title);
        outState.putString("com.cheftap.message", m_message);
        outState.putBoolean("com.cheftap.is_update", m_isUpdate);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        m_rootView = inflater.inflate(R.layout.notification_dialog, null);
        return m_rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // init has to run before the views are filled, because it sets the fields they display.
        init(savedInstanceState);

        TextView titleText = (TextView) m_rootView.findViewById(R.id.title_text);
        titleText.setText(m_title);

        TextView messageText = (TextView) m_rootView.findViewById(android.support.design.R.id.message);
        messageText.setText(m_message);

        Button cancelButton;
        Button updateButton = (Button) m_rootView.findViewById(R.id.button_update);
        // Both conditions are required; for example, an update notice with a null URL shows no
        // update button.
        if (m_isUpdate && m_updateUrl != null) {
            updateButton.setVisibility(View.VISIBLE);
            updateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(m_updateUrl));
                    startActivity(intent);
                    // Dismiss the dialog, and the activity that spawned the form
                    NotificationDialog.this.dismiss();
                    // Finishing the host activity as well means returning from the store does not
                    // land back on the screen that showed this notice.
                    NotificationDialog.this.getActivity().finish();
                }
            });
        } else {
            // INVISIBLE keeps the button's space in the layout, unlike GONE.
            updateButton.setVisibility(View.INVISIBLE);
        }
        cancelButton = (Button) m_rootView.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NotificationDialog.this.dismiss();
                // Cancel also ends the host activity, not just the dialog.
                NotificationDialog.this.getActivity().finish();
            }
        });
    }

}
