package com.tormedor.cheftap.authenticator;

/**
 * Changing ACCOUNT_TYPE leaves accounts stored under the old type unreachable.
 */
public class AuthConstants {

	/**
	 * Authority string.
	 */
	public static final String AUTHORITY = "com.tormedor.cheftap";
	
	/**
	 * Account type string.
	 */
	public static final String ACCOUNT_TYPE = "com.tormedor.cheftap.acct_type";
	
	/** 
	 * Authtoken type string.  
	 */
	public static final String AUTHTOKEN_TYPE = "com.tormedor.cheftap.token_type";
}
