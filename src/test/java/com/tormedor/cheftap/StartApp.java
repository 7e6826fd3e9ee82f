package com.tormedor.cheftap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tormedor.cheftap.constants.Preferences;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command: runs the app under Robolectric as the launcher would. It starts the
 * manifest's MAIN/LAUNCHER activity (or the declared activity named by -Dstart.activity), runs
 * the services it starts, then each activity that is started, as the system would; it prints each
 * screen's title and visible texts and writes a PNG of it to target/screens/. -Dserver.url sets
 * the setting server_url first, pointing the app at that server (e.g. the stand-in of stubs/server).
 *
 *   mvn -B test -Dtest=StartApp [-Dstart.activity=com.tormedor.cheftap.ui.recipelist.MainActivity]
 *       [-Dserver.url=http://127.0.0.1:8080/xmlrpc.php]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp
{
	private static final int MAX_SCREENS = 12;

	private final Application m_app = RuntimeEnvironment.getApplication();
	private final List<Activity> m_screens = new ArrayList<>();

	@Test
	public void start() throws Exception
	{
		String server = System.getProperty("server.url", "");
		if (server.length() > 0)
		{
			Preferences.getDefaultSharedPreferences(m_app, true).edit().putString("server_url", server).commit();
		}
		PackageManager pm = m_app.getPackageManager();
		Intent intent;
		String named = System.getProperty("start.activity", "");
		if (named.length() > 0)
		{
			ComponentName component = new ComponentName(m_app.getPackageName(), named);
			pm.getActivityInfo(component, 0); // throws unless the manifest declares it
			intent = new Intent().setComponent(component);
		}
		else
		{
			intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(m_app.getPackageName());
			List<ResolveInfo> launchers = pm.queryIntentActivities(intent, 0);
			ActivityInfo info = launchers.get(0).activityInfo;
			intent.setComponent(new ComponentName(info.packageName, info.name));
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		while (intent != null && m_screens.size() < MAX_SCREENS)
		{
			Activity activity = launch(intent);
			intent = settle(activity);
		}
	}

	/** Starts a declared activity of the app; other apps' activities are only reported. */
	private Activity launch(Intent intent) throws Exception
	{
		ComponentName component = intent.getComponent();
		if (component == null || !component.getPackageName().equals(m_app.getPackageName()))
		{
			System.out.println("== leaves the app: " + intent);
			return null;
		}
		Class<? extends Activity> cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
		System.out.println("== starting " + cls.getName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create();
		Activity activity = controller.get();
		// As on a device, an activity that finishes in onCreate is not started or resumed
		if (!activity.isFinishing())
		{
			controller.start().postCreate(null).resume().visible();
		}
		m_screens.add(activity);
		return activity;
	}

	/**
	 * Lets the app run (main looper, background tasks, started services) until it starts another
	 * activity or goes quiet; shows the screen then. Returns the next activity's intent, or null.
	 */
	private Intent settle(Activity activity) throws Exception
	{
		ShadowApplication app = shadowOf(m_app);
		Intent next = null;
		for (int round = 0; round < 200 && next == null; round++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			Intent service;
			while ((service = app.getNextStartedService()) != null)
			{
				runService(service);
			}
			next = app.getNextStartedActivity();
			if (next == null && round > 20 && (activity == null || activity.isFinishing()))
			{
				break;
			}
			if (next == null && round > 40)
			{
				break;
			}
			Thread.sleep(50);
		}
		if (activity != null)
		{
			show(activity);
		}
		return next;
	}

	private void runService(Intent intent)
	{
		try
		{
			ComponentName component = intent.getComponent();
			if (component == null)
			{
				return;
			}
			Class<? extends Service> cls = Class.forName(component.getClassName()).asSubclass(Service.class);
			System.out.println("   service " + cls.getSimpleName() + " " + (intent.getAction() == null ? "" : intent.getAction()));
			Robolectric.buildService(cls, intent).create().startCommand(0, 1);
		}
		catch (Throwable t)
		{
			System.out.println("   service failed: " + t);
		}
	}

	/** Prints the screen's title and the texts a user sees, and writes its picture. */
	private void show(Activity activity) throws Exception
	{
		String name = activity.getClass().getSimpleName();
		System.out.println("== screen " + name + (activity.isFinishing() ? " (finished)" : ""));
		System.out.println("   title: " + activity.getTitle());
		View decor = activity.getWindow().getDecorView();
		List<String> texts = new ArrayList<>();
		collectTexts(decor, texts);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
		{
			collectTexts(dialog.getWindow().getDecorView(), texts);
		}
		for (String text : texts)
		{
			System.out.println("   | " + text);
		}
		File dir = new File("target/screens");
		dir.mkdirs();
		if (decor.getWidth() == 0)
		{
			decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
			decor.layout(0, 0, 720, 1280);
		}
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File(dir, String.format("%02d-%s.png", m_screens.size(), name));
		try (FileOutputStream out = new FileOutputStream(png))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   picture: " + png.getPath());
	}

	private static void collectTexts(View view, List<String> texts)
	{
		if (!view.isShown())
		{
			return;
		}
		if (view instanceof TextView)
		{
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0)
			{
				texts.add(text.toString().trim().replace('\n', ' '));
			}
		}
		if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
			{
				collectTexts(group.getChildAt(i), texts);
			}
		}
	}
}
