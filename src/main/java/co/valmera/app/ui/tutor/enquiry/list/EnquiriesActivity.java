/*
 * Shows a tutor's enquiries as a paged, searchable, filterable and sortable list with bulk
 * selection, and opens the details, add, filter, assign-lead and multi-enquiry SMS screens.
 * onCreate binds views, injects the presenter and asks it for tutors. onTutorsFetched picks a
 * current tutor, and setCurrentTutor then starts the first enquiry fetch. Each page arrives in
 * onEnquiriesFetched, which appends it and rebinds the adapter. Bulk selection is an allSelected
 * flag plus selected and deselected lists, shared with the adapter and sent as JSON to the
 * bulk-action screens. Search text is debounced through a Timer that posts back to the main-thread
 * handler, and results from child screens come back through onActivityResult by request code.
 */
package co.valmera.app.ui.tutor.enquiry.list;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import co.valmera.app.R;
import co.valmera.app.data.model.base.TutorBaseModel;
import co.valmera.app.data.model.caretaker.GetTutorsModel;
import co.valmera.app.data.model.enquiry.Enquiry;
import co.valmera.app.data.model.enquiry.EnquiryListModel;
import co.valmera.app.data.model.jwplayer.HelpVideoData;
import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.ui.tutor.composemessage.CreateMessageActivity;
import co.valmera.app.ui.tutor.enquiry.create.AddEnquiryActivity;
import co.valmera.app.ui.tutor.enquiry.create.AssignLeadActivity;
import co.valmera.app.ui.tutor.enquiry.details.EnquiryDetailsActivity;
import co.valmera.app.ui.tutor.enquiry.list.filter.EnquiryFilterActivity;
import co.valmera.app.ui.tutor.feemanagement.CaretakerTutorsAdapter;
import co.valmera.app.ui.tutor.feemanagement.settings.caretaker.CaretakerSettingsActivity;
import co.valmera.app.ui.tutor.upgradepro.UpgradeProTutorFragment;

import com.github.siyamed.shapeimageview.CircularImageView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import co.valmera.app.ui.tutor.enquiry.list.EnquiriesView;
import co.valmera.app.ui.tutor.enquiry.list.MvpPresenter;
import co.valmera.app.utils.AppConstants;
import co.valmera.app.utils.DeepLinkHandler;
import co.valmera.app.utils.ErrorLogger;
import co.valmera.app.utils.ImageLoader;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javax.inject.Inject;

/**
 * Acts in three roles: the presenter's view callbacks, the query listener for the options-menu
 * search item, and the listener for taps in the "view as" tutor sheet.
 */
public class EnquiriesActivity extends BaseActivity implements EnquiriesView, SearchView.OnQueryTextListener, CaretakerTutorsAdapter.TutorSelectionListener {

    @Inject
    public MvpPresenter<EnquiriesView> presenter;

    @BindView(R.id.cv_tutors)
    public CardView cv_tutors;

    @BindView(R.id.iv_dp)
    public CircularImageView iv_dp;

    @BindView(R.id.tv_name)
    public TextView tv_name;

    @BindView(R.id.rv_enquiries)
    public RecyclerView rv_enquiries;

    @BindView(R.id.swipe_refresh_layout)
    public SwipeRefreshLayout swipe_refresh_layout;

    @BindView(R.id.ll_select)
    public LinearLayout ll_select;

    @BindView(R.id.tv_select)
    public TextView tv_select;

    @BindView(R.id.rl_selected)
    public RelativeLayout rl_selected;

    @BindView(R.id.tv_no_enquiries)
    public TextView tv_no_enquiries;

    @BindView(R.id.search_view)
    public SearchView search_view;

    @BindView(R.id.ll_filter)
    public LinearLayout ll_filter;

    @BindView(R.id.tv_filter)
    public TextView tv_filter;

    @BindView(R.id.iv_filter)
    public ImageView iv_filter;

    @BindView(R.id.ll_sort_type)
    public LinearLayout ll_sort_type;

    @BindView(R.id.tv_sort_type)
    public TextView tv_sort_type;

    @BindView(R.id.iv_sortType)
    public ImageView iv_sortType;

    @BindView(R.id.ll_help_videos)
    public LinearLayout ll_help_videos;

    @BindView(R.id.tv_search)
    public TextView tv_search;

    /**
     * Holds the enquiries loaded so far, across all pages. It stays null until the first page
     * arrives, and refreshEnquiries empties it so the next page starts a fresh list.
     */
    public ArrayList<Enquiry> enquiries;
    public EnquiriesAdapter enquiriesAdapter;
    /**
     * Both sheets are built once during setup and then shown on demand. Each action in them
     * dismisses the sheet before doing its work.
     */
    public BottomSheetDialog userListSheet, chatsSheet;
    public CaretakerTutorsAdapter tutorsAdapter;
    /**
     * Stays null until onTutorsFetched picks a premium tutor. refreshEnquiries and the paging
     * listener read its id whenever canAddEnquiry is true, so it must be set before those run in
     * that state.
     */
    public TutorBaseModel currentTutor;
    public int pageLimit = 100;
    /**
     * These values are stored as the tag of ll_select to record whether the select-all indicator
     * shows "all selected". checkSelection reads the tag to decide which way to toggle.
     */
    public String selectedTag = "CASE_SELECTED";
    public String unselectedTag = "CASE_UNSELECTED";
    /**
     * Cleared by onTutorsFetched when no premium tutor can be used. After that, fetches pass -1,
     * the add item only shows a toast, and the details screen receives it as not editable.
     */
    public boolean canAddEnquiry = true;
    public HelpVideoData helpVideo = null;
    /**
     * Replaced on every non-empty keystroke, because a Timer that has been cancelled cannot
     * schedule any more tasks.
     */
    public Timer searchTimer;
    /**
     * Created with the activity on the main thread, so runnables posted from Timer threads run on
     * the UI thread.
     */
    public final Handler handler = new Handler();
    /**
     * Takes the typed text at once, before the debounced presenter query is applied. It is sent as
     * "search" in both bulk-action payloads.
     */
    public String searchQuery = null;
    //Set this 1 if select all still true
    public int allSelected = 0, searchAllSelected = 0;
    /**
     * Per-enquiry choices kept alongside allSelected. The adapter's selection callback moves an
     * enquiry from one list to the other. Both lists go to the adapter and into the bulk-action
     * JSON.
     */
    public ArrayList<Enquiry> selectedEnquiries = new ArrayList<>();
    public ArrayList<Enquiry> deselectedEnquiries = new ArrayList<>();
    /**
     * Set as a side effect of buildEnquiryIdArray(true) and passed to the SMS screen.
     */
    public String recipientLabel = null;
    /**
     * Makes sure the enquiry id from the launching intent is opened at most once, even though
     * onEnquiriesFetched runs for every page.
     */
    public boolean enquiryIdApplied = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before injectDependencies, because ButterKnife binds the
        // fields by finding these view ids in it.
        setContentView(R.layout.activity_enquiries);
        // Injection has to come before setupRecyclerView, because the adapter, the help video and
        // the listeners all use the presenter.
        injectDependencies();
        setupRecyclerView();
        // Starts the load chain. The tutors response chooses a current tutor, and choosing one
        // triggers the first enquiry fetch.
        presenter.fetchTutors();
    }

    @Override
    public void onDestroy() {
        if (presenter != null)
            presenter.onDetach();
        // Drops debounced search runnables still queued, so they cannot reach the presenter after
        // it has been detached.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Builds the toolbar, the sheets, the search view, the list, the help video banner,
     * swipe-to-refresh and paging. It is called once from onCreate, after injection.
     */
    public final void setupRecyclerView() {
        com.survicate.surveys.Survicate.enterScreen("SCREEN_ENQUIRY");
        setupToolbar();
        setupUserSheet();
        setupSearchView();
        setupChatsSheet();
        rv_enquiries.setHasFixedSize(true);
        rv_enquiries.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts empty. It receives the accumulated list and the current selection
        // state on each onEnquiriesFetched.
        enquiriesAdapter = new EnquiriesAdapter(this, new ArrayList<>(), presenter);
        enquiriesAdapter.setListener(new EnquiriesAdapter.EnquiryListener() {
            @Override
            public void onSelectionChanged(Enquiry enquiry, boolean isSelected) {
                if (isSelected) {
                    // Membership is checked by enquiry id, while the remove calls use the list's
                    // equals-based removal.
                    if (!containsEnquiryInList(enquiry, selectedEnquiries)) {
                        selectedEnquiries.add(enquiry);
                        deselectedEnquiries.remove(enquiry);
                    }
                    // Turns the indicator on only when the adapter reports every row selected;
                    // selecting a single row does not.
                    if (enquiriesAdapter.isAllSelected())
                        updateSelectAllUi(true);

                } else {
                    // A deselection moves the enquiry to deselectedEnquiries and always switches
                    // the select-all indicator off.
                    if (!containsEnquiryInList(enquiry, deselectedEnquiries)) {
                        deselectedEnquiries.add(enquiry);
                        selectedEnquiries.remove(enquiry);
                        updateSelectAllUi(false);
                    }
                }
            }

            @Override
            public void onEnquiryClicked(Enquiry enquiryModel) {
                // Opens the details screen with request code 868; an OK result refreshes the list.
                // PARAM_IS_EDITABLE carries canAddEnquiry.
                Intent i = new Intent(EnquiriesActivity.this, EnquiryDetailsActivity.class);
                i.putExtra("param_enquiry", enquiryModel);
                i.putExtra("PARAM_CURRENT_TUTOR", currentTutor);
                i.putExtra("PARAM_IS_EDITABLE", canAddEnquiry);

                startActivityForResult(i, 868);
            }

            @Override
            public void onShowFullText(String s) {
                showTextSheet(s);
            }

            @Override
            public void onEnquiryDetailsClicked(Enquiry enquiryModel) {
                // Same launch as onEnquiryClicked, so both entry points return through the same
                // 868 branch.
                Intent i = new Intent(EnquiriesActivity.this, EnquiryDetailsActivity.class);
                i.putExtra("param_enquiry", enquiryModel);
                i.putExtra("PARAM_CURRENT_TUTOR", currentTutor);
                i.putExtra("PARAM_IS_EDITABLE", canAddEnquiry);

                startActivityForResult(i, 868);
            }
        });
        // Starts in the unselected state, so the first tap on rl_selected selects all.
        ll_select.setTag(unselectedTag);
        rv_enquiries.setAdapter(enquiriesAdapter);

        setupHelpVideo();

        swipe_refresh_layout.setOnRefreshListener(this::onSwipeRefresh);

        rv_enquiries.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView,
                                   int dx, int dy) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Converts the last visible position into a count. For example, with 100 rows and
                // the last visible position at 99, the count is 100, which equals getItemCount, so
                // the next page is requested.
                int visibleItemCount = layoutManager.findLastVisibleItemPosition() + 1;
                if (visibleItemCount == layoutManager.getItemCount()
                        && !presenter.isLoading() && presenter.hasMorePages()) {
                    // The loading flag is set before fetching, so further scroll events during the
                    // request do not start duplicate fetches.
                    presenter.setLoading(true);
                    // Uses the same tutor-id rule as refreshEnquiries, but without resetting
                    // paging.
                    if (canAddEnquiry)
                        presenter.fetchEnquiries(currentTutor.getTutorId() != presenter.getLoggedInTutorId() ? currentTutor.getTutorId() : -1);
                    else
                        presenter.fetchEnquiries(-1);
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        // Gives the first keystroke a Timer to cancel.
        searchTimer = new Timer();
    }

    /**
     * Acts only when isNotRefreshing() is false, that is, while the layout shows its spinner. A
     * swipe refresh clears every filter, the sort and the selection before reloading.
     */
    private void onSwipeRefresh() {
        if (!isNotRefreshing()) {
            resetFiltersAndRefresh(true);
        }
    }

    @OnClick(R.id.ll_sort_type)
    public void onSortByClicked() {
        showSortSheet();
    }

    /**
     * Builds a fresh sheet on each call. The option matching the presenter's current sort is
     * coloured colorPrimary and the others black.
     */
    public final void showSortSheet() {
        BottomSheetDialog sortSheet = new BottomSheetDialog(this);
        View view1 = getLayoutInflater().inflate(R.layout.layout_bottom_sheet_enquiry_sort, null);
        TextView tvRa = view1.findViewById(R.id.tv_ra);
        tvRa.setText(AppConstants.SortType.RECENTLY_ADDED.getName());
        if (presenter.getSortType() == AppConstants.SortType.RECENTLY_ADDED) {
            tvRa.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
        } else {
            tvRa.setTextColor(ContextCompat.getColor(this, R.color.black));
        }
        TextView tvLm = view1.findViewById(R.id.tv_lm);
        tvLm.setText(AppConstants.SortType.LATEST_MODIFIED.getName());
        if (presenter.getSortType() == AppConstants.SortType.LATEST_MODIFIED) {
            tvLm.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
        } else {
            tvLm.setTextColor(ContextCompat.getColor(this, R.color.black));
        }
        TextView tvFdt = view1.findViewById(R.id.tv_fdt);
        tvFdt.setText(AppConstants.SortType.FOLLOWUP_DATE_TIME.getName());
        if (presenter.getSortType() == AppConstants.SortType.FOLLOWUP_DATE_TIME) {
            tvFdt.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
        } else {
            tvFdt.setTextColor(ContextCompat.getColor(this, R.color.black));
        }
        // Each option dismisses the sheet, colours the sort control as active, stores the sort in
        // the presenter and restarts paging.
        tvRa.setOnClickListener(view -> onSortRecentlyAdded(sortSheet, view));
        tvLm.setOnClickListener(view -> onSortLatestModified(sortSheet, view));
        tvFdt.setOnClickListener(view -> onSortFollowupDateTime(sortSheet, view));
        TextView tvCancel = view1.findViewById(R.id.tv_cancel);
        tvCancel.setOnClickListener(view -> sortSheet.dismiss());
        sortSheet.setContentView(view1);
        sortSheet.show();
    }

    /**
     * Clears bulk selection and greys the filter control. It is used when no filter is set, while
     * resetFilters does the same clearing but colours the control as active.
     */
    public final void resetFilterState() {
        allSelected = 0;
        selectedEnquiries = new ArrayList<>();
        deselectedEnquiries = new ArrayList<>();
        tv_filter.setTextColor(ContextCompat.getColor(this, R.color.colorSecondaryText));
        iv_filter.setColorFilter(ContextCompat.getColor(this, R.color.colorSecondaryText));
    }

    private void onSortRecentlyAdded(BottomSheetDialog sortSheet, View v) {
        sortSheet.dismiss();
        highlightSortState();
        // The sort must be stored before refreshEnquiries, because the fetch reads it from the
        // presenter.
        presenter.setSortType(AppConstants.SortType.RECENTLY_ADDED);
        refreshEnquiries();
    }

    private void onSortLatestModified(BottomSheetDialog sortSheet, View v) {
        sortSheet.dismiss();
        highlightSortState();
        presenter.setSortType(AppConstants.SortType.LATEST_MODIFIED);
        refreshEnquiries();
    }

    private void onSortFollowupDateTime(BottomSheetDialog sortSheet, View v) {
        sortSheet.dismiss();
        highlightSortState();
        presenter.setSortType(AppConstants.SortType.FOLLOWUP_DATE_TIME);
        refreshEnquiries();
    }

    /**
     * Returns the sort control to grey. resetFiltersAndRefresh calls it after clearing the sort
     * type.
     */
    public final void resetSortState() {
        tv_sort_type.setTextColor(ContextCompat.getColor(this, R.color.colorSecondaryText));
        iv_sortType.setColorFilter(ContextCompat.getColor(this, R.color.colorSecondaryText));
    }

    public final void highlightSortState() {
        tv_sort_type.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
        iv_sortType.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_enquiries, menu);
        MenuItem searchItem = menu.findItem(R.id.item_search);
        // The menu's search view reports to this activity's onQueryTextChange (1000 ms delay). The
        // layout's search_view has its own listener with a 500 ms delay.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setQueryHint(getString(R.string.search_by_name_or_course));
        searchView.setOnQueryTextListener(this);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        MenuItem itemSettings = menu.findItem(R.id.item_settings);
        // Settings is shown only when the current tutor is premium and is the logged-in tutor. It
        // stays hidden while currentTutor is null.
        if (currentTutor != null && currentTutor.getPremiumStatus() == AppConstants.YesNo.YES.getValue() && currentTutor.getTutorId() == presenter.getLoggedInTutorId()) {
            itemSettings.setVisible(true);
        } else {
            itemSettings.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.item_add:
                if (canAddEnquiry) {
                    // A premium current tutor can add. A non-premium tutor sees the upgrade sheet
                    // when it is their own account, and an error when it is another tutor's.
                    if (currentTutor.getPremiumStatus() == AppConstants.YesNo.YES.getValue())
                        openAddEnquiry();
                    else {
                        if (currentTutor.getTutorId() == presenter.getLoggedInTutorId())
                            new UpgradeProTutorFragment().show(getSupportFragmentManager(), UpgradeProTutorFragment.TAG);
                        else
                            showError(getString(R.string.owner_premium_expired));
                    }
                } else {
                    showToast(getString(R.string.cant_add_enquiry_msg));
                }
                return true;
            case R.id.item_settings:
                startActivity(new Intent(this, CaretakerSettingsActivity.class).putExtra("PARAM_VIEW_TYPE", 102));
                // break lets super.onOptionsItemSelected supply the return value for the settings
                // item.
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    public final void openAddEnquiry() {
        // An OK result under 9011 reloads the list from page one.
        startActivityForResult(new Intent(this, AddEnquiryActivity.class), 9011);
    }

    @Override
    public boolean onQueryTextChange(String query) {

        // An empty query is applied without the delay, so clearing the box restores the unsearched
        // list at once. Any exclusions made earlier keep the indicator off.
        if (TextUtils.isEmpty(query)) {
            searchQuery = null;
            presenter.setSearchQuery(null);
            refreshEnquiries();
            if (deselectedEnquiries.size() > 0)
                updateSelectAllUi(false);
        } else {
            searchQuery = query;
            // Cancelling discards the previous pending task. For example, typing "ma" and then
            // "mat" within a second sends only "mat" to the presenter.
            searchTimer.cancel();
            searchTimer = new Timer(); // This will create a new Thread
            searchTimer.schedule(new TimerTask() { // task to be scheduled
                @Override
                public void run() {
                    // TimerTask runs on the Timer's own thread, so the presenter call and list
                    // reset are posted to the main thread.
                    handler.post(() -> {
                        presenter.setSearchQuery(query);
                        refreshEnquiries();
                    });
                }
            }, 1000);
        }

        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to the SearchView's default behaviour.
        return false;
    }

    @OnClick(R.id.ll_filter)
    public void onFilterClicked() {
        // Passes the presenter's current filter lists so the filter screen opens with them chosen.
        // The edited lists come back under request code 653.
        Intent i = new Intent(this, EnquiryFilterActivity.class);
        i.putParcelableArrayListExtra("param_statuses", presenter.getStatusFilters());
        i.putParcelableArrayListExtra("param_followups", presenter.getFollowupFilters());
        i.putParcelableArrayListExtra("param_date", presenter.getDateFilters());
        i.putParcelableArrayListExtra("param_activity_status", presenter.getActivityStatusFilters());
        i.putParcelableArrayListExtra("param_assignee", presenter.getAssigneeFilters());
        i.putParcelableArrayListExtra("param_class_sub", presenter.getClassSubjectFilters());
        i.putParcelableArrayListExtra("param_sources", presenter.getSourceFilters());
        startActivityForResult(i, 653);
    }

    private void onHelpVideoClicked(View view) {
        DeepLinkHandler.openHelpVideo(this, helpVideo);
    }

    @OnClick(R.id.cv_tutors)
    public void onCaretakerCardClicked() {
        // The sheet's tutor list is filled by onTutorsFetched, and a tap on a tutor arrives in
        // onTutorSelected.
        userListSheet.show();
    }

    private void onSearchOpened(View view) {
        tv_search.setVisibility(View.GONE);
    }

    /**
     * Returning false lets the SearchView still carry out its default close after the hint label
     * is shown again.
     */
    private boolean onSearchClosed() {
        tv_search.setVisibility(View.VISIBLE);
        return false;
    }

    /**
     * Toggles select-all. Without a query, it flips the whole-list flag; with a query, it changes
     * only the rows loaded for that query and keeps earlier choices for other rows.
     */
    @OnClick(R.id.rl_selected)
    public void checkSelection() {

        //If search is not applied
        if (TextUtils.isEmpty(search_view.getQuery())) {
            // The whole-list flag overrides individual picks, so both exception lists are emptied.
            if (ll_select.getTag().equals(unselectedTag)) {
                allSelected = 1;
                ll_select.setTag(selectedTag);
            } else {
                allSelected = 0;
                ll_select.setTag(unselectedTag);
            }

            selectedEnquiries.clear();
            deselectedEnquiries.clear();
            setSelectionMode(allSelected);
        } else {
            // Example: selected holds enquiries 1 and 2, and the query has loaded 2 and 3.
            // Selecting all removes 2 and 3 from both lists and then adds them to selected, giving
            // 1, 2 and 3. This path expects enquiries to be loaded.
            if (ll_select.getTag().equals(unselectedTag)) {
                searchAllSelected = 1;
                ll_select.setTag(selectedTag);
                //Remove filtered enquiries from selected or deselected list
                selectedEnquiries.removeAll(enquiries);
                deselectedEnquiries.removeAll(enquiries);
                //Add all filtered enquiries in selected list
                selectedEnquiries.addAll(enquiries);
            } else {
                searchAllSelected = 0;
                ll_select.setTag(unselectedTag);
                //Remove filtered enquiries from selected or deselected list
                selectedEnquiries.removeAll(enquiries);
                deselectedEnquiries.removeAll(enquiries);
                //Add all filtered enquiries in deselected list
                deselectedEnquiries.addAll(enquiries);
            }
            // The adapter receives the search toggle as its mode, while allSelected is left
            // unchanged.
            setSelectionMode(searchAllSelected);
        }
    }

    /**
     * With resetAll true, it clears every presenter filter, the date range and the sort, plus the
     * selection and control colours, before reloading. With false, it only reloads.
     */
    public final void resetFiltersAndRefresh(boolean resetAll) {
        if (resetAll) {
            presenter.setStatusFilters(null);
            presenter.setFollowupFilters(null);
            presenter.setDateFilters(null);
            presenter.setStartDate(null);
            presenter.setEndDate(null);
            presenter.setSourceFilters(null);
            presenter.setAssigneeFilters(null);
            presenter.setActivityStatusFilters(null);
            presenter.setClassSubjectFilters(null);

            resetFilterState();

            // Clears the chosen sort, so the presenter falls back to whatever ordering it uses
            // when none is set.
            presenter.setSortType(null);
            resetSortState();
        }

        refreshEnquiries();
    }

    public final void refreshEnquiries() {
        // Empties the accumulated list so the next onEnquiriesFetched starts from page one instead
        // of appending after old rows.
        if (enquiries != null)
            enquiries.clear();
        presenter.resetPaging();
        // Passes -1 when viewing the logged-in tutor's own enquiries or when enquiries cannot be
        // added; otherwise it passes the viewed tutor's id. For example, with logged-in id 5,
        // viewing tutor 9 sends 9 and viewing tutor 5 sends -1.
        if (canAddEnquiry)
            presenter.fetchEnquiries(currentTutor.getTutorId() != presenter.getLoggedInTutorId() ? currentTutor.getTutorId() : -1);
        else
            presenter.fetchEnquiries(-1);
    }

    @Override
    public void showRefreshing() {
        swipe_refresh_layout.setRefreshing(true);
    }

    @Override
    public void hideRefreshing() {
        swipe_refresh_layout.setRefreshing(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Takes every filter list and the date range from the filter screen, even if they are
        // unchanged, and then reloads.
        if (requestCode == 653 && resultCode == RESULT_OK) {
            //Get the params here
            presenter.setStatusFilters(data.getParcelableArrayListExtra("param_statuses"));
            presenter.setFollowupFilters(data.getParcelableArrayListExtra("param_followups"));
            presenter.setDateFilters(data.getParcelableArrayListExtra("param_date"));
            presenter.setActivityStatusFilters(data.getParcelableArrayListExtra("param_activity_status"));
            presenter.setAssigneeFilters(data.getParcelableArrayListExtra("param_assignee"));
            presenter.setClassSubjectFilters(data.getParcelableArrayListExtra("param_class_sub"));
            presenter.setSourceFilters(data.getParcelableArrayListExtra("param_sources"));
            presenter.setStartDate(data.getStringExtra("param_start_date"));
            presenter.setEndDate(data.getStringExtra("param_end_date"));

            // if any filter has been set
            if (data.getBooleanExtra("param_is_any_set", false)) {
                resetFilters();
            } else
                resetFilterState();

            refreshEnquiries();
        }

        if (requestCode == 868 && resultCode == RESULT_OK) {
            refreshEnquiries();
        }

        if (requestCode == 9011 && resultCode == RESULT_OK) {
            refreshEnquiries();
        }

        // Code 123 is the assign-lead screen. After an assignment, all filters and the sort are
        // cleared before reloading.
        if (requestCode == 123 && resultCode == RESULT_OK) {
            resetFiltersAndRefresh(true);
        }
    }

    /**
     * Chooses the current tutor from the fetched tutors, keeping only premium ones.
     */
    @Override
    public void onTutorsFetched(GetTutorsModel getTutorsModel) {

        //If Tutors list is empty then can't add Enquiry
        if (getTutorsModel.getGetTutors().getTutorsList().size() < 1) {
            canAddEnquiry = false;
        }

        //If there is only one tutor and PremiumStatus is ACTIVE then set current tutor and hide the CardView
        else if (getTutorsModel.getGetTutors().getTutorsList().size() < 2) {
            TutorBaseModel model = getTutorsModel.getGetTutors().getTutorsList().get(0);

            //if PremiumStatus is active
            if (model.getPremiumStatus() == AppConstants.YesNo.YES.getValue()) {
                setCurrentTutor(model);
                cv_tutors.setVisibility(View.GONE);
            }
            //if PremiumStatus is not active
            else {
                canAddEnquiry = false;
            }
        } else {

            cv_tutors.setVisibility(View.VISIBLE);

            // With two or more tutors, only premium tutors go into the sheet. The one whose id
            // matches presenter.getCurrentTutorId() becomes current. For example, with A (not
            // premium), B (premium, id 7) and C (premium, id 9) and a stored id of 9, the sheet
            // shows B and C and C is chosen.
            tutorsAdapter.clearTutors();
            boolean isCurrentTutorPresent = false;

            for (TutorBaseModel model : getTutorsModel.getGetTutors().getTutorsList()) {
                if (model.getPremiumStatus() == AppConstants.YesNo.YES.getValue()) {
                    tutorsAdapter.addTutor(model);

                    //If Current_Tutor_ID is found in the list
                    if (model.getTutorId() == presenter.getCurrentTutorId()) {
                        setCurrentTutor(model);
                        isCurrentTutorPresent = true;
                    }
                }
            }

            //If Current_Tutor_ID is not present in the list
            if (!isCurrentTutorPresent) {

                if (tutorsAdapter.getItemCount() < 1) {
                    canAddEnquiry = false;
                } else {
                    setCurrentTutor((TutorBaseModel) tutorsAdapter.getTutors().get(0));
                }
            }
        }

        // setCurrentTutor already refreshed whenever a tutor was chosen. This covers the paths
        // where none was chosen, which then load with -1.
        if (!canAddEnquiry) {
            refreshEnquiries();
        }
    }

    @Override
    public boolean isNotRefreshing() {
        // Also returns false when the layout is not bound.
        return swipe_refresh_layout != null && !swipe_refresh_layout.isRefreshing();
    }

    @Override
    public void onEnquiriesFetched(EnquiryListModel enquiriesModel) {

        if (this.enquiries == null)
            enquiries = new ArrayList<>();

        // Appends because each call delivers one page. refreshEnquiries clears the list beforehand
        // when paging restarts.
        this.enquiries.addAll(enquiriesModel.getEnquiryModel().getEnquiries());

        enquiriesAdapter.setEnquiries(enquiries, allSelected, selectedEnquiries, deselectedEnquiries);

        if (enquiriesAdapter.getItemCount() < 1)
            tv_no_enquiries.setVisibility(View.VISIBLE);
        else
            tv_no_enquiries.setVisibility(View.GONE);

        //If search is not applied
        if (TextUtils.isEmpty(search_view.getQuery())) {
            if (allSelected == 1 && deselectedEnquiries.size() == 0) {
                updateSelectAllUi(true);
            } else {
                updateSelectAllUi(false);
            }
        } else {
            updateSelectAllUi(enquiriesAdapter.isAllSelected());
        }

        // Forces the indicator off for a partial selection. For example, with 30 loaded and 10
        // selected, 30 > 10, so it shows unselected; any deselection also does.
        if ((selectedEnquiries.size() > 0 && enquiries.size() > selectedEnquiries.size()) || (deselectedEnquiries.size() > 0))
            updateSelectAllUi(false);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.enquiries));
            // The subtitle shows the server's total count, not just the rows loaded so far.
            getSupportActionBar().setSubtitle(String.format(Locale.getDefault(), getString(R.string.total_no_enquiries), enquiriesModel.getEnquiryModel().getTotalCount()));
        }

        // Open the enquiry whose id was sent with the intent, only once
        if (!enquiryIdApplied && getIntent().hasExtra("PARAM_ENQUIRY_ID")
                && getIntent().getStringExtra("PARAM_ENQUIRY_ID") != null) {
            try {
                // The id arrives as a string. If it is not numeric, the exception is logged and
                // the flag stays false, so the next page tries again.
                int enquiryId = Integer.parseInt(getIntent().getStringExtra("PARAM_ENQUIRY_ID"));
                enquiriesAdapter.openEnquiry(enquiryId);
                enquiryIdApplied = true;
            } catch (Exception e) { ErrorLogger.logException(e); }
        }

    }

    /**
     * Keeps the ll_select tag and the indicator's look in step, because checkSelection decides its
     * toggle from the tag.
     */
    public final void updateSelectAllUi(boolean isAllSelected) {
        if (isAllSelected)
            ll_select.setTag(selectedTag);
        else
            ll_select.setTag(unselectedTag);

        if (isAllSelected) {
            tv_select.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            rl_selected.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.shape_circle_filled_green));
        } else {
            tv_select.setTextColor(ContextCompat.getColor(this, R.color.colorSecondaryText));
            rl_selected.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.shape_circle_filled_white_gray_outline));
        }
    }

    @Override
    public void onTutorSelected(TutorBaseModel tutorModel) {
        // Stores the chosen id and restarts this screen. The new instance's onTutorsFetched
        // matches tutors against presenter.getCurrentTutorId().
        presenter.setCurrentTutorId(tutorModel.getTutorId());
        startActivity(new Intent(this, EnquiriesActivity.class));
        finish();
    }

    public final void injectDependencies() {
        // The presenter must be injected before onAttach, and the views must be bound before any
        // setup touches them.
        getActivityComponent().inject(this);
        setUnBinder(ButterKnife.bind(this));
        presenter.onAttach(this);
    }

    /**
     * Builds the "view as" sheet once. Its adapter starts with no tutors and is filled by
     * onTutorsFetched.
     */
    public final void setupUserSheet() {

        userListSheet = new BottomSheetDialog(this);
        View view1 = getLayoutInflater().inflate(R.layout.layout_bottom_sheet_user_list, null);
        TextView tv_heading = view1.findViewById(R.id.tv_heading);
        RecyclerView rvUsersRv = view1.findViewById(R.id.rv_users);
        TextView tvCancel = view1.findViewById(R.id.tv_cancel);

        tv_heading.setText(getString(R.string.view_as));

        // -1 marks no tutor as selected until setCurrentTutor sets the real id.
        tutorsAdapter = new CaretakerTutorsAdapter(this, new ArrayList<>(), -1, this);
        rvUsersRv.setAdapter(tutorsAdapter);
        rvUsersRv.setLayoutManager(new LinearLayoutManager(this));


        tvCancel.setOnClickListener(this::onUserListCancel);

        userListSheet.setContentView(view1);
    }

    public final void setupHelpVideo() {
        if (presenter.getHelpVideos() != null) {
            for (HelpVideoData video : presenter.getHelpVideos()) {
                // The first non-null video whose type matches the enquiry type is used.
                if (video != null && video.getType().equals(AppConstants.HelpVideoType.ENQUIRY.getValue())) {
                    helpVideo = video;
                    break;
                }
            }
            // The banner needs both a matching video and the presenter's permission to show help
            // videos. The click listener is attached either way.
            if (helpVideo != null && presenter.shouldShowHelpVideos()) {
                ll_help_videos.setVisibility(View.VISIBLE);
                TextView tv = ll_help_videos.findViewById(R.id.tv_help_text);
                tv.setText(helpVideo.getButtonText());
            } else
                ll_help_videos.setVisibility(View.GONE);

            ll_help_videos.setOnClickListener(this::onHelpVideoClicked);
        }
    }

    /**
     * Builds the bulk-action sheet with two options, assign lead and send SMS, each opening its
     * screen with the current selection.
     */
    public final void setupChatsSheet() {
        chatsSheet = new BottomSheetDialog(this);
        View view1 = getLayoutInflater().inflate(R.layout.layout_bottomsheet_chats_new, null);

        TextView tvOption1 = view1.findViewById(R.id.tv_option_1);
        TextView tvOption2 = view1.findViewById(R.id.tv_option_2);
        TextView tvOptionCancel = view1.findViewById(R.id.tv_cancel);
        tvOption1.setVisibility(View.VISIBLE);
        tvOption2.setVisibility(View.VISIBLE);

        tvOption1.setText(getString(R.string.assign_lead));
        tvOption2.setText(getString(R.string.send_sms));

        tvOption1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_assign_lead, 0, 0, 0);
        tvOption2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_send_sms, 0, 0, 0);

        tvOption1.setOnClickListener(this::onAssignLeadClicked);
        tvOption2.setOnClickListener(this::onSendSmsClicked);
        tvOptionCancel.setOnClickListener(this::onChatsCancel);
        chatsSheet.setContentView(view1);
    }

    private void onAssignLeadClicked(View view) {
        chatsSheet.dismiss();
        assignLeads();
    }

    private void onSendSmsClicked(View view) {
        chatsSheet.dismiss();
        sendMultiEnquirySms();
    }

    private void onChatsCancel(View view) {
        chatsSheet.dismiss();
    }

    private void onUserListCancel(View view) {
        userListSheet.dismiss();
    }

    public final void setupSearchView() {
        // Gives the layout search field's plate a white background.
        search_view.findViewById(R.id.search_plate).setBackgroundColor(getResources().getColor(R.color.white));
        search_view.setOnSearchClickListener(this::onSearchOpened);
        search_view.setOnCloseListener(this::onSearchClosed);

        search_view.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {

                if (TextUtils.isEmpty(query)) {
                    searchQuery = null;
                    presenter.setSearchQuery(null);
                    refreshEnquiries();
                    if (deselectedEnquiries.size() > 0)
                        updateSelectAllUi(false);
                } else {
                    searchQuery = query;
                    searchTimer.cancel();
                    searchTimer = new Timer(); // This will create a new Thread
                    // Same debounce as the activity's onQueryTextChange, but with a 500 ms delay.
                    searchTimer.schedule(new TimerTask() { // task to be scheduled
                        @Override
                        public void run() {
                            handler.post(() -> {
                                presenter.setSearchQuery(query);
                                refreshEnquiries();
                            });
                        }
                    }, 500);
                }

                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });
    }

    /**
     * Creates a fresh sheet for each call to show text too long for its row.
     */
    public final void showTextSheet(String message) {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        View contentView = getLayoutInflater().inflate(R.layout.layout_all_text_bottom_sheet, null);
        TextView tvCancel = contentView.findViewById(R.id.tv_cancel);
        TextView tvDesc = contentView.findViewById(R.id.tv_desc);
        tvDesc.setText(message);
        tvCancel.setOnClickListener(v -> bottomSheetDialog.dismiss());
        bottomSheetDialog.setContentView(contentView);
        bottomSheetDialog.show();
    }

    /**
     * Clears bulk selection like resetFilterState, but colours the filter control as active
     * because at least one filter is set.
     */
    public final void resetFilters() {
        allSelected = 0;
        selectedEnquiries = new ArrayList<>();
        deselectedEnquiries = new ArrayList<>();
        tv_filter.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
        iv_filter.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary));
    }

    public final void assignLeads() {

        // Nothing is chosen when select-all is off and no enquiry is picked, so only a toast is
        // shown.
        if (allSelected == 0 && selectedEnquiries.size() == 0) {
            showToast(getString(R.string.select_some_enquiry));
            return;
        }

        JsonObject object = new JsonObject();
        // The receiving side gets the selection as a flag plus explicit ids, along with the
        // current query and filters, rather than a full list of ids.
        object.addProperty("isAllSelected", allSelected == 1);
        object.addProperty("search", searchQuery);
        // Building the selected array also sets recipientLabel as a side effect.
        object.add("selectedArray", buildEnquiryIdArray(true));
        object.add("deSelectedArray", buildEnquiryIdArray(false));
        object.addProperty("followUpType", presenter.getFollowUpTypeParam());
        object.addProperty("status", presenter.getStatusParam());
        object.addProperty("source", presenter.buildFilterParam(presenter.getSourceFilters(), 1));
        object.addProperty("activitystatus", presenter.getActivityStatusParam());
        object.addProperty("assignedTo", presenter.buildFilterParam(presenter.getAssigneeFilters(), 2));
        object.addProperty("subject", presenter.buildFilterParam(presenter.getClassSubjectFilters(), 1));
        object.addProperty("startDate", presenter.getStartDate());
        object.addProperty("endDate", presenter.getEndDate());

        // An OK result under 123 clears all filters and reloads.
        startActivityForResult(new Intent(this, AssignLeadActivity.class).putExtra("param_send_json", object.toString()).putExtra("PARAM_TYPE", 2), 123);
    }

    /**
     * Collects the ids from the selected or the deselected list. Only the selected pass updates
     * recipientLabel; the deselected pass leaves it as it was.
     */
    public final JsonArray buildEnquiryIdArray(boolean isSelected) {
        ArrayList<Enquiry> list = new ArrayList<>();
        JsonArray jsonArray = new JsonArray();
        if (isSelected)
            list = selectedEnquiries;
        else
            list = deselectedEnquiries;
        // The label ends up as the last enquiry's name. For selected enquiries A and B, it is B
        // wrapped in the name_and_others format. For a single enquiry A, it is just A's name. An
        // empty list leaves the earlier label in place.
        if (list.size() > 0) {
            for (Enquiry enq : list) {
                jsonArray.add((enq.getId()));
                if (isSelected) {
                    recipientLabel = enq.getName();
                    if (list.size() > 1)
                        recipientLabel = String.format(getString(R.string.name_and_others), recipientLabel);
                }
            }
        }
        return jsonArray;
    }

    /**
     * Matches by id with a linear scan, so a different Enquiry object with the same id counts as
     * present.
     */
    public final boolean containsEnquiryInList(Enquiry enquiry, ArrayList<Enquiry> list) {
        for (Enquiry enq : list) {
            if (enq.getId() == enquiry.getId()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Switches the whole screen to this tutor: the sheet highlight, the presenter's current id,
     * the header card and the toolbar. It then reloads from page one.
     */
    public final void setCurrentTutor(TutorBaseModel trainerModel) {
        this.currentTutor = trainerModel;
        tutorsAdapter.setSelectedTutorId(trainerModel.getTutorId());
        presenter.setCurrentTutorId(trainerModel.getTutorId());

        tv_name.setText(trainerModel.getName());
        ImageLoader.loadImageWithInitials(iv_dp, trainerModel.getImageUrl(), trainerModel.getName());

        // setupToolbar calls setSupportActionBar again, which has AppCompat rebuild the options
        // menu, so the settings item visibility is re-evaluated for the new tutor.
        setupToolbar();
        refreshEnquiries();
    }

    /**
     * Uses the layout toolbar as the action bar, with a back arrow that onOptionsItemSelected
     * handles through android.R.id.home.
     */
    public final void setupToolbar() {
        Toolbar toolbar = findViewById(co.valmera.app.R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.enquiries);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public final void sendMultiEnquirySms() {
        // Same guard as assignLeads: with nothing chosen, only a toast is shown.
        if (allSelected == 0 && selectedEnquiries.size() == 0) {
            showToast(getString(R.string.select_some_enquiry));
            return;
        }

        JsonObject object = new JsonObject();
        // The payload has the same shape as assignLeads, but with the key names this screen sends:
        // allSelected, enquiryIdArray, deselectedArray and assignedLead.
        object.addProperty("allSelected", allSelected == 1);
        object.addProperty("search", searchQuery);
        object.add("enquiryIdArray", buildEnquiryIdArray(true));
        object.add("deselectedArray", buildEnquiryIdArray(false));
        object.addProperty("followUpType", presenter.getFollowUpTypeParam());
        object.addProperty("status", presenter.getStatusParam());
        object.addProperty("source", presenter.buildFilterParam(presenter.getSourceFilters(), 1));
        object.addProperty("activitystatus", presenter.getActivityStatusParam());
        object.addProperty("assignedLead", presenter.buildFilterParam(presenter.getAssigneeFilters(), 2));
        object.addProperty("subject", presenter.buildFilterParam(presenter.getClassSubjectFilters(), 1));
        object.addProperty("startDate", presenter.getStartDate());
        object.addProperty("endDate", presenter.getEndDate());

        // recipientLabel is read when this intent is built, which is after
        // buildEnquiryIdArray(true) has set it above. An OK result under 555 triggers no refresh
        // here.
        startActivityForResult(new Intent(this, CreateMessageActivity.class)
                .putExtra("PARAM_ENQUIRY_JSON", new Gson().toJson(object))
                .putExtra("param_message_type", "TYPE_MULTI_ENQUIRY_SMS")
                .putExtra("PARAM_MULTI_ENQUIRY_SMS_RECIPIENT_LABEL", recipientLabel), 555);
    }

    @OnClick(R.id.ll_select)
    public void sendSMSToEnquiries() {
        // Tapping ll_select opens the bulk-action sheet, unless it is already showing; the
        // select-all toggle itself is on rl_selected.
        if (chatsSheet != null && !chatsSheet.isShowing())
            chatsSheet.show();
    }

    /**
     * Mode 1 tells the adapter to select every row and 0 to clear them. The indicator follows the
     * same value.
     */
    public final void setSelectionMode(int mode) {
        if (enquiriesAdapter != null) {
            enquiriesAdapter.setSelectAllMode(mode);
        }
        updateSelectAllUi(mode == 1);
    }

}
