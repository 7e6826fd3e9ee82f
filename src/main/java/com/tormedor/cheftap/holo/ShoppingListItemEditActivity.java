/*
 * Shows the shopping-list-item edit layout. It only sets the content view and the default state
 * saving, adding no editing behavior of its own.
 */
package com.tormedor.cheftap.holo;

import android.app.Activity;
import android.os.Bundle;

import com.tormedor.cheftap.beta.R;

/**
 * Activity for displaying and editing a single shopping list item.
 */
public class ShoppingListItemEditActivity extends Activity
{
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shopping_list_item_edit);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) 
    {
        super.onSaveInstanceState(outState);
    }
}
