/*
 * Shows one of three full-screen notices: a warning that the beta is about to end, a notice that a
 * newer build is available, or an end-of-beta screen. The choice is made once in onCreate from
 * elapsed time since a fixed start, the platform SDK level and server update info. Buttons either
 * return to the recipe list or open a store listing. A static counter, raised in onCreate and
 * lowered in onDestroy, keeps a second instance from staying open. The static checks can be called
 * without an instance.
 */
package com.tormedor.cheftap.ui.onboarding;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.comms.ServerInfo;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.ui.recipelist.MainActivity;
import com.tormedor.cheftap.utils.DBTime;

public class BetaEndActivity extends AppCompatActivity
{
	private static final String LOG_TAG = "BetaEndActivity";

	/**
	 * Shared by all instances. A duplicate still reaches onDestroy after finish(), so its
	 * increment is undone and the count stays balanced.
	 */
	private static int m_sInstanceCount = 0;

	private final static DBTime m_betaStart = new DBTime("20190201T000000Z");

	private String m_storeUrl = null;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Counted before the duplicate check so that the later decrement in onDestroy always pairs
		// with this one.
		m_sInstanceCount++;
		if (m_sInstanceCount > 1)
		{
			// We don't allow more than one instance at a time.
			finish();
		}
		else
		{
			ServerInfo m_serverInfo = new ServerInfo(this);

			m_storeUrl = getStoreUrl(this);

			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null)
			{
				actionBar.hide();
			}

			// The warning window is tested first, so it takes priority over a server-reported
			// update when both hold.
			if (updateWarning())
			{
				setContentView(R.layout.update_warning);
			}
			else if (updateAvailable(this))
			{
				setContentView(R.layout.update_warning);

				TextView updateText = (TextView) findViewById(R.id.body);
				updateText.setText(R.string.update_available);

				// Optional release notes are shown under a prefix only when the server sent
				// non-empty text.
				String newFeatures = m_serverInfo.whatsNew;
				if (newFeatures.length() > 0)
				{
					TextView updateFeatures = (TextView) findViewById(R.id.whats_new);
					updateFeatures.setText(getString(R.string.update_available_prefix) + newFeatures);
				}

			}
			else
			{
				setContentView(R.layout.beta_end);
			}

			// Neither layout is null-checked for the cancel or update buttons, so both layouts
			// must contain these ids.
			Button cancelButton = (Button) findViewById(R.id.button_cancel);
			cancelButton.setOnClickListener(new Button.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Conditions are re-evaluated at click time. Only in the warning or update
					// cases does closing return to the recipe list; after the beta ends it just
					// finishes.
					if (updateWarning() || updateAvailable(BetaEndActivity.this))
					{
						Intent intent = new Intent(BetaEndActivity.this, MainActivity.class);
						startActivity(intent);
					}
					BetaEndActivity.this.finish();
				}
			});

			Button updateButton = (Button) findViewById(R.id.button_update);
			updateButton.setOnClickListener(new Button.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// MainActivity is started before the store view, so leaving the store lands on
					// the recipe list.
					if (updateWarning() || updateAvailable(BetaEndActivity.this))
					{
						Intent intent = new Intent(BetaEndActivity.this, MainActivity.class);
						startActivity(intent);
					}
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(m_storeUrl));
					startActivity(intent);
					BetaEndActivity.this.finish();
				}
			});

			Button exportButton = (Button) findViewById(R.id.button_export);
			// The export button is optional and is looked up with a null check because not every
			// layout has it.
			if (exportButton != null)
			{
				exportButton.setOnClickListener(new Button.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						ChefTapDBAdapter.getInstance(BetaEndActivity.this).exportRecipes(BetaEndActivity.this);
					}
				});
				
				if (m_storeUrl == null)
				{
					// If there is no store URL, then hide export button.
					exportButton.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		m_sInstanceCount--;

		super.onDestroy();
	}

	@SuppressLint("ObsoleteSdkInt")
	public static boolean isBetaOver()
	{
		DBTime now = new DBTime();

		// Both bounds are strict. At 6.2 months on SDK 22 this is true. At exactly 6.0 both this
		// and updateWarning are false.
		return (m_betaStart.getSpanMonths(now) > 6.0
				&& Build.VERSION.SDK_INT > 21);
	}

	@SuppressLint("ObsoleteSdkInt")
	public static boolean updateWarning()
	{
		DBTime now = new DBTime();

		// Covers the half month before the cutoff, for example 5.7 months on SDK 22+.
		return (m_betaStart.getSpanMonths(now) > 5.5
				&& m_betaStart.getSpanMonths(now) < 6.0
				&& Build.VERSION.SDK_INT > 21);
	}

	@SuppressLint("ObsoleteSdkInt")
	public static boolean updateAvailable(Context context)
	{
		boolean updateAvailable = false;
		// On SDK 21 and below no server check is made and false is returned.
		if (Build.VERSION.SDK_INT > 21)
		{
			ServerInfo info = new ServerInfo(context);
			updateAvailable = info.updateAvailable();
		}
		return updateAvailable;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	public static String getStoreUrl(Context context)
	{
		// The default is kept when the installer is unknown, null, or the package lookup throws.
		String storeUrl = "market://details?id=com.tormedor.cheftap.beta";
		PackageManager pkgManager = context.getPackageManager();
		String installerPkg = null;
		try
		{
			ApplicationInfo appInfo = pkgManager.getApplicationInfo(context.getPackageName(), 0);
			installerPkg = pkgManager.getInstallerPackageName(appInfo.packageName);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// The failure is only logged, leaving installerPkg null.
			Log.w(LOG_TAG, e);
		}
		if (installerPkg != null)
		{
			if (installerPkg.equals("com.android.vending") || installerPkg.equals("com.google.android.feedback"))
			{
				storeUrl = "market://details?id=com.tormedor.cheftap.beta";
			}
			else if (installerPkg.equals("com.amazon.venezia"))
			{
				storeUrl = "http://www.amazon.com/gp/mas/dl/android?p=com.tormedor.cheftap.beta";
			}
		}

		return storeUrl;
	}

}
