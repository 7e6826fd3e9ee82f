/*
 * Builds a popup that summarizes the current user's account: its plan label, saved recipes against
 * the free limit, the last sync time, an upgrade section, and buttons for settings and account
 * removal. The constructor inflates the layout first, because `setCapabilities` gets the database
 * adapter through the root view's context. It then calls `setCapabilities` before `setup`, since
 * `setup` only reads the three capability flags and the account type to choose which sections to
 * fill and which to hide. `show` places the built popup on screen, and each button dismisses the
 * popup after it acts.
 */
package com.tormedor.cheftap.holo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.comms.UserInfo;
import com.tormedor.cheftap.constants.Preferences;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.ui.dialogs.SettingListDialogFragment;
import com.tormedor.cheftap.utils.DBTime;

/**
 * A popup showing the account information, with buttons for the settings and for removing the account
 */
public class AccountInfoPopup
{
	private final static String LOG_TAG = "AccountInfoPopup";
	
	/**
	 * Account type values; `setup` only compares against these to choose which plan label to show.
	 */
	private static final int FREE_ACCOUNT = 0;
	private static final int PRO_ACCOUNT = 1;
	
	private Activity m_activity = null;
	private UserInfo m_info = null;
	private View m_anchor = null;
	private PopupWindow m_popup = null;
	private View m_rootView = null;
	
	private int m_accountType = 0;
	private boolean m_unlimitedRecipes = false;
	private boolean m_unlimitedSyncing = false;
	private boolean m_proAccountAvailable = false;
	
	public AccountInfoPopup(Activity activity, UserInfo info, View anchor)
	{
		m_activity = activity;
		m_info = info;
		m_anchor = anchor;
		// Inflated with no parent so it can be the popup's content; its context is later used for
		// the database adapter and string lookups.
		m_rootView = View.inflate(m_anchor.getContext(), R.layout.account_info_popup, null); 
		// The order matters: `setup` branches on the flags set here, so swapping these calls would
		// show every section as for a free account.
		setCapabilities();
		setup();
	}

	/*===========================================================================
	 * Setup
	 *===========================================================================*/
	/**
	 * Sets capabilities based on what the user's account allows
	 */
	private void setCapabilities()
	{
		ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(m_rootView.getContext());
		m_unlimitedSyncing = db.userCan(m_info, "unlimited_syncing");
		m_unlimitedRecipes = db.userCan(m_info, "unlimited_recipes");
		m_proAccountAvailable = db.userCan(m_info, "pro_account_available");
		// The plan label depends only on unlimited syncing; an account with unlimited recipes but
		// limited syncing is still labeled free.
		m_accountType = m_unlimitedSyncing ?  PRO_ACCOUNT : FREE_ACCOUNT;
	}
	
	/**
	 * Does the basic setup of the popup
	 */
	private void setup()
	{
		// `WRAP_CONTENT` sizes the popup to the inflated layout rather than to the screen.
		m_popup = new PopupWindow(m_rootView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		Context context = m_rootView.getContext();
		ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(context);

		// Account info:
		TextView text = (TextView)m_rootView.findViewById(R.id.account_type);
		if (m_accountType == FREE_ACCOUNT)
		{
			text.setText(context.getString(R.string.free_account));
		}
		else
		{
			text.setText(context.getString(R.string.pro_account));			
		}
		
		// Saved recipe maximum:
		if (m_unlimitedRecipes)
		{
			// With unlimited recipes, the whole recipe-count section is hidden, so no count or
			// limit is shown.
			m_rootView.findViewById(R.id.num_recipes).setVisibility(View.GONE);
		}
		else
		{
			int numRecipes = db.getRecipeCount();
			TextView text1 = (TextView)m_rootView.findViewById(R.id.x_of_y_recipes);
			// The x-of-y text shows the real count, also at or above maxFree.
			text1.setText(String.format(context.getString(R.string.x_of_y_recipes), numRecipes, m_info.serverInfo.maxFree));
	    	ProgressBar progress = (ProgressBar)m_rootView.findViewById(R.id.progress_num_recipes);
	    	progress.setMax(m_info.serverInfo.maxFree);
			// Clamped so the bar never exceeds its maximum. For example, with maxFree 50 and 62
			// saved recipes, the text shows 62 of 50 while the bar stays exactly full at 50.
			progress.setProgress(Math.min(numRecipes, m_info.serverInfo.maxFree)); 		
		}

		// Sync times
		if (m_unlimitedSyncing)
		{
			// With unlimited syncing, both the next-sync text and its progress bar are removed.
			m_rootView.findViewById(R.id.next_sync).setVisibility(View.GONE);
			m_rootView.findViewById(R.id.progress_next_sync).setVisibility(View.GONE);
		}
		else
		{
			SharedPreferences prefs = Preferences.getDefaultSharedPreferences(context, true);
			// A missing value reads as 0, which the check below treats as never synced.
			long timestamp = prefs.getLong(Preferences.LAST_SYNC, 0);
			DBTime lastSync = new DBTime(timestamp);
			TextView text1 = (TextView)m_rootView.findViewById(R.id.last_sync);
			if (timestamp == 0)
			{
				text1.setText(R.string.last_sync_never);
			}
			else
			{
				// The formatted local time is the only argument substituted into the last_sync_at
				// string.
				text1.setText(String.format(context.getString(R.string.last_sync_at), lastSync.getUserTime("%b %d %I:%M %p"))); 								
			}
		}
		
		// Pro account features
		if (!m_proAccountAvailable)
		{
			// The upgrade section is shown only when the account has the pro_account_available
			// capability.
			m_rootView.findViewById(R.id.go_pro).setVisibility(View.GONE);
		}
		
		// Buttons:
		View button = m_rootView.findViewById(R.id.settings);
		button.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
    			// Requires the activity passed to the constructor to be a `FragmentActivity`; any
    			// other `Activity` makes this cast throw when the button is pressed.
    			SettingListDialogFragment.newInstance(null).show(((FragmentActivity) m_activity).getSupportFragmentManager(), "SettingListDialogFragment");
    			// Dismissed after the dialog is shown, so the popup does not stay open over the
    			// settings list.
    			m_popup.dismiss();
            }
        });

		
		button = m_rootView.findViewById(R.id.remove_account);
		button.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
    			ChefTapDBAdapter.getInstance(m_activity).switchUser(null);
    			m_popup.dismiss();
            }
        });
	}
	
	/*===========================================================================
	 * Methods
	 *===========================================================================*/
	/**
	 * Shows the popup below the anchor view
	 */
	public void show()
	{
		Rect rect = new Rect();
		m_anchor.getGlobalVisibleRect(rect);
		// `getGlobalVisibleRect` gives screen coordinates, and `NO_GRAVITY` makes x and y
		// absolute, so the popup's top-left corner lands at the anchor's bottom-left corner.
		m_popup.showAtLocation(m_anchor, Gravity.NO_GRAVITY, rect.left, rect.bottom);
	}
}
