/*
 * Shows a searchable single-choice list whose items and display flags arrive through the fragment
 * arguments. A factory packs the list and flags into a Bundle, onCreateView binds the views and
 * copies them back into fields, and setupViews builds a SelectSingleItemAdapter from those fields
 * and shows or hides the done button and the learn-more header. Search text drives the adapter's
 * filter, while the no-items label follows the size of the shared selectables list. Item listeners
 * go straight to the adapter, so they must be set after setupViews has run.
 */
package co.valmera.app.ui.common.utils.singleitemselector;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import co.valmera.app.R;
import co.valmera.app.data.model.tests.Topic;
import co.valmera.app.ui.base.Selectable;

import co.valmera.app.ui.base.BaseFragment;
import co.valmera.app.ui.common.selection.listeners.SelectionListener;

import java.util.ArrayList;

public class SelectSingleItemFragment extends BaseFragment implements SelectSingleItemAdapter.NoItemsListener {

    public static final String TAG = SelectSingleItemFragment.class.getSimpleName();

    @BindView(R.id.search_view)
    public SearchView search_view;

    @BindView(R.id.tv_search)
    public TextView tv_search;

    @BindView(R.id.rv_list)
    public RecyclerView rv_list;

    @BindView(R.id.tv_no_items)
    public TextView tv_no_items;

    /**
     * Stored only by newInstanceWithHeader, directly or through newInstanceWithAssign; every other
     * factory leaves it false when it is read.
     */
    public boolean showAssign = false;
    /**
     * Set true only by newInstanceWithListener; it picks the adapter constructor that receives
     * this fragment as its NoItemsListener.
     */
    public boolean hasSetListener = false;
    @BindView(R.id.ll_btn_done)
    public LinearLayout ll_btn_done;

    /**
     * The same list object is handed to the adapter, so addItemAtTop and replaceItems change it in
     * place and then notify, while setItems swaps the reference on both.
     */
    public ArrayList<Selectable> selectables;
    public SelectSingleItemAdapter adapter;
    /**
     * Filled only when showAssign is set, from the same argument key as selectables.
     */
    public ArrayList<Topic> topics;

    public boolean isTestSelection;
    public boolean showDoneButton;
    /**
     * Called when the done button is pressed.
     */
    public SelectionListener doneListener;
    /**
     * Called once from setupViews after the adapter is attached, not on each item pick.
     */
    public SelectionListener selectionListener;
    public boolean isFeeStructureSelection = false;

    public boolean showHeader = false;
    public String headerText = null;

    @BindView(R.id.llEzCreditLearnMore)
    public LinearLayout llEzCreditLearnMore;
    @BindView(R.id.tvEzCreditLearnMore)
    public TextView tvEzCreditLearnMore;

    public LearnMoreListener learnMoreListener;

    /**
     * Stores only the list and two flags, so assign, listener, fee-structure and header all read
     * back as false.
     */
    public static SelectSingleItemFragment newInstance(ArrayList<? extends Parcelable> selectables, boolean isTestSelection, boolean showDoneButton) {
        SelectSingleItemFragment fragment = new SelectSingleItemFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("param_selectable_list", selectables);
        args.putBoolean("param_is_test_selection", isTestSelection);
        args.putBoolean("param_show_done_button", showDoneButton);
        fragment.setArguments(args);
        return fragment;
    }

    public static SelectSingleItemFragment newInstanceWithAssign(ArrayList<? extends Parcelable> selectables, boolean isTestSelection, boolean showDoneButton, boolean showAssign) {
        // Turns off fee-structure selection and the header, so headerText stays null.
        return newInstanceWithHeader(selectables, isTestSelection, showDoneButton, showAssign, false, false, null);
    }

    public static SelectSingleItemFragment newInstanceWithHeader(ArrayList<? extends Parcelable> selectables, boolean isTestSelection,
                                                                 boolean showDoneButton, boolean showAssign,
                                                                 boolean isFeeStructSelection, boolean showHeader, String headerText) {
        SelectSingleItemFragment fragment = new SelectSingleItemFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("param_selectable_list", selectables);
        args.putBoolean("param_is_test_selection", isTestSelection);
        args.putBoolean("param_show_done_button", showDoneButton);
        args.putBoolean("param_show_assign", showAssign);
        // These keys must match the strings read in onCreateView exactly, including their case.
        args.putBoolean("PARAM_IS_FEE_STRUCTURE_SELECTION", isFeeStructSelection);
        args.putBoolean("PARAM_TO_SHOW_HEADER", showHeader);
        args.putString("PARAM_HEADER_TEXT", headerText);
        fragment.setArguments(args);
        return fragment;
    }

    public static SelectSingleItemFragment newInstanceWithListener(boolean hasSetListener, ArrayList<? extends Parcelable> selectables, boolean isTestSelection, boolean showDoneButton) {
        SelectSingleItemFragment fragment = new SelectSingleItemFragment();
        Bundle args = new Bundle();
        // The key must match the one read in onCreateView character for character.
        args.putBoolean("param_set_listner", hasSetListener);
        args.putParcelableArrayList("param_selectable_list", selectables);
        args.putBoolean("param_is_test_selection", isTestSelection);
        args.putBoolean("param_show_done_button", showDoneButton);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_item, container, false);
        setUnbinder(ButterKnife.bind(this, view));
        // Relies on the fragment having been built through a factory: without arguments,
        // getArguments() returns null and this line throws.
        selectables = getArguments().getParcelableArrayList("param_selectable_list");
        isTestSelection = getArguments().getBoolean("param_is_test_selection");
        showAssign = getArguments().getBoolean("param_show_assign", false);
        hasSetListener = getArguments().getBoolean("param_set_listner", false);
        if (showAssign) {
            topics = getArguments().getParcelableArrayList("param_selectable_list");
        }
        // With no default given, a missing key reads as false.
        showDoneButton = getArguments().getBoolean("param_show_done_button");
        isFeeStructureSelection = getArguments().getBoolean("PARAM_IS_FEE_STRUCTURE_SELECTION", false);
        showHeader = getArguments().getBoolean("PARAM_TO_SHOW_HEADER", false);
        // May be null; setupViews substitutes a string resource when it is empty.
        headerText = getArguments().getString("PARAM_HEADER_TEXT");
        return view;
    }

    @Override
    public void setupViews(View view) {
        setupSearchView();

        rv_list.setHasFixedSize(true);
        rv_list.setLayoutManager(new LinearLayoutManager(getActivity()));
        if (hasSetListener) {
            // Passing this lets the adapter call showNoItems and hideNoItems.
            adapter = new SelectSingleItemAdapter(getActivity(), selectables, showAssign, this);
        } else {
            adapter = new SelectSingleItemAdapter(getActivity(), selectables, showAssign);
        }
        // Both flags are pushed after construction because neither constructor takes them.
        adapter.setTestSelection(isTestSelection);
        adapter.setFeeStructureSelection(isFeeStructureSelection);
        rv_list.setAdapter(adapter);
        // Sets the initial label from the list size before any search has run.
        updateEmptyState();
        if (showDoneButton) {
            ll_btn_done.setVisibility(View.VISIBLE);
        } else {
            ll_btn_done.setVisibility(View.GONE);
        }
        // A listener set after this point is not called here.
        if (selectionListener != null) {
            selectionListener.onSelected();
        }

        // Both flags are needed, and newInstanceWithHeader is the only factory that sets them.
        if (isFeeStructureSelection && showHeader) {
            llEzCreditLearnMore.setVisibility(View.VISIBLE);

            // A null or empty text falls back to the resource string, and the fallback is stored
            // back into headerText.
            if (TextUtils.isEmpty(headerText)) {
                headerText = getString(R.string.enable_ezcred_easy_emi_option);
            }
            tvEzCreditLearnMore.setText(headerText);
            tvEzCreditLearnMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (learnMoreListener != null) {
                        learnMoreListener.onLearnMoreClicked();
                    }
                }
            });

        }
    }

    public final void setupSearchView() {
        View plateView = search_view.findViewById(R.id.search_plate);
        // Colors the inner search plate white.
        plateView.setBackgroundColor(getResources().getColor(R.color.white));
        search_view.setOnSearchClickListener(this::onSearchViewOpened);
        search_view.setOnCloseListener(this::onSearchViewClosed);
        search_view.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to SearchView's default handling, since filtering
                // already happens on every text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // This checks the full selectables list rather than the filter results, so it
                // reports whether any items exist at all.
                updateEmptyState();

                // An empty query restores the full list through resetItems instead of filtering on
                // empty text.
                if (TextUtils.isEmpty(newText)) {
                    adapter.resetItems();
                } else {
                    adapter.getFilter().filter(newText);
                }

                return true;
            }
        });
    }

    /**
     * Called from onPause, so the list is unfiltered and the search collapsed when the user
     * returns. If a query had been typed, the empty query passes through onQueryTextChange and
     * resets the adapter.
     */
    public final void resetSearchView() {
        search_view.setQuery("", false);
        search_view.clearFocus();
        search_view.setIconified(true);
    }

    private void onSearchViewOpened(View v) {
        tv_search.setVisibility(View.GONE);
    }

    private boolean onSearchViewClosed() {
        tv_search.setVisibility(View.VISIBLE);
        updateEmptyState();
        // Returning false lets SearchView carry out its own collapse.
        return false;
    }

    /**
     * Forwards to the adapter, which exists only after setupViews. Unlike setSelectedItem, there
     * is no null check here.
     */
    public void setItemClickListener(SelectSingleItemAdapter.ItemClickListener itemClickListener) {
        adapter.setItemClickListener(itemClickListener);
    }

    public void setItemLongClickListener(SelectSingleItemAdapter.ItemLongClickListener itemLongClickListener) {
        adapter.setItemLongClickListener(itemLongClickListener);
    }

    @OnClick(R.id.b_done)
    public void onDoneClicked() {
        if (doneListener != null) {
            doneListener.onSelected();
        }
    }

    @OnClick(R.id.layout_search)
    public void onSearchClicked() {
        // Tapping the outer search layout expands a collapsed SearchView and hides the label, as
        // onSearchViewOpened does.
        if (search_view.isIconified()) {
            tv_search.setVisibility(View.GONE);
            search_view.setIconified(false);
        }
    }

    public void setItems(ArrayList<Selectable> selectables) {
        // Replaces the reference on both the fragment and the adapter, so later in-place edits
        // affect the new list.
        this.selectables = selectables;
        adapter.setItems(this.selectables);
        updateEmptyState();
    }

    public Selectable getSelectedItem() {
        return adapter.getSelectedItem();
    }

    public void addItemAtTop(Selectable item) {
        // Mutates the list that the adapter shares, so the list must be modifiable.
        this.selectables.add(0, item);
        adapter.notifyDataSetChanged();
        updateEmptyState();
    }

    public void replaceItems(ArrayList<? extends Selectable> items) {
        // Clears and refills in place so the adapter's reference stays valid. If items is this
        // same list, clear empties it first and nothing is added back.
        this.selectables.clear();
        this.selectables.addAll(items);
        adapter.notifyDataSetChanged();
        updateEmptyState();
    }

    public void setDoneListener(SelectionListener doneListener) {
        this.doneListener = doneListener;
    }

    public void setSelectedItem(Selectable selectable) {
        // Does nothing when called before setupViews.
        if (adapter != null) {
            adapter.selectItem(selectable);
        }
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * NoItemsListener callback from the adapter, active only when hasSetListener chose that
     * constructor.
     */
    @Override
    public void showNoItems() {
        tv_no_items.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideNoItems() {
        tv_no_items.setVisibility(View.GONE);
    }

    public void clearSelection() {
        if (adapter != null) {
            adapter.clearSelection();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        resetSearchView();
    }

    /**
     * Shows the label only for zero items. For example, replaceItems with an empty list makes it
     * appear, and adding one item hides it.
     */
    public final void updateEmptyState() {
        if (selectables.size() == 0) {
            tv_no_items.setVisibility(View.VISIBLE);
        } else {
            tv_no_items.setVisibility(View.GONE);
        }
    }

    /**
     * Receives taps on the learn-more header text, which is shown only for fee-structure selection
     * with a header.
     */
    public interface LearnMoreListener {
        void onLearnMoreClicked();
    }

    public void setLearnMoreListener(LearnMoreListener learnMoreListener) {
        this.learnMoreListener = learnMoreListener;
    }
}
