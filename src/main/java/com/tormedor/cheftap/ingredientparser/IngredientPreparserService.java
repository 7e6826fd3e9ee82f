/*
 * Fills in a preparsed form for each unparsed ingredient in the local database, on a background
 * thread. onHandleIntent sets up a NetworkManager and a Server for the current user, then starts a
 * thread that waits 30 seconds and runs handleActionPreparse. That loop waits for connectivity,
 * for sync and clipping to stop, and for enough battery. It then tries, in order, a local result
 * by text hash, a server result by hash, and a local ANTLR parse, saving each result. The static
 * m_parsing flag, guarded by m_startParse, allows one loop per process.
 */
package com.tormedor.cheftap.ingredientparser;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.text.TextUtils;

import com.tormedor.bbn.ClassResult;
import com.tormedor.cheftap.comms.NetworkManager;
import com.tormedor.cheftap.comms.Server;
import com.tormedor.cheftap.comms.UserInfo;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.importer.services.ImportService;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.sync.SyncAdapter;
import com.tormedor.cheftap.utils.DBTime;

import java.util.Objects;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.xmlrpc.android.XMLRPCException;
import org.xmlrpc.android.XMLRPCFault;

/**
 * <p>
 *     An {@link IntentService} subclass that preparses unparsed ingredients
 *     in the background.
 * </p>
 */
public class IngredientPreparserService extends IntentService
	{
	private static final String ACTION_PREPARSE =
			"com.tormedor.cheftap.ingredientparser.action.PREPARSE";

	private static final String LOG_TAG = "IngredientPreparserService";
	/**
	 * Shared by every instance of the service; true from the moment a worker thread claims the run
	 * until handleActionPreparse ends, and touched only while holding m_startParse.
	 */
	private static boolean m_parsing;
	private static final Object[] m_startParse = new Object[0];

	private NetworkManager m_networkManager;
	/**
	 * Written by m_clippingStatusReceiver on the main thread and read by the worker thread, hence
	 * volatile; true pauses the loop.
	 */
	private volatile boolean m_clipping = false;
	/**
	 * Used for uploads in parseIngredient and rebuilt by refreshServer after a fault;
	 * getServerPreparsedIngredient builds its own Server instead.
	 */
	private Server m_server = null;
	/**
	 * Set when the service object is created, so the first battery check of a run waits until
	 * getSpanMinutes reports more than 5 since then.
	 */
	private DBTime m_lastBatteryCheck = new DBTime();

	/**
	 * Starts this service to perform action Preparse.
	 *
	 * @see IntentService
	 */
	public static void startActionPreparse(Context context)
		{
		Intent intent = new Intent(context, IngredientPreparserService.class);
		intent.setAction(ACTION_PREPARSE);
		context.startService(intent);
		}

	public IngredientPreparserService()
		{
		super("IngredientPreparserService");
		}

	@Override
	protected void onHandleIntent(Intent intent)
		{
		if(intent != null)
			{
			// Early check that lets a duplicate start skip user and server setup; the actual claim
			// is made by the thread below.
			synchronized(m_startParse)
				{
				if(m_parsing)
					return;
				}
			if(m_networkManager == null)
				m_networkManager = new NetworkManager(this);
			// Built once per service object; with no user or an empty password the intent is
			// dropped and no thread starts.
			if(m_server == null)
				{
				UserInfo user = ChefTapDBAdapter.getInstance(this).getCurrentUser();
				if(user == null)
					return;
				user.retrieveAccount(this);
				if(TextUtils.isEmpty(user.password))
					return;
				String servername = user.username;
				String password = user.password;
				m_server = new Server(this, servername, password);
				}
			final String action = intent.getAction();
			if(ACTION_PREPARSE.equals(action))
				{
				// A separate thread is needed because IntentService stops itself when
				// onHandleIntent returns; the worker keeps running after onDestroy and uses this
				// object's fields. The last argument requests a 40000-byte stack.
				ThreadGroup gThreadGroup = new ThreadGroup("recipeShopThreadGroup");
				Thread thread = new Thread(gThreadGroup, () ->
				{
				// Two intents can both pass the first check; only the thread that flips m_parsing
				// from false to true goes on.
				synchronized(m_startParse)
					{
					if(m_parsing)
						return;
					else
						m_parsing = true;
					}
				try
					{
					Thread.sleep(30000);    // Wait 30 seconds before starting
					}
				catch(InterruptedException e){}
				handleActionPreparse();
				}, "recipeShopThread", 40000);
				thread.start();
				}
			}
		}

	private void refreshServer()
		{
		UserInfo user = ChefTapDBAdapter.getInstance(this).getCurrentUser();
		if(user != null)
			{
			user.retrieveAccount(this);
			String servername = user.username;
			String password = user.password;
			m_server = new Server(this, servername, password);
			}
		}

	private void handleActionPreparse()
		{
		try
			{
			// Registered on the application context so it outlives this service, and registered
			// before the intent below is sent; the finally block unregisters it from the same
			// context.
			getApplicationContext().registerReceiver(m_clippingStatusReceiver, new IntentFilter("com.tormedor.cheftap.importStatus"));
			Intent importIntent = new Intent("com.tormedor.cheftap.isImporting");
			importIntent.setClass(getApplicationContext(), ImportService.class);
			startService(importIntent);
			ChefTapDBAdapter adapter = ChefTapDBAdapter.getInstance(this);
			adapter.purgePreparsedIngredients();
			ClassResult ingredient = adapter.getNextUnparsedIngredient();
			// Ends only when the adapter has no unparsed ingredient left; every branch below must
			// reassign ingredient, or the same one would loop forever.
			while(ingredient != null)
				{
				while(!m_networkManager.isConnected())
					{
					try
						{
						Log.i(LOG_TAG, "Preparser sleeping while not connected to the internet...");
						Thread.sleep(30000);        // Sleep for 30 seconds and try again
						}
					catch(InterruptedException ignored)
						{ }
					}
				while(SyncAdapter.isSyncing() || m_clipping)
					{
					try
						{
						Log.i(LOG_TAG, "Preparser sleeping while sync or clipping is happening...");
						Thread.sleep(10000);        // Sleep for 10 seconds and try again
						}
					catch(InterruptedException ignored)
						{ }
					}
				// Battery is read at most once per 5-minute span, not for every ingredient; below
				// 0.5 the thread sleeps in 5-minute steps until the level rises.
				if(m_lastBatteryCheck.getSpanMinutes(new DBTime())  > 5)
					{
					m_lastBatteryCheck = new DBTime();
					while(getBatteryLevel() < .5)
						{
						try
							{
							Log.i(LOG_TAG, "Preparser sleeping while battery is lower than 50%");
							Thread.sleep(300000);       // Sleep for 5 minutes and try again
							}
						catch(InterruptedException ignored)
							{ }
						}
					}
				Log.i(LOG_TAG, "Preparsing: " + ingredient.getText() + "\nHash: " +
						ParsedIngredient.toHash(ingredient.getText()));
				// A text already known locally or on the server is not parsed again; the ANTLR
				// parse runs only when both lookups miss.
				if(getLocalPreparsedIngredient(ingredient, adapter))
					ingredient = adapter.getNextUnparsedIngredient();
				else
					{
					try
						{
						if(getServerPreparsedIngredient(ingredient, adapter))
							ingredient = adapter.getNextUnparsedIngredient();
						else
							{
							// True means a new local parse was saved, and the 30-second pause
							// spaces out consecutive parses; a failed parse moves on at once.
							if(parseIngredient(ingredient, adapter))
								{
								try
									{
									Thread.sleep(30000);
									}
								catch(InterruptedException ignored)
									{ }
								}
							ingredient = adapter.getNextUnparsedIngredient();
							}
						}
					catch(XMLRPCException e)
						{
						// This ingredient gets no result here. refreshServer sits inside the try,
						// so an interrupted sleep skips it.
						Log.i(LOG_TAG, "Preparser sleeping while unable to fetch preparsed ingredients");
						try
							{
							Thread.sleep(300000);       // Sleep for 5 minutes and try again
							refreshServer();
							}
						catch(InterruptedException ignored)
							{ }
						ingredient = adapter.getNextUnparsedIngredient();
						}
					}
				}
			// Cleared again in finally, which also covers a Throwable thrown out of the loop, such
			// as the one from getBatteryLevel.
			synchronized(m_startParse)
				{
				m_parsing = false;
				}
			Log.i(LOG_TAG, "Finished preparsing ingredients.");
			}
		catch(Throwable t)
			{
			Log.e(LOG_TAG, "Unable to start preparser!", t);
			}
		finally
			{
			synchronized(m_startParse)
				{
				m_parsing = false;
				}
			try
				{
				getApplicationContext().unregisterReceiver(m_clippingStatusReceiver);
				}
			catch(Throwable ignored){}
			}
		}

	private float getBatteryLevel()
		{
		// A null receiver returns the current sticky battery intent without registering anything.
		// Level 40 with scale 100 gives 0.4, which keeps the loop sleeping.
		Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int level = Objects.requireNonNull(batteryIntent).getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

		// Fall back to a full battery when the level or scale is unavailable
		if(level > -1 && scale > -1)
			return ((float)level / (float)scale);
		return 1.0f;
		}

	private boolean parseIngredient(ClassResult ingredient, ChefTapDBAdapter adapter)
		{
		// Long lines get one chance: a trailing parenthetical is cut off. For 130 characters whose
		// last '(' is at index 105, the text becomes the first 105 characters, under 120, so
		// parsing goes on. A cut that leaves 120 or more, or a '(' only at index 0, marks the line
		// unparsable.
		if(ingredient.getText().length() > 120)
			{
			boolean success = false;
			if(ingredient.getText().endsWith(")"))
				{
				int position = ingredient.getText().lastIndexOf('(');
				if(position > 0)
					{
					ingredient.setText(ingredient.getText().substring(0, position));
					if(ingredient.getText().length() < 120)
						success = true;
					}
				}
			if(!success)
				{
				Log.w(LOG_TAG, "Unable to parse " + ingredient.getText());
				// The unparsable marker is saved under the ingredient's id and uploaded; returning
				// false makes the caller move on without its 30-second pause.
				ParsedIngredient pi = ParsedIngredient.makeUnparsableIngredient(ingredient);
				adapter.savePreparsedIngredient(pi, ingredient.getId());
				try
					{
					m_server.updatePreparsedIngredient(pi);
					}
				catch(XMLRPCFault xe)
					{
					// A 403 fault leaves m_server as it is; any other fault rebuilds it from the
					// current user.
					if(xe.getFaultCode() != 403)
						{
						refreshServer();
						}
					}
				return false;
				}
			}
		ParsedIngredient pi;
		try
			{
			IngredientsLexer lexer = new IngredientsLexer(new ANTLRInputStream(ingredient.getText()));
			CommonTokenStream tokens = new CommonTokenStream(lexer);
			IngredientsParser parser = new IngredientsParser(tokens);
			ParseTreeWalker walker = new ParseTreeWalker();
			IngredientPreparser listener = new IngredientPreparser(ingredient);
			walker.walk(listener, parser.ingredient());
			pi = listener.getParsedIngredient();
			if(pi != null)
				{
				adapter.savePreparsedIngredient(pi, ingredient.getId());
				try
					{
					m_server.updatePreparsedIngredient(pi);
					}
				catch(XMLRPCFault xe)
					{
					if(xe.getFaultCode() != 403)
						{
						refreshServer();
						}
					}
				return true;
				}
			else
				{
				Log.w(LOG_TAG, "Unable to parse ingredient: " + ingredient.getText());
				pi = ParsedIngredient.makeUnparsableIngredient(ingredient);
				adapter.savePreparsedIngredient(pi, ingredient.getId());
				m_server.updatePreparsedIngredient(pi);
				return false;
				}
			}
		catch(Throwable t)
			{
			// Any failure while lexing, parsing, walking, saving or uploading ends here, and the
			// line is recorded as unparsable.
			Log.w(LOG_TAG, "Unable to parse ingredient: " + ingredient.getText(), t);
			pi = ParsedIngredient.makeUnparsableIngredient(ingredient);
			adapter.savePreparsedIngredient(pi, ingredient.getId());
			try
				{
				m_server.updatePreparsedIngredient(pi);
				}
			catch(XMLRPCFault xe)
				{
				if(xe.getFaultCode() != 403)
					{
					refreshServer();
					}
				}
			}
		return false;
		}

	private boolean getServerPreparsedIngredient(ClassResult ingredient, ChefTapDBAdapter adapter) throws XMLRPCException
		{
		UserInfo user = ChefTapDBAdapter.getInstance(this).getCurrentUser();
		user.retrieveAccount(this);
		String servername = user.username;
		String password = user.password;
		Server server = new Server(this, servername, password);
		// The same hash keys the local cache read by getLocalPreparsedIngredient.
		String hash = ParsedIngredient.toHash(ingredient.getText());
		try
			{
			ParsedIngredient pi = server.getPreparsedIngredient(hash);
			if(pi != null)
				{
				adapter.savePreparsedIngredient(pi, ingredient.getId());
				return true;
				}
			}
		catch(XMLRPCException e)
			{
			Log.e(LOG_TAG, "Unable to fetch preparsed ingredient", e);
			// Rethrown so that handleActionPreparse backs off for 5 minutes and refreshes
			// m_server.
			throw e;
			}
		return false;
		}

	private boolean getLocalPreparsedIngredient(ClassResult ingredient, ChefTapDBAdapter adapter)
		{
		ParsedIngredient pi =
				adapter.getPreparsedIngredient(ParsedIngredient.toHash(ingredient.getText()));
		if(pi != null)
			{
			// A blank entry is deleted and reported as a miss, so the server lookup and the local
			// parse can replace it.
			if(pi.toString().trim().length() == 0)
				{
				// Remove the empty entry
				adapter.deletePreparsedIngredient(ParsedIngredient.toHash(ingredient.getText()));
				return false;
				}
			else
				{
				// Saved again under this ingredient's id, so another ingredient with identical
				// text reuses the stored result.
				adapter.savePreparsedIngredient(pi, ingredient.getId());
				return true;
				}
			}
		return false;
		}

	@Override
	public void onDestroy()
		{
		if(m_clippingStatusReceiver != null)
			{
			try
				{
				// The worker registers the receiver on the application context and releases it
				// there when it ends, so this only throws IllegalArgumentException, which is
				// ignored.
				unregisterReceiver(m_clippingStatusReceiver);
				}
			catch(Throwable ignored){}
			}
		super.onDestroy();
		}

	final BroadcastReceiver m_clippingStatusReceiver = new BroadcastReceiver()
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			m_clipping = intent.getBooleanExtra("com.cheftap.is_importing", false);
			}
		};
	}
