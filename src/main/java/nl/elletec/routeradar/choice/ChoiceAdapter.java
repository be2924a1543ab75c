/*
 * Shows items as radio buttons in a RecyclerView with at most one selection, labelled by
 * toString() and matched by equals(). applyFilter narrows the full list to a visible list, and
 * every position passed to getItem and bindItem indexes that visible list. Tapping a button sets
 * the selection, informs the optional listener, then rebinds the visible rows so only the equal
 * item stays checked.
 */
package nl.elletec.routeradar.choice;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import nl.elletec.routeradar.R;
import nl.elletec.routeradar.__legacy__.app.UiUtils;
import nl.elletec.routeradar.font.FontLoader;

public class ChoiceAdapter<T> extends RecyclerView.Adapter {

    private final List<T> items;
    /**
     * Either the very list held in items (no filter) or a new filtered list; adapter positions
     * always refer to this one.
     */
    private List<T> visibleItems;
    /**
     * Filtering leaves the selection alone, so it may be an item that is currently hidden.
     */
    private T selected = null;
    private String filter;
    private OnSelectionChangedListener<T> listener;

    /**
     * Starts unfiltered, with visibleItems sharing the given list.
     */
    public ChoiceAdapter(Context context, List<T> itemList, T theSelectedItem) {
        items = itemList;
        visibleItems = items;
        selected = theSelectedItem;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ChoiceViewHolder) holder, position);
    }

    public void bindItem(ChoiceViewHolder viewHolder, int position) {
        viewHolder.setLabel(getItem(position).toString());
        // Checked state comes from equals(), so an equal but distinct object also shows as
        // selected.
        viewHolder.setChecked(getItem(position).equals(selected));
    }

    public void applyFilter(String filterText) {
        filter = filterText;
        // A null or empty filter restores the full list; otherwise a case-insensitive substring
        // match keeps rows, e.g. filter "a2" keeps "A2" and "A27" but drops "N2".
        if (TextUtils.isEmpty(filter)) {
            visibleItems = items;
        } else {
            List<T> filteredList = new ArrayList<>();
            for (T row : items) {
                // Both texts are lowercased, so "A2" and "a2" match the same items.
                if (row.toString()
                        .toLowerCase(UiUtils.getDutchLocale())
                        .contains(filterText.toLowerCase(UiUtils.getDutchLocale()))) {
                    filteredList.add(row);
                }
            }
            visibleItems = filteredList;
        }
        notifyDataSetChanged();

    }

    @Override
    public int getItemCount() {
        return visibleItems.size();
    }

    /**
     * Returns null for a position outside the visible list, such as NO_POSITION (-1) from a holder
     * no longer bound.
     */
    public T getItem(int position) {
        if (position >= 0 && position < getItemCount()) {
            return visibleItems.get(position);
        }
        return null;
    }

    public T getSelected() {
        return selected;
    }

    public ChoiceViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        final View selectionEntryView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.app_v4_radiobutton_item, parent, false);
        return new ChoiceViewHolder(selectionEntryView);
    }

    /**
     * The listener runs before rows are rebound; all visible rows refresh because the previously
     * checked position is not tracked.
     */
    public void setSelected(T selectedEntry) {
        selected = selectedEntry;
        if (listener != null) {
            listener.onSelectionChanged(this, selectedEntry);
        }
        notifyItemRangeChanged(0, visibleItems.size());
    }

    public interface OnSelectionChangedListener<T> {
        void onSelectionChanged(ChoiceAdapter<T> source, T value);
    }

    class ChoiceViewHolder extends RecyclerView.ViewHolder {
        public AppCompatRadioButton radioButton;

        public ChoiceViewHolder(View itemView) {
            super(itemView);
            Typeface typeface = FontLoader.loadTypeface(itemView.getContext().getApplicationContext(), "font/rtl_graphiktt_regular.ttf");
            this.radioButton = (AppCompatRadioButton) itemView;
            this.radioButton.setTypeface(typeface);
            this.radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition gives the current visible-list position, which may differ
                    // from the bound one after a filter change.
                    ChoiceAdapter.this.setSelected(ChoiceAdapter.this.getItem(ChoiceViewHolder.this.getAdapterPosition()));
                }
            });
        }

        public void setChecked(boolean checked) {
            radioButton.setChecked(checked);
        }

        public void setLabel(String label) {
            this.radioButton.setText(label);
        }
    }

    public void setOnSelectionChangedListener(OnSelectionChangedListener<T> listener) {
        this.listener = listener;
    }
}
