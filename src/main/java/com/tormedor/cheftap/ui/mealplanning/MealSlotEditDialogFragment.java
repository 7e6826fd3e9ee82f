/*
 * Lets the user create or edit one meal slot in a bottom sheet, with a title field, a four-column
 * grid of color swatches, and a toolbar with save and delete actions. The slot is loaded from
 * ChefTapDBAdapter by the id in the fragment arguments, or built fresh when no id was passed. The
 * fragment and the color adapter share the same MealSlot object, so a swatch tap changes it
 * directly. Names are checked case-insensitively against the stored slots both while typing and on
 * save. Results reach the caller through the Listener, which is set directly on the instance
 * rather than kept in the arguments.
 */
package com.tormedor.cheftap.ui.mealplanning;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.textfield.TextInputEditText;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.models.MealPlanning.MealSlot;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Features:
 * - add or edit a meal slot
 * - menu item to delete it
 * - select the color
 * - check and alert if duplicate title
 */
public class MealSlotEditDialogFragment extends BottomSheetDialogFragment {

    private static final String LOG_TAG = "MealSlotEditDialogFragment";

    /**
     * Argument key for the slot id; when it is absent, onViewCreated creates a new slot instead of
     * loading one.
     */
    private static final String ARG_MEALSLOT_ID = "mealslot_id";

    /**
     * The slot being edited. The color adapter holds the same instance, so color picks and the
     * typed name both end up in this object before it is saved.
     */
    MealSlot m_mealSlot;

    private Listener m_listener;

    private TextInputEditText m_title;
    /**
     * Stored slots used for the duplicate check. They are loaded on the first isDuplicate call and
     * reused afterwards, so later database changes are not seen while the sheet is open.
     */
    private ArrayList<MealSlot> m_mealSlots;


    public static void showMealSlotEditDialog(FragmentManager fm, Listener listener, MealSlot mealSlot) {
        newInstance(listener, mealSlot).show(fm, "mealsloteditor");
    }

    public static MealSlotEditDialogFragment newInstance(Listener listener, MealSlot mealSlot) {
        MealSlotEditDialogFragment fragment = new MealSlotEditDialogFragment();

        Bundle args = new Bundle();
        // A null slot leaves the arguments empty, which is how onViewCreated tells a new slot from
        // an existing one.
        if (mealSlot != null) {
            args.putString(ARG_MEALSLOT_ID, mealSlot.getId());
        }
        fragment.setArguments(args);
        fragment.setListener(listener);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_mealslot_edit_dialog, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle bundle) {
        // With cancel disabled, back presses and outside taps do not close the sheet; only the
        // navigation button, save and delete call dismiss.
        this.setCancelable(false);

        RecyclerView colorFlexBox = view.findViewById(R.id.list);

        // Four columns, so the twelve swatches reported by getItemCount fill three rows.
        colorFlexBox.setLayoutManager(new GridLayoutManager(getContext(), 4));

        String mealSlotId = null;
        if (getArguments() != null) {
            mealSlotId = getArguments().getString(ARG_MEALSLOT_ID);
        }
        if (mealSlotId != null) {
            ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(Objects.requireNonNull(getContext()));
            m_mealSlot = db.getMealSlot(mealSlotId);
        } else {
            ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(Objects.requireNonNull(getContext()));
            // New slots get the current number of meal slots as their priority
            int defaultPriority = db.getMealSlots(false).size();
            // Example: with three stored slots, the new one gets priority 3.
            m_mealSlot = new MealSlot(defaultPriority);
        }
        colorFlexBox.setAdapter(new MealSlotAdapter(m_mealSlot));

        m_title = view.findViewById(R.id.title_edit);

        m_title.setText(m_mealSlot.getName());

        m_title.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Turns the text red as soon as it matches another slot's name; saveMealSlot
                // repeats the check and refuses to save.
                if (isDuplicate(s.toString())) {
                    m_title.setTextColor(Color.RED);
                } else {
                    m_title.setTextColor(Color.BLACK);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.meal_slot_edit);
        // Returning true marks save and delete as handled; any other item id falls through and
        // returns false.
        toolbar.setOnMenuItemClickListener(item -> {
            boolean retVal = true;
            switch (item.getItemId()) {
                case R.id.save:
                    saveMealSlot();
                    break;

                case R.id.delete:
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.delete_meal_slot_dialog_title);
                    builder.setMessage(getContext().getString(R.string.delete_meal_slot_dialog_body, m_mealSlot.getName()));
                    builder.setPositiveButton(R.string.button_text_delete, (dialog, i) -> {
                        // Mark the meal slot as deleted, save it, then inform the listener
                        // so it can drop it from the displayed list of meal slots.
                        m_mealSlot.setDeleted();
                        // As on save, a sheet recreated without a listener still saves and closes.
                        ChefTapDBAdapter.getInstance(getContext()).saveMealSlot(m_mealSlot);
                        if (m_listener != null) {
                            m_listener.onMealSlotSaved(m_mealSlot);
                        }
                        dismiss();
                    });
                    builder.setNegativeButton(R.string.button_text_cancel, null);
                    builder.create().show();
                    break;

                default:
                    retVal = false;
            }
            return retVal;
        });
        // The navigation icon is the only cancel path, since the sheet itself is not cancelable;
        // nothing is written to the database here.
        toolbar.setNavigationOnClickListener(v -> {
            if (m_listener != null) {
                m_listener.onCancelMealSlotEdit();
            }
            dismiss();
        });
    }

    private void saveMealSlot() {
        // The name is trimmed before both the empty check and the duplicate check, so "  Lunch "
        // is compared and saved as "Lunch".
        String mealName = Objects.requireNonNull(m_title.getText()).toString().trim();
        if (TextUtils.isEmpty(mealName)) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
            alert.setTitle(R.string.enter_meal_name_title);
            alert.setMessage(R.string.enter_meal_name_body);
            alert.setPositiveButton(R.string.button_text_ok, null);
            alert.create().show();
        } else {
            ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(Objects.requireNonNull(getContext()));
            // Only a non-empty, non-duplicate name is written. On either failure an alert is shown
            // and the sheet stays open with its edits.
            if (!isDuplicate(mealName)) {
                m_mealSlot.setName(mealName);
                db.saveMealSlot(m_mealSlot);
                if (m_listener != null) {
                    m_listener.onMealSlotSaved(m_mealSlot);
                }
                dismiss();
            } else {
                AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                alert.setTitle(R.string.duplicate_name_dialog_title);
                alert.setMessage(R.string.duplicate_name_dialog_body);
                alert.setPositiveButton(R.string.button_text_ok, null);
                alert.create().show();
            }
        }
    }

    /**
     * Returns true if any stored slot other than the one being edited has the same name, ignoring
     * case. Example: with a stored slot "Lunch", editing that same slot and typing "lunch" is not
     * a duplicate because the ids match, while typing "lunch" in a different slot is.
     */
    private boolean isDuplicate(String mealSlotName) {
        boolean retVal = false;
        if (m_mealSlots == null) {
            ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(Objects.requireNonNull(getContext()));
            m_mealSlots = db.getMealSlots(false);
        }
        for (MealSlot slot : m_mealSlots) {
            if (slot.getName().equalsIgnoreCase(mealSlotName)) {
                if (!slot.getId().equalsIgnoreCase(m_mealSlot.getId())) {
                    retVal = true;
                }
            }
        }
        return retVal;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        // Drops the listener so callbacks do not go to a host the fragment is no longer attached
        // to.
        m_listener = null;
        super.onDetach();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.meal_slot_edit, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    public void setListener(Listener listener) {
        this.m_listener = listener;
    }

    public interface Listener {
        void onCancelMealSlotEdit();

        void onMealSlotSaved(MealSlot mealSlot);
    }

    /**
     * Fills the color grid, where position n shows MealSlot.colorList[n]. The swatch equal to the
     * slot's current color carries a check mark.
     */
    private class MealSlotAdapter extends RecyclerView.Adapter<ViewHolder> {

        private final MealSlot m_mealSlot;

        MealSlotAdapter(MealSlot mealSlot) {
            m_mealSlot = mealSlot;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()), parent);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.colorView.setBackgroundColor(MealSlot.colorList[position]);
            if (m_mealSlot.getColor() == MealSlot.colorList[position]) {
                holder.colorView.setImageResource(R.drawable.ic_picts_check_gray);
            } else {
                holder.colorView.setImageBitmap(null);
                // Tapping an unchecked swatch reads its color back from the ColorDrawable set as
                // its background above and stores it on the shared slot. It then rebinds every
                // cell so the check mark moves to the new choice. The color is only persisted when
                // the slot is saved.
                holder.colorView.setOnClickListener(v -> {
                    Drawable bg = v.getBackground();
                    int color = Color.TRANSPARENT;
                    if (bg instanceof ColorDrawable)
                        color = ((ColorDrawable) bg).getColor();
                    m_mealSlot.setColor(color);
                    notifyDataSetChanged();
                });
            }
        }

        @Override
        public int getItemCount() {
            // Fixed count of swatches; positions 0 to 11 index MealSlot.colorList directly.
            return 12;
        }
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView colorView;

        ViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.fragment_mealslot_edit_dialog_item, parent, false));
            colorView = itemView.findViewById(R.id.color);
            colorView.setOnClickListener(v -> {
            });
        }
    }
}
