/*
 * Supplies the rows of an account list view from the account list held by ChefTapDBAdapter. Each
 * row is one UserInfo showing avatar, display name and username. loadList fetches both the list
 * and the signed-in username, then asks the view to redraw. The constructor calls it, so the list
 * is non-null from construction on. With showCheck true, only the signed-in user's row is checked;
 * otherwise the check box is hidden.
 */
package com.tormedor.cheftap.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.comms.UserInfo;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.utils.ViewHolder;

import java.util.ArrayList;

public class AccountListAdapter extends BaseAdapter {
    @SuppressWarnings("unused")
    private static final String LOG_TAG = "AccountListAdapter";

    private final Context m_context;
    private ArrayList<UserInfo> m_users;
    /**
     * Set only in the constructor, so every row this adapter inflates or recycles shares one
     * check-box mode. A hidden box never has to be made visible again.
     */
    private boolean m_showCheck = true;
    private String m_curUser;

    public AccountListAdapter(final Context context, boolean showCheck) {
        m_context = context;
        m_curUser = ChefTapDBAdapter.getCurrentUsername(m_context);
        m_showCheck = showCheck;
        loadList();
    }

    public void loadList() {
        // Re-read on every reload, so after a switch or removal the check mark follows the new
        // signed-in user.
        m_curUser = ChefTapDBAdapter.getCurrentUsername(m_context);
        m_users = ChefTapDBAdapter.getInstance(m_context).getAccountList();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return m_users.size();
    }

    @Override
    public Object getItem(int position) {
        return m_users.get(position);
    }

    @Override
    public long getItemId(int pos) {
        // The id is just the row position, so ids shift when the list reloads.
        return pos;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(m_context, R.layout.account_list_item, null);
        }

        UserInfo user = m_users.get(position);

        ImageView avatar = ViewHolder.get(convertView, R.id.image);
        avatar.setImageURI(user.getAvatar());

        TextView displayname = ViewHolder.get(convertView, R.id.full_name);
        displayname.setText(user.displayName);

        TextView username = ViewHolder.get(convertView, R.id.username);
        username.setText(user.username);

        CheckBox isChecked = ViewHolder.get(convertView, R.id.check);
        if (m_showCheck) {
            // A null signed-in username matches no row, so nothing is checked.
            isChecked.setChecked(user.username.equals(m_curUser));
        } else {
            isChecked.setVisibility(View.GONE);
        }

        return convertView;
    }

}
