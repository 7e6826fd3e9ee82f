/*
 * Inflates one list row holding an ActionStateButton and passes text and click listeners through
 * to it; the shorter constructor only inflates and finds the button, while the longer one also
 * sets both right away.
 */
package com.tormedor.cheftap.widgets;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.tormedor.cheftap.beta.R;

public class ListItemActionButtonViewHolder extends RecyclerView.ViewHolder
{
	public final ActionStateButton actionStateButton;

	public ListItemActionButtonViewHolder( LayoutInflater inflater, ViewGroup parent )
	{
		// Inflating with attachToRoot false leaves adding the row to the RecyclerView itself.
		super( inflater.inflate( R.layout.list_item_action_button, parent, false ) );
		actionStateButton = itemView.findViewById(R.id.action_button );
	}

	public ListItemActionButtonViewHolder( LayoutInflater inflater, ViewGroup parent, String text, View.OnClickListener listener )
	{
		this( inflater, parent );
		actionStateButton.setText( text );
		actionStateButton.setOnClickListener( listener );
	}

	public void setText( String text )
	{
		actionStateButton.setText( text );
	}

	public void setOnClickListener( View.OnClickListener listener )
	{
		actionStateButton.setOnClickListener( listener );
	}
}
