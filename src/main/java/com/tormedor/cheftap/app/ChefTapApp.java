/*
 * Sets up the app process: onCreate first saves the previous default uncaught-exception handler,
 * then installs a new one that logs every crash and passes it on to the saved handler. Logging is
 * configured after that and before the base onCreate runs. The static getDeviceInfo builds a
 * single line of "Key=value " pairs. It covers build fields, the installer package, SDK level,
 * network carrier, the current username and free storage. ForgotPasswordActivity puts that line in
 * its support e-mail body.
 */
package com.tormedor.cheftap.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;

import androidx.multidex.MultiDexApplication;

import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.logging.ConfigureLog4J;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.utils.managers.PermissionManager;

public class ChefTapApp extends MultiDexApplication
{
	/**
	 * Tag passed to every Log call in this class.
	 */
	private static final String LOG_TAG = "ChefTapApp";

	/**	Desktop browser user agent string. */
	public static final String userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.124 Safari/537.36";

	/**
	 * Holds the handler that was the default before onCreate ran, so the new handler can delegate
	 * to it; it stays null until onCreate assigns it.
	 */
	private Thread.UncaughtExceptionHandler m_defaultExceptionHandler = null;
	
	public void onCreate()
	{
		// Must be read before the replacement is installed, or the lambda would delegate to
		// itself.
		m_defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		// A SQLiteException off the main thread is only logged as a warning and never reaches the
		// previous handler. That thread still ends, because its handler has returned.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
			// If logging itself throws, the crash is handed to the previous handler at once.
			try {
				Log.e(LOG_TAG, "Uncaught exception!", e);
				System.out.println("Uncaught exception: " + e.getMessage());
			} catch (Throwable ex) {
				m_defaultExceptionHandler.uncaughtException(t, e);
			}

			// SQLite errors off the main thread are only logged; everything else goes to the default handler.
			if (e instanceof SQLiteException && t != Looper.getMainLooper().getThread()) {
				Log.w(LOG_TAG, e);
			} else {
				m_defaultExceptionHandler.uncaughtException(t, e);
			}
		});

		// Runs after the handler is installed, so a throw during log setup already reaches the new
		// handler.
		ConfigureLog4J.configure(this);
		super.onCreate();
	}
	
	/**
	 * Each value is followed by a space, except the storage figure, which gets "MB". For example
	 * "Brand=b Device=d ... Android=30 Carrier=... Available storage=512MB". Pass a Context whose
	 * package manager and system services are reachable.
	 */
	public static String getDeviceInfo(final Context context)
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append("Brand="); sb.append(Build.BRAND); sb.append(" ");
		sb.append("Device="); sb.append(Build.DEVICE); sb.append(" ");
		sb.append("Manufacturer="); sb.append(Build.MANUFACTURER); sb.append(" ");
		sb.append("Product="); sb.append(Build.PRODUCT); sb.append(" ");
		sb.append("Model="); sb.append(Build.MODEL); sb.append(" ");
		sb.append("Installer=");
		// Keeps "unavailable" only when the package lookup throws; a null installer result is
		// appended by StringBuilder as "null".
		String packageName = "unavailable";
		final PackageManager pm = context.getPackageManager();
		try {
			ApplicationInfo info = pm.getApplicationInfo(
					context.getPackageName(),
					0);
			packageName = pm.getInstallerPackageName(info.packageName);
		} catch (PackageManager.NameNotFoundException nnfe) {
			Log.w(LOG_TAG, nnfe);
		}
		sb.append(packageName); sb.append(" ");
		sb.append("Android="); sb.append(Build.VERSION.SDK_INT); sb.append(" ");
		// One try covers carrier, username and storage: if any lookup throws, the text so far is
		// still returned without the remaining fields.
		try {
			String carrierName = "";
			String carrierCountry = "";
			String carrierNumber = "";
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// With no telephony service, the three carrier fields are printed empty.
			if (telephonyManager != null) {
				carrierName = telephonyManager.getNetworkOperatorName();
				carrierCountry = telephonyManager.getNetworkCountryIso();
				carrierNumber = telephonyManager.getNetworkOperator();
			}
			sb.append("Carrier="); sb.append(carrierName); sb.append(" ");
			sb.append("Carrier Country="); sb.append(carrierCountry); sb.append(" ");
			sb.append("Carrier Code="); sb.append(carrierNumber); sb.append(" ");
			// The label carries a space after "=", unlike the others.
			sb.append("Username= "); sb.append(ChefTapDBAdapter.getCurrentUsername(context)); sb.append(" ");
			sb.append("Available storage="); sb.append(PermissionManager.checkStorage(context)); sb.append("MB");
		} catch (Throwable t) {
			Log.w(LOG_TAG, t);
		}
		return sb.toString();
	}
}
