/*
 * Shows Selectable items as one-choice radio rows and narrows them by a name search. The full list
 * is kept in items, and the rows come from shown, which is either items itself or a list that a
 * filter built. The selection is held apart from both and matched by getItemId, so it stays
 * checked across searches. A tap sets the selection and redraws every row, and a filter result
 * swaps shown. Each change of shown tells the optional NoItemsListener whether any row is left.
 */
package co.valmera.app.ui.common.utils.singleitemselector;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import co.valmera.app.R;
import co.valmera.app.ui.base.Selectable;

import java.util.ArrayList;
import java.util.Locale;

/**
 * One-choice rows of Selectable items, with a search filter on their names. A tap selects the row
 * (and tells the item click listener); the selection survives filtering.
 */
public class SelectSingleItemAdapter extends RecyclerView.Adapter<SelectSingleItemAdapter.ItemViewHolder> implements Filterable {

    /** Told when the shown list becomes empty or not. */
    public interface NoItemsListener {
        void showNoItems();

        void hideNoItems();
    }

    public interface ItemClickListener {
        void onItemClicked(Selectable item);
    }

    public interface ItemLongClickListener {
        void onItemLongClicked(Selectable item);
    }

    private final Context context;
    /**
     * The full list that every search starts from; it is never null, since null input becomes an
     * empty list.
     */
    private ArrayList<Selectable> items;
    /**
     * The rows on screen: the same object as items until a search publishes, then the filter's own
     * list.
     */
    private ArrayList<Selectable> shown;
    private final boolean showAssign;
    private final NoItemsListener noItemsListener;
    private ItemClickListener itemClickListener;
    private ItemLongClickListener itemLongClickListener;
    /**
     * Kept apart from shown, so filtering the item out of view does not clear it.
     */
    private Selectable selectedItem;
    private boolean testSelection;
    private boolean feeStructureSelection;

    public SelectSingleItemAdapter(Context context, ArrayList<Selectable> items, boolean showAssign) {
        this(context, items, showAssign, null);
    }

    public SelectSingleItemAdapter(Context context, ArrayList<Selectable> items, boolean showAssign, NoItemsListener noItemsListener) {
        this.context = context;
        this.items = items != null ? items : new ArrayList<>();
        // No empty report is sent here; the listener first hears on setItems, resetItems or a
        // filter result.
        this.shown = this.items;
        this.showAssign = showAssign;
        this.noItemsListener = noItemsListener;
    }

    public void setTestSelection(boolean testSelection) {
        this.testSelection = testSelection;
    }

    public void setFeeStructureSelection(boolean feeStructureSelection) {
        this.feeStructureSelection = feeStructureSelection;
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setItemLongClickListener(ItemLongClickListener itemLongClickListener) {
        this.itemLongClickListener = itemLongClickListener;
    }

    /** A new list, all of it shown. */
    public void setItems(ArrayList<Selectable> items) {
        this.items = items != null ? items : new ArrayList<>();
        resetItems();
    }

    /** Shows the whole list again after a search; items added to the list later show too. */
    public void resetItems() {
        shown = items;
        notifyDataSetChanged();
        reportEmpty();
    }

    public Selectable getSelectedItem() {
        return selectedItem;
    }

    /** Selects the listed item with the same id as this one (or this one when none is listed). */
    public void selectItem(Selectable item) {
        selectedItem = item;
        if (item != null) {
            // Each listed item with a matching id replaces the argument, so the last match wins
            // and the adapter holds the listed instance; with no match the passed item stays
            // selected.
            for (Selectable listed : items) {
                if (listed.getItemId() == item.getItemId()) selectedItem = listed;
            }
        }
        notifyDataSetChanged();
    }

    public void clearSelection() {
        selectedItem = null;
        notifyDataSetChanged();
    }

    /**
     * Compares ids, not references, so a copy of an item taken from another list still shows as
     * checked.
     */
    private boolean isSelected(Selectable item) {
        return selectedItem != null && selectedItem.getItemId() == item.getItemId();
    }

    private void reportEmpty() {
        if (noItemsListener == null) return;
        if (shown.isEmpty()) noItemsListener.showNoItems();
        else noItemsListener.hideNoItems();
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ItemViewHolder(LayoutInflater.from(context).inflate(R.layout.item_select_single, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        Selectable item = shown.get(position);
        holder.name.setText(item.getItemName());
        holder.radio.setChecked(isSelected(item));
        // Setting the field and redrawing every row is what unchecks the previous radio, since
        // each bind recomputes checked from selectedItem.
        View.OnClickListener select = v -> {
            selectedItem = item;
            notifyDataSetChanged();
            if (itemClickListener != null) itemClickListener.onItemClicked(item);
        };
        holder.itemView.setOnClickListener(select);
        // A RadioButton handles its own taps, so without this listener tapping the radio would
        // toggle it without moving selectedItem.
        holder.radio.setOnClickListener(select);
        holder.itemView.setOnLongClickListener(v -> {
            // Returning false leaves the long press unconsumed when no one listens.
            if (itemLongClickListener == null) return false;
            itemLongClickListener.onItemLongClicked(item);
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }

    /** Keeps the items whose names contain the query, ignoring case. */
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Example: " Ma " becomes "ma" and keeps "Mathematics". A null or blank query
                // keeps every item, and an item with a null name matches only then.
                String query = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.ROOT);
                ArrayList<Selectable> matches = new ArrayList<>();
                for (Selectable item : items) {
                    String name = item.getItemName();
                    if (query.isEmpty() || (name != null && name.toLowerCase(Locale.ROOT).contains(query))) matches.add(item);
                }
                FilterResults results = new FilterResults();
                results.values = matches;
                results.count = matches.size();
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the main thread after filtering; it replaces shown, while items and
                // selectedItem stay as they were.
                shown = (ArrayList<Selectable>) results.values;
                notifyDataSetChanged();
                reportEmpty();
            }
        };
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final RadioButton radio;

        ItemViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.tv_item_name);
            radio = view.findViewById(R.id.rb_item);
        }
    }
}
