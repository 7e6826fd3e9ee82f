/*
 * Covers backup, restore and export end to end under Robolectric. Robolectric does not run started
 * services by itself, so runUntil does it: it idles the main looper, creates and starts each
 * requested service, and repeats until a condition holds. The backup test follows the backup
 * screen's intent into a splash activity, confirms its dialog and inspects the shared zip; a
 * restore from the same screen then brings back a recipe deleted after the backup. A second test
 * gives sdRestoreDB an unreadable snapshot, and a third exports two recipes and checks the entry
 * names in the zip.
 */
package com.tormedor.cheftap.ui.recipelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.constants.Preferences;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.ui.onboarding.SplashActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

/**
 * Backup from the backup screen: the splash screen has BackupRestoreService zip the database and
 * offers the zip to share; a restore from the same screen brings the recipes of the zip back.
 * Export from the recipe list: every recipe as a file in ChefTap/export/cheftap_export.zip, shared.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest
{
	/**
	 * Application context used by every test for the database, files and preferences.
	 */
	private final Context m_context = RuntimeEnvironment.getApplication();
	/**
	 * The rule's show puts a fragment in a SlidingFragmentActivity and returns it, which gives the
	 * export test an activity whose started intents it can read.
	 */
	@Rule
	public final RecipeListHost m_list = new RecipeListHost();

	/** Runs the started services and the main looper, as the system would, until done. */
	private static void runUntil(java.util.function.BooleanSupplier done) throws Exception
	{
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// At most 100 rounds, each advancing looper time by 200 ms, stopping early once done
		// holds; the assertion after the loop fails the test if it never does.
		for (int round = 0; round < 100 && !done.getAsBoolean(); round++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			Intent service;
			// Polls again after each start, so starts queued by a service created in this loop are
			// also run before the next round.
			while ((service = app.getNextStartedService()) != null)
			{
				// Needs an explicit intent, because the class comes from the intent's component
				// name; each start gets a freshly created service with start id 1.
				Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service)
						.create().startCommand(0, 1);
			}
			// A real pause, unlike the simulated looper time, so work on other threads gets time
			// to post its results before the next round.
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}

	/** The intent a chooser offers, or the intent itself. */
	private static Intent shared(Intent started)
	{
		// The share may be wrapped in a chooser; unwrapping lets the tests check the send intent
		// either way.
		return Intent.ACTION_CHOOSER.equals(started.getAction()) ? started.getParcelableExtra(Intent.EXTRA_INTENT) : started;
	}

	@Test
	public void backupIsSharedAndRestored() throws Exception
	{
		ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(m_context);
		Recipe recipe = new Recipe(m_context);
		recipe.setTitle("Apple pie");
		db.saveRecipe(recipe);
		String id = recipe.getId(m_context);

		BackupRestoreActivity screen = Robolectric.buildActivity(BackupRestoreActivity.class).setup().get();
		screen.findViewById(R.id.button_backup).performClick();
		Intent start = shadowOf(screen).getNextStartedActivity();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, start).setup().get();
		// Waits until the splash screen shows an alert dialog; its positive button is what leads
		// to the share intent below.
		runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());

		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent share = shared(shadowOf(splash).getNextStartedActivity());
		assertEquals(Intent.ACTION_SEND, share.getAction());
		Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
		// The backup zip lives under the app's files dir and must hold the database file
		// nombox.db.
		File zip = new File(m_context.getFilesDir(), "ChefTap/backup/ChefTapBak.zip");
		assertTrue(uri.toString().endsWith("ChefTapBak.zip"));
		try (ZipFile entries = new ZipFile(zip))
		{
			assertTrue(entries.getEntry("nombox.db") != null);
		}
		// A finished backup also stores a non-empty last_backup preference.
		assertTrue(Preferences.getDefaultSharedPreferences(m_context, true).getString("last_backup", "").length() > 0);

		// restore from the screen: the recipe deleted since comes back from the zip
		db.deleteRecipePermanently(id);
		assertNull(ChefTapDBAdapter.getInstance(m_context).getRecipe(id));
		// The restore also goes through a new splash activity started from the screen's intent,
		// and runUntil keeps running services until the deleted recipe can be read again.
		screen.findViewById(R.id.button_restore).performClick();
		Robolectric.buildActivity(SplashActivity.class, shadowOf(screen).getNextStartedActivity()).setup();
		runUntil(() -> ChefTapDBAdapter.getInstance(m_context).getRecipe(id) != null);
		assertEquals("Apple pie", ChefTapDBAdapter.getInstance(m_context).getRecipe(id).getTitle());
	}

	@Test
	public void unreadableSnapshotKeepsTheRecipesAndTheSnapshot() throws Exception
	{
		Recipe recipe = new Recipe(m_context);
		recipe.setTitle("Apple pie");
		ChefTapDBAdapter.getInstance(m_context).saveRecipe(recipe);
		String id = recipe.getId(m_context);
		File snapshot = new File(m_context.getFilesDir(), "ChefTap/restore/ChefTapBak.zip");
		snapshot.getParentFile().mkdirs();
		// Plain text, so opening the snapshot as a zip fails.
		Files.write(snapshot.toPath(), "not a zip".getBytes());

		// The failed restore returns false and must leave the saved recipe and the snapshot file
		// in place.
		assertFalse(ChefTapDBAdapter.sdRestoreDB(m_context));
		assertEquals("Apple pie", ChefTapDBAdapter.getInstance(m_context).getRecipe(id).getTitle());
		assertTrue(snapshot.exists());
	}

	@Test
	public void exportZipsEveryRecipe() throws Exception
	{
		for (String title : new String[]{"Apple pie", "Bean soup"})
		{
			Recipe recipe = new Recipe(m_context);
			recipe.setTitle(title);
			ChefTapDBAdapter.getInstance(m_context).saveRecipe(recipe);
		}
		RecipeListFragment.setAdapter(m_context);
		RecipeListFragment list = new RecipeListFragment();
		SlidingFragmentActivity host = m_list.show(list);

		list.onOptionsItemSelected(new RoboMenuItem(R.id.recipe_list_export));
		// as text
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Export runs as a service, so this waits without consuming the started activity; peek
		// leaves it for the read below.
		runUntil(() -> shadowOf(host).peekNextStartedActivity() != null);

		Intent share = shared(shadowOf(host).getNextStartedActivity());
		// the chooser only, not the share intent a second time
		assertNull(shadowOf(host).getNextStartedActivity());
		assertTrue(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).toString().endsWith("cheftap_export.zip"));
		List<String> names = new ArrayList<>();
		try (ZipFile zip = new ZipFile(new File(m_context.getFilesDir(), "ChefTap/export/cheftap_export.zip")))
		{
			zip.stream().forEach(e -> names.add(e.getName()));
		}
		// The entry order in the zip is not fixed, so the names are sorted first; a title becomes
		// its file name with spaces turned into underscores and .txt added, so "Apple pie" becomes
		// Apple_pie.txt.
		names.sort(null);
		assertEquals("[Apple_pie.txt, Bean_soup.txt]", names.toString());
	}
}
