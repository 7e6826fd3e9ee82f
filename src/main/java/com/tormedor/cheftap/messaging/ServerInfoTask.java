/*
 * Refreshes server data in the background, only while the network is connected. If a user is
 * stored locally and their login checks out, the server's copy of the user replaces the local one;
 * then the server info is fetched. Any failure is logged and swallowed. Afterwards, on the main
 * thread, a config-changed broadcast is sent whether or not the refresh worked.
 */
package com.tormedor.cheftap.messaging;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.tormedor.cheftap.comms.NetworkManager;
import com.tormedor.cheftap.comms.Server;
import com.tormedor.cheftap.comms.UserInfo;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.logging.Log;

/**
 * Refreshes the server info (limits, versions, server time) and the signed-in user's data when
 * the server says its configuration changed, then tells the screens.
 */
public class ServerInfoTask extends AsyncTask<Context, Void, Void>
{
	private static final String LOG_TAG = "ServerInfoTask";

	private Context m_context;

	@Override
	protected Void doInBackground(Context ... context) {
		// Kept for onPostExecute, which gets no context of its own.
		m_context = context[0];
		NetworkManager networkManager = new NetworkManager(context[0]);
		if (networkManager.isConnected()) {
			try {

				Log.i(LOG_TAG, "Getting server info...");
				UserInfo localInfo = ChefTapDBAdapter.getInstance(context[0]).getCurrentUser();

				String username = "";
				String password = "";
				// Without a local user, the server is asked for its info with empty credentials.
				Server server = new Server(context[0], username, password);
				server.setTimeouts(5000);
				if (localInfo != null) {

					Log.i(LOG_TAG, "Checking sign in...");
					localInfo.retrieveAccount(context[0]);
					username = localInfo.username;
					password = localInfo.password;
					// The server is rebuilt with the local user's credentials before the login
					// check.
					server = new Server(context[0], username, password);
					server.setTimeouts(5000);
					if (server.checkLogin()) {
						UserInfo serverInfo = server.getUserInfo();
						ChefTapDBAdapter.getInstance(context[0]).addUpdateUser(serverInfo);
					}
				}

				server.getServerInfo();

			} catch (Throwable t) {
				// Can't get the server info at the moment.
				Log.w(LOG_TAG, t);
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (m_context != null) {
			m_context.sendBroadcast(new Intent("com.tormedor.cheftap.config_changed"));
		}
	}
}
