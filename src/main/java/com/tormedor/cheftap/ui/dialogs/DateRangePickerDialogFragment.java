/*
 * Shows a full-height calendar dialog for choosing dates and hands the choice back as DBTime
 * values. The Builder collects the title, instructions, selection mode and the calendar's start
 * and end dates in a Bundle, while the listener is passed directly to the fragment and not through
 * the Bundle. setArguments parses that Bundle into fields right away; onActivityCreated then wires
 * the title bar buttons and initializes the picker over that date span, highlighting the
 * listener's scheduled dates. The fragment decorates each calendar cell itself by asking the
 * listener for indicator dates, and on Done it converts the picker's selected Dates to DBTime
 * before calling onSelectedDates.
 */
package com.tormedor.cheftap.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.utils.DBTime;
import com.tormedor.cheftap.utils.GraphicsUtils;
import com.savvi.rangedatepicker.CalendarCellDecorator;
import com.savvi.rangedatepicker.CalendarCellView;
import com.savvi.rangedatepicker.CalendarPickerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * A dialog fragment that lets the user pick dates on a calendar. The dialog fills the screen
 * height; on screens wider than 500dp its width is limited to 500dp (without a title bar).
 *
 * Create it with {@link DateRangePickerDialogFragment.Builder}; the listener supplies the
 * highlighted and indicator dates and receives the selected dates.
 */

public class DateRangePickerDialogFragment extends DialogFragment implements CalendarCellDecorator {

	// ********************************************************************************************
	// Statics & Constants

	// Logger constants
	private static final String LOG_TAG = "DateRangePickerDialogFragment";

	// ----------------------------------------------------------------
	// Type safe arguments
	private static final String ARG_SELECTION_MODE = "arg_selection_mode";

	private static final String ARG_TITLE = "arg_title";

	private static final String ARG_START_DATE = "arg_start_date";
	private static final String ARG_END_DATE = "arg_end_date";

	private static final String ARG_INSTRUCTIONS = "arg_instructions";


	// ********************************************************************************************
	// Private data

	private CalendarPickerView m_calendarPickerView;

	// ----------------------------------------------------------------
	// Data needed to build the dialog from the builder

	private CalendarPickerView.SelectionMode m_selectionMode = CalendarPickerView.SelectionMode.RANGE;
	/**
	 * Title and instructions default to empty text when the Builder does not set them.
	 */
	private String                           m_title         = "";
	private String                           m_instructions  = "";

	/**
	 * Both calendars start at the moment the fragment is constructed; setArguments overwrites them
	 * from the Bundle when the keys are present.
	 */
	private Calendar m_startDate = Calendar.getInstance();
	private Calendar m_endDate   = Calendar.getInstance();

	/**
	 * Created lazily on the first matching cell and then shared by every indicator, so the oval is
	 * built only once per fragment.
	 */
	private GradientDrawable m_indicatorDrawable = null;


	//*********************************************************************************************
	// Interface

	// To hold the dialog fragment listener.
	DateRangePickerDialogListener m_listener;


	// ********************************************************************************************
	// Types

	public interface DateRangePickerDialogListener {
		/**
		 * Called once in onActivityCreated to supply the highlighted dates.
		 */
		ArrayList<DBTime> getScheduledDates();
		void onSelectedDates( ArrayList<DBTime> selectedDates );
		/**
		 * Called again for each decorated cell, so its list is read once per cell.
		 */
		ArrayList<DBTime> getIndicatorDates();
	}

	/**
	 * DateRangePickerDialogFragment Builder Class
	 */
	public static class Builder {
		private static final String LOG_TAG = DateRangePickerDialogFragment.LOG_TAG+".Builder";

		private Bundle m_args  = null;

		private DateRangePickerDialogListener m_listener = null;

		public Builder() {
			m_args = new Bundle();
		}

		public Builder title( String title ) {
			m_args.putString( ARG_TITLE, title );
			return this;
		}

		public Builder instructions( String instructions ) {
			m_args.putString( ARG_INSTRUCTIONS, instructions );
			return this;
		}


		public Builder selectionMode( CalendarPickerView.SelectionMode selectionMode ) {
			// The mode is stored by its ordinal, and setArguments maps it back with
			// values()[index], so both sides rely on the same enum order.
			m_args.putInt( ARG_SELECTION_MODE, selectionMode.ordinal() );
			return this;
		}

		/**
		 * First date of the calendar range.
		 */
		public Builder startDate( long dateInMillis ) {
			m_args.putLong( ARG_START_DATE, dateInMillis );
			return this;
		}

		/**
		 * Last date of the calendar range.
		 */
		public Builder endDate( long dateInMillis ) {
			m_args.putLong( ARG_END_DATE, dateInMillis );
			return this;
		}

		/**
		 * Required: show throws IllegalStateException when this was never called or was given
		 * null.
		 */
		public Builder listener( DateRangePickerDialogListener listener ) {
			m_listener = listener;

			return this;
		}

		public void show( Fragment fragment ) {
			if ( m_listener == null ) {
				throw new IllegalStateException("The method listener(DateRangePickerDialogListener listener) must be called with a non null argument.");
			}


			// The host fragment's FragmentManager can be null, for example when the fragment is
			// not attached; the dialog is then not shown and only an error is logged.
			FragmentManager fm = fragment.getFragmentManager();

			if ( fm != null ) {

				DateRangePickerDialogFragment dialogFragment = new DateRangePickerDialogFragment();
				dialogFragment.setArguments( m_args );
				// The listener is set on the instance and not put in the Bundle, so it lives only
				// in this object's field.
				dialogFragment.setListener( m_listener );

				dialogFragment.show( fm, DateRangePickerDialogFragment.LOG_TAG );
			}
			else {
				com.tormedor.cheftap.logging.Log.e( LOG_TAG, "Unable to get the FragmentManager" );
			}
		}
	}


	// ********************************************************************************************
	// Lifecycle

	public DateRangePickerDialogFragment() {
	}


	// ********************************************************************************************
	// DialogFragment Life Cycle methods
	@Override
	public void setArguments( Bundle arguments ) {
		// Arguments are applied to the fields as soon as they are set, so the fields are ready
		// before any lifecycle callback runs.
		super.setArguments( arguments );

		if ( arguments != null ) {

			int index;

			if ( arguments.containsKey( ARG_SELECTION_MODE ) ) {
				index = arguments.getInt( ARG_SELECTION_MODE );
				m_selectionMode = CalendarPickerView.SelectionMode.values()[ index ];
			}

			if ( arguments.containsKey( ARG_TITLE ) ) {
				m_title = arguments.getString( ARG_TITLE );
			}

			if ( arguments.containsKey( ARG_INSTRUCTIONS ) ) {
				m_instructions = arguments.getString( ARG_INSTRUCTIONS );
			}

			if ( arguments.containsKey( ARG_START_DATE ) ) {
				m_startDate.setTimeInMillis(arguments.getLong( ARG_START_DATE ) );
			}

			// Without an end date the span ends one year after the fragment's construction time,
			// not one year after the start date: e.g. with a start date two months in the past,
			// the calendar still ends twelve months from now, fourteen months after the start.
			if ( arguments.containsKey( ARG_END_DATE ) ) {
				m_endDate.setTimeInMillis(arguments.getLong( ARG_END_DATE ) );
			}
			else {
				// If no end date, move the end date one year ahead
				m_endDate.add( Calendar.YEAR, 1 );
			}
		}
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
	}

	// A dialog without a title that dismisses on back press.
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Overriding onBackPressed makes the back key dismiss the dialog directly.
		Dialog dialog = new Dialog( Objects.requireNonNull(getActivity())) {
			@Override
			public void onBackPressed() {
				dismiss();
			}
		};

		// The title bar comes from the fragment's own layout, so the window's title is removed.
		dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(
				R.layout.fragment_date_range_picker_dialog, container );

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Setup the view

		if (m_listener == null) {
			// Without a listener neither the highlighted dates nor the Done callback could be
			// served, so the dialog closes before any view setup.
			com.tormedor.cheftap.logging.Log.w(LOG_TAG, "setListener(DateRangePickerDialogListener) must be called before showing the dialog", null);
			dismiss();
			return;
		}

		View titleBar = getDialog().findViewById( R.id.titlebar );

		// Titlebar button
		ImageButton button;

		button = titleBar.findViewById( R.id.done_button );
		button.setOnClickListener( v -> {
				// Each selected Date becomes a DBTime built from its millisecond value; with
				// nothing selected the listener receives an empty list.
				List<Date> dates = m_calendarPickerView.getSelectedDates();
				ArrayList<DBTime> selectedDates = new ArrayList<DBTime>();

				for ( Date d : dates ) {
					selectedDates.add( new DBTime( d.getTime() ) );
				}

				m_listener.onSelectedDates( selectedDates );

				dismiss();
		} );

		button = titleBar.findViewById( R.id.cancel_button );
		button.setOnClickListener( v -> dismiss() );

		// Set the title
		TextView textView;
		textView = titleBar.findViewById( R.id.title );
		textView.setText( m_title );

		// Set the instructions text
		textView = (TextView) Objects.requireNonNull(getView()).findViewById( R.id.instructions );
		textView.setText( m_instructions );

		m_calendarPickerView = (CalendarPickerView) getView().findViewById( R.id.calendar_view );

		ArrayList<CalendarCellDecorator> decorators = new ArrayList<>();
		// The fragment is its own and only decorator, so decorate runs for the calendar's cells.
		decorators.add( this );

		m_calendarPickerView.setDecorators(decorators);

		// The span runs from m_startDate to m_endDate as parsed in setArguments; highlighted dates
		// come from the listener through getScheduledDates.
		m_calendarPickerView
				.init( m_startDate.getTime(), m_endDate.getTime() )
				.inMode( m_selectionMode )
				.withHighlightedDates( getScheduledDates() );
	}

	@Override
	public void onStart() {
		super.onStart();

		// m_calendarPickerView is assigned in onActivityCreated, unless that closed the dialog early.
		if ( m_calendarPickerView != null ) {
			m_calendarPickerView.fixDialogDimens();
		}
	}


	@Override
	public void onResume() {
		super.onResume();

		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics( metrics );
		// Raw pixel size of the default display; only the width is used below.
		int height = metrics.heightPixels;
		int width = metrics.widthPixels;

		// See if the screen width is larger than 500dp
		int width500dp = GraphicsUtils.dp2pixels( getContext(), 500f );

		WindowManager.LayoutParams layoutParams = getDialog().getWindow().getAttributes();

		// Don't allow this dialog fragment to grow wider than 500dp;
		// on narrower screens fill the screen width
		if ( width > width500dp ) {
			// E.g. if 500dp converts to 1000 px, a 1200 px wide screen gets a 1000 px window,
			// while a 720 px screen falls to the else branch and matches the parent width.
			layoutParams.width = width500dp;
		}
		else {
			layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		}
		// Height always fills the screen, whatever the width branch chose.
		layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;

		// Applied in onResume, after the dialog window exists, and again on every resume.
		getDialog().getWindow().setAttributes( layoutParams );
	}

	// ********************************************************************************************
	// Accesors & Mutators

	public void setListener( DateRangePickerDialogListener listener ) {
		m_listener = listener;
	}

	private ArrayList<Date> getScheduledDates() {
		// Converts the listener's DBTime values to Date objects through their millisecond value,
		// keeping their order.
		ArrayList<Date> dates = new ArrayList<>();

		for ( DBTime t : m_listener.getScheduledDates() ) {
			dates.add( new Date( t.getMillis() ) );
		}

		return dates;
	}

	// ********************************************************************************************
	// CalendarCellDecorator methods

	/**
	 * Shows the indicator on cells whose date is one of the listener's indicator dates
	 * and hides it on all others.
	 */
	@Override
	public void decorate( CalendarCellView cellView, Date date ) {
		boolean showIndicator = false;
		DBTime d = new DBTime( date );


		// See if this date is in the indicator list.
		for ( DBTime t : m_listener.getIndicatorDates() ) {
			// The first indicator date that isSameDate matches ends the search; later duplicates
			// make no difference.
			if ( t.isSameDate( d ) ) {
				showIndicator = true;
				if ( m_indicatorDrawable == null ) {
					m_indicatorDrawable = new GradientDrawable();

					m_indicatorDrawable.setShape( GradientDrawable.OVAL );
					m_indicatorDrawable.setColor( getResources().getColor( R.color.blue_selected ) );
				}

				cellView.getIndicator().setVisibility( View.VISIBLE );
				cellView.getIndicator().setBackground( m_indicatorDrawable );

				break;
			}
		}

		if ( !showIndicator ) {
			cellView.getIndicator().setVisibility( View.GONE );
		}
	}


}
