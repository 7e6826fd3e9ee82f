/*
 * Gates the pro-only features behind a 30-day trial by first checking the device clock against a
 * server time, then the current user's pro status and that feature's recorded start time. Both
 * isAvailable and anonGuard go through isTimeOkay. On a connected device, isTimeOkay fetches the
 * server time in an AsyncTask and answers on the main thread; offline it answers true at once.
 * Answers arrive through ProFeatureResult callbacks, often only after the user taps a dialog
 * button. Two static fields are shared by every call: the cached server time, and a flag that
 * stops a second dialog from opening while one is up.
 */
package com.tormedor.cheftap.utils.managers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.comms.NetworkManager;
import com.tormedor.cheftap.comms.Server;
import com.tormedor.cheftap.comms.UserInfo;
import com.tormedor.cheftap.constants.Preferences;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.ui.recipelist.MainActivity;
import com.tormedor.cheftap.utils.DBTime;

import java.util.Objects;

/**
 * Manages pro feature availability as well as showing all available
 * trial start / expire info, etc.
 */
public class ProFeatureManager {
    private static final String LOG_TAG = "PFM";

    /**
     * PLAN and MENU are treated as one feature everywhere below: they share the same dialog text
     * and the same stored start time.
     */
    public enum Type {
        SCALE,
        SHOP,
        PLAN,
        MENU,
        RELATED_RECIPE
    }

    /**
     * Server time from the last fetch in isTimeOkay. It is written on the background thread and
     * read in onPostExecute. The value -1 means nothing has been fetched yet, which forces a fetch
     * on the next connected check.
     */
    static private long m_sServerTime = -1;

    /**
     * Set before any dialog here is shown and cleared only by that dialog's dismiss listener.
     * While it is set, new requests skip their dialog and go straight to a fixed result, or to
     * none in showNeedAccountDialog.
     */
    static private boolean m_isDialogShowing;

    /**
     * Receives the outcome of the checks. It may be called at once, after a dialog button press,
     * or not at all when a dialog is dismissed without a button, because the dismiss listeners
     * only clear the flag.
     */
    static public abstract class ProFeatureResult {

        public abstract void result(boolean isAvailable);
    }

    /**
     * Determine if the given feature is available and show any required dialogs.
     *
     * @param feature The feature in question
     * @param context Context used for the database and dialogs
     * @param server  The server name
     */
    static public void isAvailable(final Type feature,
                                   final Context context,
                                   String server,
                                   final ProFeatureResult callback) {
        // The trial age below is measured against device time, so the clock is checked first. A
        // non-pro user whose clock is off by more than 25 hours is refused, while a pro user
        // carries on whatever the time result.
        isTimeOkay(context, server, new ProFeatureResult() {
            @Override
            public void result(boolean isAvailable) {
                // Check if the user's a pro first
                ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(Objects.requireNonNull(context));
                // With no stored account, a fresh UserInfo stands in so the pro flag and start
                // times can still be read.
                UserInfo user = db.getCurrentUser();
                if (user == null) {
                    user = new UserInfo(context);
                }

                if (!user.unlimitedRecipes() &&
                        !isAvailable) { // time is not okay
                    callback.result(false);
                } else {
                    // For every user, including pro users, this records the feature's start on
                    // first use but still returns null for that call.
                    DBTime startTime = getStartTime(feature, user);

                    // On first use by a non-pro user, the trial start dialog decides the result.
                    if (startTime == null && !user.unlimitedRecipes()) { // not yet been used and not a pro
                        showTrialStartDialog(feature, context, callback);
                    } else if (startTime != null && startTime.getSpanDays(new DBTime()) > 30
                            && !user.unlimitedRecipes()) {
                        // The trial lasts 30 days: a span of 31 days lands here and is refused,
                        // while a span of 30 days or less falls through to be allowed.
                        showTrialEndDialog(feature, context, callback);
                    } else { // allow the action
                        // Reached by pro users and by non-pro users still inside their trial.
                        callback.result(true);
                    }
                }
            }
        });
    }

    /**
     * For users with no stored account, stores the first-launch time in preferences. From two days
     * after that time, each call asks the user to sign up. It runs only after the time check
     * completes, and a signed-in user sees nothing.
     */
    static public void anonGuard(final Type feature,
                                 final AppCompatActivity activity,
                                 String server) {
        isTimeOkay(activity, server, new ProFeatureResult() {
            @Override
            public void result(boolean isAvailable) {
                // If the user's not signed in
                ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(Objects.requireNonNull(activity));
                UserInfo user = db.getCurrentUser();
                if (user == null) {
                    SharedPreferences prefs = Preferences.getDefaultSharedPreferences(activity, true);
                    // An empty value means this is the first check on this install, so the current
                    // time is stored instead of compared.
                    String installDateStr = prefs.getString("install_date", "");
                    DBTime now = new DBTime();
                    SharedPreferences.Editor editor = prefs.edit();

                    if (TextUtils.isEmpty(installDateStr)) { // store the time
                        editor.putString("install_date", now.getDBTime());
                        editor.apply();
                    } else {
                        // For example, an install date of Monday noon gives 2.0 days at Wednesday
                        // noon and shows the dialog; on Tuesday evening nothing happens.
                        if (now.getSpanDays(new DBTime(installDateStr)) >= 2.0) { // 2+ days have elapsed since first launch
                            showNeedAccountDialog(feature, activity);
                        }
                    }
                }
            }
        });
    }

    /**
     * Both buttons finish the calling activity, so the guarded screen closes either way. There is
     * no result callback here.
     */
    static private void showNeedAccountDialog(final Type feature,
                                              final AppCompatActivity activity) {
        if (!m_isDialogShowing) {
            m_isDialogShowing = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            builder.setTitle(R.string.scale_recipe_trial_start_title);

            switch (feature) {
                case SCALE: {
                    Log.i(LOG_TAG, "Showing SCALE trial account dialog");
                    builder.setMessage(R.string.scale_recipe_trial_start_body_account);
                    break;
                }
                case SHOP: {
                    Log.i(LOG_TAG, "Showing SHOP trial account dialog");
                    builder.setMessage(R.string.shop_recipe_trial_start_body_account);
                    break;
                }
                case PLAN:
                case MENU: {
                    Log.i(LOG_TAG, "Showing PLAN/MENU trial account dialog");
                    builder.setMessage(R.string.plan_trial_start_body_account);
                    break;
                }
                case RELATED_RECIPE: {
                    Log.i(LOG_TAG, "Showing RELATED_RECIPE trial account dialog");
                    builder.setMessage(R.string.related_recipe_trial_start_body_account);
                    break;
                }
                // Reached only if a Type constant is added without a case here; the dialog then
                // shows with no message.
                default: {
                    Log.e(LOG_TAG, "Unknown feature!");
                    break;
                }
            }

            builder.setPositiveButton(R.string.sign_up, (dialog, which) -> {
                // The current activity is finished before MainActivity starts, and the extra asks
                // that screen to show its menu.
                activity.finish();
                Intent mainIntent = new Intent(activity, MainActivity.class);
                mainIntent.putExtra("com.cheftap.show_menu", true);
                activity.startActivity(mainIntent);
            });
            builder.setNegativeButton(R.string.button_text_cancel, (dialog, which) -> activity.finish());

            // Clearing the flag here rather than in each button also covers the back key and
            // touches outside the dialog.
            builder.setOnDismissListener(dialog -> m_isDialogShowing = false);

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Display the trial start dialog for the given feature
     *
     * @param feature  The feature
     * @param context  The application context
     * @param callback The result
     */
    static private void showTrialStartDialog(final Type feature,
                                             final Context context,
                                             final ProFeatureResult callback) {
        // Offers the trial on first use of a feature. The start time is already recorded by
        // getStartTime, so the next call measures the trial from it whatever button is chosen
        // here.
        if (!m_isDialogShowing) {
            m_isDialogShowing = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            switch (feature) {
                case SCALE: {
                    Log.i(LOG_TAG, "Showing SCALE trial start dialog");
                    builder.setTitle(R.string.scale_recipe_trial_start_title);
                    builder.setMessage(R.string.scale_recipe_trial_start_body);
                    break;
                }
                case SHOP: {
                    Log.i(LOG_TAG, "Showing SHOP trial start dialog");
                    builder.setTitle(R.string.shop_recipe_trial_start_title);
                    builder.setMessage(R.string.shop_recipe_trial_start_body);
                    break;
                }
                case PLAN:
                case MENU: {
                    Log.i(LOG_TAG, "Showing PLAN/MENU trial start dialog");
                    builder.setTitle(R.string.plan_trial_start_title);
                    builder.setMessage(R.string.plan_trial_start_body);
                    break;
                }
                case RELATED_RECIPE: {
                    Log.i(LOG_TAG, "Showing RELATED_RECIPE trial start dialog");
                    builder.setTitle(R.string.related_recipe_trial_start_title);
                    builder.setMessage(R.string.related_recipe_trial_start_body);
                    break;
                }
                default: {
                    Log.e(LOG_TAG, "Unknown feature!");
                    break;
                }
            }

            // Going pro cancels the current action and opens the purchase page instead.
            builder.setPositiveButton(R.string.go_pro, (dialog, which) -> {
                callback.result(false);
                Server.launchGoProPage(context);
            });
            // OK lets the action go ahead as the first use of the trial.
            builder.setNegativeButton(R.string.button_text_ok, (dialog, which) -> callback.result(true));

            builder.setOnDismissListener(dialog -> m_isDialogShowing = false);

            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            // Another dialog is up, so the first use is allowed without asking.
            callback.result(true);
        }
    }

    /**
     * Display the trial end dialog for the given feature
     *
     * @param feature  The feature
     * @param context  The application context
     * @param callback The result
     */
    static private void showTrialEndDialog(final Type feature,
                                           final Context context,
                                           final ProFeatureResult callback) {
        // Unlike the start dialog, every path out of this method refuses the action, including
        // when another dialog is already showing.
        if (!m_isDialogShowing) {
            m_isDialogShowing = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            switch (feature) {
                case SCALE: {
                    Log.i(LOG_TAG, "Showing SCALE trial end dialog");
                    builder.setTitle(R.string.scale_recipe_trial_expired_title);
                    builder.setMessage(R.string.scale_recipe_trial_expired_body);

                    break;
                }
                case SHOP: {
                    Log.i(LOG_TAG, "Showing SHOP trial end dialog");
                    builder.setTitle(R.string.shop_recipe_trial_expired_title);
                    builder.setMessage(R.string.shop_recipe_trial_expired_body);

                    break;
                }
                case PLAN:
                case MENU: {
                    Log.i(LOG_TAG, "Showing PLAN/MENU trial end dialog");
                    builder.setTitle(R.string.plan_trial_expired_title);
                    builder.setMessage(R.string.plan_trial_expired_body);

                    break;
                }
                case RELATED_RECIPE: {
                    Log.i(LOG_TAG, "Showing RELATED_RECIPE trial end dialog");
                    builder.setTitle(R.string.related_recipe_trial_expired_title);
                    builder.setMessage(R.string.related_recipe_trial_expired_body);

                    break;
                }
                default: {
                    Log.e(LOG_TAG, "Unknown feature!");
                    break;
                }
            }

            builder.setPositiveButton(R.string.go_pro, (dialog, which) -> {
                callback.result(false);
                Server.launchGoProPage(context);
            });
            builder.setNegativeButton(R.string.button_text_ok, (dialog, which) -> callback.result(false));

            builder.setOnDismissListener(dialog -> m_isDialogShowing = false);

            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            callback.result(false);
        }
    }

    /**
     * Determine the start time of the given feature from the given user, or null
     * if the feature is yet to be used (in which case its start is recorded now).
     *
     * @param feature The feature
     * @param user    The user
     * @return The DBTime object representing the feature usage start time, or null.
     */
    static private DBTime getStartTime(final Type feature, final UserInfo user) {
        // Each branch reads the feature's start field and, if it is empty, calls the matching
        // setter. The caller therefore sees null exactly once per feature and user, and a recorded
        // time afterwards.
        DBTime startTime = null;
        switch (feature) {
            case SCALE: {
                startTime = user.getScaleStart();
                if (startTime == null) {
                    user.setScaleStart();
                }
                break;
            }
            case SHOP: {
                startTime = user.getShopStart();
                if (startTime == null) {
                    user.setShopStart();
                }
                break;
            }
            case PLAN:
            case MENU: {
                startTime = user.getPlanStart();
                if (startTime == null) {
                    user.setPlanStart();
                }
                break;
            }
            case RELATED_RECIPE: {
                startTime = user.getRelatedRecipesStart();
                if (startTime == null) {
                    user.setRelatedRecipesStart();
                }
                break;
            }
            default: {
                Log.e(LOG_TAG, "Unknown feature type!");
                break;
            }
        }

        return startTime;
    }

    /**
     * Determine if the device time length from on-line reference is bigger than the max skew
     *
     * @param context  Application context
     * @param server   The server name
     * @param callback The result
     */
    static public void isTimeOkay(final Context context, String server,
                                  final ProFeatureResult callback) {
        // Without a connection the clock cannot be compared, so the check passes.
        NetworkManager nm = new NetworkManager(context);
        if (nm.isConnected()) {
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... arg0) {
                    // Fetches only when nothing is cached or the cached value is more than 25
                    // hours from device time. The cache is never advanced as time passes, so it
                    // also refetches once 25 hours have gone by since the last fetch.
                    if (m_sServerTime == -1 || isTimeSkewed()) {
                        Log.i(LOG_TAG, "Refreshing server time");
                        getServerTime();
                    }

                    return null;
                }

                private void getServerTime() {
                    ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(context);
                    UserInfo user = db.getCurrentUser();
                    // With no account, the server is asked with empty credentials.
                    String username = "";
                    String password = "";
                    if (user != null) {
                        user.retrieveAccount(context);
                        username = user.username;
                        password = user.password;
                    }
                    Server server = new Server(context, username, password);
                    server.setTimeouts(20 * 1000);
                    // A failed or timed-out fetch leaves whatever Server returns here;
                    // onPostExecute reads this field.
                    m_sServerTime = server.getServerTime();
                }

                // Compares the cached value with the current device time using a 25-hour
                // tolerance. For example, server 10:00 and device 12:00 the next day is 26 hours
                // and counts as skewed. An empty cache of -1 never counts as skewed.
                private boolean isTimeSkewed() {
                    if (m_sServerTime != -1) {
                        DBTime serverTime = new DBTime(m_sServerTime);
                        DBTime userTime = new DBTime();

                        if (serverTime.getSpanHours(userTime) > 25) {
                            return true;
                        }
                    }

                    return false;
                }

                // Runs on the main thread, which is why the dialog and every callback of this
                // check are issued here.
                @Override
                protected void onPostExecute(Void dummy) {
                    boolean isTimeOkay = true;
                    if (isTimeSkewed()) {
                        DBTime serverTime = new DBTime(m_sServerTime);
                        DBTime deviceTime = new DBTime();

                        isTimeOkay = false;

                        // Only a cached value above 1 gets the warning dialog; otherwise, or when
                        // another dialog is up, the result is false with no dialog.
                        if (!m_isDialogShowing && m_sServerTime > 1) {
                            m_isDialogShowing = true;
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);

                            builder.setTitle(R.string.time_skew_warning_title);

                            String message = String.format(context.getString(R.string.time_skew_warning_body),
                                    serverTime.getUserTime(), deviceTime.getUserTime());
                            message += context.getString(R.string.time_skew_warning_end);
                            builder.setMessage(message);

                            // Only OK reports false; closing the dialog another way reports
                            // nothing.
                            builder.setPositiveButton(R.string.button_text_ok, (dialog, which) -> callback.result(false));
                            builder.setOnDismissListener(dialog -> m_isDialogShowing = false);

                            AlertDialog dialog = builder.create();
                            dialog.show();
                        } else {
                            callback.result(false);
                        }

                        Log.w(LOG_TAG, "The device time is wrong! Server: " + serverTime.getUserTime() +
                                " Device time: " + deviceTime.getUserTime());
                    }

                    if (isTimeOkay) {
                        // On to the next step
                        callback.result(true);
                    }
                }
            };

            // The callback runs only after both the fetch and onPostExecute, so callers must not
            // expect a result on return.
            task.execute((Void) null);
        } else {
            // Offline: the time can't be checked
            callback.result(true);
        }
    }
}
