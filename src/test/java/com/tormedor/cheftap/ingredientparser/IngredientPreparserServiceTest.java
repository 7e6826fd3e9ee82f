package com.tormedor.cheftap.ingredientparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import appserver.AppServer;

import com.tormedor.bbn.ClassResult;
import com.tormedor.cheftap.TestStatics;
import com.tormedor.cheftap.comms.TestServer;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.models.Recipe;

import java.util.List;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The background pre-parse: each unparsed ingredient line is taken from the local cache, else
 * from the server, else parsed with the grammar and sent to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class IngredientPreparserServiceTest
{
	private final Application m_context = RuntimeEnvironment.getApplication();
	private AppServer m_server;

	@Before
	public void setUp() throws Exception
	{
		TestStatics.reset();
		m_server = TestServer.start(m_context);
		TestServer.signIn(m_context, "cook", "secret");
	}

	@After
	public void tearDown() throws Exception
	{
		m_server.stop();
		TestStatics.reset();
	}

	@Test
	public void linesComeFromCacheServerOrGrammar() throws Exception
	{
		ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(m_context);
		Recipe recipe = new Recipe(m_context);
		recipe.setTitle("Apple cake");
		for (String line : new String[]{"2 eggs", "1 cup sugar", "3 apples", "2 eggs"})
		{
			recipe.addRecipeItem(new ClassResult(line, ClassResult.CLASSES.INGREDIENTS, 1f));
		}
		db.saveRecipe(recipe);

		// the server knows the sugar line, parsed on another device
		String sugar = ParsedIngredient.toHash("1 cup sugar");
		IngredientPreparser other = new IngredientPreparser(new ClassResult("1 cup sugar", ClassResult.CLASSES.INGREDIENTS, 1f));
		new ParseTreeWalker().walk(other, new IngredientsParser(new CommonTokenStream(
				new IngredientsLexer(new ANTLRInputStream("1 cup sugar")))).ingredient());
		m_server.parsed.put(sugar, other.getParsedIngredient().toJson().toString());
		List<List<Object>> asked = TestServer.calls(m_server, "cheftap.getParsedIngredients");
		List<List<Object>> sent = TestServer.calls(m_server, "cheftap.updateParsedIngredient");

		IngredientPreparserService.startActionPreparse(m_context);
		Intent start = shadowOf(m_context).getNextStartedService();
		Robolectric.buildService(IngredientPreparserService.class, start).create().startCommand(0, 1);
		runWorkerWithoutItsWaits();

		assertNull(db.getNextUnparsedIngredient());
		for (String line : new String[]{"2 eggs", "1 cup sugar", "3 apples"})
		{
			assertFalse(line, db.getPreparsedIngredient(ParsedIngredient.toHash(line)).unparsable());
		}
		// the second eggs line came from the local cache, the sugar line from the server
		assertEquals(3, asked.size());
		assertEquals(2, sent.size());
		assertEquals(ParsedIngredient.toHash("2 eggs"), sent.get(0).get(2));
		assertEquals(ParsedIngredient.toHash("3 apples"), sent.get(1).get(2));
	}

	/**
	 * The service's worker thread waits 30 s before it starts and after each line it parses; those
	 * waits are cut short (it goes on when interrupted) until the thread ends.
	 */
	private static void runWorkerWithoutItsWaits() throws InterruptedException
	{
		Thread worker = null;
		for (int i = 0; i < 1000; i++)
		{
			if (worker == null)
			{
				worker = Thread.getAllStackTraces().keySet().stream()
						.filter(t -> "recipeShopThread".equals(t.getName())).findFirst().orElse(null);
			}
			else if (!worker.isAlive())
			{
				return;
			}
			else
			{
				StackTraceElement[] stack = worker.getStackTrace();
				if (worker.getState() == Thread.State.TIMED_WAITING && stack.length > 0 && stack[0].getMethodName().startsWith("sleep"))
				{
					worker.interrupt();
				}
			}
			Thread.sleep(20);
		}
		throw new AssertionError("the pre-parse did not end");
	}
}
