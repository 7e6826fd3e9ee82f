package com.tormedor.cheftap.holo.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.widgets.FuelGaugeView;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link FuelGaugeDialogFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link FuelGaugeDialogFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FuelGaugeDialogFragment extends ThemedDialogFragment implements FuelGaugeView.FuelGaugeViewListener
{
    // the fragment initialization parameters
    private static final String ARG_DIALOG_TITLE = "dialog_title";
    /**
     * Key for the level as the user last set it, kept across recreation.
     */
    private static final String ARG_DIALOG_LEVEL = "dialog_level";
    private static final String CUR_LEVEL = "CUR_LEVEL";

    private String m_title;
    /**
     * Used only when there are no arguments. Arguments without a level key give 0.0f, the Bundle
     * default.
     */
    private float m_level = 1.0f;

    private OnFragmentInteractionListener m_listener;

    public FuelGaugeDialogFragment()
    {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param title A title.
     * @param level an initial fuel level.
     * @return A new instance of fragment FuelGaugeDialogFragment.
     */
    public static FuelGaugeDialogFragment newInstance(String title, float level)
    {
        FuelGaugeDialogFragment fragment = new FuelGaugeDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_DIALOG_TITLE, title);
        args.putFloat(ARG_DIALOG_LEVEL, level);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            m_title = getArguments().getString(ARG_DIALOG_TITLE);
            m_level = getArguments().getFloat(ARG_DIALOG_LEVEL);
        }

        if (savedInstanceState != null)
        {
            // The saved level overrides the argument, so a change the user made survives rotation.
            m_level = savedInstanceState.getFloat(CUR_LEVEL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_fuel_gauge_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        getDialog().setTitle(m_title);
        FuelGaugeView fuelGaugeView = (FuelGaugeView)view.findViewById(R.id.fuel_gauge_dialog_gauge);
        fuelGaugeView.setFuelLevel(m_level);
        // The gauge reports changes back through onNewLevel.
        fuelGaugeView.setListener(this);
        Button ok = (Button) view.findViewById(R.id.fuel_gauge_dialog_ok);
        ok.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            m_listener = (OnFragmentInteractionListener)activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putFloat(CUR_LEVEL, m_level);
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        // The final level is reported on every dismissal, whether by OK, back or outside touch.
        if (m_listener != null)
        {
            m_listener.onNewLevel(m_level);
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Cleared so a dismissal after detach does not call a detached host.
        m_listener = null;
    }

    @Override
    public void onNewLevel(float newLevel)
    {
        // Only recorded here; the host is told on dismiss.
        m_level = newLevel;
    }

    public interface OnFragmentInteractionListener
    {
        void onNewLevel(float newLevel);
    }
}
