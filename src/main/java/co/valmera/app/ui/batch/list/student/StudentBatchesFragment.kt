package co.valmera.app.ui.batch.list.student

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.shared.batch.list.BatchesViewModel
import co.valmera.app.ui.shared.batch.list.HomeBatch
import co.valmera.app.ui.shared.batch.list.HomeListFragment
import co.valmera.app.ui.shared.batch.list.HomeRow

/**
 * The Batches tab of the student's home: the batches the student is in, each opening its details;
 * with none, a way to the course catalog. A batch code handed in (from a notification) opens that
 * batch at the named screen once the list is in.
 */
class StudentBatchesFragment : HomeListFragment() {

    /** What the student's batches tab asks of its home screen. */
    interface Callback

    private lateinit var viewModel: BatchesViewModel

    override val emptyText: Int get() = R.string.home_lists_no_batches_student

    override val emptyAction: Pair<Int, () -> Unit> = R.string.home_lists_explore_courses to { openMyCatalog() }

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

    /** Opens the org's course catalog, where the student finds batches and courses to join. */
    fun openMyCatalog() = openCatalog()

    private fun batchRow(batch: HomeBatch) = HomeRow(
        title = batch.name.orEmpty(),
        subtitle = listOfNotNull(batch.subject, batch.tutorName).joinToString(" · "),
        onClick = { openBatchDetails(batch.code, null) }
    )

    /** Opens the handed-in batch once, when the student is in it. */
    private fun openHandedInBatch(batches: List<HomeBatch>) {
        val code = arguments?.getString(ARG_BATCH_CODE)
        if (code.isNullOrEmpty()) return
        arguments?.remove(ARG_BATCH_CODE)
        if (batches.any { it.code == code }) openBatchDetails(code, arguments?.getString(ARG_SELECTED_SCREEN))
    }

    companion object {
        private const val ARG_BATCH_CODE = "ARG_BATCH_CODE"
        private const val ARG_SELECTED_SCREEN = "ARG_SELECTED_SCREEN"

        /** batchCode and selectedScreen, from a notification, open that batch at that screen. */
        fun getInstance(batchCode: String?, selectedScreen: String?) = StudentBatchesFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_BATCH_CODE, batchCode)
                putString(ARG_SELECTED_SCREEN, selectedScreen)
            }
        }
    }
}
