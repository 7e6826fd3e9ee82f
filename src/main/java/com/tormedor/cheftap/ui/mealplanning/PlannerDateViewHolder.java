/*
 * Holds one planner date row: it inflates the date item layout and keeps its date text and
 * meal-slot button.
 */
package com.tormedor.cheftap.ui.mealplanning;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tormedor.cheftap.beta.R;
import androidx.recyclerview.widget.RecyclerView;

import com.tormedor.cheftap.widgets.ActionStateButton;

class PlannerDateViewHolder extends RecyclerView.ViewHolder
{
    final TextView dateText;
    final ActionStateButton mealSlotButton;

    PlannerDateViewHolder(LayoutInflater inflater, ViewGroup parent)
    {
        super(inflater.inflate(com.tormedor.cheftap.beta.R.layout.fragment_planner_date_item, parent, false));
        dateText = itemView.findViewById(R.id.text);
        mealSlotButton = itemView.findViewById(com.tormedor.cheftap.beta.R.id.meal_slot_button);
        // Set once at creation, so every row built by this holder shows the dropdown decoration
        // without the binding code setting it.
        mealSlotButton.showDecor(ActionStateButton.DECOR_DROPDOWN);
    }
}
