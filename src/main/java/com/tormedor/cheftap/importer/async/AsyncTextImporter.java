/*
 * Imports recipes from text on a background thread and hands the outcome back through a Handler.
 * run() calls TextImporter.importRecipe with the fields set in the constructor. It then puts the
 * recipes, the importer's raw results and the image source into the ImportCallbackWrapper and
 * posts that wrapper, so the listener runs on the handler's thread.
 */
package com.tormedor.cheftap.importer.async;

import android.content.Context;
import android.os.Handler;

import com.tormedor.bbn.Classifier;
import com.tormedor.cheftap.importer.TextImporter;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.Recipe;

import java.util.ArrayList;

public class AsyncTextImporter extends Thread {
private static final String LOG_TAG = AsyncTextImporter.class.getCanonicalName();

  private final Context       m_context;
  private final Classifier    m_classy;
  private final String        m_strText;
  private final String        m_strTitleHint;
  private final String        m_imageSrc;
  private final boolean       m_ignoreThreshold;

  private final Handler                 m_handler;
  private final ImportCallbackWrapper   m_wrapper;

  public AsyncTextImporter(Context context, Classifier classy, String strText, String strTitleHint,
                           String imageSrc, boolean ignoreThreshold, Handler handler, final ImportCallbackWrapper wrapper)
  {
    m_context         = context;
    m_strText         = strText;
    m_strTitleHint    = strTitleHint;
    m_imageSrc        = imageSrc;
    m_handler         = handler;
    m_wrapper         = wrapper;
    m_classy          = classy;
    m_ignoreThreshold = ignoreThreshold;
  }

  @Override
  public void run() {
    // This stays null if importRecipe throws, so on failure the listener receives null
    // permutations rather than an empty list.
    ArrayList<Recipe> permutations = null;
    TextImporter      importer     = new TextImporter();

    try {
      permutations = importer.importRecipe(m_context, m_classy, m_strText, m_strTitleHint, m_ignoreThreshold);
    } catch (Throwable tr) {
      Log.e(LOG_TAG, "Unable to import recipe: " + tr.getMessage());
    }

    // setResponse must come before post, because the wrapper reads its fields only when the
    // handler runs it. getRawResults is read even after a failure.
    m_wrapper.setResponse(permutations, importer.getRawResults(), m_imageSrc);
    m_handler.post(m_wrapper);
  }

}
