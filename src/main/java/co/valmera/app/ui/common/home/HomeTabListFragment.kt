package co.valmera.app.ui.common.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import co.valmera.app.R
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.base.ResourceStatus

/**
 * Base of the home tabs' list pages: rows with pull-to-refresh, loading, empty and error states.
 * A page loads in loadData(), which a pager calls when the page is first shown, or else onResume does.
 */
abstract class HomeTabListFragment : BaseFragment() {

    protected lateinit var viewModel: HomeTabsViewModel

    /** The list, for pages that follow its scrolling. */
    protected var listView: RecyclerView? = null
        private set

    private val adapter = HomeTabRowAdapter()
    private var refreshView: SwipeRefreshLayout? = null
    private var emptyView: TextView? = null
    private var progressView: View? = null
    private var shown = false

    /** The text shown when the list is empty. */
    @get:StringRes
    protected abstract val emptyText: Int

    /** Asks the backend for the page's data. */
    protected abstract fun fetch()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this, viewModelFactory)[HomeTabsViewModel::class.java]
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_home_tab_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        listView = view.findViewById<RecyclerView>(R.id.rv_home_tab_list).also {
            it.layoutManager = LinearLayoutManager(view.context)
            it.adapter = adapter
        }
        emptyView = view.findViewById<TextView>(R.id.tv_home_tab_empty).also { it.setText(emptyText) }
        progressView = view.findViewById(R.id.pb_home_tab_list)
        refreshView = view.findViewById<SwipeRefreshLayout>(R.id.srl_home_tab_list).also {
            it.setOnRefreshListener { onRefresh() }
        }
    }

    override fun onResume() {
        super.onResume()
        if (!isDataLoaded()) loadData()
    }

    override fun onDestroyView() {
        listView = null
        refreshView = null
        emptyView = null
        progressView = null
        shown = false
        super.onDestroyView()
    }

    override fun loadData() {
        if (!::viewModel.isInitialized) return
        fetch()
        super.loadData()
    }

    /** The user pulled the list down: the page loads again. */
    protected open fun onRefresh() = fetch()

    /** Shows only the rows whose title or subtitle holds the text; null or empty shows them all. */
    fun filter(text: String?) {
        adapter.filter(text)
        showEmpty()
    }

    /** Shows a call's state; on success the rows made from its data. */
    protected fun <T> render(resource: Resource<T>?, rows: (T) -> List<HomeTabRow>) {
        resource ?: return
        val loading = resource.status == ResourceStatus.LOADING
        progressView?.visibility =
            if (loading && adapter.itemCount == 0 && refreshView?.isRefreshing != true) View.VISIBLE else View.GONE
        if (!loading) refreshView?.isRefreshing = false
        when (resource.status) {
            ResourceStatus.SUCCESS -> {
                adapter.submit(resource.data?.let(rows).orEmpty())
                shown = true
                showEmpty()
            }
            ResourceStatus.ERROR -> {
                showToast(errorMessage(resource.error))
                shown = true
                showEmpty()
            }
            else -> {}
        }
    }

    private fun showEmpty() {
        emptyView?.visibility = if (shown && adapter.itemCount == 0) View.VISIBLE else View.GONE
    }

    /** The server's message for a failed call, else a general one. */
    protected fun errorMessage(error: Throwable?): String =
        error?.let { RetrofitException.from(it).errorMessage } ?: getString(R.string.home_tabs_error)

    /** A price as the store shows it, such as "₹2,999". */
    protected fun price(symbol: String?, amount: Int): String =
        getString(R.string.home_tabs_price, symbol.orEmpty(), String.format("%,d", amount))
}
