/*
 * Lets the user pick tags in two ChipsInput views: m_selectedTags holds the chosen tags and
 * m_tagList holds the rest, both filled in init from every database tag. Clicking a chip in
 * m_tagList moves it to the selected side, and removing a selected chip moves it back and re-sorts
 * the list. Each change runs recipeCount, which queries the AND and OR match counts, and
 * setupAndOr then labels and shows the all/any buttons. Back and home both go through handleDone,
 * which returns the selected ids, the recipe id and the AND/OR choice with RESULT_OK. Select mode
 * allows typing a new tag, while filter mode adds an uncategorized option and refuses filters that
 * match no recipe.
 */
package com.tormedor.cheftap.ui.recipelist;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import co.ceryle.segmentedbutton.SegmentedButton;
import co.ceryle.segmentedbutton.SegmentedButtonGroup;

import com.tormedor.cheftap.adapters.TagSelectAdapter;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.Tag;
import com.tormedor.cheftap.utils.GraphicsUtils;
import com.tormedor.cheftap.widgets.ActionStateButton;
import com.tormedor.cheftap.widgets.chips.TagChip;
import com.pchmn.materialchips.ChipsInput;
import com.pchmn.materialchips.model.ChipInterface;
import com.pchmn.materialchips.util.ViewUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * TagSelectActivity allows the user to select the tags a recipe belongs to, or the tags to filter recipes by.
 *
 */
public class TagSelectActivity extends AppCompatActivity implements TagSelectAdapter.TagSelectListener
{
	private static final String LOG_TAG = "TagSelectActivity";

	public static final String ARG_MODE_SELECT = "arg_mode_select";

	/**
	 * Match counts from the latest query, shown in the and/or button labels.
	 */
	private int m_andCount = 0;

	private int m_orCount = 0;

  /**
   * 0 means all selected tags must match (AND) and 1 means any may match (OR). It chooses the
   * count query in handleDone and the type key that is returned.
   */
  private int m_andOrTags = 0;

  private boolean m_modeSelect = false;

	private String m_recipeId = null;

  private ChipsInput m_selectedTags;
  private ChipsInput m_tagList;
  private FrameLayout m_tagListFrame;

  private SegmentedButtonGroup m_andOrButton;
	private SegmentedButton m_andButton;
	private SegmentedButton m_orButton;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tag_select_list);

		ActionBar actionBar = getSupportActionBar();

		Objects.requireNonNull(actionBar).setDisplayHomeAsUpEnabled(true);

		actionBar.setTitle(R.string.tag_select_header);

		// init must run after setContentView because it looks up the chip views.
		init(savedInstanceState);
	}

  /**
   * Ids follow chip order, so index 0 is the first selected chip; chips that are not TagChips are
   * skipped.
   */
  private ArrayList<String> getSelectedTagIds()
  {
    List<ChipInterface> selected = m_selectedTags.getChips();
    ArrayList<String> selectedIds = new ArrayList<>();
    for (ChipInterface ci : selected)
    {
      if (ci instanceof TagChip)
      {
        selectedIds.add(((TagChip) ci).getTag().getId());
      }
    }
    return selectedIds;
  }

  private void handleDone()
  {
    final ArrayList<String> selectedIds = getSelectedTagIds();
    final ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(this);
    if (!m_modeSelect)
    {
      // Only filter mode checks that at least one recipe matches, using the query for the current
      // AND/OR choice.
      int recipeCount = (m_andOrTags == 0) ? db.getRecipeAndCountByCategory(selectedIds) : db.getRecipeOrCountByCategory(selectedIds);
      // The dialog appears only when the count is zero, at least one tag is selected and the first
      // one is not uncategorized. Selecting only uncategorized therefore returns even with a count
      // of zero. On this path the activity stays open.
      if ((recipeCount == 0) && (selectedIds.size() > 0) && !(selectedIds.get(0).equalsIgnoreCase(getString(R.string.uncategorized))))
      {
        final AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setTitle(getString(R.string.tag_select_none_found_title));
        dlg.setMessage(getString(R.string.tag_select_none_found_message));

        dlg.setPositiveButton(R.string.button_text_ok, (d, i) -> d.dismiss());
        dlg.create().show();
        return;
      }
    }
    final String[] selected = selectedIds.toArray(new String[0]);
    final Intent returnIntent = new Intent();
    if (m_recipeId != null)
    {
      returnIntent.putExtra("com.cheftap.recipe_id", m_recipeId);
    }
    returnIntent.putExtra("com.cheftap.selected_tags", selected);
    // The returned value is the name of the filter key for the chosen mode, not a number.
    String tagArg = (m_andOrTags == 0) ? "com.cheftap.filter_category_and" : "com.cheftap.filter_category_or";
    returnIntent.putExtra("com.cheftap.selected_tag_type", tagArg);

    setResult(RESULT_OK, returnIntent);
    finish();
  }

  /**
   * super is not called, so back always goes through handleDone. In filter mode, a selection
   * matching no recipes keeps the user on this screen.
   */
  @Override
  public void onBackPressed()
  {
    // Sends the selected tags back to the calling activity
    handleDone();
  }

  private void init(final Bundle savedState)
	{
		String[] existingTags;
		// Saved state takes precedence over the launching intent, so selections survive
		// recreation.
		if (savedState != null)
		{
			existingTags = savedState.getStringArray("com.cheftap.selected_tags");
			m_modeSelect = savedState.getBoolean(ARG_MODE_SELECT, false);
			m_recipeId = savedState.getString("com.cheftap.recipe_id");
		}
		else
		{
			existingTags = getIntent().getStringArrayExtra("com.cheftap.selected_tags");
			m_modeSelect = getIntent().getBooleanExtra(ARG_MODE_SELECT, false);
			m_recipeId = getIntent().getStringExtra("com.cheftap.recipe_id");
		}

		// An empty array lets the matching loop below run without null checks.
		if (existingTags == null)
		{
			existingTags = new String[] {};
		}

    // Must run before any chip is added, since it looks up m_selectedTags and m_tagList.
    setupTagChips();


    ArrayList<Tag> allTags;

		allTags = ChefTapDBAdapter.getInstance(this).getTags();

    if (!m_modeSelect)
    {
      // Add the 'uncategorized' option to the list for display - only when filtering
      final String untCatName = getString(R.string.uncategorized);
      // Both arguments are the uncategorized string; other methods compare getId() against that
      // string.
      allTags.add(new Tag(untCatName, untCatName));
    }
    // Sorting here gives both inputs the Tag ordering; sortTagList restores that ordering after
    // chips move.
    Collections.sort(allTags);


    for (final Tag tag : allTags)
    {

      boolean isSelected = false;
      // Ids are matched case-insensitively, and each tag goes into exactly one of the two inputs.
      for (final String selId : existingTags)
      {
        if (selId.equalsIgnoreCase(tag.getId()))
        {
          m_selectedTags.addChip(new TagChip(tag));
          isSelected = true;
          break;
        }
      }
      if (!isSelected)
      {
        m_tagList.addChip(new TagChip(tag));
      }
    }
    // Counts and the and/or buttons reflect the initial selection only after this call.
    recipeCount();
  }

  private void setupAndOr()
  {
    // Only look up and set up the buttons once
    if (m_andOrButton == null)
    {
      m_andOrButton = findViewById(R.id.and_or_buttons);
      // Create of the logic buttons
      m_andOrButton.setOnClickedButtonListener(position ->
      {
        // Positions 0 and 1 map directly to m_andOrTags; any other position leaves it unchanged.
        switch (position)
        {
          case 0:
            m_andOrTags = 0;
            break;
          case 1:
            m_andOrTags = 1;
            break;
        }
      });

      m_andButton = findViewById(R.id.button_all_tags);
      m_orButton = findViewById(R.id.button_any_tag);

      m_andCount = ChefTapDBAdapter.getInstance(this).getRecipeAndCountByCategory(getSelectedTagIds());
      m_orCount = ChefTapDBAdapter.getInstance(this).getRecipeOrCountByCategory(getSelectedTagIds());
    }

    final ArrayList<String> selectedIds = getSelectedTagIds();

    try
    {
      // The buttons show only in filter mode with two or more tags selected; otherwise they are
      // hidden.
      if ((selectedIds.size() > 1) && !m_modeSelect)
      {
        m_andOrButton.setVisibility(View.VISIBLE);
        setSegmentedButtonText(m_andButton, String.format(getString(R.string.tag_select_and), Integer.toString(m_andCount)));
        setSegmentedButtonText(m_orButton, String.format(getString(R.string.tag_select_or), Integer.toString(m_orCount)));
      }
      else
      {
        m_andOrButton.setVisibility(View.GONE);
      }
    }
    catch (Throwable t)
    {
      Log.e(LOG_TAG, "Unable to set and/or button text", t);
    }
  }

  // SegmentedButton has no public text setter, so set its private field and re-init the text via reflection
  private void setSegmentedButtonText(SegmentedButton button, String text) throws NoSuchFieldException, IllegalAccessException
  {
    final Field field = button.getClass().getDeclaredField("text");

    field.setAccessible(true);
    field.set(button, text);
    try
    {
      // If initText cannot be called, the field has still been set, and invalidate still runs.
      final Method initText = button.getClass().getDeclaredMethod("initText");

      initText.setAccessible(true);

      initText.invoke(button);
    }
    catch (Throwable t)
    {
      Log.e(LOG_TAG, "Unable to set button text", t);
    }
    button.invalidate();
  }

  private void setupTagChips()
  {
    // Each view is looked up only if it has not been found already.
    if (m_selectedTags == null)
    {
      m_selectedTags = findViewById(R.id.selected_tags);
    }
    if (m_tagList == null)
    {
      m_tagList = findViewById(R.id.tag_list);
    }
    if (m_tagListFrame == null)
    {
      m_tagListFrame = findViewById(R.id.tag_list_frame);
    }
    // Posting waits until the frame is laid out so getHeight is real. For example, 350dp minus 30
    // is 320, which fits 8 rows of 40dp, giving a maximum height of 8*40+8 = 328dp converted to
    // pixels.
    m_tagListFrame.post(new Runnable() {
      @Override
      public void run() {
        int height = GraphicsUtils.convertPxToDp(m_tagListFrame.getContext(), m_tagListFrame.getHeight());
        height -= 30;
        int numRows = height/40;
        m_tagList.setMaxRows(numRows);
        m_tagList.setMaxHeight(ViewUtil.dpToPx(numRows*40 + 8));
      }
    });
    // During init no chips have been added yet, so these counts are for an empty selection until
    // recipeCount runs at the end of init.
    m_andCount = ChefTapDBAdapter.getInstance(this).getRecipeAndCountByCategory(getSelectedTagIds());
    m_orCount = ChefTapDBAdapter.getInstance(this).getRecipeOrCountByCategory(getSelectedTagIds());
    ActionStateButton addTagButton = findViewById(R.id.add_tag_button);
    if (m_modeSelect)
    {
      addTagButton.setVisibility(View.VISIBLE);
      // Turns on typing and new-chip entry, focuses the text field and asks for the soft keyboard.
      addTagButton.setOnClickListener(v -> {
        m_selectedTags.enableEdit(true);
        m_selectedTags.setChipAllowNew(true);
        m_selectedTags.getEditText().requestFocusFromTouch();
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(m_selectedTags.getEditText(), InputMethodManager.SHOW_IMPLICIT);
      });
    }
    else
    {
      addTagButton.setVisibility(View.GONE);
    }
    m_selectedTags.addChipsListener(new ChipsInput.ChipsListener() {
      @Override
      public void onTextChanged(CharSequence text) {

      }

      @Override
      public void onChipAdded(ChipInterface chip, int newSize) {
        Log.i("TagSelectActivity", "chip added");
      }

      @Override
      public void onChipRemoved(ChipInterface chip, int newSize) {
        // A removed tag goes back into the tag list, which is re-sorted, and the counts are
        // refreshed.
        if (chip instanceof TagChip)
        {
          m_tagList.addChip(chip);
          sortTagList();
          recipeCount();
        }
      }

      @Override
      public void onHideFilterableList() {

      }

      @Override
      public void onShowFilterableList() {

      }

      @Override
      public void onNewChip(CharSequence text) {
        // The typed text is stored as a new tag first, and then reloaded by its returned id, so
        // the chip holds the database copy.
        ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(TagSelectActivity.this);
        String id = db.addTag(new Tag(text.toString()));
        Tag newTag = db.getTag(id);
        m_selectedTags.addChip(new TagChip(newTag));
        hideKeyboard(TagSelectActivity.this);
        // Editing is turned off 10ms later rather than at once, after the chip has been added.
        m_selectedTags.postDelayed(() -> {
          m_selectedTags.setChipAllowNew(false);
          m_selectedTags.enableEdit(false);
        }, 10);
      }

      @Override
      public void onChipClicked(ChipInterface chip) {

      }
    });
    m_tagList.addChipsListener(new ChipsInput.ChipsListener() {
      @Override
      public void onTextChanged(CharSequence text) {

      }

      @Override
      public void onChipAdded(ChipInterface chip, int newSize) {

      }

      @Override
      public void onChipRemoved(ChipInterface chip, int newSize) {

      }

      @Override
      public void onHideFilterableList() {

      }

      @Override
      public void onShowFilterableList() {

      }

      @Override
      public void onNewChip(CharSequence text) {

      }

      @Override
      public void onChipClicked(ChipInterface chip) {
        // Choosing uncategorized clears every selected chip, and choosing a real tag removes
        // uncategorized, so the two never stay selected together.
        if (chip instanceof TagChip)
        {
          if (((TagChip) chip).getTag().getId().equalsIgnoreCase(getString(R.string.uncategorized)))
          {
            m_selectedTags.removeAllChips();
          }
          else
          {
            for (ChipInterface ci : m_selectedTags.getChips())
            {
              if (ci instanceof TagChip)
              {
                if (((TagChip) ci).getTag().getId().equalsIgnoreCase(getString(R.string.uncategorized)))
                {
                  m_selectedTags.removeChip(ci);
                  sortTagList();
                  break;
                }
              }
            }
          }
        }
        // The clicked chip moves from the tag list to the selected input whichever branch ran.
        m_tagList.removeChip(chip);
        m_selectedTags.addChip(chip);
        recipeCount();
      }
    });
    final View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
    rootView.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
              // Starting at -1 makes the first layout pass always be checked.
              private int previousHeightDiff = -1;
              @Override
              public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int screenHeight = rootView.getRootView().getHeight();
                int heightDiff = screenHeight - (r.bottom - r.top);
                // Keyboard hidden: stop allowing new chips to be typed
                if (heightDiff != previousHeightDiff)
                {
                  previousHeightDiff = heightDiff;
                  // The hidden state is inferred when the screen height minus the visible frame is
                  // at most 200dp.
                  if (heightDiff <= GraphicsUtils.dp2pixels(TagSelectActivity.this, 200))
                  {
                    m_selectedTags.enableEdit(false);
                    m_selectedTags.setChipAllowNew(false);
                  }
                }
              }
            });
  }

  public static void hideKeyboard(AppCompatActivity activity) {
    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    //Find the currently focused view, so we can grab the correct window token from it.
    View view = activity.getCurrentFocus();
    //If no view currently has focus, create a new one, just so we can grab a window token from it
    if (view == null) {
      view = new View(activity);
    }
    // Flags 0 means no extra hide options.
    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
  }

  private void sortTagList()
  {
    // Runs 10ms later and rebuilds the list as new sorted TagChips. Chips that are not TagChips
    // are dropped.
    m_tagList.postDelayed(() -> {
            final List<ChipInterface> chips = m_tagList.getChips();
            final ArrayList<Tag> tags = new ArrayList<>();
            for (ChipInterface ci : chips)
            {
              if (ci instanceof TagChip)
              {
                tags.add(((TagChip) ci).getTag());
              }
            }
            Collections.sort(tags);
            final List<ChipInterface> sortedChips = new ArrayList<>();
            for (Tag tag : tags)
            {
              sortedChips.add(new TagChip(tag));
            }
            m_tagList.removeAllChips();
            m_tagList.addChips(sortedChips);
    }, 10);
  }

  @Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
			{
        handleDone();
				return true;
			}
			default:
			{
				return false;
			}
		}
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {

    String[] selIds = {};
    // Saves the same three keys that init reads back from savedState.
    outState.putStringArray("com.cheftap.selected_tags", getSelectedTagIds().toArray(selIds));
		outState.putBoolean(ARG_MODE_SELECT, m_modeSelect);
		outState.putString("com.cheftap.recipe_id", m_recipeId);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Refreshes both counts, then the and/or buttons, then the options menu.
	 */
	public void recipeCount()
	{
		final ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(this);

		m_andCount = db.getRecipeAndCountByCategory(getSelectedTagIds());

		m_orCount = db.getRecipeOrCountByCategory(getSelectedTagIds());

		setupAndOr();

		invalidateOptionsMenu();
	}

  @Override
  protected void onResume() {
    super.onResume();
  }

	@Override
	public void onTagSelected(final Tag tag)
	{
    // The chip is added to the selected input and the menu is rebuilt; m_tagList is not touched
    // here.
    m_selectedTags.addChip(new TagChip(tag));

		invalidateOptionsMenu();
  }
}
