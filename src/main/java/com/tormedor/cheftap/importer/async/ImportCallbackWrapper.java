/*
 * Carries an import result to a listener. A worker thread stores recipes, class results and the
 * image source with setResponse, then posts this Runnable to a Handler. run then forwards those
 * values to onImportResponse on the handler's thread.
 */
package com.tormedor.cheftap.importer.async;

import com.tormedor.bbn.ClassResult;
import com.tormedor.cheftap.models.Recipe;

import java.util.ArrayList;

public class ImportCallbackWrapper implements Runnable {

  /**
   * These defaults are used only if run happens before setResponse, which replaces them with
   * whatever it is given, null included.
   */
  private ArrayList<Recipe>         m_recipes = new ArrayList<>();
  private ArrayList<ClassResult>    m_results = new ArrayList<>();
  private String                    m_imageSrc = "";
  private final ImportResponseListener callbackActivity;

  public ImportCallbackWrapper(ImportResponseListener activity) { callbackActivity = activity; }

  @Override
  public void run()
  {
    callbackActivity.onImportResponse(m_recipes, m_results, m_imageSrc);
  }

  public void setResponse(ArrayList<Recipe> permutations, ArrayList<ClassResult> results, String imageSrc)
  {
    m_recipes  = permutations;
    m_results  = results;
    m_imageSrc = imageSrc;
  }

}
