/*
 * Hosts the recipe list screen inside a sliding side menu and connects it to the background
 * import, sync and feed services. onCreate builds the content and slideout fragments, starts the
 * import service and runs first-launch work such as the tour, the sign-in check and the rating
 * prompt. onResume registers ten broadcast receivers, which onPause unregisters, and these
 * receivers turn service broadcasts into progress rows, dialogs and toasts. The recipe list
 * fragment is held in a static field, so static helpers can update or clear the list without an
 * activity instance. Sort and view choices are written to shared preferences by the action bar
 * navigation listener and applied again on each resume.
 */
package com.tormedor.cheftap.ui.recipelist;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.tormedor.cheftap.adapters.MainNavAdapter;
import com.tormedor.cheftap.adapters.RecipeAdapter;
import com.tormedor.cheftap.adapters.RecipeListItem;
import com.tormedor.cheftap.authenticator.SigninActivity;
import com.tormedor.cheftap.authenticator.SignupActivity;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.comms.NetworkManager;
import com.tormedor.cheftap.comms.Server;
import com.tormedor.cheftap.comms.ServerInfo;
import com.tormedor.cheftap.comms.UserInfo;
import com.tormedor.cheftap.constants.IntentExtras;
import com.tormedor.cheftap.constants.NotificationIds;
import com.tormedor.cheftap.constants.Preferences;
import com.tormedor.cheftap.constants.RequestCodes;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.http.AdBlockDetector;
import com.tormedor.cheftap.importer.services.ImportService;
import com.tormedor.cheftap.importer.services.ServiceWatchdog;
import com.tormedor.cheftap.ingredientparser.IngredientPreparserService;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.messaging.CloudMessagingAlarmReceiver;
import com.tormedor.cheftap.messaging.MessageClientFactory;
import com.tormedor.cheftap.models.Photo;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.models.Tag;
import com.tormedor.cheftap.models.grocery.GroceryListCollection;
import com.tormedor.cheftap.sync.SyncAdapter;
import com.tormedor.cheftap.sync.SyncService;
import com.tormedor.cheftap.ui.BottomNavSelectionListener;
import com.tormedor.cheftap.ui.feeds.FeedService;
import com.tormedor.cheftap.ui.feeds.FeedViewActivity;
import com.tormedor.cheftap.ui.grocerylist.ShoppingListListActivity;
import com.tormedor.cheftap.ui.onboarding.BetaEndActivity;
import com.tormedor.cheftap.ui.onboarding.NotificationActivity;
import com.tormedor.cheftap.ui.onboarding.TourActivity;
import com.tormedor.cheftap.ui.recipedisplay.RecipeActivity;
import com.tormedor.cheftap.utils.DBTime;

import org.xmlrpc.android.XMLRPCException;

/**
 * Extends the SlidingMenu library's fragment activity, so a menu behind the content can be
 * revealed by a swipe or the home button when the layout enables sliding.
 */
public class MainActivity extends SlidingFragmentActivity
{
    private static final String     LOG_TAG = "MainActivity";

    private Fragment                m_content;
    private MainSlideoutFragment    m_slideout;
    /**
     * Static, so it outlives a recreated activity. onCreate and getRecipeListFragment create it
     * lazily, and onCreate puts it in place of any restored RecipeListFragment. That way the
     * static helpers and the visible list always refer to the same object.
     */
    private static RecipeListFragment m_recipeListFragment = null;
    /**
     * Starts as true and is overwritten by each importStatus broadcast with the service's reported
     * state. It is public and static, so it can be read without an activity instance.
     */
    public static boolean           m_sIsImporting = true;
    private ActionBar               m_actionBar;
    /**
     * A new watchdog is created in each onResume and stopped in onPause. The import status
     * receiver passes it the service's process id.
     */
    private ServiceWatchdog         m_watchdog;
    /**
     * Set from the saved state in init or from the launching intent's show_menu extra.
     * switchContent opens the menu once when it is true and then clears it.
     */
    private boolean                 m_showMenu = false;
    private MainNavAdapter          m_navAdapter;
    private NotificationManager     m_notifyMgr = null;
    /**
     * Read from preferences before onCreate clears the stored flag, so on the launch that shows
     * the v2 tour it is still true. firstSlideMenu passes it to SimpleWhatsNew.
     */
    private boolean                 m_firstRunV2 = false;

    /**
     * Receives newRecipe broadcasts and passes the title and toast flag to newRecipe, which hides
     * the progress row, shows the first-import screen once and can show a toast.
     */
    BroadcastReceiver m_newRecipeReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String  strTitle = intent.getStringExtra("com.cheftap.title");
            boolean showToast = intent.getBooleanExtra("com.cheftap.show_toast",false);
            newRecipe(strTitle, showToast);
        }
    };

    /**
     * Receives cancelRecipe broadcasts. It only hides the in-content progress row through
     * recipeCancelled.
     */
    BroadcastReceiver m_recipeCancelledReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            recipeCancelled();
        }
    };

    /**
     * Forwards import progress to the in-content row. When the sender leaves out the numbers, the
     * defaults of 100 max and 50 current draw a half-filled bar.
     */
    BroadcastReceiver m_setProgressReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String title = intent.getStringExtra("com.cheftap.title");
            String subtitle = intent.getStringExtra("com.cheftap.subtitle");
            int    progressMax = intent.getIntExtra("com.cheftap.progress_max",100);
            int    curProgress = intent.getIntExtra("com.cheftap.cur_progress",50);
            boolean hideCancel = intent.getBooleanExtra("com.cheftap.hide_cancel",false);
            MainActivity.this.setProgress(title, subtitle, progressMax, curProgress, hideCancel);
        }
    };

    /**
     * Keeps the import-paused dialog from stacking. It is set when the dialog is shown and cleared
     * by the dialog's button handlers, so further status broadcasts while the dialog is up do not
     * open a second one.
     */
    private boolean m_showingImportPaused = false;
    /**
     * Receives importStatus broadcasts. It updates the shared importing flag, gives the service
     * pid to the watchdog, shows or hides the slideout progress, and then decides whether the
     * import-paused dialog is needed.
     */
    BroadcastReceiver m_importStatusReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final boolean prevStatus = m_sIsImporting;
            m_sIsImporting = intent.getBooleanExtra("com.cheftap.is_importing", false);
            // A missing pid extra arrives as 0 and is passed to the watchdog unchanged.
            int pid = intent.getIntExtra("com.cheftap.pid",0);
            m_watchdog.setServicePid(pid);
            if (m_sIsImporting)
            {
                String title = intent.getStringExtra("com.cheftap.title");
                String subtitle = intent.getStringExtra("com.cheftap.subtitle");
                int    progressMax = intent.getIntExtra("com.cheftap.progress_max",100);
                int    curProgress = intent.getIntExtra("com.cheftap.cur_progress",50);
                boolean hideCancel = intent.getBooleanExtra("com.cheftap.hide_cancel",false);
                m_slideout.handleSetProgress(title, subtitle, progressMax, curProgress, hideCancel);
            }
            else
            {
                m_slideout.hideProgress();
            }

            // If we just stopped importing, then show a dialog if needed
            ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(MainActivity.this);
            int queueCount = db.getURLQueueCount();
            boolean showDialog = true;
            // The dialog is considered only when three things hold: the current user cannot
            // import, URLs are still queued, and the service says it is no longer importing. In
            // any other case the receiver ends here.
            if (!db.currentUserCanImport() && queueCount>0 && !m_sIsImporting)
            {
                final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle(R.string.import_paused_title);
                builder.setNeutralButton(R.string.button_text_dismiss, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        m_showingImportPaused = false;
                    }
                });

                // Make sure we are supposed to show this dialog
                SharedPreferences prefs = Preferences.getDefaultSharedPreferences(MainActivity.this,true);
                boolean dontRemindFree = prefs.getBoolean("import_paused_dont_remind_free", false);
                boolean dontRemindPro = prefs.getBoolean("import_paused_dont_remind_pro", false);
                // There are two opt-outs, one for each variant of the dialog. Only when both are
                // set is the variant choice below skipped. Example: free opted out and pro not
                // gives true here, and the branch below then decides with the flag that applies.
                showDialog = !(dontRemindFree && dontRemindPro);


                // Figure out what version of the dialog to show
                if (showDialog)
                {
                    ServerInfo server = new ServerInfo(MainActivity.this);
                    int recipeCount = db.getRecipeCount();
                    // The variant depends on the local recipe count compared with the server's
                    // free maximum. Example: maxFree 50 with 50 recipes takes the over-limit
                    // branch, because the test is <=. With 49 recipes it takes the under-limit
                    // branch.
                    if (server.maxFree <= recipeCount)
                    {
                        // Over the free recipe limit
                        showDialog = !dontRemindPro;
                        if (showDialog)
                        {
                            // A missing current user gets the anonymous message with a sign-up
                            // button. A signed-in user gets the free-account message with a go-pro
                            // button. Both messages format in the number of queued URLs.
                            if (db.getCurrentUser() == null)
                            {
                                builder.setMessage(String.format(getString(R.string.import_paused_pro_body_anonymous), queueCount));
                                builder.setNegativeButton(R.string.button_text_dont_remind, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        SharedPreferences prefs = Preferences
                                                .getDefaultSharedPreferences(MainActivity.this,
                                                        true);
                                        SharedPreferences.Editor edit = prefs.edit();
                                        // Saved with commit, so the opt-out is written before this
                                        // handler returns. Later status broadcasts then skip the
                                        // over-limit variant.
                                        edit.putBoolean("import_paused_dont_remind_pro", true);
                                        edit.commit();
                                        dialog.dismiss();
                                        m_showingImportPaused = false;
                                    }
                                });
                                builder.setPositiveButton(R.string.button_text_sign_up, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        showSignUp();
                                        dialog.dismiss();
                                        m_showingImportPaused = false;
                                    }
                                });
                            } else
                            {
                                builder.setMessage(String.format(getString(R.string.import_paused_pro_body_free), queueCount));
                                builder.setNegativeButton(R.string.button_text_dont_remind, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        SharedPreferences prefs = Preferences
                                                .getDefaultSharedPreferences(MainActivity.this,
                                                        true);
                                        SharedPreferences.Editor edit = prefs.edit();
                                        edit.putBoolean("import_paused_dont_remind_pro", true);
                                        edit.commit();
                                        dialog.dismiss();
                                        m_showingImportPaused = false;
                                    }
                                });
                                // Opens the upgrade page. There is no explicit dismiss call, but a
                                // standard AlertDialog button closes the dialog after its click
                                // handler runs.
                                builder.setPositiveButton(R.string.go_pro, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        Server.launchGoProPage(MainActivity.this);
                                        m_showingImportPaused = false;
                                    }
                                });
                            }
                        }
                    } else
                    {
                        // Under the free recipe limit
                        showDialog = !dontRemindFree;
                        if (showDialog)
                        {
                            builder.setMessage(String.format(getString(R.string.import_paused_free_body), queueCount));
                            builder.setNegativeButton(R.string.button_text_dont_remind, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    SharedPreferences prefs = Preferences
                                            .getDefaultSharedPreferences(MainActivity.this,
                                                    true);
                                    SharedPreferences.Editor edit = prefs.edit();
                                    edit.putBoolean("import_paused_dont_remind_free", true);
                                    edit.commit();
                                    dialog.dismiss();
                                    m_showingImportPaused = false;
                                }
                            });
                            builder.setPositiveButton(R.string.button_text_sign_up, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    showSignUp();
                                    dialog.dismiss();
                                    m_showingImportPaused = false;
                                }
                            });
                        }

                    }
                }

                // The builder is only shown when the chosen variant is not opted out and no
                // import-paused dialog is already on screen. The flag is set before show, so a
                // broadcast arriving during display is ignored.
                if (showDialog && !m_showingImportPaused)
                {
                    m_showingImportPaused = true;
                    builder.create().show();
                }
            }
        }
    };

    /**
     * Receives restartService broadcasts. It waits 10 seconds on the decor view's message queue
     * and then starts ImportService with the isImporting action, which is the same action used
     * elsewhere to query the service.
     */
    BroadcastReceiver m_restartServiceReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Restart the import service after 10 seconds
            MainActivity.this.getWindow().getDecorView().postDelayed(new Runnable()
            {
                public void run()
                {
                    Intent svcIntent = new Intent("com.tormedor.cheftap.isImporting");
                    svcIntent.setClass(MainActivity.this.getApplicationContext(), ImportService.class);
                    startService(svcIntent);
                }
            }, 10000);
        }
    };

    /**
     * Receives config_changed broadcasts and refreshes the slideout's list through reloadSlideout.
     */
    BroadcastReceiver m_configChangeReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            reloadSlideout();
        }
    };

    /**
     * The interference message is shown only when the intent carries interference=true. A missing
     * extra reads as false, and a null intent does nothing.
     */
    BroadcastReceiver m_adBlockReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent != null)
            {
                boolean adBlocker = intent.getBooleanExtra("interference",false);
                if (adBlocker)
                {
                    AdBlockDetector.showMessage(MainActivity.this);
                }
            }
        }
    };

    /**
     * Null or empty messages are ignored, so the slideout's sync row keeps its previous text
     * instead of going blank.
     */
    BroadcastReceiver m_statusReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String message = intent.getStringExtra("com.cheftap.message");
            if (message != null && message.length()>0)
            {
                m_slideout.handleSyncProgress("Sync progress", message);
            }
        }
    };

    /**
     * Receives syncFinished broadcasts and hides the slideout's sync row.
     */
    BroadcastReceiver m_syncFinishedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            m_slideout.handleSyncHide();
        }
    };

    /**
     * Receives syncError broadcasts. It hides the sync row first and then branches on the error
     * type. A missing type reads as -1, falls to the default case and shows nothing.
     */
    BroadcastReceiver m_syncErrorReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            m_slideout.handleSyncHide();
            int error = intent.getIntExtra("com.cheftap.sync_error_type", -1);
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            switch (error)
            {
                case IntentExtras.SYNC_ERROR_UPGRADE: // incompatible version
                    // A version mismatch is not shown as a dialog. Instead it opens
                    // NotificationActivity with extras marking it as a notification and as an
                    // update prompt.
                    Intent launchIntent = new Intent(MainActivity.this,NotificationActivity.class);
                    String title = getString(R.string.sync_error_min_version_title);
                    launchIntent.putExtra("com.cheftap.is_notification",true);
                    launchIntent.putExtra("com.cheftap.title",title);
                    launchIntent.putExtra("com.cheftap.message",getString(R.string.sync_error_min_version_body));
                    launchIntent.putExtra("com.cheftap.is_update", true);
                    startActivity(launchIntent);
                    break;

                case IntentExtras.SYNC_ERROR_ACTIVATE: // account not activated
                    builder.setTitle(R.string.sync_error_activate_title);
                    builder.setMessage(R.string.sync_error_activate_body);
                    builder.setPositiveButton(R.string.button_text_resend_activation, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // The server object is built with empty credentials. The resend call
                            // uses the current user's username from the database and runs on the
                            // AsyncTask thread pool, so the network request stays off the main
                            // thread. XML-RPC failures are only logged.
                            final Server server = new Server(MainActivity.this,"","");
                            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                                @Override
                                public void run()
                                {
                                    try
                                    {
                                        UserInfo info = ChefTapDBAdapter.getInstance(MainActivity.this).getCurrentUser();
                                        server.resendActivation(info.username);
                                    } catch (XMLRPCException e)
                                    {
                                        Log.e(LOG_TAG,"Unable to resend activation link", e);
                                    }
                                }
                            });
                        }
                    });
                    builder.setNegativeButton(R.string.button_text_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                    break;

                case IntentExtras.SYNC_ERROR_SUSPENDED: // account suspended
                    // Uses the server-supplied reason when one is present. A missing or empty
                    // reason falls back to default text, and the result is formatted into the body
                    // string.
                    String message = intent.getStringExtra("com.cheftap.sync_error_message");
                    if (message == null || message.length() == 0)
                    {
                        message = getString(R.string.sync_error_suspended_default_message);
                    }
                    builder.setTitle(R.string.sync_error_suspended_title);
                    builder.setMessage(String.format(getString(R.string.sync_error_suspended_body), message));
                    builder.setPositiveButton(R.string.button_text_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                    break;

                case IntentExtras.SYNC_ERROR_SIGNIN: // the user has to sign in again
                    // showSignIn starts it for a result (code 22); onActivityResult only forwards
                    // to the base class.
                    SigninActivity.showSignIn(MainActivity.this, RequestCodes.SIGN_IN);
                    break;

                case IntentExtras.SYNC_ERROR_LOCKED: // account locked
                    // Reuses the message variable from the suspended case. It shares that case's
                    // title but has its own default text and body format.
                    message = intent.getStringExtra("com.cheftap.sync_error_message");
                    if (message == null || message.length() == 0)
                    {
                        message = getString(R.string.sync_error_locked_default_message);
                    }
                    builder.setTitle(R.string.sync_error_suspended_title);
                    builder.setMessage(String.format(getString(R.string.sync_error_locked_body), message));
                    builder.setPositiveButton(R.string.button_text_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Runs setup in a fixed order: fragments, sliding menu, deep link, intent handling, then
     * first-launch work, alarms and sync scheduling. Failures in super.onCreate and in
     * setSlidingActionBarEnabled are logged and startup continues.
     */
    @Override
    @SuppressLint("StaticFieldLeak")
    public void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);
        } catch (Throwable tr)
        {
            Log.w(LOG_TAG,tr);
        }
        // Keeps the static list fragment across recreations, so the list and its state are not
        // rebuilt on each create.
        if (m_recipeListFragment == null)
        {
            m_recipeListFragment = new RecipeListFragment();
        }

        Photo.setMainDimensions(this);

        try
        {
            setSlidingActionBarEnabled(false);
        } catch (Throwable tr)
        {
            Log.w(LOG_TAG, tr);
        }
        // The content layout is set before the import service is started and before the view
        // lookups below. That is why findViewById can then find the bottom navigation and, in some
        // layouts, the slideout frame.
        setContentView(R.layout.content_frame);

        // Start the import service
        startService(new Intent("com.tormedor.cheftap.startImport", null, getApplicationContext(), ImportService.class));

        // Typing starts a local search
        setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);

        // When the beta has ended, BetaEndActivity is started and this activity finishes.
        // Everything in the else branch is skipped, including fragment setup, init and
        // first-launch work.
        if (BetaEndActivity.isBetaOver())
        {
            Intent intent = new Intent(this, BetaEndActivity.class);
            startActivity(intent);
            finish();
        }
        else
        {
            try
            {
                // A failure to create the cookie sync manager is logged and startup continues.
                CookieSyncManager.createInstance(this);
            }
            catch (Throwable tr)
            {
                Log.e(LOG_TAG,"Unable to create the cookie sync manager",tr);
            }
            m_actionBar = getSupportActionBar();

            BottomNavigationView navigation = findViewById(R.id.bottom_navigation);
            // The listener is given R.id.navigation_recipes, which identifies this screen's bottom
            // navigation item.
            navigation.setOnNavigationItemSelectedListener(new BottomNavSelectionListener(this, navigation, R.id.navigation_recipes));

            // The layout decides how the slideout is shown. If the content layout has no
            // slideout_frame, the slideout goes into the sliding menu's behind view and can be
            // opened by a swipe or the home button. If the layout already holds the frame, a blank
            // view fills the behind slot and sliding is turned off. Later checks tell the two
            // cases apart by testing the touch mode against TOUCHMODE_NONE.
            if (findViewById(R.id.slideout_frame) == null)
            {
                // Set the Behind View on Phones
                setBehindContentView(R.layout.slideout_frame);
                getSlidingMenu().setSlidingEnabled(true);
                getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
                m_actionBar.setDisplayHomeAsUpEnabled(true);
            }
            else
            {
                // add a dummy view
                View v = new View(this);
                setBehindContentView(v);
                getSlidingMenu().setSlidingEnabled(false);
                getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
            }
            // The second argument is a mask, so only the show-title option is cleared and the
            // other display options stay as they are.
            m_actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);

            try
            {
                // A restored RecipeListFragment is replaced by the static instance, so a second
                // list fragment is never used. Any failure here leaves m_content null, and the
                // default below then applies.
                if (savedInstanceState != null)
                    m_content = getSupportFragmentManager().getFragment(savedInstanceState, "m_content");
                if (m_content instanceof RecipeListFragment)
                    m_content = m_recipeListFragment;
            }
            catch (Throwable tr)
            {
                Log.e(LOG_TAG, "Unable to retrieve fragment info", tr);
            }

            if (m_content == null)
                m_content = m_recipeListFragment;

            // set the Above View
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // The content and the slideout are placed in two separate transactions. commit
            // schedules them rather than running them at once, so the fragments are not yet
            // attached when onCreate continues.
            ft.replace(R.id.content_frame, m_content);
            ft.commit();

            // set the Behind View
            m_slideout = new MainSlideoutFragment();
            ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.slideout_frame, m_slideout);
            ft.commit();

            // customize the SlidingMenu
            SlidingMenu sm = getSlidingMenu();
            // Menu settings: the menu opens from the left, offset and shadow come from resources,
            // and 0.25 sets both the behind view's scroll scale and the fade amount.
            sm.setMode(SlidingMenu.LEFT);
            sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
            sm.setShadowWidthRes(R.dimen.shadow_width);
            sm.setShadowDrawable(R.drawable.shadow);
            sm.setBehindScrollScale(0.25f);
            sm.setFadeDegree(0.25f);

            // Each time the menu opens, it asks ImportService about its import state and hides the
            // sync row if no sync is running. The slideout therefore shows current state whenever
            // it becomes visible.
            sm.setOnOpenListener(new SlidingMenu.OnOpenListener() {
                @Override
                public void onOpen()
                {
                    // Post a message to the service to see if an import is in progress
                    Intent svcIntent = new Intent("com.tormedor.cheftap.isImporting");
                    svcIntent.setClass(MainActivity.this.getApplicationContext(), ImportService.class);
                    MainActivity.this.startService(svcIntent);

                    if (!SyncAdapter.isSyncing())
                    {
                        m_slideout.handleSyncHide();
                    }
                }
            });

            // Each time the menu finishes closing, the change_photo broadcast is sent.
            sm.setOnClosedListener(new SlidingMenu.OnClosedListener() {
                @Override
                public void onClosed()
                {
                    Intent intent = new Intent("com.tormedor.cheftap.beta.change_photo");
                    sendBroadcast(intent);
                }
            });

            // A recipe_id extra on the launching intent opens that recipe in RecipeActivity on top
            // of this screen.
            String strRecipeId = getIntent().getStringExtra("com.cheftap.recipe_id");
            if (strRecipeId != null)
            {
                Intent intent = new Intent(this, RecipeActivity.class);
                intent.putExtra("com.cheftap.recipe_id", strRecipeId);
                startActivity(intent);
            }

            // Runs after both fragments are committed. It restores the saved menu flag or handles
            // the launching intent.
            init(savedInstanceState);

            // First-launch work is skipped when the activity is already finishing.
            if (!isFinishing())
            {
                // Product Tour
                final SharedPreferences prefs = Preferences
                        .getDefaultSharedPreferences(MainActivity.this, true);
                boolean firstRun = prefs.getBoolean("first_run", true);
                m_firstRunV2 = prefs.getBoolean("first_run_v2", true);

                // A fresh install shows the tour and clears both flags. An install that already
                // ran but has not seen the v2 tour sees it and clears only first_run_v2. Only when
                // neither tour is due does the background sign-in check run on this launch.
                if (firstRun)
                {
                    Intent intent = new Intent(this, TourActivity.class);
                    intent.putExtra("com.cheftap.product_tour", "com.cheftap.tour_new");
                    startActivity(intent);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean("first_run", false);
                    edit.putBoolean("first_run_v2", false);
                    edit.apply();
                } else if (m_firstRunV2)
                {
                    Intent intent = new Intent(this, TourActivity.class);
                    intent.putExtra("com.cheftap.product_tour", "com.cheftap.tour_new");
                    startActivity(intent);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean("first_run_v2", false);
                    edit.apply();
                } else
                {
                    // Check the sign in and pre-load the classifier in the background
                    new AsyncTask<Void,Void,Void>()
                    {
                        @Override
                        protected Void doInBackground(Void... arg0)
                        {
                            try
                            {
                                Thread.sleep(1000);
                            }
                            catch (Throwable tr)
                            {
                                // do nothing
                            }
                            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                            // Check the User's Auth Info
                            NetworkManager nm = new NetworkManager(MainActivity.this);
                            if (nm.isConnected())
                            {
                                Account curAccount = null;
                                final AccountManager mgr = AccountManager.get(MainActivity.this);
                                Account[] accounts = mgr.getAccountsByType("com.tormedor.cheftap.acct_type");

                                // Find the account that matches the user in the DB
                                String username = ChefTapDBAdapter.getCurrentUsername(MainActivity.this);
                                String email = ChefTapDBAdapter.getCurrentUserEmail(MainActivity.this);
                                // Account names are compared with the database username without
                                // regard to case. The loop keeps the last match, and an empty
                                // username or an empty account list leaves curAccount null.
                                if (accounts.length > 0 && username.length() != 0)
                                {
                                    for (int i = 0; i < accounts.length; i++)
                                    {
                                        if (accounts[i].name.toLowerCase().equals(username.toLowerCase()))
                                        {
                                            curAccount = accounts[i];
                                        }
                                    }
                                }

                                // A signed in user without a matching account has to sign in again
                                if (email != null && email.length()>0 && curAccount == null)
                                {
                                    Intent broadcast = new Intent("com.tormedor.cheftap.syncError");
                                    broadcast.putExtra("com.cheftap.sync_error_type", IntentExtras.SYNC_ERROR_SIGNIN);
                                    MainActivity.this.sendBroadcast(broadcast);
                                } else if (curAccount != null)
                                {
                                    try
                                    {
                                        // blockingGetAuthToken must not run on the main thread,
                                        // which is why this code sits in doInBackground. With
                                        // notifyAuthFailure set to true, the account manager posts
                                        // a notification when user input is needed instead of
                                        // returning an intent. Any failure here is only logged.
                                        String authtoken = mgr.blockingGetAuthToken(curAccount, "com.tormedor.cheftap.token_type", true);

                                        Server server = new Server(MainActivity.this, curAccount.name, authtoken);
                                        if (!server.checkLogin())
                                        {
                                            // We have to sign the user back in
                                            Intent broadcast = new Intent("com.tormedor.cheftap.syncError");
                                            broadcast.putExtra("com.cheftap.sync_error_type", IntentExtras.SYNC_ERROR_SIGNIN);
                                            MainActivity.this.sendBroadcast(broadcast);
                                        }
                                    } catch (Throwable tr)
                                    {
                                        Log.e(LOG_TAG, "Unable to check sign in credentials...", tr);
                                    }
                                }
                            }

                            // load grocery classifier
                            try
                            {
                                ChefTapDBAdapter.getInstance(MainActivity.this).loadGroceryClassifier();
                            } catch (Throwable tr)
                            {
                                Log.e(LOG_TAG, "Unable to load the grocery classifier!", tr);
                            }
                            // Called only for its side effect of creating the shared grocery
                            // collection in the background.
                            GroceryListCollection.getInstance(MainActivity.this);
                            return null;
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,(Void[])null);
                }

                // An empty install date means none has been recorded yet. The rating branch below
                // stores the current DBTime string the first time it runs.
                final String installDate = prefs.getString("install_date","");
                boolean ratingRequested = prefs.getBoolean("rating_requested",false);

                String currentRecipe = prefs.getString("current_recipe", "");
                // A stored current_recipe reopens that recipe, and the rating check is skipped on
                // that launch.
                if (currentRecipe.length() > 0)
                {
                    Intent intent = new Intent(this, RecipeActivity.class);
                    intent.putExtra("com.cheftap.recipe_id", currentRecipe);
                    startActivity(intent);
                } else if (!ratingRequested)
                {
                    DBTime now = new DBTime();

                    SharedPreferences.Editor edit = prefs.edit();
                    if (installDate.length() > 0)
                    {
                        DBTime install = new DBTime(installDate);

                        double weeks = now.getSpanWeeks(install);
                        // The rating screen opens when getSpanWeeks reports 2 or more. Example:
                        // 2.1 opens RateRequestActivity once and saves rating_requested, so it is
                        // never asked again. A value of 1.4 writes nothing, and the check repeats
                        // on a later launch.
                        if (weeks >= 2)
                        {
                            Intent intent = new Intent(this, RateRequestActivity.class);
                            startActivity(intent);
                            edit.putBoolean("rating_requested", true);
                            edit.apply();
                        }
                    }
                    else
                    {
                        edit.putString("install_date", now.getDBTime());
                        edit.apply();
                    }
                }

                // The navigation dropdown uses MainNavAdapter. m_navListener maps its positions to
                // sorts and view modes.
                m_actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

                m_navAdapter = new MainNavAdapter(this);
                m_actionBar.setListNavigationCallbacks(m_navAdapter, m_navListener);

                // Set up the alarm, every 24 hours, see if Cloud Messaging needs to get setup
                PendingIntent pending = PendingIntent.getBroadcast(this, RequestCodes.REGISTER_DEVICE,
                        new Intent(this, CloudMessagingAlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE);
                AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
                if (alarm != null)
                {
                    // The first alarm fires one day from now on the elapsed-realtime clock and
                    // then repeats daily. ELAPSED_REALTIME_WAKEUP wakes the device, and the
                    // inexact schedule lets the system batch the alarm. Setting it again with the
                    // same PendingIntent replaces the earlier alarm instead of adding a second
                    // one.
                    alarm.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, pending);
                }

                // Schedule an auto-sync be performed
                SyncService.scheduleSync(this);
            }
        }
    }

    /**
     * Opens the slide menu once to show it to the user, two seconds after this call. While the
     * window has no focus or a what's-new screen is showing, it posts itself again. When the menu
     * has already been shown, or sliding is off, it shows what's-new or, below Lollipop, a
     * one-time last-update dialog.
     */
    private void firstSlideMenu()
    {
        SharedPreferences prefs = Preferences
                .getDefaultSharedPreferences(this, true);
        // The delayed first opening is tried only while first_slideout is unset and sliding is
        // enabled. In the fixed-panel layout it falls straight to the what's-new branch.
        if (prefs.getBoolean("first_slideout", true) && getSlidingMenu().isSlidingEnabled())
        {
            getWindow().getDecorView().postDelayed(new Runnable()
            {
                public void run()
                {
                    if (hasWindowFocus())
                    {
                        // If we are showing whats new, then postpone this
                        if (new SimpleWhatsNew(MainActivity.this).show(m_firstRunV2))
                        {
                            // Calling itself posts another two-second wait, so it polls every two
                            // seconds and does not loop immediately.
                            firstSlideMenu();
                        } else if (getSlidingMenu().getTouchModeAbove() != SlidingMenu.TOUCHMODE_NONE)
                        {
                            getSlidingMenu().showMenu(true);
                            SharedPreferences prefs = Preferences
                                    .getDefaultSharedPreferences(MainActivity.this, true);
                            SharedPreferences.Editor edit = prefs.edit();
                            edit.putBoolean("first_slideout", false);
                            edit.apply();
                        }
                    } else
                    {
                        // need to wait for the window to have focus
                        firstSlideMenu();
                    }
                }
            }, 2000); // milliseconds
        } else
        {
            // What's new from last update
            if (!new SimpleWhatsNew(this).show(m_firstRunV2))
            {
                // Only show this below Lollipop
                boolean lastUpdateShown = prefs.getBoolean("first_last_update", false);
                // The dialog appears only when SimpleWhatsNew showed nothing, the OK button has
                // not been pressed before, and the platform is older than Lollipop. Pressing OK
                // stores first_last_update.
                if (!lastUpdateShown && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                {
                    String androidVersionName = UserInfo.getAndroidName();

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.last_update_title);
                    builder.setMessage(getString(R.string.last_update_body,Build.VERSION.RELEASE,androidVersionName));
                    builder.setNeutralButton(R.string.button_text_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            SharedPreferences prefs = Preferences
                                    .getDefaultSharedPreferences(MainActivity.this, true);
                            SharedPreferences.Editor edit = prefs.edit();
                            edit.putBoolean("first_last_update", true);
                            edit.apply();
                        }
                    });
                    builder.create().show();
                }
            }
        }
    }

    /**
     * On recreation it reads only the saved menu flag and does not process the intent again. On a
     * fresh start it handles the launching intent.
     */
    private void init(Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            m_showMenu = savedInstanceState.getBoolean("com.cheftap.show_menu");
        }
        else
        {
            handleIntent(getIntent());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // The home button toggles the sliding menu, and the item is still passed to the
                // base class.
                toggle();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        try
        {
            super.onSaveInstanceState(outState);
            // putFragment requires m_content to be attached to this fragment manager. If saving
            // fails, the failure is logged and the state is left partly saved.
            getSupportFragmentManager().putFragment(outState, "m_content", m_content);

            // The menu state is saved only when sliding is active. In the fixed-panel layout the
            // key is left out, and init then reads false.
            if (getSlidingMenu().getTouchModeAbove() != SlidingMenu.TOUCHMODE_NONE)
                outState.putBoolean("com.cheftap.show_menu", getSlidingMenu().isMenuShowing());
        } catch (Throwable tr)
        {
            Log.w(LOG_TAG,tr);
        }
    }

    /**
     * Records the new content and replaces the content frame only when a different fragment is
     * showing. It then posts to the next pass of the main loop so the menu is either opened once,
     * when m_showMenu asks for it, or closed to show the content.
     */
    public void switchContent(Fragment fragment)
    {
        try
        {
            m_content = fragment;
            Fragment curFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);

            if (curFragment != fragment)
            {
                FragmentTransaction ft = getSupportFragmentManager()
                        .beginTransaction();
                // The current fragment is detached before the replace, and the new one is attached
                // after it. This lets an already-detached fragment, such as the static list, show
                // again.
                if (curFragment != null) ft.detach(curFragment);
                ft.replace(R.id.content_frame, fragment);
                ft.attach(fragment);
                ft.commit();
            }

            Handler h = new Handler();
            h.post(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        if (m_showMenu && MainActivity.this.getSlidingMenu().getTouchModeAbove() != SlidingMenu.TOUCHMODE_NONE)
                        {
                            getSlidingMenu().showMenu(true);
                            m_showMenu = false;
                        }
                        else
                        {
                            getSlidingMenu().showContent();
                        }
                        // When no android.R.id.list view is found in the window, the slideout
                        // fragment is put back into its frame, which rebuilds its list.
                        if (MainActivity.this.findViewById(android.R.id.list) == null)
                        {
                            FragmentTransaction ft = getSupportFragmentManager()
                                    .beginTransaction();
                            ft.replace(R.id.slideout_frame, MainActivity.this.m_slideout);
                            ft.commit();
                        }
                    } catch (Throwable tr)
                    {
                        Log.w(LOG_TAG,tr);
                    }
                }
            });
        } catch (Throwable th)
        {
            Log.w(LOG_TAG,th);
        }
    }

    /**
     * Asks the navigation dropdown adapter to redraw from its current data.
     */
    public void updateRecipeCount(int count)
    {
        m_navAdapter.notifyDataSetChanged();
    }

    /**
     * Delegates to the static list fragment.
     */
    public int getRecipeCount()
    {
        return m_recipeListFragment.getRecipeCount();
    }

    //
    // Account Details
    //

    public void showSignIn()
    {
        // Waits 50 ms and then starts sign-in for a result under RequestCodes.AUTHENTICATOR, and
        // closes the menu so the content is showing on return.
        Handler h = new Handler();
        h.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                SigninActivity.showSignIn(MainActivity.this, RequestCodes.AUTHENTICATOR);
                MainActivity.this.getSlidingMenu().showContent();
            }
        }, 50);
    }

    /**
     * Waits 50 ms, then opens SignupActivity and closes the menu.
     */
    public void showSignUp()
    {
        Handler h = new Handler();
        h.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                Intent intent = new Intent(MainActivity.this, SignupActivity.class);
                startActivity(intent);
                MainActivity.this.getSlidingMenu().showContent();
            }
        }, 50);
    }

    /**
     * Back is handled in this order. First the list's delete mode is left. Next a closed slide
     * menu is opened when sliding is active. Only after that is the activity exited through the
     * base class.
     */
    @Override
    public void onBackPressed()
    {
        // Leave the picture view for the list view first
        boolean handled = false;
        Fragment curFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (curFragment == m_recipeListFragment)
        {
            if (m_recipeListFragment.getViewMode() == RecipeAdapter.VIEW_MODE_DELETE)
            {
                m_recipeListFragment.setViewMode(RecipeAdapter.VIEW_MODE_NORMAL);
                handled = true;
            }
        }
        if (!handled)
        {
            try
            {
                if (!getSlidingMenu().isMenuShowing() && getSlidingMenu().getTouchModeAbove() != SlidingMenu.TOUCHMODE_NONE)
                {
                    getSlidingMenu().showMenu(true);
                }
                else
                {
                    super.onBackPressed();
                }
            } catch (Throwable tr)
            {
                Log.w(LOG_TAG,tr);
            }
        }
    }

    /**
     * Undoes onResume's registrations and stops the watchdog. The first seven receivers share one
     * try block. The three sync receivers each have their own try block, so a failure on one of
     * them does not skip the others.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        if (m_watchdog != null)
            m_watchdog.stop();
        try
        {
            unregisterReceiver(m_newRecipeReceiver);
            unregisterReceiver(m_recipeCancelledReceiver);
            unregisterReceiver(m_setProgressReceiver);
            unregisterReceiver(m_importStatusReceiver);
            unregisterReceiver(m_restartServiceReceiver);
            unregisterReceiver(m_adBlockReceiver);
            unregisterReceiver(m_configChangeReceiver);
        }
        catch (Throwable tr)
        {
            Log.e(LOG_TAG,"Unable to unregister receivers",tr);
        }
        try
        {
            unregisterReceiver(m_statusReceiver);
        } catch (Throwable e) {}
        try
        {
            unregisterReceiver(m_syncFinishedReceiver);
        } catch (Throwable e) {}
        try
        {
            unregisterReceiver(m_syncErrorReceiver);
        } catch (Throwable e) {}
    }

    @Override
    protected void onStop()
    {
        try
        {
            super.onStop();
        } catch (Throwable tr)
        {
            Log.w(LOG_TAG,tr);
        }
    }

    // If the super call throws, restart the activity
    @Override
    protected void onStart()
    {
        try
        {
            super.onStart();
        }
        catch (Throwable tr)
        {
            Log.w(LOG_TAG,tr);
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Each resume does the following: starts the messaging, feed and ingredient services; cancels
     * the new-recipe notification; registers the receivers; creates a new watchdog; requests a
     * sync when one is due; and posts the restore of view and sort settings.
     */
    @Override
    @SuppressLint("StaticFieldLeak")
    protected void onResume()
    {
        super.onResume();

        // Make sure linked to the messaging backend
        MessageClientFactory.getClient(this);

        // Make sure the feed service is running
        Intent intent = new Intent(this, FeedService.class);
        startService(intent);

        // Preparse ingredients
        IngredientPreparserService.startActionPreparse(getApplicationContext());

        m_notifyMgr = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
        if (m_notifyMgr != null)
        {
            // The new-recipe notification is cleared, since its content is visible once this
            // screen is showing.
            m_notifyMgr.cancel(NotificationIds.NEW_RECIPE);
        }
        registerAppReceiver(m_newRecipeReceiver, new IntentFilter("com.tormedor.cheftap.newRecipe"));
        registerAppReceiver(m_recipeCancelledReceiver, new IntentFilter("com.tormedor.cheftap.cancelRecipe"));
        registerAppReceiver(m_setProgressReceiver, new IntentFilter("com.tormedor.cheftap.setProgress"));
        registerAppReceiver(m_importStatusReceiver, new IntentFilter("com.tormedor.cheftap.importStatus"));
        registerAppReceiver(m_restartServiceReceiver, new IntentFilter("com.tormedor.cheftap.restartService"));
        registerAppReceiver(m_adBlockReceiver, new IntentFilter("com.tormedor.cheftap.networkInterference"));
        registerAppReceiver(m_configChangeReceiver, new IntentFilter("com.tormedor.cheftap.config_changed"));
        registerAppReceiver(m_statusReceiver, new IntentFilter("com.tormedor.cheftap.syncProgress") );
        registerAppReceiver(m_syncFinishedReceiver, new IntentFilter("com.tormedor.cheftap.syncFinished") );
        registerAppReceiver(m_syncErrorReceiver, new IntentFilter("com.tormedor.cheftap.syncError") );

        // Set up a watchdog on the service
        m_watchdog = new ServiceWatchdog(this);

        // The sync row in the slideout is hidden unless a sync is running. A sync is only
        // considered when the last one was more than 30 minutes ago; the request is made off the
        // main thread.
        if (!SyncAdapter.isSyncing())
        {
            // m_slideout was created in onCreate. It is hidden here on every resume when no sync
            // is running, so a row left from a finished sync disappears.
            m_slideout.handleSyncHide();

            // If it's been long enough, request a sync (only if we need to do a sync)
            if (SyncService.minutesSinceSync(this) > 30)
            {
                new AsyncTask<Void,Void,Void>()
                {
                    @Override
                    protected Void doInBackground(Void... voids)
                    {
                        // The sync adapter asks the server whether a sync is needed
                        SyncService.startSync(MainActivity.this, true, true, true, false);
                        return null;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        Handler handler = new Handler();
        // Posted to run after onResume returns, once the fragments committed in onCreate are in
        // place.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                SharedPreferences prefs = Preferences
                        .getDefaultSharedPreferences(MainActivity.this, true);

                // view
                String mode = prefs.getString("default_view","pictures");
                // Any stored value other than pictures, including list, selects the list mode.
                if (mode.equals("pictures"))
                {
                    m_recipeListFragment.setMode(RecipeAdapter.MODE_PICTURE);
                    switchContent(m_recipeListFragment);
                }
                else
                {
                    m_recipeListFragment.setMode(RecipeAdapter.MODE_LIST);
                    switchContent(m_recipeListFragment);
                }

                // sort
                String sort = prefs.getString("default_sort", "new");
                // Positions 2 to 5 match the cases in m_navListener. Selecting one calls the
                // listener, which stores the sort again and re-sorts. The default value new
                // changes no selection here.
                if (sort != null)
                {
                    if (sort.equals("viewed"))
                    {
                        m_actionBar.setSelectedNavigationItem(2);
                    }
                    else if (sort.equals("prepared"))
                    {
                        m_actionBar.setSelectedNavigationItem(3);
                    }
                    else if (sort.equals("az"))
                    {
                        m_actionBar.setSelectedNavigationItem(4);
                    }
                    else if (sort.equals("favs"))
                    {
                        m_actionBar.setSelectedNavigationItem(5);
                    }
                }

                firstSlideMenu();
            }
        });
    }

    /**
     * Used for all ten receivers, so each registration follows the same platform rule about
     * exporting receivers.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        // From TIRAMISU on, the receiver is registered as not exported, so only
        // this app's own broadcasts reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else
        {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // An intent delivered to the running activity goes through the same handling as the one
        // that launched it.
        handleIntent(intent);
    }

    /**
     * Makes the intent the current one, reads its show_menu flag, clears the new-recipe
     * notification and asks ImportService about its state. It then acts on the intent's action:
     * search, view, beta invite, network error or shopping list.
     */
    private void handleIntent(Intent intent)
    {
        setIntent(intent);

        m_showMenu = intent.getBooleanExtra("com.cheftap.show_menu",false);

        m_notifyMgr = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        if (m_notifyMgr != null)
        {
            m_notifyMgr.cancel(NotificationIds.NEW_RECIPE);
        }

        // Post a message to the service to see if an import is in progress
        Intent svcIntent = new Intent("com.tormedor.cheftap.isImporting");
        svcIntent.setClass(this.getApplicationContext(),ImportService.class);
        startService(svcIntent);

        if (Intent.ACTION_SEARCH.equals(intent.getAction()))
        {
            String query = intent.getStringExtra("query");

            // A null, empty or whitespace-only query opens the search dialog. Any other query is
            // saved as LastSearch, and a recipe list in the content is filtered with the
            // last-search filter.
            if (query == null || query.trim().length() <= 0)
            {
                onSearchRequested(); // forward to search dialog
            }
            else
            {
                SharedPreferences.Editor editor = Preferences
                        .getDefaultSharedPreferences(this, true).edit();
                editor.putString("LastSearch", query);
                editor.apply();

                if (m_content instanceof RecipeListFragment)
                {
                    ((RecipeListFragment) m_content).setFilter(this,
                            "com.cheftap.filter_last_search", null, "Search");
                }
            }
        }
        else if (Intent.ACTION_VIEW.equals(intent.getAction()))
        {
            try
            {
                String rowId = "";
                Uri uri = intent.getData();
                if (uri != null)
                    rowId = uri.getLastPathSegment();
                // A last path segment of -1 starts a feed search with the user_query extra. Any
                // other segment is a search row id that is mapped to a recipe id. Example: a URI
                // ending in 42 becomes rowId "42". A failure is logged and nothing opens.
                if (rowId.equals("-1")) // search URL
                {
                    Intent searchIntent = new Intent(this, FeedViewActivity.class);
                    searchIntent.putExtra("com.cheftap.search_term", intent.getExtras().get("user_query").toString());
                    startActivity(searchIntent);
                }
                else
                {
                    ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance(this);
                    String recipeId = dbAdapter.getSearchRecipeId(rowId);

                    Intent recipeIntent = new Intent(this, RecipeActivity.class);
                    recipeIntent.putExtra("com.cheftap.recipe_id", recipeId);
                    startActivity(recipeIntent);
                }
            } catch (Throwable tr)
            {
                Log.w(LOG_TAG,tr);
            }
        }
        else if ("com.cheftap.beta_invite".equals(intent.getAction()))
        {
            // Clears the beta invite notification and opens sign-up.
            m_notifyMgr.cancel(NotificationIds.BETA_INVITE);
            Intent signupIntent = new Intent(this,SignupActivity.class);
            startActivity(signupIntent);
        }
        else if ("com.cheftap.network_error_action".equals(intent.getAction()))
        {
            // Both network error notifications are cleared before the dialog shows the error text
            // carried in the intent.
            m_notifyMgr.cancel(NotificationIds.NETWORK_ERROR_IMPORT);
            m_notifyMgr.cancel(NotificationIds.NETWORK_ERROR_SYNC);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.alert_network_error_title);
            builder.setMessage(intent.getStringExtra("com.cheftap.network_error"));
            builder.setNeutralButton(R.string.button_text_ok, null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
        else if ("com.cheftap.pinterest_action".equals(intent.getAction()))
        {
            // nothing to do for Pinterest results
        }
        else if ("com.cheftap.show_shop_list_action".equals(intent.getAction()))
        {
            // Opens the shopping list list screen.
            Intent intentGroceryList = new Intent(this, ShoppingListListActivity.class);
            startActivity(intentGroceryList);
        }
    }

    /**
     * Shows the in-content progress row only when the title is non-empty. Example: an empty title
     * with subtitle x passes the outer test, fails the inner one, and the row is hidden. If the
     * layout has no progress_notification view, nothing happens.
     */
    private void handleSetProgress(String title, String subtitle,int progressMax,int curProgress, boolean hideCancel)
    {
        View progress = findViewById(R.id.progress_notification);
        if (progress != null)
        {
            if ((title != null && title.length() > 0) || (subtitle != null && subtitle.length() > 0))
            {
                progress.setVisibility(View.VISIBLE);
                if (title != null && title.length() > 0)
                {
                    TextView titleView = (TextView) progress.findViewById(R.id.notification_import_line_1);
                    titleView.setText(title);
                    // A null subtitle leaves the previous second line as it was, while an empty
                    // one clears it.
                    if (subtitle != null)
                    {
                        TextView subtitleView = (TextView) progress.findViewById(R.id.notification_import_line_2);
                        subtitleView.setText(subtitle);
                    }
                    ProgressBar bar = (ProgressBar) progress.findViewById(R.id.notification_import_progress);
                    bar.setMax(progressMax);
                    bar.setProgress(curProgress);
                    // INVISIBLE hides the cancel button but keeps its space, so the row's layout
                    // does not shift.
                    if (hideCancel)
                    {
                        progress.findViewById(R.id.button_cancel).setVisibility(View.INVISIBLE);
                    } else
                    {
                        progress.findViewById(R.id.button_cancel).setVisibility(View.VISIBLE);
                    }
                } else
                {
                    progress.setVisibility(View.GONE);
                }
            } else
            {
                progress.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only a recipe list shown as the content is reloaded.
     */
    public void reloadLists()
    {
        if (m_content instanceof RecipeListFragment)
            ((RecipeListFragment)m_content).reloadLists();
    }

    /**
     * Requires onCreate to have created m_slideout.
     */
    public void reloadSlideout()
    {
        m_slideout.refreshList();
    }

    /**
     * Does nothing while the static fragment does not exist, so callers can use it before any
     * activity has been created.
     */
    public static void updateRecipe(Recipe recipe, Context context)
    {
        if (m_recipeListFragment != null && recipe!= null)
        {
            m_recipeListFragment.updateRecipe(recipe, context);
        }
    }

    public static void removeRecipe(String recipeId)
    {
        if (m_recipeListFragment != null)
        {
            m_recipeListFragment.removeRecipe(recipeId);
        }
    }

    public static void clearRecipeList()
    {
        if (m_recipeListFragment != null)
        {
            m_recipeListFragment.clearRecipeList();
        }
    }

    /**
     * Runs on the UI thread, so callers on other threads can use it. The first_import flag is
     * committed synchronously, so FirstImportActivity opens only once.
     */
    public void newRecipe(final String strTitle, final boolean showToast)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                View progress = findViewById(R.id.progress_notification);
                if (progress != null)
                {
                    progress.setVisibility(View.GONE);
                }

                SharedPreferences prefs = Preferences.getDefaultSharedPreferences(MainActivity.this,true);
                if (prefs.getBoolean("first_import", true))
                {
                    Intent intent = new Intent(MainActivity.this, FirstImportActivity.class);
                    MainActivity.this.startActivity(intent);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean("first_import",false);
                    edit.commit();
                }

                if (showToast)
                {
                    // The toast formats the recipe title into the new-recipe string.
                    Toast.makeText(MainActivity.this, String.format(MainActivity.this.getString(R.string.toast_new_recipe),strTitle), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Hides only the in-content progress row. The slideout progress is handled by the import
     * status receiver.
     */
    public void recipeCancelled()
    {
        View progress = findViewById(R.id.progress_notification);
        if (progress != null)
        {
            progress.setVisibility(View.GONE);
        }
    }

    /**
     * Posts the progress update to the UI thread so it can be called from any thread.
     */
    public void setProgress(final String title,final String subtitle,final int progressMax,final int curProgress, final boolean hideCancel)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                handleSetProgress(title, subtitle, progressMax, curProgress, hideCancel);
            }
        });
    }

    //
    // OnNavigationListener Methods
    //

    private ActionBar.OnNavigationListener m_navListener = new ActionBar.OnNavigationListener()
    {
        // Positions 1 to 5 store a sort key and mark it in the adapter. Positions 7 and 8 store
        // and apply list or picture view. Any other position changes nothing. Each case commits
        // before sort() reads the stored key back, so the list always reflects the saved sort.
        @Override
        public boolean onNavigationItemSelected(int itemPosition, long itemId)
        {
            SharedPreferences prefs = Preferences
                    .getDefaultSharedPreferences(MainActivity.this, true);
            SharedPreferences.Editor edit = prefs.edit();
            switch (itemPosition)
            {
                case 1:
                    m_navAdapter.setCurrentSort(itemPosition);
                    edit.putString("default_sort", "new");
                    edit.commit();
                    break;
                case 2:
                    m_navAdapter.setCurrentSort(itemPosition);
                    edit.putString("default_sort", "viewed");
                    edit.commit();
                    break;
                case 3:
                    m_navAdapter.setCurrentSort(itemPosition);
                    edit.putString("default_sort", "prepared");
                    edit.commit();
                    break;
                case 4:
                    m_navAdapter.setCurrentSort(itemPosition);
                    edit.putString("default_sort", "az");
                    edit.commit();
                    break;
                case 5:
                    m_navAdapter.setCurrentSort(itemPosition);
                    edit.putString("default_sort", "favs");
                    edit.commit();
                    break;
                case 7:
                    edit.putString("default_view", "list");
                    edit.commit();
                    m_recipeListFragment.setMode(RecipeAdapter.MODE_LIST);
                    switchContent(m_recipeListFragment);
                    break;
                case 8:
                    edit.putString("default_view", "pictures");
                    edit.commit();
                    m_recipeListFragment.setMode(RecipeAdapter.MODE_PICTURE);
                    switchContent(m_recipeListFragment);
                    break;
                default:
                    break;
            }
            sort();
            return true;
        }
    };

    /**
     * Applies the stored sort. The value new passes a null comparator to the list, and the other
     * keys pass the matching RecipeListItem comparator. An unknown key leaves the order as it is.
     */
    private void sort()
    {
        SharedPreferences prefs = Preferences.getDefaultSharedPreferences(this, true);
        String sort = prefs.getString("default_sort","new");
        if (sort != null)
        {
            if (sort.equals("new"))
            {
                m_recipeListFragment.sort(null);
            }
            if (sort.equals("viewed"))
            {
                m_recipeListFragment.sort(new RecipeListItem.ViewedSort());
            }
            else if (sort.equals("prepared"))
            {
                m_recipeListFragment.sort(new RecipeListItem.PreparedSort());
            }
            else if (sort.equals("az"))
            {
                m_recipeListFragment.sort(new RecipeListItem.AzSort());
            }
            else if (sort.equals("favs"))
            {
                m_recipeListFragment.sort(new RecipeListItem.FavSort());
            }
        }
    }

    /**
     * Loads the recipe without its items, adds or removes the tag and saves it the same way. A
     * recipe id that is not found is ignored.
     */
    public void onTagChecked(String recipeId, Tag tag, boolean isChecked)
    {
        ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(this);
        Recipe recipe = db.getRecipeNoItems(recipeId,false);
        if (recipe != null)
        {
            if (isChecked)
            {
                recipe.addTag(tag);
            } else
            {
                recipe.removeTag(tag);
            }
            db.saveRecipeNoItems(recipe);
        }
    }

    /**
     * Creates the static list fragment if needed, so callers always get a non-null instance, even
     * before onCreate has run.
     */
    public static RecipeListFragment getRecipeListFragment()
    {
        if (m_recipeListFragment == null)
            m_recipeListFragment = new RecipeListFragment();
        return m_recipeListFragment;
    }
}
