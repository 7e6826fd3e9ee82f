package com.tormedor.cheftap.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.Context;
import android.content.SyncResult;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import appserver.AppServer;

import com.tormedor.bbn.ClassResult;
import com.tormedor.cheftap.authenticator.AuthConstants;
import com.tormedor.cheftap.TestStatics;
import com.tormedor.cheftap.comms.Server;
import com.tormedor.cheftap.comms.TestServer;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.models.MealPlanning.FoodMenu;
import com.tormedor.cheftap.models.MealPlanning.Meal;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.models.Tag;
import com.tormedor.cheftap.models.grocery.GroceryList;
import com.tormedor.cheftap.models.grocery.GroceryListCollection;
import com.tormedor.cheftap.utils.DBTime;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A sync with the server (the stand-in): what one install of the app makes comes down into another
 * install signed in to the same account, and a recipe deleted on one is deleted on the other. Then
 * the login faults the sync turns into syncError broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncAdapterTest
{
	private final Context m_context = RuntimeEnvironment.getApplication();
	private AppServer m_server;
	private Account m_account;

	@Before
	public void setUp() throws Exception
	{
		TestStatics.reset();
		// the device's clock, which starts at the epoch here, is set to the server's
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		m_server = TestServer.start(m_context);
		m_account = TestServer.signIn(m_context, "cook", "secret");
	}

	@After
	public void tearDown() throws Exception
	{
		m_server.stop();
		TestStatics.reset();
	}

	private void sync()
	{
		SyncService service = Robolectric.buildService(SyncService.class).create().get();
		new SyncAdapter(m_context, true, service).onPerformSync(m_account, new Bundle(), AuthConstants.AUTHORITY, null, new SyncResult());
	}

	/**
	 * Another install of the app, as on a second device: this install's databases and files are
	 * put aside, as they are when the process ends, and those put aside before (if any) come back.
	 */
	private File otherInstall(File back) throws Exception
	{
		for (String name : new String[]{"ChefTapDBAdapter", "SettingsDBAdapter", "FeedDBAdapter"})
		{
			Class<?> adapter = Class.forName("com.tormedor.cheftap.db." + name);
			Field instance = adapter.getDeclaredField("m_instance");
			Method close = adapter.getDeclaredMethod("close");
			instance.setAccessible(true);
			close.setAccessible(true);
			if (instance.get(null) != null)
			{
				close.invoke(instance.get(null));
				instance.set(null, null);
			}
		}
		Field lists = GroceryListCollection.class.getDeclaredField("m_instance");
		lists.setAccessible(true);
		lists.set(null, null);
		TestStatics.reset();
		File aside = new File(m_context.getFilesDir().getParentFile(), "aside" + System.nanoTime());
		aside.mkdirs();
		for (File dir : new File[]{m_context.getDatabasePath("x").getParentFile(), m_context.getFilesDir()})
		{
			assertTrue(dir.renameTo(new File(aside, dir.getName())));
			assertTrue(back == null || new File(back, dir.getName()).renameTo(dir));
		}
		return aside;
	}

	@Test
	public void whatOneInstallMakesComesDownIntoAnother() throws Exception
	{
		// syncs follow each other here without the free account's wait: a capability only tests give
		m_server.accounts.get("cook").capabilities.put("unlimited_syncing", true);
		ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(m_context);
		Tag dessert = new Tag("Dessert");
		db.addTag(dessert);
		Recipe pie = new Recipe(m_context);
		pie.setTitle("Apple pie");
		pie.addRecipeItem(new ClassResult("3 apples", ClassResult.CLASSES.INGREDIENTS, 1f));
		pie.addTag(dessert);
		db.saveRecipe(pie);
		db.saveGroceryList(new GroceryList("Picnic"), true);
		Meal meal = new Meal(db.getMealSlots(false).get(0), new DBTime());
		meal.addMealItem(m_context, pie);
		db.saveMeal(meal);
		sync();

		File first = otherInstall(null);
		TestServer.use(m_context, m_server);
		TestServer.signIn(m_context, "cook", "secret");
		sync();
		db = ChefTapDBAdapter.getInstance(m_context);
		Recipe down = db.getRecipe(pie.getId(m_context));
		assertEquals("Apple pie", down.getTitle());
		assertEquals("Dessert", down.getTags().get(0).getTagText());
		assertTrue(GroceryListCollection.reloadInstance(m_context).getLists().stream().anyMatch(list -> list.getName().equals("Picnic")));
		assertEquals("Apple pie", db.getMeal(meal.getId()).getMealItems().get(0).getRecipe(m_context).getTitle());

		// deleted here, then gone from the first install too
		db.deleteRecipe(down);
		sync();
		otherInstall(first);
		sync();
		assertNull(ChefTapDBAdapter.getInstance(m_context).getRecipe(pie.getId(m_context)));
	}

	@Test
	public void loginFaultsBecomeSyncErrors() throws Exception
	{
		// fault code of the login check -> error type the screens act on (SplashActivity); faults
		// the stand-in's accounts don't give
		int[][] cases = {{402, 4}, {426, 0}, {428, 1}, {503, 2}};
		for (int[] c : cases)
		{
			m_server.methods.put("cheftap.checkLogin", p -> {
				throw new AppServer.Fault(c[0], "fault " + c[0]);
			});
			shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
			sync();
			Intent error = null;
			for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			{
				if ("com.tormedor.cheftap.syncError".equals(sent.getAction()))
				{
					error = sent;
				}
			}
			assertEquals("fault " + c[0], c[1], error.getIntExtra("com.cheftap.sync_error_type", -1));
		}
		// 402 also marks the account locked
		assertTrue(ChefTapDBAdapter.getInstance(m_context).getCurrentUser().accountLocked);
	}

	@Test
	public void menuNeverPlannedComesBackFromTheServer() throws Exception
	{
		Server server = new Server(m_context, "cook", "secret");
		server.updateFoodMenus(new ArrayList<>(Collections.singletonList(new FoodMenu("Soups"))));

		assertEquals("Soups", server.getFoodMenus().get(0).getName());
	}
}
