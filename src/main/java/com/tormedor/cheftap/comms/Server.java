/*
 * Wraps the app's XML-RPC conversation with the recipe site and the S3 photo bucket. It covers
 * account login and user data, and syncs recipes, tags, photos, grocery lists, meal planning and
 * parsed ingredients. It also has a few static helpers that open site pages in a browser. An
 * instance holds one account name and auth token, either looked up through AccountManager or
 * passed in, and most calls send that pair first through the instance's XMLRPCClient. Server post
 * ids are tied to local recipes through SyncListItem rows, and server attachments are tied to
 * Photo rows through MediaListItem rows, both kept by ChefTapDBAdapter. Most methods log and
 * swallow non-protocol errors but rethrow XMLRPCException, and several treat a 403 or 404 fault as
 * non-fatal.
 */
package com.tormedor.cheftap.comms;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.SparseArray;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.tormedor.cheftap.constants.Preferences;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.http.okhttpinterceptors.UserAgentInterceptor;
import com.tormedor.cheftap.importer.services.ImportService;
import com.tormedor.cheftap.importer.services.URLQueueItem;
import com.tormedor.cheftap.ingredientparser.ParsedIngredient;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.messaging.MessageClient;
import com.tormedor.cheftap.messaging.MessageClientFactory;
import com.tormedor.cheftap.models.MealPlanning.FoodMenu;
import com.tormedor.cheftap.models.MealPlanning.Meal;
import com.tormedor.cheftap.models.MealPlanning.MealSlot;
import com.tormedor.cheftap.models.MediaListItem;
import com.tormedor.cheftap.models.Photo;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.models.SyncListItem;
import com.tormedor.cheftap.models.Tag;
import com.tormedor.cheftap.models.grocery.GroceryListCollection;
import com.tormedor.cheftap.models.grocery.Product;
import com.tormedor.cheftap.sync.SyncAdapter;
import com.tormedor.cheftap.ui.recipelist.MainActivity;
import com.tormedor.cheftap.utils.DBTime;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidObjectException;
import java.net.SocketTimeoutException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlrpc.android.XMLRPCClient;
import org.xmlrpc.android.XMLRPCException;
import org.xmlrpc.android.XMLRPCFault;

public class Server {
	/**
	 * Result of signUp, with one flag per field the server accepted plus an optional error code
	 * and message. A flag stays false when the server leaves it out of the reply.
	 */
	public class SignupResult {
		public boolean emailOk = false;
		public boolean usernameOk = false;
		public boolean passwordOk = false;
		public String error_code = null;
		public String error_message = null;

		/**
		 * True only when all three fields were accepted and no error code came back; an
		 * error_message without an error_code does not make it fail.
		 */
		public boolean isOk() {
			if (emailOk && usernameOk && passwordOk
					&& error_code == null) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	final private static String LOG_TAG = "Server";


	/**
	 * Base of every site address in this class. The private URL constants below are built from it
	 * once, when the class is initialised, so assigning a new host later changes only the getter
	 * methods, which concatenate at call time. SERVER_URL, REGISTER_URL, CLIP_TIPS and
	 * PLANNER_HELP keep the old host.
	 */
	public static String SERVER_HOST = "https://recipes.example";
	/**
	 * Default XML-RPC endpoint, which init replaces with the server_url preference whenever that
	 * preference is set.
	 */
	private static String SERVER_URL = SERVER_HOST + "/xmlrpc.php";
	private static String REGISTER_URL = SERVER_HOST + "/register/";
	private static String CLIP_TIPS = SERVER_HOST + "/clip-tips-for-android/";
	private static String PLANNER_HELP = SERVER_HOST + "/knowledge-base/plan-a-meal-android/";

	/**
	 * Requests a TLSv1.2 SSLContext and keeps nothing, so the only observable effect is a logged
	 * warning when the platform lacks that protocol. init calls it for each new instance.
	 */
	public static void initializeSSLContext(Context context) {
	    try {
	        SSLContext.getInstance("TLSv1.2");
	    } catch (NoSuchAlgorithmException e) {
	        Log.w(LOG_TAG, e);
	    }
	}

	/**
	 * Built at call time from SERVER_HOST, so it follows any reassignment of the host, unlike the
	 * private constants.
	 */
	public static String getGoProUrl() {
		return Server.SERVER_HOST + "/go-pro/";
	}
	
	public static String getLearnMoreUrl() {
		return Server.SERVER_HOST + "/about-pro/";
	}

	public static String getLoginUrl() {
		return Server.SERVER_HOST + "/site-login/";
	}

	
	/**
	 * Opens the go-pro area in a browser from a background task, because finding the account,
	 * fetching its token and calling the server all block. With no current username, no matching
	 * account, or any failure while logging in, it opens the learn-more page. Otherwise it
	 * refreshes the server-side login with cacheLogin and opens the site login page, which
	 * redirects to go-pro and carries the user's name as the log parameter. The application
	 * context is captured so the task does not keep the caller's context alive.
	 */
	public static void launchGoProPage(Context context) {
		final Context finalContext = context.getApplicationContext();
		// Make sure we can't block the UI... 
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
				protected Void doInBackground(Void... params) {
					String url = getLearnMoreUrl();
					
					// If we're logged in, we skip the learn more page and go straight for go pro...
					Account wpAccount = null;
					AccountManager acctMgr = AccountManager.get(finalContext);
					Account[] wpAccounts = acctMgr.getAccountsByType(
							"com.tormedor.cheftap.acct_type");
					String currentUser = ChefTapDBAdapter.getCurrentUsername(finalContext);
					if (!TextUtils.isEmpty(currentUser)) {
						if (wpAccounts.length > 0 && currentUser.length() != 0) {
							// Accounts are matched to the current username ignoring case; if
							// several match, the last one in the array wins.
							for (Account acct : wpAccounts) {
								if (acct.name.toLowerCase()
										.equals(currentUser.toLowerCase()))
									wpAccount = acct;
							}
						}
				
						if (wpAccount == null) {
							url = SERVER_HOST + "/about-pro/";
						} else {
							try {
								
								// blockingGetAuthToken waits for the authenticator to answer,
								// which is why this runs off the UI thread; passing true asks the
								// platform to notify the user when the credentials fail.
								String token = acctMgr.blockingGetAuthToken(wpAccount, "com.tormedor.cheftap.token_type", true);
								Server serv = new Server(finalContext, wpAccount.name, token);
								serv.cacheLogin();
								UserInfo userInfo = ChefTapDBAdapter.getInstance(finalContext).getCurrentUser();
								// userInfo is read from the local database after cacheLogin. If it
								// is null, the NullPointerException is caught below and the
								// learn-more page is used instead.
								url = Server.SERVER_HOST + "/wp-login.php?redirect_to=/go-pro/&log=" + userInfo.username;
							} catch (Throwable t) {
								Log.e(LOG_TAG, "Log cache error:", t);
								url = SERVER_HOST + "/about-pro/";
							}
						}
					}
		
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					// The new-task flag is needed because the activity is started from the
					// application context, not from an Activity.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            finalContext.startActivity(intent);
		            return null;
				}
		};
		// Runs on the shared thread pool instead of the serial executor, so it does not queue
		// behind other AsyncTasks.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	
	/**
	 * Starts the activity with the caller's context and no FLAG_ACTIVITY_NEW_TASK, so callers are
	 * expected to pass an Activity context. launchGoProPage adds the flag because it uses the
	 * application context.
	 */
	public static void launchClipTips(Context context) {
		Log.i(LOG_TAG, "Launching Clip Tips");
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(CLIP_TIPS));
		context.startActivity(intent);
	}


	public static void launchPlannerHelp(Context context) {
		Log.i(LOG_TAG, "Launching planner help");
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(PLANNER_HELP));
		context.startActivity(intent);
	}


	/**
	 * Post type under which updateRecipe creates and edits recipe posts.
	 */
	final private static String CHEFTAP_POSTTYPE = "cheftap-recipe";

	/**
	 * Client for every call made with this account's credentials; signUp builds its own client
	 * instead.
	 */
	private XMLRPCClient m_client = null;
	private Context m_context;
	private String m_username;
	/**
	 * Holds the account's auth token, not a typed password. It is the second parameter of most
	 * calls, and checkLogin sets it to null after a 403 fault.
	 */
	private String m_password;
	private static int m_collisionCount = 0;
	/**
	 * Server clock in milliseconds, taken from the last getServerInfo or getUserInfo reply; -1
	 * means unknown.
	 */
	private long m_serverTime = -1;
	/**
	 * Copied into m_client by setTimeouts right before most calls; setTimeouts on this class
	 * changes it for every later call on this instance.
	 */
	private int m_timeout = 20 * 60 * 1000;
	/**
	 * Static, so all instances share it and each init overwrites it with the current preference
	 * value.
	 */
	private static String m_url = SERVER_URL;
	/**
	 * Static cache of the account's blogs, shared by all instances and valid only for the username
	 * stored in m_sBlogInfoUser.
	 */
	private static ArrayList<BlogInfo> m_sBlogInfo = null;
	private static String m_sBlogInfoUser = null;
	/**
	 * Created on first use by uploadMediaFile, together with the S3 client and the transfer
	 * utility, and reused by this instance after that.
	 */
	private CognitoCachingCredentialsProvider m_credentialsProvider = null;
	private AmazonS3Client m_s3Client = null;
	private TransferUtility m_transferUtility = null;
	/**
	 * Current user from the database, loaded by init unless the context is an ImportService.
	 * uploadMediaFile reads its username to build S3 keys.
	 */
	private UserInfo m_userInfo = null;
	/**
	 * Set by the first sendUploadMessage in the process. While it stays true, later calls from any
	 * instance send nothing.
	 */
	static boolean m_uploadCalled = false;

	/**
	 * Finds the account whose name matches the current username, ignoring case, and fetches its
	 * auth token. The fetch blocks until the authenticator answers, so it must not run on the UI
	 * thread. Throws AuthenticatorException when no matching account exists. The context is
	 * reduced to the application context first, so init never sees an ImportService through this
	 * constructor.
	 */
	public Server(Context context) throws AuthenticatorException,
			OperationCanceledException, IOException {
		Log.i(LOG_TAG, "Server is " + SERVER_HOST);
		context = context.getApplicationContext();
		AccountManager acctMgr = AccountManager.get(context);
		Account wpAccount = null;
		Account[] wpAccounts = acctMgr.getAccountsByType(
				"com.tormedor.cheftap.acct_type");
		String currentUser = ChefTapDBAdapter.getCurrentUsername(context);
		if (wpAccounts.length > 0 && currentUser.length() != 0) {
			for (Account acct : wpAccounts) {
				if (acct.name.toLowerCase()
						.equals(currentUser.toLowerCase()))
					wpAccount = acct;
			}
		}
		if (wpAccount == null) {
			throw new AuthenticatorException("No current user.");
		}

		String token = acctMgr.blockingGetAuthToken(wpAccount,
				"com.tormedor.cheftap.token_type", true);
		init(context, wpAccount.name, token);
	}

	/**
	 * Uses the given name and token as they are; init turns a null into an empty string. Only this
	 * constructor can make init skip loading the current user, by passing an ImportService as the
	 * context.
	 */
	public Server(Context context, String wpAccount, String authToken) {
		init(context, wpAccount, authToken);
	}
	
	/**
	 * Shared by both constructors. m_url must be read from preferences before the XMLRPCClient is
	 * built, because the client receives the URL when it is constructed.
	 */
	private void init(Context context, String wpAccount, String authToken) {
		m_context = context;
		initializeSSLContext(context);

		if (wpAccount == null)
			wpAccount = "";
		m_username = wpAccount;
		
		if (authToken == null)
			authToken = "";
		m_password = authToken;
		// The setting "server_url" points the XML-RPC calls at another server, e.g. one on this
		// machine; without it they go to SERVER_URL.
		m_url = Preferences.getDefaultSharedPreferences(context, true).getString("server_url", SERVER_URL);
		m_client = new XMLRPCClient(m_context, m_url, m_username, m_password);

		// With an ImportService context, m_userInfo stays null; every other context loads the
		// stored current user.
		if (!(context instanceof ImportService)) {
			m_userInfo = ChefTapDBAdapter.getInstance(m_context).getCurrentUser();
		}
	}

	/**
	 * Takes effect the next time a method copies m_timeout into the client. getBlacklist,
	 * getUrlClipList and getPreparsedIngredients do not copy it, so they use whatever value the
	 * client last received.
	 */
	public void setTimeouts(int timeout) {
		m_timeout = timeout;
	}

	/**
	 * Returns the server's payload string, or null when the call fails. Despite the throws clause,
	 * every error is caught and logged here.
	 */
	public String getDeveloperPayload() throws XMLRPCException {
		m_client.setTimeouts(m_timeout);
		String payload = null;

		Object[] params = { m_username, m_password };
		try {
			payload = (String) m_client.call("cheftap.getDeveloperPayload",
					params);
		} catch (Throwable ex) {
			Log.w(LOG_TAG, ex);
		}
		return payload;
	}
	
	

	/**
	 * Asks the server to check a purchase response and its signature. When the purchase is
	 * verified, the user is re-read from the server and saved, so new capabilities reach the local
	 * database at once. XMLRPCException, including one from that refresh, is rethrown; other
	 * errors are logged and the verdict already read is returned.
	 */
	public boolean verifyPurchase(String json_response, String signature)
			throws XMLRPCException {
		m_client.setTimeouts(m_timeout);
		boolean verified = false;

		Object[] params = { m_username, m_password, json_response, signature };
		try {
			Boolean response = (Boolean) m_client.call(
					"cheftap.verifySignature", params);
			if (response != null) {
				verified = response.booleanValue();
			}
			
			// refresh the user so they get any capabilities that come with this.
			if (verified) {
				UserInfo userInfo = this.getUserInfo();
				ChefTapDBAdapter.getInstance(m_context).addUpdateUser(userInfo);
			}
		} catch (XMLRPCException ex) {
			Log.w(LOG_TAG, ex);
			throw ex;
		} catch (Throwable ex) {
			Log.w(LOG_TAG, ex);
		}
		return verified;
	}

	/**
	 * Starts from the locally stored user, or a new UserInfo, and sends device, build, installer,
	 * version and carrier details. The reply then overwrites the user's fields. The object itself
	 * is not saved here; only the capabilities go straight to the database, and callers such as
	 * checkLogin and verifyPurchase save the rest. XMLRPCException is rethrown. Any other failure,
	 * such as a missing number in the reply, is logged and the partly updated object is returned.
	 */
	public UserInfo getUserInfo() throws XMLRPCException {
		UserInfo userInfo = ChefTapDBAdapter.getInstance(m_context)
				.getCurrentUser();
		if (userInfo == null) {
			userInfo = new UserInfo(m_context);
		}

		m_client.setTimeouts(m_timeout);
		@SuppressWarnings("unchecked")
		HashMap<String, Object> response = null;
		try {
			String installerPackage = "unavailable";
			String prettyVersion = "unknown";

			// Installer and version name are best effort: when the package cannot be found, the
			// defaults above stay in place.
			try {
				PackageManager pm = m_context.getPackageManager();
				ApplicationInfo appInfo;
				appInfo = pm.getApplicationInfo(m_context.getPackageName(), 0);
				String pkgName = pm.getInstallerPackageName(appInfo.packageName);
				if (pkgName != null) {
					installerPackage = pkgName;
				}
				PackageInfo appPackageInfo = pm.getPackageInfo(
						m_context.getPackageName(), 0);
				prettyVersion = appPackageInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				Log.w(LOG_TAG, e);
			}

			String carrierName = "";
			String countryIso = "";
			String networkOperator = "";
			// Carrier details are best effort as well. requireNonNull turns a missing
			// TelephonyManager into an exception, which leaves all three values empty.
			try {
				TelephonyManager tm = (TelephonyManager) m_context.getSystemService(Context.TELEPHONY_SERVICE);
				carrierName = Objects.requireNonNull(tm).getNetworkOperatorName();
				countryIso = tm.getNetworkCountryIso();
				networkOperator = tm.getNetworkOperator();
			} catch (Throwable ex) {
				Log.w(LOG_TAG, ex);
			}

			// The parameter order is what the server reads, in sequence: credentials, then device
			// id and label, then build fields, installer, SDK level, carrier details and version
			// name.
			Object[] params = { m_username, m_password, userInfo.deviceId,
					userInfo.getDeviceLabel(m_context, true), Build.BRAND,
					Build.DEVICE, Build.MANUFACTURER, Build.PRODUCT,
					Build.MODEL, installerPackage, Build.VERSION.SDK_INT,
					carrierName, countryIso, networkOperator, prettyVersion };
			
			response = (HashMap<String, Object>) m_client.call(
					"cheftap.getUserData", params);
			if (response != null) {
				
				// Text fields are unescaped one level. unescapeXML turns a missing field into an
				// empty string, so none of these fields becomes null.
				userInfo.userId = (Integer) response.get("id");
				userInfo.username = unescapeXML((String) response.get("username"));
				userInfo.displayName = unescapeXML((String) response.get("display_name"));
				userInfo.firstName = unescapeXML((String) response.get("first_name"));
				userInfo.lastName = unescapeXML((String) response.get("last_name"));
				userInfo.bio = unescapeXML((String) response.get("bio"));
				userInfo.email = unescapeXML((String) response.get("email"));
				userInfo.nickname = unescapeXML((String) response.get("nickname"));
				userInfo.nicename = unescapeXML((String) response.get("nicename"));
				userInfo.url = unescapeXML((String) response.get("url"));

				String dbDateStr = unescapeXML((String) response
						.get("registered"));
				userInfo.registered = DBTime.wp2rfc2445(dbDateStr);

				if (response.get("discount_expiry") != null) {
					// The server sends epoch seconds, and multiplying by the long 1000L gives
					// milliseconds without int overflow. For example, 1,600,000,000 becomes
					// 1,600,000,000,000.
					userInfo.discountExpiry = new DBTime(
							((Integer) response.get("discount_expiry"))
									.intValue() * 1000L);
				}
				userInfo.awsIdPoolId = unescapeXML((String) response.get("aws_identity_pool"));
				userInfo.awsId = unescapeXML((String) response.get("aws_id"));
				userInfo.awsToken = unescapeXML((String) response.get("aws_token"));

				// Unlike discount_expiry, this field is not checked for null. A missing value
				// throws, and the outer catch skips the rest of the reply, including capabilities
				// and server time.
				int tokenExpiry = (Integer) response.get("aws_token_expiry");
				userInfo.awsTokenExpiry = new DBTime(tokenExpiry * 1000L);

				// The server's default meal slot wins. If the server has none, the local default
				// slot is pushed to it instead.
				if (response.get("_default_meal_slot") != null) {
					userInfo.setDefaultMealSlotId(unescapeXML((String)
							response.get("_default_meal_slot")));
				} else {
					String defaultSlot = userInfo.getDefaultMealSlot().getId();
					this.updateDefaultMealSlot(defaultSlot);
				}

				// Each feature start time follows the same rule: a value from the server is forced
				// onto the local user, and otherwise a local value is sent up. The send methods
				// read a fresh UserInfo built from the context, not this object.
				try {
					if (response.get("_scale_start") != null) {
						long forcedTime = ((Integer)response.get("_scale_start")).intValue() * 1000L;
						userInfo.forceScaleStart(new DBTime(forcedTime));
					} else if (userInfo.getScaleStart() != null) {
						this.sendScaleStart();
					}
					
					if (response.get("_grocery_list_start") != null) {
						long forcedTime = ((Integer)response.get("_grocery_list_start")).intValue() * 1000L;
						userInfo.forceShopStart(new DBTime(forcedTime));
					} else if (userInfo.getShopStart() != null) {
						this.sendGroceryListStart();
					}
						
					if (response.get("_related_recipes_start") != null) {
						long forcedTime = ((Integer)response.get("_related_recipes_start")).intValue() * 1000L;
						userInfo.forceRelatedRecipesStart(new DBTime(forcedTime));
					} else if (userInfo.getRelatedRecipesStart() != null) {
						this.sendRelatedRecipesStart();
					}
					
					if (response.get("_plan_start") != null) {
						long forcedTime = ((Integer)response.get("_plan_start")).intValue() * 1000L;
						userInfo.forcePlanStart(new DBTime(forcedTime));
					} else if (userInfo.getPlanStart() != null) {
						this.sendPlanStart();
					}
				} catch (SecurityException e) {
					Log.w(LOG_TAG, e);
				}

				// Only the value 1 marks the account locked; when the field is absent, the flag
				// keeps the value it had before.
				if (response.get("_account_locked") != null) {
					userInfo.accountLocked = ((Integer)response.get("_account_locked")).intValue() == 1;
				}
				ChefTapDBAdapter.getInstance(m_context).updateUserCapabilities(userInfo.username, (HashMap<String,Boolean>)response.get("capabilities"));
				// Kept in milliseconds so that getServerTime can compare it with the device clock.
				m_serverTime = 1000L * ((Integer) response.get("current_time")).intValue();
			}
		} catch (XMLRPCException ex) {
			Log.w(LOG_TAG, ex);
			throw ex;
		} catch (Throwable ex) {
			Log.w(LOG_TAG, ex);
		}


		return userInfo;
	}

	/**
	 * Looks up the account by m_username alone, without the token. Returns null when the reply is
	 * empty, when the server answers fault 403, or when a non-XMLRPC error occurs. Other faults
	 * and XMLRPCExceptions are rethrown. The id arrives as a string and is parsed.
	 */
	public UserInfo checkUsername() throws XMLRPCException {
		m_client.setTimeouts(m_timeout);

		@SuppressWarnings("unchecked")
		HashMap<String, Object> response = null;
		UserInfo userInfo = null;
		Object[] params = { m_username };
		try {
			response = (HashMap<String, Object>) m_client.call("cheftap.checkUsername", params);
			if (response != null) {
				userInfo = new UserInfo(m_context);
				userInfo.userId = Integer.parseInt((String)response.get("ID"));
				userInfo.username = (String)response.get("user_login");
				userInfo.email = (String)response.get("user_email");
			}
		} catch (XMLRPCFault e) {
			Log.w(LOG_TAG, e);
			if (e.getFaultCode() != 403)
				throw e;
		} catch (XMLRPCException ex) {
			Log.w(LOG_TAG, ex);
			throw ex;
		} catch (Throwable ex) {
			Log.w(LOG_TAG, ex);
		}

		return userInfo;
	}

	/**
	 * Asks the server whether the stored token is still valid, and on success refreshes the user
	 * and saves it. An empty token returns false without making a call. Faults are always
	 * rethrown, after their side effects: 402 marks the stored user locked, and 403 clears the
	 * token here and in every account whose name matches the current user. Other non-XMLRPC
	 * failures are logged and return false.
	 */
	public boolean checkLogin() throws XMLRPCException {
		boolean loggedIn = false;

		if (TextUtils.isEmpty(m_password)) {
			return loggedIn;
		}
		m_client.setTimeouts(m_timeout);

		Object[] params = null;
		try {
			// The optional third parameter is the stored email returned by getCurrentUserEmail.
			// When that value is null or the lookup throws, only the two credentials are sent.
			String deviceId = ChefTapDBAdapter.getCurrentUserEmail(m_context);
			if (deviceId != null) {
				params = new Object[] { m_username, m_password, deviceId };
			}
		} catch (Throwable ex) {
			// The message really isn't important here, just associate the exception with this log tag.
			Log.w(LOG_TAG, ex);
			params = null;
		}

		if (params == null) {
			params = new Object[] { m_username, m_password };
		}

		try {
			Boolean response = (Boolean) m_client.call("cheftap.checkLogin",
					params);
			if (response != null) {
				loggedIn = response.booleanValue();
			}
			if (loggedIn) {
				UserInfo userInfo = this.getUserInfo();
				ChefTapDBAdapter.getInstance(m_context).addUpdateUser(userInfo);
			}
		} catch (XMLRPCFault ex) {
			Log.w(LOG_TAG, ex);
			switch (ex.getFaultCode()) {
			case 402: {
				// Mark the account as locked
				ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance(m_context);
				UserInfo userInfo = dbAdapter.getCurrentUser();
				if (userInfo != null) {
					userInfo.accountLocked = true;
					dbAdapter.addUpdateUser(userInfo);
				}
				break;
			}
			case 403: {
				// As far as the app is concerned, the current password is bad. Blank it out
				// and require a resubmit from the user.
				m_password = null;
				
				AccountManager acctMgr = AccountManager.get(m_context);
				int i;

				// Update password in the list of accounts
				Account[] accounts = acctMgr.getAccountsByType(
						"com.tormedor.cheftap.acct_type");
				if (accounts.length > 0) {
					UserInfo currentUser = ChefTapDBAdapter.getInstance(
							m_context).getCurrentUser();
					if (currentUser.username.length() != 0) {
						for (i = 0; i < accounts.length; i++) {
							Account account = accounts[i];
							if (account.name.toLowerCase().equals(
									currentUser.username.toLowerCase()))
								acctMgr.setPassword(account, null);
						}
					}
				}
				break;
			}
			default:
				break;
			}
			throw ex;
		} catch (XMLRPCException ex) {
			Log.w(LOG_TAG, ex);
			throw ex;
		} catch (Throwable ex) {
			Log.w(LOG_TAG, ex);
		}
		return loggedIn;
	}

	/**
	 * Asks the server to cache the login for this account; launchGoProPage calls it before opening
	 * the browser login page. A 403 fault is ignored, other faults and XMLRPCExceptions are
	 * rethrown, and anything else is only logged.
	 */
	public void cacheLogin() throws XMLRPCException {
		m_client.setTimeouts(m_timeout);

		Object[] params = { m_username, m_password };
		try {
			m_client.call("cheftap.cacheLogin", params);
		} catch (XMLRPCFault ex) {
			Log.w(LOG_TAG, ex);
			if (ex.getFaultCode() != 403)
				throw ex;
		} catch (XMLRPCException ex) {
			Log.w(LOG_TAG, ex);
			throw ex;
		} catch (Throwable ex) {
			Log.w(LOG_TAG, ex);
		}
	}


	/**
	 * Stores the user's default meal slot on the server; getUserInfo calls it when the reply has
	 * no default slot. Error handling matches cacheLogin.
	 */
	public void updateDefaultMealSlot(String defaultMealSlot) throws XMLRPCException {
		m_client.setTimeouts(m_timeout);
		Object[] params = { m_username, m_password, defaultMealSlot };
		
		try {
			m_client.call("cheftap.setDefaultMealSlot", params);
		} catch (XMLRPCFault ex) {
			Log.w(LOG_TAG, ex);
			if (ex.getFaultCode() != 403)
				throw ex;
		} catch (XMLRPCException ex) {
			Log.w(LOG_TAG, ex);
			throw ex;
		} catch (Throwable ex) {
			Log.w(LOG_TAG, ex);
		}
	}


	/**
	 * Registers a new account through a separate client built with clientName and clientPassword,
	 * so m_client and its credentials are not involved. Faults are rethrown. Every other failure,
	 * including a null reply or a transport error, yields a result with error_code "unknown" and a
	 * fixed message.
	 */
	public SignupResult signUp(String username, String email, String password,
			String clientName, String clientPassword) throws XMLRPCFault {
		SignupResult result = new SignupResult();

		// Create a new XML-RPC client to make sure we're not authenticating
		XMLRPCClient client = new XMLRPCClient(m_context, m_url, clientName,
				clientPassword);
		client.setTimeouts(m_timeout);

		Object[] params = { username, email, password, clientName, clientPassword };
		try {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> response = (HashMap<String, Object>) client
					.call("cheftap.signup", params);
			Boolean emailOk = (Boolean) response.get("email_ok");
			if (emailOk != null) {
				result.emailOk = emailOk;
			}
			Boolean usernameOk = (Boolean) response.get("username_ok");
			if (usernameOk != null) {
				result.usernameOk = usernameOk;
			}
			Boolean passwordOk = (Boolean) response.get("password_ok");
			if (passwordOk != null) {
				result.passwordOk = passwordOk;
			}
			String error_code = (String) response.get("error_code");
			if (error_code != null) {
				result.error_code = unescapeXML(error_code);
			}
			String error_msg = (String) response.get("error_message");
			if (error_msg != null) {
				result.error_message = unescapeXML(error_msg);
			}
		} catch (XMLRPCFault ex) {
			Log.w(LOG_TAG, ex);
			throw ex;
		} catch (Throwable ex) {
			// Just log it and return, we're good here...
			Log.w(LOG_TAG, ex);
			result.error_code = "unknown";
			result.error_message = "An unknown error occured. Please try again in a bit.";
		}
		return result;
	}



	/**
	 * Sends only the email, with no credentials. A 403 fault is ignored.
	 */
	public void resendActivation(String email) throws XMLRPCException {
		m_client.setTimeouts(m_timeout);

		Object[] params = { email };
		try {
			m_client.call("cheftap.resendActivation", params);
		} catch (XMLRPCFault ex) {
			Log.w(LOG_TAG, ex);
			if (ex.getFaultCode() != 403)
				throw ex;
		} catch (XMLRPCException ex) {
			Log.w(LOG_TAG, ex);
			throw ex;
		} catch (Throwable ex) {
			Log.w(LOG_TAG, ex);
		}
	}


	/**
	 * Sends the scale feature's start time in epoch seconds, read from a new UserInfo built from
	 * the context, and does nothing when that time is unset. For a start of 1,600,000,000,000 ms
	 * the server receives 1,600,000,000. Every error is logged and dropped.
	 */
	public void sendScaleStart() {
		UserInfo userInfo = new UserInfo(m_context);
		if (userInfo.getScaleStart() == null) {
			return;
		}
		
		m_client.setTimeouts(m_timeout);
		Object[] params = null;
		try {
			Long scaleStart = userInfo.getScaleStart().getMillis() / 1000L;
			params = new Object[]{m_username, m_password, scaleStart.intValue()};
			m_client.call("cheftap.setScaleStart", params);
		} catch (Throwable ex) {
			// Just log it for now
			Log.w(LOG_TAG, ex);
		}
	}


	/**
	 * Same steps as sendScaleStart, for the grocery list start time.
	 */
	private void sendGroceryListStart() {
		UserInfo userInfo = new UserInfo(m_context);
		if (userInfo.getShopStart() == null) {
			return;
		}
		
		m_client.setTimeouts(m_timeout);
		Object[] params = null;
		try {
			Long scaleStart = userInfo.getShopStart().getMillis() / 1000L;
			params = new Object[]{m_username, m_password, scaleStart.intValue()};
			m_client.call("cheftap.setGroceryListStart", params);
		} catch (Throwable ex) {
			// Just log it for now
			Log.w(LOG_TAG, ex);
		}
	}


	/**
	 * Same steps as sendScaleStart, for the related-recipes start time.
	 */
	private void sendRelatedRecipesStart() {
		UserInfo userInfo = new UserInfo(m_context);
		if (userInfo.getRelatedRecipesStart() == null) {
			return;
		}
		
		m_client.setTimeouts(m_timeout);
		Object[] params = null;
		try {
			Long scaleStart = userInfo.getRelatedRecipesStart().getMillis() / 1000L;
			params = new Object[]{m_username, m_password, scaleStart.intValue()};
			m_client.call("cheftap.setRelatedRecipesStart", params);
		} catch (Throwable ex) {
			// Just log it for now
			Log.w(LOG_TAG, ex);
		}
	}


	/**
	 * Same steps as sendScaleStart, for the planner start time.
	 */
	private void sendPlanStart() {
		UserInfo userInfo = new UserInfo(m_context);
		if (userInfo.getPlanStart() == null) {
			return;
		}
		
		m_client.setTimeouts(m_timeout);
		Object[] params = null;
		try {
			Long scaleStart = userInfo.getPlanStart().getMillis() / 1000L;
			params = new Object[]{m_username, m_password, scaleStart.intValue()};
			m_client.call("cheftap.setPlanStart", params);
		} catch (Throwable ex) {
			// Just log it for now
			Log.w(LOG_TAG, ex);
		}
	}


	/**
	 * Returns the account's blogs from the static cache. It fetches them with wp.getUsersBlogs
	 * when the cache is empty or belongs to another username. The cache is filled only from a
	 * non-null reply, so a failed fetch is retried on the next call, and a non-XMLRPC failure
	 * returns null. Null entries in the reply are skipped, and blogid arrives as a string and is
	 * parsed.
	 */
	private ArrayList<BlogInfo> getBlogInfo() throws XMLRPCException {
		if (!m_username.equals(m_sBlogInfoUser)) {
			m_sBlogInfo = null;
		}
		if (m_sBlogInfo == null) {
			ArrayList<BlogInfo> blogInfo = new ArrayList<BlogInfo>();
			
			m_client.setTimeouts(m_timeout);
			Object[] params = { m_username, m_password };
	
			try {
				Object[] response = (Object[]) m_client.call("wp.getUsersBlogs",
						params);
				if (response != null) {
					int count = response.length;
					for (int i = 0; i < count; i++) {
						@SuppressWarnings("unchecked")
						HashMap<String, Object> thisBlog = (HashMap<String, Object>) response[i];
						if (thisBlog != null) {
							BlogInfo bi = new BlogInfo();
							bi.id = Integer.parseInt((String) thisBlog
									.get("blogid"));
							bi.is_admin = thisBlog.get("is_admin") == null ? false
									: ((Boolean) thisBlog.get("is_admin"))
											.booleanValue();
							bi.name = unescapeXML((String) thisBlog
									.get("blogName"));
							bi.url = unescapeXML((String) thisBlog.get("url"));
							bi.xmlrpc = unescapeXML((String) thisBlog
									.get("xmlrpc"));
	
							blogInfo.add(bi);
						}
					}
	
					m_sBlogInfo = blogInfo;
					m_sBlogInfoUser = m_username;
				}
			} catch (XMLRPCException ex) {
				Log.w(LOG_TAG, ex);
				throw ex;
			} catch (Throwable ex) {
				Log.w(LOG_TAG, ex);
			}
		}
		return m_sBlogInfo;
	}

	/**
	 * Uses the first blog's id, or 0 when the list is null or empty. Most sync methods below
	 * repeat this lookup inline.
	 */
	private int getBlogId() throws XMLRPCException {
		ArrayList<BlogInfo> blogInfo = this.getBlogInfo();
		int blogId = 0;
		if (blogInfo != null && blogInfo.size() > 0) {
			blogId = blogInfo.get(0).id;
		}

		return blogId;
	}

	/**
	 * Reads app version limits, sync settings and the server clock into a ServerInfo built from
	 * the context, then saves it. The blacklist is refreshed when the reply's blacklist timestamp
	 * is newer than the one ServerInfo holds, and that timestamp is recorded even if the refresh
	 * failed with an XMLRPCException. m_serverTime is set from the reply, or to -1 for a null
	 * reply. XMLRPCException is rethrown; other errors skip the save and return what was filled.
	 */
	public ServerInfo getServerInfo() throws XMLRPCException {
		ServerInfo serverInfo = new ServerInfo(m_context);

		m_client.setTimeouts(m_timeout);
		@SuppressWarnings("unchecked")
		HashMap<String, Object> response = null;
		try {
			Object[] params = {};
			response = (HashMap<String, Object>) m_client.call(
					"cheftap.getServerInfo", params);
			if (response != null) {
				// sync_beta arrives as an integer, and only 1 counts as true; a missing integer
				// field throws and skips the save.
				serverInfo.betaSync = ((Integer) response.get("sync_beta"))
						.intValue() == 1;
				serverInfo.currentVersion = (Integer) response
						.get("app_current_version");
				serverInfo.minVersion = (Integer) response
						.get("app_min_version");
				serverInfo.syncInvite = (Integer) response.get("sync_invite");
				serverInfo.whatsNew = (String) response.get("app_whats_new");
				serverInfo.maxAnon = (Integer) response.get("app_max_anon");
				serverInfo.maxFree = (Integer) response.get("app_max_free");

				serverInfo.syncSpanFree = (Integer) response.get("sync_span_free");
				serverInfo.syncSpanPro = (Integer) response.get("sync_span_pro");

				if (response.get("blacklist_timestamp") != null) { 
					int ts = (Integer) response.get("blacklist_timestamp");
					if (serverInfo.blacklistTimestamp < ts) {
						try {
							// since the timestamp has changed, get the list.
							this.getBlacklist();
						} catch (XMLRPCException ex) {
							Log.w(LOG_TAG, "Unable to retrieve blacklist!", ex);
						}
						// remember the timestamp
						serverInfo.blacklistTimestamp = ts;
					}
				}
				
				m_serverTime = 1000L * ((Integer) response.get("current_time")).intValue();
			} else {
				m_serverTime = -1;
			}
			serverInfo.save();
		} catch (XMLRPCException ex) {
			Log.e(LOG_TAG, "Is altsettings missing???");
			Log.w(LOG_TAG, ex);
			throw ex;
		} catch (Throwable ex) {
			Log.w(LOG_TAG, ex);
		}

		return serverInfo;
	}


	/**
	 * Replaces the local blacklist with the server's newline-separated list. The table is cleared,
	 * each piece from split is inserted, and then dumpBlacklist runs. split drops trailing empty
	 * lines but keeps empty lines in between. Errors propagate to the caller, and the client's
	 * timeout is not reset.
	 */
	public void getBlacklist() throws XMLRPCException {
		Object[] params = new Object[]{};
		String blacklist = (String) m_client.call("cheftap.getBlacklist", params);
		if (blacklist != null) {
			ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance(m_context);
			dbAdapter.clearBlacklist();
			String[] blacklistParts = blacklist.split("\n");
			for (String part : blacklistParts) {
				dbAdapter.insertBlacklist(part);
			}
			dbAdapter.dumpBlacklist();
		}
	}


	/**
	 * Moves the server's queue of clipped URLs into the local import queue, then asks the server
	 * to clear that queue. The clear runs only after every URL was saved, so a failure part way
	 * leaves the whole list on the server for the next call. Errors are only logged.
	 */
	public void getUrlClipList() {

		try {
			Object[] params = new Object[]{m_username, m_password};
			Object[] urls = (Object[]) m_client.call("cheftap.getUrlList", params);
			if (urls != null && urls.length > 0) {
				ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance(m_context);
				for (Object url : urls) {
					URLQueueItem urlItem = new URLQueueItem((String)url, null, true, false, 0);
					dbAdapter.saveURLQueueItem(urlItem);
				}
				
				this.clearUrlClipList();
			}
		} catch (Exception ex) {
			Log.e(LOG_TAG, "Unable to get the URL clip list: " + ex.getMessage());
		}
	}

	
	public void clearUrlClipList() {
		try {
			Object[] params = new Object[]{m_username, m_password};
			m_client.call("cheftap.clearUrlList", params);
		} catch (Exception ex) {
			Log.e(LOG_TAG, "Unable to clear the URL clip list: " + ex.getMessage());
		}
	}

	
	/**
	 * Returns the cached server clock in milliseconds. It refetches through getServerInfo when the
	 * value is unknown (-1) or when DBTime reports more than 4 hours between now and the cached
	 * value. A failed refresh keeps the old value, so the result can still be -1.
	 */
	public long getServerTime() {
		if (m_serverTime == -1) {
			// get it
			try {
				this.getServerInfo();
			} catch (XMLRPCException ex) {
				Log.w(LOG_TAG, ex);
			}
		} else {
			// the member is set, see if it's still valid or if we need to pull it again...
			DBTime serverTime = new DBTime(m_serverTime);
			DBTime currentTime = new DBTime();
			if (currentTime.getSpanHours(serverTime) > 4) {
				try {
					this.getServerInfo();
				} catch (XMLRPCException ex) {
					Log.w(LOG_TAG, ex);
				}
			}
			
		}
		
		return m_serverTime;
	}

	
	/**
	 * Makes sure the recipe has a sync record and a server post, pushing it with updateRecipe(id,
	 * -1) while the record's post id is -1. It then asks the server to publish the post and stores
	 * the returned guid in the recipe's metadata. Failures are logged and the recipe is returned
	 * unchanged.
	 */
	public Recipe makeRecipePublic(Recipe recipeInfo) {
		ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance(m_context);
		
		// Let's make sure it's saved to the server as a post first.
		SyncListItem postInfo = dbAdapter.getSyncItem(recipeInfo.getId(m_context));
		if (postInfo == null) { 
			// not on the server yet, fix that.
			dbAdapter.updateSyncListItem(recipeInfo);
			postInfo = dbAdapter.getSyncItem(recipeInfo.getId(m_context));
		}
		
		if (postInfo.post_id == -1) {
			// we need to submit first...
			try {
				this.updateRecipe(recipeInfo.getId(m_context), -1);
				postInfo = dbAdapter.getSyncItem(recipeInfo.getId(m_context));
			} catch (Throwable ex) {
				Log.e(LOG_TAG, "Unable to sync recipe!", ex);
			}
		}
		
		// OK, try and get it...
		m_client.setTimeouts(m_timeout);
		Object[] params = { m_username, m_password, postInfo.post_id};
		try {
			String guid =  (String) m_client.call(
					"cheftap.makeRecipePublic", params);
			if (guid != null) {
				recipeInfo.setPublicGuid(unescapeXML(guid));
				dbAdapter.saveRecipeMeta(recipeInfo, false);
			}
		} catch (Throwable ex) {
			Log.w(LOG_TAG, ex);
		}
		
		return recipeInfo;
	}

	
	/**
	 * Returns at once when the recipe already has a permalink. Otherwise it ensures the server
	 * post exists, as makeRecipePublic does, then fetches the link and saves it locally.
	 */
	public Recipe getPermalink(Recipe recipeInfo) {
		// First check if it exists locally
		if (!TextUtils.isEmpty(recipeInfo.getPermalink())) {
			return recipeInfo;
		}
		
		ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance(m_context);
		
		// Let's make sure it's saved to the server as a post first.
		SyncListItem postInfo = dbAdapter.getSyncItem(recipeInfo.getId(m_context));
		if (postInfo == null) { 
			// not on the server yet, fix that.
			dbAdapter.updateSyncListItem(recipeInfo);
			postInfo = dbAdapter.getSyncItem(recipeInfo.getId(m_context));
		}
		
		if (postInfo.post_id == -1) {
			// we need to submit first...
			try {
				this.updateRecipe(recipeInfo.getId(m_context), -1);
				postInfo = dbAdapter.getSyncItem(recipeInfo.getId(m_context));
			} catch (Throwable ex) {
				Log.e(LOG_TAG, "Unable to sync recipe!", ex);
			}
		}
		
		// OK, try and get it...
		m_client.setTimeouts(m_timeout);
		Object[] params = { m_username, m_password, postInfo.post_id};
		try {
			String permalink =  (String) m_client.call(
					"cheftap.getRecipeLink", params);
			if (permalink != null) {
				recipeInfo.setPermalink(unescapeXML(permalink));
				dbAdapter.saveRecipeMeta(recipeInfo, false);
			}
		} catch (Throwable ex) {
			Log.w(LOG_TAG, ex);
		}
		
		return recipeInfo;
	}

	
	/**
	 * syncTime is in milliseconds and is sent as whole seconds, so 1,600,000,000,999 becomes
	 * 1,600,000,000. The blog id from getBlogId comes first in the parameters and is 0 when the
	 * account has no blog.
	 */
	public boolean needsSync(long syncTime) throws XMLRPCException {
		boolean needsSync = false;

		int blogId = this.getBlogId();
		m_client.setTimeouts(m_timeout);
		Object[] params = { blogId, m_username, m_password,
				(int) (syncTime / 1000L) };
		try {
			Boolean response = (Boolean) m_client.call("cheftap.needsSync",
					params);
			if (response != null) {
				needsSync = response.booleanValue();
			}
		} catch (XMLRPCException ex) {
			Log.w(LOG_TAG, ex);
			throw ex;
		} catch (Throwable ex) {
			Log.w(LOG_TAG, ex);
		}
		Log.v(LOG_TAG, "SyncTrace: Server wants sync = " + needsSync);
		return needsSync;
	}

	/**
	 * Reports the end of a sync with the device id of the stored current user; sendData is passed
	 * through unchanged.
	 */
	public void finishedSync(boolean sendData) throws XMLRPCException {
		UserInfo user = ChefTapDBAdapter.getInstance(m_context).getCurrentUser();

		m_client.setTimeouts(m_timeout);
		Object[] params = { m_username, m_password, user.deviceId, sendData };
		try {
			m_client.call("cheftap.syncFinished", params);
		} catch (XMLRPCException ex) {
			Log.w(LOG_TAG, ex);
			throw ex;
		} catch (Throwable ex) {
			Log.w(LOG_TAG, ex);
		}
	}

	/**
	 * Tells the server this device's push registration (cloud type and id) so that it can send
	 * messages to it. Failures are only logged.
	 */
	public void registerCloudDevice() {
		MessageClient client = MessageClientFactory.getClient(m_context);
		// Without a messaging client for this device, nothing is registered.
		if (client == null) {
			return;
		}

		m_client.setTimeouts(m_timeout);
		Object[] params = { m_username, m_password, new UserInfo(m_context).deviceId,
				client.getCloudType(), client.getCloudId() };
		try {
			m_client.call("cheftap.registerCloudDevice", params);
		} catch (Throwable ex) {
			Log.w(LOG_TAG, ex);
		}
	}

	/**
	 * Returns 0 when the reply is empty or a non-XMLRPC error occurs; XMLRPCException is rethrown.
	 */
	public int getRecipeCount() throws XMLRPCException {
		m_client.setTimeouts(m_timeout);
		Object[] params = { m_username, m_password };
		int recipeCount = 0;

		try {
			Integer response = (Integer) m_client.call(
					"cheftap.getRecipeCount", params);
			if (response != null) {
				recipeCount = response.intValue();
			}
		} catch (XMLRPCException ex) {
			Log.w(LOG_TAG, ex);
			throw ex;
		} catch (Throwable ex) {
			Log.w(LOG_TAG, ex);
		}

		Log.v(LOG_TAG, "SyncTrace: Recipe count = " + recipeCount);
		return recipeCount;
	}

	
	/**
	 * Same rules as getRecipeCount, for the number of media entries.
	 */
	public int getMediaCount() throws XMLRPCException {
		m_client.setTimeouts(m_timeout);
		Object[] params = { m_username, m_password };
		int mediaCount = 0;

		try {
			Integer response = (Integer) m_client.call(
					"cheftap.getMediaCount", params);
			if (response != null) {
				mediaCount = response.intValue();
			}
		} catch (XMLRPCException ex) {
			Log.w(LOG_TAG, ex);
			throw ex;
		} catch (Throwable ex) {
			Log.w(LOG_TAG, ex);
		}

		Log.v(LOG_TAG, "SyncTrace: Media count = " + mediaCount);
		return mediaCount;
	}

	
	/**
	 * Collects the server's changed recipe posts page by page, from page 1, until a page comes
	 * back empty or page 1000 has been read. changesSince is in milliseconds and is sent as
	 * seconds. Entries are keyed by post id, so a duplicate is logged and the later entry replaces
	 * the earlier one. XMLRPCException is rethrown; any other failure returns what was gathered so
	 * far.
	 */
	public SparseArray<SyncListItem> getSyncList(long changesSince)
			throws XMLRPCException {
		ArrayList<BlogInfo> blogInfoList = this.getBlogInfo();
		int blogId = 0;
		if (blogInfoList != null && blogInfoList.size() > 0) {
			BlogInfo blogInfoObj = blogInfoList.get(0);
			blogId = blogInfoObj.id;
		}

		SparseArray<SyncListItem> syncList = new SparseArray<SyncListItem>();

		m_client.setTimeouts(m_timeout);
		int currentPage = 1;
		while (currentPage <= 1000) {
			Object[] params = { m_username, m_password, blogId, currentPage,
					(int) (changesSince / 1000) };

			try {
				Object[] response = (Object[]) m_client.call(
						"cheftap.getSyncList", params);
				if (response != null && response.length > 0) {
					int count = response.length;
					for (int i = 0; i < count; i++) {
						@SuppressWarnings("unchecked")
						HashMap<String, Object> postInfo = (HashMap<String, Object>) response[i];
						if (postInfo != null) {
							SyncListItem slItem = new SyncListItem();
							slItem.post_id = (Integer) postInfo.get("post_id");

							SyncListItem acctItem = syncList.get(slItem.post_id);
							if (acctItem != null) {
								Log.v(LOG_TAG, "SyncTrace: duplicate server sync list post " + slItem.toString());
							}

							// last_modified and date_deleted arrive as epoch seconds; a
							// date_deleted of 0 or less means the post is not deleted.
							int timetick = (Integer) postInfo.get("last_modified");
							slItem.date_modified = new DBTime(timetick * 1000L);

							timetick = (Integer) postInfo.get("date_deleted");
							if (timetick > 0) {
								slItem.date_deleted = new DBTime(timetick
										* 1000L);
							}
							Log.v(LOG_TAG,
									"SyncTrace: server sync list add "
											+ slItem.toString());
							syncList.put(slItem.post_id, slItem);
							SyncAdapter.sendStatus(m_context, "Checking "
									+ syncList.size() + " recipes for changes");
						}
					}
					currentPage++;
				} else {
					return syncList;
				}
			} catch (XMLRPCException ex) {
				Log.w(LOG_TAG, ex);
				throw ex;
			} catch (Throwable ex) {
				Log.w(LOG_TAG, ex);
				return syncList;
			}
		}
		return syncList;
	}

	
	/**
	 * Collects the server's media entries page by page through cheftap.getMedia. It then settles
	 * attachments that share a photo id, and the losing attachments are permanently deleted on the
	 * server. Paging stops on an empty page, a page whose entries are all null, page 5000, or an
	 * error. XMLRPCException is rethrown before the duplicate pass; other errors just end paging.
	 */
	public SparseArray<MediaListItem> getMediaList(long changesSince)
			throws XMLRPCException {
		ArrayList<BlogInfo> blogInfoList = this.getBlogInfo();
		int blogId = 0;
		if (blogInfoList != null && blogInfoList.size() > 0) {
			BlogInfo blogInfoObj = blogInfoList.get(0);
			blogId = blogInfoObj.id;
		}

		SparseArray<MediaListItem> mediaList = new SparseArray<MediaListItem>();

		m_client.setTimeouts(m_timeout);
		int currentPage = 1;
		boolean eot = false;
		// Stop after 5000 pages
		while (currentPage < 5000 && !eot) {
			Object[] params = { blogId, m_username, m_password,
					currentPage, new String[]{
					"post_id", "post_status", "post_date_gmt",
					"post_modified_gmt", "src", "post_title", "post_parent",
			},
					(int) (changesSince / 1000) };

			try {
				Object[] response = (Object[]) m_client.call(
						"cheftap.getMedia", params);
				if (response != null && response.length > 0) {
					// eot is set before each page and cleared by any non-null entry, so a page
					// holding only null entries ends the loop.
					eot = true;
					int count = response.length;
					for (int i = 0; i < count; i++) {
						@SuppressWarnings("unchecked")
						HashMap<String, Object> postInfo = (HashMap<String, Object>) ((Object[]) response[i])[0];
						if (postInfo != null) {
							MediaListItem mlItem = new MediaListItem();
							mlItem.attachment_id = Integer.parseInt((String) postInfo.get("post_id"));
							mlItem.parent = Integer.parseInt((String) postInfo.get("post_parent"));
							
							MediaListItem acctItem = mediaList.get(mlItem.attachment_id);
							if (acctItem != null) {
								Log.v(LOG_TAG, "SyncTrace: duplicate server media list" + mlItem.toString());								
							}

							Date timetick = (Date) postInfo.get("post_date_gmt");
							mlItem.date_created = new DBTime(timetick.getTime());

							// A trashed attachment takes its modified time as its deletion time.
							if (postInfo.get("post_status").equals("trash")) {
								timetick = (Date) postInfo.get("post_modified_gmt");
								mlItem.date_deleted = new DBTime(timetick.getTime());
							}

							// The photo id is the title without its last extension, so a.b.png
							// gives a.b; a title without a dot is used whole.
							String filename = unescapeXML((String) postInfo.get("post_title"));
							int pos = filename.lastIndexOf('.');
							if (pos == -1)
								pos = filename.length();
							mlItem.photo_id = filename.substring(0, pos);
							try {
								// src is either an array whose first item is the file link, or a
								// Boolean when the server has no file. In the Boolean case the
								// item is still kept, just without a link.
								if (postInfo.get("src") instanceof Object[]) {
									Object[] src = (Object[]) postInfo.get("src");
									mlItem.link = unescapeXML((String) src[0]);
								} else if (postInfo.get("src") instanceof Boolean) {
									Log.w(LOG_TAG, "No image link for " + mlItem.toString());
								}
								Log.v(LOG_TAG, "SyncTrace: server media list add " + mlItem.toString());
								mediaList.put(mlItem.attachment_id, mlItem);
								SyncAdapter.sendStatus(m_context, "Checking " + mediaList.size() + " photos for changes");
							} catch (Throwable ex) {
								Log.w(LOG_TAG, "No image for " + mlItem.toString(), ex);
							}
							eot = false;
						}
					}
					currentPage++;
				} else {
					break;
				}
			} catch (XMLRPCException ex) {
				Log.w(LOG_TAG, ex);
				throw ex;
			} catch (Throwable ex) {
				Log.w(LOG_TAG, ex);
				break;
			}
		}
		
		// check for duplicates
		HashMap<String, MediaListItem> photoHash = new HashMap<String, MediaListItem>();
		ArrayList<Integer> dupList = new ArrayList<Integer>();
		// Walking backwards and removing only entries at or after the current index keeps the
		// lower SparseArray indexes in place. photoHash.put returns the earlier item with the same
		// photo id, if there is one.
		for (int i = mediaList.size() - 1; i > -1; i--) {
			MediaListItem mlItem = mediaList.valueAt(i);
			MediaListItem dupItem = photoHash.put(mlItem.photo_id, mlItem);
			if (dupItem == null)
				continue;
			// We have a duplicate, determine which one to keep
			int photoAttachmentId = getMediaId(mlItem.photo_id);
			if (photoAttachmentId == -1) {
				// no id found on the server
				if (fileExistsOnServer(mlItem, false)) {
					// the media list item has a link that works, keep this one.
					dupList.add(dupItem.attachment_id);
					mediaList.remove(dupItem.attachment_id);
				} else if (fileExistsOnServer(dupItem, false)) {
					// the dup has a link that works, keep that one.
					dupList.add(mlItem.attachment_id);
					mediaList.remove(mlItem.attachment_id);
				} else {
					dupList.add(dupItem.attachment_id);
					mediaList.remove(dupItem.attachment_id);
				}
			} else if (mlItem.attachment_id == photoAttachmentId) {
				// the media item has the server's id, dump the other one
				dupList.add(dupItem.attachment_id);
				mediaList.remove(dupItem.attachment_id);
			} else if (dupItem.attachment_id == photoAttachmentId) {
				// the dup item has the server's id, dump the other one
				dupList.add(mlItem.attachment_id);
				mediaList.remove(mlItem.attachment_id);
			}
		}
		// if we have items to remove...
		this.deleteMediaPermanently(dupList);

		return mediaList;
	}

	
	/**
	 * Pushes one local recipe to the server. A missing or deleted recipe only loses its sync
	 * record. With a known post_id, the post is edited, and on success its metadata, tags, sync
	 * record and photos are updated. With post_id -1, the server is first asked for posts with the
	 * same content hash: no match creates a new post and uploads its photos, while matches are
	 * reconciled as duplicates. Errors that reach the outer catch are logged and rethrown.
	 */
	public void updateRecipe(String recipeId, int post_id) throws Throwable {
		ArrayList<BlogInfo> blogInfoList = this.getBlogInfo();
		int blogId = 0;
		if (blogInfoList != null && blogInfoList.size() > 0) {
			BlogInfo blogInfoObj = blogInfoList.get(0);
			blogId = blogInfoObj.id;
		}

		Recipe recipe = ChefTapDBAdapter.getInstance(m_context).getRecipe(recipeId);
		if (recipe == null || recipe.getDateDeleted() != null) {
			// There is no recipe in this case, drop the sync record
			ChefTapDBAdapter.getInstance(m_context).removeSyncListItem(recipeId);
			return;
		}

		SyncAdapter.sendStatus(m_context, "Syncing recipes");

		// just in case...
		recipe.sanitize();
		
		HashMap<String, Object> postParams = new HashMap<String, Object>();
		postParams.put("post_type", CHEFTAP_POSTTYPE);
		postParams.put("post_status", "private");
		postParams.put("post_title", recipe.getTitle());
		// post_content carries recipe.toString(); the full recipe JSON travels separately through
		// updateRecipeMeta.
		postParams.put("post_content", recipe.toString());

		m_client.setTimeouts(m_timeout);
		try {
			if (post_id != -1) {
				try {
					// The recipe has already been saved there... Edit the
					// existing.
					Log.v(LOG_TAG, "SyncTrace: Editing post " + recipeId);
					Object[] params = { blogId, m_username, m_password,
							post_id, postParams };
					Boolean response = (Boolean) m_client.call(
							"wp.editPost", params);
					if (response != null) {
						if (response.booleanValue()) {
							this.updateRecipeMeta(post_id, recipe);
							this.updateRecipeTags(post_id, recipe);
							SyncListItem postInfo = new SyncListItem();
							postInfo.date_modified = new DBTime();
							postInfo.post_id = post_id;
							postInfo.recipe_id = recipe.getId(m_context);
							ChefTapDBAdapter.getInstance(m_context).updateSyncItem(postInfo);
							verifyRecipePhotos(recipe, 0);
						}
					}
				} catch (XMLRPCFault ex) {
					// Fault 401 deletes the recipe locally. Fault 404 resubmits it as a new post
					// through the post_id -1 path. Fault 504 is rethrown so a later sync can
					// retry. Any other fault code is dropped and the method returns.
					switch (ex.getFaultCode()) {
					case 401: {
						// Lose the recipe locally
						ChefTapDBAdapter.getInstance(m_context).deleteRecipePermanently(recipeId);
						break;
					}
					case 404: {
						// The post ID wasn't found on the server, submit as a new post
						updateRecipe(recipeId, -1);
						break;
					}
						// "Gateway Timeout"
					case 504:
						// leave it for a later sync
						throw ex;
					}
				} catch (XMLRPCException ex) {
					throw ex;
				}
				return;
			}

			// see if we already have this one on the server so we don't
			// get duplicates.
			Object[] params = { m_username, m_password,
					recipe.toHash() };
			// checkHash returns the server posts whose content hash matches this recipe's, each
			// with its post id, last modified time and deletion time in seconds.
			Object[] response = (Object[]) m_client.call(
					"cheftap.checkHash", params);
			if (response == null || response.length <= 0) {
				// The recipe has never been saved, save it now.
				Log.v(LOG_TAG, "SyncTrace: Creating new post for " + recipeId);
				Object[] newPostParams = { blogId, m_username, m_password,
						postParams };

				String ID = (String) m_client.call("wp.newPost", newPostParams);

				if (ID != null) {
					post_id = Integer.parseInt(ID);
					SyncListItem postInfo = new SyncListItem();
					postInfo.date_modified = new DBTime();
					postInfo.post_id = post_id;
					postInfo.recipe_id = recipe.getId(m_context);
					ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance(m_context);
					dbAdapter.updateSyncItem(postInfo);
					this.updateRecipeMeta(post_id, recipe);
					this.updateRecipeTags(post_id, recipe);

					ArrayList<Photo> photoList = recipe.getPhotos();
					ArrayList<MediaListItem> mediaItemList = new ArrayList<MediaListItem>();
					for (Photo photo : photoList) {
						// getMediaListItem can yield null for a photo; uploadMediaFile returns at
						// once for a null item.
						mediaItemList.add(dbAdapter.getMediaListItem(photo.getId()));
					}
					// We skip checking for existance since we just saved it.
					for (MediaListItem mli : mediaItemList) {
						this.uploadMediaFile(mli);
					}
				}
				return;
			}

			int count = response.length;
			for (int i = 0; i < count; i++) {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> postInfo = (HashMap<String, Object>) response[i];
				if (postInfo != null) {
					SyncListItem slItem = new SyncListItem();
					slItem.post_id = (Integer) postInfo.get("post_id");
					int timetick = (Integer) postInfo
							.get("last_modified");
					slItem.date_modified = new DBTime(timetick * 1000L);

					timetick = (Integer) postInfo.get("date_deleted");
					if (timetick > 0) {
						slItem.date_deleted = new DBTime(timetick
								* 1000L);
					}
					Log.v(LOG_TAG,
							"SyncTrace: Duplicate recipe found on server "
									+ slItem.toString());
					Log.v(LOG_TAG,
							"SyncTrace: updateRecipe server sync list add "
									+ slItem.toString());
					
					// A live match is fetched with getRecipe. The server post is deleted and the
					// duplicate purged locally only when getRecipe reports a replaced local
					// duplicate. A match that is already deleted on the server is purged locally.
					if (slItem.date_deleted == null) {
						// It's not deleted on the server, so delete it
						// on the server and locally
						SyncListItem acctItem = this.getRecipe(slItem.post_id, false);
						if (acctItem != null) {
							if (this.deleteRecipe(acctItem.post_id)) {
								Log.v(LOG_TAG,
										"SyncTrace: updateRecipe local delete "
												+ acctItem.toString());
								ChefTapDBAdapter.getInstance(m_context).deleteRecipePermanently(acctItem);
							}
						}
					} else {
						// It's deleted on the server, purge it locally
						Log.v(LOG_TAG,
								"SyncTrace: updateRecipe local delete "
										+ slItem.toString());
						ChefTapDBAdapter.getInstance(m_context).deleteRecipePermanently(slItem);
					}
				}
			}
		} catch (Throwable ex) {
			Log.w(LOG_TAG, ex);
			throw ex;
		}

		try {
			// Only the duplicate path reaches this five-second pause, because the edit and create
			// paths return earlier. An interruption is ignored.
			Thread.sleep(5000);
		} catch (Throwable t) {
		}
	}

	
	/**
	 * Sends the recipe's created, viewed and prepared dates as epoch seconds, or 0 when unset. It
	 * also sends the favourite flag as 1 or 0, the main photo's attachment id or -1, the full
	 * recipe JSON indented by 4, and the content hash. A null recipe sends nothing. Errors are
	 * logged and rethrown, so updateRecipe fails with them.
	 */
	@SuppressWarnings("unchecked")
	private void updateRecipeMeta(int post_id, Recipe recipe)
			throws Throwable {
		if (recipe == null) {
			return;
		}

		m_client.setTimeouts(m_timeout);
		try {
			boolean isFavorite = recipe.isFavorite();
			int dateCreated = recipe.getDateCreated() == null ? 0 : (int) ((recipe.getDateCreated().getMillis() / 1000));
			int dateViewed = recipe.getDateViewed() == null ? 0 : (int) ((recipe.getDateViewed().getMillis() / 1000));
			int datePrepared = recipe.getDatePrepared() == null ? 0 : (int) ((recipe.getDatePrepared().getMillis() / 1000));

			Photo mainPhoto = recipe.getMainPhoto();
			MediaListItem mainMedia = null;
			int mediaId = -1;
			if (mainPhoto != null) {
				mainMedia = ChefTapDBAdapter.getInstance(m_context).getMediaListItem(mainPhoto.getId());
				if (mainMedia != null) {
					mediaId = mainMedia.attachment_id;
				}
			}
			
			String customJson = recipe.toJson().toString(4);

			Object[] params = { m_username, m_password, post_id,
					dateCreated, dateViewed, datePrepared,
					isFavorite ? 1 : 0, mediaId, customJson,
					recipe.toHash() };
			m_client.call("cheftap.updateRecipeMeta", params);
		} catch (Throwable ex) {
			Log.w(LOG_TAG, ex);
			throw ex;
		}
	}

	
	/**
	 * Deletes server posts one by one. Once any delete returns false, the short-circuit in the
	 * condition skips deleteRecipe for every later id, and false is returned. A fault from
	 * deleteRecipe propagates and ends the loop. An empty list counts as success.
	 */
	public boolean deleteRecipes(ArrayList<Integer> postIds)
			throws XMLRPCException {
		if (postIds.size() == 0) {
			return true;
		}

		boolean success = true;
		for (int post_id : postIds) {
			SyncAdapter.sendStatus(m_context, "Syncing recipes");
			if (!success || !deleteRecipe(post_id)) {
				success = false;
			}
		}

		return success;
	}

	/**
	 * An id of 0 or less sends nothing but still counts as success. Faults are rethrown, and other
	 * XMLRPCExceptions return false.
	 */
	private boolean deleteRecipe(int post_id) throws XMLRPCFault {
		try {
			int blogId = 0;
			ArrayList<BlogInfo> blogInfoList = this.getBlogInfo();
			if (blogInfoList != null && blogInfoList.size() > 0) {
				BlogInfo blogInfoObj = blogInfoList.get(0);
				blogId = blogInfoObj.id;
			}

			m_client.setTimeouts(m_timeout);
			if (post_id > 0) {
				Log.v(LOG_TAG, "SyncTrace: remote deleting post ID " + post_id);
				Object[] params = { blogId, m_username, m_password,
						post_id };
				m_client.call("cheftap.deleteRecipes", params);
			}
			return true;
		} catch (XMLRPCFault ex) {
			Log.w(LOG_TAG, ex);
			throw ex;
		} catch (XMLRPCException ex) {
			Log.w(LOG_TAG, ex);
		}

		return false;
	}

	
	/**
	 * Collects what getRecipe returns for each id. That value is non-null only when a downloaded
	 * recipe replaced a local duplicate, so the list holds those replacement records, not every
	 * recipe fetched.
	 */
	public ArrayList<SyncListItem> getRecipes(ArrayList<Integer> postIds,
			boolean forceImport) throws Throwable {
		ArrayList<SyncListItem> itemList = new ArrayList<SyncListItem>();

		if (postIds.size() == 0) {
			return itemList;
		}

		for (int postId : postIds) {
			SyncListItem pi = this.getRecipe(postId, forceImport);
			if (pi != null) {
				itemList.add(pi);
			}
		}

		return itemList;
	}

	
	/**
	 * Downloads one recipe post, rebuilds the Recipe from its json custom field and stores it
	 * locally. Returns the record from replaceDuplicate when the recipe duplicates a local one and
	 * forceImport is false, and null otherwise, including when the post or its json field is
	 * missing. Faults are rethrown; other XMLRPC and JSON errors are logged.
	 */
	@SuppressWarnings("unchecked")
	public SyncListItem getRecipe(int post_id, boolean forceImport)
			throws XMLRPCFault {
		SyncListItem duplicateInfo = null;
		String customJson = null;
		try {
			int blogId = 0;
			ArrayList<BlogInfo> blogInfoList = this.getBlogInfo();
			if (blogInfoList != null && blogInfoList.size() > 0) {
				BlogInfo blogInfoObj = blogInfoList.get(0);
				blogId = blogInfoObj.id;
			}

			m_client.setTimeouts(m_timeout);
			Object[] params = { blogId, m_username, m_password,
					post_id,
					new String[] { "custom_fields", "post_id",
							"post_modified_gmt" } };

			HashMap<String, Object> fullPost = (HashMap<String, Object>) m_client
					.call("wp.getPost", params);
			if (fullPost == null) {
				return null;
			}

			ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance(m_context);

			// Custom fields are key/value maps. Only json and public_guid are read, and if a key
			// appears twice the last value wins.
			Object[] customFields = (Object[]) fullPost.get("custom_fields");
			int count = customFields.length;
			String publicGuid = null;
			for (int i = 0; i < count; i++) {
				HashMap<String, Object> CF = (HashMap<String, Object>) customFields[i];
				if (CF.get("key").equals("json")) {
					customJson = unescapeXML((String) CF.get("value"));
				} else if (CF.get("key").equals("public_guid")) {
					publicGuid = unescapeXML((String) CF.get("value"));
				}
			}
			if (customJson == null) {
				return null;
			}

			SyncListItem postInfo = new SyncListItem();
			postInfo.post_id = Integer.parseInt((String) fullPost
					.get("post_id"));
			postInfo.date_modified = new DBTime(((Date) fullPost.get("post_modified_gmt")).getTime());
			Recipe recipe = new Recipe(customJson);
			recipe.setPublicGuid(publicGuid);
			recipe.setPermalink(unescapeXML((String) fullPost.get("link")));
			postInfo.recipe_id = recipe.getId(m_context);
			// Even after replaceDuplicate, the downloaded recipe is still saved below.
			if (dbAdapter.isDuplicateRecipe(recipe) && !forceImport) {
				Log.v(LOG_TAG, "SyncTrace: duplicate " + postInfo.toString());
				duplicateInfo = dbAdapter.replaceDuplicate(recipe);
			}
			
			// Check to see if we already have this recipe under another post in the db.
			SyncListItem oldItem = dbAdapter.getSyncItem(recipe.getId(m_context));
			// With no earlier sync record, or one for this same post, the recipe and its sync
			// record are saved, and any photo missing from disk is downloaded.
			if (oldItem == null || oldItem.post_id == postInfo.post_id) {
				// It's the same post
				Log.v(LOG_TAG, "SyncTrace: saving " + postInfo.toString());
				SyncAdapter.sendStatus(m_context, "Syncing recipes");
				dbAdapter.saveRecipe(recipe);
				dbAdapter.updateSyncItem(postInfo);
				for (Photo photo : recipe.getPhotos()) {
					if (!photo.exists(m_context)) {
						photo.downloadPhoto(m_context);
					}
				}
			} else {
				// if we've downloaded the photos from the old recipe, delete the new post,
				// otherwise delete the old one and save this one
				Recipe oldRecipe = dbAdapter.getRecipe(recipe.getId(m_context));
				boolean photosFound = false;
				// When the recipe id is already synced under another post, only one post survives:
				// the old recipe's photos on disk decide which. The result of each deleteRecipe
				// call is not checked.
				for (Photo photo : oldRecipe.getPhotos()) {
					if (photo.exists(m_context)) {
						photosFound = true;
						break;
					}
				}
				if (photosFound) {						// delete the newly-imported one, keep the old one
					SyncAdapter.sendStatus(m_context, "Syncing recipes");
					deleteRecipe(postInfo.post_id);		// get rid of the item we just synced.
					dbAdapter.removeSyncListItem(postInfo.post_id);
				}
				else {									// delete the old one, keep the new one
					deleteRecipe(oldItem.post_id);
					Log.v(LOG_TAG, "SyncTrace: saving " + postInfo.toString());
					SyncAdapter.sendStatus(m_context, "Syncing recipes");
					dbAdapter.saveRecipe(recipe);
					dbAdapter.updateSyncItem(postInfo);
				}
			}
		} catch (XMLRPCFault ex) {
			Log.w(LOG_TAG, ex);
			throw ex;
		} catch (XMLRPCException ex) {
			Log.w(LOG_TAG, ex);
		} catch (JSONException ex) {
			Log.w(LOG_TAG, "Problems parsing " + customJson, ex);
		}

		return duplicateInfo;
	}


	/**
	 * Looks up a recipe the server holds for a web address. If a recipe with that id is stored
	 * locally, the local copy is returned unchanged. Otherwise its photos are downloaded, it gets
	 * a fresh local id, and it is saved, replacing any duplicate, with a sync record that has only
	 * a recipe id and modified time. Faults are rethrown; other errors are logged and the value
	 * reached so far is returned.
	 */
	public Recipe getRecipeByUrl(String url) throws XMLRPCFault {
		Recipe recipe = null;
		String customJson = null;

		try {
			m_client.setTimeouts(m_timeout);
			Object[] params = new Object[] { url };

			@SuppressWarnings("unchecked")
			HashMap<String, Object> fullPost = (HashMap<String, Object>) m_client
					.call("cheftap.getRecipeByUrl", params);
			if (fullPost == null) {
				return recipe;
			}

			ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance(m_context);

			Object[] customFields = (Object[]) fullPost.get("custom_fields");
			int count = customFields.length;
			for (int i = 0; i < count; i++) {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> CF = (HashMap<String, Object>) customFields[i];
				if (CF.get("key").equals("json")) {
					customJson = unescapeXML((String) CF.get("value"));
				} else if (CF.get("key").equals("public_guid")) {
					unescapeXML((String) CF.get("value"));
				}
			}
			if (customJson != null) {
				recipe = new Recipe(customJson);
				if (dbAdapter.getRecipe(recipe.getId(m_context)) != null) {
					// we already have it locally, just return it.
					recipe = dbAdapter.getRecipe(recipe.getId(m_context));
					return recipe;
				} else {
					// It doesn't exist locally, download its photos.
					for (Photo photo : recipe.getPhotos()) {
						if (!photo.exists(m_context)) {
							photo.downloadPhoto(m_context);
						}
					}
				}
				recipe.generateNewId(m_context);
				SyncListItem postInfo = new SyncListItem();
				postInfo.date_modified = new DBTime();
				postInfo.recipe_id = recipe.getId(m_context);
				if (dbAdapter.isDuplicateRecipe(recipe)) {
					Log.v(LOG_TAG,
							"SyncTrace: duplicate "
									+ postInfo.toString());
					dbAdapter.replaceDuplicate(recipe);
				}
				Log.v(LOG_TAG, "SyncTrace: saving " + postInfo.toString());
				SyncAdapter.sendStatus(m_context, "Syncing recipes");
				dbAdapter.saveRecipe(recipe);
				dbAdapter.updateSyncItem(postInfo);
			}
		} catch (XMLRPCFault ex) {
			Log.w(LOG_TAG, ex);
			throw ex;
		} catch (JSONException ex) {
			Log.w(LOG_TAG, "Problems parsing " + customJson, ex);
		} catch (Throwable ex) {
			Log.w(LOG_TAG, ex);
		}

		return recipe;
	}


	/**
	 * Sends cheftap.sendUploadMessage for the recipe at most once per process. The flag is set
	 * before the call, so a failed call is not retried.
	 */
	public void sendUploadMessage(String recipeId) {
		if (!m_uploadCalled) {
			m_client.setTimeouts(m_timeout);
			m_uploadCalled = true;
			
			try {
				Log.i(LOG_TAG, "Sending photo upload message for recipe " + recipeId);
				Object[] params = { m_username, m_password, recipeId };
				m_client.call("cheftap.sendUploadMessage", params);
			} catch (Throwable ex) {
				Log.e(LOG_TAG, "Unable to ask for photo upload", ex);
			}
		}
	}


	/**
	 * Checks each photo of the recipe against the server. A local file missing on the server, or
	 * one without an attachment id, is uploaded. A local file already on the server has its link
	 * checked with a HEAD request, is re-uploaded if the link is broken, and has its parent post
	 * fixed. A photo that exists only on the server is downloaded. Any pass that uploaded
	 * something runs again, up to six passes in all, and the result is true on every path.
	 */
	public boolean verifyRecipePhotos(Recipe recipe, int callCount) {
		if (callCount > 5) {
			return true;
		}
		
		boolean replaceFailure = true;

		ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance(m_context);
		MediaListItem mediaInfo = null;
		float count = 0;
		ArrayList<Photo> photoList = recipe.getPhotos();
		float total = photoList.size();
		for (Photo photo : photoList) {
			if (photo == null) {
				continue;
			}
			count++;

			//
			// See if the file exists.
			// If it doesn't and the server has it, download it.
			// If it does and the server has it, make sure the link works and the parent is right.
			// If it does and the server doesn't have it, upload it.
			//

			Log.v(LOG_TAG, "SyncTrace: checking " + photo.getPath(m_context));
			File photoFile = new File(photo.getPath(m_context));
			if (photoFile.exists()) {
				mediaInfo = dbAdapter.getMediaListItem(photo.getId());
				if (!fileExistsOnServer(photo, true)
						|| (mediaInfo.attachment_id == -1)) {
					// count counts only non-null photos while total includes nulls; the second of
					// four photos gives 50, formatted as " 50%".
					float percent = (count / total) * 100;
					SyncAdapter.sendStatus(m_context, "Uploading photos "
							+ String.format("%3.0f", percent) + "%");

					// our side is good, but server needs it. Push.
					Log.v(LOG_TAG,
							"SyncTrace: photo doesn't exist on server "
									+ photo.getPath(m_context));
					try {
						uploadMediaFile(mediaInfo);
					} catch (Throwable t) {
						Log.e(LOG_TAG, "Unable to upload photo", t);
					}
					replaceFailure = false;
				} else {
					// make sure the media link works, upload again if it doesn't
					try {
						String url = this.getMediaLink(mediaInfo.photo_id);
						if (url != null && url.trim().length() > 0) {
							// The link is switched to https, and the site and media hosts are
							// rewritten to the bucket's S3 address before the HEAD request.
							if (!getHTTPHead(url.replace("http://", "https://")
									.replace("https://recipes.example",
									"https://s3-us-west-2.amazonaws.com/media.recipes.example")
									.replace("https://media.recipes.example",
											"https://s3-us-west-2.amazonaws.com/media.recipes.example"))) {
								uploadMediaFile(mediaInfo);
							}
						}
					} catch (Throwable t) {
						Log.w(LOG_TAG, t);
					}

					// make sure it's got the correct parent
					verifyAttachmentParent(recipe.getId(m_context), mediaInfo);
				}
			} else {
				if (fileExistsOnServer(photo, true)) {
					// The server side is good, download.
					mediaInfo = dbAdapter.getMediaListItem(photo.getId());
					downloadMediaFile(mediaInfo);
				}
			}
		}

		if (replaceFailure) {
			return replaceFailure;
		} else {
			return verifyRecipePhotos(recipe, callCount + 1);
		}
	}


	/**
	 * Reads the attachment's post_parent and, if it is below 1, sets it to the server post id from
	 * the recipe's sync record. Returns true only when that repair succeeded. A null item, a
	 * missing sync record, a parent that is already set, or a failure all return false.
	 */
	private boolean verifyAttachmentParent(String recipeId,
			MediaListItem mediaInfo) {
		if (mediaInfo == null) {
			return false;
		}

		try {
			ArrayList<BlogInfo> blogInfoList = this.getBlogInfo();
			int blogId = 0;
			if (blogInfoList != null && blogInfoList.size() > 0) {
				BlogInfo blogInfoObj = blogInfoList.get(0);
				blogId = blogInfoObj.id;
			}

			m_client.setTimeouts(m_timeout);
			Object[] params = { blogId, m_username, m_password,
					mediaInfo.attachment_id,
					new String[] { "post_parent" } };
			HashMap<String, Object> fullPostInfo = (HashMap<String, Object>) m_client
					.call("wp.getPost", params);
			if (fullPostInfo != null) {
				String parentId = (String) fullPostInfo.get("post_parent");
				if (Integer.parseInt(parentId) < 1) {
					// there is no parent here...
					SyncListItem postInfo = ChefTapDBAdapter.getInstance(m_context).getSyncItem(recipeId);
					if (postInfo == null) {
						Log.e(LOG_TAG, "Orphan photo found");
						return false;
					}
					Map<String, Object> photoInfo = new HashMap<String, Object>();
					photoInfo.put("post_parent", postInfo.post_id);
					Object[] params2 = { blogId, m_username, m_password,
							mediaInfo.attachment_id, photoInfo };

					Boolean response = (Boolean) m_client.call(
							"wp.editPost", params2);
					if (response != null && response) {
						// we fixed the media info 
						Log.i(LOG_TAG, "Repaired corrupt photo metadata");
						return true;
					}
				}
			}
		} catch (XMLRPCException ex) {
			Log.e(LOG_TAG, "Unable to verify photo parent", ex);
		}

		return false;
	}

	
	/**
	 * Fetches the attachments the server reports as orphans and skips trashed ones. For each one
	 * whose photo and recipe sync record exist locally, a single call asks the server to set
	 * post_parent to the recipe's post and the title to the photo id plus .png. Entries without a
	 * local match are left alone, and every error is only logged.
	 */
	public void checkForOrphanPhotos() {
		try {
			m_client.setTimeouts(m_timeout);
			Object[] params = new Object[]{ m_username, m_password };
			Object[] images = (Object[]) m_client.call("cheftap.getMediaOrphans", params);
			if (images != null && images.length > 0) {
				SparseArray<MediaListItem> mediaList = new SparseArray<MediaListItem>();
				for (Object img : images) {
					Object[] imgObj = (Object[]) img;
					@SuppressWarnings("unchecked")
					HashMap<String, Object> postInfo = (HashMap<String, Object>) imgObj[0];
					if (postInfo != null && !postInfo.get("post_status").equals("trash")) {
						MediaListItem mlItem = new MediaListItem();
						mlItem.attachment_id = Integer.parseInt((String) postInfo.get("post_id"));
						mlItem.parent = Integer.parseInt((String) postInfo.get("post_parent"));
						
						MediaListItem acctItem = mediaList.get(mlItem.attachment_id);
						if (acctItem != null) {
							Log.v(LOG_TAG, "SyncTrace: duplicate server media list" + mlItem.toString());								
						}

						Date timetick = (Date) postInfo.get("post_date_gmt");
						mlItem.date_created = new DBTime(timetick.getTime());

						if (postInfo.get("post_status").equals("trash")) {
							timetick = (Date) postInfo.get("post_modified_gmt");
							mlItem.date_deleted = new DBTime(timetick.getTime());
						}

						String filename = unescapeXML((String) postInfo.get("post_title"));
						int pos = filename.lastIndexOf('.');
						if (pos == -1)
							pos = filename.length();
						mlItem.photo_id = filename.substring(0, pos);
						try {
							if (postInfo.get("src") instanceof Object[]) {
								Object[] src = (Object[]) postInfo.get("src");
								mlItem.link = unescapeXML((String) src[0]);
							} else if (postInfo.get("src") instanceof Boolean) {
								Log.w(LOG_TAG, "No image link for " + mlItem.toString());
							}
							Log.v(LOG_TAG, "SyncTrace: server media list add " + mlItem.toString());
							mediaList.put(mlItem.attachment_id, mlItem);
							SyncAdapter.sendStatus(m_context, "Checking " + mediaList.size() + " photos for changes");
						} catch (Throwable ex) {
							Log.w(LOG_TAG, "No image for " + mlItem.toString(), ex);
						}
					}
				}
				
				Map<String, Map<String, String>> parentRequest = new HashMap<String, Map<String, String>>();
				ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance(m_context);
				int size = mediaList.size();
				Photo photo; SyncListItem pi; Map<String, String> updateParams;
				for (int i = 0; i < size; i++) {
					MediaListItem mi = mediaList.valueAt(i);
					photo = dbAdapter.getPhoto(mi.photo_id);
					if (photo != null) {
						pi = dbAdapter.getSyncItem(photo.getRecipeId());
						if (pi != null) {
							updateParams = new HashMap<String, String>();
							updateParams.put("post_parent", String.valueOf(pi.post_id));
							// A title of photo_id.png gives back the same photo id when
							// getMediaList strips the extension.
							updateParams.put("post_title", mi.photo_id + ".png");
							parentRequest.put(String.valueOf(mi.attachment_id), updateParams);
						}
					}
				}
				if (parentRequest.size() > 0) {
					params = new Object[]{ m_username, m_password, parentRequest };
					m_client.call("cheftap.setOrphanMediaParents", params);
				}
			}
		} catch (Throwable t) { Log.e(LOG_TAG, "Unable to check for orphan photos" , t); }
	}

	
	/**
	 * Sends cheftap.deleteMedia for each attachment id. A 404 fault is ignored, and other faults
	 * are rethrown and stop the loop. Other XMLRPCExceptions make the result false but the loop
	 * goes on. Local media list records are not touched here.
	 */
	public boolean deleteMedia(ArrayList<Integer> postIds)
			throws XMLRPCException {
		if (postIds.size() == 0) {
			return true;
		}

		int blogId = 0;
		ArrayList<BlogInfo> blogInfoList = this.getBlogInfo();
		if (blogInfoList != null && blogInfoList.size() > 0) {
			BlogInfo blogInfoObj = blogInfoList.get(0);
			blogId = blogInfoObj.id;
		}

		boolean success = true;
		float photoCount = 1;
		float totalPhotos = postIds.size();
		m_client.setTimeouts(m_timeout);
		for (Integer post_id : postIds) {
			try {
				// Progress is reported only while photoCount differs from the total. With 4 ids
				// the statuses read 25%, 50% and 75%, and the last id reports nothing; a single id
				// reports nothing at all.
				if (photoCount != totalPhotos) {
						float percent = (photoCount++ / totalPhotos) * 100;
						SyncAdapter.sendStatus(m_context,
						"Processing photos on the server..."
						+ String.format("%3.0f", percent) + "%");					
				}

				Log.v(LOG_TAG, "SyncTrace: remote deleteing media ID " + post_id);
				Object[] params = { blogId, m_username, m_password,
						post_id };
				m_client.call("cheftap.deleteMedia", params);
			} catch (XMLRPCFault ex) {
				Log.w(LOG_TAG, ex);
				if (ex.getFaultCode() != 404) {
					throw ex;
				}
			} catch (XMLRPCException ex) {
				Log.w(LOG_TAG, ex);
				success = false;
			}
		}

		return success;
	}


	/**
	 * Works like deleteMedia but calls cheftap.deleteMediaPermanently. The local media list record
	 * is removed only after the call succeeds, so after a 404 fault the local record stays.
	 */
	public boolean deleteMediaPermanently(ArrayList<Integer> postIds)
			throws XMLRPCException {
		if (postIds.size() == 0) {
			return true;
		}

		int blogId = 0;
		ArrayList<BlogInfo> blogInfoList = this.getBlogInfo();
		if (blogInfoList != null && blogInfoList.size() > 0) {
			BlogInfo blogInfoObj = blogInfoList.get(0);
			blogId = blogInfoObj.id;
		}

		boolean success = true;
		float photoCount = 1;
		float totalPhotos = postIds.size();
		m_client.setTimeouts(m_timeout);
		for (Integer post_id : postIds) {
			try {
				if (photoCount != totalPhotos) {
					float percent = (photoCount++ / totalPhotos) * 100;
					SyncAdapter.sendStatus(m_context,
							"Processing photos on the server..."
									+ String.format("%3.0f", percent) + "%");
				}

				Log.v(LOG_TAG, "SyncTrace: remote permanently deleting media ID " + post_id);
				Object[] params = { blogId, m_username, m_password,
						post_id };
				m_client.call("cheftap.deleteMediaPermanently", params);
				
				ChefTapDBAdapter.getInstance(m_context).removeMediaListItem(post_id);
			} catch (XMLRPCFault ex) {
				Log.w(LOG_TAG, ex);
				if (ex.getFaultCode() != 404) {
					throw ex;
				}
			} catch (XMLRPCException ex) {
				Log.w(LOG_TAG, ex);
				success = false;
			}
		}

		return success;
	}


	/**
	 * Uploads a photo and its thumbnail to the S3 bucket and registers the media entry on the
	 * server. Returns true when there is nothing to do or the work finished, and false when an
	 * upload step failed. A missing file, or a recipe that is missing or deleted, leads to no
	 * upload. A file under 1024 bytes that does not decode, or an image under 150 pixels on either
	 * side, is deleted locally instead.
	 */
	public boolean uploadMediaFile(MediaListItem mediaInfo) throws XMLRPCFault {
		if (mediaInfo == null) {
			return true;
		}

		ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance(m_context);
		Photo photo = dbAdapter.getPhoto(mediaInfo.photo_id);
		if (photo == null) {
			return true;
		}
		File photoFile = new File(photo.getPath(m_context));

		// The decode test runs only for files under 1024 bytes; larger files skip it.
		if (
				!photoFile.exists() || 
				photoFile.length() < (1024)
		) {
			if (!photoFile.exists()) { 
				Log.v(LOG_TAG, "SyncTrace: photo doesn't exist ");
				return true;
			}

			String path = photoFile.getPath();
			Bitmap photoImage = BitmapFactory.decodeFile(path);
			if (photoImage == null) {
				// We have an invalid photo. dump it.
				dbAdapter.deletePhoto(photo, true);
				return true;
			}			
		}
		Rect dim = photo.getMainSize(m_context);
		if (dim != null) {
			if (dim.width() < 150 || dim.height() < 150) {
				dbAdapter.deletePhoto(photo, true);
				return true;
			}
		}

		// Save to the server
		Recipe recipeInfo = dbAdapter.getRecipeNoItems(photo.getRecipeId(), false);
		if (recipeInfo != null && recipeInfo.getDateDeleted() == null) {
			// When the file is already reachable, only the attachment id is filled in. The id is
			// asked of the server, the item is refreshed, and a media entry is created if the
			// server still has none.
			if (fileExistsOnServer(mediaInfo, true)) {
				// The photo may still be orphaned. Fix it.
				if (mediaInfo.attachment_id < 0) {
					try {
						mediaInfo.attachment_id = this.getMediaId(mediaInfo.photo_id);
						mediaInfo = this.refreshMediaListItem(mediaInfo);
						if (mediaInfo.attachment_id < 0) {
							// the server says we don't have one, go ahead and make it...
							SyncListItem postInfo = dbAdapter.getSyncItem(photo
									.getRecipeId());
							this.uploadMediaInfo(photo, postInfo, mediaInfo);
						}
						dbAdapter.updateMediaListItem(mediaInfo);
					} catch (Throwable ex) {
						Log.w(LOG_TAG, ex);
					}
				}
				return true;
			}

			// The credentials provider, S3 client and transfer utility are each created on first
			// use and kept for this instance.
			if (m_credentialsProvider == null) {
			   // Initialize the Amazon Cognito credentials provider
				ChefTapIdentityProvider idProvider = new ChefTapIdentityProvider(m_context.getApplicationContext(), this); 
			    m_credentialsProvider = new CognitoCachingCredentialsProvider(
				        m_context.getApplicationContext(),
				        idProvider,
				        "arn:aws:iam::<AWS_ACCOUNT_ID>:role/Cognito_ChefTapSyncAuth_UnauthRole",
				        "arn:aws:iam::<AWS_ACCOUNT_ID>:role/Cognito_ChefTapSyncAuth_DefaultRole"
			    );
			}

			if (m_s3Client == null) {
				m_s3Client = new AmazonS3Client(m_credentialsProvider);
				m_s3Client.setRegion(Region.getRegion("us-west-2"));
			}

			if (m_transferUtility == null) {					
				m_transferUtility = TransferUtility.builder()
				    .s3Client(m_s3Client)
				    .context(m_context.getApplicationContext())
				    .defaultBucket("media.recipes.example")
				    .build();
			}
			
			try {
				Log.v(LOG_TAG, "SyncTrace: uploading media to S3" + mediaInfo.toString());
				ObjectMetadata metadata = new ObjectMetadata();
				metadata.setContentType("image/png");
				
				String destPath = String.format("wp-content/uploads/%s/%s", m_userInfo.username, photo.getFilename());
				TransferObserver observer = m_transferUtility.upload(
				    destPath,
				    new File(photo.getPath(m_context)),
				    metadata,
				    CannedAccessControlList.PublicRead
				);
				
				// Only wait 10 seconds for the transfer.
				long startTime = System.currentTimeMillis();
				long cancelTime = startTime + 10000;
				TransferState ts = TransferState.WAITING;
				// Polls every 200 ms. Once the deadline passes, the loop ends whatever the state
				// is, and the code moves on.
				do {
					Thread.sleep(200);

					// do a quick check
					if (System.currentTimeMillis() - cancelTime > 0) {
						break;
					}
					// Get the transfer state
					observer.refresh();
					ts = observer.getState();
				} while (ts != TransferState.CANCELED && ts != TransferState.COMPLETED && ts != TransferState.FAILED);
				
				// Regenerates the thumbnail file that the second upload reads.
				photo.reprocessThumbnail(m_context, false);
				// The thumbnail also needs to be uploaded
				metadata = new ObjectMetadata();
				metadata.setContentType("image/png");
				destPath = String.format("wp-content/uploads/%s/%s", m_userInfo.username, photo.getFilename());
				destPath = destPath.replace(".png", "-150x150.png");
				observer = m_transferUtility.upload(
				    destPath,
				    new File(photo.getThumbPath(m_context)),
				    metadata,
				    CannedAccessControlList.PublicRead
				);
				ts = TransferState.WAITING;
				startTime = System.currentTimeMillis();
				cancelTime = startTime + 10000;
				do {
					Thread.sleep(200);

					// do a quick check
					if (System.currentTimeMillis() - cancelTime > 0) {
						break;
					}
					// Get the transfer state
					observer.refresh();
					ts = observer.getState();
				} while (ts != TransferState.CANCELED && ts != TransferState.COMPLETED && ts != TransferState.FAILED);
				
				m_client.setTimeouts(m_timeout);

				// The media entry needs the recipe's server post. Without a sync record, the files
				// stay in the bucket with no entry and true is returned.
				SyncListItem postInfo = dbAdapter.getSyncItem(photo.getRecipeId());
				if (postInfo == null) { 
					// The recipe wasn't saved on the server, so a media entry can't be created
					Log.v(LOG_TAG, "SyncTrace: Photo doesn't have a recipe!! ");
					return true;
				}

				this.uploadMediaInfo(photo, postInfo, mediaInfo);
				return true;
			} catch (com.amazonaws.AmazonClientException ex) {
				Log.e(LOG_TAG, "Problems uploading photos", ex);
				if (ex.isRetryable()) {
					return false;
				} else {
					return false;
				}
			} catch (InterruptedException ex) {
				return false;
			} catch (Throwable ex) {
				Log.w(LOG_TAG, ex);
				return false;
			}
		}

		return true;
	}


	/**
	 * Registers the uploaded file with the recipe's server post: its file name, pixel size, and
	 * whether it is the recipe's main photo. Any error, including a photo whose size cannot be
	 * read, is logged and returns false.
	 */
	@SuppressWarnings("unchecked")
	private boolean uploadMediaInfo(Photo photo, SyncListItem postInfo, MediaListItem mediaInfo) {
		try {
			Rect dim = photo.getMainSize(m_context);
			Map<String, Object> previewInfo = new HashMap<String, Object>();
			previewInfo.put("name", photo.getFilename());
			previewInfo.put("width", dim.width());
			previewInfo.put("height", dim.height());
			Object[] addParams = { 1, m_username,
					m_password, postInfo.post_id,
					photo.isMain(), previewInfo };
			Log.v(LOG_TAG, "SyncTrace: uploading media info" + mediaInfo.toString());
			m_client.call("cheftap.addMediaInfo", addParams);

			// ALL GOOD
			return true;
		} catch (Throwable ex) {
			Log.w(LOG_TAG, ex);
		}
		return false;
	}
	

	/**
	 * Asks the server for the current state of one attachment, identified by its id and by
	 * photo_id.png. It copies the modified time, parent, photo id and link into mediaInfo. When
	 * the server has no file for it, the attachment is permanently deleted on the server, and the
	 * branches differ only in their log message. Before that, the parent recipe is downloaded with
	 * forceImport when the photo is not known locally. A reply that is not a map leaves mediaInfo
	 * unchanged.
	 */
	@SuppressWarnings("unchecked")
	public MediaListItem refreshMediaListItem(MediaListItem mediaInfo)
			throws XMLRPCException {
		ArrayList<BlogInfo> blogInfoList = this.getBlogInfo();
		int blogId = 0;
		if (blogInfoList != null && blogInfoList.size() > 0) {
			BlogInfo blogInfoObj = blogInfoList.get(0);
			blogId = blogInfoObj.id;
		}

		m_client.setTimeouts(m_timeout);
		try {
			Object[] params = { blogId, m_username, m_password, mediaInfo.attachment_id,
							new String[] {"post_modified_gmt", "src",
					"post_title", "post_parent"}, mediaInfo.photo_id + ".png" };
			Object resp = m_client.call("cheftap.refreshMediaItem", params);
			if (resp instanceof HashMap<?,?>) {
				HashMap<String, Object> response = (HashMap<String, Object>)resp;
				Date timetick = (Date) response.get("post_modified_gmt");
				// The modified time is stored in date_created.
				mediaInfo.date_created = new DBTime(timetick.getTime());
				mediaInfo.parent = Integer.parseInt((String) response.get("post_parent"));
				String filename = unescapeXML((String) response.get("post_title"));
				int pos = filename.lastIndexOf('.');
				if (pos == -1)
					pos = filename.length();
				mediaInfo.photo_id = filename.substring(0, pos);
				if (response.get("src") instanceof Object[]) {
					Object[] src = (Object[]) response.get("src");
					mediaInfo.link = unescapeXML((String) src[0]);
					
					// force the link through the S3 interface
					mediaInfo.link = mediaInfo.link.replace("http://", "https://");
					mediaInfo.link = mediaInfo.link.replace("https://recipes.example",
							"https://s3-us-west-2.amazonaws.com/media.recipes.example"
					);
					mediaInfo.link = mediaInfo.link.replace("https://media.recipes.example",
							"https://s3-us-west-2.amazonaws.com/media.recipes.example"
					);
		
				} else if (response.get("src") instanceof Boolean) {
					Log.w(LOG_TAG, "No image link for " + mediaInfo.toString());
					// Let's see if we have this photo in our db
					ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance(m_context);
					Photo photo = dbAdapter.getPhoto(mediaInfo.photo_id);
					if (photo == null) {
						try {
							// it's not in the database, let's download the recipe
							getRecipe(mediaInfo.parent, true);
							// now the photo *SHOULD* be in the database...
							photo = dbAdapter.getPhoto(mediaInfo.photo_id);
						} catch (Throwable t) {
							Log.w(LOG_TAG, t);
						}
					}
					if (photo != null) {
						Recipe recipeInfo = dbAdapter.getRecipeNoItems(photo.getRecipeId(), false);
						if (recipeInfo != null) {
							Log.w(LOG_TAG, "Missing image link belongs to " + recipeInfo.getTitle());
							ArrayList<Integer> postIds = new ArrayList<Integer>();
							postIds.add(mediaInfo.attachment_id);
							this.deleteMediaPermanently(postIds);
						} else {
							Log.w(LOG_TAG, "Photo does not have a recipe associated with it!");
							ArrayList<Integer> postIds = new ArrayList<Integer>();
							postIds.add(mediaInfo.attachment_id);
							this.deleteMediaPermanently(postIds);
						}
					} else {
						Log.w(LOG_TAG, "Image link does not have a photo associated with it!");
						ArrayList<Integer> postIds = new ArrayList<Integer>();
						postIds.add(mediaInfo.attachment_id);
						this.deleteMediaPermanently(postIds);
					}
				}
				Log.v(LOG_TAG, "SyncTrace: server media list refresh " + mediaInfo.toString());
			}
		} catch (XMLRPCException ex) {
			Log.w(LOG_TAG, ex);
			throw ex;
		} catch (Throwable ex) {
			Log.w(LOG_TAG, ex);
		}

		return mediaInfo;
	}

	
	/**
	 * Returns the server's link for the photo, switched to https, with the site and media hosts
	 * rewritten to the bucket's S3 address. Returns an empty string when the reply is empty or a
	 * non-XMLRPC error occurs.
	 */
	public String getMediaLink(String photoId) throws XMLRPCException {
		String mediaLink = "";
		m_client.setTimeouts(m_timeout);
		Object[] params = { m_username, m_password, photoId };

		try {
			String response = (String) m_client.call("cheftap.getMediaLink", params);
			if (response != null) {
				mediaLink = response.replace("http://", "https://"); 
				mediaLink = mediaLink.replace("https://recipes.example",
						"https://s3-us-west-2.amazonaws.com/media.recipes.example");
				mediaLink = mediaLink.replace("https://media.recipes.example",
						"https://s3-us-west-2.amazonaws.com/media.recipes.example");
			}
		} catch (XMLRPCException ex) {
			Log.w(LOG_TAG, ex);
			throw ex;
		} catch (Throwable ex) {
			Log.w(LOG_TAG, ex);
		}
		
		Log.v(LOG_TAG, "SyncTrace: Media link = " + mediaLink);
		return mediaLink;
	}


	/**
	 * Returns -1 when the reply is empty or a non-XMLRPC error occurs; XMLRPCException is
	 * rethrown.
	 */
	public int getMediaId(String photoId) throws XMLRPCException {
		m_client.setTimeouts(m_timeout);
		Object[] params = { m_username, m_password, photoId };
		int mediaId = -1;

		try {
			Integer response = (Integer) m_client.call("cheftap.getMediaId",
					params);
			if (response != null) {
				mediaId = response.intValue();
			}
		} catch (XMLRPCException ex) {
			Log.w(LOG_TAG, ex);
			throw ex;
		} catch (Throwable ex) {
			Log.w(LOG_TAG, ex);
		}

		Log.v(LOG_TAG, "SyncTrace: Media id = " + mediaId);
		return mediaId;
	}


	/**
	 * Downloads one photo and stores it, returning the HTTP status, or -1 when nothing was
	 * requested or the request failed. A missing link is first refreshed from the server. If it is
	 * still missing, an unknown photo triggers an upload request for its recipe, a photo with a
	 * local file is uploaded instead, and -1 is returned in both cases. A 200 reply is processed
	 * into the local photo or attached to its recipe, and 403 or 404 start the failure handling
	 * below.
	 */
	public int downloadMediaFile(MediaListItem mediaInfo) {
		if (mediaInfo == null) {
			return -1;
		}

		ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance(m_context);
		// make sure we have a link
		if (TextUtils.isEmpty(mediaInfo.link)) { 
			// A refresh is possible only with an attachment id or a photo id.
			if (mediaInfo.attachment_id != -1 || mediaInfo.photo_id != null) {
				try {
					mediaInfo = this.refreshMediaListItem(mediaInfo);
				} catch (Throwable ex) {
					Log.e(LOG_TAG, "Unable to refresh media item: " + mediaInfo.toString(), ex);
					return -1;
				}
				Photo photo = dbAdapter.getPhoto(mediaInfo.photo_id);
				if (TextUtils.isEmpty(mediaInfo.link)) {
					if (photo == null) {
						SyncListItem postInfo = dbAdapter.getSyncItem(mediaInfo.parent);
						if (postInfo != null) {
							// We need to ask the website to send the photo data
							String recipeId = postInfo.recipe_id;
							if (recipeId != null) {
								this.sendUploadMessage(recipeId);
							}
						}
						
						// punt on this photo
						return -1;
					} 
					if (photo.exists(m_context)) {
						try {
							// We have the photo locally but no link, fix that by uploading
							this.uploadMediaFile(mediaInfo);
						} catch (Throwable t) {
							Log.w(LOG_TAG, t);
						}
						return -1;
					}
				}
			}
			
			// As a last resort, the link is built from the bucket path, the current username and
			// the photo id.
			if (mediaInfo.link == null || mediaInfo.link.trim().length() == 0) {
				mediaInfo.link = String.format(
						"https://s3-us-west-2.amazonaws.com/media.recipes.example/wp-content/uploads/%s/%s.png",
						ChefTapDBAdapter.getCurrentUsername(m_context),
						mediaInfo.photo_id
				);
			}
		}
		// A new client is built for each call, with a fixed browser user agent and a 15 second
		// read timeout.
		OkHttpClient client = new OkHttpClient.Builder()
				.addNetworkInterceptor(new UserAgentInterceptor("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.124 Safari/537.36"))
				.readTimeout(15 * 1000, TimeUnit.MILLISECONDS)
				.build();
		
		Request request = new Request.Builder().url(mediaInfo.link.replace("http://", "https://"))
				.get()
				.build();
		
		try {
			Response response = client.newCall(request).execute();
			int responseCode = response.code();
			if (responseCode == 200) {
				InputStream instream = null;
				ResponseBody entity = response.body();
				File tempImage = null;
				if (entity != null) {
					try {
						instream = Objects.requireNonNull(response.body()).byteStream();
						// now, on to the processing...
						if (instream != null) {
							tempImage = File.createTempFile("cheftap", null);
							try (FileOutputStream outStream = new FileOutputStream(
									tempImage)) {
								outStream.write(response.body().bytes());
							}
							// A photo known locally is replaced from the temp file; an unknown
							// photo is linked to its recipe in the else branch.
							Photo photo = dbAdapter.getPhoto(mediaInfo.photo_id);
							if (photo != null) {
								if (photo.processNewPhoto(m_context,
										tempImage.getAbsolutePath())
								) {
									// On success, any other attachment id recorded for this photo
									// is deleted on the server and locally, so one entry remains
									// per photo.
									MediaListItem mli = dbAdapter.getMediaListItem(mediaInfo.photo_id);
									if (mli != null) {
										// remove the old media entry
										if (
												mli.attachment_id != -1 && 
												mli.attachment_id != mediaInfo.attachment_id
										) {
											ArrayList<Integer> postIds = new ArrayList<Integer>();
											postIds.add(mli.attachment_id);
											try {
												this.deleteMedia(postIds);
												dbAdapter.removeMediaListItem(mli.attachment_id);
											} catch (XMLRPCException ex) {
												Log.w(LOG_TAG, ex);
											}
										}
									}
									mediaInfo.confirmed = true;
									dbAdapter.updateMediaListItem(mediaInfo);
								} else {
									Log.i(LOG_TAG, "Photo could not be processed for: " + mediaInfo);
									// An empty download is left on the server, while a non-empty
									// one that cannot be processed is deleted there. The caller
									// sees 404 in both cases.
									if (tempImage.length() > 0) {
										// delete it from the server, we can't display it.
										ArrayList<Integer> postIds = new ArrayList<Integer>();
										postIds.add(mediaInfo.attachment_id);
										this.deleteMediaPermanently(postIds);
									}
									responseCode = 404;
								}
								// Refreshes the recipe's list entry whether or not processing
								// worked.
								MainActivity.updateRecipe(ChefTapDBAdapter.getInstance(m_context)
										.getRecipeNoItems(photo.getRecipeId(), true), m_context);
							} else {
								// An unknown photo needs its parent post, so the parent recipe is
								// downloaded. If that still gives no photo, a Photo pointing at
								// the link is added to the parent recipe, as main when the recipe
								// has none. If the media is deleted or the parent has no sync
								// record, the server media is deleted permanently instead. Faults
								// 403 and 404 while downloading the recipe are only logged.
								if (mediaInfo.parent == -1) {
									// no parent information found, retrieve it
									mediaInfo = this.refreshMediaListItem(mediaInfo);
								}
								if (mediaInfo.parent != -1) {
									// we need to get the recipe for this photo
									try {
										this.getRecipe(mediaInfo.parent, false);
									} catch (XMLRPCFault fault) {
										if (fault.getFaultCode() == 404 || fault.getFaultCode() == 403) {
											Log.w(LOG_TAG, "Unable to download recipe for " + mediaInfo, fault);
										} else {
											throw fault;
										}
									}
									// let's see if it worked...
									photo = dbAdapter.getPhoto(mediaInfo.photo_id);
									if (photo == null) {
										// only link the photo if it's not deleted
										if (mediaInfo.date_deleted == null) {
											SyncListItem postInfo = dbAdapter.getSyncItem(mediaInfo.parent);
											if (postInfo != null) {
												String recipeId = postInfo.recipe_id;
												Recipe recipeInfo = dbAdapter.getRecipeNoItems(recipeId, false);
												if (recipeInfo != null) {
													// we need to link this photo...
													boolean isMain = recipeInfo.getMainPhoto() == null ? true : false;
													Photo newPhoto = new Photo(mediaInfo.photo_id, recipeInfo.getId(m_context), isMain, mediaInfo.link);
													recipeInfo.addPhoto(newPhoto);
													dbAdapter.saveRecipeNoItems(recipeInfo);
													mediaInfo.confirmed = true;
													dbAdapter.updateMediaListItem(mediaInfo);
												} 
											} else {
												ArrayList<Integer> postIds = new ArrayList<Integer>();
												postIds.add(mediaInfo.attachment_id);
												this.deleteMediaPermanently(postIds);
											}
										} else {
											ArrayList<Integer> postIds = new ArrayList<Integer>();
											postIds.add(mediaInfo.attachment_id);
											this.deleteMediaPermanently(postIds);
										}
									}
								}
							}

							// The temp file is deleted here and again in finally, which covers the
							// error paths.
							boolean deleted = tempImage.delete();
							if (!deleted) {
								Log.w(LOG_TAG, "Unable to delete temp photo file.");
							}
						}
					} catch (Throwable ex) {
						Log.w(LOG_TAG, ex);
					} finally {
						if (tempImage != null && tempImage.exists()) {
							tempImage.delete();
						}
						if (instream != null) {
							instream.close();
						}
						entity.close();
					}
				} else {
					Log.e(LOG_TAG, "Media request entity was null!");
				}
				return responseCode;
			} else {
				response.close();
				Log.v(LOG_TAG, "SyncTrace: download media fail " + mediaInfo.toString());
				// Possibly the file isn't on the server yet, there's nothing we can do.
				// But if we get to the point where we can't retrieve it, we can drop that record.
				Log.w(LOG_TAG, "Error " + responseCode + " while retrieving bitmap from "
						+ mediaInfo.link);
				// A first 403 or 404 records a failure time. Once the recorded failure is a month
				// or more old, the attachment is deleted on the server and the photo locally.
				// After that, a remaining photo triggers an upload request for its recipe, and a
				// missing one has its server media deleted permanently.
				if (responseCode == 403 || responseCode == 404) {
					DBTime lastFail = dbAdapter.lastFailMediaListItem(mediaInfo.photo_id);
					if (lastFail != null) {
						DBTime nowTime = new DBTime();
						double months = lastFail.getSpanMonths(nowTime);
						if (months >= 1) {
							ArrayList<Integer> postIds = new ArrayList<Integer>();
							postIds.add(mediaInfo.attachment_id);

							// It's not on the server...
							this.deleteMedia(postIds);
							dbAdapter.deletePhoto(mediaInfo.photo_id, true);
						}
					} else {
						dbAdapter.failMediaListItem(mediaInfo.photo_id);
					}
					
					// reconcile the recipe now that we've had a failure.
					this.reconcileRecipePhotos(m_context, null, mediaInfo.photo_id);
					Photo photo = dbAdapter.getPhoto(mediaInfo.photo_id);
					if (photo != null)
					{
						String recipeId = photo.getRecipeId();
						if (recipeId != null) {
							this.sendUploadMessage(recipeId);
						}
					}
					else {
						try {
							ArrayList<Integer> postIds = new ArrayList<Integer>();
							postIds.add(mediaInfo.attachment_id);
							this.deleteMediaPermanently(postIds);
						} catch (Throwable t) {
							Log.w(LOG_TAG, t);
						}
					}
				}
				response.body();
				return responseCode;
			}
		} catch (Exception ex) {
			Log.w(LOG_TAG, "Error while retrieving bitmap from "
					+ mediaInfo.link, ex);
		}

		return -1;
	}


	/**
	 * Sends the ids of the recipe's tags for the post; errors are logged and rethrown.
	 */
	private void updateRecipeTags(int post_id, Recipe recipe) throws Throwable {
		if (recipe == null) {
			return;
		}

		ArrayList<String> tagIdList = new ArrayList<String>();
		ArrayList<Tag> tagList = recipe.getTags();
		for (Tag t : tagList) {
			tagIdList.add(t.getId());
		}

		m_client.setTimeouts(m_timeout);
		try {
			Object[] params = { m_username, m_password, post_id,
					tagIdList };
			m_client.call("cheftap.tagRecipe", params);
		} catch (Throwable ex) {
			Log.w(LOG_TAG, ex);
			throw ex;
		}
	}


	/**
	 * Merges local and server tags in a fixed order. Local tags are repaired, server-side
	 * deletions are applied locally, and tags that match by text (ignoring case) or by id are
	 * merged. Then server-only tags are added locally, local deletions are queued and purged, and
	 * every queued tag is sent to the server. XMLRPCException is rethrown; other errors are logged
	 * and end the sync wherever they occurred.
	 */
	public void syncTags() throws XMLRPCException {
		try {
			SyncAdapter.sendStatus(m_context, "Syncing tags...");
			
			SharedPreferences sharedPrefs = Preferences.getDefaultSharedPreferences(m_context, true);
			DBTime lastTagSync = new DBTime(sharedPrefs.getLong(Preferences.LAST_SYNC, 0));
			
			ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance(m_context);
			dbAdapter.repairTags();
			// get the tags on the server
			ArrayList<Tag> serverTags = this.getServerTags();
			ArrayList<Tag> serverUpdates = new ArrayList<Tag>();				// tags we update on the server
			
			// handle the deleted tags from the server
			for (int i = serverTags.size() - 1; i > -1; i--) {
				Tag serverTag = serverTags.get(i);
				if (serverTag.getDateDeleted() != null) {
					Log.i(LOG_TAG, "Deleting tag " + serverTag.getTagText()
					 		+ ":" + serverTag.getId());
					dbAdapter.permantlyDeleteTag(serverTag);
					serverTags.remove(serverTag);
					SyncAdapter.sendStatus(m_context, "Syncing tags...");
				}
			}
			
			// handle the local tags
			ArrayList<Tag> localTags = dbAdapter.getTags();
			for (int i = localTags.size() - 1; i > -1; i--) {
				Tag localTag = localTags.get(i);
				for (Tag serverTag : serverTags) {
					// A match with the same text and the same id needs no edit; it is only dropped
					// from localTags so it is not sent. Otherwise the newer modification time
					// wins. For example, local Soup with id A edited after server soup with id B:
					// the server tag takes the text Soup, the local row becomes id B, and Soup/B
					// is queued for upload. A newer server tag simply overwrites the local one.
					if (localTag.getTagText().toLowerCase().equals(serverTag.getTagText().toLowerCase()) ||
							localTag.getId().equals(serverTag.getId())) {
						// mux some data and dump one
						if (
								!localTag.getTagText().toLowerCase().equals(serverTag.getTagText().toLowerCase()) ||
								!localTag.getId().equals(serverTag.getId())
						) {
							if (localTag.getDateModified().after(serverTag.getDateModified())) {
								// The local DB is the more recent change, take it.
								if (!localTag.getId().equals(serverTag.getId())) {
									Log.i(LOG_TAG, "Merging tags " + serverTag.getTagText()
									 		+ ":" + serverTag.getId() + " and " + localTag.getTagText()
									 		+ ":" + localTag.getId());
									serverTag.setTagText(localTag.getTagText());
									dbAdapter.editTag(localTag, serverTag);
									localTag.setId(serverTag.getId());
								}
								serverUpdates.add(localTag);
							} else {
								// The server is the more recent change, take it
								Log.i(LOG_TAG, "Edit tag " + serverTag.getTagText()
								 		+ ":" + serverTag.getId() + " and " + localTag.getTagText()
								 		+ ":" + localTag.getId());
								dbAdapter.editTag(localTag, serverTag);
							}
							SyncAdapter.sendStatus(m_context, "Syncing tags...");
						}
						localTags.remove(localTag);
					}
				}
			}
			// Local tags with no server match are new and are sent to the server as well.
			serverUpdates.addAll(localTags);
		
			// insert the server-only ones, comparing against both current and deleted local tags
			localTags = dbAdapter.getTags();
			localTags.addAll(dbAdapter.getDeletedTags());
			
			// Clean up the current list of tags
			for (int i = serverTags.size() - 1; i > -1; i--) {
				Tag serverTag = serverTags.get(i);
				for (Tag localTag : localTags) {
					// we don't care if the text doesn't match, since
					// we are updating the server later anyways.
					if (localTag.getId().equals(serverTag.getId())){
						serverTags.remove(i);
						break;
					}
				}
				
			}
			// add the remaining tags
			for (Tag serverTag : serverTags) {
				dbAdapter.addTag(serverTag);
				SyncAdapter.sendStatus(m_context, "Syncing tags...");
			}
			
			// handle the deleted local tags
			ArrayList<Tag> deletedTags = dbAdapter.getDeletedTags();
			for (Tag deletedTag : deletedTags) {
				serverUpdates.add(deletedTag);
				Log.i(LOG_TAG, "Deleting local tag " + deletedTag.getTagText()
				 		+ ":" + deletedTag.getId());
				dbAdapter.permantlyDeleteTag(deletedTag);
				SyncAdapter.sendStatus(m_context, "Syncing tags...");
			}

			// update the server with the *other* local tags
			this.updateServerTags(serverUpdates);
		} catch (XMLRPCException ex) {
			Log.e(LOG_TAG, "Unable to sync tags", ex);
			throw ex;
		} catch (Throwable t) {
			Log.e(LOG_TAG, "Unable to sync tags", t);
		}
	}


	/**
	 * Sends each tag's id, text and dates in the site's time format, and includes date_deleted
	 * only when it is set. A tag whose text is blank is deleted locally instead of being sent.
	 */
	private void updateServerTags(ArrayList<Tag> tagList) throws XMLRPCException {
		try {
				m_client.setTimeouts(m_timeout);
				for (Tag tag : tagList) {
					if (tag.getTagText().trim().length() == 0) {
						Log.i(LOG_TAG, "The app is deleting the tag: " + tag.getId()
								+ " because it doesn't have a name.");
						ChefTapDBAdapter.getInstance(m_context).deleteTag(tag);
						continue;
					}
					Log.i(LOG_TAG, "Updating server tag " + tag.getTagText()
							+ ":" + tag.getId());
					Map<String, String> tagParams = new HashMap<String, String>();
					tagParams.put("id", tag.getId());
					tagParams.put("tag_text", tag.getTagText());
					tagParams.put("date_created", tag.getDateCreated().getWpTime());
					tagParams.put("date_modified", tag.getDateModified().getWpTime());
					if (tag.getDateDeleted() != null) {
						tagParams.put("date_deleted", tag.getDateDeleted().getWpTime());
					}
					Object[] params = { m_username, m_password, tagParams };
					m_client.call("cheftap.updateTag", params);
	
				}
		} catch (XMLRPCException ex) {
			Log.e(LOG_TAG, "Unable to update server tags", ex);
			throw ex;
		} catch (Throwable ex) {
			Log.e(LOG_TAG, "Unable to update server tags", ex);
		}
	}


	/**
	 * Builds Tag objects from cheftap.getUserTags. A missing date stays null, because casting null
	 * succeeds. A value that is not a Date falls back to now for the created and modified dates,
	 * and to new Date(0) for the deleted date.
	 */
	private ArrayList<Tag> getServerTags() throws XMLRPCException {
		ArrayList<Tag> tagList = new ArrayList<Tag>();
		
		try {
			m_client.setTimeouts(m_timeout);
			Object[] params = { m_username, m_password };
			Object[] tags = (Object[]) m_client.call("cheftap.getUserTags", params);
			if (tags != null && tags.length > 0) {
				for (Object tag : tags) {
					@SuppressWarnings("unchecked")
					HashMap<String, Object> tagIn = (HashMap<String, Object>) tag;
					Date date_created, date_modified, date_deleted;
					try {
						date_created = (Date) tagIn.get("date_created");
					} catch (Throwable t) {
						date_created = new Date();
					}
					try {
						date_modified = (Date) tagIn.get("date_modified");
					} catch (Throwable t) {
						date_modified = new Date();
					}
					try {
						date_deleted = (Date)(tagIn.get("date_deleted"));
					} catch (Throwable t) {
						date_deleted = new Date(0);
					}
					Tag newTag = new Tag(unescapeXML((String)tagIn.get("tag_text")), (String)tagIn.get("id"),
							date_created, date_modified, date_deleted);
					tagList.add(newTag);
				}
			}
		} catch (XMLRPCException ex) {
			Log.e(LOG_TAG, "Unable to get server tags", ex);
			throw ex;
		} catch (Throwable ex) {
			Log.e(LOG_TAG, "Unable to get server tags", ex);
		}
		
		return tagList;
	}


	/**
	 * The lists arrive as one escaped JSON array string. An empty or missing reply, or any
	 * non-XMLRPC error, gives null.
	 */
	public GroceryListCollection getGroceryLists() throws XMLRPCException {
		GroceryListCollection glc = null;
		try {
			m_client.setTimeouts(m_timeout);
			Object[] params = { m_username, m_password };
			String serializedLists = (String) m_client.call("cheftap.getGroceryLists", params);
			if (serializedLists != null && serializedLists.length() > 0) {
				serializedLists = unescapeXML(serializedLists);
				JSONArray jsonGroceryList = new JSONArray(serializedLists);
				glc = new GroceryListCollection(jsonGroceryList);
			}
		} catch (XMLRPCException ex) {
			Log.e(LOG_TAG, "Unable to get grocery lists", ex);
			throw ex;
		} catch (Throwable ex) {
			Log.e(LOG_TAG, "Unable to get grocery lists", ex);
		}
		
		return glc;
	}


	/**
	 * Sends the whole collection as one JSON string; a null or empty collection sends nothing.
	 */
	public void updateGroceryLists(GroceryListCollection lists) throws XMLRPCException {
		if (lists == null || lists.size() == 0) {
			return;
		}
		
		try {
			m_client.setTimeouts(m_timeout);
			Object[] params = { m_username, m_password, lists.toJson().toString() };
			m_client.call("cheftap.updateGroceryLists", params);
		} catch (XMLRPCException ex) {
			Log.e(LOG_TAG, "Unable to get grocery lists", ex);
			throw ex;
		} catch (Throwable ex) {
			Log.e(LOG_TAG, "Unable to get grocery lists", ex);
		}
	}


	/**
	 * An empty reply gives an empty list. A parse error returns the products read so far.
	 */
	public ArrayList<Product> getGroceryProducts() throws XMLRPCException {
		ArrayList<Product> products = new ArrayList<Product>();
		try {
			m_client.setTimeouts(m_timeout);
			Object[] params = { m_username, m_password };
			String serializedProducts = (String) m_client.call("cheftap.getGroceryProducts", params);
			if (serializedProducts != null && serializedProducts.length() > 0) {
				serializedProducts = unescapeXML(serializedProducts);
				JSONArray jsonItemApps = new JSONArray(serializedProducts);
				for (int i = 0; i < jsonItemApps.length(); i++) {
					products.add(new Product(jsonItemApps.getJSONObject(i)));
				}
			}
		} catch (XMLRPCException ex) {
			Log.e(LOG_TAG, "Unable to get grocery lists", ex);
			throw ex;
		} catch (Throwable ex) {
			Log.e(LOG_TAG, "Unable to get grocery lists", ex);
		}
		
		return products;
	}


	/**
	 * Serialises each product with toJson into one JSON array, sent as a string; a null or empty
	 * list sends nothing.
	 */
	public void updateGroceryProducts(ArrayList<Product> products) throws XMLRPCException {
		if (products == null || products.size() == 0) {
			return;
		}
		
		try {
			JSONArray prodArray = new JSONArray();
			for (int i = 0; i < products.size(); i++) {
				prodArray.put(products.get(i).toJson());
			}
			m_client.setTimeouts(m_timeout);
			Object[] params = { m_username, m_password, prodArray.toString() };
			m_client.call("cheftap.updateGroceryProducts", params);
		} catch (XMLRPCException ex) {
			Log.e(LOG_TAG, "Unable to update grocery products", ex);
			throw ex;
		} catch (Throwable ex) {
			Log.e(LOG_TAG, "Unable to update grocery products", ex);
		}
	}


	/**
	 * Wraps one hash in a list and returns its entry from the batch call, or null when the server
	 * knows none.
	 */
	public ParsedIngredient getPreparsedIngredient(String ingredientHash) throws XMLRPCException {
		ArrayList<String> params = new ArrayList<String>();
		
		params.add(ingredientHash);
		HashMap<String, ParsedIngredient> response = getPreparsedIngredients(params);
		if (response.size() > 0) {
			return response.get(ingredientHash);
		} else {
			return null;
		}
	}

	
	/**
	 * Returns a map from ingredient hash to the ParsedIngredient built from the JSON the server
	 * sends for it. Entries with malformed JSON are skipped one at a time, and a reply that is not
	 * a map yields an empty map. This call does not reset the client's timeout.
	 */
	private HashMap<String, ParsedIngredient> getPreparsedIngredients(ArrayList<String> ingredientHashes)
													throws XMLRPCException {
		HashMap<String, ParsedIngredient> uparsedIngredients = new HashMap<String, ParsedIngredient>();
		if (ingredientHashes == null || ingredientHashes.size() == 0) {
			Log.i(LOG_TAG, "An empty list of hashes was given");
			return uparsedIngredients;
		}

		Object[] xmlRpcParams = { m_username, m_password, ingredientHashes };
		try {
			Object responseObj = m_client.call("cheftap.getParsedIngredients", xmlRpcParams);
			if (responseObj instanceof HashMap<?, ?>) {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> response = (HashMap<String, Object>)responseObj;
	
				if (response.size() > 0) {
					for (Map.Entry<String, Object> entry : response.entrySet()) {
						try {
							String ingredientHash = unescapeXML(entry.getKey());
							String json = unescapeXML((String) entry.getValue());
							uparsedIngredients.put(ingredientHash, new ParsedIngredient(new JSONObject(json), ingredientHash));
						} catch (JSONException|InvalidObjectException ex) {
							Log.e(LOG_TAG, "Malformed parsed ingredient from server", ex);
						}
					}
				}
			}
		} catch (XMLRPCException ex) {
			Log.e(LOG_TAG, "Unable to get preparsed ingredient", ex);
			throw ex;
		}
		
		return uparsedIngredients;
	}

	
	/**
	 * Sends the ingredient's hash and JSON. Faults are rethrown; other XMLRPC errors are only
	 * logged.
	 */
	public void updatePreparsedIngredient(ParsedIngredient ingredient) throws XMLRPCFault {
		if (ingredient == null) {
			Log.w(LOG_TAG, "updatePreparsedIngredient passed a null ParsedIngredient");
			return;
		}
		Log.i(LOG_TAG, "Updating ingredient: " + ingredient.toString());
		Object[] xmlRpcParams = { m_username, m_password, ingredient.getIngredientHash(),
				ingredient.toJson().toString() };
		try {
			m_client.call("cheftap.updateParsedIngredient", xmlRpcParams);
		} catch (XMLRPCFault ex) {
			throw ex;
		} catch (XMLRPCException ex) {
			Log.e(LOG_TAG, "Unable to update ingredient", ex);
		}
	}

	
	/**
	 * Parses the JSON array string from the server into MealSlot objects, and a reply that is not
	 * a String gives an empty list. A slot that fails to parse is rethrown to the outer catch, so
	 * parsing stops there and the slots read so far are returned.
	 */
	public ArrayList<MealSlot> getMealSlots() throws XMLRPCException {
		ArrayList<MealSlot> slots = new ArrayList<MealSlot>();
		
		try {
			m_client.setTimeouts(m_timeout);
			Object[] params = { m_username, m_password };
			Object serializedObj = m_client.call("cheftap.getMealSlots", params);
			
			if (serializedObj instanceof String) {
				String serialized = (String) serializedObj;
				if (serialized != null && serialized.length() > 0) {
					JSONArray mealSlots = new JSONArray(serialized);
					for (int i = 0; i < mealSlots.length(); i++) {
						try {
							slots.add(new MealSlot(mealSlots.getJSONObject(i)));
						} catch (JSONException ex) {
							Log.e(LOG_TAG, "Unable to parse MealSlots", ex);
							throw ex;
						}
					}
				}
			}
		} catch (XMLRPCException ex) {
			Log.e(LOG_TAG, "Unable to get meal slots!", ex);
			throw ex;
		} catch (Throwable ex) {
			Log.e(LOG_TAG, "Unable to get meal slots!!", ex);
		}
		
		return slots;
	}

	
	/**
	 * An empty list sends nothing, so the server keeps its current slots.
	 */
	public void updateMealSlots(ArrayList<MealSlot> slots) throws XMLRPCException {
		if (slots.size() == 0) {
			Log.w(LOG_TAG, "Empty meal slot list, returning");
			return;
		}
		
		try {
			JSONArray json = MealSlot.toJson(slots);
			m_client.setTimeouts(m_timeout);
			Object[] params = { m_username, m_password, json.toString() };
			m_client.call("cheftap.updateMealSlots", params);
		}
		catch (XMLRPCException ex) {
			Log.e(LOG_TAG, "Unable to update meal slots.", ex);
			throw ex;
		} catch (Throwable ex) {
			Log.e(LOG_TAG, "Unable to update meal slots.", ex);
		}
	}
	
	
	/**
	 * Parses the reply the same way getMealSlots does, for FoodMenu objects.
	 */
	public ArrayList<FoodMenu> getFoodMenus() throws XMLRPCException {
		ArrayList<FoodMenu> menus = new ArrayList<FoodMenu>();
		
		try {
			m_client.setTimeouts(m_timeout);
			Object[] params = { m_username, m_password };
			Object serializedObj = m_client.call("cheftap.getFoodMenus", params);
			
			if (serializedObj instanceof String) {
				String serialized = (String) serializedObj;
				if (serialized != null && serialized.length() > 0) {
					JSONArray foodMenus = new JSONArray(serialized);
					for (int i = 0; i < foodMenus.length(); i++) {
						try {
							menus.add(new FoodMenu(foodMenus.getJSONObject(i)));
						} catch (JSONException ex) {
							Log.e(LOG_TAG, "Unable to parse FoodMenu", ex);
							throw ex;
						}
					}
				}
			}
		} catch (XMLRPCException ex) {
			Log.e(LOG_TAG, "Unable to get food menus!", ex);
			throw ex;
		} catch (Throwable ex) {
			Log.e(LOG_TAG, "Unable to get food menus!!", ex);
		}
		
		return menus;
	}

	
	/**
	 * An XMLRPCException caused by an XmlPullParserException, an XML parsing failure, is only
	 * logged. Other XMLRPCExceptions are rethrown, and an empty list sends nothing.
	 */
	public void updateFoodMenus(ArrayList<FoodMenu> menus) throws XMLRPCException {
		if (menus.size() == 0) {
			Log.w(LOG_TAG, "Empty menu list, returning");
			return;
		}
		
		try {
			JSONArray json = FoodMenu.toJson(menus);
			m_client.setTimeouts(m_timeout);
			Object[] params = { m_username, m_password, json.toString() };
			m_client.call("cheftap.updateFoodMenus", params);
		}
		catch (XMLRPCException ex) {
			if (! (ex.getCause() instanceof XmlPullParserException)) {
				Log.e(LOG_TAG, "Unable to update food menus.", ex);
				throw ex;
			} else {
				Log.w(LOG_TAG, ex);
			}
		} catch (Throwable ex) {
			Log.e(LOG_TAG, "Unable to update food menus.", ex);
		}
	}

	
	/**
	 * Sends firstDay in the site's time format and parses the reply as getMealSlots does, building
	 * each Meal with the context.
	 */
	public ArrayList<Meal> getMeals(DBTime firstDay) throws XMLRPCException {
		ArrayList<Meal> meals = new ArrayList<Meal>();
		
		try {
		m_client.setTimeouts(m_timeout);
		Object[] params = { m_username, m_password, firstDay.getWpTime() };
		Object serializedObj = m_client.call("cheftap.getMeals", params);

		if (serializedObj instanceof String) {
			String serialized = (String) serializedObj;
			if (serialized != null && serialized.length() > 0) {
				JSONArray mealsJson = new JSONArray(serialized);
				for (int i = 0; i < mealsJson.length(); i++) {
					try {
						meals.add(new Meal(this.m_context, mealsJson.getJSONObject(i)));
					} catch (JSONException ex) {
						Log.e(LOG_TAG, "Unable to parse Meal", ex);
						throw ex;
					}
				}
			}
		}
		} catch (XMLRPCException ex) {
			Log.e(LOG_TAG, "Unable to get meals!", ex);
			throw ex;
		} catch (Throwable ex) {
			Log.e(LOG_TAG, "Unable to get meals!!", ex);
		}
		
		return meals;
	}

	
	/**
	 * An empty list sends nothing, so the server keeps its current meals.
	 */
	public void updateMeals(ArrayList<Meal> meals) throws XMLRPCException {
		if (meals.size() == 0) {
			Log.w(LOG_TAG, "Empty meal list, returning");
			return;
		}
		
		try {
			JSONArray json = Meal.toJson(meals);
			m_client.setTimeouts(m_timeout);
			Object[] params = { m_username, m_password, json.toString() };
			m_client.call("cheftap.updateMeals", params);
		}
		catch (XMLRPCException ex) {
			Log.e(LOG_TAG, "Unable to update meals.", ex);
			throw ex;
		} catch (Throwable ex) {
			Log.e(LOG_TAG, "Unable to update meals.", ex);
		}
	}

	
	/**
	 * Decodes the five XML entities plus &#039;, one pass each. Because &amp; is decoded after
	 * &lt; and &gt;, a double-escaped value loses one level only, so &amp;lt; becomes &lt;. &quot;
	 * becomes a backslash followed by a quote, not a bare quote. A null input becomes an empty
	 * string.
	 */
	private static String unescapeXML(String input) {
		if (input == null) {
			return "";
		} else {
			if (input.contains("&quot;")) {
				android.util.Log.e(LOG_TAG, "\\\"");
			}
			// replaceAll takes regular expressions. These patterns contain no special characters,
			// and after regex escaping the last replacement produces a backslash and a quote.
			return input.replaceAll("&lt;", "<").replaceAll("&gt;", ">")
					.replaceAll("&amp;", "&").replaceAll("&apos;", "'")
					.replaceAll("&#039;", "'").replaceAll("&quot;", "\\\\\"");
		}
	}


	/**
	 * Checks with HEAD requests that the photo and its 150x150 thumbnail can be reached. When
	 * either check fails, it tries a fresh link from the server once. The outcome is stored in the
	 * media list item: confirmed, link and cleared last_check on success, confirmed false on
	 * failure. With verifyOnline false, a confirmed item with a link returns true without any
	 * request. A null item or any error returns false.
	 */
	public boolean fileExistsOnServer(MediaListItem mediaInfo,
			boolean verifyOnline) {
		if (mediaInfo == null) {
			return false;
		}
		
		String url;
		if ((!verifyOnline && mediaInfo.confirmed && !TextUtils.isEmpty(mediaInfo.link))) {
			return true;
		}

		try {
			url = mediaInfo.link;
			
			if (url == null || url.trim().length() == 0) {
				// we need to build the link and try it.
				url = String.format(
						"https://s3-us-west-2.amazonaws.com/media.recipes.example/wp-content/uploads/%s/%s.png",
						ChefTapDBAdapter.getCurrentUsername(m_context),
						mediaInfo.photo_id
				);
			}

			// chop off the thumbnail name if it's there.
			while (url.endsWith("-150x150.png")) {
				url = url.replace("-150x150.png", ".png");
			}

			if (!getHTTPHead(url)) {
				// ok, get a new link and try again
				Log.w(LOG_TAG, "Nonexistent file on server: " + url);
				url = getMediaLink(mediaInfo.photo_id).replace("http://", "https://");
				url = url.replace("https://recipes.example",
						"https://s3-us-west-2.amazonaws.com/media.recipes.example");
				url = url.replace("https://media.recipes.example",
						"https://s3-us-west-2.amazonaws.com/media.recipes.example");
				// restore the case of the username in the link
				String currentUser = ChefTapDBAdapter.getCurrentUsername(m_context);
				// For user AbcUser, a link containing abcuser becomes AbcUser. The replace also
				// changes any other lowercase occurrence of the name in the link.
				url = url.replace(currentUser.toLowerCase(), currentUser);

				mediaInfo.link = url;
				if (!getHTTPHead(url)) {
					// it's not on the server yet
					mediaInfo.confirmed = false;
					ChefTapDBAdapter.getInstance(m_context).updateMediaListItem(mediaInfo);
					return false;
				}
			} else {
				// This probably means it's a quick-uploaded photo without a media entry
				String link;
				try {
					link = this.getMediaLink(mediaInfo.photo_id);
					if (link == null) {
						this.uploadMediaFile(mediaInfo);
					}
				} catch (Throwable t) {
					Log.w(LOG_TAG, t);
					return false;
				}
			}
			if (
					getHTTPHead(url.replace(".png", "-150x150.png"))
			) {
				// it's good!
			} else {
				Log.w(LOG_TAG, "Nonexistent thumbnail on server: " + url);
				
				// this thumbnail link doesn't work, re-get the link and try again
				url = getMediaLink(mediaInfo.photo_id).replace("http://", "https://");
				url = url.replace("https://recipes.example",
						"https://s3-us-west-2.amazonaws.com/media.recipes.example");
				url = url.replace("https://media.recipes.example",
						"https://s3-us-west-2.amazonaws.com/media.recipes.example");
				// restore the case of the username in the link
				String currentUser = ChefTapDBAdapter.getCurrentUsername(m_context);
				url = url.replace(currentUser.toLowerCase(), currentUser);
				if (
						getHTTPHead(url.replace(".png", "-150x150.png"))
				) {
					// it's good!
				} else {
					// still no luck
					mediaInfo.confirmed = false;
					ChefTapDBAdapter.getInstance(m_context).updateMediaListItem(mediaInfo);
					return false;
				}
			}
			mediaInfo.confirmed = true;
			mediaInfo.last_check = null;
			mediaInfo.link = url;
			ChefTapDBAdapter.getInstance(m_context).updateMediaListItem(mediaInfo);
			return true;
		} catch (Throwable t) {
			Log.w(LOG_TAG, t);
			return false;
		}
	}

	
	/**
	 * Looks up the photo's media list item by photo id and passes forceRecheck on as verifyOnline.
	 */
	public boolean fileExistsOnServer(Photo photo, boolean forceRecheck) {
		if (photo == null) {
			return false;
		}
		
		MediaListItem mediaInfo = ChefTapDBAdapter.getInstance(m_context)
				.getMediaListItem(photo.getId());
		return fileExistsOnServer(mediaInfo, forceRecheck);
	}


	/**
	 * True only when a HEAD request answers 200. OkHttp follows redirects by default, so the code
	 * checked is that of the final response. A blank URL, a timeout or any other exception gives
	 * false. A new client is built for each call, and the request asks for the connection to be
	 * closed.
	 */
	private static boolean getHTTPHead(String theURL) {
		if (theURL == null || theURL.trim().length() == 0) {
			return false;
		}
		
		int respCode;
		try {
			Log.i(LOG_TAG, "Checking " + theURL);
			OkHttpClient okHttpClient = new OkHttpClient.Builder().connectionSpecs(
					Arrays.asList(ConnectionSpec.MODERN_TLS,
							ConnectionSpec.COMPATIBLE_TLS))
					.build();

			Request req = new Request.Builder().url(theURL).head().header("Connection", "close").build();
			try (Response response = okHttpClient.newCall(req).execute()) {
				respCode = response.code();
				Log.i(LOG_TAG, "getHTTPHead response code: " + respCode);
				Objects.requireNonNull(response.body()).close();
				return (respCode == 200);
			}
		} catch (SocketTimeoutException ex) {
			Log.w(LOG_TAG, ex);
			return false;
		} catch (Exception ex) {
			Log.w(LOG_TAG, ex);
		}
		
		return false;
	}
	
	private void reconcileRecipePhotos(Context context, String recipeId,
			String photoId) throws XMLRPCException {
	}

}
