/*
 * Supplies AWS Cognito credentials from the current user's stored record and hands the cached
 * identity id and token to the SDK base class. The constructor loads the user from the local
 * database and refreshes at once. A refresh fetches new user info from the server only when the
 * token is within half an hour of expiring; otherwise it reuses the cached values.
 */
package com.tormedor.cheftap.comms;

import android.content.Context;

import com.amazonaws.auth.AWSAbstractCognitoIdentityProvider;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.utils.DBTime;

import java.util.HashMap;

public class ChefTapIdentityProvider extends AWSAbstractCognitoIdentityProvider {
    private static final String LOG_TAG = "ChefTapIdentityProvider";

    private final Server m_server;
    private UserInfo     m_userInfo;

    public ChefTapIdentityProvider( Context context, Server server ) {
        super( "YOUR_AWS_ACCOUNT_ID", "YOUR_AWS_IDENTITY_POOL_ID" );

        context = context.getApplicationContext();

        m_server = server;

        // Load the current user info
        ChefTapDBAdapter db = ChefTapDBAdapter.getInstance( context );
        m_userInfo = db.getCurrentUser();
        refresh();
    }


    @Override
    public String refresh() {
        DBTime now = new DBTime();

        // Less than half an hour left on the token
        if( m_userInfo.awsTokenExpiry.getMillis() - now.getMillis() < 1800000L ) {
            // Retrieve a new token
            try {
                m_userInfo = m_server.getUserInfo();
            } catch( Throwable t ) {
                Log.e( LOG_TAG, "Unable to refresh user info!", t );
            }
        }

        // Refresh the cached version of the token and Cognito ID
        token = m_userInfo.awsToken;
        identityId = m_userInfo.awsId;

        HashMap<String, String> logins = new HashMap<>();
        logins.put( "custom", m_userInfo.awsToken );
        setLogins( logins );

        // update passes the id and token to the base class so its cached state matches the value
        // returned below.
        update( identityId, m_userInfo.awsToken );

        return m_userInfo.awsToken;
    }


    @Override
    public String getProviderName() {
        return "com.tormedor.cheftap";
    }
}
