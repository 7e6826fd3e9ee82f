/*
 * Receives progress from an import run: RecipeBoxImport's state machine passes one of the string
 * codes below to stateChange at each step, and its watchdog calls notResponding after two minutes
 * without progress.
 */
package com.tormedor.cheftap.boximport;

public interface RecipeBoxImportListener {
    void stateChange(String stateCode);

    // finished with importing the recipe box (ripping urls at least)
    void finishedParsing();

    void error(String errorString);

    void notResponding();

    static final String INIT = "init";
    static final String LOADING = "loading";
    static final String LOGIN = "login";
    static final String LOGIN_CHECK = "login_check";
    static final String LOADING_RECIPE_BOX = "recipe_box";
    static final String GETTING_URLS = "getting_urls";
    static final String ERROR = "error";
    static final String ERROR_LOGIN = "error_login";
}
