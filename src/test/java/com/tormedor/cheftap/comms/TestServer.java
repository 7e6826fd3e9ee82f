package com.tormedor.cheftap.comms;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import appserver.AppServer;

import com.tormedor.cheftap.authenticator.AuthConstants;
import com.tormedor.cheftap.authenticator.Authenticator;
import com.tormedor.cheftap.constants.Preferences;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test helper: the stand-in of the app's server (stubs/server) on a free port of 127.0.0.1, which
 * the app reaches through the setting "server_url"; accounts made and signed in through the app.
 */
public final class TestServer
{
	private TestServer()
	{
	}

	public static AppServer start(Context context) throws Exception
	{
		AppServer server = new AppServer(0);
		use(context, server);
		return server;
	}

	/** Points the app at the server. */
	public static void use(Context context, AppServer server)
	{
		Preferences.getDefaultSharedPreferences(context, true).edit().putString("server_url", server.url()).commit();
	}

	/** Signs up on the server as SignupActivity does (an account already there is kept). */
	public static void signUp(Context context, String username, String password) throws Exception
	{
		new Server(context, null, null).signUp("A Cook", username + "@mail.example", username, password, password);
	}

	/**
	 * Signed up, then signed in as SigninActivity leaves it: the user in users.db and current, the
	 * account with its password, and the token the authenticator gives.
	 */
	public static Account signIn(Context context, String username, String password) throws Exception
	{
		signUp(context, username, password);
		new Server(context, username, password).checkLogin();
		Account account = new Account(username, AuthConstants.ACCOUNT_TYPE);
		AccountManager accounts = AccountManager.get(context);
		accounts.addAccountExplicitly(account, password, null);
		// the system asks the authenticator for the token
		accounts.setAuthToken(account, AuthConstants.AUTHTOKEN_TYPE, new Authenticator(context)
				.getAuthToken(null, account, AuthConstants.AUTHTOKEN_TYPE, null).getString(AccountManager.KEY_AUTHTOKEN));
		return account;
	}

	/** The parameters of each call of the method from now on; the server answers as before. */
	public static List<List<Object>> calls(AppServer server, String method)
	{
		List<List<Object>> calls = new CopyOnWriteArrayList<>();
		AppServer.Method answer = server.methods.get(method);
		server.methods.put(method, p -> {
			calls.add(p);
			return answer.call(p);
		});
		return calls;
	}
}
