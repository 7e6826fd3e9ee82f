/*
 * Lets the user name a product in a dialog, with a suggestion list that narrows as they type.
 * Tapping a suggestion selects that Product, and saving then hands it straight to the host
 * activity's listener. Saving free text instead starts a GroceryListRecipeParser, and the dialog
 * waits for "com.tormedor.cheftap.shopProgress" broadcasts, which it receives only while resumed,
 * to update a spinner. On the finished broadcast it takes the product of the first item in the
 * parser's staging list (or generates one), passes it to the listener, empties the staging list
 * and closes. m_groceryListParser being non-null marks a parse in progress for both the receiver
 * and the save path.
 */
package com.tormedor.cheftap.ui.grocerylist;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.tormedor.cheftap.adapters.ShoppingListSearchSuggestionAdapter;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.ingredientparser.GroceryListRecipeParser;
import com.tormedor.cheftap.models.grocery.GroceryList;
import com.tormedor.cheftap.models.grocery.GroceryListItem;
import com.tormedor.cheftap.models.grocery.Product;

public class AddNewProductDialogFragment extends DialogFragment {

    /**
     * Implemented by the host activity; called once with the chosen or parsed product on a
     * successful save.
     */
    public interface AddNewProductDialogFragmentListener {
        void onAddNewProduct( Product product );
    }

    private static final String ARG_SAVED_ITEM_TYPE = "saved_item_type";

    /**
     * Inserted into the dialog title's format string.
     */
    private String m_savedItemType;
    private AddNewProductDialogFragmentListener m_listener;
    private EditText m_editText;
    private ListView m_suggestionList;
    private boolean m_suggestionTapped = false;
    /**
     * When non-null, saving hands this product over directly instead of parsing the typed text.
     */
    private Product m_selectedProduct = null;
    private ProgressDialog m_shopProgress = null;
    /**
     * Non-null from startParseItem until the finished broadcast; it marks a parse in progress and
     * blocks a second start.
     */
    private GroceryListRecipeParser m_groceryListParser = null;

    public AddNewProductDialogFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @return A new instance of fragment AddNewProductDialogFragment.
     */
    public static AddNewProductDialogFragment newInstance(String param1) {
        // param1 is the saved item type shown in the title; keeping it in the arguments lets
        // onCreate read it again when the fragment is re-created.
        AddNewProductDialogFragment fragment = new AddNewProductDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SAVED_ITEM_TYPE, param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            m_savedItemType = getArguments().getString(ARG_SAVED_ITEM_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_add_new_product_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set the title of the dialog
        String dialogTitle = String.format(getString(R.string.add_new_product_dialog_title), m_savedItemType);
        getDialog().setTitle(dialogTitle);

        // Set up a suggestion option to a list. Reset the selected suggestion when they edit the search text.
        m_editText = view.findViewById(R.id.add_new_product_edit);
        m_editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                ((ShoppingListSearchSuggestionAdapter) m_suggestionList.getAdapter()).setSearchText(s.toString());
                // Clears the selection once the text no longer matches the chosen product, so
                // saving after an edit parses the typed text. The setText in the click listener
                // also triggers this, but the text then equals the product's string, so the
                // selection stays.
                if (m_selectedProduct != null && !s.toString().trim().equals(m_selectedProduct.toString().trim())) {
                    m_selectedProduct = null;
                    m_suggestionTapped = false;
                }
            }
        });
        m_suggestionList = getView().findViewById(R.id.add_new_product_suggestions);
        // Starts with empty search text; afterTextChanged updates it on each edit.
        ShoppingListSearchSuggestionAdapter adapter = new ShoppingListSearchSuggestionAdapter(getActivity(), "");
        m_suggestionList.setAdapter(adapter);
        m_suggestionList.setOnItemClickListener((parent, suggestionView, position, id) -> {
            Product recipe = (Product) m_suggestionList.getAdapter().getItem(position);
            if (recipe != null) {
                m_selectedProduct = recipe;
                m_suggestionTapped = true;
                m_editText.setText(recipe.toString());
                // Puts the cursor after the inserted product name.
                m_editText.setSelection(m_editText.getText().length());
            }
        });

        // Set up the save button.
        ImageButton saveButton = getView().findViewById(R.id.add_new_product_button_save);
        saveButton.setOnClickListener(view1 -> {
            hideKeyboard();
            addProduct(m_editText.getText().toString());
        });
    }

    private void addProduct(String productName) {
        // A tapped suggestion needs no parsing, so the dialog closes at once.
        if (m_selectedProduct != null) {
            if (m_listener != null) {
                m_listener.onAddNewProduct(m_selectedProduct);
            }
            dismiss();
        } else {
            // Empty text does nothing and leaves the dialog open; otherwise the dialog stays open
            // until the parser's finished broadcast.
            if (!TextUtils.isEmpty(productName)) {
                startParseItem(productName, null, null);
            }
        }
    }

    private void hideKeyboard() {
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        m_editText.clearFocus();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement the listener; otherwise attaching fails with a
            // ClassCastException.
            m_listener = (AddNewProductDialogFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement ShoppingListProductsListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Later callbacks skip the listener through their null checks.
        m_listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The receiver is registered only while resumed, so progress broadcasts sent while paused
        // do not reach it. The progress dialog is hidden but its reference is kept so onResume can
        // show it again.
        getActivity().unregisterReceiver( m_shopProgressReceiver );
        if( m_shopProgress != null )
            m_shopProgress.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().registerReceiver( m_shopProgressReceiver, new IntentFilter( "com.tormedor.cheftap.shopProgress" ));
        // Shows it again only if a parse is still running.
        if( m_shopProgress != null && m_groceryListParser != null )
            m_shopProgress.show();
    }

    final BroadcastReceiver m_shopProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            // Broadcasts with no parse started from this dialog are ignored.
            if( m_groceryListParser == null )
                return;
            String shoppingText;
            // A current-line extra gives a progress message; without it, the loading flag may set
            // a general loading message instead.
            String messageOnly = intent.getStringExtra( "com.cheftap.shop_progress_current_line" );

            // Set up the progress bar if necessary.
            if( m_shopProgress == null )
            {
                // Creates a progress dialog only when none exists yet during a parse started
                // here.
                m_shopProgress = new ProgressDialog( getActivity() );
                m_shopProgress.setProgressStyle( ProgressDialog.STYLE_SPINNER );
                m_shopProgress.setTitle( R.string.add_new_product_progress_title );
                m_shopProgress.setCancelable( false );
                m_shopProgress.show();
            }

            // Update the message of the progress bar
            if( messageOnly != null )
            {
                shoppingText = String.format( getActivity().getString( R.string.shop_recipe_progress_message ), messageOnly );
                m_shopProgress.setMessage( shoppingText );
            }
            else {
                boolean shopLoading = intent.getBooleanExtra("com.cheftap.shop_progress_loading", false);
                if (shopLoading) {
                    if (m_shopProgress != null) {
                        m_shopProgress.setMessage(context.getString(R.string.shop_recipe_progress_loading));
                    }
                }
            }

            // Check to see if we're finished.
            boolean shopFinished = intent.getBooleanExtra( "com.cheftap.shop_progress_finished", false );
            if( shopFinished) {
                // Assumes the staging list holds at least one item once parsing finishes; only the
                // first item is used.
                GroceryList stagingList = m_groceryListParser.getStagingList();
                GroceryListItem groceryListItem = stagingList.getList().get( 0 );
                Product product = groceryListItem.getProduct();
                // When the parser matched no product, one is generated from the item's text with
                // no note or brand.
                if( product == null ) {
                    String note = null;
                    String brand = null;
                    product = Product.generate( getContext(), groceryListItem.toString(), note, brand );
                }

                if( m_listener != null )
                    m_listener.onAddNewProduct( product  );

                if( m_shopProgress != null )
                    m_shopProgress.dismiss();

                // Cleared so that any later broadcasts are ignored by the check at the top of
                // onReceive.
                m_groceryListParser = null;

                // The staging list is emptied in the database only after its product has been
                // handed over.
                ChefTapDBAdapter.getInstance( getActivity() ).emptyGroceryList( stagingList );
                dismiss();
            }
        }
    };

    /**
     * Shows the progress dialog and starts parsing the item.
     */
    private void startParseItem(String itemName, String note, String brand) {
        // A parse already running is not started again, for example on a second tap of save.
        if( m_groceryListParser != null ) {
            return;
        }
        m_shopProgress = new ProgressDialog( getActivity() );
        m_shopProgress.setProgressStyle( ProgressDialog.STYLE_SPINNER );
        m_shopProgress.setTitle( R.string.add_new_product_progress_title );
        m_shopProgress.setCancelable( false );
        m_shopProgress.show();

        // The result is not returned here; the receiver reads this parser's staging list when the
        // finished broadcast arrives.
        m_groceryListParser = new GroceryListRecipeParser(getActivity());
        m_groceryListParser.parseIngredient(itemName, note, brand, null);
    }
}
