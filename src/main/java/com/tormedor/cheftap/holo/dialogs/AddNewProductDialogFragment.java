package com.tormedor.cheftap.holo.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.view.ContextThemeWrapper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.tormedor.cheftap.adapters.ShoppingListSearchSuggestionAdapter;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.ingredientparser.GroceryListRecipeParser;
import com.tormedor.cheftap.models.grocery.GroceryList;
import com.tormedor.cheftap.models.grocery.GroceryListItem;
import com.tormedor.cheftap.models.grocery.Product;

/**
 * Lets the user type an item or pick a suggested product. A typed item is parsed
 * and the resulting product is reported to the listener.
 */
public class AddNewProductDialogFragment extends ThemedDialogFragment {
    // The fragment initialization parameters
    private static final String ARG_SAVED_ITEM_TYPE = "saved_item_type";

    private OnFragmentInteractionListener m_listener;
    private ListView m_suggestionList;
    private EditText m_editText;
    private boolean m_suggestionTapped = false;
    private Product m_selectedProduct = null;
    private String m_savedItemType;
    private ProgressDialog m_shopProgress = null;
    private GroceryListRecipeParser m_groceryListParser = null;

    public AddNewProductDialogFragment() { }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * @param savedItemType Text inserted into the dialog title
     * @return A new instance of fragment AddNewProductDialogFragment.
     */
    public static AddNewProductDialogFragment newInstance(String savedItemType) {
        AddNewProductDialogFragment fragment = new AddNewProductDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SAVED_ITEM_TYPE, savedItemType);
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_add_new_product_dialog, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String partialTitle = getString(R.string.add_new_product_dialog_title);
        String title = String.format(partialTitle, m_savedItemType);
        getDialog().setTitle(title);

        m_editText = (EditText) view.findViewById(R.id.add_new_product_edit);
        m_editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                ShoppingListSearchSuggestionAdapter adapter = (ShoppingListSearchSuggestionAdapter)
                        m_suggestionList.getAdapter();
                adapter.setSearchText(s.toString());

                if(m_selectedProduct != null
                        && !s.toString().trim().equals(m_selectedProduct.toString().trim())) {
                    m_selectedProduct = null;
                    m_suggestionTapped = false;
                }
            }
        });

        // Auto-suggest
        // Suggestion list, starting with an empty search text
        m_suggestionList = (ListView) getView().findViewById(R.id.add_new_product_suggestions);
        ShoppingListSearchSuggestionAdapter adapter =
                new ShoppingListSearchSuggestionAdapter(getActivity(), "");
        m_suggestionList.setAdapter(adapter);

        m_suggestionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicked on a product -- take it as the current item and set cursor to end
                Product productItem = (Product)m_suggestionList.getAdapter().getItem(position);
                if (productItem != null) {
                    m_selectedProduct = productItem;
                    m_suggestionTapped = true;
                    m_editText.setText(m_selectedProduct.toString());
                    m_editText.setSelection(m_editText.getText().length());
                }
            }
        });

        ImageButton button = (ImageButton) getView().findViewById(R.id.add_new_product_button_save);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                addProduct(m_editText.getText().toString());
            }
        });
    }

    private void addProduct(String newItem) {
        // Added from suggestion list
        if(m_selectedProduct != null) {
            if(m_listener != null) {
                m_listener.onAddNewProduct(m_selectedProduct);
            }
            dismiss();
        } else if(!TextUtils.isEmpty(newItem)) {
            // Need to parse new item to get product
            startParseItem(newItem, null, null);
        }
    }

    private void hideKeyboard() {
        // Hide keyboard
        View currentFocus = getActivity().getCurrentFocus();
        if(currentFocus != null) {
            InputMethodManager imm =
                    (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
        m_editText.clearFocus();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            m_listener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        m_listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregister shopping progress broadcast receiver
        getActivity().unregisterReceiver(m_shopProgressReceiver);
        if (m_shopProgress != null)
            m_shopProgress.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Register an intent listener to report progress
        getActivity().registerReceiver(m_shopProgressReceiver,
                new IntentFilter("com.tormedor.cheftap.shopProgress"));
        if (m_shopProgress != null && m_groceryListParser != null)
            m_shopProgress.show();
    }

    /**
     * Starts parsing an item, showing a progress dialog while it runs
     * @param newItem Item name
     * @param recipeItemId Associated recipe
     * @param itemIngredientId Associated ingredient object
     */
    private void startParseItem(String newItem, String recipeItemId, String itemIngredientId) {
        if(m_groceryListParser == null) {
            // Show progress dialog while parsing
            m_shopProgress = new ThemedProgressDialog(new ContextThemeWrapper(getActivity(),
                    R.style.Theme_ChefTap_Dialog));
            m_shopProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            m_shopProgress.setTitle(R.string.add_new_product_progress_title);
            m_shopProgress.setCancelable(false);
            m_shopProgress.show();
            m_groceryListParser = new GroceryListRecipeParser(getActivity());
            m_groceryListParser.parseIngredient(newItem, recipeItemId, itemIngredientId);
        }
    }

    /**
     * Shows parse progress and, once the staging list is finished, reports the parsed product
     */
    BroadcastReceiver m_shopProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String curLine = intent.getStringExtra("com.cheftap.shop_progress_current_line");

            if(m_shopProgress == null) {
                // Show progress dialog
                m_shopProgress = new ThemedProgressDialog(new ContextThemeWrapper(getActivity(),
                        R.style.Theme_ChefTap_Dialog_Alert));

                m_shopProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                m_shopProgress.setTitle(R.string.add_new_product_progress_title);
                m_shopProgress.setCancelable(false);
                m_shopProgress.show();
            }

            if(curLine != null) {
                m_shopProgress.setMessage(
                        String.format(
                                getActivity().getString(R.string.shop_recipe_progress_message),
                                curLine));
            }
            else {
                boolean bLoading = intent.getBooleanExtra("com.cheftap.shop_progress_loading",
                        false);
                if(bLoading && m_shopProgress != null)
                    m_shopProgress.setMessage(
                            context.getString(R.string.shop_recipe_progress_loading)
                    );
            }

            boolean finished = intent.getBooleanExtra("com.cheftap.shop_progress_finished",
                    false);
            if(finished) {
                // Fetch the parsed item (first entry of the staging list)
                GroceryList stagingGroceryList = m_groceryListParser.getStagingList();
                GroceryListItem groceryListItem =
                        stagingGroceryList.getList().get(0);
                Product product = groceryListItem.getProduct();
                // Create new product from groceryListItem if it doesn't exist yet
                if(product == null) {
                    product = Product.generate(getContext(), groceryListItem.toString(), null, null);
                }

                // After adding new product, finish dialog
                if (m_listener != null)
                    m_listener.onAddNewProduct(product);

                if (m_shopProgress != null)
                    m_shopProgress.dismiss();

                // Empty the staging list
                m_groceryListParser = null;
                ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(getActivity());
                db.emptyGroceryList(stagingGroceryList);

                dismiss();
            }
        }
    };

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onAddNewProduct(Product product);
    }

}
