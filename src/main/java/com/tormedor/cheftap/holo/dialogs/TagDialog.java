/*
 * Shows a dialog fragment listing the tags for one recipe. The recipe id comes from the fragment
 * arguments or from saved state, and is written back on save. On attach, the host activity is cast
 * to TagDialogListener, and that listener plus the recipe id are handed to TagDialogAdapter, which
 * fills the list. Row 0 is a header that opens a second dialog for naming a new tag; the name is
 * stored through ChefTapDBAdapter and the resulting tag is marked checked in the adapter. The Done
 * button closes the fragment.
 */
package com.tormedor.cheftap.holo.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.tormedor.cheftap.adapters.TagDialogAdapter;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.models.Tag;

public class TagDialog
    extends ThemedDialogFragment
{
    //
    // attributes
    //
    private String          m_recipeId  = null;
    /**
     * Built in onActivityCreated, before any row can be clicked; the add-tag OK handler calls
     * setChecked on it.
     */
    private TagDialogAdapter        m_adapter   = null;
    /**
     * Holds the edit box of the add-tag dialog opened most recently; each open replaces it, and
     * the OK handler reads the current one.
     */
    private EditText        m_editAdd = null;
    private TagDialogListener m_listener = null;
    /**
     * Set in onCreateView and used by onActivityCreated, which the fragment lifecycle runs
     * afterwards, to find the list and the Done button.
     */
    private View m_rootView=null;

    /**
     * The activity that creates an instance of this fragment must implement
     * this interface in order to receive event callbacks.
     */
    public interface TagDialogListener {
        public void onTagChecked(String recipe, Tag tag, boolean checked);
    }

    //
    // fragment flow control
    //

    @Override
    public void onAttach( Activity activity)
    {
        super.onAttach(activity);

        // the host activity must implement the callback interface
        this.m_listener = (TagDialogListener) activity;

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Returns the base class dialog unchanged; the title and content are applied later in
        // onActivityCreated.
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        return dialog;
    }
    
    /**
     * Takes the recipe id from the saved bundle when the fragment is being recreated, otherwise
     * from the arguments; both use the key that onSaveInstanceState writes.
     */
    private void init(Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            this.m_recipeId = savedInstanceState.getString("com.cheftap.recipe_id");
        }
        else
        {
            // The fragment must be created with an arguments bundle holding this key; with no
            // arguments, getArguments returns null and this line throws.
            this.m_recipeId = getArguments().getString("com.cheftap.recipe_id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated with no parent, so the views are built without attaching them to a container.
        this.m_rootView = inflater.inflate(R.layout.tag_dialog, null);
            
        return this.m_rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // Calls the themed base first, so its title styling runs before the title text is set
        // below.
        super.onActivityCreated(savedInstanceState);
        
        // Must run before the adapter is created, because the adapter receives m_recipeId.
        init(savedInstanceState);
        
        // set the title
        getDialog().setTitle(R.string.tag_recipe);

        
        ListView listView = (ListView) this.m_rootView.findViewById(R.id.tag_list);
        
        View footerView = View.inflate(getActivity(), R.layout.tag_dialog_footer, null);
        // Added as a header, the footer layout takes position 0, which the click handler treats as
        // add new; tag rows start at position 1.
        listView.addHeaderView(footerView);
        
        // handle the tag list
        this.m_adapter = new TagDialogAdapter(getActivity(), this.m_recipeId, this.m_listener); 
        listView.setAdapter(this.m_adapter);
                
        // set up the tag list
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            
            // Acts only on position 0; clicks on tag rows do nothing in this listener.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // add new...
                if (position == 0)
                {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        
                    dialogBuilder.setTitle(R.string.add_new_tag);
                    View layout = View.inflate(getActivity(), R.layout.single_edit_box, null);
                    // Kept in a field so the OK handler below can read the typed text.
                    m_editAdd = (EditText) layout.findViewById(R.id.edit_box);
                    dialogBuilder.setView(layout);
            
                    dialogBuilder.setPositiveButton(R.string.button_text_ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Trimmed, so a name of only spaces counts as empty and shows the
                            // error toast; for example "  Soup " becomes "Soup".
                            String tagName = m_editAdd.getText().toString().trim();
                            if (tagName.length() == 0)
                            {
                                Toast.makeText(getActivity(), R.string.tag_add_new_error_toast, Toast.LENGTH_LONG).show();
                            }
                            else
                            {
                                Tag newTag = new Tag(tagName);
                                // When the returned id differs from newTag's own id, the stored
                                // tag for that id is loaded instead, so the adapter is given the
                                // record that exists in the database.
                                String id = ChefTapDBAdapter.getInstance(getActivity()).addTag(newTag);
                                // either did successfully add tag or the tag already exists
                                if (!newTag.getId().equals(id))
                                {
                                    newTag = ChefTapDBAdapter.getInstance(getActivity()).getTag(id);
                                }
                                // force toggle for real existing
                                m_adapter.setChecked(newTag);
                                // Closes only the add-tag dialog; the tag list stays open.
                                dialog.dismiss();
                            }
                        }
                    });
                    dialogBuilder.setNegativeButton(R.string.button_text_cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
            
                    dialogBuilder.create().show();
                }
            }
        });
        
        Button doneButton = (Button) this.m_rootView.findViewById(R.id.button_done);
        doneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Dismisses the tag dialog fragment itself, not just a nested dialog.
                TagDialog.this.dismiss();
            }
        });
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Stored under the same key that init reads, so a recreated dialog reopens on the same
        // recipe.
        outState.putString("com.cheftap.recipe_id", this.m_recipeId);
    }
}
