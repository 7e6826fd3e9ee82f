/*
 * Tag management screen: it lists every tag and lets the user add, rename or delete tags, or open
 * TagBulkRecipeList to choose recipes for one tag. A tap or a long press opens the same context
 * menu, and onContextItemSelected stores the chosen tag in m_contextTag before acting on it. Every
 * database change is followed by loadList, which builds a new adapter from the current tags. The
 * add and rename dialogs take over their OK buttons when shown, so an empty name shows a toast and
 * the dialog stays open. A delete asks once, and asks a second time if the tag has recipes.
 */
package com.tormedor.cheftap.ui.recipelist;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.tormedor.cheftap.adapters.TagEditAdapter;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.Tag;
import com.tormedor.cheftap.ui.AppCompatListActivity;

/**
 *  Gives the user the ability to add, delete and edit tags.
 */
public class TagEditList extends AppCompatListActivity {

  	private static final String 	LOG_TAG = "TagEditList" ;

  	/**
  	 * Overwritten on each context-menu choice; the dialog callbacks read it later, so they act on
  	 * whichever tag was chosen most recently.
  	 */
  	private Tag						m_contextTag	    ;	// If user selected an item from the long click  
  	/**
  	 * Shared by the add and rename dialogs; each dialog opened replaces it with its own edit box.
  	 */
  	private	EditText 				m_editAdd 			; 	// Used within the done handler
  	/**
  	 * Kept so that the enter-key handler in the rename box can dismiss the dialog that contains
  	 * it.
  	 */
  	private Dialog					m_editDialog		;
  	
    /**
     * Sets up our page
     */
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // The content view must be set before the empty-state view below is looked up.
        this.setContentView( R.layout.tag_edit_list );

        // Set up our action bar
        ActionBar action = getSupportActionBar();
        if( action != null ) {
            action.setDisplayHomeAsUpEnabled(true);
            action.setTitle( R.string.recipe_list_categories );
        }

        // Set up blank state
        View viewList = findViewById(android.R.id.empty);
        
        TextView tvEmptyText = viewList.findViewById( R.id.tag_list_empty_text );
        // The string goes through Html.fromHtml twice: the first pass turns escaped markup such as
        // "&lt;b&gt;" into "<b>", and the second parses that into styled text.
        CharSequence charsEmptyText = Html.fromHtml( getString(R.string.tag_select_empty) );
        tvEmptyText.setText( Html.fromHtml(charsEmptyText.toString()) );
        loadList();
    }   // Activity::OnCreate()

    
    private void loadList() {
        ChefTapDBAdapter mDbHelper = ChefTapDBAdapter.getInstance( this );

        // A new adapter is built on each call, from the full tag list read from the database.
        TagEditAdapter tagAdapter = new TagEditAdapter( mDbHelper.getTags() );
        setListAdapter( tagAdapter );
        
        // Registration is repeated on every reload; after this, tapping or long pressing a row
        // opens the context menu.
        registerForContextMenu(this.getListView());
    }   // TagEditList::loadList()

    
    /*********************************
     * Save State Information
     *********************************/
    @Override protected void onSaveInstanceState( Bundle outState ) {
        // Nothing extra is saved, so m_contextTag and any open dialog are not restored on
        // recreation.
        super.onSaveInstanceState( outState );
    }   // TagEditList::onSaveInstanceState

     
  	/*********************************
     * List
     *********************************/

    /**
     *  Tapping an item opens its long click context menu.
     */
    @Override 
    protected void onListItemClick( ListView l, View v, int position, long id ) {        
        // A tap opens the same context menu as a long press, so both lead to
        // onContextItemSelected.
        if( v != null ) {
            this.getListView().showContextMenuForChild(v);
        }
    }   // TagEditList::onListItemClick()

    
    @Override
    protected void onResume() {
        super.onResume();
        
        // Rebuilt on every resume, so tag changes made in TagBulkRecipeList show when the user
        // returns; it does not register the context menu again, which loadList does.
        TagEditAdapter  tagAdapter = new TagEditAdapter(ChefTapDBAdapter.getInstance(this).getTags());
        setListAdapter(tagAdapter);
    }
    
    
    /*********************************
     * Menus
     *********************************/

    /**
     * The long click context menu has been selected.  Handle the user input.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu info gives the list position of the row the menu was opened for.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        
        // Get the selected tag
        m_contextTag = (Tag)getListAdapter().getItem( info.position );

        switch (item.getItemId()) {
	        case R.id.choose_recipes :
	        	// User wants to change the list of recipes for this tag
	        	
	            Intent recipe_list_intent = new Intent( TagEditList.this, TagBulkRecipeList.class );
	            // The id goes under the key that TagBulkRecipeList.init reads.
	            recipe_list_intent.putExtra( "com.cheftap.selected_tag", m_contextTag.getId() );
	            
	            startActivity( recipe_list_intent );
	            break;            

            case R.id.edit:
                AlertDialog.Builder builder = new AlertDialog.Builder( this );
                builder.setTitle( R.string.edit_tag );
                                
                View viewAdd = View.inflate(this, R.layout.single_edit_box, null );
                
                m_editAdd = (EditText)viewAdd.findViewById(R.id.edit_box);
                // Limited to one line so that pressing enter fires the editor action below instead
                // of adding a newline.
                m_editAdd.setMaxLines(1);
                m_editAdd.setText( m_contextTag.getTagText() );

                // If user hits enter, save the edited tag
                m_editAdd.setOnEditorActionListener(( v, actionId, event ) -> {

                    String strTag = m_editAdd.getText().toString().trim();
                    // The text is trimmed first, so a name of only spaces counts as empty and is
                    // rejected.
                    if( strTag.length() == 0 ) {
                        Toast.makeText(TagEditList.this, R.string.tag_add_new_error_toast, Toast.LENGTH_LONG).show();                        
                        // Do NOT dismiss() so the user can fix their mistake
                    }
                    else {
                        // The tag object is changed in place, saved, and then the list is rebuilt
                        // from the database.
                        m_contextTag.setTagText(strTag);
                        ChefTapDBAdapter.getInstance(TagEditList.this).editTag( m_contextTag );
                        loadList();
                        
                        // Dismiss the dialog
                        m_editDialog.dismiss();
                    }
                   
                    return true;
                } );

                builder.setView( viewAdd );

              	// Hook up "Ok" button
	          	DialogInterface.OnClickListener okListener;
	          	// The listener is kept in a variable so the show listener below can call it again
	          	// from the real button.
	          	builder.setPositiveButton( R.string.button_text_ok, okListener = ( dialog, which ) -> {
                    String strTag = m_editAdd.getText().toString().trim();
                    if( strTag.length() == 0 ) {
	                	Toast.makeText( TagEditList.this, R.string.tag_add_new_error_toast, Toast.LENGTH_LONG ).show();                        
	                	// Do NOT dismiss() so the user can fix their mistake                	 
                    }
                    else {                     	
                        m_contextTag.setTagText( strTag );
                        ChefTapDBAdapter.getInstance( TagEditList.this ).editTag( m_contextTag );
                        loadList();
	                	                	
	                	// Dismiss the dialog
	                	dialog.dismiss();
                    }                        
                } );
	          	
            	// Hook up the "Cancel" button
                builder.setNegativeButton(R.string.button_text_cancel, ( d, which ) -> d.dismiss() );         	
                
            	// Create the dialog
                m_editDialog = builder.create();
                // Once the dialog is shown, the positive button's click listener is replaced so
                // the dialog no longer closes itself after a click; it closes only through
                // dismiss() in okListener, which lets an empty name keep it open.
                m_editDialog.setOnShowListener( d -> ((AlertDialog)d).getButton( AlertDialog.BUTTON_POSITIVE ).setOnClickListener( v -> okListener.onClick( m_editDialog, AlertDialog.BUTTON_POSITIVE ) ) );
                m_editDialog.show();                     
                break;
                
            case R.id.delete:
                AlertDialog.Builder d_builder = new AlertDialog.Builder(this);
                // Not cancelable, so the back key or a touch outside will not close it; the user
                // must choose Delete or Cancel.
                d_builder.setTitle( R.string.delete_tag_alert_title ).setMessage( getString(R.string.tag_delete_alert) )
                	.setCancelable( false )
	        	    .setPositiveButton( getString(R.string.button_text_delete), ( dialog, whichButton ) -> {
	        	    	
	        	    	// A tag used by recipes gets a second warning; a tag with no recipes is
	        	    	// deleted right after the first confirmation.
	        	    	if( m_contextTag.getCount( TagEditList.this ) > 0 ) {
		        	    	// Second warning for multi-recipe case
		        	    	String strSecondMsg = String.format( getString(R.string.delete_tag_second_warning_message), m_contextTag.getCount(TagEditList.this) );
		
		        	    	if( m_contextTag.getCount( TagEditList.this ) == 1 ) {
		        	    		strSecondMsg = getString( R.string.delete_tag_second_warning_message_singular );
		        	    	}
		        	    	
		        	    	// Display the second warning
		            	    AlertDialog.Builder d_second_warning_builder = new AlertDialog.Builder(TagEditList.this);
		            	    d_second_warning_builder.setTitle( R.string.delete_tag_second_warning_title );
		            	    d_second_warning_builder.setMessage( strSecondMsg );
		            	    
		            	    // Deleting from the second warning also rebuilds the list; its Cancel
		            	    // button is given a null listener, so it only closes the dialog.
		            	    d_second_warning_builder.setPositiveButton( getString(R.string.button_text_delete), ( dSecond, which ) -> {                            
                                Log.i( LOG_TAG, "User is deleting the tag: " + m_contextTag.getTagText() );
                                ChefTapDBAdapter.getInstance(TagEditList.this).deleteTag( m_contextTag );                    
                                loadList();
	            	    	} );
		            	    
		            	    // Hook up the "Cancel" button
		            	    d_second_warning_builder.setNegativeButton( getString(R.string.button_text_cancel), null );
		            	    d_second_warning_builder.create().show();
	        	    	}
	        	    	else {
                            Log.i( LOG_TAG, "User is deleting the tag: " + m_contextTag.getTagText() );
                            ChefTapDBAdapter.getInstance(TagEditList.this).deleteTag( m_contextTag );                    
                            loadList();
	        	    	}
	        	    } )            	
                	.setNegativeButton( getString(R.string.button_text_cancel), null );
                d_builder.create().show();
                break;

            // Items this handler does not know return false, so other handlers can take them.
            default:
                return false;
        }

        return true;
    }   // TagEditList::onContextItemSelected()

    
    /*
     *  onCreateContextMenu()
     *	
     *	Long clicking an item will present a context menu. Buttons will be labeled to edit
     *	this specific item.
     */
    @Override
    public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo ) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.tag_edit_list_context, menu );
        
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            
        // Get the tag name
        Tag   tagThis = (Tag)getListAdapter().getItem( info.position );
        
        // Set 'Choose Recipes' button name
        MenuItem itemChooseRecipes = menu.getItem( 0 );

        itemChooseRecipes.setTitle( getString( R.string.tag_edit_list_context_choose, tagThis.getTagText() ) );
    }   // TagEditList::onCreateContextMenu()

    
    /**
     * Setup the menu.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        getMenuInflater().inflate( R.menu.add_tag, menu );
        return true;
    }   // TagEditList::onCreateOptionsMenu()

    
    /**
     * Menu selection handler.  Either adds a tag or closes the page
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        switch( item.getItemId() ) {
            // Follows the same dialog pattern as the rename action, but creates a new tag;
            // m_editAdd is replaced with this dialog's edit box.
            case R.id.add_new_tag:
                AlertDialog.Builder builder = new AlertDialog.Builder( this );
                builder.setTitle( R.string.add_new_tag );
                                
                View viewAdd = View.inflate( this, R.layout.single_edit_box, null );
                
                m_editAdd = (EditText)viewAdd.findViewById( R.id.edit_box );
                
                builder.setView( viewAdd );

              	// Hook up "Ok" button
	          	DialogInterface.OnClickListener okListener;
	          	builder.setPositiveButton( R.string.button_text_ok, okListener = ( dialog, which ) -> {
                    String strTag = m_editAdd.getText().toString().trim();
                    if( strTag.length() == 0 ) {
	                	Toast.makeText( TagEditList.this, R.string.tag_add_new_error_toast, Toast.LENGTH_LONG ).show();                        
	                	// Do NOT dismiss() so the user can fix their mistake                	 
                    }
                    else {
                        // The trimmed text becomes a new tag; this code does not check it against
                        // existing tag names before adding it.
                        Tag    newTag = new Tag( strTag );
	                	ChefTapDBAdapter.getInstance( TagEditList.this ).addTag( newTag );
                        loadList();
	                	                	
	                	// Manually dismiss the dialog since we met the requirements
	                	dialog.dismiss();                    	
                    }
                } );   	                        	

            	// Hook up the "Cancel" button
                builder.setNegativeButton( R.string.button_text_cancel, ( d, which ) -> d.dismiss() );         	
            	
            	// Create the dialog
                AlertDialog dialog = builder.create();
                // Same button takeover as the rename dialog, so an empty name leaves this dialog
                // open.
                dialog.setOnShowListener( d -> dialog.getButton( AlertDialog.BUTTON_POSITIVE ).setOnClickListener( v -> okListener.onClick( dialog, AlertDialog.BUTTON_POSITIVE ) ) );
                dialog.show();                     
                break;
                
    		// The action bar's Up arrow closes the page.
    		case android.R.id.home :
    			finish();
    			break;
    		default : 
    			return false;
    	}
    	return true;
    }   // TagEditList::onOptionsItemSelected()

    
}   // class TagEditList
