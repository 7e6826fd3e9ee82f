/*
 * Lets the user choose a recipe scale factor, either by typing a number or by picking one of six
 * presets split across two radio groups, and passes the value to the host activity through
 * onScaleSelected. The starting scale comes from the arguments bundle set by newInstance.
 * onActivityCreated does all the wiring. The OK button and the keyboard's done or enter action
 * both parse the text field and report the result. A checked preset writes its value into the
 * field, and typing re-selects the matching preset or clears both groups. Each group clears the
 * other, so at most one preset is checked across the two.
 */
package com.tormedor.cheftap.holo.dialogs;

import android.app.Activity;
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
import android.widget.TextView;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.logging.Log;

/**
 *
 * This lets the user select a scale for a recipe, either typed in or from preset radio buttons.
 * The parameters passed to newInstance handle the initial state.
 * <p/>
 * Activities that use this must implement the OnFragmentInteractionListener
 * interface to handle interaction events.
 */
public class ScaleRecipeDialogFragment extends ThemedDialogFragment {

    private static final String LOG_TAG = "ScaleRecipeDialogFragment";
    private static final String ARG_CUR_SCALE = "curScale";
    /**
     * Defaults to 1 when no arguments are set; it is used to pre-fill the text field and to
     * pre-check a preset.
     */
    private float m_curScale = 1;
    private AutoCompleteTextView m_textView = null;
    private RadioGroup m_radioGroup1 = null;
    private RadioGroup m_radioGroup2 = null;

    /**
     * Returns a new instance of this fragment using the provided parameters.
     *
     * @param curScale Current scale of the currently viewed recipe.
     * @return A new instance of this fragment.
     */
    public static ScaleRecipeDialogFragment newInstance(float curScale) {
        ScaleRecipeDialogFragment fragment = new ScaleRecipeDialogFragment();
        Bundle args = new Bundle();
        args.putFloat(ARG_CUR_SCALE, curScale);
        fragment.setArguments(args);
        return fragment;
    }

    public ScaleRecipeDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            m_curScale = getArguments().getFloat(ARG_CUR_SCALE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_scale_recipe_dialog, container, false);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the parsed scale; input that cannot be parsed arrives as 1.
         */
        public void onScaleSelected(float scale);
    }

    private OnFragmentInteractionListener m_listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails at attach time, and the rethrown exception names the activity that
            // lacks the interface.
            m_listener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Button button = (Button) getView().findViewById(R.id.button_scale);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (m_listener != null) {
                    // Any parse failure, such as empty text or "abc", is logged and the default 1f
                    // is reported instead, so the listener always receives a number.
                    float scaleFactor = 1f;
                    try {
                        scaleFactor = Float.parseFloat(m_textView.getText().toString());
                    } catch (Throwable tr) {
                        Log.w(LOG_TAG, tr);
                    }
                    m_listener.onScaleSelected(scaleFactor);
                }
                // The dialog is dismissed whether or not a listener is attached.
                ScaleRecipeDialogFragment.this.dismiss();
            }
        });

        button = (Button) getView().findViewById(R.id.button_cancel);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ScaleRecipeDialogFragment.this.dismiss();
            }
        });

        m_textView = (AutoCompleteTextView) getView().findViewById(R.id.scale_recipe_dialog_amount);
        // Concatenating a float gives text such as "1.0" or "0.25", not "1".
        m_textView.setText("" + m_curScale);
        m_textView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    // Forces the soft keyboard open whenever the field gains focus; the
                    // requestFocus call below triggers this as the dialog appears.
                    getDialog().getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        m_textView.requestFocus();

        // Listen for the done/enter keys
        m_textView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView exampleView, int actionId,
                                          KeyEvent event) {
                boolean handled = false;
                // The key code is only checked when an event is present, since event can be null
                // for IME actions. Either a hardware enter or the done action counts.
                if (event != null) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        handled = true;
                    }
                }
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    handled = true;
                }
                if (handled) {
                    // Simulate clicking the OK button.
                    if (m_listener != null) {
                        // These are the same parse-and-report steps as the OK button, so both
                        // paths produce the same result.
                        float scaleFactor = 1f;
                        try {
                            scaleFactor = Float.parseFloat(m_textView.getText().toString());
                        } catch (Throwable tr) {
                            Log.w(LOG_TAG, tr);
                        }
                        m_listener.onScaleSelected(scaleFactor);
                    }
                    ScaleRecipeDialogFragment.this.dismiss();
                }
                // Returning true consumes the action; any other action falls through to default
                // handling.
                return handled;
            }
        });

        // If the user hits backspace, that negates the radio button
        m_textView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                try {
                    // Runs on every key event, including backspace, and re-reads the whole text.
                    // The exact float comparisons work because 0.25, 0.5 and the whole numbers are
                    // exactly representable, so typing "0.50" checks the half preset. Any other
                    // value, or text that fails to parse, clears both groups.
                    float scale = Float.parseFloat(m_textView.getText().toString());
                    if (scale == 0.25f) {
                        ((RadioButton) getView().findViewById(R.id.scale_recipe_quarter)).setChecked(true);
                    } else if (scale == 0.5f) {
                        ((RadioButton) getView().findViewById(R.id.scale_recipe_half)).setChecked(true);
                    } else if (scale == 1f) {
                        ((RadioButton) getView().findViewById(R.id.scale_recipe_one_x)).setChecked(true);
                    } else if (scale == 2f) {
                        ((RadioButton) getView().findViewById(R.id.scale_recipe_two_x)).setChecked(true);
                    } else if (scale == 3f) {
                        ((RadioButton) getView().findViewById(R.id.scale_recipe_three_x)).setChecked(true);
                    } else if (scale == 4f) {
                        ((RadioButton) getView().findViewById(R.id.scale_recipe_four_x)).setChecked(true);
                    } else {
                        m_radioGroup1.clearCheck();
                        m_radioGroup2.clearCheck();
                    }
                } catch (Throwable e) {
                    m_radioGroup1.clearCheck();
                    m_radioGroup2.clearCheck();
                }

                // Returning false lets the key still reach the text field, so the edit itself
                // happens as usual.
                return false;
            }
        });

        getDialog().setTitle(R.string.scale_recipe_dialog_title);
        // A preset is checked here before the group listeners are attached below, so those
        // listeners do not fire and the text keeps the value written above. A scale matching no
        // preset leaves every button unchecked.
        if (m_curScale == 0.25f) {
            ((RadioButton) getView().findViewById(R.id.scale_recipe_quarter)).setChecked(true);
        } else if (m_curScale == 0.5f) {
            ((RadioButton) getView().findViewById(R.id.scale_recipe_half)).setChecked(true);
        } else if (m_curScale == 1f) {
            ((RadioButton) getView().findViewById(R.id.scale_recipe_one_x)).setChecked(true);
        } else if (m_curScale == 2f) {
            ((RadioButton) getView().findViewById(R.id.scale_recipe_two_x)).setChecked(true);
        } else if (m_curScale == 3f) {
            ((RadioButton) getView().findViewById(R.id.scale_recipe_three_x)).setChecked(true);
        } else if (m_curScale == 4f) {
            ((RadioButton) getView().findViewById(R.id.scale_recipe_four_x)).setChecked(true);
        }

        // Keep only one radio button group selected at a time
        m_radioGroup1 = (RadioGroup) getView().findViewById(R.id.scale_recipe_dialog_radio_group1);
        m_radioGroup1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int viewId) {
                // -1 is what a group reports when it is cleared, as happens when the other group
                // calls clearCheck. Returning here means clearing one group does not in turn clear
                // the other.
                if (viewId == -1)
                    return;

                RadioButton radioButton = (RadioButton) getView().findViewById(viewId);
                // Only a button that is now checked should change the text.
                if (!radioButton.isChecked())
                    return;

                // Clearing the other group keeps a single preset selected across both groups.
                m_radioGroup2.clearCheck();

                switch(viewId){
                    case R.id.scale_recipe_quarter:
                        m_textView.setText(".25");
                        // Moves the cursor to the end of the new text so further typing appends to
                        // it.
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
                    default:
                        break;
                }
            }
        });
        m_radioGroup2 = (RadioGroup) getView().findViewById(R.id.scale_recipe_dialog_radio_group2);
        m_radioGroup2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int viewId) {
                if (viewId == -1)
                    return;

                RadioButton radioButton = (RadioButton) getView().findViewById(viewId);
                if (!radioButton.isChecked())
                    return;

                // Does the same as the first group's handler for the 2x, 3x and 4x presets.
                m_radioGroup1.clearCheck();
                switch(viewId){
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
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener makes the OK and enter paths skip the callback once the activity
        // is detached.
        m_listener = null;
    }

}
