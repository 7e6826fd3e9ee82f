package com.tormedor.cheftap.ui.boximport;

public interface RecipeBoxImportListener {
    String INIT = "init";
    String LOADING = "loading";
    String LOGIN = "login";
    String LOGIN_CHECK = "login_check";
    String LOADING_RECIPE_BOX = "recipe_box";
    String GETTING_URLS = "getting_urls";
    String ERROR_LOGIN = "error_login";
    String ERROR = "error";

    void finishedParsing();

    // should be called when there is a state change (from manageState() )
    void stateChange(String strState);

    // cancel the scraping and report an error because we never got anywhere
    void notResponding();

    // something went wrong -- doesn't have to be a crash
    void error(String strError);
}
