package com.tormedor.cheftap.importer.services;

import android.app.IntentService;
import android.content.Intent;

import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.models.Recipe;

import java.util.ArrayList;

/**
 * A service that migrates recipes to new file naming conventions and file content formats.
 */
public class RecipeUpgradeService extends IntentService {
  private static final String LOG_TAG = "RecipeUpgradeService";

  /**
   * Polled once a second before each recipe. While it is set, the loop blocks for as long as it
   * stays set, between recipes and never mid-recipe.
   */
  public static volatile boolean m_sPauseRecipeUpgrade = false;  // pauses the upgrade loop while set

  public RecipeUpgradeService() {
    super("RecipeUpgradeService");
  }

  @Override
  protected void onHandleIntent(Intent workIntent) {
    Recipe          recipe;
    ChefTapDBAdapter   dbAdapter  = ChefTapDBAdapter.getInstance(this);
    ArrayList<String> recipeList = dbAdapter.getRecipesToUpgrade();

    if (recipeList.size() > 0) {
      for (String id : recipeList) {

        //--- if we need to pause the upgrader, sleep and check again
        while (m_sPauseRecipeUpgrade) {
          try {
            Thread.sleep(1000);
            // The adapter is refreshed on every poll during a pause. Work resumes with whatever
            // instance refreshInstance returns.
            dbAdapter = ChefTapDBAdapter.refreshInstance(this, dbAdapter);
          } catch (Throwable tr) {
          }
        }

        recipe = dbAdapter.getRecipe(id);
        if (recipe != null) {
          // Generate a new id, add a new recipe, delete the old one.
          recipe.generateNewId(this);
          // The copy is saved under the new id before the old files and row are deleted. A failure
          // partway leaves the old recipe in place rather than neither.
          dbAdapter.saveRecipe(recipe);

          recipe.deleteOldFiles();
          dbAdapter.deleteRecipe(id);

          dbAdapter.removeUpgradeRecipe(id);
        } else {
          dbAdapter.removeUpgradeRecipe(id);    // Recipe not found; just drop it from the upgrade list.
        }

        //--- sleep for half a second between iterations
        try {
          // Adds a 500 ms gap per recipe. For example, 100 recipes take at least 50 s.
          Thread.sleep( 500 );
        } catch( Throwable tr) {
        }

      }
    }
  }
}
