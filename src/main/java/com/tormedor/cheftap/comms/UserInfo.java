/*
 * Represents the signed-in user. Profile and AWS credential fields are read from a database row,
 * while device-level data lives in shared preferences: a generated device id, a device label and
 * the first-use time of each feature. Entitlement checks ask the database adapter through userCan
 * and adjust the answer with the ServerInfo beta flag; getAccountType builds on two of them, and
 * syncSpan builds on that type. The default meal slot is resolved lazily against the database,
 * which gains a Dinner slot when none exist.
 */
package com.tormedor.cheftap.comms;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.tormedor.cheftap.constants.Preferences;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.MealPlanning.MealSlot;
import com.tormedor.cheftap.utils.DBTime;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.UUID;

public class UserInfo {
    public static final int FREE_ACCOUNT = 0;
    public static final int PRO_ACCOUNT = 1;
    private static final String LOG_TAG = "UserInfo";

    // Private fields
    private Context m_context = null;


    // Host information
    public ServerInfo serverInfo = null;

    // Local information, for the application to function
    public String deviceId = null;

    // User information
    public int userId = -1;
    public String username = "";
    public String password = "";        // Note: Not really a password, but a web token
    public String firstName = "";
    public String lastName = "";
    public String bio = "";
    public String email = "";
    public String nickname = "";
    public String nicename = "";
    public String url = "";
    public String displayName = "";
    public DBTime registered = null;
    public DBTime discountExpiry = null;
    /**
     * Meal slot id loaded from the database row; changes made to it here stay in memory, as this
     * class never writes it back.
     */
    private String defaultMealSlot = null;

    public String awsIdPoolId = null;
    public String awsId = null;
    public String awsToken = null;
    /**
     * The identity provider compares this with the current time to decide when to fetch a new
     * token.
     */
    public DBTime awsTokenExpiry = null;


    // Marks when the user started using each feature
    // Stored in SharedPreferences
    private DBTime scaleStart = null;
    private DBTime shopStart = null;
    private DBTime planStart = null;
    private DBTime relatedRecipesStart = null;

    // Flags
    public boolean accountLocked = false;


    public UserInfo( Context context ) {
        serverInfo = new ServerInfo( context );

        m_context = context;

        SharedPreferences pref =
                Preferences.getDefaultSharedPreferences( m_context, true );

        // Retrieve existing device ID or generate a new one
        deviceId = pref.getString( Preferences.DEVICE_ID, "" );
        // An empty stored id means no id exists yet on this install; the new UUID is saved so
        // later constructions reuse it.
        if( deviceId.length() == 0 ) {
            deviceId = UUID.randomUUID().toString();

            SharedPreferences.Editor editor = pref.edit();
            editor.putString( Preferences.DEVICE_ID, deviceId );
            editor.apply();
        }

        // Read in start dates from SharedPreferences
        String startStr = pref.getString( "sd", "" );
        // An empty string means the feature was never started, so the field stays null.
        if( startStr.length() > 0 ) {
            scaleStart = new DBTime( startStr );
        }

        startStr = pref.getString( "shopd", "" );
        if( startStr.length() > 0 ) {
            shopStart = new DBTime( startStr );
        }

        startStr = pref.getString( "pland", "" );
        if( startStr.length() > 0 ) {
            planStart = new DBTime( startStr );
        }

        startStr = pref.getString( "relatedd", "" );
        if( startStr.length() > 0 ) {
            relatedRecipesStart = new DBTime( startStr );
        }
    }


    public UserInfo( Context context, Cursor c ) {
        // Runs the preference-loading constructor first, so the device id and start dates are in
        // place before the row fields are read.
        this( context );

        // Read the database to get the user's info.
        userId = c.getInt( c.getColumnIndex( "id" ) );
        username = c.getString( c.getColumnIndex( "username" ) );
        firstName = c.getString( c.getColumnIndex( "first_name" ) );
        lastName = c.getString( c.getColumnIndex( "last_name" ) );
        bio = c.getString( c.getColumnIndex( "bio" ) );
        email = c.getString( c.getColumnIndex( "email" ) );
        nickname = c.getString( c.getColumnIndex( "nickname" ) );
        nicename = c.getString( c.getColumnIndex( "nicename" ) );
        url = c.getString( c.getColumnIndex( "url" ) );
        displayName = c.getString( c.getColumnIndex( "display_name" ) );
        registered = new DBTime( c.getString( c.getColumnIndex( "registered" ) ) );
        discountExpiry = new DBTime( c.getString( c.getColumnIndex( "discount_expiry" ) ) );

        awsIdPoolId = c.getString( c.getColumnIndex( "aws_id_pool_id" ) );
        awsId = c.getString( c.getColumnIndex( "aws_id" ) );
        awsToken = c.getString( c.getColumnIndex( "aws_token" ) );
        awsTokenExpiry = new DBTime( c.getString( c.getColumnIndex( "aws_token_expiry" ) ) );

        // Only the stored value 1 means locked; any other integer reads as unlocked.
        accountLocked = ( c.getInt( c.getColumnIndex( "account_locked" ) ) == 1 );

        defaultMealSlot = c.getString( c.getColumnIndex( "default_meal_slot" ) );
    }


    public MealSlot getDefaultMealSlot() {
        ChefTapDBAdapter db = ChefTapDBAdapter.getInstance( m_context );
        MealSlot mealSlot = null;

        // With no remembered slot, the choice order is a slot named dinner in any letter case,
        // then the last listed slot, then a newly saved Dinner slot.
        if( defaultMealSlot == null ) {
            // Try to get dinner
            ArrayList<MealSlot> slots = db.getMealSlots( false );
            for( MealSlot slot : slots ) {
                if( slot.getName().equalsIgnoreCase( "dinner" ) ) {
                    mealSlot = slot;
                    defaultMealSlot = slot.getId();
                    break;
                }
            }

            if( mealSlot == null ) {
                // If dinner was not found, then get the last meal slot.
                if( slots.size() > 0 ) {
                    // For example, slots Breakfast, Lunch and Supper, with no dinner among them,
                    // give Supper.
                    mealSlot = slots.get( slots.size() - 1 );
                    defaultMealSlot = mealSlot.getId();
                } else {
                    // If a meal does not exist, create a 'Dinner' meal.
                    mealSlot = new MealSlot( "Dinner" );
                    db.saveMealSlot( mealSlot );
                    defaultMealSlot = mealSlot.getId();
                }
            }
        } else {
            mealSlot = db.getMealSlot( defaultMealSlot );
            if( mealSlot == null ) {
                // The remembered slot no longer exists. Clearing the id first makes the recursive
                // call take the lookup branch above, so it recurses only once.
                defaultMealSlot = null;
                mealSlot = getDefaultMealSlot();
            }
        }

        return mealSlot;
    }


    /**
     * Without a current user there is no preference for dinner: the last listed slot is used, or a
     * new Dinner slot is saved when there are none.
     */
    public static MealSlot getDefaultMealSlotForUser( Context context ) {
        ChefTapDBAdapter db = ChefTapDBAdapter.getInstance( context );

        MealSlot mealSlot = null;

        UserInfo m_userInfo = db.getCurrentUser();
        if( m_userInfo != null ) {
            mealSlot = m_userInfo.getDefaultMealSlot();
        } else {
            ArrayList<MealSlot> slots = db.getMealSlots( false );
            if( slots.size() > 0 ) {
                mealSlot = slots.get( slots.size() - 1 );
            } else {
                mealSlot = new MealSlot( "Dinner" );
                db.saveMealSlot( mealSlot );
            }
        }

        return mealSlot;
    }


    public void setDefaultMealSlotId( String mealSlotId ) {
        defaultMealSlot = mealSlotId;
    }


    /**
     * The user's avatar: the Gravatar image of the account's email, as the site's user pages show
     * it. Null without an email.
     */
    public Uri getAvatar() {
        if( TextUtils.isEmpty( email ) ) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance( "MD5" )
                    .digest( email.trim().toLowerCase().getBytes( StandardCharsets.UTF_8 ) );
            StringBuilder hash = new StringBuilder();
            for( byte b : digest ) {
                hash.append( String.format( "%02x", b ) );
            }
            return Uri.parse( "https://www.gravatar.com/avatar/" + hash + "?d=mp" );
        } catch( NoSuchAlgorithmException e ) {
            Log.w( LOG_TAG, e );
            return null;
        }
    }


    /**
     * This will retrieve the username and password from the Android Account Manager.
     * The retrieved user info will be applied against this userinfo object.
     *
     * @param context context of program
     */
    public void retrieveAccount( Context context ) {
        AccountManager accountMgr = AccountManager.get( context );

        Account[] accounts = accountMgr.getAccountsByType( "com.tormedor.cheftap.acct_type" );
        for( Account account : accounts ) {
            // Names match ignoring case, and the stored username then takes the account's exact
            // spelling.
            if( account.name.toLowerCase().equals( username.toLowerCase() ) ) {
                try {
                    username = account.name;
                    // blockingGetAuthToken blocks the calling thread until the token arrives;
                    // passing true makes a needed login surface as a notification rather than a
                    // prompt.
                    password = accountMgr.blockingGetAuthToken( account, "com.tormedor.cheftap.token_type", true );
                } catch( Throwable e ) {
                    // On failure, password keeps whatever value it had before.
                    Log.e( LOG_TAG, "Unable to retrieve authentication credentials", e );
                }
            }
        }
    }


    public boolean proAccountAvailable() {
        ChefTapDBAdapter db = ChefTapDBAdapter.getInstance( m_context );

        // Never available during beta sync, whatever the permission says.
        boolean avail = db.userCan( this, "pro_account_available" ) && !serverInfo.betaSync;

        return avail;
    }


    public int getAccountType() {
        // Both entitlements are required. For example, a beta-sync user whose database grants
        // unlimited_syncing counts as pro, because beta makes unlimitedRecipes true.
        if( unlimitedRecipes() && unlimitedSyncing() ) {
            return PRO_ACCOUNT;
        } else {
            return FREE_ACCOUNT;
        }
    }


    public boolean unlimitedRecipes() {
        ChefTapDBAdapter db = ChefTapDBAdapter.getInstance( m_context );

        boolean result = db.userCan( this, "unlimited_recipes" );

        // Beta sync users have no recipe restrictions.
        if( !result && serverInfo.betaSync ) {
            result = true;
        }

        return result;
    }


    public long syncSpan() {
        // 604800000 ms is seven days.
        long span = 604800000L;
        switch( getAccountType() ) {
            case FREE_ACCOUNT:
                // Server spans are in minutes, and 60L forces long arithmetic. The default free
                // span of 100080 minutes is 6,004,800,000 ms, beyond the int range; the pro
                // default of 5 gives 300,000 ms.
                span = serverInfo.syncSpanFree * 60L * 1000;
                break;
            case PRO_ACCOUNT:
                span = serverInfo.syncSpanPro * 60L * 1000;
                break;
        }

        return span;
    }


    public boolean unlimitedSyncing() {
        ChefTapDBAdapter db = ChefTapDBAdapter.getInstance( m_context );

        boolean result = db.userCan( this, "unlimited_syncing" );

        return result;
    }


    public String getDeviceLabel( Context context, Boolean shared ) {
        // When no name is stored, it falls back to brand, manufacturer and model joined by spaces;
        // shared selects which preference file Preferences returns.
        return Preferences.getDefaultSharedPreferences( context, shared )
                .getString( "device_name", Build.BRAND + " " + Build.MANUFACTURER + " " + Build.MODEL );
    }


    public static String getAndroidName() {
        String codeName = "";
        // Sub-releases share a name, so N and N_MR1 both give Nougat; levels not listed, including
        // those below LOLLIPOP_MR1, return an empty string.
        switch( Build.VERSION.SDK_INT ) {
            case Build.VERSION_CODES.LOLLIPOP_MR1:
                codeName = "Lollipop";
                break;
            case Build.VERSION_CODES.M:
                codeName = "Marshmallow";
                break;
            case Build.VERSION_CODES.N:
                codeName = "Nougat";
                break;
            case Build.VERSION_CODES.N_MR1:
                codeName = "Nougat";
                break;
            case Build.VERSION_CODES.O:
                codeName = "Oreo";
                break;
            case Build.VERSION_CODES.O_MR1:
                codeName = "Oreo";
                break;
            case Build.VERSION_CODES.P:
                codeName = "Pie";
            default:
                // Versions not listed above get an empty name.
                break;
        }
        return codeName;
    }


    public void setDeviceLabel( Context context, Boolean shared, String label ) {
        // An empty label rewrites the currently stored name, or stores the built default if no
        // name was stored.
        if( TextUtils.isEmpty( label ) ) {
            label = getDeviceLabel( context, shared );
        }

        SharedPreferences.Editor editor =
                Preferences.getDefaultSharedPreferences( context, shared ).edit();
        editor.putString( "device_name", label );
        // commit writes synchronously, unlike the apply calls elsewhere in this class.
        editor.commit();
    }


    public DBTime getShopStart() {
        return shopStart;
    }


    public DBTime setShopStart() {
        // Only the first call records a time; every later call returns that same stored time.
        if( shopStart == null ) {
            // Record the beginning of shopping.
            shopStart = new DBTime();

            SharedPreferences.Editor editor =
                    Preferences.getDefaultSharedPreferences( m_context, true ).edit();
            editor.putString( "shopd", shopStart.getDBTime() );
            editor.apply();
        }

        return shopStart;
    }


    public void forceShopStart( DBTime shopStart ) {
        // Overwrites any earlier start and persists it; the argument must not be null, since it is
        // formatted for storage.
        this.shopStart = shopStart;

        SharedPreferences.Editor editor =
                Preferences.getDefaultSharedPreferences( m_context, true ).edit();
        editor.putString( "shopd", this.shopStart.getDBTime() );
        editor.apply();
    }


    public DBTime getScaleStart() {
        return scaleStart;
    }


    public DBTime setScaleStart() {
        // Same once-only rule as setShopStart, stored under "sd".
        if( scaleStart == null ) {
            // Record the beginning of scaling
            scaleStart = new DBTime();

            SharedPreferences.Editor editor =
                    Preferences.getDefaultSharedPreferences( m_context, true ).edit();
            editor.putString( "sd", scaleStart.getDBTime() );
            editor.apply();
        }

        return scaleStart;
    }


    public void forceScaleStart( DBTime scaleStart ) {
        // Overwrites and persists under "sd"; the argument must not be null.
        this.scaleStart = scaleStart;

        SharedPreferences.Editor editor =
                Preferences.getDefaultSharedPreferences( m_context, true ).edit();
        editor.putString( "sd", this.scaleStart.getDBTime() );
        editor.apply();
    }


    public DBTime getPlanStart() {
        return planStart;
    }


    public DBTime setPlanStart() {
        // Same once-only rule as setShopStart, stored under "pland".
        if( planStart == null ) {
            // Record the beginning of menu planning
            planStart = new DBTime();

            SharedPreferences.Editor editor =
                    Preferences.getDefaultSharedPreferences( m_context, true ).edit();
            editor.putString( "pland", planStart.getDBTime() );
            editor.apply();
        }

        return planStart;
    }


    void forcePlanStart( DBTime planStart ) {
        // Overwrites and persists under "pland"; the argument must not be null.
        this.planStart = planStart;

        SharedPreferences.Editor editor =
                Preferences.getDefaultSharedPreferences( m_context, true ).edit();
        editor.putString( "pland", this.planStart.getDBTime() );
        editor.apply();
    }


    public DBTime getRelatedRecipesStart() {
        return relatedRecipesStart;
    }


    public DBTime setRelatedRecipesStart() {
        // Same once-only rule as setShopStart, stored under "relatedd".
        if( relatedRecipesStart == null ) {
            // Record the beginning of related recipe usage
            relatedRecipesStart = new DBTime();

            SharedPreferences.Editor editor =
                    Preferences.getDefaultSharedPreferences( m_context, true ).edit();
            editor.putString( "relatedd", relatedRecipesStart.getDBTime() );
            editor.apply();
        }

        return relatedRecipesStart;
    }


    void forceRelatedRecipesStart( DBTime relatedRecipesStart ) {
        // Overwrites and persists under "relatedd"; the argument must not be null.
        this.relatedRecipesStart = relatedRecipesStart;

        SharedPreferences.Editor editor =
                Preferences.getDefaultSharedPreferences( m_context, true ).edit();
        editor.putString( "relatedd", this.relatedRecipesStart.getDBTime() );
        editor.apply();
    }
}
