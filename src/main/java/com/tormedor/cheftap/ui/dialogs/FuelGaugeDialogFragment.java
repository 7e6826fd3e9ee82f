/*
 * Hosts a FuelGaugeView in a dialog and reports the level the user leaves it at. The starting
 * level comes from the arguments, or from saved state after recreation; the gauge reports each
 * change back through onNewLevel, which only updates m_level. The value reaches the host activity,
 * which must implement FuelGaugeDialogFragmentListener, when the dialog is dismissed, whether by
 * the OK button or otherwise.
 */
package com.tormedor.cheftap.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.widgets.FuelGaugeView;

/**
 * A dialog that shows the controls for a FuelGaugeView and retrieves a new
 * level.
 *
 */
public class FuelGaugeDialogFragment extends DialogFragment implements FuelGaugeView.FuelGaugeViewListener {


	// *********************************************************************************************
	// Constants and Statics
	private static final String CUR_LEVEL = "CUR_LEVEL";

	private static final String ARG_DIALOG_TITLE = "dialog_title";
	private static final String ARG_DIALOG_LEVEL = "dialog_level";


	// *********************************************************************************************
	// Public types

	public interface FuelGaugeDialogFragmentListener {
		void onNewLevel( float level );
	}


	// *********************************************************************************************
	// Private data

	private String m_title;

	/**
	 * The default of 1.0 is used only when the fragment has no arguments.
	 */
	private float m_level = 1.0f;

	private FuelGaugeDialogFragmentListener m_listener;

	
	// ********************************************************************************************
	// Life cycle
	
	public static FuelGaugeDialogFragment newInstance(String title, float level ) {
		FuelGaugeDialogFragment fragment = new FuelGaugeDialogFragment();
		Bundle args = new Bundle();
		args.putString( ARG_DIALOG_TITLE, title );
		args.putFloat( ARG_DIALOG_LEVEL, level);

		fragment.setArguments( args );
		return fragment;
	}

	public FuelGaugeDialogFragment() {

	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if ( getArguments() != null ) {
			m_title = getArguments().getString( ARG_DIALOG_TITLE );
			// getFloat returns 0 if the level key is missing from the Bundle.
			m_level = getArguments().getFloat( ARG_DIALOG_LEVEL );
		}

		// Saved state wins over the arguments, so a level changed before recreation is kept in
		// place of the initial one.
		if ( savedInstanceState != null ) {
			m_level = savedInstanceState.getFloat( CUR_LEVEL );
		}
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState ) {

		View v = inflater.inflate( R.layout.fragment_fuel_gauge_dialog, container, false );

		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Set the title
		getDialog().setTitle(m_title);

		FuelGaugeView fuelGauge;

		// The gauge starts at m_level and reports changes to this fragment, which keeps m_level
		// current for saving and dismissal.
		fuelGauge = view.findViewById( R.id.fuel_gauge_dialog_gauge );

		// Set the level
		fuelGauge.setFuelLevel( m_level );

		// Set the listener
		fuelGauge.setListener( this );

		// Ok button
		Button btn = view.findViewById( R.id.fuel_gauge_dialog_ok );
		btn.setOnClickListener( (v) -> dismiss() );
	}


	@Override
	public void onAttach( Context activity ) {
		super.onAttach( activity );

		try {
			// Attaching to a host that does not implement FuelGaugeDialogFragmentListener throws
			// ClassCastException, so the dialog cannot be used from such a host.
			m_listener = (FuelGaugeDialogFragmentListener) activity;
		}
		catch ( ClassCastException e ) {
			throw new ClassCastException(activity.toString()
					+ " must implement ShoppingListProductsListener");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Keeps the current level across recreation; onCreate reads it back.
		outState.putFloat( CUR_LEVEL, m_level );
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Every dismissal of the dialog reports the final level; nothing is sent if the fragment
		// was already detached.
		super.onDismiss(dialog);

		// Send the level to the listener
		if ( m_listener != null ) {
			m_listener.onNewLevel( m_level );
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Clearing the listener after detach keeps a later onDismiss from calling into the old
		// activity.
		m_listener = null;
	}


	// *********************************************************************************************
	// FuelGaugeViewListener methods

	@Override
	public void onNewLevel( float level ) {
		m_level = level;
	}

}
