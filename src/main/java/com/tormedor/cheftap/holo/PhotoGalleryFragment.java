/*
 * Shows a recipe's photos in a swipeable ViewFlow with a dot indicator and a check box that marks
 * the main photo, and lets the user add or delete photos from the options menu. init loads the
 * recipe by id from saved state or fragment arguments, and onActivityCreated wires the views
 * around the PhotoAdapter it builds. Adding a photo launches a picker, camera or downloaded-photos
 * screen; their results arrive through onActivityResult, which defers handling until an activity
 * is attached, and a SavePhoto task then stores the picture off the UI thread. Changes to the
 * stored photos call reloadPhotos to refresh the controls and setRecipeTabReload to notify the
 * parent RecipeActivity.
 */
package com.tormedor.cheftap.holo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.tormedor.cheftap.adapters.PhotoAdapter;
import com.tormedor.cheftap.app.ChefTapApp;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.comms.NetworkManager;
import com.tormedor.cheftap.comms.NetworkManagerCallback;
import com.tormedor.cheftap.constants.RequestCodes;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.holo.dialogs.ThemedProgressDialog;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.Photo;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.utils.PermissionManager;
import com.tormedor.cheftap.utils.ThemeUtils;
import com.tormedor.cheftap.widgets.CircleFlowIndicator;
import com.tormedor.cheftap.widgets.ViewFlow;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.UUID;

/*
 * Display and edit recipe photos.
 */
public class PhotoGalleryFragment extends Fragment implements NetworkManagerCallback {
    private static final String LOG_TAG = "PhotoGalleryActivity";
    /**
     * The photo being added, created when the user picks an add option and read later by
     * SavePhoto. Being static, it is shared by all instances, so a fragment re-created before the
     * result arrives still sees the photo whose path the camera was given.
     */
    private static Photo m_sNewPhoto = null;

    private View m_rootView = null;
    private Recipe m_recipe = null;
    private PhotoAdapter m_adapter = null;
	private ViewFlow m_gallery = null;
    private CircleFlowIndicator m_navIndicator = null;
    private ProgressDialog m_progress = null;
    private CheckBox m_check = null;
    private NetworkManager m_networkManager = null;
    /**
     * Set in onCreate and onDestroy; the delayed activity-result runnable checks it so it stops
     * rescheduling itself once the fragment is gone.
     */
    private boolean m_destroyed = false;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);

        // Created before init because the web option in addPhoto and retryConnection rely on it.
        m_networkManager = new NetworkManager(getActivity());
        // init fills m_recipe and m_adapter and returns the photo position to open at.
        int position = init(savedInstanceState);

        // Without a recipe the activity is finished and all view setup below is skipped, since it
        // depends on m_recipe and m_adapter.
        if (m_recipe == null) {
            getActivity().finish();
        }
        else {
            m_check = (CheckBox) m_rootView.findViewById(R.id.check);
            // Enforces the main-photo rule: unchecking is undone, and checking makes the current
            // photo the recipe's main photo and saves the recipe.
            m_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    try {
                        int position = m_gallery.getCurrentPosition();
                        Photo photo = (Photo) m_adapter.getItem(position);
                        // Acts only when the box disagrees with the photo, so setupCheckBox's own
                        // setChecked calls, which always match isMain(), pass through untouched;
                        // the reverting setChecked(true) below likewise re-enters here and finds
                        // nothing to do.
                        if (photo.isMain() != isChecked) {
                            if (!isChecked) {
                                // The main photo changes by checking another photo, so the box stays checked.
                                buttonView.setChecked(true);
                            }
                            else if (m_adapter.getCount() > 1) {
                                m_recipe.setMainPhoto(photo);
                                ChefTapDBAdapter.getInstance(getActivity())
                                        .saveRecipeNoItems(m_recipe);
                                // The recipe tab is told to reload so it shows the new main photo.
                                setRecipeTabReload();
                            }
                        }
                    }
                    catch (Throwable tr) {
                        // Any failure in the lookup or save is logged rather than allowed to crash
                        // the UI.
                        Log.w(LOG_TAG, tr);
                    }
                }
            });

            m_gallery = (ViewFlow) m_rootView.findViewById(R.id.photo_gallery);
            m_gallery.setAdapter(m_adapter);

            m_navIndicator = (CircleFlowIndicator) m_rootView.findViewById(R.id.nav_indicator);
            m_gallery.setFlowIndicator(m_navIndicator);
            m_navIndicator.setViewFlow(m_gallery);

            // Opens at the position returned by init.
            m_gallery.setSelection(position);

            // Each swipe re-syncs the check box with the newly shown photo.
            m_gallery.setOnViewSwitchListener(new ViewFlow.ViewSwitchListener() {
                @Override
                public void onSwitched(View view, int position) {
                    setupCheckBox(position);
                }
            });
            
            // Syncs once for the starting photo; later photos are handled by the switch listener.
            setupCheckBox(m_gallery.getCurrentPosition());

            setupNav();

    		TextView title = (TextView) m_rootView.findViewById(android.support.v4.R.id.title);
    		title.setText(m_recipe.getTitle());
    		// Needed for onCreateOptionsMenu to be called, which adds the add and delete items.
    		setHasOptionsMenu(true);

            setMenuVisibility(true);
            
            // Also invalidates the options menu, so the delete item's enabled state follows the
            // photo count.
            setupEmptyView();
        }		
	}
	
	/**
	 * Shows the empty view only when the adapter has no photos, then forces onPrepareOptionsMenu
	 * to run again so the delete item is enabled or dimmed to match.
	 */
	private void setupEmptyView() {
        View empty = m_rootView.findViewById(R.id.empty);
        if (m_adapter.getCount() == 0) {
            empty.setVisibility(View.VISIBLE);
        }
        else {
            empty.setVisibility(View.GONE);
        }

        getActivity().invalidateOptionsMenu();
	}
	
	/**
	 * Mirrors the photo's isMain() flag in the check box; a null item leaves the box unchanged.
	 */
	private void setupCheckBox(int position) {
	    Photo photo = (Photo) m_adapter.getItem(position);
	    if (photo != null) {
	        if (photo.isMain()) {
	            m_check.setChecked(true);
	        }
	        else {
	            m_check.setChecked(false);
	        }
	    }
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept because onActivityCreated, which runs later, looks up all child
        // views through it.
        m_rootView = inflater.inflate(R.layout.photo_gallery, container, false);
        return m_rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset here so a re-created instance starts as live.
        m_destroyed = false;
    }

    @Override
    public void onDestroy() {
        // Set before super so any pending delayed result stops rescheduling.
        m_destroyed = true;
        super.onDestroy();
    }
    
    /**
     * Called after loading, after every reload and on resume. With zero or one photo the
     * indicator, check box and label are hidden; with two or more the indicator is re-bound to the
     * gallery so it reflects the current count, and all three are shown.
     */
    private void setupNav() {
        if (m_adapter.getCount() < 2) {
            m_navIndicator.setVisibility(View.INVISIBLE);
            m_check.setVisibility(View.INVISIBLE);
            m_rootView.findViewById(R.id.main_picture_label).setVisibility(View.INVISIBLE);
        }
        else {
            m_navIndicator = (CircleFlowIndicator) m_rootView.findViewById(R.id.nav_indicator);
            m_gallery.setFlowIndicator(m_navIndicator);
            m_navIndicator.setViewFlow(m_gallery);
            m_navIndicator.setVisibility(View.VISIBLE);
            m_navIndicator.setViewFlow(m_gallery);

            m_check.setVisibility(View.VISIBLE);
            m_rootView.findViewById(R.id.main_picture_label).setVisibility(View.VISIBLE);
            m_rootView.findViewById(android.support.v4.R.id.info).invalidate();
        }
    }
	
	private void openRecipe() {
	}
	
	/**
	 * Asks for confirmation before deleting the shown photo; does nothing when there are no
	 * photos.
	 */
	private void deletePhoto() {
	    if (m_adapter.getCount() != 0) {
	        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        builder.setTitle(R.string.delete_photo_title);
	        builder.setMessage(R.string.delete_photo_message);
	        builder.setPositiveButton(R.string.button_text_ok, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                // The position is read when OK is pressed, so the photo deleted is the one on
	                // screen at that moment.
	                int position = m_gallery.getCurrentPosition();
	                Photo photo = (Photo) m_adapter.getItem(position);
	                // The database row goes first, then the in-memory copy; removePhoto must
	                // precede reloadPhotos because reloadPhotos rebuilds the adapter from
	                // m_recipe.getPhotos().
	                ChefTapDBAdapter.getInstance(getActivity()).deletePhoto(photo, true);
	                m_recipe.removePhoto(photo);
	                reloadPhotos();
	                // Moves back one; deleting the photo at position 2 selects position 1.
	                m_gallery.setSelection(position - 1);
	                setRecipeTabReload();
	                dialog.dismiss();
	            }
	        });
	        builder.setNegativeButton(R.string.button_text_cancel, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss();
	            }
	        });

	        builder.create().show();
	    }
	}
	
    // Add a photo, by taking a new picture or choosing a previously saved picture.
    private void addPhoto() {
        // The click handler switches on the item index, so the order matters: the existing-picture
        // choice is always index 0, the camera choice, when present, index 1, and the web choice
        // last.
        CharSequence [] items;
        if (m_recipe.getSourceURL().length() == 0) {
            // If we have no URL, then we will not be able to get any web photos.
            // Just give new and existing option.
            if (Photo.isCameraAvailable(getActivity())) {
                // Add the new button for a camera available device.
                items = new CharSequence [] {getString(R.string.select_picture_dialog_existing),
                        getString(R.string.select_picture_dialog_new)};
            }
            else {
                // Just add existing picture button.
                items = new CharSequence [] {getString(R.string.select_picture_dialog_existing)};
            }
        }
        else {
            if (Photo.isCameraAvailable(getActivity())) {
                // The URL exists.  Add the potential to scrape the web for photos.
                items = new CharSequence [] {getString(R.string.select_picture_dialog_existing),
                        getString(R.string.select_picture_dialog_new),
                        getString(R.string.select_picture_dialog_web)};
            }
            else {
                // The URL exists, but we have no camera, only display existing and web options.
                items = new CharSequence [] {getString(R.string.select_picture_dialog_existing),
                        getString(R.string.select_picture_dialog_web)};
            }
        }
        // Final copy so the click listener can compare labels.
        final CharSequence [] itemsFinal = items;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.select_picture_dialog_title));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // A new photo is created for every choice so its file path exists before the
                // camera is launched; SavePhoto picks it up later.
                m_sNewPhoto = m_recipe.getNewPhoto();
                switch (item) {
                case 0:
                    try {
                        // The result comes back to onActivityResult as CHOOSE_PICTURE with the
                        // chosen content or file URI.
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                        startActivityForResult(intent, RequestCodes.CHOOSE_PICTURE);
                    }
                    catch (Throwable tr) {
                        // Log and ignore failures to open the gallery.
                        Log.e(LOG_TAG, "Unable to display the gallery", tr);
                    }
                    break;
                case 1:
                    // Index 1 is the camera only when its label is the camera label. With a source
                    // URL and no camera the list is existing then web, so index 1 is web and falls
                    // through to case 2.
                    if (itemsFinal[1].equals(getString(R.string.select_picture_dialog_new))) {
                        // The camera writes straight into the new photo's file, so the
                        // TAKE_PICTURE result carries no data and savePhoto is called with a null
                        // path.
                        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                        // Lets the camera app write to the provider URI it is given.
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        File file = new File(m_sNewPhoto.getPath());
                        // Share the output file with the camera through the FileProvider.
                        Uri outputFileUri = FileProvider.getUriForFile(getActivity(), "com.tormedor.cheftap.beta.provider", file);
                        // EXTRA_OUTPUT tells the camera where to store the full image.
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                        startActivityForResult(intent, RequestCodes.TAKE_PICTURE);
                        break;
                    }
                    // Otherwise the second item is the web option.
                case 2:
                    // Only with a connection is the downloaded-photos screen opened, with the
                    // recipe id; its result arrives as SHOW_GALLERY.
                    if (m_networkManager.isConnected()) {
                        Intent intent = new Intent(getActivity(), DownloadedPhotosActivity.class);
                        intent.putExtra("com.cheftap.recipe_id", m_recipe.getId());
                        startActivityForResult(intent, RequestCodes.SHOW_GALLERY);
                    }
                    else {
                        // On a device NetworkManager reports as WiFi-only a no-network message is
                        // shown; otherwise, when the WiFi-only setting is on, the WiFi settings
                        // dialog is shown with this fragment as callback, whose retryConnection
                        // opens the downloaded-photos screen.
                        if (m_networkManager.isWiFiOnlyDevice()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(R.string.photo_no_net_title);
                            builder.setMessage(R.string.photo_no_net_body);
                            builder.setNeutralButton(R.string.button_text_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.create().show();
                        }
                        else {
                            // Using WiFi only, show the WiFi setting dialog.
                            if (m_networkManager.useWifiOnly()) {
                                m_networkManager.displayWIfiSettingDialog(PhotoGalleryFragment.this);
                            }
                        }
                    }
                    break;
                }
            }
        });
        final AlertDialog alert = builder.create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Runs in onShow because the dialog's views exist only once it is shown.
                ThemeUtils.dialogCrowbar(getActivity(), alert);
            }
        });
        alert.show();
    }
    
    /**
     * Reads the recipe id and position from saved state when present, otherwise from the
     * arguments. onSaveInstanceState stores only the id, so after a restore the position is
     * getInt's default of 0.
     */
    private int init(Bundle savedInstanceState) {
        int position = 0;
        String strRecipeId = null;
        if (savedInstanceState != null) {
            strRecipeId = savedInstanceState.getString("com.cheftap.recipe_id");
            position = savedInstanceState.getInt("com.cheftap.photo_position");
        }
        else {
            strRecipeId = getArguments().getString("com.cheftap.recipe_id");
            position = getArguments().getInt("com.cheftap.photo_position", 0);
        }
        // Loaded without items; a null result finishes the activity and leaves m_adapter unset.
        m_recipe = ChefTapDBAdapter.getInstance(getActivity()).getRecipeNoItems(strRecipeId, false);
        if (m_recipe == null) {
            getActivity().finish();
        }
        else {
            // The adapter is built on the recipe's photo list.
            m_adapter = new PhotoAdapter(m_recipe.getPhotos());
        }
        
        return position;
    }
	
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Every result is handed to the delayed handler rather than processed immediately.
        scheduleDelayedActivityResult(requestCode, resultCode, data);
    }
    
    /*
     * Handles the activity result after a delay, rescheduling itself until the
     * fragment is attached to an activity or has been destroyed.
     */
    public void scheduleDelayedActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The Handler is bound to the calling thread's looper, the main thread here. Each attempt
        // waits 500 ms; while no activity is attached and the fragment is not destroyed, the
        // method schedules itself again, so a result arriving before re-attachment is retried
        // every 500 ms until it can be handled.
        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
                @Override
            public void run() {
                if (getActivity() == null) {
                    if (!m_destroyed) {
                        scheduleDelayedActivityResult(requestCode, resultCode, data);
                    }
                    return;
                }
                else if (requestCode == RequestCodes.TAKE_PICTURE && resultCode == Activity.RESULT_OK) {
                    // The camera already wrote into m_sNewPhoto's file; the null path tells
                    // SavePhoto to process that photo in place.
                    savePhoto(null, false);
                }
                else if (requestCode == RequestCodes.CHOOSE_PICTURE && resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        // Only content and file schemes are handled; any other scheme leaves
                        // filePath empty, so nothing is saved.
                        Uri finalURI = data.getData();
                        String filePath = "";
                        String scheme = finalURI.getScheme();
                        boolean deleteFile = false;
                        if (scheme.equals("content")) {
                            // Rewrite com.android.gallery3d.provider to com.google.android.gallery3d.provider.
                            if (finalURI.getAuthority().equals("com.android.gallery3d.provider")) {
                                Uri.Builder builder = finalURI.buildUpon();
                                builder.encodedAuthority("com.google.android.gallery3d.provider");
                                finalURI = builder.build();
                            }

                            // Asks the provider for a filesystem path in the DATA column; a
                            // missing column gives index -1 and leaves the path empty.
                            String[] filePathColumn = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE};
                            Cursor cursor = getActivity().getContentResolver().query(finalURI, filePathColumn, null, null, null);
                            if (cursor != null) {
                                try {
                                    if (cursor.moveToFirst()) {
                                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]); 
                                        if (columnIndex >= 0) {
                                            filePath = cursor.getString(columnIndex);
                                        }
                                        columnIndex = cursor.getColumnIndex(filePathColumn[1]);
                                        if (columnIndex >= 0) {
                                            cursor.getString(columnIndex);
                                        }
                                    }
                                }
                                finally {
                                    cursor.close();
                                }
                            }

                            // Without a file path, copy the content to a temporary file,
                            // which is deleted after processing.
                            if (filePath == null || filePath.length() == 0) {
                                try {
                                    // A random UUID name keeps separate copies from overwriting
                                    // one another in the external directory.
                                    String fileName = PermissionManager.getExternalDirectory();
                                    fileName += UUID.randomUUID().toString() + ".jpg";
                                    InputStream is = getActivity().getContentResolver().openInputStream(finalURI);
                                    File pic = new File(fileName);
                                    // Creates the target directory in case it does not exist yet.
                                    pic.getParentFile().mkdirs();
                                    
                                    FileOutputStream dest = null;
                                    boolean copied = false;
                                    try {
                                        dest = new FileOutputStream(pic);
                                        ReadableByteChannel source = Channels.newChannel(is);
                                        FileChannel fOut = dest.getChannel();
                                        long size = 0;
                                        long amntDMA = 0; // Copied in blocks of up to 2000 bytes.

                                        // transferFrom returns the bytes moved, and size is the
                                        // next write offset; the loop stops at the first call that
                                        // moves nothing. A 4500-byte image copies as 2000, 2000,
                                        // 500, then 0, ending with size 4500.
                                        do {
                                            amntDMA = fOut.transferFrom(source, size, 2000);
                                            size += amntDMA;
                                        }
                                        while (amntDMA != 0);

                                        fOut.close();
                                        source.close();
                                        is.close();
                                        copied = true;
                                    }
                                    finally {
                                        // A partial file from a failed copy is removed.
                                        if (!copied) {
                                            pic.delete();
                                        }
                                        try {
                                            is.close();
                                        }
                                        finally {
                                            if (dest != null) {
                                                dest.close();
                                            }
                                        }
                                    }
                                    
                                    // Reached only after a successful copy; deleteFile asks
                                    // SavePhoto to remove this temporary copy once processed.
                                    filePath = fileName;
                                    deleteFile = true;
                                } catch (FileNotFoundException e) {
                                    // On failure filePath stays empty, so the save below is
                                    // skipped.
                                    Log.e(LOG_TAG, "Unable to retrieve image", e);
                                } catch (IOException e) {
                                    Log.e(LOG_TAG, "Unable to retrieve image", e);
                                }
                            }
                        } else if (scheme.equals("file")) {
                            // A file URI is used directly and is not deleted afterwards.
                            filePath = finalURI.getPath();
                        }

                        // Saves only when some path was found.
                        if (filePath != null && filePath.length() > 0) {
                            savePhoto(filePath, deleteFile);
                            setRecipeTabReload();
                        }
                    }
                }
                else if (requestCode == RequestCodes.SHOW_GRID) {
                    // Re-reads the recipe from the database, refreshes the gallery, then jumps to
                    // the position returned in the extras, keeping the current one when the extra
                    // is absent.
                    m_recipe = ChefTapDBAdapter.getInstance(getActivity()).getRecipeNoItems(m_recipe.getId(), false);
                    reloadPhotos();
                    if (data != null) {
                        m_gallery.setSelection(data.getIntExtra("com.cheftap.photo_position", m_gallery.getCurrentPosition()));
                    }
                }
                else if (requestCode == RequestCodes.SHOW_GALLERY) {
                    // Returned from the downloaded photos screen.
                    m_recipe = ChefTapDBAdapter.getInstance(getActivity()).getRecipeNoItems(m_recipe.getId(), false);
                    // The recipe was re-read just above, so the adapter is rebuilt from the fresh
                    // photo list.
                    reloadPhotos();
                    setRecipeTabReload();
                }
                }
            };
            
        // The first attempt also waits 500 ms.
        handler.postDelayed(runnable, 500);
    }

    /**
     * Shows a non-cancelable progress dialog that SavePhoto's onPostExecute closes. Analytics
     * failures are only logged, so they never block the save.
     */
    private void savePhoto(String path, boolean deleteFile) {
        m_progress = new ThemedProgressDialog(new ContextThemeWrapper(getActivity(), R.style.Theme_ChefTap_Dialog_Alert));
        m_progress.setMessage("Adding picture...");
        m_progress.setCancelable(false);
        m_progress.show();
        try {
            ChefTapApp.tracker.trackEvent("Pictures", "Existing", m_recipe.getSourceURL(), 0);
        }
        catch (Throwable tr) {
            Log.w(LOG_TAG, tr);
        }
        // Runs on the thread pool; the boolean travels as "true" or "false" because the task's
        // parameters are Strings.
        new SavePhoto().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path, deleteFile ? "true" : "false");
    }
    
    // Signal the recipe tab that a reload is required.
    private void setRecipeTabReload() {
        // The host must be a RecipeActivity; when detached getActivity() is null and the notice is
        // skipped.
        RecipeActivity parent = (RecipeActivity) getActivity();
        if (parent != null) {
            parent.reloadRecipeTab();
        }
    }
    
    /**
     * Refreshes the adapter from m_recipe, creating it if init never did, then updates the
     * navigation controls and the empty view to the new count.
     */
    private void reloadPhotos() {
        if (m_adapter != null) {
            m_adapter.setPhotos(m_recipe.getPhotos());
        }
        else {
            m_adapter = new PhotoAdapter(m_recipe.getPhotos());
        }
        
        setupNav();
        setupEmptyView();
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    if (m_recipe != null) {
	        // Only the id is saved; init reads it back on re-creation.
	        outState.putString("com.cheftap.recipe_id", m_recipe.getId());
	    }
	    super.onSaveInstanceState(outState);
	}
	
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Skips inflating when the items are already in the menu, so they are never added twice.
        if (menu.findItem(R.id.photo_gallery_add) == null) {
            inflater.inflate(R.menu.photo_gallery, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Delete is enabled only when there are photos; a disabled icon is dimmed to alpha 0x88,
        // 136 of 255, against 0xFF when enabled.
        MenuItem item = menu.findItem(R.id.photo_gallery_delete);
        if (m_adapter != null && m_adapter.getCount() != 0 ) {
            item.setEnabled(true);
            item.getIcon().setAlpha(0xFF);
        }
        else {
            item.setEnabled(false);
            item.getIcon().setAlpha(0x88);
        }
        
        super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The fragment's own items are consumed; anything else goes to the superclass.
        boolean consume = true;
        switch (item.getItemId()) {
            case R.id.photo_gallery_add:
                addPhoto();
                break;
            case R.id.photo_gallery_delete:
                deletePhoto();
                break;
            default:
                consume = super.onOptionsItemSelected(item);
                break;
        }
        
        return consume;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // A missing recipe ends the activity rather than showing an empty screen.
        if (m_recipe == null) {
            // Something is wrong.
            getActivity().finish();
        }
        else {
            try {
                ChefTapApp.tracker.trackPageView("PhotoGalleryActivity");
            }
            catch (Throwable tr) {
                Log.w(LOG_TAG, tr);
            }
            
            // Re-applies the navigation visibility on each resume.
            setupNav();
        }
    }

    /**
     * Stores the pending new photo: doInBackground processes it, adds it to the recipe and saves
     * the recipe, then onPostExecute refreshes the UI on the main thread.
     */
    private class SavePhoto extends AsyncTask<String, Void, Void> {
        
        @Override
        protected Void doInBackground(String ... params) {
            String path = null;
            boolean deleteFile = false;
            // params[0] is the source path, null for camera results; params[1] is "true" when that
            // path is a temporary copy to delete.
            if (params != null) {
                path = params[0];
                if (params[1] != null && params[1].equals("true")) {
                    deleteFile = true;
                }
                else {
                    deleteFile = false;
                }
            }
            // If no pending photo exists, for example after it was cleared, a fresh one is taken
            // from the recipe.
            if (m_sNewPhoto == null) {
                m_sNewPhoto = m_recipe.getNewPhoto();
            }
            if (path != null) {
                // With a path the photo is processed from that file; without one, the one-argument
                // form is used, as for camera results written to the photo's own path.
                m_sNewPhoto.processNewPhoto(getActivity(), params[0]);
            }
            else {
                m_sNewPhoto.processNewPhoto(getActivity());
            }
            m_recipe.addPhoto(m_sNewPhoto);
            ChefTapDBAdapter.getInstance(getActivity()).saveRecipeNoItems(m_recipe);
            // The temporary copy is removed only after the recipe has been saved.
            if (deleteFile) {
                File deleteMe = new File(path);
                deleteMe.delete();
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            reloadPhotos();
            // Closes the progress dialog from savePhoto, clears the static photo so the next add
            // starts fresh, and selects the last position, count minus one.
            m_progress.cancel();
            m_sNewPhoto = null;
            m_gallery.setSelection(m_adapter.getCount() - 1);
            setRecipeTabReload();
        }
        
    }
    
    @Override
    public void retryConnection() {
        Intent intent = new Intent(getActivity(), DownloadedPhotosActivity.class);
        intent.putExtra("com.cheftap.recipe_id", m_recipe.getId());
        startActivityForResult(intent, RequestCodes.SHOW_GALLERY);
    }
    
    @Override
    public void cancel() {
        // Do nothing.
    }
}
