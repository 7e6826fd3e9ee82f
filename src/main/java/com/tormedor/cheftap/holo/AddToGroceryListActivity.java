/*
 * Hosts AddToGroceryListActivityFragment and forwards two events to it, found through the
 * R.id.fragment container. The Done menu item and the fuel gauge dialog's new level are passed to
 * the fragment, which holds the list and the product being edited.
 */
package com.tormedor.cheftap.holo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.holo.dialogs.FuelGaugeDialogFragment;

public class AddToGroceryListActivity extends AppCompatActivity implements FuelGaugeDialogFragment.OnFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_to_grocery_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_add_to_grocery_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch ( id ) {
            case android.R.id.home:
                finish();
                break;
            // Done asks the fragment to move the selected items and then close; without that
            // fragment the screen simply closes.
            case R.id.add_to_list_done:
                Fragment frag = getSupportFragmentManager().findFragmentById(R.id.fragment);
                if ( frag!=null && frag instanceof AddToGroceryListActivityFragment ) {
                    ((AddToGroceryListActivityFragment)frag).addItemsToList(true);
                } else {
                    finish();
                }
                break;
        }

        // Handled items still fall through to the superclass result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onNewLevel(float newLevel) {
        // The gauge dialog reports to its activity, so the level is relayed to the fragment that
        // recorded which product was tapped.
        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.fragment);
        if ( frag!=null && frag instanceof AddToGroceryListActivityFragment ) {
            ((AddToGroceryListActivityFragment)frag).onNewLevel(newLevel);
        }
    }
}
