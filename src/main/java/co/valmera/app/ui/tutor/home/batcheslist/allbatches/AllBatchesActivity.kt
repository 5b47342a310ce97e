/*
 * Shows a list of batches, either archived ones (type 1, the default) or all batches, with
 * debounced search, a sort popup for the non-archived list, pull-to-refresh and page-by-page
 * loading on scroll. The activity is the view for BatchesPresenter. Every load goes through
 * presenter.fetchBatches(refresh flag, query, sortBy, type), and results come back through
 * onBatchesFetched and the loading callbacks. onCreate must bind the layout and inject the
 * presenter before setupViews, because setup fires the first fetch. The search subscription lives
 * until onDestroy disposes it.
 */
package co.valmera.app.ui.tutor.home.batcheslist.allbatches

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.batchV2.BatchesListingModel
import co.valmera.app.databinding.ActivityAllBatchesBinding
import co.valmera.app.databinding.LayoutBatchBinding
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.utils.ViewUtils
import co.valmera.app.ui.tutor.batchdetails.BatchDetailsActivity
import co.valmera.app.ui.tutor.home.batcheslist.BatchesPresenter
import co.valmera.app.ui.tutor.home.batcheslist.BatchesView
import co.valmera.app.ui.tutor.home.batcheslist.adapter.BatchesAdapter
import co.valmera.app.utils.rx.BackPressedEvent
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class AllBatchesActivity : BaseActivity(), BatchesView {
    companion object {
        /**
         * The type travels under "PARAM_TYPE". setupViews reads it back with a default of 1, so an
         * intent without it opens the archived list.
         */
        fun createIntent(context: Context, type: Int): Intent {
            return Intent(context, AllBatchesActivity::class.java)
                .putExtra("PARAM_TYPE", type)
        }
    }

    @Inject
    lateinit var presenter: BatchesPresenter<BatchesView>

    private lateinit var binding: ActivityAllBatchesBinding
    private lateinit var layoutBatch: LayoutBatchBinding
    /**
     * Created in setupSearch. The safe calls make any text change before that a no-op.
     */
    private var searchSubject: PublishSubject<String>? = null
    private var searchDisposable: Disposable? = null
    private var batchesAdapter: BatchesAdapter? = null
    private var sortMenu: PopupMenu? = null
    /**
     * 1 means the archived list. Any other value shows all batches with sorting. The value is
     * replaced from the intent in setupViews.
     */
    private var type: Int = 1
    /**
     * Sort key passed to the presenter: empty for archived lists, otherwise "batchName" or
     * "createdAt". The menu handlers compare against it so picking the current option again skips
     * a refetch.
     */
    private var sortBy = ""

    override fun hideRefreshLoading() {
        hideLoading()
        binding.swipeRefreshLayout.isRefreshing = false
    }

    override fun isNotRefreshing(): Boolean {
        return !binding.swipeRefreshLayout.isRefreshing
    }

    /**
     * The text is set only when count is not -1. Type 1 uses the archived plural, so a count of 3
     * becomes the x_archived_batch quantity string for 3, while other types use x_batch.
     */
    private fun showArchivedCount(count: Int) {
        layoutBatch.tvArchivedCount.visibility = ViewUtils.getVisibility(ViewUtils.isValid(count))
        if (count != -1) {
            layoutBatch.tvArchivedCount.text = resources.getQuantityString(if (type == 1) R.plurals.x_archived_batch else R.plurals.x_batch, count, count)
        }
    }

    /**
     * presenter is lateinit, so any presenter call before this line throws.
     */
    private fun injectDependencies() {
        getActivityComponent().inject(this)
        presenter.attachView(this)
    }

    /**
     * Each option updates the label and, only if the key changes, reloads from the first page with
     * the current query. It returns true for handled items and false otherwise.
     */
    private fun setupSortMenu() {
        sortMenu = PopupMenu(this, layoutBatch.llSort).apply {
            menuInflater?.inflate(R.menu.menu_batches_sort, menu)
        }
        sortMenu?.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.sort_option_batch_name -> {
                    layoutBatch.tvSortBy.setText(R.string.sort_by_batch_name)

                    if (sortBy != "batchName") {
                        sortBy = "batchName"
                        presenter.fetchBatches(true, layoutBatch.searchView.query.toString(), sortBy, type)
                    }
                    return@setOnMenuItemClickListener true
                }
                R.id.sort_option_recently_added -> {
                    layoutBatch.tvSortBy.setText(R.string.sort_by_recently_added)
                    if (sortBy != "createdAt") {
                        sortBy = "createdAt"
                        presenter.fetchBatches(true, layoutBatch.searchView.query.toString(), sortBy, type)
                    }
                    return@setOnMenuItemClickListener true
                }
            }
            return@setOnMenuItemClickListener false
        }
    }

    private fun setupSearch() {
        val searchPlate: View = layoutBatch.searchView.findViewById(R.id.search_plate)
        searchPlate.setBackgroundColor(resources.getColor(R.color.white))
        searchSubject = PublishSubject.create()

        // debounce waits for 750 ms of quiet, so typing "abc" quickly sends only "abc". Results
        // are delivered on the main thread because the presenter updates views. An error is only
        // printed, and it ends the subscription, so later typing no longer searches.
        searchDisposable = searchSubject
            ?.debounce(750L, TimeUnit.MILLISECONDS)
            ?.subscribeOn(io.reactivex.schedulers.Schedulers.io())
            ?.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            ?.subscribe({ query ->
                presenter.fetchBatches(true, query, sortBy, type)

            }, { t ->
                t.printStackTrace()
            })

        // Expanding the search hides the title. Closing restores it, and returning false keeps
        // SearchView's default close behaviour.
        layoutBatch.searchView.setOnSearchClickListener {
            layoutBatch.titleLayout.visibility = View.GONE
        }
        layoutBatch.searchView
            .setOnCloseListener {
                layoutBatch.titleLayout.visibility = View.VISIBLE
                return@setOnCloseListener false
            }

        layoutBatch.searchView
            .setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                // Returning false leaves submit to SearchView. The fetch already comes from the
                // debounced text change.
                override fun onQueryTextSubmit(query: String): Boolean {
                    return false
                }

                override fun onQueryTextChange(newText: String): Boolean {
                    searchSubject?.onNext(newText)
                    return true
                }
            })

        layoutBatch.searchButton.setOnClickListener {
            if (layoutBatch.searchView.isIconified) {
                layoutBatch.titleLayout.visibility = View.GONE
                layoutBatch.searchView.isIconified = false
            }
        }
    }

    private fun setupToolbar() {
        binding.toolbar.run {
            setNavigationIcon(R.drawable.ic_arrow_back)
            title = getString(if (type == 1) R.string.archived_batches else R.string.all_batches)
        }
        // supportActionBar is null until setSupportActionBar runs, so the !! depends on this
        // order.
        setSupportActionBar(binding.toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    private fun setupViews() {
        // Type 1 lists archived batches, which have no sorting
        type = intent.getIntExtra("PARAM_TYPE", 1)
        setupToolbar()
        setupSearch()

        val isArchived = type == 1

        layoutBatch.llSort.visibility = ViewUtils.getVisibility(!isArchived)

        // Archived lists send an empty sort key and get no menu. Other lists start sorted by
        // "createdAt".
        if (isArchived) {
            sortBy = ""
        } else {
            sortBy = "createdAt"
            setupSortMenu()

            if (sortBy == "batchName")
                layoutBatch.tvSortBy.setText(R.string.sort_by_batch_name)
            else
                layoutBatch.tvSortBy.setText(R.string.sort_by_recently_added)
        }

        layoutBatch.rvBatches.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        // The adapter starts empty and is filled by onBatchesFetched. A click opens batch details
        // with request code 1011, which onActivityResult checks.
        batchesAdapter = BatchesAdapter(
            arrayListOf(),
            object : BatchesAdapter.BatchClickListener {
                override fun onBatchClicked(batch: BatchesListingModel.BatchNew) {
                    val intent = Intent(this@AllBatchesActivity, BatchDetailsActivity::class.java)
                        .putExtra("PARAM_BATCH_CODE", batch.batchCode)
                    startActivityForResult(intent, 1011)
                }
            })

        layoutBatch.rvBatches.adapter = batchesAdapter

        // First page: refresh is true and the query is empty.
        presenter.fetchBatches(true, "", sortBy, type)

        layoutBatch.rvBatches.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                val layoutManager = recyclerView.layoutManager as LinearLayoutManager?

                if (layoutManager!!.findLastVisibleItemPosition() + 1 == recyclerView.adapter!!.itemCount)
                    if (!presenter.isLoading() && presenter.hasMorePages())
                        presenter.fetchBatches(false, layoutBatch.searchView.query.toString(), sortBy, type)
            }
        })

        // The refetch runs only while the layout reports refreshing. Non-archived lists reset to
        // "createdAt". A non-empty query reopens a collapsed search view so the active filter
        // stays visible.
        binding.swipeRefreshLayout.setOnRefreshListener {
            if (!isNotRefreshing()) {
                if (type != 1) {
                    layoutBatch.tvSortBy.setText(R.string.sort_by_recently_added)
                    sortBy = "createdAt"
                }

                if (!TextUtils.isEmpty(layoutBatch.searchView.query)) {
                    if (layoutBatch.searchView.isIconified) {
                        layoutBatch.titleLayout.visibility = View.GONE
                        layoutBatch.searchView.isIconified = false

                    }
                }

                presenter.fetchBatches(true, layoutBatch.searchView.query.toString(), sortBy, type)
            }
        }
        layoutBatch.llSort.setOnClickListener { sortMenu?.show() }
        // This replaces the searchButton listener set in setupSearch.
        layoutBatch.searchButton.setOnClickListener { onSearchClicked() }

        if (type == 1) {
            layoutBatch.tvNoBatches.text = getString(R.string.no_archived_batches)
            layoutBatch.noBatchesAction.visibility = View.GONE
        }
    }

    /**
     * Result 12322 from batch details reloads the first page with an empty query and an empty sort
     * key for either type.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            1011 -> {
                if (resultCode == 12322) {
                    presenter.fetchBatches(true, "", "", type)
                }
            }
        }
    }

    /**
     * Sends BackPressedEvent on the application event bus before finishing.
     */
    override fun onBackPressed() {
        (application as ValmeraApplication).getEventBus().send(BackPressedEvent())
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAllBatchesBinding.inflate(layoutInflater)
        setContentView(binding.root)
        layoutBatch = binding.layoutBatch

        injectDependencies()
        setupViews()
    }

    /**
     * Disposing stops a pending debounced query from reaching the presenter after destroy.
     */
    override fun onDestroy() {
        searchDisposable?.dispose()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow goes through onBackPressed, so it also sends the event.
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    fun onSearchClicked() {
        if (layoutBatch.searchView.isIconified) {
            layoutBatch.titleLayout.visibility = View.GONE
            layoutBatch.searchView.isIconified = false
        }
    }

    override fun showRefreshLoading() {
        showLoading()
        binding.swipeRefreshLayout.isRefreshing = true
    }

    /**
     * isRefresh is passed to the adapter so it can tell a first page from a later one. The shown
     * count is archivedBatchesCount for type 1 and totalBatchesCount otherwise, and the !! throws
     * if that field is null. The header is shown only when the adapter holds items. batchesLayout
     * becomes visible whenever the adapter exists.
     */
    override fun onBatchesFetched(totalBatches: BatchesListingModel.TotalBatchesNew, isRefresh: Boolean) {
        batchesAdapter?.updateBatches(totalBatches.batchList, isRefresh)
        val archivedBatchesCount = if (type == 1) totalBatches.archivedBatchesCount else totalBatches.totalBatchesCount
        showArchivedCount(archivedBatchesCount!!)
        layoutBatch.llListHeader.visibility = ViewUtils.getVisibility(!ViewUtils.isEqual(batchesAdapter?.itemCount, 0))
        batchesAdapter?.itemCount?.let {
            layoutBatch.batchesLayout.visibility = View.VISIBLE
        }
    }
}
