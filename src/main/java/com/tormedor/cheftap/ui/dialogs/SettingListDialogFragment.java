/*
 * Shows the app's settings as a list inside a bottom sheet, one row per setting. The adapter
 * builds its rows once, when the view is created: two checkbox settings every time, plus a
 * device-name text field and an account row only when the database reports a current user. Each
 * row's holder reads the stored value from ChefTapPrefs when bound and writes changes back under
 * the same preference key, either from a checkbox click or from each edit of the text field. A
 * Listener, taken from the parent fragment, the host context or newInstance, is told when the
 * fragment detaches.
 */
package com.tormedor.cheftap.ui.dialogs;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.comms.Server;
import com.tormedor.cheftap.comms.UserInfo;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.settings.ChefTapPrefs;

import java.util.ArrayList;
import java.util.Objects;

public class SettingListDialogFragment extends BottomSheetDialogFragment
{
    /**
     * Receives the dismissal callback; set by newInstance, possibly replaced in onAttach, and
     * cleared in onDetach.
     */
    private Listener m_listener;

    /**
     * The listener is stored directly on the instance rather than in the arguments bundle, which
     * stays empty.
     */
    public static SettingListDialogFragment newInstance(Listener listener)
    {
        final SettingListDialogFragment fragment = new SettingListDialogFragment();
        fragment.m_listener = listener;
        final Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_setting_list_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // The inflated layout's root is cast straight to RecyclerView, so that layout must have a
        // RecyclerView as its root or this throws ClassCastException.
        final RecyclerView recyclerView = (RecyclerView)view;
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // A new adapter is created each time the view is created, so the rows are rebuilt from
        // current resources and user state.
        recyclerView.setAdapter(new SettingAdapter());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The bottom sheet behaviour belongs to the container the dialog wraps around this
        // fragment's view, hence the parent; getView is non-null here because onCreateView
        // returned a view.
        final BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from((View)Objects.requireNonNull(getView()).getParent());
        // Peek height is in pixels, so the collapsed sheet shows up to 1000 pixels of the list
        // regardless of screen density.
        bottomSheetBehavior.setPeekHeight(1000);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // A parent fragment that implements Listener wins over the host context; if neither does,
        // the listener passed to newInstance is kept.
        final Fragment parentFragment = getParentFragment();
        if(parentFragment != null && parentFragment instanceof Listener)
        {
            m_listener = (Listener)parentFragment;
        }
        else if(context instanceof Listener)
        {
            m_listener = (Listener)context;
        }
    }

    @Override
    public void onDetach()
    {
        // The listener hears about dismissal before the reference is dropped, so the host is not
        // held after detaching.
        if(m_listener != null)
            m_listener.onDissmissed();

        m_listener = null;
        super.onDetach();
    }

    private class SettingAdapter extends RecyclerView.Adapter<SettingListDialogFragment.ViewHolder>
    {
        /**
         * Filled once in the constructor and never changed afterwards, so each position maps to
         * the same setting for the adapter's lifetime.
         */
        ArrayList<SettingInfo> m_settingInfoList = new ArrayList<>();

        /**
         * Runs during onViewCreated, while the fragment is attached, which getString and the
         * requireNonNull on getContext depend on.
         */
        SettingAdapter()
        {
            {
                // Setting - Screen always on
                final SettingInfo settingInfo = new SettingInfo();
                settingInfo.title = getString(R.string.settings_screen_on_title);
                settingInfo.subtitle = getString(R.string.settings_screen_on_summary);
                settingInfo.settingKey = getString(R.string.settings_screen_on_key);
                // Screen-on defaults to checked; fast scroll below keeps the field default of
                // false.
                settingInfo.defaultBoolean = true;
                settingInfo.onClickListener = v -> {
                    // By the time the click listener runs the CheckBox has already toggled itself,
                    // so isChecked is the new value to store.
                    boolean newValue = ((CheckBox) v).isChecked();
                    ChefTapPrefs prefs = ChefTapPrefs.create(getContext(), true);
                    prefs.edit().putBoolean(settingInfo.settingKey, newValue).apply();
                };
                m_settingInfoList.add(settingInfo);
            }

            {
                // Setting - Fast scroll
                final SettingInfo settingInfo = new SettingInfo();
                settingInfo.title = getString(R.string.settings_fast_scroll_title);
                settingInfo.subtitle = getString(R.string.settings_fast_scroll_summary);
                settingInfo.settingKey = getString(R.string.settings_fast_scroll_key);
                settingInfo.onClickListener = v -> {
                    boolean newValue = ((CheckBox) v).isChecked();
                    ChefTapPrefs prefs = ChefTapPrefs.create(getContext(), true);
                    prefs.edit().putBoolean(settingInfo.settingKey, newValue).apply();
                };
                m_settingInfoList.add(settingInfo);
            }

            // Account-dependent rows appear only with a current user; with none, the list holds
            // just the two checkbox settings.
            final UserInfo currentUser = ChefTapDBAdapter.getInstance(Objects.requireNonNull(getContext())).getCurrentUser();
            if(currentUser != null)
            {
                {
                    // Setting - Device Name
                    final SettingInfo settingInfo = new SettingInfo();
                    settingInfo.title = getString(R.string.settings_device_name_title);
                    settingInfo.subtitle = getString(R.string.settings_device_name_summary);
                    settingInfo.settingKey = getString(R.string.settings_device_name_key);
                    settingInfo.type = SettingInfo.SettingType.Text;

                    // Shown as the default when no device name has been stored; brand b,
                    // manufacturer m and model x give "b m x".
                    settingInfo.currentText = Build.BRAND + " "  + Build.MANUFACTURER + " " + Build.MODEL;
                    m_settingInfoList.add(settingInfo);
                }

                {
                    // User account
                    final SettingInfo settingInfo = new SettingInfo();
                    settingInfo.title = getString(R.string.settings_account_title);
                    // The subtitle's format placeholders are filled with the username first, then
                    // the email.
                    settingInfo.subtitle = String.format(getString(R.string.settings_account_subtitle), currentUser.username, currentUser.email);
                    settingInfo.settingKey = getString(R.string.settings_account_key);
                    settingInfo.type = SettingInfo.SettingType.Action;

                    settingInfo.onClickListener = v -> {
                        Server.launchGoProPage(getContext());
                    };

                    m_settingInfoList.add(settingInfo);
                }
            }
        }

        @Override
        public SettingListDialogFragment.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // Every row uses the same item layout; which of the checkbox and text field is visible
            // is decided per type at bind time.
            return new SettingListDialogFragment.ViewHolder(LayoutInflater.from(parent.getContext()), parent);
        }

        @Override
        public void onBindViewHolder(SettingListDialogFragment.ViewHolder holder, int position)
        {
            holder.setSettingInfo(m_settingInfoList.get(position));
        }

        @Override
        public int getItemCount()
        {
            return m_settingInfoList.size();
        }
    }

    private class ViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * The setting this holder currently shows; the text watcher reads it to know which key to
         * write, and it is null until the first bind.
         */
        private SettingInfo settingInfo;
        final TextView title;
        final TextView subtitle;
        final CheckBox checkBox;
        final EditText editText;

        ViewHolder(LayoutInflater inflater, ViewGroup parent)
        {
            super(inflater.inflate(R.layout.fragment_setting_list_dialog_item, parent, false));

            title = itemView.findViewById(R.id.title);
            subtitle = itemView.findViewById(R.id.subtitle);
            checkBox = itemView.findViewById(R.id.checkbox);
            editText = itemView.findViewById(R.id.edit_text);

            editText.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    // Guards against edits arriving before any setting has been bound to this
                    // holder.
                    if(settingInfo != null)
                    {
                        settingInfo.currentText = s.toString();

                        // Empty text is not saved, so clearing the field leaves the last non-empty
                        // name in preferences.
                        if(settingInfo.currentText.length() > 0)
                        {
                            ChefTapPrefs prefs = ChefTapPrefs.create(getContext(), true);
                            prefs.edit().putString(settingInfo.settingKey, settingInfo.currentText).apply();
                        }
                    }
                }
            });
        }

        public void setSettingInfo(SettingInfo info)
        {
            // Assigned before setText below so the watcher fired by setText writes to this
            // setting's key; a non-empty value loaded here is written straight back unchanged.
            settingInfo = info;

            ChefTapPrefs prefs = ChefTapPrefs.create(getContext(), true);
            switch(settingInfo.type)
            {
                case Boolean:
                    checkBox.setVisibility(View.VISIBLE);
                    editText.setVisibility(View.GONE);
                    // The stored value wins; defaultBoolean applies only when the key is absent.
                    checkBox.setChecked(prefs.getBoolean(settingInfo.settingKey, settingInfo.defaultBoolean));
                    checkBox.setOnClickListener(settingInfo.onClickListener);
                    break;

                case Text:
                    checkBox.setVisibility(View.GONE);
                    editText.setVisibility(View.VISIBLE);
                    editText.setText(prefs.getString(settingInfo.settingKey, settingInfo.currentText));
                    break;

                case Action:
                    checkBox.setVisibility(View.GONE);
                    editText.setVisibility(View.GONE);
                    // Action rows respond to taps anywhere on the row rather than to a control
                    // inside it.
                    itemView.setOnClickListener(settingInfo.onClickListener);
            }
            title.setText(settingInfo.title);
            subtitle.setText(settingInfo.subtitle);
        }
    }

    /**
     * Plain holder for one row's data; unset fields give an empty Boolean row with no click
     * listener.
     */
    public static class SettingInfo
    {
        String                  title = "";
        String                  subtitle = "";
        SettingType             type = SettingType.Boolean;
        String                  settingKey = "";
        boolean                 defaultBoolean = false;
        String                  currentText = "";
        View.OnClickListener    onClickListener = null;

        public enum SettingType
        {
            Boolean,
            Text,
            Action
        }
    }

    public interface Listener
    {
        void onDissmissed();

        void onSettingClicked(SettingInfo settingInfo);
    }

}
