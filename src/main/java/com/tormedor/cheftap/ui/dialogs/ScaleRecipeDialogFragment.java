/*
 * Lets the user pick a recipe scale factor by typing it or by tapping one of six preset radio
 * buttons, and sends the result to the host activity. The preset buttons are split across two
 * radio groups that behave as one set: checking a button in one group clears the other group and
 * writes the matching value into the text field. Typing fires a key listener that checks the
 * preset matching the typed value, or clears both groups. The scale button, Enter, or the IME Done
 * action parses the text, falling back to 1.0, and passes it to `onScaleSelected` before
 * dismissing.
 */
package com.tormedor.cheftap.ui.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.DialogFragment;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.logging.Log;

import java.util.Objects;

/**
 * A simple {@link DialogFragment} subclass.
 * Use the {@link ScaleRecipeDialogFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class ScaleRecipeDialogFragment extends DialogFragment {
    private static final String LOG_TAG = "ScaleRecipeDialogFragment";

    /**
     * Bundle key under which `newInstance` stores the starting scale and `onCreate` reads it.
     */
    private static final String ARG_CUR_SCALE = "curScale";

    /**
     * Stays 1.0 when the fragment has no arguments.
     */
    private float m_curScale = 1.0f;
    private AutoCompleteTextView m_textView = null;
    private RadioGroup m_radioGroup1 = null;
    private RadioGroup m_radioGroup2 = null;

    /**
     * Taken from the host context in `onAttach` and cleared in `onDetach`; the submit paths check
     * it for null and still dismiss without a result.
     */
    private OnFragmentInteractionListener m_listener;

    public ScaleRecipeDialogFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 The current scale.
     * @return A new instance of fragment ScaleRecipeDialogFragment.
     */
    public static ScaleRecipeDialogFragment newInstance(float param1) {
        ScaleRecipeDialogFragment fragment = new ScaleRecipeDialogFragment();
        Bundle args = new Bundle();
        args.putFloat(ARG_CUR_SCALE, param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // `Bundle.getFloat` returns 0 when the key is absent, so arguments without this key
            // give a starting scale of 0, not 1.0.
            m_curScale = getArguments().getFloat(ARG_CUR_SCALE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_scale_recipe_dialog, container, false);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host context must implement the listener interface; otherwise attaching throws a
            // ClassCastException that names the context.
            m_listener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() +
                    " must implement ShoppingListProductsListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Button b = getView().findViewById(R.id.button_scale);
        b.setOnClickListener(v -> {
            if (m_listener != null) {
                // Return the value and dismiss the dialog.
                float scale = 1.0f;
                try {
                    // Empty or non-numeric text such as "abc" throws NumberFormatException, which
                    // is logged, and the listener still receives 1.0.
                    scale = Float.parseFloat(m_textView.getText().toString());
                } catch (Throwable t) {
                    Log.w(LOG_TAG, t);
                }

                // The result is delivered before `dismiss`, so the listener sees it while the
                // dialog is still attached.
                m_listener.onScaleSelected(scale);
            }
            dismiss();
        });

        b = getView().findViewById(R.id.button_cancel);
        b.setOnClickListener(v -> {
            // Dismiss dialog without returning a value.
            dismiss();
        });

        // Set current scale.
        m_textView = getView().findViewById(R.id.scale_recipe_dialog_amount);
        // Float concatenation shows values like "1.0" or "0.25", never "1".
        m_textView.setText(m_curScale + "");

        // Set input mode to stateVisible so that the keyboard always displays.
        m_textView.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                // Forces the soft keyboard to show whenever the field gains focus.
                Objects.requireNonNull(getDialog().getWindow())
                        .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
        });

        // Set input for the Enter key.
        m_textView.setOnEditorActionListener((v, actionId, event) -> {
            // A hardware Enter key event or the IME Done action submits, using the same
            // parse-and-fallback rule as the scale button.
            if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                    || actionId == EditorInfo.IME_ACTION_DONE) {

                if (m_listener != null) {
                    // Return the value and dismiss the dialog.
                    float scale = 1.0f;
                    try {
                        scale = Float.parseFloat(m_textView.getText().toString());
                    } catch (Throwable t) {
                        Log.w(LOG_TAG, t);
                    }

                    m_listener.onScaleSelected(scale);
                }

                dismiss();
                return true;
            }

            // Other editor actions are left to the default handling.
            return false;
        });

        // Keeps the radio buttons in step with the typed text: "2" checks the two-times button,
        // "1.5" or unparseable text clears both groups. The exact float comparisons hold because
        // 0.25, 0.5 and the whole numbers are exactly representable.
        m_textView.setOnKeyListener((v, keyCode, event) -> {
            float scale = 1.0f;
            try {
                scale = Float.parseFloat(m_textView.getText().toString());
                if (scale == 0.25) {
                    ((RadioButton)getView().findViewById(R.id.scale_recipe_quarter))
                            .setChecked(true);
                } else if (scale == 0.5) {
                    ((RadioButton)getView().findViewById(R.id.scale_recipe_half)).setChecked(true);
                } else if (scale == 1.0) {
                    ((RadioButton)getView().findViewById(R.id.scale_recipe_one_x))
                            .setChecked(true);
                } else if (scale == 2.0) {
                    ((RadioButton)getView().findViewById(R.id.scale_recipe_two_x))
                            .setChecked(true);
                } else if (scale == 3.0) {
                    ((RadioButton)getView().findViewById(R.id.scale_recipe_three_x))
                            .setChecked(true);
                } else if (scale == 4.0) {
                    ((RadioButton)getView().findViewById(R.id.scale_recipe_four_x))
                            .setChecked(true);
                } else {
                    // Both groups are assigned later in `onActivityCreated`, before any key event
                    // can arrive, so these references are set by the time this runs.
                    m_radioGroup1.clearCheck();
                    m_radioGroup2.clearCheck();
                }
            } catch (Throwable t) {
                m_radioGroup1.clearCheck();
                m_radioGroup2.clearCheck();
            }

            // Returning false lets the field still handle the key, so the typed character is not
            // swallowed.
            return false;
        });

        getDialog().setTitle(R.string.scale_recipe_dialog_title);

        // Set checked items. We don't actually have to keep track of the scale, just make sure
        // the defaults are checked.
        float scale = m_curScale;
        // Pre-checks the preset matching the starting scale, e.g. 0.5 checks the half button,
        // while 1.5 checks nothing. The group listeners are not attached yet, so this does not
        // rewrite the text field.
        if (scale == 0.25) {
            ((RadioButton)getView().findViewById(R.id.scale_recipe_quarter)).setChecked(true);
        } else if (scale == 0.5) {
            ((RadioButton)getView().findViewById(R.id.scale_recipe_half)).setChecked(true);
        } else if (scale == 1.0) {
            ((RadioButton)getView().findViewById(R.id.scale_recipe_one_x)).setChecked(true);
        } else if (scale == 2.0) {
            ((RadioButton)getView().findViewById(R.id.scale_recipe_two_x)).setChecked(true);
        } else if (scale == 3.0) {
            ((RadioButton)getView().findViewById(R.id.scale_recipe_three_x)).setChecked(true);
        } else if (scale == 4.0) {
            ((RadioButton)getView().findViewById(R.id.scale_recipe_four_x)).setChecked(true);
        }

        // Set clear radio button listeners.
        m_radioGroup1 =  getView().findViewById(R.id.scale_recipe_dialog_radio_group1);
        // Holds the quarter, half and one-times presets; checking one of them clears the second
        // group and writes its value into the text field.
        m_radioGroup1.setOnCheckedChangeListener((group, checkedId) -> {
            // Ignore cleared selections.
            if (checkedId == -1) {
                // `clearCheck` on this group, called from the other group's listener, arrives here
                // as -1; returning early stops the two listeners from clearing each other in a
                // loop.
                return;
            }

            if (((RadioButton) getView().findViewById(checkedId)).isChecked()) {
                m_radioGroup2.clearCheck();

                // Set the textview.
                switch (checkedId) {
                    case R.id.scale_recipe_quarter:
                        // Places the cursor at the end so further typing appends to the value.
                        m_textView.setText(".25");
                        m_textView.setSelection(m_textView.getText().length());
                        break;
                    case R.id.scale_recipe_half:
                        m_textView.setText(".5");
                        m_textView.setSelection(m_textView.getText().length());
                        break;
                    case R.id.scale_recipe_one_x:
                        m_textView.setText("1");
                        m_textView.setSelection(m_textView.getText().length());
                        break;
                }
            }
        });

        // Set clear radio button listeners.
        m_radioGroup2 =  getView().findViewById(R.id.scale_recipe_dialog_radio_group2);
        // Mirror of the first group for the two-, three- and four-times presets; checking one
        // clears the first group.
        m_radioGroup2.setOnCheckedChangeListener((group, checkedId) -> {
            // Ignore cleared selections.
            if (checkedId == -1) {
                return;
            }

            if (((RadioButton) getView().findViewById(checkedId)).isChecked()) {
                m_radioGroup1.clearCheck();

                // Set the textview.
                switch (checkedId) {
                    case R.id.scale_recipe_two_x:
                        m_textView.setText("2");
                        m_textView.setSelection(m_textView.getText().length());
                        break;
                    case R.id.scale_recipe_three_x:
                        m_textView.setText("3");
                        m_textView.setSelection(m_textView.getText().length());
                        break;
                    case R.id.scale_recipe_four_x:
                        m_textView.setText("4");
                        m_textView.setSelection(m_textView.getText().length());
                        break;
                }
            }
        });

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference means a later button press dismisses without calling back into a
        // detached activity.
        m_listener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to receive the selected scale.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the parsed scale, or 1.0 when the text could not be parsed.
         */
        void onScaleSelected(float scale);
    }
}
