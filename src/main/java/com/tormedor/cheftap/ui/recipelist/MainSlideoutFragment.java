/*
 * Builds and runs the list in the app's sliding side menu. setupAdapter puts these rows into a
 * MainSlideoutAdapter on the fragment's ListView, in order: an import-progress row, a
 * sync-progress row, account or signup rows with spacers, a categories header, a category-edit
 * row, and a tag-recipes row when tags exist. Broadcast receivers registered in onActivityCreated
 * and unregistered in onDetach change row highlighting and the blurred background photo. The
 * public handle and hide methods let the host update the two progress rows and refresh the
 * adapter. They assume setupAdapter has already run, because the adapter and both progress fields
 * are null until then.
 */
package com.tormedor.cheftap.ui.recipelist;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;
import androidx.lifecycle.Lifecycle;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.tormedor.cheftap.adapters.MainSlideoutAdapter;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.comms.UserInfo;
import com.tormedor.cheftap.constants.Preferences;
import com.tormedor.cheftap.constants.RequestCodes;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.importer.services.ImportService;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.Photo;
import com.tormedor.cheftap.sync.SyncAdapter;
import com.tormedor.cheftap.ui.onboarding.SplashActivity;

import java.util.ArrayList;
import java.util.Objects;

public class MainSlideoutFragment extends ListFragment
    {
      private final static String LOG_TAG = "MainSlideoutFragment";

      /**
       * Replaced on every setupAdapter call and null until the first one; refreshList uses that
       * null to skip rebuilding.
       */
      private MainSlideoutAdapter m_adapter = null;
      /**
       * Both progress rows are recreated by each setupAdapter call, so the handle and hide methods
       * always write into the rows currently in the list.
       */
      private MainSlideoutItemProgress m_importProgress = null;
      private MainSlideoutItemProgress m_syncProgress = null;
      /**
       * Final and null, so the now_cooking branch of m_highlightReceiver selects nothing, though
       * the receiver still clears every selection first.
       */
      private final MainSlideoutItemIcon m_nowCooking = null;

      /**
       * Holds whatever Photo.setBlurredBackground returns; it is only written in this class.
       */
      private Photo m_curPhoto;

      @Override
      public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
          return inflater.inflate(R.layout.slideout_list, container, false);
        }

      @Override
      public void onActivityCreated(Bundle savedInstanceState) {
          //noinspection ConstantConditions
          super.onActivityCreated(savedInstanceState);
          // Needs the ListView that onCreateView inflated, so it must run after the view exists.
          setupAdapter();

          Objects.requireNonNull(getActivity()).registerReceiver(m_highlightReceiver, new IntentFilter("com.tormedor.cheftap.highlighMenuItem"));
          getActivity().registerReceiver(m_photoChangeReceiver, new IntentFilter("com.tormedor.cheftap.beta.change_photo"));

          // Sent only after both receivers are registered, so a reply on the highlight action can
          // reach m_highlightReceiver.
          Intent requestIntent = new Intent("com.tormedor.cheftap.requestHighlightItem");
          getActivity().sendBroadcast(requestIntent);
        }

      /**
       * A null highlight_item extra leaves the list untouched; otherwise every row is unselected,
       * the matching row if any is selected, and the adapter is notified so the list redraws.
       */
      final BroadcastReceiver m_highlightReceiver = new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
              //noinspection deprecation
              String highlightItem = intent.getStringExtra("com.cheftap.highlight_item");

              if (highlightItem != null) {
                    m_adapter.unselectAll();
                    switch (highlightItem) {
                            case "now_cooking":
                                if (m_nowCooking != null) {
                                      m_nowCooking.setSelected(true);
                                    }
                                break;
                          }
                    m_adapter.notifyDataSetChanged();
                  }
            }
        };

      final BroadcastReceiver m_photoChangeReceiver = new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
              String photoID = intent.getStringExtra("com.cheftap.photo_id");
              // The photo id from the broadcast is resolved to a Photo through the database before
              // it is handed on.
              setSlideoutBackground(ChefTapDBAdapter.getInstance(Objects.requireNonNull(getActivity())).getPhoto(photoID));
            }
        };

      /**
       * Does nothing without a view. If the width or height is below 1, the call reposts itself to
       * the view's queue and keeps retrying until layout gives it a size. For example, a 0-height
       * view during onResume retries after the layout pass and then applies the blur at, say,
       * 480x800.
       */
      private void setSlideoutBackground(final Photo photoID) {
          if (getView() == null) return;

          if (getView().getHeight() < 1 || getView().getWidth() < 1) {
            // Not laid out yet, try again once the view has a size
            getView().post(() -> setSlideoutBackground(photoID));

          } else {
                m_curPhoto = Photo.setBlurredBackground(getActivity(), photoID, getView());
                return;

              }
        }

      /**
       * Rebuilds the whole list on every call, so item positions depend on the order of adds
       * below; onListItemClick maps a position straight to this order.
       */
      private void setupAdapter() {
          final ListView ol = getListView();
          // Saved before the adapter is replaced, because setting a new adapter resets the scroll
          // position; it is restored at the end.
          int firstItem = ol.getFirstVisiblePosition();

          final Context context = getActivity();

          final ArrayList<MainSlideoutItem> items = new ArrayList<>();

          // Clicking the import row opens a dialog. The positive button cancels only the current
          // import by sending the cancelImport intent to ImportService. The negative button first
          // clears the stored import URLs, then sends the same intent. Both buttons hide the row
          // at once instead of waiting for the service.
          m_importProgress = new MainSlideoutItemProgress("", "", -1, null, view -> {
              AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
              adb.setTitle(R.string.cancel_import_dialog_title);
              adb.setMessage(R.string.cancel_import_dialog_body);
              adb.setCancelable(true);
              adb.setPositiveButton(R.string.cancel_import_dialog_cancel_current, (dialog, id) -> {
                  Objects.requireNonNull(getActivity()).startService(new Intent("com.tormedor.cheftap.cancelImport", null, getActivity().getApplicationContext(), ImportService.class));
                  m_importProgress.hideProgress();
                  Toast.makeText(getActivity(), R.string.toast_cancel_current, Toast.LENGTH_LONG).show();
                  dialog.dismiss();
                });

              adb.setNegativeButton(R.string.cancel_import_dialog_cancel_all,(dialog, id) -> {
                  ChefTapDBAdapter.getInstance(Objects.requireNonNull(getActivity())).clearImportURLs();

                  getActivity().startService(new Intent("com.tormedor.cheftap.cancelImport", null, getActivity().getApplicationContext(), ImportService.class));

                  m_importProgress.hideProgress();
                  Toast.makeText(getActivity(), R.string.toast_cancel_all, Toast.LENGTH_LONG).show();
                  dialog.dismiss();
                });

              adb.show();
            });
          items.add(m_importProgress);

          // Clicking the sync row looks for an account of the app's type whose name equals the
          // current username, ignoring case, so "ChefUser" matches "chefuser"; if several match,
          // the last one wins. With no accounts or an empty username, nothing is found and the
          // click does nothing.
          m_syncProgress = new MainSlideoutItemProgress("", "", -1, null, view -> {
              Account[] accounts = AccountManager.get(getActivity()).getAccountsByType("com.tormedor.cheftap.acct_type");
              Account foundAcct = null;

              String curUserName = ChefTapDBAdapter.getCurrentUsername(getActivity());

              if ((accounts.length > 0) && (curUserName.length() != 0)) {
                    for (Account acct : accounts) {
                          if (acct.name.toLowerCase().equals(curUserName.toLowerCase())) {
                                foundAcct = acct;
                              }
                        }
                  }

              if( foundAcct != null) {
                    SplashActivity.sendStatus(getActivity(), "Cancelling sync. This could take a few seconds");

                    // Cancels through both the system sync framework for this authority and the
                    // app's own SyncAdapter.
                    ContentResolver.cancelSync(foundAcct, "com.tormedor.cheftap");
                    SyncAdapter.cancelSync();

                    Toast.makeText(getActivity(), "Cancelling sync. This could take a few seconds", Toast.LENGTH_LONG).show();
                  }
            });
          items.add(m_syncProgress);

          // A signed-in user gets a spacer followed by an account row.
          UserInfo cUser = ChefTapDBAdapter.getInstance(Objects.requireNonNull(context)).getCurrentUser();
          if (cUser != null) {
                MainSlideoutItem spacer = new MainSlideoutItem("", "", false, null);
                items.add(spacer);

                MainSlideoutItemAccount account = new MainSlideoutItemAccount((SlidingFragmentActivity) getActivity(), "", "", null, cUser);
                items.add(account);
              }


          // The signup row appears only when no user is signed in and no recipes are waiting for
          // upgrade, with a spacer above and below it.
          if ((ChefTapDBAdapter.getInstance(context).getCurrentUser() == null) && (ChefTapDBAdapter.getInstance(context).getRecipesToUpgrade().size() == 0)) {
                MainSlideoutItem spacer = new MainSlideoutItem("", "", false, null);
                items.add(spacer);

                MainSlideoutItemSignup signup = new MainSlideoutItemSignup((AppCompatActivity)getActivity(), "", "", 0, null);
                MainSlideoutItemCount.OnCount onCount = new MainSlideoutItemCount.OnCount() {
                    @Override
                    public int getCount() {
                        // Queries the database on each call, so the signup row sees the current
                        // recipe count rather than a snapshot taken when the list was built.
                        return ChefTapDBAdapter.getInstance(Objects.requireNonNull(getActivity())).getRecipeCount();
                      }
                  };
                signup.setOnCount(onCount);

                items.add(signup);

                spacer = new MainSlideoutItem("", "", false, null);
                items.add(spacer);
              }


          String headerTitle = context.getString(R.string.main_slideout_categories);
          // The true flag makes this the bold, full-width header style in MainSlideoutItem.
          MainSlideoutItem item = new MainSlideoutItem(headerTitle, "", true, null);
          items.add(item);

          String info = context.getString(R.string.recipe_list_categories);
          MainSlideoutItem.Action action = new MainSlideoutItem.Action() {
              @Override
              public void onClick(MainSlideoutItem item) {
                  Intent intent = new Intent(getActivity(), TagEditList.class);
                  startActivity(intent);
                }
            };
          item = new MainSlideoutItemIcon(info, "", R.drawable.ic_action_edit_white, action);
          items.add(item);

          // Shown only when at least one tag exists. Its click casts the host to MainActivity to
          // close the sliding menu, so this row needs that host.
          if (ChefTapDBAdapter.getInstance(context).getTags().size() > 0) {
                String title = context.getString(R.string.main_slideout_tag_recipes);
                action = new MainSlideoutItem.Action() {
                    @Override
                    public void onClick(MainSlideoutItem item) {
                        Intent intent = new Intent(getActivity(), TagRecipesActivity.class);
                        startActivity(intent);
                        MainActivity ma = (MainActivity)Objects.requireNonNull(getActivity());
                        ma.getSlidingMenu().showContent();
                      }
                  };
                item = new MainSlideoutItem(title, "", false, action);
                items.add(item);
              }


          Preferences.getDefaultSharedPreferences(getActivity(), true).getString(getString(R.string.settings_default_view_key), "list");
          m_adapter = new MainSlideoutAdapter(items);


          m_adapter.notifyDataSetChanged();

          ol.setAdapter(m_adapter);
          // Restores the position saved at the start, so a rebuild does not jump the list back to
          // the top.
          ol.setSelection(firstItem);
        }

      @Override
      public void onListItemClick(ListView l, View v, int position, long id) {
          // Spacers and headers have no Action, so doAction on them does nothing.
          MainSlideoutItem item = (MainSlideoutItem)m_adapter.getItem(position);

          item.doAction();
        }

      @Override
      public void onActivityResult(int requestCode, int resultCode, Intent data) {
          // Deferred, because the result can arrive while no activity is attached.
          scheduleActivityResult(requestCode, resultCode, data);
        }

      /**
       * Waits 500 ms, then retries every 500 ms until an activity is attached, and stops once the
       * fragment has been destroyed. Request 17 with RESULT_OK rebuilds the list; anything else
       * goes to the default handling.
       */
      public void scheduleActivityResult(final int requestCode, final int resultCode, final Intent data) {
          // The no-argument Handler binds to the calling thread's Looper, so this must be called
          // from a thread that has one, such as the main thread.
          Handler handler = new Handler();
          handler.postDelayed(() -> {
              if (getActivity() == null) {
                    // Retries every 500 ms while the fragment lives; once it is destroyed, the
                    // result is dropped.
                    if (getLifecycle().getCurrentState() != Lifecycle.State.DESTROYED) {
                        scheduleActivityResult(requestCode, resultCode, data);
                      }
                    return;
                  }


              if (requestCode == RequestCodes.AUTHENTICATOR && resultCode == Activity.RESULT_OK) {
                    // A successful sign-in rebuilds the list, so the rows that depend on the
                    // current user (account versus signup) are chosen again.
                    setupAdapter();

                  } else {
                      super.onActivityResult(requestCode, resultCode, data);
                    }

              }, 500);
        }

      @Override
      public void onResume() {
          super.onResume();

          // Reapplies the background on every resume with no photo; the size check inside defers
          // it until the view is laid out.
          setSlideoutBackground(null);
        }

      @Override
      public void onPause() {
          super.onPause();
        }

      @Override
      public void onStart() {
          super.onStart();
        }

      @Override
      public void onStop() {
          super.onStop();
        }

      @Override
      public void onDetach() {
          // Each unregister has its own try, so a failure on the first, such as no activity or a
          // receiver that was never registered, does not skip the second. Failures are only
          // logged.
          try {
                Objects.requireNonNull(getActivity()).unregisterReceiver(m_highlightReceiver);
              }
              catch (Throwable tr) {
                    Log.w(LOG_TAG, tr);
                  }

          try {
                getActivity().unregisterReceiver(m_photoChangeReceiver);
              }
          catch (Throwable tr) {
                Log.w(LOG_TAG, tr);
              }

          // Called last, because both unregister calls need the activity to still be attached.
          super.onDetach();
        }

      public void refreshList () {
          // Before the first setupAdapter, onActivityCreated will build the list anyway, so a
          // refresh then is skipped.
          if (m_adapter != null) setupAdapter();
        }

      private void switchContent(Fragment newFragment) {
          AppCompatActivity activity = (AppCompatActivity) getActivity();
          // Forwards only when the host is a MainActivity; any other host makes this a no-op.
          if (activity instanceof MainActivity) {
                ((MainActivity)activity).switchContent(newFragment);
              }
        }

      // Shows sync progress and keeps the screen on while syncing
      public void handleSyncProgress(String text, String filename) {
          // The sync row gets zero max and progress and no replace flag. The keep-screen-on flag
          // is added on each call, and errors such as a detached fragment are swallowed.
          m_syncProgress.handleSetProgress(text, filename, 0, 0, false);
          m_adapter.notifyDataSetChanged();

          try {
                Objects.requireNonNull(getActivity()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
              }
          catch (Throwable tr) {
                // ignore
              }
        }

      public void handleSyncHide() {
          m_syncProgress.hideProgress();
          m_adapter.notifyDataSetChanged();

          try {
                // Clears the flag that handleSyncProgress added, so the screen can sleep again
                // once sync is hidden.
                Objects.requireNonNull(getActivity()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
              }
          catch (Throwable tr) {
                // Ignore
              }
        }

      public void handleSetProgress(String text, String filename, int max, int progress, boolean bReplace) {
          // Forwards straight to the import row; the adapter notification makes the change
          // visible.
          m_importProgress.handleSetProgress(text, filename, max, progress, bReplace);
          m_adapter.notifyDataSetChanged();
        }

      public void hideProgress() {
          m_importProgress.hideProgress();
          m_adapter.notifyDataSetChanged();
        }

      private void sendNonPlayInvite() {
          try {
                // Any failure, including startActivity finding no app that handles the send
                // action, ends in the no-email-app toast.
                Intent intent = getShareIntent(getContext());
                Objects.requireNonNull(getContext()).startActivity(intent);
              }
              catch (Throwable tr) {
                    Toast.makeText(getContext(), R.string.toast_no_email_app, Toast.LENGTH_LONG).show();
                  }
        }

      public Intent getShareIntent(Context context) {
          Intent intent = new Intent(Intent.ACTION_SEND);
          intent.setType("text/rfc1521");
          // The subject comes from the fragment's own resources, so the fragment must be attached,
          // while the body uses the context passed in.
          intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_invite_title));
          StringBuilder builder = new StringBuilder();
          builder.append(context.getString(R.string.app_invite_body));

          // The body is the general invite text followed directly by the non-Play text, with no
          // separator added.
          builder.append(context.getString(R.string.app_invite_body_non_play));

          intent.putExtra(Intent.EXTRA_TEXT, builder.toString());

          return intent;
        }

    }
