package co.valmera.app.ui.shared.batch.list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.base.ResourceError
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.utils.DeepLinkHandler

/**
 * Base of the home tabs' list pages: rows with loading, empty and error states. A page loads in
 * loadData(), which a pager calls when the page is first shown, or else onResume does.
 */
abstract class HomeListFragment : BaseFragment() {

    private val adapter = HomeRowAdapter()
    private var listView: RecyclerView? = null
    private var emptyView: View? = null
    private var progressView: View? = null
    private var actionButton: Button? = null

    /** The text shown when the list is empty. */
    @get:StringRes
    protected abstract val emptyText: Int

    /** The empty state's button text and action, or null for none. */
    protected open val emptyAction: Pair<Int, () -> Unit>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_home_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        listView = view.findViewById<RecyclerView>(R.id.rv_home_list).also {
            it.layoutManager = LinearLayoutManager(view.context)
            it.adapter = adapter
        }
        emptyView = view.findViewById(R.id.ll_home_list_empty)
        progressView = view.findViewById(R.id.pb_home_list)
        view.findViewById<TextView>(R.id.tv_home_list_empty).setText(emptyText)
        actionButton = view.findViewById<Button>(R.id.btn_home_list_action).also { button ->
            emptyAction?.let { (text, action) ->
                button.setText(text)
                button.setOnClickListener { action() }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (!isDataLoaded()) loadData()
    }

    override fun onDestroyView() {
        listView?.adapter = null
        listView = null
        emptyView = null
        progressView = null
        actionButton = null
        super.onDestroyView()
    }

    /** Shows a call's state; on success the rows made from its data. */
    protected fun <T> render(resource: Resource<T>?, rows: (T) -> List<HomeRow>) {
        resource ?: return
        progressView?.visibility = if (resource.status == ResourceStatus.LOADING && adapter.itemCount == 0) View.VISIBLE else View.GONE
        when (resource.status) {
            ResourceStatus.SUCCESS -> {
                adapter.submit(resource.data?.let(rows).orEmpty())
                showEmpty(adapter.itemCount == 0)
            }
            ResourceStatus.ERROR -> {
                showToast(errorMessage(resource.error))
                showEmpty(adapter.itemCount == 0)
            }
            else -> {}
        }
    }

    private fun showEmpty(empty: Boolean) {
        emptyView?.visibility = if (empty) View.VISIBLE else View.GONE
        actionButton?.visibility = if (empty && emptyAction != null) View.VISIBLE else View.GONE
    }

    /** The server's message for a failed call, else a general one. */
    protected fun errorMessage(error: Throwable?): String =
        error?.let { ResourceError.of(it).retrofitException?.errorMessage } ?: getString(R.string.home_lists_error)

    /** Shows the top of the list. */
    protected fun scrollToTop() {
        listView?.scrollToPosition(0)
    }

    /** Opens a deep link's screen, or says it is not available yet. */
    protected fun openDeeplink(screen: String, paramOne: String? = null, paramTwo: String? = null) {
        val model = DeeplinkModel().apply {
            this.screen = screen
            this.paramOne = paramOne
            this.paramTwo = paramTwo
        }
        if (!DeepLinkHandler.openDeeplink(requireContext(), model)) showToast(R.string.home_lists_not_available)
    }

    /** Opens the org's course catalog. */
    protected fun openCatalog() = openDeeplink("SCREEN_STORE")

    /** Opens a batch's details at a tab (OVERVIEW when none is named). */
    protected fun openBatchDetails(batchCode: String?, tabName: String?) =
        openDeeplink("SCREEN_BATCH_DETAILS", batchCode, if (tabName.isNullOrEmpty()) "OVERVIEW" else tabName)
}
