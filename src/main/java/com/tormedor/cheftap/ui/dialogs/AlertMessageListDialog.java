/*
 * Builds and shows a modal dialog with a title, a message and a single-choice list of strings. The
 * caller's item-click listener runs first, then the dialog is dismissed, so one tap both reports
 * the choice and closes the dialog.
 */
package com.tormedor.cheftap.ui.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.tormedor.cheftap.beta.R;

import java.util.ArrayList;

public class AlertMessageListDialog {


    public static void show(Context ctx, String title, String msg, ArrayList<String> items, AdapterView.OnItemClickListener onItemClickListener) {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( ctx );

        alertDialogBuilder.setTitle( title );

        // Each string in items becomes one row using the platform's select_dialog_item layout; an
        // empty list shows only the message.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx, android.R.layout.select_dialog_item, items);
        LayoutInflater layoutInflater = LayoutInflater.from( ctx );
        View v = layoutInflater.inflate( R.layout.alert_message_list_dialog, null);

        TextView msgView = v.findViewById( R.id.tv_msg );
        msgView.setText( msg );

        ListView listView = (ListView)v.findViewById( R.id.lv_items );
        listView.setAdapter( adapter );
        listView.setChoiceMode( AbsListView.CHOICE_MODE_SINGLE );

        alertDialogBuilder.setView( v );

        // Create the dialog, and set the onItemClick to close the dialog
        final AlertDialog dialog = alertDialogBuilder.create();
        dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
        // The listener is attached after create() because the lambda needs the dialog reference in
        // order to dismiss it.
        listView.setOnItemClickListener((arg0, arg1, position, id) -> {
            onItemClickListener.onItemClick(arg0, arg1, position, id);
            dialog.dismiss();
        });

        dialog.show();
    }

}
