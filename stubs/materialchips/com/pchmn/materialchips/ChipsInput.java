// Stand-in for materialchips' ChipsInput (com.pchmn.materialchips), which no registry serves: chips
// laid out by a ChipsLayoutManager, an edit field after them, and a list of filterable chips that
// match what is typed. Tapping a chip reports it; if it stays, it shows a cross that removes it.
package com.pchmn.materialchips;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;
import com.pchmn.materialchips.model.Chip;
import com.pchmn.materialchips.model.ChipInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ChipsInput extends LinearLayout {
    public interface ChipsListener {
        void onChipAdded(ChipInterface chip, int newSize);

        void onChipRemoved(ChipInterface chip, int newSize);

        default void onTextChanged(CharSequence text) {
        }

        default void onChipClicked(ChipInterface chip) {
        }

        default void onShowFilterableList() {
        }

        default void onHideFilterableList() {
        }

        /** Typed text was confirmed while new chips are allowed; the listener makes the chip. */
        default void onNewChip(CharSequence text) {
        }
    }

    private static final int ROW_DP = 40;
    private static final int MAX_SUGGESTIONS = 6;

    private final List<ChipInterface> m_chips = new ArrayList<>();
    private final List<ChipsListener> m_listeners = new ArrayList<>();
    private List<ChipInterface> m_filterableList = null;
    private final RecyclerView m_recyclerView;
    private final EditText m_editText;
    private final LinearLayout m_filterView;
    private final ChipAdapter m_adapter = new ChipAdapter();
    private ChipInterface m_expanded = null;
    private boolean m_allowNew = true;
    private boolean m_filterShown = false;
    private int m_maxRows = 2;
    private int m_maxHeight = 0;

    public ChipsInput(Context context) {
        this(context, null);
    }

    public ChipsInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        m_editText = new EditText(context);
        m_editText.setBackground(null);
        m_editText.setSingleLine(true);
        m_editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        m_editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        m_editText.setMinWidth(dp(96));
        m_editText.setPadding(dp(8), 0, dp(8), 0);
        m_editText.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(ROW_DP)));
        // Only android:hint is read from the layout's attributes, and colours, sizes and row
        // limits are fixed in code or set through methods. The library's ChipsInput reads these,
        // maxRows among them, from its own XML attributes.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.hint});
        m_editText.setHint(a.getText(0));
        a.recycle();
        m_editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                for (ChipsListener listener : new ArrayList<>(m_listeners)) {
                    listener.onTextChanged(text);
                }
                filter(text);
            }
        });
        // Only Done or Enter is handled, and backspace in an empty field removes no chip. The
        // library's ChipsInput removes the last chip in that case.
        m_editText.setOnEditorActionListener((v, actionId, event) -> {
            boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
            if (actionId != EditorInfo.IME_ACTION_DONE && !enter) {
                return false;
            }
            if (enter && event.getAction() != KeyEvent.ACTION_DOWN) {
                return true;
            }
            String text = m_editText.getText().toString().trim();
            if (m_allowNew && text.length() > 0) {
                m_editText.setText("");
                for (ChipsListener listener : new ArrayList<>(m_listeners)) {
                    listener.onNewChip(text);
                }
            }
            return true;
        });

        m_recyclerView = new RecyclerView(context) {
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                int cap = heightCap();
                if (cap > 0 && (MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED || MeasureSpec.getSize(heightSpec) > cap)) {
                    heightSpec = MeasureSpec.makeMeasureSpec(cap, MeasureSpec.AT_MOST);
                }
                super.onMeasure(widthSpec, heightSpec);
            }
        };
        m_recyclerView.setLayoutManager(new ChipsLayoutManager());
        m_recyclerView.setItemAnimator(null);
        m_recyclerView.setAdapter(m_adapter);
        addView(m_recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        m_filterView = new LinearLayout(context);
        m_filterView.setOrientation(VERTICAL);
        m_filterView.setVisibility(GONE);
        addView(m_filterView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** One chip per label: a chip with the label or id of one already shown is not added again. */
    public void addChip(ChipInterface chip) {
        if (isAdded(chip)) {
            return;
        }
        m_chips.add(chip);
        m_adapter.notifyItemInserted(m_chips.size() - 1);
        for (ChipsListener listener : new ArrayList<>(m_listeners)) {
            listener.onChipAdded(chip, m_chips.size());
        }
    }

    public void addChip(Drawable avatar, String label, String info) {
        addChip(new Chip(avatar, label, info));
    }

    public void addChips(List<? extends ChipInterface> chips) {
        for (ChipInterface chip : chips) {
            addChip(chip);
        }
    }

    public void removeChip(ChipInterface chip) {
        int index = indexOf(chip);
        if (index < 0) {
            return;
        }
        m_chips.remove(index);
        if (m_expanded == chip) {
            m_expanded = null;
        }
        m_adapter.notifyItemRemoved(index);
        for (ChipsListener listener : new ArrayList<>(m_listeners)) {
            listener.onChipRemoved(chip, m_chips.size());
        }
    }

    /** Removes the chips one by one, each reported to the listeners. */
    public void removeAllChips() {
        for (ChipInterface chip : new ArrayList<>(m_chips)) {
            removeChip(chip);
        }
    }

    /** A copy: changing it changes nothing here. */
    public List<ChipInterface> getChips() {
        return new ArrayList<>(m_chips);
    }

    /** The chips offered while typing, those whose label holds the typed text. */
    public void setFilterableList(List<? extends ChipInterface> list) {
        m_filterableList = (list == null) ? null : new ArrayList<>(list);
        filter(m_editText.getText().toString());
    }

    public void addChipsListener(ChipsListener listener) {
        if (!m_listeners.contains(listener)) {
            m_listeners.add(listener);
        }
    }

    public EditText getEditText() {
        return m_editText;
    }

    public RecyclerView getRecyclerView() {
        return m_recyclerView;
    }

    public void enableEdit(boolean enable) {
        m_editText.setEnabled(enable);
    }

    public void setChipAllowNew(boolean allowNew) {
        m_allowNew = allowNew;
    }

    /** Rows of chips shown before they scroll. */
    public void setMaxRows(int maxRows) {
        m_maxRows = maxRows;
        m_recyclerView.requestLayout();
    }

    public void setMaxHeight(int px) {
        m_maxHeight = px;
        m_recyclerView.requestLayout();
    }

    public void setHint(String hint) {
        m_editText.setHint(hint);
    }

    public void setText(String text) {
        m_editText.setText(text == null ? "" : text);
    }

    private int heightCap() {
        int cap = (m_maxRows > 0) ? m_maxRows * dp(ROW_DP) + m_recyclerView.getPaddingTop() + m_recyclerView.getPaddingBottom() : 0;
        if (m_maxHeight > 0) {
            cap = (cap > 0) ? Math.min(cap, m_maxHeight) : m_maxHeight;
        }
        return cap;
    }

    private int indexOf(ChipInterface chip) {
        for (int i = 0; i < m_chips.size(); i++) {
            if (m_chips.get(i) == chip) {
                return i;
            }
        }
        return -1;
    }

    private boolean isAdded(ChipInterface candidate) {
        for (ChipInterface chip : m_chips) {
            if (chip == candidate
                    || (candidate.getId() != null && candidate.getId().equals(chip.getId()))
                    || TextUtils.equals(candidate.getLabel(), chip.getLabel())) {
                return true;
            }
        }
        return false;
    }

    private void filter(String text) {
        m_filterView.removeAllViews();
        String wanted = text.trim().toLowerCase(Locale.getDefault());
        if (m_filterableList != null && wanted.length() > 0) {
            for (ChipInterface candidate : m_filterableList) {
                String label = candidate.getLabel();
                if (label != null && label.toLowerCase(Locale.getDefault()).contains(wanted) && !isAdded(candidate)) {
                    m_filterView.addView(suggestionView(candidate));
                    if (m_filterView.getChildCount() == MAX_SUGGESTIONS) {
                        break;
                    }
                }
            }
        }
        boolean show = m_filterView.getChildCount() > 0;
        m_filterView.setVisibility(show ? VISIBLE : GONE);
        if (show != m_filterShown) {
            m_filterShown = show;
            for (ChipsListener listener : new ArrayList<>(m_listeners)) {
                if (show) {
                    listener.onShowFilterableList();
                } else {
                    listener.onHideFilterableList();
                }
            }
        }
    }

    private View suggestionView(ChipInterface candidate) {
        TextView row = new TextView(getContext());
        row.setText(candidate.getInfo() == null || candidate.getInfo().isEmpty() ? candidate.getLabel() : candidate.getLabel() + "  " + candidate.getInfo());
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        row.setTextColor(0xDE000000);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinHeight(dp(48));
        row.setPadding(dp(16), 0, dp(16), 0);
        row.setBackgroundColor(0xFFF5F5F5);
        row.setOnClickListener(v -> {
            m_editText.setText("");
            addChip(candidate);
        });
        return row;
    }

    private void onChipTapped(ChipInterface chip) {
        if (m_expanded == chip) {
            m_expanded = null;
            m_adapter.notifyDataSetChanged();
            return;
        }
        for (ChipsListener listener : new ArrayList<>(m_listeners)) {
            listener.onChipClicked(chip);
        }
        // A chip that the listeners left here offers its cross.
        if (indexOf(chip) >= 0) {
            m_expanded = chip;
            m_adapter.notifyDataSetChanged();
        }
    }

    private int dp(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }

    private static class ChipHolder extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final TextView label;
        final TextView delete;

        ChipHolder(View view, ImageView avatar, TextView label, TextView delete) {
            super(view);
            this.avatar = avatar;
            this.label = label;
            this.delete = delete;
        }
    }

    private class ChipAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int TYPE_CHIP = 0;
        private static final int TYPE_EDIT = 1;

        @Override
        public int getItemCount() {
            return m_chips.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            return (position < m_chips.size()) ? TYPE_CHIP : TYPE_EDIT;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == TYPE_EDIT) {
                if (m_editText.getParent() != null) {
                    ((ViewGroup) m_editText.getParent()).removeView(m_editText);
                }
                return new RecyclerView.ViewHolder(m_editText) {
                };
            }
            Context context = parent.getContext();
            LinearLayout view = new LinearLayout(context);
            view.setOrientation(HORIZONTAL);
            view.setGravity(Gravity.CENTER_VERTICAL);
            view.setPadding(dp(4), 0, dp(12), 0);
            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(32));
            lp.setMargins(dp(4), dp(4), dp(4), dp(4));
            view.setLayoutParams(lp);

            ImageView avatar = new ImageView(context);
            avatar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(dp(24), dp(24));
            alp.rightMargin = dp(4);
            view.addView(avatar, alp);

            TextView label = new TextView(context);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            label.setTextColor(0xDE000000);
            label.setSingleLine(true);
            label.setEllipsize(TextUtils.TruncateAt.END);
            label.setMaxWidth(dp(240));
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            llp.leftMargin = dp(8);
            view.addView(label, llp);

            TextView delete = new TextView(context);
            delete.setText("\u00D7");
            delete.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            delete.setTextColor(0xFF000000);
            delete.setPadding(dp(8), 0, 0, 0);
            view.addView(delete);

            return new ChipHolder(view, avatar, label, delete);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (!(holder instanceof ChipHolder)) {
                return;
            }
            ChipHolder chipHolder = (ChipHolder) holder;
            ChipInterface chip = m_chips.get(position);
            boolean expanded = (chip == m_expanded);

            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(dp(16));
            background.setColor(expanded ? 0xFFBDBDBD : 0xFFE0E0E0);
            holder.itemView.setBackground(background);

            chipHolder.label.setText(chip.getLabel() == null ? "" : chip.getLabel());
            Drawable avatar = chip.getAvatarDrawable();
            if (avatar != null) {
                chipHolder.avatar.setImageDrawable(avatar);
            } else {
                chipHolder.avatar.setImageURI(chip.getAvatarUri());
            }
            chipHolder.avatar.setBackground((chip instanceof Chip) ? ((Chip) chip).getAvatarBackgroundDrawable() : null);
            chipHolder.avatar.setVisibility((avatar != null || chip.getAvatarUri() != null) ? VISIBLE : GONE);
            chipHolder.delete.setVisibility(expanded ? VISIBLE : GONE);

            holder.itemView.setOnClickListener(v -> onChipTapped(chip));
            chipHolder.delete.setOnClickListener(v -> removeChip(chip));
        }
    }
}
