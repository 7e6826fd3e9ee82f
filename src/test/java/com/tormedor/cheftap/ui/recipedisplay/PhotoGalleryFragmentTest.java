/*
 * Robolectric tests of the photos tab on RecipeActivity, using the statically imported context,
 * png and await helpers. Both tests save a recipe, open RecipeActivity on it through openPhotoTab,
 * and read the recipe's photos back from the database. The first test plays the picker's part: it
 * answers the add menu's dialog, registers image bytes for a content Uri and delivers that Uri as
 * the picked result. It then waits for the photo to reach the database and deletes it through its
 * confirmation dialog. The second test saves two photos up front and checks the main one's box.
 */
package com.tormedor.cheftap.ui.recipedisplay;

import static com.tormedor.cheftap.importer.services.ImportDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import com.tormedor.cheftap.TestStatics;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.models.Photo;
import com.tormedor.cheftap.models.Recipe;

import java.io.ByteArrayInputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The recipe's photos tab: a picture picked from the device's gallery becomes the recipe's main
 * photo, saved with its thumbnail; deleting it removes it from the recipe and its files.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoGalleryFragmentTest
{
	@Before
	public void setUp() throws Exception
	{
		TestStatics.reset();
	}

	@Test
	public void pickedPictureIsAddedThenDeleted() throws Exception
	{
		ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(context());
		Recipe recipe = new Recipe(context());
		recipe.setTitle("Plum cake");
		db.saveRecipe(recipe);
		String id = recipe.getId(context());

		RecipeActivity activity = openPhotoTab(id);

		shadowOf(activity).clickMenuItem(R.id.photo_gallery_add);
		// the only choice for a recipe without a web page: a picture on the device
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// The add choice leaves an activity started for result; its intent is reused when the
		// result is delivered.
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.Images.Media.INTERNAL_CONTENT_URI, pick.intent.getData());

		Uri picture = Uri.parse("content://media/internal/images/media/7");
		// Registering a stream for the Uri makes the content resolver return these bytes when the
		// screen opens the picked picture.
		shadowOf(activity.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png(300, 200)));
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));
		// Saving may finish off the main thread, so after running posted work the test polls the
		// database until one photo is there.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		await(() -> db.getRecipeNoItems(id, false).getPhotos().size() == 1);
		Photo photo = db.getRecipeNoItems(id, false).getPhotos().get(0);
		// The recipe had no photo before, so the picked one is its main photo.
		assertTrue(photo.isMain());
		assertTrue(photo.exists(context()));

		// Runs work still posted from the add before the delete item is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(activity).clickMenuItem(R.id.photo_gallery_delete);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, db.getRecipeNoItems(id, false).getPhotos().size());
		// Deleting removes both files, the main picture and its thumbnail, besides the database
		// entry.
		assertFalse(photo.mainExists(context()));
		assertFalse(photo.thumbExists(context()));
	}

	/** The main photo's box can't be unchecked; another photo becomes main by checking its box. */
	@Test
	public void mainPhotosBoxStaysChecked()
	{
		ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(context());
		Recipe recipe = new Recipe(context());
		recipe.setTitle("Plum cake");
		// The last assertion expects this first-added photo to be the recipe's main photo.
		Photo main = recipe.getNewPhoto(context());
		recipe.addPhoto(main);
		recipe.addPhoto(recipe.getNewPhoto(context()));
		db.saveRecipe(recipe);
		String id = recipe.getId(context());

		RecipeActivity activity = openPhotoTab(id);
		// findViewById returns the first view with this id in the tree; the test expects it to be
		// the main photo's box, already checked.
		CheckBox box = activity.findViewById(R.id.check);
		assertTrue(box.isChecked());

		// Clicking the checked main box must leave it checked and keep the same main photo in the
		// database.
		box.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(box.isChecked());
		assertEquals(main.getId(), db.getRecipeNoItems(id, false).getMainPhoto().getId());
	}

	private static RecipeActivity openPhotoTab(String recipeId)
	{
		RecipeActivity activity = Robolectric.buildActivity(RecipeActivity.class,
				new Intent().putExtra("com.cheftap.recipe_id", recipeId)).setup().get();
		// setup takes the activity to resumed; navigation item 2 selects the photos tab, and
		// idling lets its views appear before the test looks them up.
		activity.getSupportActionBar().setSelectedNavigationItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}
}
