package com.tormedor.cheftap.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.Context;
import android.content.SyncResult;
import android.content.Intent;
import android.os.Bundle;

import com.tormedor.bbn.ClassResult;
import com.tormedor.cheftap.authenticator.AuthConstants;
import com.tormedor.cheftap.TestStatics;
import com.tormedor.cheftap.comms.LocalXmlRpcServer;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.models.Recipe;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A sync with the server: the signed-in user's new recipe goes up as a post with its meta data,
 * and a recipe of the server's sync list comes down into the database. Then the login faults the
 * sync turns into syncError broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncAdapterTest
{
	private final Context m_context = RuntimeEnvironment.getApplication();
	private LocalXmlRpcServer m_server;
	private Account m_account;

	@Before
	public void setUp() throws Exception
	{
		TestStatics.reset();
		m_server = new LocalXmlRpcServer(m_context);
		m_server.answerUser("cook", LocalXmlRpcServer.struct("unlimited_recipes", false));
		m_account = m_server.signIn(m_context, "cook", "secret");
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

	@Test
	public void recipesGoUpAndComeDown() throws Exception
	{
		ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(m_context);
		Recipe mine = new Recipe(m_context);
		mine.setTitle("Apple pie");
		mine.addRecipeItem(new ClassResult("3 apples", ClassResult.CLASSES.INGREDIENTS, 1f));
		db.saveRecipe(mine);

		Recipe theirs = new Recipe(m_context);
		theirs.setTitle("Bean soup");
		theirs.addRecipeItem(new ClassResult("2 cups beans", ClassResult.CLASSES.INGREDIENTS, 1f));
		String json = theirs.toJson().toString();
		int now = (int) (System.currentTimeMillis() / 1000);
		m_server.answers.put("wp.getUsersBlogs", new Object[]{LocalXmlRpcServer.struct("blogid", "1", "blogName", "", "url", "", "xmlrpc", "")});
		m_server.answers.put("cheftap.needsSync", true);
		m_server.answers.put("cheftap.getMediaCount", 0);
		m_server.answers.put("cheftap.getSyncList", (java.util.function.Function<String, Object>) body ->
				// page 1 holds one post, page 2 ends the list
				m_server.bodies("cheftap.getSyncList").size() == 1 ? new Object[]{LocalXmlRpcServer.struct("post_id", 500, "last_modified", now, "date_deleted", 0)} : new Object[0]);
		m_server.answers.put("wp.getPost", LocalXmlRpcServer.struct("post_id", "500", "post_modified_gmt", new Date(), "link", "",
				"custom_fields", new Object[]{LocalXmlRpcServer.struct("key", "json", "value", json)}));
		m_server.answers.put("cheftap.checkHash", new Object[0]);
		m_server.answers.put("wp.newPost", "501");
		m_server.answers.put("cheftap.updateRecipeMeta", true);
		for (String method : new String[]{"getUserTags", "getUrlList", "getMedia", "getMediaOrphans"})
		{
			m_server.answers.put("cheftap." + method, new Object[0]);
		}
		for (String kind : new String[]{"MealSlots", "GroceryProducts", "FoodMenus", "Meals", "GroceryLists"})
		{
			m_server.answers.put("cheftap.get" + kind, "[]");
			m_server.answers.put("cheftap.update" + kind, true);
		}
		for (String method : new String[]{"tagRecipe", "syncFinished", "updateTag"})
		{
			m_server.answers.put("cheftap." + method, true);
		}

		sync();

		// up: a new post with the recipe, then its meta data
		assertTrue(m_server.bodies("wp.newPost").get(0).contains("Apple pie"));
		assertTrue(m_server.bodies("cheftap.updateRecipeMeta").get(0).contains("<i4>501</i4>"));
		assertEquals(501, db.getSyncItem(mine.getId(m_context)).post_id);
		// down: the server's recipe is in the database
		Recipe down = db.getRecipe(theirs.getId(m_context));
		assertEquals("Bean soup", down.getTitle());
		assertEquals(500, db.getSyncItem(theirs.getId(m_context)).post_id);
	}

	@Test
	public void loginFaultsBecomeSyncErrors() throws Exception
	{
		// fault code of the login check -> error type the screens act on (SplashActivity)
		Object[][] cases = {{402, 4}, {426, 0}, {428, 1}, {503, 2}, {false, 3}};
		for (Object[] c : cases)
		{
			m_server.answers.put("cheftap.checkLogin", c[0] instanceof Integer ? new LocalXmlRpcServer.Fault((Integer) c[0]) : c[0]);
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
			assertTrue(m_server.bodies("cheftap.needsSync").isEmpty());
		}
		// 402 also marks the account locked
		assertTrue(ChefTapDBAdapter.getInstance(m_context).getCurrentUser().accountLocked);
	}
}
