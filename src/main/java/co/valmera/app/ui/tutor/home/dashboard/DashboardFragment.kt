/*
 * onCreate builds the view model and onViewCreated observes it. HomeListFragment's render turns
 * each TutorDashboard into four label and value rows. loadData starts the fetch and then lets the
 * base class record the load. Before onCreate it does nothing, so a call that comes too early
 * leaves the base state untouched.
 */
package co.valmera.app.ui.tutor.home.dashboard

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.ui.shared.batch.list.HomeListFragment
import co.valmera.app.ui.shared.batch.list.HomeRow

/** The Reports tab of the tutor's home: his counts of batches, students, join requests and weekly classes. */
class DashboardFragment : HomeListFragment() {

    private lateinit var viewModel: DashboardViewModel

    override val emptyText: Int get() = R.string.home_lists_no_counts

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this, viewModelFactory)[DashboardViewModel::class.java]
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The observer is tied to viewLifecycleOwner, so it stops with the view rather than with
        // the fragment.
        viewModel.dashboardLiveData.observe(viewLifecycleOwner) { resource ->
            render(resource) {
                // The rows always appear in this order, and each count is shown through toString.
                listOf(
                    HomeRow(getString(R.string.home_lists_count_batches), value = it.batches.toString()),
                    HomeRow(getString(R.string.home_lists_count_students), value = it.students.toString()),
                    HomeRow(getString(R.string.home_lists_count_join_requests), value = it.joinRequests.toString()),
                    HomeRow(getString(R.string.home_lists_count_classes_per_week), value = it.classesPerWeek.toString())
                )
            }
        }
    }

    override fun loadData() {
        // The guard keeps super.loadData from marking data as loaded when no fetch was started.
        if (!::viewModel.isInitialized) return
        viewModel.fetchDashboard()
        super.loadData()
    }

    /** The home moved to this tab: the counts are fetched again. */
    fun refreshData() = loadData()

    companion object {
        fun newInstance() = DashboardFragment()
    }
}
