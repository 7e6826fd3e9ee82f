/*
 * Shows a recipe's photos in a swipeable gallery with a page indicator, and lets the user mark one
 * photo as main, delete the current one, or add one from the device picker or a download screen.
 * init loads the recipe by id from the database and must run before onActivityCreated wires the
 * views, because the views use its adapter. reloadPhotos refreshes the adapter, navigation and
 * empty prompt after each change. Activity results are re-posted until the fragment has an
 * activity again; a picked image is then decoded and handed to a background task that adds it to
 * the recipe, saves it and refreshes the gallery. Each change that touches the recipe asks the
 * hosting RecipeActivity to reload its recipe tab.
 */
package com.tormedor.cheftap.ui.recipedisplay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.tormedor.cheftap.adapters.PhotoAdapter;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.comms.NetworkManager;
import com.tormedor.cheftap.comms.NetworkManagerCallback;
import com.tormedor.cheftap.constants.RequestCodes;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.Photo;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.widgets.CircleFlowIndicator;
import com.tormedor.cheftap.widgets.ViewFlow;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

public class PhotoGalleryFragment extends Fragment
                                    implements NetworkManagerCallback
{
    private static final String LOG_TAG = "PhotoGalleryActivity";
    
    private View              m_rootView        = null;
    private Recipe            m_recipe          = null;
    /**
     * Wraps the recipe's photo list; it is created in init only when the recipe was found, and
     * every position lookup in this class goes through it.
     */
    private PhotoAdapter      m_adapter         = null;
    private ViewFlow          m_gallery         = null;
    private CircleFlowIndicator m_navIndicator  = null;
    private ProgressDialog    m_progress        = null;
    private CheckBox          m_check           = null;

    private NetworkManager m_networkManager = null;

    /**
     * Static, so it is shared by every instance and outlives a single fragment. addPhoto fills it
     * when an option is picked, SavePhoto consumes it, and it is cleared again on failure and
     * after the task ends.
     */
    private static Photo m_sNewPhoto;
    /**
     * Processes a new photo off the UI thread, then refreshes the gallery on the UI thread. It
     * keeps a direct reference to the fragment, so the fragment's fields must still be set when
     * either step runs.
     */
    private static class SavePhoto extends AsyncTask<Void, Void, Void>
    {
        PhotoGalleryFragment fragment;
        Bitmap bitmap;

        SavePhoto(PhotoGalleryFragment fragment, Bitmap bitmap)
        {
            this.fragment = fragment;
            this.bitmap = bitmap;
        }

        protected Void doInBackground(Void... arg0)
        {
            if (m_sNewPhoto == null)
            {
                // Falls back to a fresh photo from the recipe when addPhoto has not prepared one.
                m_sNewPhoto = fragment.m_recipe.getNewPhoto(fragment.getContext());
            }
      
            boolean isGood;
            // A decoded bitmap goes to the two-argument processNewPhoto; a null bitmap, which
            // decodeStream returns for undecodable data, takes the one-argument variant.
            if (bitmap != null) {
                isGood = m_sNewPhoto.processNewPhoto(fragment.getActivity(), bitmap);
            }
            else {
                isGood = m_sNewPhoto.processNewPhoto(fragment.getActivity());
            }

            if (isGood)
            {
                // A successfully added photo always becomes the main photo before the recipe,
                // without its items, is saved to the database.
                m_sNewPhoto.setMain(true);
                fragment.m_recipe.addPhoto(m_sNewPhoto);
                ChefTapDBAdapter.getInstance(Objects.requireNonNull(fragment.getActivity())).saveRecipeNoItems(fragment.m_recipe);
            }
            else
            {
                // processing the new photo failed
                m_sNewPhoto = null;
            }
            return null;
        }
        
        protected void onPostExecute(Void nothing)
        {
            fragment.reloadPhotos();
            // savePhoto creates m_progress before starting this task, so it is set here and
            // cancelling it dismisses the blocking dialog.
            fragment.m_progress.cancel();
            m_sNewPhoto = null;
            // Jumps to the last page; with four photos, getCount() - 1 selects position 3.
            fragment.m_gallery.setSelection(fragment.m_adapter.getCount() - 1);
            fragment.setRecipeTabReload();
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Used only by addPhoto to decide whether the download option can start, show an alert or
        // open the WiFi dialog.
        m_networkManager = new NetworkManager(getActivity());

        // This needs to happen first!
        int initialPosition = init(savedInstanceState);
        // init has already finished the activity when the recipe is missing; returning here avoids
        // wiring views to a null recipe and adapter.
        if (m_recipe == null)
        {
            getActivity().finish();
            return;
        }

        m_check = m_rootView.findViewById(R.id.check);
        // For example, with photo A as main and B on screen, checking the box makes B the main
        // photo, saves it and reloads the recipe tab. Unchecking the main photo is undone, and the
        // re-check then fires this listener with b true, where isMain() equals b, so nothing is
        // saved.
        m_check.setOnCheckedChangeListener((compoundButton, b) -> {
            try
            {
                int position = m_gallery.getCurrentPosition();
                Photo photo = (Photo)m_adapter.getItem(position);

                if (photo.isMain() && !b)
                {
                    // The main photo changes by checking another photo, so the box stays checked.
                    compoundButton.setChecked(true);
                }
                else if (photo.isMain() != b
                        && m_adapter.getCount() > 1) // only switch the main photo when there is more than one
                {		
                    m_recipe.setMainPhoto(photo);
                    ChefTapDBAdapter.getInstance(getActivity()).saveRecipeNoItems(m_recipe);
                    setRecipeTabReload();
                }
            }
            catch(Throwable t) { Log.w(LOG_TAG, t);	}
        });
        m_gallery = m_rootView.findViewById(R.id.photo_gallery);
        // The adapter must be set before the indicator is linked and the selection made, because
        // both read the gallery's pages.
        m_gallery.setAdapter(m_adapter);
        m_navIndicator = m_rootView.findViewById(R.id.nav_indicator);
        m_gallery.setFlowIndicator(m_navIndicator);
        m_navIndicator.setViewFlow(m_gallery);
        m_gallery.setSelection(initialPosition);
        // Each swipe resyncs the checkbox with the photo now shown.
        m_gallery.setOnViewSwitchListener((view, position) -> setupCheckBox(position));

        // The checkbox starts from the photo shown, initialPosition kept within the gallery.
        setupCheckBox(m_gallery.getCurrentPosition());
        // Hides the indicator, checkbox and label when there are fewer than two photos, since
        // there is nothing to swipe to or choose between.
        setupNav();

        TextView title = m_rootView.findViewById(R.id.title);
        title.setText(m_recipe.getTitle());

        setHasOptionsMenu(true);
        setMenuVisibility(true);

        setupEmptyView();
    }

    /**
     * Shows the no-photos prompt only when the adapter is empty. It then invalidates the options
     * menu so that onPrepareOptionsMenu enables or greys out delete for the new count.
     */
    private void setupEmptyView()
    {
        // No photos prompt
        View emptyMsg = m_rootView.findViewById(R.id.empty);
        if (m_adapter.getCount() == 0)
        {
            emptyMsg.setVisibility(View.VISIBLE);
        }
        else
        {
            emptyMsg.setVisibility(View.GONE);
        }

        getActivity().invalidateOptionsMenu();
    }

    /**
     * Setting the checkbox here fires its listener with a value equal to the photo's isMain(), so
     * syncing never writes to the database.
     */
    private void setupCheckBox(int i)
    {
        Photo photo = (Photo)m_adapter.getItem(i);
        if (photo != null) // defensive: prevents startup NPE
        {
            if (photo.isMain())
            {
                m_check.setChecked(true);
            }
            else
            {
                m_check.setChecked(false);
            }
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return m_rootView = inflater.inflate(R.layout.photo_gallery, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * For two or more photos, the indicator is looked up and linked both ways again, so it keeps
     * tracking the gallery after reloads.
     */
    private void setupNav()
    {
        if (m_adapter.getCount() < 2)
        {
            m_navIndicator.setVisibility(View.INVISIBLE);
            m_check.setVisibility(View.INVISIBLE);
            View label = m_rootView.findViewById(R.id.main_picture_label);
            label.setVisibility(View.INVISIBLE);
        }
        else
        {
            m_navIndicator = m_rootView.findViewById(R.id.nav_indicator);
            m_gallery.setFlowIndicator(m_navIndicator);
            m_navIndicator.setViewFlow(m_gallery);
            
            m_navIndicator.setVisibility(View.VISIBLE);
            m_navIndicator.setViewFlow(m_gallery);

            m_check.setVisibility(View.VISIBLE);

            View label = m_rootView.findViewById(R.id.main_picture_label);
            label.setVisibility(View.VISIBLE);
            View info = m_rootView.findViewById(R.id.info);
            info.invalidate();
        }
    }

    /**
     * Asks for confirmation before removing the photo on screen. On OK the photo is deleted from
     * the database and removed from the recipe object so both agree, and the gallery moves one
     * page back: deleting position 2 selects position 1.
     */
    private void deletePhoto()
    {
        if (m_adapter.getCount() == 0)
        {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.delete_photo_title);
        builder.setMessage(R.string.delete_photo_message);
        builder.setPositiveButton(R.string.button_text_ok, (dialog, which) -> 
        {
            int position = m_gallery.getCurrentPosition();
            Photo photo = (Photo)m_adapter.getItem(position);

            ChefTapDBAdapter.getInstance(getActivity()).deletePhoto(photo, true);

            // make sure the object is in sync with the DB
            m_recipe.removePhoto(getContext(), photo);
            reloadPhotos();

            m_gallery.setSelection(position - 1);
            setRecipeTabReload();

            dialog.dismiss();
        });
        // Cancel only closes the dialog; nothing is deleted.
        builder.setNegativeButton(R.string.button_text_cancel, (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }

    /**
     * Offers the device picker and, when the recipe has a source URL, a web download. The item
     * index picks the path: 0 opens the picker and 1 the download screen.
     */
    private void addPhoto()
    {
        CharSequence[] options;
        // only offer web photos when the recipe has a source URL
        if (m_recipe.getSourceURL().length() == 0) {
            options = new CharSequence[] {
                    getString(R.string.select_picture_dialog_existing)
            };
        }
        else {
            options = new CharSequence[] {
                    getString(R.string.select_picture_dialog_existing),
                    getString(R.string.select_picture_dialog_web)
            };
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()));
        builder.setTitle(getString(R.string.select_picture_dialog_title));
        builder.setItems(options, (dialog, item) ->
        {
            // Prepared before either path starts, so SavePhoto reuses this photo instead of making
            // its own.
            m_sNewPhoto = m_recipe.getNewPhoto(getContext());
            if (item == 0) // user chose use existing
            {
                try
                {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                    startActivityForResult(intent, RequestCodes.CHOOSE_PICTURE);
                }
                catch (Throwable t)
                {
                    Log.e(LOG_TAG, "Unable to display the gallery", t);
                }
            }
            else if (item == 1) // user chose download
            {
                // When connected, DownloadedPhotosActivity is started for this recipe with
                // SHOW_GALLERY, so its result reloads the recipe. A WiFi-only device without a
                // connection gets an alert instead, a WiFi-only setting opens the settings dialog
                // with this fragment as callback, and if none of the three checks holds, nothing
                // is shown.
                if (m_networkManager.isConnected()) {
                    Intent downloadIntent = new Intent(getActivity(), DownloadedPhotosActivity.class);
                    downloadIntent.putExtra("com.cheftap.recipe_id", m_recipe.getId(getContext()));
                    startActivityForResult(downloadIntent, RequestCodes.SHOW_GALLERY);
                }
                else if (m_networkManager.isWiFiOnlyDevice()) {
                    AlertDialog.Builder failAlertBuilder = new AlertDialog.Builder(getActivity());
                    failAlertBuilder.setTitle(R.string.photo_no_net_title);
                    failAlertBuilder.setMessage(R.string.photo_no_net_body);
                    failAlertBuilder.setPositiveButton(R.string.button_text_ok, (failDialog, which) -> failDialog.dismiss());
                    failAlertBuilder.create().show();
                }
                else if (m_networkManager.useWifiOnly()) {
                    m_networkManager.displayWIfiSettingDialog(this);
                }
            }
        });
        builder.create().show();
    }

    /**
     * Handles only request code 1. A grant opens the same picker as addPhoto, and a denial or
     * empty result is only logged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try
                    {
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                        startActivityForResult(intent, RequestCodes.CHOOSE_PICTURE);
                    }
                    catch (Throwable t)
                    {
                        Log.e(LOG_TAG, "Unable to display the gallery", t);
                    }
                } else {
                    Log.w(LOG_TAG, "The request for file read permission was denied");
                }
                break;
        }
    }

    /**
     * Takes the recipe id and photo position from saved state when it exists, else from the
     * fragment arguments. onSaveInstanceState stores only the id, so after a restore the position
     * falls back to 0. It returns the position for onActivityCreated to select.
     */
    private int init(Bundle savedInstanceState)
    {
        String recipeId;
        int position;
        if (savedInstanceState != null)
        {
            recipeId = savedInstanceState.getString("com.cheftap.recipe_id");
            position = savedInstanceState.getInt("com.cheftap.photo_position", 0);
        }
        else
        {
            recipeId = Objects.requireNonNull(getArguments()).getString("com.cheftap.recipe_id");
            position = (getArguments().getInt("com.cheftap.photo_position", 0));
        }
        // Loads the recipe without its items; a null result finishes the activity and leaves
        // m_adapter unset.
        m_recipe = ChefTapDBAdapter.getInstance(Objects.requireNonNull(getActivity())).getRecipeNoItems(recipeId, false);
        if (m_recipe == null)
        {
            getActivity().finish();
            
        }
        else
        {
            m_adapter = new PhotoAdapter(m_recipe.getPhotos());
        }
        return position;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent)
    {
        scheduleDelayedActivityResult(requestCode, resultCode, imageReturnedIntent);
    }

    // Handles the result once the fragment is attached to an activity again
    public void scheduleDelayedActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent)
    {
        // Re-posts itself every 500 ms for as long as the fragment has no activity, so the result
        // is handled only once it is attached again. A destroyed fragment stops re-posting.
        new android.os.Handler().postDelayed(() -> {
            if (getActivity() == null)
            {
                if (getLifecycle().getCurrentState() != Lifecycle.State.DESTROYED)
                {
                    scheduleDelayedActivityResult(requestCode, resultCode, imageReturnedIntent);
                }
            }
            else
            {
                Uri uri;
                switch (requestCode)
                {
                    case RequestCodes.CHOOSE_PICTURE:
                        if (resultCode == Activity.RESULT_OK)
                        {
                            if (imageReturnedIntent != null)
                            {
                                uri = imageReturnedIntent.getData();
                                // Only content URIs are read; any other scheme is ignored without
                                // saving.
                                if (uri.getScheme().equals("content"))
                                {
                                    // Rewrites this one provider authority before opening the
                                    // stream; every other authority is used unchanged.
                                    if (uri.getAuthority().equals("com.android.gallery3d.provider"))
                                    {
                                        Uri.Builder builder = uri.buildUpon();
                                        builder.encodedAuthority("com.google.android.gallery3d.provider");
                                        uri = builder.build();
                                    }
                                    // try-with-resources closes the stream after decoding, and an
                                    // IOException from opening or closing it is logged, so no
                                    // photo is saved.
                                    try (InputStream in = getActivity().getContentResolver().openInputStream(uri))
                                    {
                                        savePhoto(BitmapFactory.decodeStream(in));
                                    }
                                    catch (IOException e)
                                    {
                                        Log.e(LOG_TAG, "Unable to save photo", e);
                                    }
                                }
                            }
                        }
                        break;
                    // Re-reads the recipe from the database so photo changes made elsewhere show
                    // up, then moves to the position the result names, keeping the current one as
                    // default.
                    case RequestCodes.SHOW_GRID:
                        m_recipe = ChefTapDBAdapter.getInstance(getActivity()).getRecipeNoItems(m_recipe.getId(getContext()), false);
                        reloadPhotos();
                        // if the user canceled the activity, intent is null and we just keep the current photo
                        if (imageReturnedIntent != null)
                        {
                            m_gallery.setSelection(imageReturnedIntent.getIntExtra("com.cheftap.photo_position", m_gallery.getCurrentPosition()));
                        }
                        break;
                    case RequestCodes.SHOW_GALLERY:
                        // Photos chosen on the download screen are already stored, so reloading
                        // the recipe and refreshing the recipe tab is enough.
                        m_recipe = ChefTapDBAdapter.getInstance(getActivity()).getRecipeNoItems(m_recipe.getId(getContext()), false);
                        reloadPhotos();
                        setRecipeTabReload();
                        break;
                }
            }
        }, 500);
    }

    private void savePhoto(Bitmap photo)
    {
        // The dialog cannot be cancelled by the user; SavePhoto.onPostExecute closes it when
        // processing ends.
        m_progress = new ProgressDialog(getActivity());
        m_progress.setMessage("Adding picture...");
        m_progress.setCancelable(false);
        m_progress.show();

        // THREAD_POOL_EXECUTOR lets this task run in parallel instead of queuing behind other
        // AsyncTasks on the serial executor.
        new SavePhoto(this, photo).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setRecipeTabReload()
    {
        // getActivity() is null while detached, and then the tab reload is skipped.
        RecipeActivity recipeActivity = (RecipeActivity)getActivity();
        if (recipeActivity != null)
        {
            recipeActivity.reloadRecipeTab();
        }
    }

    /**
     * Reuses the existing adapter when there is one, so the gallery keeps the same bound adapter
     * and only its list changes. The navigation and empty prompt are then recomputed for the new
     * count.
     */
    private void reloadPhotos()
    {
        if (m_adapter != null)
        {
            m_adapter.setPhotos(m_recipe.getPhotos());
        }
        else
        {
            m_adapter = new PhotoAdapter(m_recipe.getPhotos());
        }
        this.setupNav();
        setupEmptyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        if (m_recipe != null)
        {
            // The recipe id is stored under the same key init reads, so a restored fragment
            // reloads the same recipe.
            outState.putString("com.cheftap.recipe_id", m_recipe.getId(getContext()));
        }    	
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
    {
        // Inflates the gallery menu only if its add item is absent, so repeated calls don't add
        // duplicate items.
        if (menu.findItem(R.id.photo_gallery_add) == null) {
            menuInflater.inflate(R.menu.photo_gallery, menu);
        }
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        MenuItem delete = menu.findItem(R.id.photo_gallery_delete);
        // gray out delete when there are no photos
        if (m_adapter != null && m_adapter.getCount() != 0)
        {
            delete.setEnabled(true);
            delete.getIcon().setAlpha(255);
        }
        else
        {
            delete.setEnabled(false);
            delete.getIcon().setAlpha(136);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.photo_gallery_add:
                addPhoto();
                return true;
            case R.id.photo_gallery_delete:
                deletePhoto();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (m_recipe == null)
        {
            // A missing recipe, as left by init, closes the screen on resume as well.
            getActivity().finish();
        }
        else
        {
            // Recomputes the navigation on each resume, as the photo count may have changed while
            // paused.
            setupNav();
        }
    }

    @Override
    public void retryConnection() {
        Intent downloadIntent = new Intent(getActivity(), DownloadedPhotosActivity.class);
        downloadIntent.putExtra("com.cheftap.recipe_id", m_recipe.getId(getContext()));
        startActivityForResult(downloadIntent, RequestCodes.SHOW_GALLERY);
    }

    @Override
    public void cancel() {
        // nothing to do on cancel
    }
}
