/*
 * Callbacks triggered by page scripts through RecipeBoxJS; RecipeBoxImport implements setPage, and
 * its concrete subclasses supply the rest.
 */
package com.tormedor.cheftap.boximport;

public interface RecipeBoxListener {
    void setPage(int pgNum);

    void addRecipeURL(String url);

    void addInput(String key, String val);

    void loginFailed();

    void loginSucceeded(String user);

    void finishedParsing();
}
