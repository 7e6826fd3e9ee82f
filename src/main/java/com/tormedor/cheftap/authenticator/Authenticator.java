/*
 * Answers the Android account manager for the app's account type. Requests that need the user go
 * through signinBundle, which returns an intent for the sign-in screen: adding an account,
 * confirming or updating credentials, and fetching a token when no password is stored. A token
 * request with a stored password is answered at once from the account manager's own storage.
 * Feature checks answer false and editing properties is unsupported.
 */
package com.tormedor.cheftap.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.logging.Log;

/**
 * The account authenticator behind AuthenticatorService. SigninActivity stores the account's
 * password with the account, and that password is the auth token of AUTHTOKEN_TYPE.
 */
public class Authenticator extends AbstractAccountAuthenticator
{
	private static final String LOG_TAG = "Authenticator";

	private final Context m_context;

	public Authenticator(Context context)
	{
		super(context);
		m_context = context;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
			String[] requiredFeatures, Bundle options)
	{
		// A new account has no user name yet, so none is passed.
		return signinBundle(response, null, authTokenType, false);
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
	{
		// This is the only request that passes confirm as true, and it passes no token type.
		return signinBundle(response, account.name, null, true);
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
			Bundle options)
	{
		// Any other token type gets an error bundle and does not open the sign-in screen.
		if (!AuthConstants.AUTHTOKEN_TYPE.equals(authTokenType))
		{
			Bundle result = new Bundle();
			result.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType");
			return result;
		}

		String password = AccountManager.get(m_context).getPassword(account);
		if (password == null)
		{
			// No stored password: the user has to sign in again
			Log.i(LOG_TAG, "No password stored for " + account.name);
			return signinBundle(response, account.name, authTokenType, false);
		}

		Bundle result = new Bundle();
		result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
		result.putString(AccountManager.KEY_ACCOUNT_TYPE, AuthConstants.ACCOUNT_TYPE);
		// The stored password is returned as the token itself, so no server call is made here.
		result.putString(AccountManager.KEY_AUTHTOKEN, password);
		return result;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType)
	{
		return AuthConstants.AUTHTOKEN_TYPE.equals(authTokenType) ? m_context.getString(R.string.app_name) : null;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
	{
		Bundle result = new Bundle();
		// No feature is supported, so the answer is false whatever features are asked for.
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
			Bundle options)
	{
		return signinBundle(response, account.name, authTokenType, false);
	}

	/**
	 * A bundle that asks the AccountManager to show SigninActivity. With the screen already open,
	 * an error bundle comes back instead.
	 */
	private Bundle signinBundle(AccountAuthenticatorResponse response, String username, String authTokenType,
			boolean confirm)
	{
		Bundle bundle = new Bundle();
		Intent intent = SigninActivity.getSigninIntent(m_context);
		if (intent == null)
		{
			bundle.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_CANCELED);
			bundle.putString(AccountManager.KEY_ERROR_MESSAGE, "Sign in is already showing");
			return bundle;
		}
		// These extras tell the sign-in screen which user the request is about, which token type
		// was asked for and whether it only has to confirm; a null user or token type is stored as
		// null.
		intent.putExtra("com.cheftap.auth_user", username);
		intent.putExtra("com.cheftap.auth_token_type", authTokenType);
		intent.putExtra("com.cheftap.auth_confirm", confirm);
		// The response goes along with the intent so the sign-in screen can send its result back
		// to the waiting account manager call.
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);
		return bundle;
	}
}
