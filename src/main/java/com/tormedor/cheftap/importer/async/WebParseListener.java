/*
 * Callbacks a web page parser uses to report what it finds: ripped text, iframe scripts,
 * next-page, ingredient and Pinterest links, the featured image and semantic-web recipes.
 * getURLQueueItem lets the parser pull a URLQueueItem back from the listener.
 */
package com.tormedor.cheftap.importer.async;

import com.tormedor.cheftap.importer.services.URLQueueItem;
import com.tormedor.cheftap.models.Recipe;

import java.util.ArrayList;

public interface WebParseListener {
  void onTextRipped(String strText, boolean newPage);
  void onAddIframe(String script);
  void onAddNextPageURL(int pageNumber, String url);
  void onAddIngredientURL(String url, String image, boolean isRecipe);
  void onPinterestURL(String url, String image, boolean isRecipe);
  void onSemanticWebParseFinished(ArrayList<Recipe> permutations);
  URLQueueItem getURLQueueItem();
  void onFeaturedImage(String imgURL);
}
