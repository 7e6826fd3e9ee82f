/*
 * Hosts the screen for adding items to a grocery list and turns away anonymous users with
 * anonGuard right after the layout is set. The Done menu action and fuel gauge level changes are
 * passed to the fragment in R.id.fragment when it is an AddToGroceryListActivityFragment.
 */
package com.tormedor.cheftap.ui.grocerylist;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.ui.dialogs.FuelGaugeDialogFragment;
import com.tormedor.cheftap.utils.managers.ProFeatureManager;

import java.util.Objects;

/**
 * An activity for adding items to a grocery list. It hosts an
 * {@link AddToGroceryListActivityFragment}.
 */
public class AddToGroceryListActivity extends AppCompatActivity
        implements FuelGaugeDialogFragment.FuelGaugeDialogFragmentListener
{
    /**
     * Tag handed to anonGuard.
     */
    private final static String LOG_TAG = "AddToGroceryListActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_to_grocery_list);
        // requireNonNull throws if the theme gives no support action bar.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        // ANON USERS: Don't let anon users get past this point.
        ProFeatureManager.anonGuard( ProFeatureManager.Type.SHOP, this, LOG_TAG );
    }

    // BEGIN menu handling
    // =================================================================================================================
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_add_to_grocery_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up navigation just closes the activity.
        if( id == android.R.id.home )
        {
            finish();
        }
        else if( id == R.id.add_to_list_done )
        {
            // Done asks the hosted fragment to add its items; with any other fragment, or none,
            // the activity simply finishes.
            Fragment f = getSupportFragmentManager().findFragmentById( R.id.fragment );
            if( f instanceof AddToGroceryListActivityFragment) {
                AddToGroceryListActivityFragment fragment = (AddToGroceryListActivityFragment) f;
                fragment.addItemsToList( true );
            }
            else {
                finish();
            }
        }

        // Both branches still fall through to super, whose result is returned.
        return super.onOptionsItemSelected(item);
    }
    // =================================================================================================================
    // END menu handling

    // =================================================================================================================
    // BEGIN FuelGaugeDialogFragment.FuelGaugeDialogFragmentListener implementation
    // =================================================================================================================

    @Override
    public void onNewLevel(float newLevel) {
        // A level from the fuel gauge dialog is passed on only when the expected fragment is
        // present; otherwise it is dropped.
        Fragment f = getSupportFragmentManager().findFragmentById( R.id.fragment );
        if( f instanceof AddToGroceryListActivityFragment) {
            AddToGroceryListActivityFragment fragment = (AddToGroceryListActivityFragment) f;
            fragment.onNewLevel( newLevel );
        }
    }

    // =================================================================================================================
    // END FuelGaugeDialogFragment.FuelGaugeDialogFragmentListener implementation
}
