/*
 * Shows a dialog for correcting the scaled text of a single ingredient in a recipe. The recipe and
 * ingredient ids come from the arguments. onActivityCreated loads the recipe, shows the matching
 * line of getRecipe() as the original and puts the matching line of getScaledRecipe() into an edit
 * field. Saving, through the Save button or the keyboard's Enter or Done, overwrites that scaled
 * entry, saves the recipe and broadcasts a scale-progress intent; Cancel only dismisses. Entries
 * are matched by id, and only the first match is used.
 */
package com.tormedor.cheftap.holo.dialogs;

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

import com.tormedor.bbn.ClassResult;
import com.tormedor.cheftap.app.ChefTapApp;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.Recipe;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link EditScaledIngredientFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class EditScaledIngredientFragment extends ThemedDialogFragment
{
    private static final String LOG_TAG = "EditScaledIngredientFragment";

    // the fragment initialization parameters
    private static final String ARG_RECIPE_ID = "recipeId";
    private static final String ARG_INGREDIENT_ID = "ingredientId";

    private String m_recipeId = null;
    /**
     * Loaded lazily in onActivityCreated; once set it is reused and not fetched again.
     */
    private Recipe m_recipe = null;
    private String m_ingredientId = null;
    private EditText m_editText;

    public EditScaledIngredientFragment()
    {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param recipeId A recipe id.
     * @param ingredientId a recipe ingredient id.
     * @return A new instance of fragment EditScaledIngredientFragment.
     */
    public static EditScaledIngredientFragment newInstance(String recipeId, String ingredientId)
    {
        EditScaledIngredientFragment fragment = new EditScaledIngredientFragment();
        Bundle args = new Bundle();
        args.putString(ARG_RECIPE_ID, recipeId);
        args.putString(ARG_INGREDIENT_ID, ingredientId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            m_recipeId = getArguments().getString(ARG_RECIPE_ID);
            m_ingredientId = getArguments().getString(ARG_INGREDIENT_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_edit_scaled_ingredient, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // A missing recipe id, or an id with no recipe in the database, dismisses the dialog
        // before any view is touched, so the loops below never see a null recipe.
        if (m_recipe == null)
        {
            if (m_recipeId != null)
            {
                m_recipe = ChefTapDBAdapter.getInstance(getActivity()).getRecipe(m_recipeId);
                if (m_recipe == null)
                {
                    dismiss();
                    return;
                }
            }
            else
            {
                dismiss();
                return;
            }
        }

        getDialog().setTitle(R.string.scale_recipe_no_edit_title);

        TextView text = (TextView)getView().findViewById(R.id.edit_scaled_ingredient_original);
        // Only the first entry with a matching id is shown; with no match the text keeps whatever
        // the layout set.
        for(ClassResult cr : m_recipe.getRecipe())
        {
            if(cr.getId().equals(m_ingredientId))
            {
                text.setText(cr.getText());
                break;
            }
        }

        m_editText = (EditText)getView().findViewById(R.id.edit_scaled_ingredient_scaled);
        // The edit field is filled the same way from the scaled recipe; with no match it stays as
        // the layout left it.
        for(ClassResult cr : m_recipe.getScaledRecipe())
        {
            if(cr.getId().equals(m_ingredientId))
            {
                m_editText.setText(cr.getText());
                break;
            }
        }

        // ensure keyboard shows up
        m_editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // While the field has focus the soft keyboard is forced visible, and the
                // requestFocus call below triggers this at once.
                if (hasFocus) {
                    getDialog().getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        m_editText.requestFocus();

        m_editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // event is null for plain IME actions, so either a real Enter key event or the
                // Done action triggers a save.
                if (((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) ||
                        (actionId == EditorInfo.IME_ACTION_DONE)) {
                    onSave();
                    handled = true;
                }
                return handled;
            }
        });

        Button button = (Button)getView().findViewById(R.id.button_cancel);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });

        Button button1 = (Button)getView().findViewById(R.id.button_save);
        button1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onSave();
            }
        });
    }

    private void onSave()
    {
        // Only the first scaled entry whose id matches is updated. With no match nothing is saved
        // or broadcast and the dialog just closes.
        for(ClassResult cr : m_recipe.getScaledRecipe())
        {
            if (!cr.getId().equals(m_ingredientId))
            {
                continue;
            }

            // track the correction!
            try
            {
                // A tracking failure is logged and swallowed so the correction is still saved.
                ChefTapApp.tracker.trackPageView("CorrectScaleTextActivity");
            }
            catch(Throwable tr)
            {
                Log.w(LOG_TAG, tr);
            }

            String newText = m_editText.getText().toString().trim();
            // The text is trimmed first, then newlines become spaces, so "2 cups\nflour " ends up
            // as "2 cups flour".
            newText = newText.replace("\n", " ");
            // A hand-corrected entry gets the fixed confidence 0.99 along with its new text.
            cr.setConfidence(0.99f);
            cr.setText(newText);
            ChefTapDBAdapter.getInstance(getActivity()).saveRecipe(m_recipe);

            // Sent only after the recipe is saved, so a receiver that reloads it sees the new
            // text; the extra marks scaling as finished.
            Intent intent  = new Intent("com.tormedor.cheftap.scaleProgress");
            intent.putExtra("com.cheftap.scale_progress_finished", true);
            getActivity().sendBroadcast(intent);

            break;
        }

        dismiss();
    }
}
