/*
 * Shows a multiple-choice ListView of Selectable names, with optional top text and an optional
 * done button. The done button only notifies the SelectionListener, which reads the choice back
 * through getSelectedItems. Checks are held by row position, while selections are matched to items
 * by getItemId. A selection set before the view exists is stored and applied at the end of
 * onViewCreated; getSelectedItems and addItemAtTop need the view to exist.
 */
package co.valmera.app.ui.common.utils.multiitemselector;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

import co.valmera.app.R;
import co.valmera.app.ui.base.BaseFragment;
import co.valmera.app.ui.base.Selectable;
import co.valmera.app.ui.common.selection.listeners.SelectionListener;

/** A checklist of Selectable items with a done button; reports no selection as null. */
public class SelectMultiItemFragment extends BaseFragment {

    public static final String TAG = SelectMultiItemFragment.class.getSimpleName();

    private ArrayList<Selectable> items;
    /**
     * Holds a selection given before the list exists, so onViewCreated can apply it once the rows
     * are built.
     */
    private ArrayList<Selectable> pendingSelection;
    private ArrayAdapter<String> adapter;
    private ListView list;
    private SelectionListener doneListener;

    public static SelectMultiItemFragment newInstance(ArrayList<Selectable> items, String doneText, boolean showDone, String topText) {
        SelectMultiItemFragment fragment = new SelectMultiItemFragment();
        Bundle args = new Bundle();
        args.putString("doneText", doneText);
        args.putBoolean("showDone", showDone);
        args.putString("topText", topText);
        args.putParcelableArrayList("items", items);
        fragment.setArguments(args);
        // onViewCreated reloads this field from the arguments.
        fragment.items = items;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_select_multi_item, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = requireArguments();
        // The list is read from the arguments, so it is also available when the fragment is
        // recreated.
        items = args.getParcelableArrayList("items");
        TextView top = view.findViewById(R.id.tv_top_text);
        String topText = args.getString("topText");
        top.setText(topText);
        top.setVisibility(topText == null || topText.isEmpty() ? View.GONE : View.VISIBLE);
        Button done = view.findViewById(R.id.b_done);
        done.setText(args.getString("doneText"));
        done.setVisibility(args.getBoolean("showDone") ? View.VISIBLE : View.GONE);
        done.setOnClickListener(v -> {
            if (doneListener != null) doneListener.onSelected();
        });
        list = view.findViewById(R.id.lv_items);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // The adapter starts empty; refresh fills it from items.
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_multiple_choice, new ArrayList<>());
        list.setAdapter(adapter);
        // Fills the rows with nothing checked; a pending selection, if any, is then applied on
        // top.
        refresh(new ArrayList<>());
        if (pendingSelection != null) setSelectedItems(pendingSelection);
    }

    public void setDoneListener(SelectionListener doneListener) {
        this.doneListener = doneListener;
    }

    /** The checked items, or null when none is checked. */
    @Nullable
    public ArrayList<Selectable> getSelectedItems() {
        ArrayList<Selectable> selected = new ArrayList<>();
        // Works by position: row i shows items.get(i), and refresh keeps the two in the same
        // order.
        for (int i = 0; i < items.size(); i++) {
            if (list.isItemChecked(i)) selected.add(items.get(i));
        }
        // Returns null rather than an empty list when nothing is checked, so callers must check
        // for null.
        return selected.isEmpty() ? null : selected;
    }

    /** Checks the items with the same ids as the given ones. */
    public void setSelectedItems(ArrayList<Selectable> selection) {
        if (list == null) {
            pendingSelection = selection;
            return;
        }
        // Compares every item with every selected one and only adds checks, never clearing
        // existing ones; a selected item whose id matches no row checks nothing.
        for (int i = 0; i < items.size(); i++) {
            for (Selectable s : selection) {
                if (s.getItemId() == items.get(i).getItemId()) list.setItemChecked(i, true);
            }
        }
    }

    /** Puts a new item first and checked; the checks already made stay on their items. */
    public void addItemAtTop(Selectable item) {
        // The checks are read before the insert, while positions still match the old order. After
        // add(0), every row moves down one place (a check on row 2 belongs on row 3), so refresh
        // re-applies them by id.
        ArrayList<Selectable> checked = getSelectedItems();
        items.add(0, item);
        if (checked == null) checked = new ArrayList<>();
        checked.add(item);
        refresh(checked);
    }

    /**
     * Rebuilds the rows from items in order, clears every check, and then re-checks the given
     * items by id.
     */
    private void refresh(ArrayList<Selectable> checked) {
        adapter.clear();
        for (Selectable s : items) adapter.add(s.getItemName());
        list.clearChoices();
        setSelectedItems(checked);
    }
}
