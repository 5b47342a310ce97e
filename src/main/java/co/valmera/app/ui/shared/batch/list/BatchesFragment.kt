package co.valmera.app.ui.shared.batch.list

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.tutor.createbatch.CreateBatchActivity

/**
 * The Batches tab of the tutor's and the parent's home: the batches the tutor teaches, or those
 * of the parent's child. A batch opens its details; a tutor adds a batch with the home's add
 * button. A batch code handed in (from a notification) opens that batch once the list is in.
 */
class BatchesFragment : HomeListFragment() {

    /** What the batches tab asks of its home screen. */
    interface Listener

    private lateinit var viewModel: BatchesViewModel

    override val emptyText: Int get() = R.string.home_lists_no_batches

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this, viewModelFactory)[BatchesViewModel::class.java]
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.batchesLiveData.observe(viewLifecycleOwner) { resource ->
            render(resource) { batches -> batches.map { batchRow(it) } }
            if (resource.status == ResourceStatus.SUCCESS) openHandedInBatch(resource.data.orEmpty())
        }
    }

    override fun loadData() {
        if (!::viewModel.isInitialized) return
        viewModel.fetchBatches()
        super.loadData()
    }

    /** Fetches the list again once it has been shown. */
    fun refreshData() {
        if (isDataLoaded()) viewModel.fetchBatches()
    }

    /** Back on the home (from a batch created or changed meanwhile), the list is fetched again. */
    override fun onResume() {
        super.onResume()
        refreshData()
    }

    /** The home's add button: a tutor creates a batch (CreateBatchActivity). */
    fun onAddClicked() {
        if (!viewModel.isTutor()) {
            showToast(R.string.home_lists_only_tutor_adds)
            return
        }
        startActivity(Intent(requireContext(), CreateBatchActivity::class.java)
            .putExtra("TOTAL_BATCH_COUNT", viewModel.batchesLiveData.value?.data?.size ?: -1))
    }

    private fun batchRow(batch: HomeBatch) = HomeRow(
        title = batch.name.orEmpty(),
        subtitle = listOfNotNull(batch.subject, batch.code).joinToString(" · "),
        value = resources.getQuantityString(R.plurals.home_lists_batch_students, batch.studentCount, batch.studentCount),
        onClick = { openBatchDetails(batch.code, null) }
    )

    /** Opens the handed-in batch once, when it is one of the user's. */
    private fun openHandedInBatch(batches: List<HomeBatch>) {
        val code = arguments?.getString(ARG_BATCH_CODE)
        if (code.isNullOrEmpty()) return
        arguments?.remove(ARG_BATCH_CODE)
        if (batches.any { it.code == code }) openBatchDetails(code, arguments?.getString(ARG_TAB_NAME))
    }

    companion object {
        private const val ARG_BATCH_CODE = "ARG_BATCH_CODE"
        private const val ARG_TAB_NAME = "ARG_TAB_NAME"

        /** batchCode and tabName, from a notification, open that batch's details at that tab. */
        fun newInstance(batchCode: String?, tabName: String?) = BatchesFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_BATCH_CODE, batchCode)
                putString(ARG_TAB_NAME, tabName)
            }
        }
    }
}
