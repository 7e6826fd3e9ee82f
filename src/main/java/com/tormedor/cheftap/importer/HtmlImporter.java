/*
 * Declares a listener for both HTTP responses and import results whose constructor and callbacks
 * take no action; its private importRecipe returns a new empty list whatever html it is given.
 */
package com.tormedor.cheftap.importer;

import android.content.Context;

import com.tormedor.bbn.ClassResult;
import com.tormedor.cheftap.http.ResponseListener;
import com.tormedor.cheftap.importer.async.ImportResponseListener;
import com.tormedor.cheftap.models.Recipe;

import java.util.ArrayList;

public class HtmlImporter implements ResponseListener, ImportResponseListener
{
    public HtmlImporter(Context context, String url)
    {

    }

    private ArrayList<Recipe> importRecipe(Context context, String html)
    {
        return new ArrayList<>();
    }

    @Override
    public void onResponseReceived(String rawText)
    {
    }

    @Override
    public void onImportResponse(ArrayList<Recipe> recipes, ArrayList<ClassResult> extractedText, String tags)
    {
    }
}
