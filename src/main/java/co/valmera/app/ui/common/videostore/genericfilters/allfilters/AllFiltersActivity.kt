/*
 * Shows a paged, searchable list of filter options for one filter type and returns the user's
 * picks to the screen that started it. onCreate reads the type id, title, selection mode, earlier
 * picks and a position from the launching intent. It then injects and attaches the presenter,
 * builds the adapter, and wires paging on scroll, pull-to-refresh and a debounced search stream.
 * The presenter answers through showFilters, showRefreshing and hideRefreshing, while the
 * selection listener keeps selectedItems up to date. Done puts that map and the original position
 * into a RESULT_OK result and finishes.
 */
package co.valmera.app.ui.common.videostore.genericfilters.allfilters

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.base.NameId
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.videostore.genericfilters.FilterAdapter
import co.valmera.app.utils.AppConstants
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.activity_all_filters.*
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class AllFiltersActivity : BaseActivity(), FilterView {

    companion object

    @Inject
    lateinit var presenter: FilterPresenter<FilterView>
    var adapter: FilterAdapter? = null
    private var position: Int? = null
    var typeId = -1
    private var title: String? = null
    var type: String? = null
    private var searchEditText: EditText? = null
    private var searchSubject: io.reactivex.subjects.PublishSubject<String>? = null
    private var searchDisposable: Disposable? = null
    /**
     * Current picks keyed by NameId id, so selecting the same id twice keeps one entry; it is
     * handed to the adapter and returned as the result.
     */
    var selectedItems: HashMap<Int, NameId> = hashMapOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_all_filters)
        if (intent != null) {
            typeId = intent.getIntExtra("EXTRA_TYPE_ID", -1)
            title = intent.getStringExtra("EXTRA_TITLE")
            type = intent.getStringExtra("EXTRA_TYPE")
            // A map passed under SELECTED_IDS has its entries copied in; when it is absent or not
            // a HashMap, the selection starts empty.
            if (intent.getSerializableExtra("SELECTED_IDS") != null
                    && intent.getSerializableExtra("SELECTED_IDS") is HashMap<*, *>) {
                val selectedList = intent.getSerializableExtra("SELECTED_IDS") as HashMap<Int, NameId>
                for ((key, value) in selectedList) {
                    selectedItems[key] = value
                }
            } else {
                selectedItems = hashMapOf()
            }
            // This screen does not otherwise use position; it is only put back into the result
            // unchanged.
            position = intent.getIntExtra("POSITION", -1)
        }
        setSupportActionBar(toolbar)
        supportActionBar?.title = title ?: ""
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        searchEditText = findViewById(co.valmera.app.R.id.et_search)
        searchEditText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(query: CharSequence?, start: Int, before: Int, count: Int) {
                // Every edit pushes the whole text, with null sent as an empty string; until
                // searchSubject is created further down in onCreate, the safe call drops these
                // values.
                searchSubject?.onNext(query?.toString() ?: "")
            }

        })
        // Injection must come before any presenter use, because reading the lateinit presenter
        // earlier throws.
        getActivityComponent().inject(this)
        presenter.onAttach(this)
        swipeRefreshLayoutAllFilters.setOnRefreshListener {
            // Refresh asks for the first page again with reset true and no query, then clears the
            // search box. Clearing also emits "" into the search stream, so a second fetch with ""
            // follows 750 ms later.
            presenter.fetchFilters(true, null, typeId)
            searchEditText?.setText("")
        }
        rvAllFilters?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val position = layoutManager.findLastVisibleItemPosition()
                // Load the next page once the last item becomes visible
                if (rvAllFilters?.adapter != null) {
                    // Paging fires when the last visible index is the final item: with 20 items,
                    // index 19 gives 19 + 1 == 20.
                    if (position + 1 == rvAllFilters.adapter?.itemCount) {
                        // Scroll events keep arriving while a page loads, so the isLoading and
                        // hasMore checks stop duplicate requests and requests past the last page.
                        if (!presenter.isLoading() && presenter.hasMore()) {
                            presenter.fetchFilters(false, searchEditText?.text.toString(), typeId)
                        }
                    }
                }
            }
        })

        // Only the exact string "radio" selects RADIO; "check", null and any other value fall back
        // to CHECK.
        adapter = FilterAdapter(-1, false, when {
            type == "check" -> {
                AppConstants.SelectionType.CHECK
            }
            type == "radio" -> {
                AppConstants.SelectionType.RADIO
            }
            else -> {
                AppConstants.SelectionType.CHECK
            }
        }, ArrayList(), object : FilterAdapter.SelectionListener {
            override fun onSelectionLimitReached(position: Int, minSelectionAllowed: Int, maxSelectionAllowed: Int, pos: Int, sectionIndex: Int) {
            }

            // Radio keeps only the newest item and redraws everything so the old one is unchecked.
            // Check and every other type add or remove by id.
            override fun onItemSelected(position: Int, selectedItem: NameId, isChecked: Boolean) {
                if (type.equals("radio", ignoreCase = true)) {
                    selectedItems.clear()
                    selectedItems[selectedItem.id] = selectedItem
                    adapter?.notifyDataSetChanged()
                } else {
                    if (isChecked)
                        selectedItems[selectedItem.id] = selectedItem
                    else
                        selectedItems.remove(selectedItem.id)
                }
            }
        })
        // The adapter receives the selection map before any items are loaded.
        adapter?.setSelectedItems(selectedItems)
        rvAllFilters?.layoutManager = LinearLayoutManager(this)
        rvAllFilters?.adapter = adapter
        // Initial load: the first page, no query, and reset false.
        presenter.fetchFilters(false, null, typeId)

        searchSubject = io.reactivex.subjects.PublishSubject.create()
        // debounce only forwards text that stays unchanged for 750 ms, so typing "abc" quickly
        // causes one fetch with "abc". Results are observed on the main thread before the
        // presenter is called. An error is printed, and it also ends the stream.
        searchDisposable = searchSubject?.debounce(750, TimeUnit.MILLISECONDS)
                ?.subscribeOn(io.reactivex.schedulers.Schedulers.io())
                ?.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                ?.subscribe({
                    presenter.fetchFilters(false, it, typeId)
                }, {
                    it.printStackTrace()
                })

        btn_done.setOnClickListener {
            val intent = Intent()
            // The whole id-to-NameId map goes back as a Serializable extra under the same key the
            // caller used to send it.
            intent.putExtra("SELECTED_IDS", selectedItems)
            intent.putExtra("POSITION", position)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    override fun onDestroy() {
        // The search stream is completed and disposed before the presenter detaches, so no
        // debounced query reaches a detached presenter.
        searchSubject?.onComplete()
        if (searchDisposable?.isDisposed == false) {
            searchDisposable?.dispose()
        }
        presenter.onDetach()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                this.onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The reset flag from the presenter is passed straight to the adapter together with the page.
     */
    override fun showFilters(reset: Boolean, list: ArrayList<NameId>) {
        adapter?.addItems(reset, list)
    }

    override fun showRefreshing() {
        // The check leaves the spinner alone when it is already in the wanted state;
        // hideRefreshing mirrors this.
        if (!swipeRefreshLayoutAllFilters.isRefreshing)
            swipeRefreshLayoutAllFilters.isRefreshing = true
    }

    override fun hideRefreshing() {
        if (swipeRefreshLayoutAllFilters.isRefreshing)
            swipeRefreshLayoutAllFilters.isRefreshing = false
    }
}
