/*
 * Adapts a list of meal slots for a spinner, showing each slot's name beside a round color dot. It
 * adds one extra row after the last slot that reads as the option to add a new meal type. The same
 * layout serves both the closed spinner and its drop-down.
 */
package com.tormedor.cheftap.ui.mealplanning;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.models.MealPlanning.MealSlot;

import java.util.List;

class MealSlotSpinnerAdapter extends ArrayAdapter<MealSlot> {

    private static final String LOG_TAG = "MealSlotSpinnerAdapter";

    MealSlotSpinnerAdapter(Context context, int textViewId, List<MealSlot> mealSlots) {
        super(context, textViewId, mealSlots);
    }

    @Override
    public int getCount() {
        // One more than the list size: with three slots the count is 4, and position 3 is the add
        // row.
        return super.getCount() + 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = ViewGroup.inflate(getContext(), R.layout.meal_slot_spinner_item, null);
        }

        TextView name = convertView.findViewById(R.id.text);
        View colorIndicator = convertView.findViewById(R.id.color_indicator);

        if (position < super.getCount()) {
            MealSlot mealSlot = getItem(position);
            if (mealSlot != null) {
                name.setText((mealSlot.getName()));
                // Dynamically create a circle shape filled with the slot's color.
                GradientDrawable shape = new GradientDrawable();
                shape.setShape(GradientDrawable.OVAL);
                shape.setColor(mealSlot.getColor());
                colorIndicator.setBackground(shape);
                colorIndicator.setVisibility(View.VISIBLE);
            } else {
                notifyDataSetChanged();
            }
        } else {
            name.setText(R.string.add_new_meal_type);
            // INVISIBLE rather than GONE hides the dot on the add row while keeping its space in
            // the layout.
            colorIndicator.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Drop-down rows reuse getView, so they look the same as the closed spinner.
        return getView(position, convertView, parent);
    }
}
