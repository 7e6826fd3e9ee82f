/*
 * Callback interface whose one method receives a tagCount and a totalCount.
 */
package com.tormedor.cheftap.adapters;

public interface TagSelectCountListener {

    public void recipeCount(int tagCount, int totalCount);
}
