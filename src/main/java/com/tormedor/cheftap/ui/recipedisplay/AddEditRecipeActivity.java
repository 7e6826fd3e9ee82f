/*
 * Creates a new recipe or edits an existing one through title, ingredients, directions, yield and
 * notes text fields, converting between those fields and the recipe's list of classified
 * ClassResult lines. init chooses the recipe from the saved state or the intent; with no id it
 * starts a new one, after checking that the user may add recipes. loadRecipe fills the fields by
 * classification, and saveRecipe splits each field back into lines and writes them to the database
 * when the recipe is not empty. saveRecipe runs on save, home, back, opening the tag picker and
 * state saving, while the cancel and empty-exit paths delete the stored record. Tag choices come
 * back from TagSelectActivity through onActivityResult. The five text fields resize through
 * adjustEditHeight.
 */
package com.tormedor.cheftap.ui.recipedisplay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.tormedor.bbn.ClassResult;
import com.tormedor.bbn.ClassResult.CLASSES;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.comms.Server;
import com.tormedor.cheftap.comms.ServerInfo;
import com.tormedor.cheftap.comms.UserInfo;
import com.tormedor.cheftap.constants.RequestCodes;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.models.Tag;
import com.tormedor.cheftap.ui.recipelist.TagSelectActivity;
import com.tormedor.cheftap.utils.DBTime;

import java.util.ArrayList;
import java.util.Arrays;

public class AddEditRecipeActivity extends AppCompatActivity
{

    private static final String LOG_TAG = "AddEditRecipeActivity";

    /**
     * init leaves this null when the user cannot add recipes; saveRecipe then creates a Recipe if
     * it is called.
     */
    private Recipe m_recipe = null;
    /**
     * This is set true only when init loads an existing recipe by id. It selects the bar title,
     * whether loadRecipe fills the fields, the go-pro prompt, the import type and cancel's delete.
     */
    boolean m_bEdit = false;

    private EditText m_editTitle = null;
    private EditText m_editIngredients = null;
    private EditText m_editDirections = null;
    private EditText m_editYield = null;
    private EditText m_editNotes = null;
    private TextView m_tagHint = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.add_edit_recipe);

        // m_bEdit must be known before the bar title below is chosen.
        init(savedInstanceState);

        ActionBar bar = getSupportActionBar();
        if (bar != null)
        {
            bar.setDisplayHomeAsUpEnabled(true);
            if (m_bEdit == false)
            {
                bar.setTitle(R.string.add_edit_recipe_header_new);
            }
            else
            {
                bar.setTitle(R.string.add_edit_recipe_header_edit);
            }
        }

        // Title
        m_editTitle = findViewById(R.id.add_edit_recipe_title);
        m_editTitle.addTextChangedListener(new TextWatcher()
        {
            // Holds the line count last applied with setLines, starting at 1. Each field's watcher
            // keeps its own count.
            private int m_nCurHeight = 1;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // adjustEditHeight returns the count now in effect, which is stored here for the
                // next comparison.
                m_nCurHeight = adjustEditHeight(m_editTitle, 1, m_nCurHeight);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });

        m_editIngredients = findViewById(R.id.add_edit_recipe_ingredients);
        m_editIngredients.addTextChangedListener(new TextWatcher()
        {
            private int m_nCurHeight = 1;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                m_nCurHeight = adjustEditHeight(m_editIngredients, 1, m_nCurHeight);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });

        m_editDirections = findViewById(R.id.add_edit_recipe_directions);
        m_editDirections.addTextChangedListener(new TextWatcher()
        {
            private int m_nCurHeight = 1;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                m_nCurHeight = adjustEditHeight(m_editDirections, 1, m_nCurHeight);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });

        m_tagHint = findViewById(R.id.add_edit_recipe_tag_hint);
        setTagHint();
        // The recipe is saved first so the typed text is not lost while the picker is open.
        m_tagHint.setOnClickListener(v -> {
            saveRecipe();

            Intent intent = new Intent(AddEditRecipeActivity.this, TagSelectActivity.class);
            final ArrayList<String> tags = new ArrayList<>();
            for (Tag tag : m_recipe.getTags())
            {
                // The current tags are sent as ids under the selected-tags key.
                tags.add(tag.getId());
            }
            intent.putExtra("com.cheftap.selected_tags", tags.toArray(new String[0]));
            intent.putExtra("arg_mode_select", true);
            // The result arrives in onActivityResult under SELECT_TAGS.
            startActivityForResult(intent, RequestCodes.SELECT_TAGS);
        });

        // Yield
        m_editYield = findViewById(R.id.add_edit_recipe_yield);
        m_editYield.addTextChangedListener(new TextWatcher()
        {
            private int m_nCurHeight = 1;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                m_nCurHeight = adjustEditHeight(m_editYield, 1, m_nCurHeight);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });
        // The resource is parsed as HTML twice: once to plain text, then again. Escaped markup
        // such as &lt;b&gt; therefore ends up as real formatting.
        String value = Html.fromHtml(getString(R.string.add_recipe_manual_yield_hint)).toString();
        m_editYield.setHint(Html.fromHtml(value));

        // Notes
        m_editNotes = findViewById(R.id.add_edit_recipe_notes);
        m_editNotes.addTextChangedListener(new TextWatcher()
        {
            private int m_nCurHeight = 1;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                m_nCurHeight = adjustEditHeight(m_editNotes, 1, m_nCurHeight);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });

        // Load the recipe and set up all the fields
        loadRecipe();

        // Offer the pro upgrade when a non-pro user adds a new recipe
        if (m_bEdit == false)
        {
            ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(this);
            UserInfo ui = db.getCurrentUser();
            // The prompt is skipped only for account type 1. A missing current user also gets it.
            // Both buttons end the activity.
            if (ui == null || ui.getAccountType() != 1)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.add_recipe_go_pro_title);
                builder.setMessage(R.string.add_recipe_go_pro_body);
                builder.setPositiveButton(R.string.go_pro, (dialog, whichButton) -> {
                    Server.launchGoProPage(this);
                    finish();
                });
                builder.setNegativeButton(R.string.button_text_cancel, (dialog, whichButton) -> finish());
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.cancel_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final int id = item.getItemId();
        if (id == R.id.save)
        {
            // Save always reports RESULT_OK, even if the recipe was empty and therefore not
            // written.
            saveRecipe();
            setResult(Activity.RESULT_OK);
            finish();
            return true;
        }
        else if (id == R.id.cancel || id == android.R.id.home)
        {
            if (id == R.id.cancel)
            {
                // Cancel deletes a new recipe, including anything an earlier save, such as a trip
                // to the tag picker, already stored. An edited recipe is left as last saved, since
                // cancel does not save it.
                if (m_bEdit == false)
                {
                    saveRecipe(); // save to trigger DB updates
                    ChefTapDBAdapter.getInstance(this).deleteRecipe(m_recipe);
                }
                finish();
            }
            else
            {
                // The home button can act as both a save and a back
                saveRecipe(); // save to trigger DB updates
                // An empty recipe is deleted instead of being kept as a blank entry, and only a
                // non-empty one reports RESULT_OK.
                if (m_recipe.isEmpty())
                {
                    ChefTapDBAdapter.getInstance(this).deleteRecipe(m_recipe);
                }
                else
                {
                    setResult(Activity.RESULT_OK);
                }
                finish();
            }

            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed()
    {
        saveRecipe(); // save to trigger DB updates
        if (m_recipe.isEmpty())
        {
            ChefTapDBAdapter.getInstance(this).deleteRecipe(m_recipe);
        }
        // Unlike home, back reports RESULT_OK even when an empty recipe was just deleted.
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    private void loadRecipe()
    {
        try
        {
            // A new recipe starts with blank fields. Only edit mode copies the stored data in.
            if (m_bEdit == true)
            {
                // Load title
                try
                {
                    m_editTitle.setText(m_recipe.getTitle());
                }
                catch (Throwable t)
                {
                }

                // Break out the recipe into its component parts
                try
                {
                    StringBuilder ingredients = new StringBuilder();
                    StringBuilder directions = new StringBuilder();
                    StringBuilder yield = new StringBuilder();
                    // Headers are wrapped in asterisks, one entry per line, and saveRecipe's
                    // asterisk check turns them back into headers. For example, an ingredient
                    // header "Sauce" becomes "*Sauce*\n" and is saved again as ING_HEADER "Sauce".
                    for (ClassResult cr : m_recipe.getRecipe())
                    {
                        // Classifications other than these five go into no field, and saveRecipe
                        // rebuilds the whole list from the fields, so they do not survive a save.
                        switch (cr.getClassification())
                        {
                            case ING_HEADER:
                                ingredients.append('*');
                                ingredients.append(cr.getText());
                                ingredients.append('*');
                                ingredients.append('\n');
                                break;
                            case INGREDIENTS:
                                ingredients.append(cr.getText());
                                ingredients.append('\n');
                                break;
                            case STEP_HEADER:
                                directions.append('*');
                                directions.append(cr.getText());
                                directions.append('*');
                                directions.append('\n');
                                break;
                            case STEPS:
                                directions.append(cr.getText());
                                directions.append('\n');
                                break;
                            case PREPTIME_YIELD:
                                yield.append(cr.getText());
                                yield.append('\n');
                            default:
                                break;
                        }
                    }
                    m_editIngredients.setText(ingredients.toString());
                    m_editDirections.setText(directions.toString());
                    m_editYield.setText(yield.toString());
                }
                catch (Throwable t)
                {
                    // Oh well, user will just have to deal with it.
                }

                // Load tags
                setTagHint();

                // Notes
                if (m_recipe.getNotes().length() > 0)
                {
                    // Notes are set only when non-empty, so an empty value leaves the field
                    // showing its hint.
                    m_editNotes.setText(m_recipe.getNotes());
                }
            }
        }
        catch (Throwable t)
        {
        }
    }

    private void setTagHint()
    {
        // Write tags list to tag hint
        try
        {
            ArrayList<Tag> tags = new ArrayList<>();
            // This defaults to an empty list so the size check below works before a recipe exists.
            if (m_recipe != null) tags = m_recipe.getTags();
            // With no tags, the HTML hint resource is parsed twice, as for the yield hint.
            if (tags.size() > 0)
            {
                m_tagHint.setText(m_recipe.getTagsString());
            }
            else
            {
                String value = Html.fromHtml(getString(R.string.add_edit_recipe_tag_hint)).toString();
                m_tagHint.setText(Html.fromHtml(value));
            }
        }
        catch (Throwable t)
        {
        }
    }

    private boolean saveRecipe()
    {
        // Until onCreate has found the title field there is nothing to read. This is the only path
        // that returns false.
        if (m_editTitle == null) return false;
        // This method will save the entry.

        ArrayList<ClassResult> ingredients = new ArrayList<>();
        String title = "";

        // Get the title
        if (m_editTitle.getText() != null) title = m_editTitle.getText().toString().trim();
        // m_recipe is null only when init found the user could not add recipes.
        if (m_recipe == null)
        {
            // Create a new recipe
            m_recipe = new Recipe(this);
        }
        m_recipe.setTitle(title);
        m_recipe.setTitleConfirmed(true);
        // The import type is set only for new recipes, so an edited recipe keeps its own.
        if (m_bEdit == false) m_recipe.setImportType(Recipe.ImportType.MANUAL_ENTRY);

        // Get the ingredients
        String ingredientsString = m_editIngredients.getText().toString();
        // Blank lines and whitespace-only lines are dropped after the trim.
        String[] ingArray = ingredientsString.split("\n");
        for (String value : ingArray)
        {
            value = value.trim();
            if (value.length() > 0)
            {
                // "*Sauce*" becomes a header "Sauce". "*" (length 1) and "**" (length 2) match
                // both ends but are skipped by the length check.
                if (value.startsWith("*") && value.endsWith("*"))
                {
                    // Make sure it isn't just a "*"
                    if (value.length() > 2)
                    {
                        // Every line typed by hand gets the same fixed score of 0.99.
                        ClassResult classRes = new ClassResult(value.substring(1, value.length() - 1), CLASSES.ING_HEADER, 0.99f);
                        ingredients.add(classRes);
                    }
                }
                else
                {
                    ClassResult classRes = new ClassResult(value, CLASSES.INGREDIENTS, 0.99f);
                    ingredients.add(classRes);
                }
            }
        }

        // Get the directions
        String directionsString = m_editDirections.getText().toString();
        String[] dirArray = directionsString.split("\n");
        for (String value : dirArray)
        {
            value = value.trim();
            if (value.length() > 0)
            {
                if (value.startsWith("*") && value.endsWith("*"))
                {
                    // Make sure it isn't just a "*"
                    if (value.length() > 2)
                    {
                        ClassResult classRes = new ClassResult(value.substring(1, value.length() - 1), CLASSES.STEP_HEADER, 0.99f);
                        // Directions go into the same list after all ingredients, so the stored
                        // order is ingredients, then directions, then yield.
                        ingredients.add(classRes);
                    }
                }
                else
                {
                    ClassResult classRes = new ClassResult(value, CLASSES.STEPS, 0.99f);
                    ingredients.add(classRes);
                }
            }
        }

        // Get the yield and prep time, if that field exists.
        if (m_editYield != null)
        {
            String yieldString = m_editYield.getText().toString();
            String[] yieldArray = yieldString.split("\n");
            for (String value : yieldArray)
            {
                // Yield lines are not trimmed and have no header syntax. Only truly empty lines
                // are skipped, so whitespace-only lines are kept.
                if (value.length() > 0)
                {
                    ClassResult classRes = new ClassResult(value, CLASSES.PREPTIME_YIELD, 0.99f);
                    ingredients.add(classRes);
                }
            }
        }
        // The recipe's whole line list is replaced on every save.
        m_recipe.setRecipe(ingredients);

        // Get the notes.
        if (m_editNotes != null)
        {
            m_recipe.setNotes(m_editNotes.getText().toString());
        }

        // Commit everything to the database.
        if (m_recipe.isEmpty() == false)
        {
            ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(this);
            // Delete all the old recipe items before saving the new ones.
            db.deleteRecipeItems(m_recipe.getId(this));
            m_recipe.setDateModified(new DBTime());
            db.saveRecipe(m_recipe);
        }
        return true;
    }

    private void init(Bundle savedInstanceState)
    {
        String recipeId;
        // Get the recipe from the intent
        if (savedInstanceState != null)
        {
            recipeId = savedInstanceState.getString("com.cheftap.recipe_id");
        }
        else
        {
            recipeId = getIntent().getStringExtra("com.cheftap.recipe_id");
        }

        // An empty id counts as no id and starts a new recipe.
        if (recipeId == null || recipeId.length() == 0)
        {
            // Create a new recipe
            ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(this);
            // If they can't add more recipes, show them a toast, then kill the activity
            if (db.currentUserCanImport() == false)
            {
                // Check to determine if they are over the recipe limit
                ServerInfo si = new ServerInfo(this);
                int recipeCount = db.getRecipeCount();
                // With maxFree 25 and 25 stored recipes, the limit is reached and the pro-account
                // toast is shown. With fewer recipes, the free-account toast is shown.
                if (si.maxFree <= recipeCount)
                {
                    Toast.makeText(this, R.string.toast_need_pro_account, Toast.LENGTH_LONG).show();
                }
                else
                {
                    Toast.makeText(this, R.string.toast_need_free_account, Toast.LENGTH_LONG).show();
                }
                // finish does not stop onCreate, which keeps running with m_recipe still null.
                finish();
            }
            else
            {
                m_recipe = new Recipe(this);
            }
        }
        else
        {
            // Load the exising recipe
            ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(this);
            m_recipe = db.getRecipe(recipeId);
            // This is the only place that switches the activity into edit mode.
            m_bEdit = true;
        }
    }

    /**
     * The recipe is saved before its id is stored, so a recreated activity finds the id, enters
     * edit mode and reloads the saved text. An empty recipe is not written by saveRecipe.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Save the recipe to the database.
        saveRecipe();
        // Save the ID of the recipe to the bundle.
        outState.putString("com.cheftap.recipe_id", m_recipe.getId(this));

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // This block handles only the tag picker's result. Other request codes go straight to
        // super.
        if (requestCode == RequestCodes.SELECT_TAGS)
        {
            // Here the user has selected a set of tags.  Add them to the recipe.
            if (data != null)
            {
                String[] selectedTags = data.getStringArrayExtra("com.cheftap.selected_tags");
                if (selectedTags != null)
                {
                    ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(this);
                    // An empty array means every tag was removed. The list is cleared and saved
                    // with saveRecipeNoItems.
                    if (selectedTags.length == 0)
                    {
                        // Removing all the tags
                        m_recipe.getTags().clear();
                        db.saveRecipeNoItems(m_recipe);
                    }
                    else
                    {
                        // Only the first entry is compared with the uncategorized label. On a
                        // match, the event is logged and the recipe's tags stay unchanged.
                        if (selectedTags[0].equalsIgnoreCase(getString(R.string.uncategorized)))
                        {
                            Log.wtf(LOG_TAG, "Recipe display allowed the 'untagged' tag to be added!!!!");
                        }
                        else
                        {
                            // The returned ids are resolved to Tag objects, which then replace the
                            // old list.
                            ArrayList<Tag> tags = db.getTags(new ArrayList<>(Arrays.asList(selectedTags)));
                            m_recipe.getTags().clear();
                            m_recipe.setTags(tags, true);
                            db.saveRecipeNoItems(m_recipe);
                        }
                    }

                    // Then write tags to tag hint
                    setTagHint();
                }
            }
            else
            {
                Log.w(LOG_TAG, "TagSelectActivity returned no results!");
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The field grows whenever its line count exceeds both the minimum and the old value, and
     * shrinks when the count falls below the old value but not below the minimum. With minimum 1
     * and old 3, 5 lines give 5, 2 lines give 2, and a count of 0 keeps 3. The count in effect is
     * returned so the caller can keep it.
     */
    private int adjustEditHeight(EditText edit, int minimum, int oldValue)
    {
        int value = edit.getLineCount();
        int currentHeight = oldValue;

        if ((value > Math.max(minimum, oldValue)) || ((value < oldValue) && (value >= minimum)))
        {
            currentHeight = value;
            edit.setLines(currentHeight);
        }
        return currentHeight;
    }
}
