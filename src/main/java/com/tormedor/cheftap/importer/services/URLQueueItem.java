/*
 * Holds one URL waiting to be loaded, along with its image, its kind flags, its attempt count and
 * its loading state, and can log itself for debugging.
 */
package com.tormedor.cheftap.importer.services;

import com.tormedor.cheftap.logging.Log;

import java.util.UUID;

public class URLQueueItem {

    private static final String LOG_TAG = URLQueueItem.class.getCanonicalName();

    public final String id;
    public String url;
    public final String image;
    public final boolean is_recipe;
    public final boolean is_box;
    /**
     * Mutable, unlike id and image, so the count and status flags can change after creation.
     */
    public int attempts = 0;
    public boolean finishedLoading = false;
    public boolean blacklisted = false;

    /**
     * Takes an existing id, so an item can be rebuilt with the id it already had.
     */
    public URLQueueItem(String id, String url, String image, boolean is_recipe, boolean is_box, int attempts) {
        this.id = id;
        this.url = url;
        this.image = image;
        this.is_recipe = is_recipe;
        this.is_box = is_box;
        this.attempts = attempts;
    }

    /**
     * Creates a new item with a random UUID as its id.
     */
    public URLQueueItem(String url, String image, boolean is_recipe, boolean is_box, int attempts) {
        this.id = UUID.randomUUID().toString();
        this.url = url;
        this.image = image;
        this.is_recipe = is_recipe;
        this.is_box = is_box;
        this.attempts = attempts;
    }

    public void dump(String prefix) {
        Log.i(LOG_TAG, prefix + "\n id: " + id + "\n url: " + url + "\n image: " + image + "\n isRecipe: " + (is_recipe ? "true" : "false") + "\n attempts:" + attempts);
    }
}
