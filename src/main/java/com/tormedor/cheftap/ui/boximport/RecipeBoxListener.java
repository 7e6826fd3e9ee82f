package com.tormedor.cheftap.ui.boximport;

/**
 * main interface class for calling and communicating with the javascript executed to import recipes
 * that callback to the Java side of the process to be parsed and stored.
 */

public interface RecipeBoxListener {
    // base listeners
    void addRecipeURL(String url);
    void addInput(String id, String value);
    void finishedParsing();
    void loginFailed();
    void loginSucceeded(String pageBody);
    // custom listeners
    void setPage(int nNewPage);
}
