/*
 * Lets the user correct one line of a recipe's scaled ingredient list, identified by a recipe id
 * and an ingredient id passed as arguments. The recipe is loaded from ChefTapDBAdapter when the
 * activity is ready; the original line is shown read-only and the scaled line is put in an
 * editable field. Saving, by button or by the keyboard's Enter or Done, writes the edited text
 * into the matching scaled ingredient, stores the recipe and sends a scale-progress broadcast
 * before closing.
 */
package com.tormedor.cheftap.ui.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.tormedor.bbn.ClassResult;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.models.Recipe;

/**
 * Dialog fragment to edit a single scaled ingredient line.
 */
public class EditScaledIngredientFragment extends DialogFragment {


	// *********************************************************************************************
	// Constants and Statics

	// Logger constants
	private static final String LOG_TAG = "EditScaledIngredientFragment";


	private static final String ARG_RECIPE_ID   = "recipeId";
	private static final String ARG_INGREDIENT_ID = "ingredientId";


	// *********************************************************************************************
	// Private Data

	private String  m_recipeId = null;
	/**
	 * Loaded once in onActivityCreated and reused if that callback runs again.
	 */
	private Recipe m_recipe = null;
	private String  m_ingredientId = null;

	private EditText m_editText;


	// *********************************************************************************************
	// Factory

	/**
	 * Use this factory method to create a new instance of this fragment using
	 * the provided parameters.
	 * @return A new instance of fragment EditScaledIngredientFragment.
	 */
	public static EditScaledIngredientFragment newInstance(
			String recipeId,
			String ingredient_id ) {
		// Both ids go through the arguments Bundle, and onCreate reads them back into the fields.
		EditScaledIngredientFragment fragment = new EditScaledIngredientFragment();
		Bundle args = new Bundle();
		args.putString( ARG_RECIPE_ID, recipeId );
		args.putString( ARG_INGREDIENT_ID, ingredient_id );
		fragment.setArguments( args );
		return fragment;
	}


	// ********************************************************************************************
	// Life cycle

	public EditScaledIngredientFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if ( getArguments() != null ) {
			m_recipeId = getArguments().getString(ARG_RECIPE_ID);
			m_ingredientId = getArguments().getString(ARG_INGREDIENT_ID);
		}
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState ) {

		return inflater.inflate( R.layout.fragment_edit_scaled_ingredient, container, false );
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Setup the view

		// Get the recipe
		if ( m_recipe == null ) {
			// A missing recipe id, or a recipe the database cannot find, closes the dialog before
			// any view is touched.
			if ( m_recipeId != null ) {
				m_recipe = ChefTapDBAdapter.getInstance( getActivity() ).getRecipe( m_recipeId );

				// No recipe
				if ( m_recipe == null ) {
					dismiss();
					return;
				}
			}
			else {
				dismiss();
				return;
			}
		}

		// Set the dialog title
		getDialog().setTitle( R.string.scale_recipe_no_edit_title );

		// Show the original ingredient
		TextView textView = (TextView)getView().findViewById( R.id.edit_scaled_ingredient_original );

		// The original line is looked up by id in the unscaled list; if no id matches, the text
		// view keeps its layout text.
		for ( ClassResult ingredient : m_recipe.getRecipe() ) {

			if ( ingredient.getId().equals( m_ingredientId ) ) {
				textView.setText( ingredient.getText() );
				break;
			}
		}

		// Populate the scaled ingredient
		m_editText = (EditText) getView().findViewById( R.id.edit_scaled_ingredient_scaled );

		// The same id is then looked up in the scaled list, which is the list onSave later edits.
		for ( ClassResult ingredient : m_recipe.getScaledRecipe() ) {

			if ( ingredient.getId().equals( m_ingredientId ) ) {
				m_editText.setText( ingredient.getText() );
				break;
			}
		}

		// *****************************************************************************************
		// Set up listeners

		m_editText.setOnFocusChangeListener( (v, hasFocus) -> {
			// Forces the soft keyboard to show once the field gains focus; the requestFocus call
			// below sets this off straight away.
			if ( hasFocus ) {
				// Set the soft input mode
				getDialog().getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE );
			}
		} );

		m_editText.requestFocus();
		m_editText.setOnEditorActionListener( (v, actionId, event) -> {
			boolean		result = false;

			// Either a hardware Enter key event or the IME Done action saves; returning true marks
			// the action as consumed, while other actions fall through.
			if ( (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ||
					actionId == EditorInfo.IME_ACTION_DONE ) {

				// Save
				onSave();

				result = true;
			}

			return result;
		} );


		// Cancel
		((android.widget.Button)getView().findViewById( R.id.button_cancel)).setOnClickListener( (View v) -> {
			dismiss();
		} );

		// Save
		((android.widget.Button)getView().findViewById( R.id.button_save)).setOnClickListener( (View v) -> {
			onSave();
		} );
	}


	// *********************************************************************************************
	// Private helpers

	private void onSave() {

		for ( ClassResult ingredient : m_recipe.getScaledRecipe() ) {

			// Text is trimmed and newlines become spaces, so the edited ingredient stays on one
			// line: e.g. ' 2 cups\nflour ' is saved as '2 cups flour'.
			if ( ingredient.getId().equals( m_ingredientId ) ) {

				// Set the ingredient
				String keptText = m_editText.getText().toString().trim();

				// Replace line breaks with spaces
				keptText = keptText.replace( "\n", " " );

				// The edited line's confidence is set to a fixed 0.99 along with its new text.
				ingredient.setConfidence( 0.99f );
				ingredient.setText( keptText );

				// The whole recipe is saved, then the broadcast with scale_progress_finished set
				// to true is sent.
				ChefTapDBAdapter.getInstance( getActivity() ).saveRecipe( m_recipe );

				Intent i = new Intent( "com.tormedor.cheftap.scaleProgress" );
				i.putExtra( "com.cheftap.scale_progress_finished", true  );
				getActivity().sendBroadcast( i );
				break;
			}
		}

		// The dialog closes even when no scaled ingredient matched and nothing was saved.
		dismiss();
	}
}
