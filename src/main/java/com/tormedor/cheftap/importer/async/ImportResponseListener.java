/*
 * Receives finished import results. permutations is null when the background import threw.
 */
package com.tormedor.cheftap.importer.async;

import com.tormedor.bbn.ClassResult;
import com.tormedor.cheftap.models.Recipe;

import java.util.ArrayList;

public interface ImportResponseListener {
  void onImportResponse(ArrayList<Recipe> permutations, ArrayList<ClassResult> results, String imageSrc);
}
