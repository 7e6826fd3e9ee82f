/*
 * Provides the screen for entering a recipe by hand or editing a stored one. Title, ingredient,
 * direction, yield and notes fields are turned into classified recipe items and written to the
 * database, and when editing the same items are split back into the fields. onCreate calls init
 * first, which picks edit mode from a saved or intent recipe id, then wires the views, and
 * loadRecipe fills them. saveRecipe runs before the tag dialog opens, on the home, save and back
 * actions, and when state is saved; the exit actions then delete the recipe when it is empty or a
 * new entry is cancelled. Photos are chosen through a source dialog, and the pending photo is kept
 * in a static field until onActivityResult finishes it.
 */
package com.tormedor.cheftap.holo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tormedor.bbn.ClassResult;
import com.tormedor.cheftap.app.ChefTapApp;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.comms.Server;
import com.tormedor.cheftap.comms.ServerInfo;
import com.tormedor.cheftap.comms.UserInfo;
import com.tormedor.cheftap.constants.RequestCodes;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.holo.dialogs.TagDialog;
import com.tormedor.cheftap.holo.dialogs.ThemedProgressDialog;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.Photo;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.models.Tag;
import com.tormedor.cheftap.utils.PermissionManager;
import com.tormedor.cheftap.utils.PhotoCache;
import com.tormedor.cheftap.utils.ThemeUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Implements TagDialog.TagDialogListener so the tag dialog can report each tag toggle back through
 * onTagChecked.
 */
public class AddEditRecipeActivity extends AppCompatActivity implements TagDialog.TagDialogListener
{
    private static final String     LOG_TAG             = "AddEditRecipeActivity";
    /**
     * Static, so the photo being filled by the camera or gallery outlives a recreated instance in
     * the same process. addPhoto sets it from the recipe, the picture runnables clear it, and init
     * rebuilds it from saved state only when it is null.
     */
    private static       Photo      m_newPhoto          = null;

    private Recipe                  m_recipe            = new Recipe();
    /**
     * Set true by init whenever a non-empty recipe id arrives. It decides the action bar title,
     * whether loadRecipe fills the fields, whether the upgrade check runs, whether saves mark the
     * import type as manual, and whether cancel deletes the recipe.
     */
    boolean                         m_bEdit             = false;
    private EditText                m_editTitle         = null;
    private EditText                m_editIngredients   = null;
    private EditText                m_editDirections    = null;
    private EditText                m_editYield         = null;
    private EditText                m_editNotes         = null;
    private ImageView               m_viewPhoto         = null;
    private TextView                m_tagHint           = null;
    /**
     * A new dialog is created for each picture result and cancelled by the posted runnable once
     * the photo is processed.
     */
    private ProgressDialog          m_progress          = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Tracking failures are logged and ignored, so they do not stop the screen from opening.
        try
        {
            ChefTapApp.tracker.trackPageView( AddEditRecipeActivity.class.getName() );
        }
        catch( Throwable tr )
        {
            Log.w( LOG_TAG, tr );
        }

        setContentView(R.layout.add_edit_recipe);

        // init runs before the views are looked up because it sets m_bEdit, which the title below
        // reads, and loads m_recipe, which loadRecipe reads later. It may call finish(), and the
        // rest of onCreate still runs after that call returns.
        init(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if( actionBar != null )
        {
            actionBar.setDisplayHomeAsUpEnabled(true);

            if( ! m_bEdit )
            {
                actionBar.setTitle( R.string.add_edit_recipe_header_new );
            }
            else
            {
                actionBar.setTitle( R.string.add_edit_recipe_header_edit );
            }
        }

        m_editTitle         = (EditText)findViewById(R.id.add_edit_recipe_title);
        // Each of the five text fields gets a watcher that resizes the field to its wrapped line
        // count through adjustEditHeight.
        m_editTitle.addTextChangedListener(new TextWatcher()
        {
            // Last line count set on this field, starting at the one-line minimum. Each watcher
            // keeps its own value, so each field tracks its own height.
            private int m_nCurHeight = 1;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                m_nCurHeight = adjustEditHeight( m_editTitle, 1, m_nCurHeight );
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });

        m_editIngredients   = (EditText)findViewById(R.id.add_edit_recipe_ingredients);
        m_editIngredients.addTextChangedListener(new TextWatcher()
        {
            private int m_nCurHeight = 1;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                m_nCurHeight = adjustEditHeight( m_editIngredients, 1, m_nCurHeight );
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });

        m_editDirections    = (EditText)findViewById(R.id.add_edit_recipe_directions);
        m_editDirections.addTextChangedListener(new TextWatcher()
        {
            private int m_nCurHeight = 1;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                m_nCurHeight = adjustEditHeight( m_editDirections, 1, m_nCurHeight );
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });

        // Tags
        m_tagHint           = (TextView)findViewById( R.id.add_edit_recipe_tag_hint );
        setTagHint();
        m_tagHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The dialog receives only the recipe id, so the current field text is written
                // first. An empty recipe is not written by saveRecipe.
                saveRecipe();

                TagDialog dialog = new TagDialog();
                Bundle args = new Bundle();
                args.putString( "com.cheftap.recipe_id", m_recipe.getId() );
                dialog.setArguments(args);
                dialog.show( getSupportFragmentManager(), "TagDialog" );
            }
        });

        // Manual Entry Stuff.
        m_editYield         = (EditText)findViewById(R.id.add_edit_recipe_yield);
        m_editYield.addTextChangedListener(new TextWatcher() {
            private int m_nCurHeight = 1;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                m_nCurHeight = adjustEditHeight(m_editYield, 1, m_nCurHeight);
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });
        // The hint string is parsed twice: the plain text from the first pass is parsed again, so
        // markup that the resource holds in escaped form becomes styling rather than literal tags.
        m_editYield.setHint( Html.fromHtml( Html.fromHtml( getString(R.string.add_recipe_manual_yield_hint) ).toString() ) );

        m_editNotes         = (EditText)findViewById(R.id.add_edit_recipe_notes);
        m_editNotes.addTextChangedListener(new TextWatcher()
        {
            private int m_nCurHeight = 1;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                m_nCurHeight = adjustEditHeight( m_editNotes, 1, m_nCurHeight );
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });

        // Runs after every field exists because it writes into all of them. It leaves the fields
        // untouched for a new recipe.
        loadRecipe();

        // Make sure the user is entitled to enter a recipe.
        if( ! m_bEdit )
        {
            ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(this);
            UserInfo userInfo = db.getCurrentUser();
            // A missing user, or any account type other than 1, gets the upgrade dialog. Both of
            // its buttons finish the activity.
            if( (userInfo == null) || (userInfo.getAccountType() != 1) )
            {
                try
                {
                    ChefTapApp.tracker.trackPageView( "GoProDialog/ManualEntry" );
                }
                catch( Throwable tr )
                {
                    Log.w( LOG_TAG, tr );
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle( R.string.add_recipe_go_pro_title );
                builder.setMessage(R.string.add_recipe_go_pro_body);
                builder.setPositiveButton(R.string.go_pro, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Server.launchGoProPage(AddEditRecipeActivity.this);
                        AddEditRecipeActivity.this.finish();
                    }
                });

                builder.setNegativeButton(R.string.button_text_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        AddEditRecipeActivity.this.finish();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate( R.menu.cancel_save, menu );
        return( true );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Stays true for the three handled items; only unhandled items return false, so the
        // framework can try them.
        boolean bRet = true;

        switch( item.getItemId() )
        {
            case android.R.id.home:
                // Up navigation saves the fields and then removes the recipe if nothing was
                // entered, so no empty record is left behind. RESULT_OK is reported only when
                // something remains.
                saveRecipe();
                if( m_recipe.isEmpty() )
                {
                    ChefTapDBAdapter.getInstance(this).deleteRecipe( m_recipe );
                }
                else
                {
                    setResult(RESULT_OK);
                }
                finish();
                break;

            case R.id.save:
                // RESULT_OK is reported even when saveRecipe skipped the database write because
                // the recipe was empty.
                saveRecipe();
                setResult(RESULT_OK);
                finish();
                break;

            case R.id.cancel:
                // For a new recipe, saving then deleting also removes rows written earlier by the
                // tag-hint click or by onSaveInstanceState. In edit mode nothing is deleted, and
                // edits already persisted by those earlier saves stay.
                if( ! m_bEdit )
                {
                    saveRecipe();
                    ChefTapDBAdapter.getInstance( this ).deleteRecipe(m_recipe);
                }

                finish();
                break;

            default:
                bRet = false;
                break;
        }

        return( bRet );
    }

    @Override
    public void onBackPressed()
    {
        // Same save-and-discard-if-empty step as up navigation, but RESULT_OK is set in both
        // cases.
        saveRecipe();
        if( m_recipe.isEmpty() )
        {
            ChefTapDBAdapter.getInstance(this).deleteRecipe( m_recipe );
        }
        setResult(RESULT_OK);
        finish();
    }

    private void loadRecipe()
    {
        try
        {
            // Only edit mode fills the fields. Each section has its own try so a failure in one
            // leaves the others filled, and the outer try swallows anything else.
            if( m_bEdit )
            {
                try
                {
                    m_editTitle.setText( m_recipe.getTitle() );
                }
                catch( Throwable tr ) {}

                try
                {
                    StringBuilder sbIngredients = new StringBuilder();
                    StringBuilder sbDirections  = new StringBuilder();
                    StringBuilder sbPrepYield   = new StringBuilder();

                    // Items are split back into the fields in list order. Headers are wrapped in
                    // asterisks so saveRecipe recognises them again; for example, ING_HEADER
                    // "Sauce" becomes the line *Sauce*. Every item ends with a newline, and
                    // classifications not listed here do not appear in any field.
                    ArrayList<ClassResult>  items   = m_recipe.getRecipe();
                    for( ClassResult item : items )
                    {
                        switch (item.getClassification())
                        {
                            case ING_HEADER:
                                sbIngredients.append('*').append(item.getText()).append('*').append('\n');
                                break;

                            case STEP_HEADER:
                                sbDirections.append('*').append(item.getText()).append('*').append('\n');
                                break;

                            case INGREDIENTS:
                                sbIngredients.append(item.getText()).append('\n');
                                break;

                            case STEPS:
                                sbDirections.append(item.getText()).append('\n');
                                break;

                            case PREPTIME_YIELD:
                                sbPrepYield.append( item.getText() ).append( '\n' );
                                break;

                            default:
                                break;
                        }
                    }

                    m_editIngredients.setText(sbIngredients.toString());
                    m_editDirections.setText(sbDirections.toString());
                    m_editYield.setText( sbPrepYield.toString() );
                }
                catch( Throwable tr ) {}

                setTagHint();

                try
                {
                    // Notes are set only when non-empty; otherwise the field stays blank.
                    if( m_recipe.getNotes().length() > 0 )
                    {
                        m_editNotes.setText( m_recipe.getNotes() );
                    }
                }
                catch( Throwable tr ) {}

                reloadPhoto();
            }
        }
        catch( Throwable tr ) {}
    }

    /**
     * Shows the recipe's tag string when it has tags, and otherwise the hint text. A null recipe
     * counts as having no tags, and any error leaves the text unchanged.
     */
    private void setTagHint()
    {
        try
        {
            ArrayList<Tag>  lsTags = new ArrayList<Tag>();
            if( m_recipe != null )
            {
                lsTags = m_recipe.getTags();
            }

            if( lsTags.size() > 0 )
            {
                m_tagHint.setText( m_recipe.getTagsString() );
            }
            else
            {
                // Same double parse as the yield hint.
                m_tagHint.setText( Html.fromHtml( Html.fromHtml( getString( R.string.add_edit_recipe_tag_hint ) ).toString() ) );
            }
        }
        catch( Throwable tr ) {}
    }

    /**
     * Rebuilds the recipe's whole item list from the fields, then writes the recipe. Returns false
     * only when the views are not set up yet (m_editTitle null), and true otherwise, including
     * when the recipe was empty and nothing was written.
     */
    private boolean saveRecipe()
    {
        boolean bRet = false;

        if( m_editTitle != null )
        {
            ArrayList<ClassResult> items = new ArrayList<>();

            String strTitle = "";
            if( m_editTitle.getText() != null )
            {
                strTitle = m_editTitle.getText().toString().trim();
            }

            if( m_recipe == null )
            {
                m_recipe = new Recipe();
            }
            m_recipe.setTitle(strTitle);
            // A title from this screen is marked confirmed even when blank.
            m_recipe.setTitleConfirmed( true );

            if( ! m_bEdit )
            {
                try
                {
                    ChefTapApp.tracker.trackEvent("Import", "Manual Entry", strTitle, 0);
                }
                catch( Throwable tr )
                {
                    Log.w( LOG_TAG, "Google analytics flopped. O_o", tr );
                }
                // Every save of a new recipe marks it as a manual entry and logs a tracking event
                // with the title, so one visit can log several events.
                m_recipe.setImportType( Recipe.ImportType.MANUAL_ENTRY );
            }

            // Each line is trimmed and blank lines are skipped. A line wrapped in asterisks
            // becomes a header with the marks stripped, so "*Sauce*" gives header "Sauce", while
            // "*" or "**" (length 1 or 2) is dropped because nothing lies between the marks. Every
            // item gets a fixed score of 0.99.
            String[] ingredients = m_editIngredients.getText().toString().split("\n");
            for( String  ingredient : ingredients )
            {
                ingredient = ingredient.trim();
                if( ingredient.length() > 0 )
                {
                    if( ingredient.startsWith("*") && ingredient.endsWith("*") )
                    {
                        if( ingredient.length() > 2 )
                        {
                            items.add(new ClassResult(ingredient.substring(1, ingredient.length() - 1), ClassResult.CLASSES.ING_HEADER, 0.99f));
                        }
                    }
                    else
                    {
                        items.add( new ClassResult(ingredient, ClassResult.CLASSES.INGREDIENTS, 0.99f ));
                    }
                }
            }

            // Directions follow the same rules, producing STEP_HEADER and STEPS items that come
            // after all ingredient items.
            String[] steps = m_editDirections.getText().toString().split("\n");
            for( String step : steps )
            {
                step = step.trim();
                if( step.length() > 0 )
                {
                    if( step.startsWith("*") && step.endsWith("*") )
                    {
                        if( step.length() > 2 )
                        {
                            items.add(new ClassResult(step.substring(1, step.length() - 1), ClassResult.CLASSES.STEP_HEADER, 0.99f));
                        }
                    }
                    else
                    {
                        items.add( new ClassResult(step, ClassResult.CLASSES.STEPS, 0.99f ));
                    }
                }
            }

            if( m_editYield != null )
            {
                // Save this if any information is present.
                String  preptimes[] = m_editYield.getText().toString().split("\n");
                // Unlike the other sections, yield lines are not trimmed, so a line of only spaces
                // is kept as an item.
                for( String prep : preptimes )
                {
                    if( prep.length() > 0 )
                    {
                        items.add(new ClassResult(prep, ClassResult.CLASSES.PREPTIME_YIELD, 0.99f));
                    }
                }
            }

            m_recipe.setRecipe(items);

            if( m_editNotes != null )
            {
                m_recipe.setNotes( m_editNotes.getText().toString() );
            }

            // The recipe's stored items are deleted and then the recipe is saved, in that order.
            // An empty recipe is neither deleted nor written, so any earlier stored state remains.
            if( ! m_recipe.isEmpty() )
            {
                ChefTapDBAdapter    db = ChefTapDBAdapter.getInstance(this);
                db.deleteRecipeItems(m_recipe.getId());
                db.saveRecipe(m_recipe);
            }

            bRet = true;
        }

        return( bRet );
    }

    /**
     * Chooses the recipe. An id from saved instance state wins over the intent extra, and any
     * non-empty id loads that recipe and switches to edit mode. Because onSaveInstanceState always
     * stores the id, a new recipe that is recreated comes back in edit mode.
     */
    private void init(Bundle savedInstanceState)
    {
        String strRecipeId = null;

        if( savedInstanceState != null )
        {
            strRecipeId = savedInstanceState.getString( "com.cheftap.recipe_id" );
            // A new process has lost the photo that the camera or gallery is filling; its id
            // locates the same file.
            String strPhotoId = savedInstanceState.getString( "com.cheftap.new_photo_id" );
            if( ( m_newPhoto == null ) && ( strPhotoId != null ) )
            {
                // Rebuilt only while the static is empty, so a photo this process still holds is
                // not replaced.
                m_newPhoto = new Photo( strPhotoId, strRecipeId, savedInstanceState.getBoolean( "com.cheftap.new_photo_main" ), "" );
            }
        }
        else
        {
            strRecipeId = getIntent().getStringExtra( "com.cheftap.recipe_id" );
        }

        if( (strRecipeId != null) && (strRecipeId.length() > 0) )
        {
            // Read from the database by id, replacing the blank default recipe.
            m_recipe = ChefTapDBAdapter.getInstance(this).getRecipe(strRecipeId);
            m_bEdit = true;
        }
        else
        {
            ChefTapDBAdapter    db = ChefTapDBAdapter.getInstance(this);
            // With no id and an account that may not import, the toast message is chosen by
            // comparing the free-recipe limit with the stored count, and then the activity
            // finishes. For example, maxFree 25 with 25 recipes gives the pro-account message, and
            // with 10 recipes the free-account one.
            if( ! db.currentUserCanImport() )
            {
                ServerInfo  server = new ServerInfo( this );
                int recipeCount = db.getRecipeCount();
                if( server.maxFree <= recipeCount )
                {
                    Toast.makeText( this, R.string.toast_need_pro_account, Toast.LENGTH_LONG ).show();
                }
                else
                {
                    Toast.makeText( this, R.string.toast_need_free_account, Toast.LENGTH_LONG ).show();
                }

                finish();
            }
        }
    }

    /**
     * Builds the photo source list. The gallery entry is always first, the camera entry appears
     * only when a camera exists, and the web entry only when the recipe has a source URL.
     * Positions therefore shift: without a camera but with a URL, the list is gallery then web, so
     * position 1 means web.
     */
    private void addPhoto()
    {
        CharSequence    items[];
        if( m_recipe.getSourceURL().length() == 0 )
        {
            if( Photo.isCameraAvailable( this ) )
            {
                items = new CharSequence[]{ getString(R.string.select_picture_dialog_existing),
                                            getString(R.string.select_picture_dialog_new) };
            }
            else
            {
                items = new CharSequence[]{ getString(R.string.select_picture_dialog_existing) };
            }
        }
        else
        {
            if( Photo.isCameraAvailable( this ) )
            {
                items = new CharSequence[] {
                        getString(R.string.select_picture_dialog_existing),
                        getString(R.string.select_picture_dialog_new),
                        getString(R.string.select_picture_dialog_web)
                };
            }
            else
            {
                items = new CharSequence[] {
                        getString(R.string.select_picture_dialog_existing),
                        getString(R.string.select_picture_dialog_web)
                };
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.select_picture_dialog_title));
        builder.setItems( items, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int item)
            {
                // A fresh photo is taken from the recipe before any source starts, so the result
                // handler can fill it. Dismissing the dialog without a choice leaves m_newPhoto
                // unchanged.
                m_newPhoto = m_recipe.getNewPhoto();
                switch( item )
                {
                    case 0: // Select a picture
                        try
                        {
                            // Opens the picker on the internal images content URI; if it cannot
                            // start, the failure is only logged.
                            Intent intent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                            startActivityForResult(intent, RequestCodes.CHOOSE_PICTURE);
                        }
                        catch( Throwable tr )
                        {
                            Log.e( LOG_TAG, "Unable to display the gallery", tr );
                        }
                        break;

                    case 1: // New picture
                        // The entry is checked by its label, since the position alone does not
                        // show which list was built.
                        if (items[1].equals(getString(R.string.select_picture_dialog_new)))
                        {
                            // The camera writes straight to the new photo's path through a
                            // FileProvider content URI, with write permission granted on the
                            // intent.
                            Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                            cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            File f = new File( m_newPhoto.getPath() );
                            Uri fileUri = FileProvider.getUriForFile(AddEditRecipeActivity.this, "com.tormedor.cheftap.beta.provider", f);

                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri );
                            startActivityForResult(cameraIntent, RequestCodes.TAKE_PICTURE);
                            break;
                        }
                        // Without a camera the second entry is the web picture.

                    case 2: // Select an internet picture
                        Intent web = new Intent( AddEditRecipeActivity.this, DownloadedPhotosActivity.class );
                        web.putExtra( "com.cheftap.recipe_id", m_recipe.getId() );
                        startActivityForResult( web, RequestCodes.SHOW_GALLERY );
                        break;
                }
            }
        });

        final AlertDialog alert = builder.create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                ThemeUtils.dialogCrowbar(AddEditRecipeActivity.this, alert);
            }
        });
        alert.show();
    }

    /**
     * Routes each returning screen by request code. Picture results show a non-cancelable progress
     * dialog and post the photo work 50 ms later on the UI thread, so the dialog can appear before
     * processing occupies that same thread.
     */
    protected void onActivityResult( final int requestCode, int resultCode, final Intent data )
    {
        // New camera picture
        if( ( requestCode == RequestCodes.TAKE_PICTURE ) && ( resultCode == RESULT_OK ) )
        {
            m_progress = new ThemedProgressDialog(new ContextThemeWrapper(this, R.style.Theme_ChefTap_Dialog_Alert));
            m_progress.setMessage( "Adding picture..." );
            m_progress.setCancelable( false );
            m_progress.show();

            getWindow().getDecorView().postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    // Adds the processed photo to the in-memory recipe and clears the pending
                    // photo. Unlike the gallery path, this runnable makes no database write.
                    m_newPhoto.processNewPhoto(AddEditRecipeActivity.this);
                    m_recipe.addPhoto(m_newPhoto);
                    reloadPhoto();
                    m_progress.cancel();
                    m_newPhoto = null;
                }
            }, 50);
        }
        // Existing picture from the gallery
        else if( ( requestCode == RequestCodes.CHOOSE_PICTURE ) && ( resultCode == RESULT_OK ) )
        {
            if( data != null )
            {
                // Only content and file URIs yield a path. Any other scheme leaves realPath empty,
                // and the result is ignored.
                Uri uri = data.getData();

                String strScheme = uri.getScheme();
                String realPath = "";
                if( strScheme.equals( ContentResolver.SCHEME_CONTENT ) )
                {
                    if( uri.getAuthority().equals( "com.android.gallery3d.provider" ) )
                    {
                        // use the com.google provider, not the com.android provider.
                        Uri.Builder builder = uri.buildUpon();
                        builder.encodedAuthority("com.google.android.gallery3d.provider");
                        uri = builder.build();
                    }

                    String[] filePathColumn = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE};
                    Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
                    if (cursor != null)
                    {
                        // Only the first row is read; with no row nothing is read.
                        boolean hasRow = cursor.moveToFirst();
                        // Either index is -1 when the provider lacks that column; that column is then
                        // not read, and a missing path has the content copied below.
                        int columnIndexData = cursor.getColumnIndex(filePathColumn[0]);
                        int columnIndexType = cursor.getColumnIndex(filePathColumn[1]);

                        realPath = (hasRow && (columnIndexData >= 0)) ? cursor.getString(columnIndexData) : null;
                        String mimeType = (hasRow && (columnIndexType >= 0)) ? cursor.getString(columnIndexType) : null;

                        cursor.close();
                    }

                    // No file path available: copy the content into a local file.
                    if( (realPath == null) || (realPath.length() == 0) )
                    {
                        try
                        {
                            // The copy gets a random UUID name with a .jpg suffix under the
                            // external directory, whatever type the content is.
                            String strFullPath = PermissionManager.getExternalDirectory() + UUID.randomUUID().toString() + ".jpg";

                            InputStream is = getContentResolver().openInputStream(uri);
                            File    file = new File( strFullPath );
                            file.getParentFile().mkdirs();

                            FileChannel destChannel = new FileOutputStream( file ).getChannel();
                            ReadableByteChannel sourceChannel = Channels.newChannel(is);
                            long count = 0;
                            long bytesXfered = 0;
                            // Copies in chunks of up to 2000 bytes at the running offset until a
                            // transfer moves nothing. For example, 4500 bytes go as 2000, 2000,
                            // 500 and then 0, leaving count at 4500.
                            do
                            {
                                bytesXfered = destChannel.transferFrom(sourceChannel, count, 2000);
                                count += bytesXfered;
                            }
                            while( bytesXfered != 0 );

                            destChannel.close();
                            sourceChannel.close();
                            is.close();

                            realPath = strFullPath;
                        }
                        catch( IOException ex )
                        {
                            // Only IOException is caught here; realPath then stays empty and no
                            // photo is added.
                            Log.e(LOG_TAG, "Unable to retrieve image", ex);
                        }
                    }
                }
                else if( strScheme.equals( ContentResolver.SCHEME_FILE ) )
                {
                    realPath = uri.getPath();
                }

                // Both the copied file and a direct path lead here, and the tracking event records
                // the recipe's source URL.
                if( (realPath != null) && (realPath.length() > 0) )
                {
                    m_progress = new ThemedProgressDialog(new ContextThemeWrapper(this, R.style.Theme_ChefTap_Dialog_Alert));
                    m_progress.setMessage("Adding picture...");
                    m_progress.setCancelable(false);
                    m_progress.show();

                    final String finalPath = realPath;

                    try
                    {
                        ChefTapApp.tracker.trackEvent("Pictures", "Existing", m_recipe.getSourceURL(), 0);
                    }
                    catch( Throwable tr )
                    {
                        Log.w( LOG_TAG, "Google analytics flopped. O_o", tr );
                    }

                    getWindow().getDecorView().postDelayed(new Runnable() {
                        @Override
                        public void run()
                        {
                            m_newPhoto.processNewPhoto(AddEditRecipeActivity.this, finalPath);
                            m_recipe.addPhoto(m_newPhoto);
                            // Unlike the camera path, this runnable writes the recipe, without its
                            // items, after adding the photo.
                            ChefTapDBAdapter.getInstance( AddEditRecipeActivity.this ).saveRecipeNoItems( m_recipe );
                            reloadPhoto();
                            m_progress.cancel();
                            m_newPhoto = null;
                        }
                    }, 50);
                }
            }
        }
        // Web picture
        else if( requestCode == RequestCodes.SHOW_GALLERY )
        {
            // The Downloaded Photos activity will download the photo, and either set the main photo or
            // add another photo. We'll need to refresh the recipe.
            m_recipe = ChefTapDBAdapter.getInstance( this ).getRecipe( m_recipe.getId() );
            // Runs whatever the result code is, so even a cancelled download screen reloads the
            // recipe from the database, replacing the in-memory copy.
            reloadPhoto();
        }
        // Tags
        else if( requestCode == 9 )
        {
            // Request code 9 also reloads the recipe regardless of the result, then refreshes the
            // tag text.
            m_recipe = ChefTapDBAdapter.getInstance( this ).getRecipe( m_recipe.getId() );
            setTagHint();
        }
    }

    /**
     * Shows the main photo's thumbnail from PhotoCache, or the camera icon when there is none. Any
     * error is swallowed.
     */
    private void reloadPhoto()
    {
        try
        {
            if( m_recipe.getMainPhoto() != null )
            {
                m_viewPhoto.setImageDrawable(PhotoCache.getThumbnail(m_recipe.getMainPhoto()));
            }
            else
            {
                m_viewPhoto.setImageResource( R.drawable.icon_camera );
            }
        }
        catch( Throwable tr ) {}
    }

    /**
     * Because && binds tighter than ||, the field is resized when the line count exceeds both the
     * minimum and the current height, or when it drops below the current height while staying at
     * or above the minimum. For example, with minimum 1 and current 1, three wrapped lines sets 3;
     * going back to two lines sets 2; a count of 0 changes nothing. Returns the height now in
     * effect, for the watcher to keep.
     */
    private int adjustEditHeight( EditText edit, int minHeight, int curHeight )
    {
        int nRet = curHeight;

        int nLineCount = edit.getLineCount();
        if( (nLineCount > Math.max(minHeight, curHeight)) || (nLineCount < curHeight) && (nLineCount >= minHeight))
        {
            edit.setLines( nLineCount );
            nRet = nLineCount;
        }

        return(nRet);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Saves the fields so init can reload the recipe by id after recreation. The pending
        // photo's id and main flag let init rebuild that photo if the process is lost.
        saveRecipe();
        outState.putString( "com.cheftap.recipe_id", m_recipe.getId() );
        if( m_newPhoto != null )
        {
            outState.putString( "com.cheftap.new_photo_id", m_newPhoto.getId() );
            outState.putBoolean( "com.cheftap.new_photo_main", m_newPhoto.isMain() );
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        try
        {
            // Tracked on every resume under a fixed name, in addition to the class-name page view
            // logged in onCreate.
            ChefTapApp.tracker.trackPageView("AddEditRecipeActivity");
        }
        catch( Throwable tr )
        {
            Log.w( LOG_TAG, tr );
        }
    }

    /**
     * Called by the tag dialog for each toggle. It changes only the in-memory tags and the hint
     * text, with no database write here.
     */
    @Override
    public void onTagChecked(String recipeId, Tag tag, boolean isChecked)
    {
        if( isChecked )
        {
            m_recipe.addTag( tag );
        }
        else
        {
            m_recipe.removeTag( tag );
        }

        setTagHint();
    }

}
